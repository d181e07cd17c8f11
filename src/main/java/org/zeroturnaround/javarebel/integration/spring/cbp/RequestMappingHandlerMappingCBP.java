/*
 * Rewrites a request-mapping handler mapping class at load time. Classes without
 * initCorsConfiguration are left alone. The others get the JrRequestMappingHandlerMapping
 * interface, a per-thread handler-method slot with set and clear methods, and a patched
 * initCorsConfiguration that uses the slot. Callers set the slot before initCorsConfiguration runs
 * and clear it afterwards, or a later call on the same thread reuses the old value.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.handlermethod.JrRequestMappingHandlerMapping;

public class RequestMappingHandlerMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass)
        .skipIfNoMethod("initCorsConfiguration")
        .addInterface(JrRequestMappingHandlerMapping.class)
        .importPackage("org.springframework.web.method.HandlerMethod")
        .addField("public ThreadLocal jrCurrentHandlerMethod = new ThreadLocal();")

        .addMethod("public void jrSetCurrentHandlerMethod(Object handlerMethod) {" +
            "  jrCurrentHandlerMethod.set(handlerMethod);" +
        "}")

        .addMethod("public void jrClearCurrentHandlerMethod() {" +
            "  jrCurrentHandlerMethod.remove();" +
        "}")

        .instrument("initCorsConfiguration", CBPs.replaceMethodCall("createHandlerMethod",
            "if (jrCurrentHandlerMethod.get() != null) {"
            + "  $_ = (HandlerMethod) jrCurrentHandlerMethod.get();"
          + "} else {"
            + "  $_ = $proceed($$);"
          + "}")
        )
    ;
  }
}
