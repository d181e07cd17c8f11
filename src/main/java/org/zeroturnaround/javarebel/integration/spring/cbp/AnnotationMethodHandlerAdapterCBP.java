/*
 * Turns the annotation handler adapter into a class reload listener that evicts a reloaded class
 * from methodResolverCache, so its handler methods are resolved again on next use.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotationMethodHandlerAdapterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    CtConstructor init = ctClass.getDeclaredConstructor(new CtClass[0]);
    // Only the no-argument constructor registers; the listener is held through a WeakReference, so
    // the registration does not by itself keep the adapter reachable.
    init.insertAfter(ReloaderFactory.class.getName() + ".getInstance().addClassReloadListener(new WeakReference($0));");

    CtMethod priorityMethod = CtNewMethod.make(
                                    " public int priority() {" +
                                    "               return PRIORITY_CORE + 9800;" +
                                    "}",
                                    ctClass);    
    
    ctClass.addMethod(priorityMethod);    
    
    // Every event type evicts, since eventType is not read; removal is keyed by the reloaded
    // Class.
    CtMethod onClassEventMethod = CtNewMethod.make(
                                    " public void onClassEvent(int eventType, Class beanClass) {" +
                                    "       methodResolverCache.remove(beanClass);" +
                                    "}",
                                    ctClass);        
    
    ctClass.addMethod(onClassEventMethod);    
  }
}
