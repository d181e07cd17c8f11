/*
 * Rewrites the resolver class at load time so each instance registers itself, through a weak
 * reference, as a class reload listener and empties its named value info cache on each class
 * event.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Clears the named value info cache of the argument resolver whenever a class is reloaded.
 */
public class AbstractNamedValueMethodArgumentResolverCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    // The interface is added before the methods below, which supply its priority and onClassEvent.
    ctClass.addInterface(cp.get(org.zeroturnaround.javarebel.ClassEventListener.class.getName()));
    
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      final CtConstructor c = constructors[i];
      // Only constructors that call super register, so a constructor chaining through this(...)
      // does not add the same instance twice.
      if (c.callsSuper()) {
        c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
    }    
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
        "  return PRIORITY_CORE + 9800;" +
        "}", ctClass));
    
    // Both parameters are ignored, so any class event clears the whole cache.
    final CtMethod onClassEventMethod = CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
        "  namedValueInfoCache.clear();" +

        "}", ctClass);
      
    ctClass.addMethod(onClassEventMethod);
    
  }

}
