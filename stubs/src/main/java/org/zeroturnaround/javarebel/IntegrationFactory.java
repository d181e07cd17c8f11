/* Stand-in for the host's API (see README.md). */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.host.Agent;

public class IntegrationFactory {

  public static Integration getInstance() {
    return Agent.INTEGRATION;
  }
}
