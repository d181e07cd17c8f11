/* Stand-in for the Spring core integration (see README.md). */
package org.zeroturnaround.javarebel.spring;

import org.springframework.beans.JrBeanReloader;

public class SpringReloadInfo {

  /** True while bean definitions are being re-read. */
  public static boolean isReloading() {
    return JrBeanReloader.isReloadingBeanDefinitions();
  }
}
