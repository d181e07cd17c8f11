/* Stand-in for the Spring core integration (see README.md): the newer name of the listener. */
package org.zeroturnaround.javarebel.spring.beans;

public interface JrBeanEventListener extends org.springframework.beans.JrBeanEventListener {
}
