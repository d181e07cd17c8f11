/*
 * Checks when a DispatcherServlet picks up a handler mapping bean registered after startup. A
 * request straight after registration still gets 404, and the new mapping serves its path only
 * after an unrelated controller class change.
 */
package springmvc.reload;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;

import springmvc.reload.app.HelloController;
import springmvc.reload.app.WebConfig;

public class DispatcherServletTest extends ReloadTest {

  @Test
  public void handlerMappingAddedAfterStartIsUsedAfterBeanChangeNotBefore() throws Exception {
    DispatcherServlet servlet = servlet(WebConfig.class);
    SimpleUrlHandlerMapping mapping = new SimpleUrlHandlerMapping();
    mapping.setUrlMap(singletonMap("/extra", text("extra")));
    // Setting the context makes the mapping register its URL map before the bean is added.
    mapping.setApplicationContext(servlet.getWebApplicationContext());
    register(servlet, "extraMapping", mapping);
    assertEquals("404", answer(servlet, "/extra"));
    edit(HelloController.class, "return \"hello\"", "return \"hi\"");
    assertEquals("extra", answer(servlet, "/extra"));
  }
}
