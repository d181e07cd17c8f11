/*
 * Invokes a no-argument reload method on a class loaded reflectively through Spring's class
 * loader. The Method is resolved once, when the class initializes. If lookup fails, the error is
 * logged and reload() does nothing.
 */
package org.zeroturnaround.javarebel.integration.spring;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.zeroturnaround.javarebel.LoggerFactory;

public class SpringMvcReloader {

  /**
   * Null means the lookup failed.
   */
  private static Method RELOAD_METHOD = getReloadMethod();
  
  public static void reload() {
    if (RELOAD_METHOD != null) {
      try {
        // The receiver is null, so the method is called as a static method.
        RELOAD_METHOD.invoke(null, new Object[] { });
      } catch (IllegalArgumentException e) {          
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {          
        throw new RuntimeException(e);
      } catch (InvocationTargetException e) {
        // Unwraps the reload method's own exception, so callers don't see the reflection wrapper.
        throw new RuntimeException(e.getTargetException());
      }
    }
  }

  // Looks up SpringBeanReloader through the class loader that loaded Spring's AbstractBeanFactory
  private static Method getReloadMethod() {
    try {
      Class cls = AbstractBeanFactory.class.getClassLoader().loadClass("org.zeroturnaround.javarebel.integration.spring.SpringBeanReloader");
      // getMethod only finds public methods, here with no parameters.
      return cls.getMethod("checkAndReloadBeanDefinitions");
    } catch (Exception e) {
      LoggerFactory.getInstance().errorEcho(e);
      return null;
    }
  }
}
