/*
 * The type-level "/legacy" and method-level "/a" combine, so the path /legacy/a answers "legacy"
 * as the response body.
 */
package springmvc.reload.app;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/legacy")
public class LegacyController {

  @RequestMapping("/a")
  @ResponseBody
  public String a() {
    return "legacy";
  }
}
