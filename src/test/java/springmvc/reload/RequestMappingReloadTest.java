package springmvc.reload;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.web.servlet.DispatcherServlet;

import springmvc.reload.app.HelloController;
import springmvc.reload.app.WebConfig;

public class RequestMappingReloadTest extends ReloadTest {

  @Test
  public void changedPathIsServedAndOldPathAnswers404() throws Exception {
    DispatcherServlet servlet = servlet(WebConfig.class);
    assertEquals("hello", answer(servlet, "/hello"));
    edit(HelloController.class, "\"/hello\"", "\"/howdy\"");
    assertEquals("hello", answer(servlet, "/howdy"));
    assertEquals("404", answer(servlet, "/hello"));
  }
}
