/*
 * Makes URL-based handler mappings rebuildable after bean changes. Lookups through
 * getHandlerInternal call jrCheckAndRefresh first. jrBeforeRefresh moves handlerMap into a side
 * cache, and jrAfterRefresh restores it only if the refresh registered nothing. registerHandler is
 * rewritten so that a bean-name handler whose type is in the shared changedBeanClasses set can be
 * registered again over its old entry.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.web.servlet.handler.JrAbstractUrlHandlerMapping;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class AbstractUrlHandlerMappingCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Without HttpServletRequest the class is left unmodified.
    boolean servletPresent = cp.getOrNull("javax.servlet.http.HttpServletRequest") != null;
    if (!servletPresent) {
      LoggerFactory.getLogger("SpringMVC").info("HttpServletRequest class not found in {}", MiscUtil.identityToString(cl));
      return;
    }
    
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MiscUtil");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    processDependencies(cp);
    ctClass.addInterface(cp.get(JrAbstractUrlHandlerMapping.class.getName()));
    // Instance-local backup of handlerMap between jrBeforeRefresh and jrAfterRefresh;
    // LinkedHashMap keeps the copied entries in handlerMap's iteration order.
    ctClass.addField(CtField.make("private Map jrRefreshCache = new LinkedHashMap();", ctClass));
    
    ctClass.addMethod(CtNewMethod.make(
        "public void jrClearHandlers() {" +
        "  LoggerFactory.getLogger(\"SpringMVC\").info(\"Clearing MVC handlers cache for {}\", MiscUtil.identityToString($0));" +
        "  handlerMap.clear();" +
        "}",
        ctClass));
    
    processRegisterHandler(cp, ctClass);
    
    // Clears the backup first so entries from an earlier refresh never mix in, then empties
    // handlerMap before the inherited hook runs.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrBeforeRefresh() {" +
        "  jrRefreshCache.clear();" +
        "  jrRefreshCache.putAll(handlerMap);" +
        "  handlerMap.clear();" +
        "  super.jrBeforeRefresh();" +
        "}",
        ctClass));

    // Restores the backup only when the refresh left handlerMap empty. For example, with three
    // saved entries, zero new ones restores all three, while one new entry keeps just that one and
    // the backup stays until the next jrBeforeRefresh.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrAfterRefresh() {" +
        "  super.jrAfterRefresh();" +
        "  if (handlerMap.size() == 0) {" +
        "    handlerMap.putAll(jrRefreshCache);" +
        "    jrRefreshCache.clear();" +
        "  }" +
        "}",
        ctClass));

    ctClass.getDeclaredMethod("getHandlerInternal").insertBefore("jrCheckAndRefresh();");
  }

  // Handlers given as bean names of changed bean classes are treated as not yet registered,
  // so registering them again does not fail on the existing mapping
  private void processRegisterHandler(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod registerHandler = ctClass.getDeclaredMethod(
      "registerHandler", 
      new CtClass[] {cp.get(String.class.getName()), cp.get(Object.class.getName())});

    // Iterating a synchronizedSet requires a manual lock on it, hence the synchronized block. A
    // match replaces the found value with null, and the check is skipped when no classes have
    // changed or no context is set.
    registerHandler.instrument(CBPs.replaceMethodCall(
      "get",
      "$_ = $proceed($$);" +
      "if ($_ != null && handler instanceof String && !changedBeanClasses.isEmpty() && getApplicationContext() != null) {" +
      "  synchronized(changedBeanClasses) {" +
      "    for (Iterator it = changedBeanClasses.iterator(); it.hasNext(); ) {" +
      "      Class clazz = (Class) it.next();" +
      "      List names = Arrays.asList(getApplicationContext().getBeanNamesForType(clazz));" +
      "      if (names.contains(handler)) {" +
      "        $_ = null;" +
      "        break;" +
      "      }" +
      "    }" +
      "  }" +
      "}"
    ));
  }

  /**
   * Adds the same shared members to AbstractHandlerMapping that the overrides above call through
   * super and read.
   */
  private void processDependencies(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass sc = cp.get("org.springframework.web.servlet.handler.AbstractHandlerMapping");
    sc.addField(CtField.make("public static final Set changedBeanClasses = Collections.synchronizedSet(new HashSet());", sc));
    sc.addMethod(CtNewMethod.make("public void jrCheckAndRefresh() {}", sc));
    sc.addMethod(CtNewMethod.make("public void jrBeforeRefresh() {}", sc));
    sc.addMethod(CtNewMethod.make("public void jrAfterRefresh() {}", sc));
  }
}
