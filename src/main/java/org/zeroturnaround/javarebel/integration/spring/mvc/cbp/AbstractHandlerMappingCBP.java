/*
 * Turns Spring's AbstractHandlerMapping into a bean event listener that rebuilds its mappings
 * lazily. After initApplicationContext, the instance registers with the context's JrBeanFactory if
 * there is one. beansMayHaveChanged records the changed classes and sets __refresh. Before each
 * getHandlerExecutionChain, jrCheckAndRefresh clears the interceptor lists and re-runs
 * initApplicationContext when the flag is set. The class also stores a dispatcher servlet
 * reference for JrDispatcherServletAware.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.mvc.JrBeanFactoryHelper;
import org.zeroturnaround.javarebel.integration.spring.mvc.JrDispatcherServletAware;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;
import org.zeroturnaround.javarebel.spring.beans.JrBeanFactory;

public class AbstractHandlerMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    if (!servletApiPresent(cp)) {
      LoggerFactory.getLogger("SpringMVC").info("HttpServletRequest class not found in {}", MiscUtil.identityToString(cl));
      return;
    }
    
    // These imports let the injected source use Logger, StopWatch, BeanChangeEvent and the
    // java.util collections without package names.
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.context");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");
    cp.importPackage("java.util");

    ct.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"SpringMVC\");", ct));

    // The set is static, so all instances of the class in one loader share it; the synchronized
    // wrapper lets event threads add while request threads clear.
    ct.addField(CtField.make("public static final Set changedBeanClasses = Collections.synchronizedSet(new HashSet());", ct));
    ct.addField(CtField.make("private Object jrDispatcherServlet;", ct));
    ct.addField(CtField.make("protected volatile boolean __refresh = false;", ct));
    // jrRefresh is synchronized, so only the thread already inside it can see __refreshInProgress
    // set; the flag stops that thread from re-entering.
    ct.addField(CtField.make("protected volatile boolean __refreshInProgress = false;", ct));

    // These empty hooks are what jrRefresh calls just before and after re-initialising.
    ct.addMethod(CtNewMethod.make("public void jrBeforeRefresh() {}", ct));
    ct.addMethod(CtNewMethod.make("public void jrAfterRefresh() {}", ct));

    ct.addInterface(cp.get(JrBeanEventListener.class.getName()));
    ct.addInterface(cp.get(JrDispatcherServletAware.class.getName()));

    CtMethod initApplicationContext = ct.getDeclaredMethod("initApplicationContext");
    // The code is inserted after the original body, so registration happens once the context is
    // initialised; jrRefresh re-runs this method too.
    initApplicationContext.insertAfter(
        "" + JrBeanFactory.class.getName() + " jbf = " + JrBeanFactoryHelper.class.getName() +
          ".getJrBeanFactory(getApplicationContext());" +
          " if (jbf != null) {" +
          "   jbf.jrAddBeanEventListener(this);" +
          " }");

    // Clear the collected changed bean classes at the start of each handler lookup.
    ct.getDeclaredMethod("getHandler").insertBefore("changedBeanClasses.clear();");

    // Records the changed classes and only flags a refresh, leaving the rebuild to the next
    // request's check.
    ct.addMethod(CtNewMethod.make(
      "public void beansMayHaveChanged(BeanChangeEvent event) {" +
      "  changedBeanClasses.addAll(event.classes);" +
      "  __refresh = true;" +
      "}",
      ct));

    // The interceptor lists are cleared before initApplicationContext because that method fills
    // them again, and keeping the old entries would leave duplicates.
    ct.addMethod(CtNewMethod.make("private synchronized void jrRefresh() {" +
      "  if (__refreshInProgress) " +
      "    return;" +
      "  StopWatch sw = jrLogger.createStopWatch(\"AbstractHandlerMapping#refresh\");" +
      "  try {" +
      "    jrLogger.info(\"Will refresh handle mappings in {}\", this.getClass());" +
      "    __refreshInProgress = true;" +
      "    jrBeforeRefresh();" +
      "    " + cleanInterceptors(ct) +
      "    initApplicationContext();" +
      "    jrAfterRefresh();" +
      "  } finally {" +
      "    __refreshInProgress = false;" +
      "    sw.stop();" +
      "  }" +
      "}", ct));

    // Double-checked. The volatile read outside the lock keeps the unchanged case lock-free, and
    // the recheck inside skips work another thread already did. The flag is cleared before
    // jrRefresh, so a change during it is not lost; if jrRefresh throws, it is set again and the
    // next request retries.
    ct.addMethod(CtNewMethod.make("public void jrCheckAndRefresh() {" +
      "  if (!__refresh) " +
      "     return;" +
      "  StopWatch sw = jrLogger.createStopWatch(\"AbstractHandlerMapping#check\");" +
      "  try {" +
      "    synchronized (this) {" +
      "      if (!__refresh)" +
      "        return;" +
      "      __refresh = false;" +
      "      try { jrRefresh(); } catch (Throwable t) { __refresh = true; throw t; }" +
      "    }" +
      "  } finally {" +
      "    sw.stop();" +
      "  }" +
      "}", ct));

    // If getHandlerExecutionChain is not declared, the check is never wired in and only a log line
    // records it.
    try {
      CtMethod getHandlerExecutionChain = ct.getDeclaredMethod("getHandlerExecutionChain");
      getHandlerExecutionChain.insertBefore("jrCheckAndRefresh();");

    } catch (NotFoundException e) {
      LoggerFactory.getLogger("SpringMVC").info("AbstractHandlerMapping#getHandlerExecutionChain(..) is missing");
    }

    ct.addMethod(CtNewMethod.make(
      "public void jrSetDispatcherServlet(Object dispatcherServlet) {" +
      "  jrDispatcherServlet = dispatcherServlet;" +
      "}",
      ct));

    ct.addMethod(CtNewMethod.make(
      "public Object jrGetDispatcherServlet() {" +
      "  return jrDispatcherServlet;" +
      "}",
      ct));

  }

  /**
   * Builds Java source for the clear calls. With a mappedInterceptors field and a list-typed
   * adaptedInterceptors it yields "mappedInterceptors.clear();adaptedInterceptors.clear();". A
   * signature starting with '[' marks an array, which has no clear(), so that field is skipped;
   * with neither field the result is empty.
   */
  private String cleanInterceptors(CtClass ct) throws NotFoundException {
    String r = "";

    if (JavassistUtil.hasDeclaredField(ct, "mappedInterceptors")) {
      r += "mappedInterceptors.clear();";
    }

    if (JavassistUtil.hasDeclaredField(ct, "adaptedInterceptors") && (!ct.getDeclaredField("adaptedInterceptors").getSignature().startsWith("["))) {
      r += "adaptedInterceptors.clear();";
    }

    LoggerFactory.getLogger("SpringMVC").info("Clear interceptors from: {}", r);
    return r;
  }

  /**
   * True if either the jakarta or the javax request class is in the pool.
   */
  private static boolean servletApiPresent(ClassPool cp) {
    return cp.getOrNull("jakarta.servlet.http.HttpServletRequest") != null || cp.getOrNull("javax.servlet.http.HttpServletRequest") != null;
  }


  /**
   * Only the two servlet request classes are listed here, unlike the detecting processor, which
   * also lists AbstractHandlerMapping.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{
        "jakarta.servlet.http.HttpServletRequest",
        "javax.servlet.http.HttpServletRequest"
    });
  }

}
