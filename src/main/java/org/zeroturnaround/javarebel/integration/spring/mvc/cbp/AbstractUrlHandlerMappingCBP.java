/*
 * Rewrites a Spring URL handler mapping so its handler map can be rebuilt after bean classes
 * change. After the servlet API check, it adds the shared refresh members to
 * AbstractHandlerMapping and implements jrClearHandlers. It also overrides the refresh hooks
 * around a backup map and makes getHandlerInternal check for a refresh first. registerHandler is
 * edited so that a path already mapped to a bean whose class changed can be registered again.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc.cbp;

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
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class AbstractUrlHandlerMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {
    
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    if (!servletApiPresent(cp)) {
      LoggerFactory.getLogger("SpringMVC").info("HttpServletRequest class not found in {}", MiscUtil.identityToString(cl));
      return;
    }
    // import some often used packages
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MiscUtil");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    processDependencies(cp);
     
    ctClass.addInterface(cp.get(JrAbstractUrlHandlerMapping.class.getName()));
    
    // Holds the previous mappings during a refresh; a LinkedHashMap keeps their order when they
    // are put back.
    ctClass.addField(CtField.make(
      "private Map jrRefreshCache = new LinkedHashMap();", ctClass
    ));
    
    ctClass.addMethod(CtNewMethod.make(
      "public void jrClearHandlers() {"
        + "  LoggerFactory.getLogger(\"SpringMVC\").info(\"Clearing MVC handlers cache for {}\", MiscUtil.identityToString($0));"
        + "  handlerMap.clear();"
        + "}", ctClass
    ));
    
    processRegisterHandler(cp, ctClass);
    
    // The mappings are copied to the backup before handlerMap is cleared and before the superclass
    // hook runs, so nothing is lost if the refresh registers nothing.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrBeforeRefresh() {"
        + "  jrRefreshCache.clear();"
        + "  jrRefreshCache.putAll(handlerMap);"
        + "  handlerMap.clear();"
        + "  super.jrBeforeRefresh();"
        + "}", ctClass
    ));
    
    // Restores the backup only when the refresh left handlerMap empty. If the refresh registered
    // at least one handler, the backup stays until the next jrBeforeRefresh clears it.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrAfterRefresh() {"
        + "  super.jrAfterRefresh();"
        + "  if (handlerMap.size() == 0) {"
        + "    handlerMap.putAll(jrRefreshCache);"
        + "    jrRefreshCache.clear();"
        + "  }"
        + "}", ctClass
    ));
    
    ctClass.getDeclaredMethod("getHandlerInternal").insertBefore("jrCheckAndRefresh();");

  }
  
  private void processRegisterHandler(ClassPool cp, CtClass ctClass) 
    throws NotFoundException, CannotCompileException {
    // Selects the (String, Object) overload.
    CtMethod registerHandler = ctClass.getDeclaredMethod("registerHandler", 
      new CtClass [] {cp.get(String.class.getName()), cp.get(Object.class.getName())
    });

    // Rewrites get calls in registerHandler. When a handler already exists and the new handler is
    // a bean name, each changed class is checked against the context's bean names for its type,
    // and a match makes the lookup return null. Example: handler "fooController" whose class is in
    // changedBeanClasses. Iteration is synchronized because a synchronizedSet must be locked by
    // hand while iterating.
    registerHandler.instrument(
      CBPs.replaceMethodCall("get",
        "$_ = $proceed($$);"
        + "if ($_ != null && handler instanceof String && !changedBeanClasses.isEmpty() && getApplicationContext() != null) {"
        + "  synchronized(changedBeanClasses) {"
        + "    for (Iterator it = changedBeanClasses.iterator(); it.hasNext(); ) {"
        + "      Class clazz = (Class) it.next();"
        + "      List names = Arrays.asList(getApplicationContext().getBeanNamesForType(clazz));"
        + "      if (names.contains(handler)) {"
        + "        $_ = null;"
        + "        break;"
        + "      }"
        + "    }"
        + "  }"
        + "}"
      )
    );
  }  
    
  /**
   * Adds the static set and the three empty hooks that the snippets above call.
   */
  private void processDependencies(ClassPool cp) 
       throws NotFoundException, CannotCompileException {
    CtClass sc = cp.get("org.springframework.web.servlet.handler.AbstractHandlerMapping");
    sc.addField(CtField.make("public static final Set changedBeanClasses = Collections.synchronizedSet(new HashSet());", sc));
    sc.addMethod(CtNewMethod.make("public void jrCheckAndRefresh() {}", sc));
    sc.addMethod(CtNewMethod.make("public void jrBeforeRefresh() {}", sc));
    sc.addMethod(CtNewMethod.make("public void jrAfterRefresh() {}", sc));
  }
  
  // check for the servlet API at processing time; without
  // HttpServletRequest the class is left unchanged
  private static boolean servletApiPresent(ClassPool cp) {
    return cp.getOrNull("jakarta.servlet.http.HttpServletRequest") != null ||
        cp.getOrNull("javax.servlet.http.HttpServletRequest") != null;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] {
      "jakarta.servlet.http.HttpServletRequest",
      "javax.servlet.http.HttpServletRequest"
    });
  }

}
