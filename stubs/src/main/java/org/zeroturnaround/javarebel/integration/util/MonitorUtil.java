/*
 * Stand-in for the host's API (see README.md): named per-thread markers. enter marks the current
 * thread, exit clears the mark (a nested enter needs no exit of its own), isActive reads it.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashSet;
import java.util.Set;

public class MonitorUtil {

  private static final ThreadLocal<Set<String>> ACTIVE = ThreadLocal.withInitial(HashSet::new);

  public static void enter(String name) {
    ACTIVE.get().add(name);
  }

  public static void exit(String name) {
    ACTIVE.get().remove(name);
  }

  public static boolean isActive(String name) {
    return ACTIVE.get().contains(name);
  }
}
