package org.springframework.web.servlet.handler;

/**
 * Added to AbstractUrlHandlerMapping at load time.
 */
public interface JrAbstractUrlHandlerMapping {

  /** Empties the handler map, so that the URLs can be registered again. */
  void jrClearHandlers();
}
