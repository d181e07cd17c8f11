/*
 * Rewrites an exception handler resolver so that each instance registers itself with
 * JrBeanReloader after construction and implements JrBeanEventListener. When a bean change event
 * carries any class annotated with ControllerAdvice, the injected beansMayHaveChanged empties the
 * advice caches. It then nulls the argument resolvers and return value handlers and calls
 * afterPropertiesSet to build them again.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrBeanEventListener;
import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.spring.AnnotationUtil;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ExceptionHandlerExceptionResolverCBP extends JavassistClassBytecodeProcessor {

  /**
   * The responseBodyAdvice clear goes into the generated source only when that field is declared,
   * so the same body compiles against classes with or without it.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Processing stops only when the class lacks exceptionHandlerAdviceCache and the pool also
    // cannot find ControllerAdvice; if either one is present, the class is rewritten.
    if(!JavassistUtil.hasDeclaredField(ctClass, "exceptionHandlerAdviceCache") &&
        !JavassistUtil.hasClass(cp, "org.springframework.web.bind.annotation.ControllerAdvice"))
      return;
    
    // re-initialise the resolver when a @ControllerAdvice class has changed
    CBPs.process(cp, ctClass)
      .importPackage("java.util")
      .importPackage("org.springframework.beans")
      .importClass(JrBeanReloader.class)
      .importClass(AnnotationUtil.class)
      .addInterface(JrBeanEventListener.class)
      .insertAfterLeafCtors("{  JrBeanReloader.addSpringBeanEventListener(this);}")
      .addMethod("public void beansMayHaveChanged(BeanChangeEvent event) {  " +
          "Set classes = event.classes;  " +
          "Class adviceType = org.springframework.web.bind.annotation.ControllerAdvice.class; " + 
          "  if (!AnnotationUtil.filterByAnnotationType(classes, adviceType).isEmpty()) {" +
          "    this.exceptionHandlerAdviceCache.clear();" +
          (JavassistUtil.hasDeclaredField(ctClass, "responseBodyAdvice") ? "    this.responseBodyAdvice.clear();" : "") +
          "    this.argumentResolvers = null;" +
          "    this.returnValueHandlers = null;" +
          "    afterPropertiesSet();" +
          "   }" +
          "}");
      
    
  }

}
