/*
 * Stand-in for the Spring core integration (see README.md): what DefaultListableBeanFactory is
 * made to implement; each method hands on to JrBeanReloader.
 */
package org.zeroturnaround.javarebel.spring.beans;

public interface JrBeanFactory {

  void jrAddBeanEventListener(org.springframework.beans.JrBeanEventListener listener);

  void registerController(Object beanFactory, String beanName);

  void addSpringReloadableBeanClassSource(org.springframework.beans.JrReloadableBeanClassSource source);

  BeanFactoryData getBeanFactoryData();
}
