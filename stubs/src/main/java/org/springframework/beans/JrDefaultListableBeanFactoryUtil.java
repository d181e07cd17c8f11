/* Stand-in for the Spring core integration (see README.md). */
package org.springframework.beans;

import org.zeroturnaround.javarebel.spring.beans.JrBeanFactory;

public class JrDefaultListableBeanFactoryUtil {

  /** The bean registry as a JrBeanFactory, or null where it is not one. */
  public static JrBeanFactory getBeanFactory(Object registry) {
    return registry instanceof JrBeanFactory ? (JrBeanFactory) registry : null;
  }
}
