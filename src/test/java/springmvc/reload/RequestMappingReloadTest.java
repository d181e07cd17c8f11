/*
 * Checks request-mapping reloads through a DispatcherServlet. A changed path is served while the
 * old one answers 404, and a removed mapping answers 404. A class that becomes a controller gets
 * mapped, and a change that leaves the mappings alone keeps the mapping's reload counter the same.
 */
package springmvc.reload;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

import springmvc.reload.app.HelloController;
import springmvc.reload.app.LateController;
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

  @Test
  public void changeThatLeavesMappingsAloneDoesNotRebuildThem() throws Exception {
    DispatcherServlet servlet = servlet(WebConfig.class);
    assertEquals("hello", answer(servlet, "/hello"));
    Object mapping = servlet.getWebApplicationContext().getBean(RequestMappingHandlerMapping.class);
    // Reads the mapping's reload counter by reflection before the edit; finding the same value
    // after the request shows the mappings were not rebuilt.
    int reloads = mapping.getClass().getField("__reloadCount").getInt(mapping);
    edit(HelloController.class, "return \"hello\"", "return \"hi\"");
    // The new body is served, so the class itself did reload.
    assertEquals("hi", answer(servlet, "/hello"));
    assertEquals(reloads, mapping.getClass().getField("__reloadCount").getInt(mapping));
  }

  @Test
  public void classTurnedIntoControllerIsMapped() throws Exception {
    DispatcherServlet servlet = servlet(WebConfig.class);
    assertEquals("404", answer(servlet, "/late"));
    // Only the annotation is added; the class then counts as a controller, and its /late mapping
    // is picked up.
    edit(LateController.class, "public class", "@org.springframework.stereotype.Controller public class");
    assertEquals("late", answer(servlet, "/late"));
  }

  @Test
  public void removedMappingAnswers404() throws Exception {
    DispatcherServlet servlet = servlet(WebConfig.class);
    assertEquals("hello", answer(servlet, "/hello"));
    edit(HelloController.class, "@RequestMapping(\"/hello\")", "");
    assertEquals("404", answer(servlet, "/hello"));
  }
}
