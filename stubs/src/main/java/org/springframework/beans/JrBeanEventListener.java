/* Stand-in for the Spring core integration (see README.md): told after bean classes changed. */
package org.springframework.beans;

public interface JrBeanEventListener {

  void beansMayHaveChanged(BeanChangeEvent event);
}
