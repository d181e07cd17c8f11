/*
 * Instruments a Spring handler mapping class so the HandlerMethod built inside
 * initCorsConfiguration can be supplied per thread. The class gains the
 * JrRequestMappingHandlerMapping interface, a ThreadLocal field, and set and clear methods for it.
 * While a value is set, createHandlerMethod calls in initCorsConfiguration return that value
 * instead of running. Callers must clear the value after use, or later calls on the same thread
 * get it too.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.handlermethod.JrRequestMappingHandlerMapping;

public class RequestMappingHandlerMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Classes that lack initCorsConfiguration are left unchanged, so versions without it still
    // load.
    CBPs.process(cp, ctClass)
      .skipIfNoMethod("initCorsConfiguration")
      .addInterface(JrRequestMappingHandlerMapping.class)
      .importPackage("org.springframework.web.method.HandlerMethod")
      // add thread local field
      .addField("public ThreadLocal jrCurrentHandlerMethod = new ThreadLocal();")
      // add method for setting thread local field
      .addMethod("public void jrSetCurrentHandlerMethod(Object handlerMethod) {" +
          "  jrCurrentHandlerMethod.set(handlerMethod);}")
      .addMethod("public void jrClearCurrentHandlerMethod() {" +
        "  jrCurrentHandlerMethod.remove();}")
      // replace handler method creation with our own logic
      .instrument("initCorsConfiguration", CBPs.replaceMethodCall("createHandlerMethod",
          "if (jrCurrentHandlerMethod.get() != null) {" +
          "  $_ = (HandlerMethod) jrCurrentHandlerMethod.get();" +
          "} else {" +
          "  $_ = $proceed($$);" +
          "}"));
  }
}
