/*
 * Checks the dependency checks of both Spring MVC plugin classes, using class lookups that see
 * only the named classes. A plugin turns on when the dispatcher servlet and the view-name
 * translator are visible, and stays off when either of two extra class names is also visible. When
 * the translator is missing it also stays off: it prints a notice if the servlet is there, and
 * prints nothing if neither class is.
 */
package springmvc.reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.Plugin;

public class PluginChecksTest {

  private static final String SERVLET = "org.springframework.web.servlet.DispatcherServlet";
  private static final String TRANSLATOR = "org.springframework.web.servlet.RequestToViewNameTranslator";
  private static final Plugin[] PLUGINS = {
    new org.zeroturnaround.javarebel.integration.spring.mvc.SpringMvcPlugin(),
    new org.zeroturnaround.javarebel.integration.spring.SpringMvcPlugin()};

  /** checkDependencies where just these classes are visible. */
  private static boolean check(Plugin plugin, String... visible) {
    List<String> names = Arrays.asList(visible);
    // Any visible name resolves to this test's own class file URL, which only needs to be
    // non-null; every other name resolves to null.
    return plugin.checkDependencies(null, name -> names.contains(name) ? PluginChecksTest.class.getResource("PluginChecksTest.class") : null);
  }

  @Test
  public void onForSpringMvc2OrLaterUnlessGrailsIsVisible() {
    for (Plugin plugin : PLUGINS) {
      assertTrue(check(plugin, SERVLET, TRANSLATOR));
      assertFalse(check(plugin, SERVLET, TRANSLATOR, "org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess"));
      assertFalse(check(plugin, SERVLET, TRANSLATOR, "org.codehaus.groovy.grails.core.io.SpringResource"));
    }
  }

  @Test
  public void spring1GetsNoticeAndNoSpringMvcStaysSilent() {
    PrintStream out = System.out;
    try {
      for (Plugin plugin : PLUGINS) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        assertFalse(check(plugin, SERVLET));
        assertTrue(printed.toString().contains("Spring 1.x is not supported by Spring MVC plugin."));
        printed.reset();
        assertFalse(check(plugin));
        assertEquals("", printed.toString());
      }
    } finally {
      // Restores the real stdout even when an assertion fails.
      System.setOut(out);
    }
  }
}
