package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.web.servlet.handler.JrAbstractUrlHandlerMapping;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Clears the registered handlers before initApplicationContext while bean definitions are being reloaded,
 * so that the url patterns get registered again.
 */
public class SimpleUrlHandlerMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.springframework.beans");
    
    // Handlers are cleared only during a bean definition reload and only for
    // JrAbstractUrlHandlerMapping instances; otherwise initApplicationContext runs as before.
    ctClass.getDeclaredMethod("initApplicationContext")
      .insertBefore("if (JrBeanReloader.isReloadingBeanDefinitions() && this instanceof " + JrAbstractUrlHandlerMapping.class.getName() + ") { " +
      " ((" + JrAbstractUrlHandlerMapping.class.getName() + ")this).jrClearHandlers();" +
      "}"
    );
    
  }

}
