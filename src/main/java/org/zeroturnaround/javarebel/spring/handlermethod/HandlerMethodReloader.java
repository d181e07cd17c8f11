package org.zeroturnaround.javarebel.spring.handlermethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks, per controller class, the mappings that one handler method mapping registered for it,
 * and tells whether a changed class needs the mapping rebuilt.
 */
public class HandlerMethodReloader {

  private final JrAbstractHandlerMethodMapping mapping;
  /**
   * The wrapper guards single calls only; the get-then-put below and the key copy lock on it.
   */
  private final Map<Class<?>, Set<Object>> controllers = Collections.synchronizedMap(new HashMap<Class<?>, Set<Object>>());
  /** The mappings that the rescan running on this thread found. */
  private final ThreadLocal<Set<Object>> rescanned = new ThreadLocal<Set<Object>>();

  public HandlerMethodReloader(JrAbstractHandlerMethodMapping mapping) {
    this.mapping = mapping;
  }

  public void registerController(Class<?> controllerClass, Object mappingInfo) {
    synchronized (controllers) {
      Set<Object> mappings = controllers.get(controllerClass);
      if (mappings == null) {
        controllers.put(controllerClass, mappings = new HashSet<Object>());
      }
      mappings.add(mappingInfo);
    }
  }

  public void onRegisterHandlerMethod(Object mappingInfo) {
    // Valid only inside shouldReload's rescan; elsewhere the ThreadLocal is empty and this throws
    // NullPointerException.
    rescanned.get().add(mappingInfo);
  }

  /**
   * True when the class's mappings now differ from the tracked ones: a new controller, a changed or
   * a removed mapping. A class that is neither tracked nor a controller needs nothing.
   */
  public boolean shouldReload(Class<?> klass) {
    Set<Object> tracked = controllers.get(klass);
    // An untracked class that is no controller is not rescanned.
    if (tracked == null && !mapping.jrIsController(klass)) {
      return false;
    }
    Set<Object> found = new HashSet<Object>();
    rescanned.set(found);
    try {
      mapping.jrRescanMappingInfos(klass);
    } finally {
      // Removed in finally, so a failed rescan leaves no set behind for later registrations on
      // this thread.
      rescanned.remove();
    }
    // An untracked controller is compared with the empty set, so any mapping found means a reload;
    // a tracked class that lost every mapping differs too.
    return !found.equals(tracked == null ? Collections.emptySet() : tracked);
  }

  public void reset() {
    controllers.clear();
  }

  public Collection<Class<?>> getAllTrackedClasses() {
    synchronized (controllers) {
      return new ArrayList<Class<?>>(controllers.keySet());
    }
  }
}
