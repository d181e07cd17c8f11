package org.zeroturnaround.javarebel.spring.handlermethod;

/**
 * Added to RequestMappingHandlerMapping at load time: the handler method being registered on this
 * thread, so that it is not created a second time.
 */
public interface JrRequestMappingHandlerMapping {

  void jrSetCurrentHandlerMethod(Object handlerMethod);

  /**
   * Call after the registration, so the next one on this thread creates its own handler method.
   */
  void jrClearCurrentHandlerMethod();
}
