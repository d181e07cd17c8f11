/* Stand-in for the host's API (see README.md): told of each class the host reloads. */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {

  int EVENT_RELOADED = 1;

  /** Listeners with a higher priority are told first. */
  int PRIORITY_CORE = 10000;
  int PRIORITY_WEB = 5000;

  void onClassEvent(int eventType, Class klass);

  int priority();
}
