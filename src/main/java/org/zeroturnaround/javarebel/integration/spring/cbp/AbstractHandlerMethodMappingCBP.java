/*
 * Rewrites Spring's handler-method mapping class so its request mappings can be rebuilt when bean
 * classes change at runtime. A change event adds its classes to a shared static set and raises
 * __refresh when the injected reloader marks a class as relevant. Handler lookups call
 * jrCheckAndRefresh first, and the refresh hooks clear the registry before initHandlerMethods runs
 * again. Detection is instrumented so each registered mapping is tied to its controller class.
 * jrRescanMappingInfos reruns detection for one class in a mode that reports mappings to the
 * reloader instead of registering them.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrReloadableBeanClassSource;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.BadBytecode;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.spring.handlermethod.JrAbstractHandlerMethodMapping;
import org.zeroturnaround.javarebel.spring.handlermethod.JrResettable;

public class AbstractHandlerMethodMappingCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Without HttpServletRequest visible to the pool, the method returns before making any change
    // and the class stays as loaded.
    boolean servletPresent = cp.getOrNull("javax.servlet.http.HttpServletRequest") != null;
    if (!servletPresent) {
      LoggerFactory.getLogger("SpringMVC").info("HttpServletRequest class not found in {}", MiscUtil.identityToString(cl));
      return;
    }
    
    // These imports let the generated source strings below use unqualified names such as
    // HandlerMethodReloader, JrBeanReloader and MonitorUtil.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring");
    cp.importPackage("org.zeroturnaround.javarebel.spring.handlermethod");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.springframework.beans");
    
    // Must run before the overrides below, because their source refers to __refresh,
    // __refreshInProgress, changedBeanClasses and super.jrBeforeRefresh, which this adds to
    // AbstractHandlerMapping.
    processDependencies(cp);
    
    // Assigned by the code inserted after the constructors at the end of process, so it is still
    // null while the original constructor bodies run.
    ctClass.addField(CtField.make("protected HandlerMethodReloader __reloader;", ctClass));
    // Holds per-call detection state: the controller class set around selectMethods and the rescan
    // flag, cleared by cleanup after each detectHandlerMethods call.
    ctClass.addField(CtField.make("protected HandlerMethodHelper __helper = new HandlerMethodHelper();", ctClass));
    ctClass.addField(CtField.make("public int __reloadCount;", ctClass));
    
    overrideJrBeforeRefresh(ctClass);
    overrideJrAfterRefresh(ctClass);
    
    overrideBeansMayHaveChanged(ctClass);
    
    ctClass.getDeclaredMethod("getHandlerInternal").insertBefore("jrCheckAndRefresh();");
    ctClass.getDeclaredMethod("getHandlerMethods").insertBefore("jrCheckAndRefresh();");
    
    processInitHandlerMethods(ctClass);
    processDetectHandlerMethods(ctClass);
    processRegisterHandlerMethod(ctClass);
    
    implementJrAbstractHandlerMethodMapping(cp, ctClass);
    implementJrReloadableBeanClassSource(cp, ctClass);
    
    // Creates the reloader before handing the instance to JrBeanReloader, so
    // jrGetReloadableBeanClasses, which dereferences __reloader, has a value once the instance is
    // registered.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("{  __reloader = new HandlerMethodReloader(this);  JrBeanReloader.addSpringReloadableBeanClassSource(this);}");
  }
  
  private void overrideJrAfterRefresh(CtClass ctClass) throws CannotCompileException {
    // Only overridden when the class declares afterPropertiesSet
    try {
      // Used only as an existence probe; when it throws, no override is added and the class keeps
      // its inherited jrAfterRefresh.
      ctClass.getDeclaredMethod("afterPropertiesSet");
      ctClass.addMethod(CtNewMethod.make(
        "public void jrAfterRefresh() {" +
          "  super.jrAfterRefresh();" +
          "  initHandlerMethods();" +
          "  __reloadCount++;" +
        "}",
        ctClass));
    } catch (NotFoundException e) {
      // no afterPropertiesSet, nothing to override
    }
  }

  private void overrideJrBeforeRefresh(CtClass ctClass) throws CannotCompileException {
    // Classes that declare handlerMethods keep their maps in handlerMethods and urlMap, and those
    // are emptied directly; otherwise the mappings live in mappingRegistry, which is reset only if
    // it implements JrResettable.
    if (JavassistUtil.hasDeclaredField(ctClass, "handlerMethods")) {
      ctClass.addMethod(CtNewMethod.make(
        "public void jrBeforeRefresh() {" +
          "  super.jrBeforeRefresh();" +
          "  handlerMethods.clear();" +
          "  urlMap.clear();" +
        "}",
        ctClass));

    } else {
      ctClass.addMethod(CtNewMethod.make(
        "public void jrBeforeRefresh() {" +
          "  super.jrBeforeRefresh();" +
          "  if (mappingRegistry instanceof " + JrResettable.class.getName() + ") {" +
          "    ((" + JrResettable.class.getName() + ")mappingRegistry).reset();" +
          "  }" +
        "}",
        ctClass));
    }
  }

  private void overrideBeansMayHaveChanged(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
      "public boolean jrRelevantBean(Class klass) {" +
        "  return __reloader.shouldReload(klass);" +
      "}",
      ctClass));
      
    // Adds every changed class to the shared set before checking relevance, so
    // AbstractUrlHandlerMapping code that reads changedBeanClasses sees them even when this
    // mapping does not refresh; the loop stops at the first relevant class.
    ctClass.addMethod(CtNewMethod.make(
      "public void beansMayHaveChanged(BeanChangeEvent event) {" +
        "  java.util.Set classes = event.classes;" +
        "  changedBeanClasses.addAll(classes);" +
        "  for (Iterator it = classes.iterator(); it.hasNext(); ) {" +
        "    Class k = (Class) it.next();" +
        "    if (jrRelevantBean(k)) {" +
        "      LoggerFactory.getLogger(\"SpringMVC\").info(\"Will refresh handle mappings because of {}\", k);" +
        "      __refresh = true;" +
        "      break;" +
        "    }" +
        "  }" +
      "}",
      ctClass));
  }

  /**
   * Guards handler method registration while a refresh is in progress
   */
  private void processRegisterHandlerMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The strategy depends on the field layout: with a mappingRegistry, registration runs under a
    // named monitor; without one, the map calls inside the method are rewritten.
    boolean hasMappingRegistry = JavassistUtil.hasDeclaredField(ctClass, "mappingRegistry");

    CtMethod registerHandlerMethod = ctClass.getDeclaredMethod("registerHandlerMethod");
    if (hasMappingRegistry) {
      registerHandlerMethod.insertBefore("if (__refreshInProgress)" +
        "  MonitorUtil.enter(\"AbstractHandlerMethodMapping_refresh\");");
      // Passing true makes the exit run as a finally block, so it also runs when registration
      // throws.
      registerHandlerMethod.insertAfter("MonitorUtil.exit(\"AbstractHandlerMethodMapping_refresh\");", true);
    } else {
      registerHandlerMethod.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // During a refresh every get call inside the method returns null, so any check for an
          // existing value sees no previous entry.
          if (m.getMethodName().equals("get")) {
            m.replace(
              "if (__refreshInProgress)" +
              "  $_ = null;" +
              "else" +
              "  $_ = $proceed($$);");

          } else if (m.getMethodName().equals("add")) {
            // During a refresh an add is skipped when the list stored under the key already holds
            // the value; for example, re-adding a mapping already listed for its URL leaves that
            // list unchanged, while a new key or value is still added.
            m.replace(
              "if (__refreshInProgress) {" +
              "  List existingMappings = $0.get($1);" +
              "  if (existingMappings == null || !existingMappings.contains($2)) {" +
              "    $_ = $proceed($$);" +
              "  }" +
              "}" +
              "else" +
              "  $_ = $proceed($$);");

          }
        }
      });
    }
  }
  
  private void processInitHandlerMethods(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod initHandlerMethods = ctClass.getDeclaredMethod("initHandlerMethods");
    
    initHandlerMethods.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // After each detectHandlerMethods call, the bean argument's string form is passed to
        // JrBeanReloader together with the context's bean factory, keeping the original result in
        // $_.
        if ("detectHandlerMethods".equals(m.getMethodName())) {
          m.replace(
            "{" +
            "  $_ = $proceed($$);" +
            "  JrBeanReloader.registerController(getApplicationContext().getAutowireCapableBeanFactory(), $1.toString());" +
            "}");
        }
      }
    });
    
    // Although inserted after the instrumentation, this reset runs at the very start of
    // initHandlerMethods, before any detection registers controllers.
    initHandlerMethods.insertBefore("__reloader.reset();");
  }

  private void processDetectHandlerMethods(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod detectHandlerMethods = ctClass.getDeclaredMethod("detectHandlerMethods");
    
    // As a finally block, cleanup runs on every exit, including exceptions, so the controller
    // class stored below does not carry over into a later call.
    detectHandlerMethods.insertAfter("__helper.cleanup();", true);
    
    // Stores the class passed to selectMethods so the registerHandlerMethod replacement below can
    // attach mappings to it.
    detectHandlerMethods.instrument(new JavassistUtil.MethodCallReplaceEditor(
      "selectMethods",
      "{" +
      "  __helper.setControllerClass($1);" + // cleaned up in insertAfter
      "  $_ = $proceed($$);" +
      "}"
    ));

    // Inside jrRescanMappingInfos the argument is already a Class. getClass on it therefore
    // returns the receiver itself instead of java.lang.Class.
    detectHandlerMethods.instrument(new JavassistUtil.MethodCallReplaceEditor(
      "getClass",
      "{" +
      "  if (!__helper.isRescanningMappingInfos()) {" +
      "    $_ = $proceed($$);" +
      "  } else {" +
      "    $_ = (Class) $0;" +
      "  }" +
      "}"
    ));

    // Normal detection records the controller and the mapping ($3) in the reloader before
    // registering; during a rescan the real registration is skipped and the reloader receives only
    // the mapping.
    detectHandlerMethods.instrument(new JavassistUtil.MethodCallReplaceEditor(
      "registerHandlerMethod",
      "{" +
      "  if (!__helper.isRescanningMappingInfos()) {" +
      "    __reloader.registerController(__helper.getControllerClass(), $3);" +
      "    $_ = $proceed($$);" +
      "  } else {" +
      "    __reloader.onRegisterHandlerMethod($3);" +
      "  }" +
      "}"
    ));
  }
  
  private void processDependencies(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass sc = cp.get("org.springframework.web.servlet.handler.AbstractHandlerMapping");

    // Volatile so a flag set by a change event on one thread is seen by request threads.
    sc.addField(CtField.make("protected volatile boolean __refresh = false;", sc));
    sc.addField(CtField.make("protected volatile boolean __refreshInProgress = false;", sc));
    // Static on AbstractHandlerMapping, so every mapping subclass shares one set; iterating it
    // still needs a lock on the set.
    sc.addField(CtField.make("public static final Set changedBeanClasses = Collections.synchronizedSet(new HashSet());", sc));
    sc.addMethod(CtNewMethod.make("public void jrCheckAndRefresh() {}", sc));
    sc.addMethod(CtNewMethod.make("public void jrBeforeRefresh() {}", sc));
    sc.addMethod(CtNewMethod.make("public void jrAfterRefresh() {}", sc));
  }

  private void implementJrReloadableBeanClassSource(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrReloadableBeanClassSource.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
        "public Collection jrGetReloadableBeanClasses() {" +
          "  return __reloader.getAllTrackedClasses();" +
        "}",
        ctClass));
  }
  
  private void implementJrAbstractHandlerMethodMapping(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException, BadBytecode {
    // The enter and exit calls bracket the detection, and the exit runs in finally;
    // isRescanningMappingInfos is what the getClass and registerHandlerMethod replacements test.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrRescanMappingInfos(Object clazz) {" +
        "  try {" +
        "    __helper.enterRescanMappingsMonitor();" +
        "    detectHandlerMethods($$);" +
        "  } finally {" +
        "    __helper.exitRescanMappingsMonitor();" +
        "  }" +
      "}",
      ctClass));
    
    ctClass.addMethod(CtNewMethod.make(
      "public boolean jrIsController(Class clazz) {" +
        "  return isHandler(clazz);" +
      "}",
      ctClass));

    ctClass.addInterface(cp.get(JrAbstractHandlerMethodMapping.class.getName()));
  }
}
