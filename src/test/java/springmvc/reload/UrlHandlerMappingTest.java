/*
 * Checks URL handler mappings across reloads. A bean whose name is a URL, registered after
 * startup, is served only after a class change and a bean check. A SimpleUrlHandlerMapping
 * initialised again while bean definitions are reloading must map its path to the new handler,
 * rather than keep the old one or fail.
 */
package springmvc.reload;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import org.junit.Test;
import org.springframework.beans.JrBeanReloader;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;

import springmvc.reload.app.WebConfig;

public class UrlHandlerMappingTest extends ReloadTest {

  @Test
  public void beanNamedLikeUrlAddedAfterStartIsServedAfterBeanChange() throws Exception {
    DispatcherServlet servlet = servlet(WebConfig.class);
    register(servlet, "/new", text("new"));
    assertEquals("404", answer(servlet, "/new"));
    beanChange();
    assertEquals("new", answer(servlet, "/new"));
  }

  @Test
  public void simpleUrlMappingInitialisedAgainDuringBeanDefinitionReloadMapsPathToNewHandler() throws Exception {
    DispatcherServlet servlet = servlet(WebConfig.class);
    SimpleUrlHandlerMapping mapping = new SimpleUrlHandlerMapping();
    mapping.setUrlMap(singletonMap("/s", text("old")));
    mapping.setApplicationContext(servlet.getWebApplicationContext());
    HttpRequestHandler handler = text("new");
    mapping.setUrlMap(singletonMap("/s", handler));
    Method init = SimpleUrlHandlerMapping.class.getDeclaredMethod("initApplicationContext");
    init.setAccessible(true);
    // The flag marks the second initialisation as part of a bean-definition reload; it is cleared
    // in finally so that later tests see it off.
    JrBeanReloader.setReloadingBeanDefinitions(true);
    try {
      init.invoke(mapping);
    } finally {
      JrBeanReloader.setReloadingBeanDefinitions(false);
    }
    assertSame(handler, mapping.getHandlerMap().get("/s"));
  }
}
