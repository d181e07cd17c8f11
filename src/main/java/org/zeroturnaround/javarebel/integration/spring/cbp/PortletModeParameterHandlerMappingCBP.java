/*
 * Edits initApplicationContext of a portlet mode parameter mapping so that each call starts from
 * an empty parametersUsed rather than the values left by the previous call.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Clears parametersUsed before every initApplicationContext call.
 */
public class PortletModeParameterHandlerMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // A missing initApplicationContext makes getDeclaredMethod throw NotFoundException, which is
    // not caught here and leaves process.
    ctClass.getDeclaredMethod("initApplicationContext").insertBefore(
      "parametersUsed.clear();"
    );
  }

}
