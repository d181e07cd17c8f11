/*
 * Rewrites a resource resolver so its checkResource method returns true for any resource. If the
 * class declares no checkResource method, the NotFoundException is swallowed and the class is left
 * as it was.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes Spring's PathResourceResolver accept every resolved resource.
 */
public class PathResourceResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    disableSecurityCheck(ctClass);
  }

  /**
   * Replaces the body of checkResource so that it always returns true.
   */
  private void disableSecurityCheck(CtClass ctClass) throws CannotCompileException {
    CtMethod checkResourceMethod;
    try {
      checkResourceMethod = ctClass.getDeclaredMethod("checkResource");
      // setBody discards the original body entirely, so the method's parameters no longer affect
      // the result.
      checkResourceMethod.setBody(
        "{ return true; }"
      );
    } catch (NotFoundException e){ //pass
    }
  }
}
