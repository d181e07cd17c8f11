package springmvc.reload.app;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/** A bean that becomes a controller once it is annotated. */
public class LateController {

  @RequestMapping("/late")
  @ResponseBody
  public String late() {
    return "late";
  }
}
