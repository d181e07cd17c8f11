/* Stand-in for the host's API (see README.md): the host's log, written to standard out. */
package org.zeroturnaround.javarebel;

public class Logger {

  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public Logger productPrefix(String product) {
    return new Logger(product);
  }

  public void echo() {
    System.out.println();
  }

  public void echoPrefix(String message) {
    System.out.println("[" + prefix + "] " + message);
  }

  public void log(String message) {
    echoPrefix(message);
  }

  public void info(String message) {
    echoPrefix(message);
  }

  /** Puts the argument in place of the first "{}" of the message. */
  public void info(String message, Object arg) {
    int i = message.indexOf("{}");
    info(i < 0 ? message : message.substring(0, i) + arg + message.substring(i + 2));
  }

  public void errorEcho(Throwable t) {
    echoPrefix("ERROR " + t);
    t.printStackTrace(System.out);
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }
}
