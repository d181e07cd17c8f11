/*
 * Lets Spring's DispatcherServlet rebuild its strategies after bean changes. Constructors that
 * call a super constructor register the servlet as a bean event listener and report the
 * spring-webmvc version. A change event only raises __refresh; each doService call first asks
 * JrBeanReloader to check bean definitions, then reinitializes strategies under a lock when the
 * flag is set.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.util.VersionStats;

public class DispatcherServletCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(VersionStats.class.getName());
    
    // Both checks return before any change when the web or servlet API is absent from the pool.
    if (cp.getOrNull("org.springframework.web.context.WebApplicationContext") == null) {
      LoggerFactory.getLogger("SpringMVC").info("WebApplicationContext class not found in {}", MiscUtil.identityToString(cl));
      return;
    }
    if (cp.getOrNull("javax.servlet.http.HttpServletRequest") == null) {
      LoggerFactory.getLogger("SpringMVC").info("HttpServletRequest class not found in {}", MiscUtil.identityToString(cl));
      return;
    }

    // Set by beansMayHaveChanged and cleared before strategies are reinitialised (set again if that
    // throws), so a change meanwhile is not lost. It is volatile so request threads see it without
    // taking the lock.
    ctClass.addField(CtField.make("protected volatile boolean __refresh = false;", ctClass));
    ctClass.addInterface(cp.get("org.springframework.beans.JrBeanEventListener"));
    
    // register as bean event listener and report version
    CtConstructor c[] = ctClass.getDeclaredConstructors();
    for (int i=0; i < c.length; i++) {
      // Constructors that delegate through this(...) are skipped, so each construction registers
      // once, from the constructor that calls super.
      if (c[i].callsSuper()) {
        c[i].insertAfter(
          "{" +
            "JrBeanReloader.addSpringBeanEventListener(this);" +
            "VersionStats.reportPackageImplVersion(\"spring-webmvc\", "+ctClass.getName()+".class);" +
          "}"
        );
      }
    }
    
    ctClass.addMethod(CtNewMethod.make(
      "public void beansMayHaveChanged(BeanChangeEvent event) {" +
        "  __refresh = true;" +
      "}",
      ctClass));
    
    // The unlocked read keeps ordinary requests lock-free, and the second read inside synchronized
    // makes threads that waited on the lock skip a refresh another thread already did.
    ctClass.getDeclaredMethod("doService").insertBefore(
      "JrBeanReloader.checkAndReloadBeanDefinitions();" +
      "if (__refresh) {" +
        "  synchronized (this) {" +
        "    if (__refresh) {" +
        "      Logger log = LoggerFactory.getInstance().productPrefix(\"SpringMVC\");" +
        "      log.log(\"Refreshing DispatcherServlet strategies\");" +
        "      __refresh = false;" +
        "      try { " + initStrategies(ctClass) + " } catch (Throwable t) { __refresh = true; throw t; }" +
        "    }" +
        "  }" +
        "}"
    );
  }

  /**
   * Builds the source text of the reinit call: initStrategies with the web application context
   * when declared, else initFrameworkServlet; if neither is declared, the NotFoundException from
   * the second lookup aborts process.
   */
  private String initStrategies(CtClass ctClass) throws NotFoundException {
    // Falls back to initFrameworkServlet when initStrategies is not declared
    String callInitStrategies;
    try {
      ctClass.getDeclaredMethod("initStrategies");
      callInitStrategies = "initStrategies(getWebApplicationContext());";
    } catch (NotFoundException e) {
      ctClass.getDeclaredMethod("initFrameworkServlet");
      callInitStrategies = "initFrameworkServlet();";
    }
    
    return callInitStrategies;
  }
}
