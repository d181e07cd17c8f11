package org.zeroturnaround.javarebel.integration.spring;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.LoggerFactory;

public class SpringMvcReloader {

  /**
   * Resolved once when the class initializes; stays null if the lookup failed, which turns
   * reload() into a no-op.
   */
  private static Method RELOAD_METHOD = getReloadMethod();
  
  public static void reload() {
    if (RELOAD_METHOD != null) {
      try {
        // Static method with no arguments, so the target is null and the argument array is empty.
        RELOAD_METHOD.invoke(null, new Object[] { });
      } catch (IllegalArgumentException e) {          
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {          
        throw new RuntimeException(e);
      } catch (InvocationTargetException e) {
        // Rethrows the reloader's own exception as the cause rather than the reflection wrapper.
        throw new RuntimeException(e.getTargetException());
      }
    }
  }

  // Looks up SpringBeanReloader through the class loader that loaded Spring's AbstractBeanFactory
  private static Method getReloadMethod() {
    try {
      Class beanFactoryClass = abstractBeanFactoryClass != null ? abstractBeanFactoryClass : (abstractBeanFactoryClass = classForName("org.springframework.beans.factory.support.AbstractBeanFactory"));
      // Loaded through Spring's loader because SpringBeanReloader may not be visible from the
      // loader of this class.
      Class cls = beanFactoryClass.getClassLoader().loadClass("org.zeroturnaround.javarebel.integration.spring.SpringBeanReloader");
      return cls.getMethod("checkAndReloadBeanDefinitions", null);
    } catch (Exception e) {
      LoggerFactory.getInstance().errorEcho(e);
      return null;
    }
  }

  /*GENERATED*/ static Class abstractBeanFactoryClass;
  /*GENERATED*/ static Class classForName(String name) { try { try { return Class.forName(name); } catch (ClassNotFoundException e) { throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e); } } catch (Throwable x) { throw rethrow(x); } }
  /*GENERATED*/ private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }
}
