/*
 * Adds lazy handler re-detection to a portlet annotation handler mapping. The injected
 * beansMayHaveChanged sets a volatile __refresh flag on any bean change event. The overriding
 * getHandlerInternal checks that flag on each request; under a lock it checks again, clears the
 * flag and calls initApplicationContext, then delegates to the superclass. If re-initialisation
 * throws, the flag is set back so that the next request retries.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrBeanEventListener;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** 
 * Advices {@code org.springframework.web.portlet.mvc.annotation.DefaultAnnotationHandlerMapping} class (one of 
 * SpringMVC navigable classes):<br>
 * - reacts on Spring Bean changes, and detects the handlers again on the next request
 */
public class PortletDefaultAnnotationHandlerMappingCBP extends JavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception  {
    // The generated getHandlerInternal signature names javax.portlet.PortletRequest, so when the
    // pool cannot load that type the skip is logged and the class is left unmodified.
    try {
      cp.get("javax.portlet.PortletRequest");
    } catch (Exception e) {
      LoggerFactory.getInstance().productPrefix("SpringMVC")
        .log("Skipping portlet DefaultAnnotationHandlerMapping: javax.portlet.PortletRequest is missing");
      return;
    }
    // These imports let the injected source use short names for JrBeanReloader, BeanChangeEvent,
    // Logger, LoggerFactory and StopWatch.
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    //add "refresh" flag to the class
    ctClass.addField(CtField.make("protected volatile boolean __refresh = false;", ctClass));
    //add event listening for all spring bean changes
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    CtConstructor[] c = ctClass.getDeclaredConstructors();
    for (int i=0; i < c.length; i++) {
      // Registering only from constructors that call super keeps an instance whose constructors
      // chain through this(...) from registering more than once.
      if (c[i].callsSuper()) {
        c[i].insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
      }
    }
    //add method to handle bean reloading
    ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) {" +
        "  __refresh = true;" +
        "}", ctClass));
    //add logic to refresh the configuration
    CtMethod m = CtNewMethod.make("protected Object getHandlerInternal(javax.portlet.PortletRequest request) throws Exception {" +
        "  if (__refresh) {" +
        "    Logger log = LoggerFactory.getInstance();" +
        "    StopWatch sw = log.createStopWatch(\"PortletDefaultAnnotationHandlerMapping.detectHandlers\");" +
        "    try {" +
        "      synchronized (this) {" +
        "        if (__refresh) {" +
        "          __refresh = false;" +
        "          try { initApplicationContext(); } catch (Throwable t) { __refresh = true; throw t; }" +
        "        }" +
        "      }" +
        "    } finally {" +
        "      sw.stop();" +
        "    }" +
        "  }" +
        "  return super.getHandlerInternal(request);" +
        "}", ctClass);
    // Because the flag is checked again inside synchronized(this), when several requests see it
    // set at once only the first one re-runs initApplicationContext. The stop watch times both the
    // wait for the lock and the re-detection.
    ctClass.addMethod(m);
  }

}
