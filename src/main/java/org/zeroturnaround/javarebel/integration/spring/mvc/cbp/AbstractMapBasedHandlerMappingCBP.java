/*
 * Overrides initApplicationContext in a map-based handler mapping so that handlerMap is emptied
 * before the superclass runs. Each context initialization then rebuilds the mappings from scratch
 * instead of adding to stale entries.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractMapBasedHandlerMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtNewMethod.make(
      "protected void initApplicationContext() {"
        + "  handlerMap.clear();"
        + "  super.initApplicationContext();"
        + "}",
      ctClass
    ));
  }
  
}
