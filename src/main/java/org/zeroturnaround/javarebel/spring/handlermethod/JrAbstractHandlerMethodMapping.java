package org.zeroturnaround.javarebel.spring.handlermethod;

/**
 * Added to AbstractHandlerMethodMapping at load time.
 */
public interface JrAbstractHandlerMethodMapping {

  /**
   * Detects the handler methods of the class again without registering them: each mapping found
   * goes to the mapping's HandlerMethodReloader instead.
   */
  void jrRescanMappingInfos(Object clazz);

  /**
   * Lets shouldReload rescan a class that has no tracked mappings yet.
   */
  boolean jrIsController(Class clazz);
}
