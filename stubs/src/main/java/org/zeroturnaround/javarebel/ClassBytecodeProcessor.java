/* Stand-in for the host's API (see README.md): rewrites a class's bytes while it is being loaded. */
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {

  byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception;
}
