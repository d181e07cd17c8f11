/*
 * Makes a request mapping handler adapter listen for bean change events and empty its caches.
 * Three bodies of beansMayHaveChanged are tried in turn. The first clears modelAttributeCache, and
 * when the changed classes include a ControllerAdvice type it clears both advice caches and calls
 * initControllerAdviceCache. If that fails to compile, a body clearing modelFactoryCache is tried,
 * then one clearing modelAttributeMethodCache.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrBeanEventListener;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.spring.AnnotationUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * RequestMappingHandlerAdapter caches controller object related data.
 * This class is advised for keeping up with Spring internal cache clearance.
 */
public class RequestMappingHandlerAdaptorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.beans");
    // Javassist accepts a fully qualified class name here, which lets the first generated body
    // write AnnotationUtil unqualified.
    cp.importPackage(AnnotationUtil.class.getName());
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    CtConstructor[] c = ctClass.getDeclaredConstructors();
    for (int i=0; i < c.length; i++) {
      // Only constructors that call super register, so an instance is not added again by
      // constructors delegating to this(...).
      if (c[i].callsSuper()) {
        c[i].insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
      }
    }
    // CtNewMethod.make compiles the source against the class as it stands, so a reference to an
    // absent field or method raises CannotCompileException and the next body is tried.
    try {
      ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) {" +
          "  modelAttributeCache.clear();" +
          "  Class adviceType = org.springframework.web.bind.annotation.ControllerAdvice.class; " + 
          "  if (!AnnotationUtil.filterByAnnotationType(event.classes, adviceType).isEmpty()) {" +
          "    modelAttributeAdviceCache.clear();" +
          "    initBinderAdviceCache.clear();" +
          "    initControllerAdviceCache();" +
          "  }" + 
          "}", ctClass));
    } catch (CannotCompileException e) {
      //fall back to the cache fields of older versions
      try {
        ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) {" +
            "  modelFactoryCache.clear();" +
            "}", ctClass));
      } catch (CannotCompileException e1) {
        // This last attempt has no catch, so if none of the three bodies compiles, the exception
        // leaves process.
        ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) {" +
            "  modelAttributeMethodCache.clear();" +
            "}", ctClass));
      }
    }
  }
  
}
