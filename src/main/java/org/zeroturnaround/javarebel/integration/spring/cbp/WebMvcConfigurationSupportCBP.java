/*
 * Makes a web MVC configuration class subscribe to bean change events through JrBeanReloader from
 * each constructor that calls super. On every event, whatever classes it names, the injected
 * beansMayHaveChanged logs a message and sets the interceptors and messageConverters fields to
 * null.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrBeanEventListener;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * We subscribe beans changed event and clear internal cache consisting of interceptors and messageConverters.
 * <br>
 */
public class WebMvcConfigurationSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use short names for JrBeanReloader, BeanChangeEvent,
    // Logger and LoggerFactory.
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    CtConstructor[] c = ctClass.getDeclaredConstructors();
    for (int i=0; i < c.length; i++) {
      // Registration is added only after constructors that call super, so an instance whose
      // constructor chains through this(...) registers once, not once per constructor in the
      // chain.
      if (c[i].callsSuper()) {
        c[i].insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(BeanChangeEvent event) {" +
        "  Logger log = LoggerFactory.getInstance().productPrefix(\"SpringMVC\");" +
        "  log.log(\"Cleaning WebMvcConfigurationSupport cache\");" +
        "  interceptors = null;" +
        "  messageConverters = null;" +
        "}", ctClass));
  }

}
