/*
 * Controller whose handlers exercise method arguments: two echo a request parameter, one lists the
 * model's attribute names, and one throws.
 */
package springmvc.reload.app;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable; // for the edit to @PathVariable
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ParamController {

  @RequestMapping("/param")
  @ResponseBody
  public String param(@RequestParam("name") String value) {
    return value;
  }

  @RequestMapping("/id")
  @ResponseBody
  public String id(@RequestParam("id") String id) {
    return id;
  }

  /**
   * Runs before each handler of this controller, so /model finds "greeting" in the model, next to
   * "advised" from Advice when both are registered.
   */
  @ModelAttribute("greeting")
  public String greeting() {
    return "hi";
  }

  @RequestMapping("/model")
  @ResponseBody
  public String model(Model model) {
    // Returns the attribute names as text, for example "[greeting]" when no advice adds more.
    return model.asMap().keySet().toString();
  }

  @RequestMapping("/boom")
  public String boom() {
    throw new IllegalArgumentException();
  }
}
