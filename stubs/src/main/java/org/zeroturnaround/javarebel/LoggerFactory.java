/* Stand-in for the host's API (see README.md). */
package org.zeroturnaround.javarebel;

public class LoggerFactory {

  private static final Logger INSTANCE = new Logger("host");

  public static Logger getInstance() {
    return INSTANCE;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
