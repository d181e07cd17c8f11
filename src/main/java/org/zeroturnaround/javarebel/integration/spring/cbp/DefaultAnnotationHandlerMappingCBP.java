/*
 * Makes the annotation handler mapping a class reload listener that removes a reloaded class's
 * entry from cachedMappings, so its mappings are detected again. Spring versions without that
 * field are left unmodified.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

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
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");

    cp.importPackage("org.zeroturnaround.javarebel");
        
    final String fieldName = "cachedMappings";
    // Check that this isn't some old version of Spring MVC
    try {
        // Used only as an existence probe; the catch logs and returns before any change is made.
        ctClass.getDeclaredField(fieldName);
    } catch (NotFoundException e) {
        LoggerFactory.getInstance().productPrefix("SpringMVC").log("Field " + fieldName +"not found, looks like it is some old version of Spring MVC");
        return;
    }

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor init = ctClass.getDeclaredConstructor(new CtClass[0]);
    // Registration happens only in the no-argument constructor, through a WeakReference, so the
    // listener registry does not keep the mapping alive on its own.
    init.insertAfter(ReloaderFactory.class.getName() + ".getInstance().addClassReloadListener(new WeakReference($0));");

    CtMethod priorityMethod = CtNewMethod.make(" public int priority() {\n   return PRIORITY_CORE + 9800;\n }", ctClass);
    ctClass.addMethod(priorityMethod);

    // eventType is ignored, so any event for a class evicts its entry.
    CtMethod onClassEventMethod = CtNewMethod.make(" public void onClassEvent(int eventType, Class beanClass) {   cachedMappings.remove(beanClass); }", ctClass);
    ctClass.addMethod(onClassEventMethod);
  }
}
