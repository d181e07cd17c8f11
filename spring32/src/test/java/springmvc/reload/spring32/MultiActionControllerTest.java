/*
 * Checks that reloading a class used as a MultiActionController delegate makes the controller
 * register its handler methods again. The test first answers through the delegate, then strips the
 * hello entry from the controller's private method map by reflection so that a request fails. It
 * then edits and recompiles the delegate, runs the bean-definition check, and expects the edited
 * text, which shows the map was filled again.
 */
package springmvc.reload.spring32;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.JrBeanReloader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

import springmvc.reload.ReloadTest;

@SuppressWarnings("deprecation")
public class MultiActionControllerTest extends ReloadTest {

  @Test
  public void reloadedDelegateHasItsHandlerMethodsRegisteredAgain() throws Exception {
    MultiActionController controller = new MultiActionController(new Delegate());
    assertEquals("hello", hello(controller));
    // the JVM cannot add a handler method; an entry taken from the method map shows the registration
    Field methods = MultiActionController.class.getDeclaredField("handlerMethodMap");
    methods.setAccessible(true);
    ((Map<?, ?>) methods.get(controller)).remove("hello");
    // With no handler method named hello, the controller answers 404.
    assertEquals("404", hello(controller));
    edit(Delegate.class, "write(\"hello\")", "write(\"hello again\")");
    JrBeanReloader.checkAndReloadBeanDefinitions();
    assertEquals("hello again", hello(controller));
  }

  private static String hello(MultiActionController controller) throws Exception {
    MockHttpServletResponse response = new MockHttpServletResponse();
    controller.handleRequest(new MockHttpServletRequest("GET", "/hello"), response);
    // Returns the body on 200; otherwise it returns the status as text, such as "404".
    return response.getStatus() == 200 ? response.getContentAsString() : String.valueOf(response.getStatus());
  }
}
