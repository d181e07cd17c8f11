/*
 * Gives the processed map-based mapping class an initApplicationContext override that empties
 * handlerMap and then runs the inherited initialization.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Clear the map when initializing context to prevent adding already added handlers
 */
public class AbstractMapBasedHandlerMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The clear must come before super, because the inherited code is what fills handlerMap again.
    ctClass.addMethod(CtNewMethod.make(
      "protected void initApplicationContext() {" +
      "  handlerMap.clear();" +
      "  super.initApplicationContext();" +
      "}",
      ctClass));
  }
}
