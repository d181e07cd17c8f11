/*
 * Rewrites a Spring handler-method mapping class with Javassist so its mappings can be rebuilt
 * when bean classes change at run time. process checks for the servlet API and adds shared refresh
 * members to AbstractHandlerMapping. It then gives the target class a HandlerMethodReloader and a
 * HandlerMethodHelper, and edits its lookup, init, detect and register methods around them. The
 * helper's rescanning state ties the added jrRescanMappingInfos to detectHandlerMethods and
 * registerHandlerMethod, so during a rescan registrations go to the reloader instead of the
 * mapping. Step order matters because each snippet is compiled when added and can only name
 * members that already exist.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc.cbp;

import org.springframework.beans.factory.InitializingBean;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.mvc.JrBeanFactoryHelper;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.spring.beans.JrBeanFactory;
import org.zeroturnaround.javarebel.spring.beans.JrReloadableBeanClassSource;
import org.zeroturnaround.javarebel.spring.handlermethod.JrAbstractHandlerMethodMapping;
import org.zeroturnaround.javarebel.spring.handlermethod.JrResettable;

public class AbstractHandlerMethodMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Returns before any change, so without the servlet API the class keeps its original bytecode.
    if (!servletApiPresent(cp)) {
      LoggerFactory.getLogger("SpringMVC").info("HttpServletRequest class not found in {}", MiscUtil.identityToString(cl));
      return;
    }
    
    // import some often used packages
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");
    cp.importPackage("org.zeroturnaround.javarebel.spring.handlermethod");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.springframework.beans");
    
    // Must run before the snippets below are compiled: they refer to __refresh,
    // __refreshInProgress, changedBeanClasses and the super hooks, which it adds to
    // AbstractHandlerMapping. The imports above let those snippets use short names such as
    // HandlerMethodReloader, MonitorUtil and BeanChangeEvent.
    processDependencies(cp);
     
    // __reloader is assigned only by the constructor code inserted further down. __helper carries
    // the current controller class and the rescanning flag from detectHandlerMethods to
    // registerHandlerMethod. __reloadCount is incremented only by jrAfterRefresh.
    ctClass.addField(CtField.make("protected HandlerMethodReloader __reloader;", ctClass));
    ctClass.addField(CtField.make("protected HandlerMethodHelper __helper = new HandlerMethodHelper();", ctClass));
    ctClass.addField(CtField.make("public int __reloadCount;", ctClass));

    overrideJrBeforeRefresh(ctClass);
    
    // Runs before a missing afterPropertiesSet is added near the end of process, so its check sees
    // only a method the class declares itself.
    overrideJrAfterRefresh(ctClass);
    
    overrideBeansMayHaveChanged(ctClass);
    
    // Both lookups call jrCheckAndRefresh first; the version added to AbstractHandlerMapping has
    // an empty body.
    ctClass.getDeclaredMethod("getHandlerInternal").insertBefore("jrCheckAndRefresh();");
    ctClass.getDeclaredMethod("getHandlerMethods").insertBefore("jrCheckAndRefresh();");
    
    processInitHandlerMethods(ctClass);
    
    processDetectHandlerMethods(ctClass);
    
    processRegisterHandlerMethod(ctClass);

    // implement the interfaces
    implementJrAbstractHandlerMethodMapping(cp, ctClass);
    
    implementJrReloadableBeanClassSource(cp, ctClass);
    
    CBPs.process(cp, ctClass).insertAfterLeafCtors
      ("{  __reloader = new HandlerMethodReloader(this);}");
    
    // Spring calls afterPropertiesSet on InitializingBean beans after injecting properties; an
    // empty one is added when absent so the registration below always has a method to attach to.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "afterPropertiesSet")) {
      ctClass.addInterface(cp.get(InitializingBean.class.getName()));
      ctClass.addMethod(CtNewMethod.make("public void afterPropertiesSet() {}", ctClass));
    }
    
    // Appended after the existing body: registers this mapping with the bean factory found through
    // the application context, and skips registration when that lookup gives null.
    ctClass.getDeclaredMethod("afterPropertiesSet").insertAfter(
      "" + JrBeanFactory.class.getName() + " jbf = " + JrBeanFactoryHelper.class.getName()
        + ".getJrBeanFactory(getApplicationContext());"
        + "  if (jbf != null) {"
          + "    jbf.addSpringReloadableBeanClassSource(this);"
          + "  }"
    );
  }
  
  /**
   * The added jrAfterRefresh runs the superclass hook, rebuilds mappings through
   * initHandlerMethods, and then counts the refresh. A NotFoundException from getDeclaredMethod is
   * the test for a declared afterPropertiesSet.
   */
  private void overrideJrAfterRefresh(CtClass ctClass) throws CannotCompileException {
    // without a declared afterPropertiesSet, jrAfterRefresh is not added
    try {
      ctClass.getDeclaredMethod("afterPropertiesSet");
      ctClass.addMethod(CtNewMethod.make(
        "public void jrAfterRefresh() {"
        + "  super.jrAfterRefresh();"
        + "  initHandlerMethods();"
        + "  __reloadCount++;"
        + "}", ctClass
      ));
    } catch (NotFoundException e) {
      // don't create the jrAfterRefresh method in extending classes
    }
  }
  
  /**
   * The layout of the class picks how mappings are emptied. With a declared handlerMethods field,
   * that field and urlMap are cleared directly. Otherwise mappingRegistry is reset, but only when
   * it implements JrResettable.
   */
  private void overrideJrBeforeRefresh(CtClass ctClass) throws CannotCompileException {
    if (JavassistUtil.hasDeclaredField(ctClass, "handlerMethods")) {
      ctClass.addMethod(CtNewMethod.make(
        "public void jrBeforeRefresh() {"
        + "  super.jrBeforeRefresh();"
        + "  handlerMethods.clear();"
        + "  urlMap.clear();"
        + "}", ctClass
      ));
    } else {
      ctClass.addMethod(CtNewMethod.make(
        "public void jrBeforeRefresh() {"
        + "  super.jrBeforeRefresh();"
        + "  if (mappingRegistry instanceof " + JrResettable.class.getName() + ") {"
        + "    ((" + JrResettable.class.getName() + ")mappingRegistry).reset();"
        + "  }"
        + "}", ctClass
      ));
    }
  }

  /**
   * beansMayHaveChanged adds every changed class to the shared changedBeanClasses set, then sets
   * __refresh at the first class the reloader deems relevant and stops checking. For event classes
   * A and B where only A is relevant, both are recorded and __refresh becomes true.
   */
  private void overrideBeansMayHaveChanged(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
      "public boolean jrRelevantBean(Class klass) {"
      + "  return __reloader.shouldReload(klass);"
      + "}", ctClass
    ));
    ctClass.addMethod(CtNewMethod.make(
      "public void beansMayHaveChanged(BeanChangeEvent event) {"
      + "  java.util.Set classes = event.classes;"
      + "  changedBeanClasses.addAll(classes);"
      + "  for (Iterator it = classes.iterator(); it.hasNext(); ) {"
      + "    Class k = (Class) it.next();"
      + "    if (jrRelevantBean(k)) {"
      + "      LoggerFactory.getLogger(\"SpringMVC\").info(\"Will refresh handle mappings because of {}\", k);"
      + "      __refresh = true;"
      + "      break;"
      + "    }"
      + "  }"
      + "}", ctClass
    ));
  }

  /**
   * $3 is the third argument of registerHandlerMethod. While rescanning, it goes to
   * __reloader.onRegisterHandlerMethod and the method returns without registering. Otherwise it is
   * recorded against the controller class that detectHandlerMethods stored in __helper, and
   * registration continues.
   */
  private void processRegisterHandlerMethod(CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    
    boolean hasMappingRegistry = JavassistUtil.hasDeclaredField(ctClass, "mappingRegistry");
    CtMethod registerHandlerMethod = ctClass.getDeclaredMethod("registerHandlerMethod");
    registerHandlerMethod.insertBefore(
      "if (__helper.isRescanningMappingInfos()) {"
      + "  __reloader.onRegisterHandlerMethod($3);"
      + "  return;"
      + "} else {"
      + "  __reloader.registerController(__helper.getControllerClass(), $3);"
      + "}"
    );
    if (hasMappingRegistry) {
      // Each insertBefore puts code at the very start, so this monitor entry runs ahead of the
      // rescanning check inserted above. The exit is inserted with asFinally set, so it also runs
      // when the method throws.
      registerHandlerMethod.insertBefore(
        "if (__refreshInProgress)"
        + "  MonitorUtil.enter(\"AbstractHandlerMethodMapping_refresh\");"
      );
      registerHandlerMethod.insertAfter(
        "MonitorUtil.exit(\"AbstractHandlerMethodMapping_refresh\");",
        true
      );
    } else {
      // Every call named get or add inside the method is rewritten. During a refresh, get yields
      // null, so an existing mapping is treated as new. add is skipped when the list under $1
      // already holds $2, so re-registering handler h leaves the list unchanged instead of adding
      // h twice.
      registerHandlerMethod.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("get")) {
            m.replace(
              "if (__refreshInProgress)"
              + "  $_ = null;"
              + "else "
              + " $_ = $proceed($$);"
            );          
          } else if (m.getMethodName().equals("add")) {
            m.replace(
              "if (__refreshInProgress) {"
              + "  List existingMappings = $0.get($1);"
              + "  if (existingMappings == null || !existingMappings.contains($2)) {"
              + "    $_ = $proceed($$);"
              + "  }"
              + "}"
              + "else "
              + "  $_ = $proceed($$);"
            );
          }
        }
      });
    }
  }

  /**
   * After each detectHandlerMethods call, the bean factory, when found, receives the controller's
   * name as $1.toString(). The reset is prepended, so each initHandlerMethods run, including the
   * one from jrAfterRefresh, restarts the reloader's tracking.
   */
  private void processInitHandlerMethods(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod initHandlerMethods = ctClass.getDeclaredMethod("initHandlerMethods");
    initHandlerMethods.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("detectHandlerMethods".equals(m.getMethodName())) {
          m.replace(
            "{"
            + "  $_ = $proceed($$);"
            + JrBeanFactory.class.getName() + " jbf = "
              + JrBeanFactoryHelper.class.getName() + ".getJrBeanFactory(getApplicationContext());"
            + "  if (jbf != null) {"
            + "    jbf.registerController(getApplicationContext().getAutowireCapableBeanFactory(), "
              + "$1.toString());"
            + "  }"
            + "}"
          );
        }
      }
    });
    initHandlerMethods.insertBefore("__reloader.reset();");
  }

  /**
   * The getClass rewrite applies to every getClass call in the method: while rescanning, each call
   * yields its receiver cast to Class.
   */
  private void processDetectHandlerMethods(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod detectHandlerMethods = ctClass.getDeclaredMethod(
      "detectHandlerMethods");
    // asFinally set, so the helper is cleaned up even if detection throws.
    detectHandlerMethods.insertAfter(
        "__helper.cleanup();",
        true
    );
    // track the controller class
    detectHandlerMethods.instrument(
        new JavassistUtil.MethodCallReplaceEditor("getUserClass",
            "{"
                + "  $_ = $proceed($$);"
                + "  __helper.setControllerClass($_);"
                + "}"
            )
    );
    // when rescanning, the handler argument is already the class
    detectHandlerMethods.instrument(
        new JavassistUtil.MethodCallReplaceEditor("getClass",
            "{"
                + "  if (__helper.isRescanningMappingInfos()) {"
                + "    $_ = (Class) $0;"
                + "  } else {"
                + "    $_ = $proceed($$);"
                + "  }"
                + "}"
        )
    );
    
  }
  
  /**
   * The flags are volatile so a write from one thread is seen by others. changedBeanClasses is
   * static, so every mapping instance shares it. The hooks are empty so subclasses can override
   * them and still call super.
   */
  private void processDependencies(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass sc = cp.get("org.springframework.web.servlet.handler.AbstractHandlerMapping");
    sc.addField(CtField.make("protected volatile boolean __refresh = false;", sc));
    sc.addField(CtField.make("protected volatile boolean __refreshInProgress = false;", sc));
    sc.addField(CtField.make("public static final Set changedBeanClasses = Collections.synchronizedSet(new HashSet());", sc));
    sc.addMethod(CtNewMethod.make("public void jrCheckAndRefresh() {}", sc));
    sc.addMethod(CtNewMethod.make("public void jrBeforeRefresh() {}", sc));
    sc.addMethod(CtNewMethod.make("public void jrAfterRefresh() {}", sc));
  }
  
  private void implementJrReloadableBeanClassSource(ClassPool cp, CtClass ctClass) 
      throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrReloadableBeanClassSource.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
      "public Collection jrGetReloadableBeanClasses() {"
        + "  return __reloader.getAllTrackedClasses();"
        + "}", ctClass
    ));
  }
  
  /**
   * jrRescanMappingInfos runs detectHandlerMethods in rescanning mode and leaves that mode in
   * finally. jrGetHandlerMappings goes through getHandlerMethods, so it also triggers
   * jrCheckAndRefresh.
   */
  private void implementJrAbstractHandlerMethodMapping(ClassPool cp, CtClass ctClass) 
      throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(JrAbstractHandlerMethodMapping.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
      "public void jrRescanMappingInfos(Object clazz) {"
        + "  try {"
        + "    __helper.enterRescanMappingsMonitor();"
        + "    detectHandlerMethods($$);"
        + "  } finally {"
        + "    __helper.exitRescanMappingsMonitor();"
        + "  }"
        + "}", ctClass
    ));
    ctClass.addMethod(CtNewMethod.make(
      "public Map jrGetHandlerMappings() {"
        + "  return getHandlerMethods();"
        + "}", ctClass
    ));
    ctClass.addMethod(CtNewMethod.make(
      "public boolean jrIsController(Class clazz) {"
        + "  return isHandler(clazz);"
        + "}", ctClass
    ));
  }
  
  // check for the servlet API at processing time; without
  // HttpServletRequest the class is left unchanged
  private static boolean servletApiPresent(ClassPool cp) {
    return cp.getOrNull("jakarta.servlet.http.HttpServletRequest") != null ||
        cp.getOrNull("javax.servlet.http.HttpServletRequest") != null;
  }

  /**
   * Keys the cache on the same two class names that servletApiPresent looks up.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] {
      "jakarta.servlet.http.HttpServletRequest",
      "javax.servlet.http.HttpServletRequest"
    });
  }

}
