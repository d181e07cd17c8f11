/* Stand-in for the Spring core integration (see README.md). */
package org.zeroturnaround.javarebel.integration.spring;

import org.springframework.beans.JrBeanReloader;

public class SpringBeanReloader {

  public static void checkAndReloadBeanDefinitions() {
    JrBeanReloader.checkAndReloadBeanDefinitions();
  }
}
