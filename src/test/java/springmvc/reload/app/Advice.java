/*
 * Controller advice for the whole context: it adds the model attribute "advised" with the value
 * "yes" and answers IllegalStateException with the body "handled". As a ResponseBodyAdvice, it
 * also rewrites the bodies that its own methods return.
 */
package springmvc.reload.app;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
public class Advice implements ResponseBodyAdvice<Object> {

  @ModelAttribute("advised")
  public String advised() {
    return "yes";
  }

  @ExceptionHandler(IllegalStateException.class)
  @ResponseBody
  public String handle() {
    return "handled";
  }

  /** Only the answers of this advice's own handlers. */
  public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
    // Matches on the class that declares the returning method, so bodies from ParamController pass
    // through untouched, while handle()'s "handled" becomes "handled +B".
    return returnType.getDeclaringClass() == Advice.class;
  }

  public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType contentType,
      Class<? extends HttpMessageConverter<?>> converterType, ServerHttpRequest request, ServerHttpResponse response) {
    // Concatenation turns a null body into "null +B" instead of failing.
    return body + " +B";
  }
}
