/*
 * Rewrites a Spring handler-method mapping registry with Javassist so request mappings can be
 * registered again after bean classes change. The registry is an inner class, since the injected
 * code reaches its outer mapping through this$0. A synchronized static set of changed bean classes
 * is added to AbstractHandlerMapping, the registry gains a locked reset(), and its duplicate check
 * and register() are patched to drop or skip old entries while the refresh monitor is active.
 * register() also hands the handler method it creates to a JrRequestMappingHandlerMapping for the
 * length of the call.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.handlermethod.JrRequestMappingHandlerMapping;
import org.zeroturnaround.javarebel.spring.handlermethod.JrResettable;

public class MappingRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as MonitorUtil, Set,
    // Iterator and JrRequestMappingHandlerMapping.
    cp.importPackage("org.springframework.web.servlet.handler.AbstractHandlerMapping");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(JrRequestMappingHandlerMapping.class.getName());
    cp.importPackage("java.util");

    // The field goes on the pooled AbstractHandlerMapping class, not on ctClass. Code below
    // iterates it only inside a synchronized block on the set, as a synchronizedSet requires.
    CtClass sc = cp.get("org.springframework.web.servlet.handler.AbstractHandlerMapping");
    sc.addField(CtField.make(
        "public static final Set changedBeanClasses = Collections.synchronizedSet(new HashSet());", sc));

    // Make the mapping registry implement JrResettable with a reset() that clears all lookups
    ctClass.addInterface(cp.get(JrResettable.class.getName()));
    // The write lock keeps readers from seeing some lookups cleared and others still filled.
    ctClass.addMethod(CtNewMethod.make("public void reset() {" +
            "  this.readWriteLock.writeLock().lock();" +
            "  try {" +
            "    registry.clear();" +
            "    mappingLookup.clear();" +
            "    urlLookup.clear();" +
            "    nameLookup.clear();" +
            "    corsLookup.clear();" +
            "  }" +
            "  finally {" +
            "    this.readWriteLock.writeLock().unlock();" +
            "  }" +
            "}", ctClass));

    // One of the two names must exist, because the method found is used below without a null
    // check.
    CtMethod methodMapping = JavassistUtil.getDeclaredMethod(ctClass, "assertUniqueMethodMapping");
    if(methodMapping == null) {
      // Fall back to the method's other name, validateMethodMapping()
      methodMapping = JavassistUtil.getDeclaredMethod(ctClass, "validateMethodMapping");
    }
    // The handler method, which is the first parameter, is copied into a local because inside the
    // replaced get() call $1 means get's own argument.
    methodMapping.addLocalVariable("__handlerMethod", methodMapping.getParameterTypes()[0]);
    // Example: a handler whose bean is a String name of a bean whose class is in
    // changedBeanClasses. The first check that finds its old mapping enters the refresh monitor
    // and yields null. Checks made while the monitor is active then unregister the old mapping, so
    // it is not seen as a duplicate.
    methodMapping.insertBefore("__handlerMethod = $1;");

    // Treat an existing mapping as absent while refreshing or when its bean's class has changed
    methodMapping.instrument(
        CBPs.replaceMethodCall("get",
                // @formatter:off
                "$_ = $proceed($$);" +
                "if ($_ != null && MonitorUtil.isActive(\"AbstractHandlerMethodMapping_refresh\")) {" +
                "  unregister($1);" +
                "  $_ = null;" +
                "}" +
                "else if ($_ != null && __handlerMethod.getBean() instanceof String && !AbstractHandlerMapping.changedBeanClasses.isEmpty() && this$0.getApplicationContext() != null) {" +
                "  synchronized(AbstractHandlerMapping.changedBeanClasses) {" +
                "    for (Iterator it = AbstractHandlerMapping.changedBeanClasses.iterator(); it.hasNext(); ) {" +
                "      Class clazz = (Class) it.next();" +
                "      List names = Arrays.asList(this$0.getApplicationContext().getBeanNamesForType(clazz));" +
                "      if (names.contains(__handlerMethod.getBean())) {" +
                "        MonitorUtil.enter(\"AbstractHandlerMethodMapping_refresh\");" +
                "        $_ = null;" +
                "        break;" +
                "      }" +
                "    }" +
                "  }" +
                "}"
                // @formatter:on
        )
    );

    CtMethod registerMethod = ctClass.getDeclaredMethod("register");
    // While refreshing, a value is added only if the list for that key lacks it, so registering
    // again does not duplicate entries.
    registerMethod.instrument(
        CBPs.replaceMethodCall("add",
                // @formatter:off
                "if (MonitorUtil.isActive(\"AbstractHandlerMethodMapping_refresh\")) {" +
                "  java.util.List existingMappings = $0.get($1);" +
                "  if (existingMappings == null || !existingMappings.contains($2)) {" +
                "    $_ = $proceed($$);" +
                "  }" +
                "}" +
                "else {" +
                "  $_ = $proceed($$);" +
                "}"
                // @formatter:on
        )
    );

    // This publishes the new handler method to the outer mapping while register() runs.
    registerMethod.instrument(
        CBPs.replaceMethodCall("createHandlerMethod",
            "$_ = $proceed($$);" +
            "if (this$0 instanceof JrRequestMappingHandlerMapping) {" +
            "  ((JrRequestMappingHandlerMapping) this$0).jrSetCurrentHandlerMethod($_);" +
            "}" 
        )
    );
    // The true flag makes this a finally block, so the current handler method is cleared even when
    // register() throws.
    registerMethod.insertAfter(
        "if (this$0 instanceof JrRequestMappingHandlerMapping) {" +
        "  ((JrRequestMappingHandlerMapping) this$0).jrClearCurrentHandlerMethod();" +
        "}" , true
    );
  }

}
