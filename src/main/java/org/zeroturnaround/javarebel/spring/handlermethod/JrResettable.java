package org.zeroturnaround.javarebel.spring.handlermethod;

/**
 * Added to the mapping registry of AbstractHandlerMethodMapping at load time.
 */
public interface JrResettable {

  /** Drops every registered mapping. */
  void reset();
}
