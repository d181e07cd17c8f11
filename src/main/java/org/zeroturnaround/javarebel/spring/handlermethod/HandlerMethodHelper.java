package org.zeroturnaround.javarebel.spring.handlermethod;

/**
 * Per-thread state of one handler method mapping while it detects handler methods: the controller
 * class being scanned, and whether the scan is a rescan that only collects the mappings.
 */
public class HandlerMethodHelper {

  /**
   * ThreadLocal, so scans on different threads each see their own controller class.
   */
  private final ThreadLocal<Class<?>> controllerClass = new ThreadLocal<Class<?>>();
  private final ThreadLocal<Boolean> rescanning = new ThreadLocal<Boolean>();

  public void setControllerClass(Class<?> klass) {
    controllerClass.set(klass);
  }

  public Class<?> getControllerClass() {
    return controllerClass.get();
  }

  public void cleanup() {
    // Clears only the class; the rescan flag is cleared by exitRescanMappingsMonitor.
    controllerClass.remove();
  }

  public void enterRescanMappingsMonitor() {
    rescanning.set(Boolean.TRUE);
  }

  public void exitRescanMappingsMonitor() {
    rescanning.remove();
  }

  public boolean isRescanningMappingInfos() {
    // Any set value counts, and exit removes it, so nested enters are not counted.
    return rescanning.get() != null;
  }
}
