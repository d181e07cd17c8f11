package springmvc.reload.app;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
public class Advice {

  @ModelAttribute("advised")
  public String advised() {
    return "yes";
  }

  @ExceptionHandler(IllegalStateException.class)
  @ResponseBody
  public String handle() {
    return "handled";
  }
}
