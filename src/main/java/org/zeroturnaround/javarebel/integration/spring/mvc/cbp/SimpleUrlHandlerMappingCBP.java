/*
 * Prepends code to the mapping class's initApplicationContext. While a Spring reload is in
 * progress and the instance implements JrAbstractUrlHandlerMapping, it clears the registered
 * handlers before the original method body runs.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc.cbp;

import org.springframework.web.servlet.handler.JrAbstractUrlHandlerMapping;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.SpringReloadInfo;

public class SimpleUrlHandlerMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.springframework.beans");
    // Unlike the other processors here, a missing initApplicationContext is not caught, so
    // NotFoundException propagates out of process.
    final CtMethod initApplicationContext = ctClass.getDeclaredMethod("initApplicationContext");
    initApplicationContext.insertBefore(
      "if (" + SpringReloadInfo.class.getName() + ".isReloading() " +
        " && this instanceof " + JrAbstractUrlHandlerMapping.class.getName() + ") { " +
        " ((" + JrAbstractUrlHandlerMapping.class.getName() + ")this).jrClearHandlers();" +
        "}");
  }
}
