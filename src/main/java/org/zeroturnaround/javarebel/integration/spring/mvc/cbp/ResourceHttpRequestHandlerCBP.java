/*
 * Rewrites the resource handler class so that its isResourceUnderLocation method, where declared,
 * always returns true, whatever location is checked.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ResourceHttpRequestHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    disableSecurityCheck(ctClass);
  }

  private void disableSecurityCheck(CtClass ctClass) throws CannotCompileException {
    // A missing method raises NotFoundException, which is swallowed, so such classes pass through
    // unmodified instead of failing processing.
    try {
      final CtMethod checkResourceMethod = ctClass.getDeclaredMethod("isResourceUnderLocation");
      checkResourceMethod.setBody("{ return true; }");
    } catch (NotFoundException ignored) {}
  }
}
