/*
 * Checks that calling the reloader's reload method directly, with no request and no
 * bean-definition check, refreshes a RequestMappingHandlerMapping so that its handler methods list
 * the edited /howdy path.
 */
package springmvc.reload;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.zeroturnaround.javarebel.integration.spring.SpringMvcReloader;

import springmvc.reload.app.HelloController;
import springmvc.reload.app.WebConfig;

public class SpringMvcReloaderTest extends ReloadTest {

  @Test
  public void reloadAloneDeliversChangedMapping() throws Exception {
    RequestMappingHandlerMapping mapping = servlet(WebConfig.class).getWebApplicationContext().getBean(RequestMappingHandlerMapping.class);
    edit(HelloController.class, "\"/hello\"", "\"/howdy\"");
    SpringMvcReloader.reload();
    // The failure message shows the current mappings.
    assertTrue(mapping.getHandlerMethods().toString(), mapping.getHandlerMethods().toString().contains("[/howdy]"));
  }
}
