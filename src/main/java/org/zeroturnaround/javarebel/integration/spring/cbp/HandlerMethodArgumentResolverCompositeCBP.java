/*
 * Makes a method argument resolver composite listen for bean changes, so that any bean change
 * event empties its argumentResolverCache regardless of which classes changed.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrBeanEventListener;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HandlerMethodArgumentResolverCompositeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source name JrBeanReloader and BeanChangeEvent without
    // qualification.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    CtConstructor[] c = ctClass.getDeclaredConstructors();
    for (int i=0; i < c.length; i++) {
      // Only constructors that call super get the registration, so a constructor delegating to
      // this(...) does not register the same instance twice.
      if (c[i].callsSuper()) {
        c[i].insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) {" +
        "  argumentResolverCache.clear();" +
        "}", ctClass));
  }

}
