/* Stand-in for the Spring core integration (see README.md): the classes changed in one reload. */
package org.springframework.beans;

import java.util.Set;

public class BeanChangeEvent {

  public final Set classes;

  public BeanChangeEvent(Set classes) {
    this.classes = classes;
  }
}
