/*
 * Rewrites a resource request handler so that isResourceUnderLocation always returns true, which
 * treats every resolved resource as lying under a configured location. When the class lacks that
 * method, the NotFoundException is caught and the class passes through unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes Spring's ResourceHttpRequestHandler accept resources from any location.
 */
public class ResourceHttpRequestHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    disableSecurityCheck(ctClass);
  }

  /**
   * Replaces the body of isResourceUnderLocation so that it always returns true.
   */
  private void disableSecurityCheck(CtClass ctClass) throws CannotCompileException {
    CtMethod checkResourceMethod;
    try {
      checkResourceMethod = ctClass.getDeclaredMethod("isResourceUnderLocation");
      // The replacement body ignores the method's arguments; a CannotCompileException from setBody
      // is not caught and leaves through the declared throws.
      checkResourceMethod.setBody("{ return true; }");
    } catch (NotFoundException e){ //pass 
      }
    
  }
}
