/*
 * Checks that edits to the type-level and method-level @RequestMapping values of an annotated
 * controller are served after reload. This covers a new type-level parameter condition and a
 * type-level mapping that is removed entirely.
 */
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
    edit(LegacyController.class, "\"/legacy\"", "value = \"/old\", params = \"v\"", "\"/a\"", "\"/b\"");
    // The new type mapping also requires a v parameter, so the request carries one.
    assertEquals("legacy", answer(servlet, "/old/b?v=1"));
    assertEquals("404", answer(servlet, "/legacy/a"));
    // a type-level mapping removed altogether leaves no restriction behind
    edit(LegacyController.class, "@RequestMapping(\"/legacy\")", "");
    assertEquals("legacy", answer(servlet, "/a"));
  }
}
