/* Stand-in for the host's API (see README.md). */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {

  private static final Configuration INSTANCE = new Configuration();

  public static Configuration getInstance() {
    return INSTANCE;
  }
}
