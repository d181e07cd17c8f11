/*
 * Makes the MVC configuration support class a bean event listener that refreshes cached state when
 * beans change. setApplicationContext registers the instance with the JrBeanFactory found for the
 * context. viewControllerHandlerMapping records its SimpleUrlHandlerMapping in the added
 * jrHandlerMapping field. The added beansMayHaveChanged callback nulls the interceptors and
 * messageConverters fields and, if a mapping was recorded, calls reloadHandlerMapping. That method
 * rebuilds view controllers through addViewControllers into a fresh registry and swaps the new
 * URLs into the tracked mapping in place.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.spring.mvc.JrBeanFactoryHelper;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;
import org.zeroturnaround.javarebel.spring.beans.JrBeanFactory;

public class WebMvcConfigurationSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source below use simple class names; a name none of them
    // provides makes compilation fail.
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.context");
    cp.importPackage("org.springframework.web.servlet.handler");
    cp.importPackage("org.springframework.web.servlet.config.annotation");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    // The field stays null until viewControllerHandlerMapping has run, which is why
    // beansMayHaveChanged checks it first.
    ctClass.addField(CtField.make("private SimpleUrlHandlerMapping jrHandlerMapping;", ctClass));

    // $1 is the context argument; when the helper returns null, no listener is registered here.
    ctClass.getDeclaredMethod("setApplicationContext").insertAfter(
      JrBeanFactory.class.getName() + " jbf = " + JrBeanFactoryHelper.class.getName() + ".getJrBeanFactory($1);" +
        "if (jbf != null) {" +
      "  jbf.jrAddBeanEventListener(this);" +
        "}");

    // The first variant needs a ViewControllerRegistry constructor taking the context and a
    // buildHandlerMapping method; if that source fails to compile, the catch adds the no-arg
    // constructor and getHandlerMapping variant.
    try {
      // The URL map is cleared before setUrlMap, because Spring's setUrlMap adds entries to the
      // existing map, so without clearing, URLs dropped from addViewControllers would stay mapped.
      ctClass.addMethod(
        CtNewMethod.make(
          "private void reloadHandlerMapping() {" +
            "  ViewControllerRegistry registry = new ViewControllerRegistry(applicationContext);" +
            "  addViewControllers(registry);" +
            "  SimpleUrlHandlerMapping handlerMapping = (SimpleUrlHandlerMapping)registry.buildHandlerMapping();" +
            "  if (handlerMapping != null) {" +
            "    jrHandlerMapping.getUrlMap().clear();" +
            "    jrHandlerMapping.setUrlMap(handlerMapping.getUrlMap());" +
            "  }" +
            "}",
          ctClass));
    } catch (CannotCompileException e) {
      // fall back to the no-arg registry and getHandlerMapping()
      ctClass.addMethod(
        CtNewMethod.make(
          "private void reloadHandlerMapping() {" +
            "  ViewControllerRegistry registry = new ViewControllerRegistry();" +
            "  addViewControllers(registry);" +
            "  SimpleUrlHandlerMapping handlerMapping = (SimpleUrlHandlerMapping)registry.getHandlerMapping();" +
            "  if (handlerMapping != null) {" +
            "    jrHandlerMapping.getUrlMap().clear();" +
            "    jrHandlerMapping.setUrlMap(handlerMapping.getUrlMap());" +
            "  }" +
            "}",
          ctClass));
    }


    // track the handler mapping used for view controllers
    ctClass.getDeclaredMethod("viewControllerHandlerMapping")
      .insertAfter("if ($_ instanceof SimpleUrlHandlerMapping) {" +
          "  jrHandlerMapping = (SimpleUrlHandlerMapping)$_;" +
          "}");


    // This method is added last because its body calls reloadHandlerMapping and reads
    // jrHandlerMapping, which must already exist on the class for its source to compile.
    ctClass.addMethod(
      CtNewMethod.make(
        "public void beansMayHaveChanged(BeanChangeEvent event) {" +
          "  Logger log = LoggerFactory.getLogger(\"SpringMVC\");" +
                "  log.info(\"Cleaning WebMvcConfigurationSupport cache\");" +
                "  interceptors = null;" +
                "  messageConverters = null;" +
                "  if (jrHandlerMapping != null) {" +
                "    log.info(\"Refresing URLs WebMvcConfigurationSupport HandlerMapping: {}\", MiscUtil.identityToString(jrHandlerMapping));" +
                "    reloadHandlerMapping();" +
                "  }" +
                "}",
        ctClass));

  }

}
