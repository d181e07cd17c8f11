/*
 * Rewrites a class's bytecode so its instances listen for class reloads. Each constructor
 * registers the new object with the reloader through a weak reference, and the added onClassEvent
 * method re-registers handler methods from the delegate after a matching reload.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MultiActionControllerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source name WeakReference and ClassEventListener without
    // their packages.
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor[] c = ctClass.getConstructors();
    for (int i = 0; i < c.length; i++) {
      // Javassist's $0 is the new instance, and the weak reference lets the registry hold it
      // without keeping it from garbage collection.
      c[i].insertAfter(ReloaderFactory.class.getName() + ".getInstance().addClassReloadListener(new WeakReference($0));");
    }

    CtMethod m;

    m = CtNewMethod.make(
        "public int priority() {" +
        "  return ClassEventListener.PRIORITY_WEB;" +
        "}",
        ctClass);
    ctClass.addMethod(m);

    // The injected source compiles only if the class has a delegate field and a
    // registerHandlerMethods method. It acts only when the reloaded class is the delegate's class
    // or a subclass of it.
    m = CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" +
        "  if (eventType != ClassEventListener.EVENT_RELOADED || !delegate.getClass().isAssignableFrom(clazz)) return; " +
        "  registerHandlerMethods(this.delegate);" +
        "}",
        ctClass);
    ctClass.addMethod(m);
  }
}
