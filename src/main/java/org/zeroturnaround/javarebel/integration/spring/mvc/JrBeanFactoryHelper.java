/*
 * Extracts the JrBeanFactory from a Spring bean factory or application context, returning null
 * whenever the factory found is some other type.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.zeroturnaround.javarebel.spring.beans.JrBeanFactory;

public class JrBeanFactoryHelper {

  /**
   * instanceof is false for null, so a null factory also yields null.
   */
  static public JrBeanFactory getJrBeanFactory(final ConfigurableBeanFactory beanFactory) {
    if (beanFactory instanceof JrBeanFactory) {
      return (JrBeanFactory) beanFactory;
    }
    return null;
  }

  static public JrBeanFactory getJrBeanFactory(final ApplicationContext context) {
    // getAutowireCapableBeanFactory may throw IllegalStateException, for example before the
    // context is refreshed. The catch then asks an AbstractApplicationContext for its bean factory
    // directly, and anything thrown there propagates.
    try {
      if (context != null && context.getAutowireCapableBeanFactory() instanceof JrBeanFactory) {
        return (JrBeanFactory) context.getAutowireCapableBeanFactory();
      }
    } catch (IllegalStateException e) {
      if (context instanceof AbstractApplicationContext) {
        final AbstractApplicationContext abstractContext = (AbstractApplicationContext) context;
        if (abstractContext.getBeanFactory() instanceof JrBeanFactory) {
          return (JrBeanFactory) abstractContext.getBeanFactory();
        }
      }
    }
    return null;
  }



}
