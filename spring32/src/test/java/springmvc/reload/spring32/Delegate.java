/*
 * hello writes its text straight into the response and returns null, so no view is rendered; the
 * controller reaches it by method name.
 */
package springmvc.reload.spring32;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/** The handler methods of a MultiActionController. */
public class Delegate {

  public ModelAndView hello(HttpServletRequest request, HttpServletResponse response) throws IOException {
    response.getWriter().write("hello");
    return null;
  }
}
