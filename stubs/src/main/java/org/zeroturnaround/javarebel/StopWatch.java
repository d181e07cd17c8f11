/* Stand-in for the host's API (see README.md): times a piece of work and logs it when stopped. */
package org.zeroturnaround.javarebel;

public class StopWatch {

  private final Logger logger;
  private final String name;
  private final long start = System.nanoTime();

  StopWatch(Logger logger, String name) {
    this.logger = logger;
    this.name = name;
  }

  public void stop() {
    logger.info(name + " took {} ms", (System.nanoTime() - start) / 1000000);
  }
}
