/*
 * Checks the reload behaviour of two portlet handler mappings. The first test initialises a
 * mode-and-parameter mapping, gives it a fresh map with the same keys, and runs its initialisation
 * again by reflection; it passes as long as this raises no duplicate-mapping error. The second
 * maps a controller bean by portlet mode, edits the mode in its annotation, and runs the
 * bean-definition check. It then expects the mapping to hold the new mode and not the old one.
 */
package springmvc.reload;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import javax.portlet.PortletMode;

import org.junit.Test;
import org.springframework.beans.JrBeanReloader;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.web.portlet.handler.PortletModeParameterHandlerMapping;
import org.springframework.web.portlet.mvc.annotation.DefaultAnnotationHandlerMapping;

import springmvc.reload.app.PortletController;

public class PortletMappingTest extends ReloadTest {

  @Test
  public void mapBasedMappingInitialisedAgainRaisesNoDuplicateMappingError() throws Exception {
    PortletModeParameterHandlerMapping mapping = new PortletModeParameterHandlerMapping();
    mapping.setPortletModeParameterMap(singletonMap("view", singletonMap("action", new Object())));
    mapping.setApplicationContext(new StaticApplicationContext());
    // The same view and action keys as before, with a new handler object, so a second registration
    // meets keys that are already taken.
    mapping.setPortletModeParameterMap(singletonMap("view", singletonMap("action", new Object())));
    Method init = PortletModeParameterHandlerMapping.class.getDeclaredMethod("initApplicationContext");
    init.setAccessible(true);
    // Invoked by reflection because the method is not public; any exception it throws fails the
    // test.
    init.invoke(mapping);
  }

  @Test
  public void annotationMappingHoldsOnlyTheChangedControllersModesAfterItsClassChanged() throws Exception {
    StaticApplicationContext context = new StaticApplicationContext();
    context.getBeanFactory().registerSingleton("portletController", new PortletController());
    DefaultAnnotationHandlerMapping mapping = new DefaultAnnotationHandlerMapping();
    mapping.setApplicationContext(context);
    assertNotNull(mapping.getHandler(new MockRenderRequest(PortletMode.VIEW)));
    edit(PortletController.class, "\"VIEW\"", "\"EDIT\"");
    JrBeanReloader.checkAndReloadBeanDefinitions();
    assertNotNull(mapping.getHandler(new MockRenderRequest(PortletMode.EDIT)));
    assertNull(mapping.getHandler(new MockRenderRequest(PortletMode.VIEW)));
  }
}
