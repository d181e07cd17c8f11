/*
 * Makes Spring's caching resource resolver drop its cache periodically: both resolution entry
 * points call an injected __reload that clears cache at most once per configured check interval.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CachingResourceResolverCBP extends JavassistClassBytecodeProcessor {

  /**
   * Read once when this processor class loads and written as a literal into the generated source.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.addField(CtField.make("private volatile long __lastCheck = System.currentTimeMillis();", ctClass));

    // For example, with an interval of 3000 and __lastCheck at 10000, a call at 12000 returns
    // early and one at 13000 clears; because __lastCheck starts at construction time, the first
    // clear waits one interval.
    ctClass.addMethod(CtNewMethod.make(""
        + "private void __reload() {"
        + "  if (__lastCheck + " + CHECK_INTERVAL + " > System.currentTimeMillis()) {"
        + "    return;"
        + "  }"
        + "  cache.clear();"
        + "  __lastCheck = System.currentTimeMillis();"
        + "}",
        ctClass));

    insertReloadTrigger(ctClass.getDeclaredMethod("resolveResourceInternal"));
    insertReloadTrigger(ctClass.getDeclaredMethod("resolveUrlPathInternal"));
  }

  public void insertReloadTrigger(CtMethod method) throws CannotCompileException {
    method.insertBefore("__reload();");
  }
}
