/*
 * Makes Spring's annotation handler adapter drop its cached method resolution for a class whenever
 * a class event arrives. The no-arg constructor registers each instance as a class reload listener
 * through a WeakReference, which does not by itself keep the adapter reachable. onClassEvent
 * ignores the event type and removes the class from methodResolverCache.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc.cbp;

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
    
    // register the instance as a class reload listener
    CtConstructor init = ctClass.getDeclaredConstructor(new CtClass[]{});
    init.insertAfter(
      ReloaderFactory.class.getName() + ".getInstance().addClassReloadListener(new WeakReference($0));"
    );
    
    CtMethod priorityMethod = CtNewMethod.make(
      " public int priority() {" +
     "                       return PRIORITY_CORE + 9800;" +
     "          }                                        " 
     ,
     ctClass);
    ctClass.addMethod(priorityMethod);

    // eventType is not checked, so every event for beanClass evicts its entry.
    CtMethod onClassEventMethod = CtNewMethod.make(
      " public void onClassEvent(int eventType, Class beanClass) {" +
      "      methodResolverCache.remove(beanClass);                  "+ 
      "}                                                           " ,
      ctClass);
    ctClass.addMethod(onClassEventMethod);
  }
  
}
