/*
 * Checks that changing a view controller's path in Java config moves it: after the reload the new
 * path answers 302, as the old path did before, and the old path answers 404.
 */
package springmvc.reload;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.web.servlet.DispatcherServlet;

import springmvc.reload.app.ViewConfig;

/** Only the mvc plugin's processors have this job. */
public class JavaConfigViewControllerTest extends ReloadTest {

  @Test
  public void changedViewControllerPathIsServedAndOldOneIsGoneAfterReload() throws Exception {
    DispatcherServlet servlet = servlet(ViewConfig.class);
    assertEquals("302", answer(servlet, "/vc"));
    assertEquals("404", answer(servlet, "/vc2"));
    edit(ViewConfig.class, "\"/vc\"", "\"/vc2\"");
    assertEquals("302", answer(servlet, "/vc2"));
    assertEquals("404", answer(servlet, "/vc"));
  }
}
