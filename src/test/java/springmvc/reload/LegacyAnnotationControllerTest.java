package springmvc.reload;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.web.servlet.DispatcherServlet;

import springmvc.reload.app.LegacyConfig;
import springmvc.reload.app.LegacyController;

public class LegacyAnnotationControllerTest extends ReloadTest {

  @Test
  public void changedTypeAndMethodMappingsAreServed() throws Exception {
    DispatcherServlet servlet = servlet(LegacyConfig.class);
    assertEquals("legacy", answer(servlet, "/legacy/a"));
    edit(LegacyController.class, "\"/legacy\"", "\"/old\"", "\"/a\"", "\"/b\"");
    assertEquals("legacy", answer(servlet, "/old/b"));
    assertEquals("404", answer(servlet, "/legacy/a"));
  }
}
