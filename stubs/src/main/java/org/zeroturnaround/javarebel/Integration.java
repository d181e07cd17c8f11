/* Stand-in for the host's API (see README.md): where plugins register their processors. */
package org.zeroturnaround.javarebel;

public interface Integration {

  /** Runs the processor on the named class (binary name, with '$') when it is loaded. */
  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor);
}
