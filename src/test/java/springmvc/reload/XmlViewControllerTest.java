/*
 * Loads an XML bean definition holding one mvc:view-controller for "/a" into a plain bean factory.
 * It then loads a second one for "/b" while JrBeanReloader's reloading flag is set, and expects
 * the handler mapping's urlMap to keep only the current path.
 */
package springmvc.reload;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ByteArrayResource;

public class XmlViewControllerTest {

  @Test
  public void viewControllersParsedAgainDuringReloadYieldJustTheCurrentOnes() throws Exception {
    DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
    XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(factory);
    reader.loadBeanDefinitions(viewController("/a"));
    // Only the second read runs with the flag on, so only it counts as a re-read; the first read
    // stays an ordinary load.
    JrBeanReloader.setReloadingBeanDefinitions(true);
    try {
      reader.loadBeanDefinitions(viewController("/b"));
    } finally {
      JrBeanReloader.setReloadingBeanDefinitions(false);
    }
    Object urlMap = factory.getBeanDefinition("org.springframework.web.servlet.config.viewControllerHandlerMapping")
        .getPropertyValues().getPropertyValue("urlMap").getValue();
    // A key set still holding the earlier "/a" would print as two entries and fail this
    // comparison.
    assertEquals("[/b]", ((Map<?, ?>) urlMap).keySet().toString());
  }

  private static ByteArrayResource viewController(String path) {
    // Builds the XML in memory; the path goes into the attribute unescaped, and getBytes() uses
    // the platform's default charset.
    return new ByteArrayResource(("<beans xmlns='http://www.springframework.org/schema/beans'"
        + " xmlns:mvc='http://www.springframework.org/schema/mvc' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
        + " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
        + " http://www.springframework.org/schema/mvc http://www.springframework.org/schema/mvc/spring-mvc.xsd'>"
        + "<mvc:view-controller path='" + path + "'/></beans>").getBytes());
  }
}
