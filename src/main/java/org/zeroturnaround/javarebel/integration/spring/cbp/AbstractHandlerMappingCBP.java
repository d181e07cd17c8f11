package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrBeanEventListener;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Turns AbstractHandlerMapping into a bean event listener that rebuilds its mappings before
 * handling the first request after a bean change.
 */
public class AbstractHandlerMappingCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Without the Servlet API on this loader the class is left unpatched. Its mappings will then
    // never refresh.
    boolean servletPresent = cp.getOrNull("javax.servlet.http.HttpServletRequest") != null;
    if (!servletPresent) {
      LoggerFactory.getLogger("SpringMVC").info("HttpServletRequest class not found in {}", MiscUtil.identityToString(cl));
      return; // skip without the Servlet API
    }

    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");

    // Define fields:
    // * JavaRebel logger.
    // * Set to remember changed bean classes.
    // * Marker field to request refresh (used to alter "getHandlerExecutionChain" behavior).
    // * Lock field/marker for currently running refresh operations (to prevent refreshing needlessly).
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"SpringMVC\");", ctClass));
    // This set is static, so it is shared by every mapping instance and subclass. It is
    // synchronized because listener callbacks and request threads touch it concurrently.
    ctClass.addField(CtField.make("public static final Set changedBeanClasses = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addField(CtField.make("protected volatile boolean __refresh = false;", ctClass));
    // jrRefresh is synchronized, and Java locks are reentrant. If initApplicationContext leads
    // back into jrRefresh on the same thread, only this flag stops the nested refresh.
    ctClass.addField(CtField.make("protected volatile boolean __refreshInProgress = false;", ctClass));
              
    // Define empty methods that can be overriden in subclasses.
    // They are used to execute some logic before and respectively after the refresh.
    ctClass.addMethod(CtNewMethod.make("public void jrBeforeRefresh() {}", ctClass));
    // These hooks do nothing by default. Inside jrRefresh they run just before the interceptors
    // are cleared and just after initApplicationContext.
    ctClass.addMethod(CtNewMethod.make("public void jrAfterRefresh() {}", ctClass));

    // Define the "refreshable" handler mapping class as "bean event listener" 
    // so that our custom Spring core integration can access it.
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    
    // Add itself as a "bean event listener" right after the class instantiation.
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // Only constructors that call super register the listener. A constructor that delegates to
      // this(...) reaches one of those anyway, so each instance registers exactly once.
      if (constructor.callsSuper()) {
        constructor.insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
      }
    }

    // Clear up changed bean classes set before handler resolution starts.
    ctClass.getDeclaredMethod("getHandler").insertBefore("changedBeanClasses.clear();");
    
    // Add method to implement "bean event listener":
    // set __refresh to true after changes in beans have happened.
    ctClass.addMethod(CtNewMethod.make(
          "public void beansMayHaveChanged(BeanChangeEvent event) {" + 
          "  changedBeanClasses.addAll(event.classes);" + 
          "  __refresh = true;" + 
          "}",
          ctClass));

    // Add method to refresh the handler mapping - clears all mappings and tries to rebuild them from scratch.
    ctClass.addMethod(CtNewMethod.make(
          "private synchronized void jrRefresh() {" + 
          "  if (__refreshInProgress)" + 
          "    return;" + 
          "  StopWatch sw = jrLogger.createStopWatch(\"AbstractHandlerMapping#refresh\");" +
          "  try {" +
          "    jrLogger.info(\"Will refresh handle mappings in {}\", this.getClass());" + 
          "    __refreshInProgress = true;" + 
          "    jrBeforeRefresh();" + 
          // Clear the interceptor collections this class declares
          cleanInterceptors(ctClass) + 
          "    initApplicationContext();" + 
          "    jrAfterRefresh();" + 
          "  } finally {" + 
          "    __refreshInProgress = false;" + 
          "    sw.stop();" + 
          "  }" + 
          "}",
          ctClass));

    // Execute reinitialization if necessary. Will be called for every incoming request.
    ctClass.addMethod(CtNewMethod.make(
          "public void jrCheckAndRefresh() {" + 
          "  if (!__refresh) " + 
          "    return;" + 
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
          "}",
          ctClass));
    
    // Add hook initialization to "getHandlerExecutionChain" - will be called for every request.
    try {
      CtMethod getHandlerExecutionChain = ctClass.getDeclaredMethod("getHandlerExecutionChain");
      // The inserted check reads the volatile flag without locking as a fast path, then rechecks
      // it under the lock. The flag is cleared before jrRefresh, even when it returns early because
      // a refresh was already running. If jrRefresh throws, the flag is set again.
      getHandlerExecutionChain.insertBefore("jrCheckAndRefresh();");
    } catch (NotFoundException e) {
      // When the method is missing, the refresh check is never triggered by requests. A bean event
      // still sets the flag, but nothing acts on it.
      LoggerFactory.getLogger("SpringMVC").info("AbstractHandlerMapping#getHandlerExecutionChain(..) is missing");
    }
  }

  /**
   * Returns a source fragment that clears only the interceptor fields this class declares itself.
   * An array-typed adaptedInterceptors, whose signature starts with '[', has no clear() and is
   * left alone. When neither field applies, the result is empty and no statement is emitted.
   */
  private String cleanInterceptors(CtClass ctClass) throws NotFoundException {
    String result = "";
    if (JavassistUtil.hasDeclaredField(ctClass, "mappedInterceptors")) {
      result += "mappedInterceptors.clear();";
    }
    if (JavassistUtil.hasDeclaredField(ctClass, "adaptedInterceptors")
      && !ctClass.getDeclaredField("adaptedInterceptors").getSignature().startsWith("[") 
     ) {
      result += "adaptedInterceptors.clear();";
    }
    LoggerFactory.getLogger("SpringMVC").info("Clear interceptors from: {}", result);
    return result;
  }

}
