/* Stand-in for the Spring core integration (see README.md): what the core keeps per factory. */
package org.zeroturnaround.javarebel.spring.beans;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BeanFactoryData {

  /** Generated bean names that a re-read of the bean definitions does not track. */
  private final Set<String> untrackedGeneratedBeanNames = Collections.synchronizedSet(new HashSet<String>());

  public void addUntrackedGeneratedBeanName(String beanName) {
    untrackedGeneratedBeanNames.add(beanName);
  }
}
