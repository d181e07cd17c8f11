/*
 * Maps every HTTP method on /hello to a handler whose returned text @ResponseBody writes as the
 * response body, not as a view name.
 */
package example;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class HelloController {

  @RequestMapping("/hello")
  @ResponseBody
  public String hello() {
    return "Hello from Spring MVC";
  }
}
