/* Stand-in for the Spring core integration (see README.md): the newer name of the class source. */
package org.zeroturnaround.javarebel.spring.beans;

public interface JrReloadableBeanClassSource extends org.springframework.beans.JrReloadableBeanClassSource {
}
