/*
 * Checks that edits to a controller's method arguments and to a controller advice take effect in a
 * running DispatcherServlet without a restart. The cases are a renamed request parameter, a
 * parameter turned into a path variable, a renamed model attribute, and changed exception handling
 * and advice output. Each test answers once, so the servlet builds its handler and argument state,
 * then edits and recompiles the class and requests again.
 */
package springmvc.reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.springframework.web.servlet.DispatcherServlet;

import springmvc.reload.app.Advice;
import springmvc.reload.app.ArgsConfig;
import springmvc.reload.app.ParamController;

public class ArgumentCacheTest extends ReloadTest {

  @Test
  public void renamedRequestParamIsReadUnderNewName() throws Exception {
    DispatcherServlet servlet = servlet(ArgsConfig.class);
    assertEquals("x", answer(servlet, "/param?name=x"));
    // with a changed path too: the JVM keeps the handler method's parameters, annotations and all,
    // until the mapping is rebuilt
    edit(ParamController.class, "\"/param\"", "\"/who\"", "@RequestParam(\"name\")", "@RequestParam(\"who\")");
    // Only the new parameter name binds now, so the request must use who rather than name.
    assertEquals("y", answer(servlet, "/who?who=y"));
  }

  @Test
  public void requestParamTurnedIntoPathVariableIsResolvedByItsResolver() throws Exception {
    DispatcherServlet servlet = servlet(ArgsConfig.class);
    assertEquals("5", answer(servlet, "/id?id=5"));
    edit(ParamController.class, "\"/id\"", "\"/id/{id}\"", "@RequestParam(\"id\")", "@PathVariable(\"id\")");
    // The id now comes from the last path segment, with no query parameter.
    assertEquals("7", answer(servlet, "/id/7"));
  }

  @Test
  public void renamedModelAttributeAppearsUnderNewName() throws Exception {
    DispatcherServlet servlet = servlet(ArgsConfig.class);
    // The model lists the advice's attribute before the controller's own one.
    assertEquals("[advised, greeting]", answer(servlet, "/model"));
    edit(ParamController.class, "@ModelAttribute(\"greeting\")", "@ModelAttribute(\"salute\")");
    assertEquals("[advised, salute]", answer(servlet, "/model"));
  }

  @Test
  public void changedControllerAdviceApplies() throws Exception {
    DispatcherServlet servlet = servlet(ArgsConfig.class);
    // Before the edit, the exception from /boom leaves the servlet unhandled.
    assertThrows(Exception.class, () -> answer(servlet, "/boom"));
    assertEquals("[advised, greeting]", answer(servlet, "/model"));
    edit(Advice.class, "IllegalStateException", "IllegalArgumentException", "\"advised\"", "\"adviceNow\"");
    // the advice's ResponseBodyAdvice applies once, not once per reload
    assertEquals("handled +B", answer(servlet, "/boom"));
    assertEquals("[adviceNow, greeting]", answer(servlet, "/model"));
  }
}
