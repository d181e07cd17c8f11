/*
 * Patches AbstractDetectingUrlHandlerMapping so that each lookupHandler overload, copied from its
 * superclass as a delegator, first re-runs handler detection when the __refresh flag is set. This
 * processor only reads and clears the flag. Without a servlet API in the pool, nothing is changed.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class AbstractDetectingUrlHandlerMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is Javassist source text, not a logger: it is spliced into the injected code, so the
   * prefixed logger is looked up each time that code runs.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getInstance().productPrefix(\"SpringMVC\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    if (!servletApiPresent(cp))  {
      LoggerFactory.getLogger("SpringMVC").info("HttpServletRequest class not found in {}", MiscUtil.identityToString(cl));
      return;
    }
    
    // Lets the injected source name StopWatch without a package.
    cp.importPackage("org.zeroturnaround.javarebel");

    CtClass superclass = ct.getSuperclass();

    // The field is declared on AbstractHandlerMapping, where beansMayHaveChanged sets it, so the
    // overriding copies added below read that flag.
    CtClass handlerMapping = cp.get("org.springframework.web.servlet.handler.AbstractHandlerMapping");
    handlerMapping.addField(CtField.make("protected volatile boolean __refresh = false;", handlerMapping));

    // Each delegator calls the superclass method, so behavior is unchanged apart from the inserted
    // check, and ct is edited without touching the superclass.
    for (CtMethod method : superclass.getDeclaredMethods("lookupHandler")) {
      CtMethod copy = CtNewMethod.delegator(method, ct);
      // The flag is cleared before detectHandlers and set again if it throws, so a failed
      // redetection is retried on the next lookup.
      ct.addMethod(copy);

      // Redetect handlers before the lookup when a refresh has been requested.
      copy.insertBefore(
          "if (__refresh) { " +
            " " + LOG + ".info(\"Reloading URL handler configuration\");" +
            " StopWatch sw = " + LOG + ".createStopWatch(\"Redetecting handlers\");" +
            " __refresh = false;" +
            " try {" +
            "   detectHandlers();" +
            " } catch (Throwable t) { __refresh = true; throw t; } finally {" +
            "   sw.stop();" +
            " }" +
            "}");
    }
  }

  private static boolean servletApiPresent(ClassPool cp) {
    return cp.getOrNull("jakarta.servlet.http.HttpServletRequest") != null || cp.getOrNull("javax.servlet.http.HttpServletRequest") != null;
  }

  /**
   * Lists AbstractHandlerMapping, which gets the field, and both servlet request variants checked
   * above.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{
      "org.springframework.web.servlet.handler.AbstractHandlerMapping",
      "jakarta.servlet.http.HttpServletRequest",
      "javax.servlet.http.HttpServletRequest"});
  }
}
