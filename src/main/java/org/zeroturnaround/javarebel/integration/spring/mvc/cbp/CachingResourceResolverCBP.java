/*
 * Makes a caching resource resolver clear its cache at most once per check interval. Both resolve
 * methods first call __reload, which returns while the interval has not passed since __lastCheck.
 * Otherwise it clears cache and restarts the timer. With an interval of 3000 and __lastCheck
 * 10000, a call at 12000 is skipped and a call at 13001 clears.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CachingResourceResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  /**
   * Read once when this class loads and written into the generated code as a literal.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Starts at creation time, so the first clear happens only after one full interval.
    ctClass.addField(CtField.make("private volatile long __lastCheck = System.currentTimeMillis();", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "private void __reload() {"
      + "  if (__lastCheck + " + CHECK_INTERVAL + " > System.currentTimeMillis()) {"
      + "    return;"
      + "  }"
      + "  cache.clear();"
      + "  __lastCheck = System.currentTimeMillis();"
      + "}", ctClass
    ));

    insertReloadTrigger(ctClass.getDeclaredMethod("resolveResourceInternal"));
    
    insertReloadTrigger(ctClass.getDeclaredMethod("resolveUrlPathInternal"));

  }
  
  public void insertReloadTrigger(CtMethod m) throws CannotCompileException {
    m.insertBefore("__reload();");
  }
    
}
