/* Stand-in for the Spring core integration (see README.md): names classes that beans depend on. */
package org.springframework.beans;

import java.util.Collection;

public interface JrReloadableBeanClassSource {

  Collection jrGetReloadableBeanClasses();
}
