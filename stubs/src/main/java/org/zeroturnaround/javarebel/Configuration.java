/* Stand-in for the host's API (see README.md): the host's settings. */
package org.zeroturnaround.javarebel;

public class Configuration {

  /** Milliseconds between two checks of a cached resource; system property host.checkInterval. */
  public int getCheckInterval() {
    return Integer.getInteger("host.checkInterval", 2000);
  }
}
