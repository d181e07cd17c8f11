/*
 * Makes a Spring annotation handler mapping evict a class from cachedMappings whenever a class
 * event arrives for it. A class without that field is only logged and left unchanged. Otherwise it
 * becomes a ClassEventListener registered through a WeakReference in its no-arg constructor.
 * onClassEvent ignores the event type and removes the class entry.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefaultAnnotationHandlerMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {
	
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    String fieldName = "cachedMappings";
    // getDeclaredField throwing NotFoundException is the test; without the field, the onClassEvent
    // snippet below could not compile.
    try {
      ctClass.getDeclaredField(fieldName);
    } catch (NotFoundException e) {
      LoggerFactory.getInstance()
        .productPrefix("SpringMVC")
        .log("Field " + fieldName + " not found, looks like it is some old version of Spring MVC");
      return;
    }
    
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    // register the instance as a class reload listener
    CtConstructor init = ctClass.getDeclaredConstructor(new CtClass[]{});
    init.insertAfter(
      ReloaderFactory.class.getName() + ".getInstance().addClassReloadListener(new WeakReference($0));"
    );
    
    CtMethod priorityMethod = CtNewMethod.make(
      " public int priority() {\n" +
        "   return PRIORITY_CORE + 9800;\n" +
      " }"
      ,
     ctClass);
    ctClass.addMethod(priorityMethod);

    CtMethod onClassEventMethod = CtNewMethod.make(
      " public void onClassEvent(int eventType, Class beanClass) {" +
        "   cachedMappings.remove(beanClass); }"
        ,
      ctClass);
    ctClass.addMethod(onClassEventMethod);
  }
    
}
