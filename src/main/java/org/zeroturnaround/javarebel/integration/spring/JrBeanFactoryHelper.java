/*
 * Gets a JrBeanFactory out of a Spring bean factory or application context. Each lookup returns
 * null when the underlying factory is not one, so callers must check for null.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.zeroturnaround.javarebel.spring.beans.JrBeanFactory;

public class JrBeanFactoryHelper {

  /**
   * A null factory fails the instanceof test and also yields null.
   */
  public static JrBeanFactory getJrBeanFactory(ConfigurableBeanFactory beanFactory) {
    if (beanFactory instanceof JrBeanFactory) {
      return (JrBeanFactory) beanFactory;
    }

    return null;
  }

  /**
   * A null context returns null. Otherwise the autowire-capable factory is tried first.
   */
  public static JrBeanFactory getJrBeanFactory(ApplicationContext context) {
    try {
      if (context != null && context.getAutowireCapableBeanFactory() instanceof JrBeanFactory) {
        return (JrBeanFactory) context.getAutowireCapableBeanFactory();
      }
    } catch (IllegalStateException e) {
      if (context instanceof AbstractApplicationContext) {
        AbstractApplicationContext aac = (AbstractApplicationContext) context;
        if (aac.getBeanFactory() instanceof JrBeanFactory) {
          return (JrBeanFactory) aac.getBeanFactory();
        }
      }
    }
    return null;
  }

}
