/*
 * Gives an object a settable, readable reference to a dispatcher servlet, held as Object.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc;

public interface JrDispatcherServletAware {

  void jrSetDispatcherServlet(Object dispatcherServlet);
  Object jrGetDispatcherServlet();
}
