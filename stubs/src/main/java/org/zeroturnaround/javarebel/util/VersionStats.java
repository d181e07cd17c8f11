/* Stand-in for the host's API (see README.md): notes the version of a library in use. */
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {

  public static void reportPackageImplVersion(String library, Class<?> klass) {
    Package p = klass.getPackage();
    LoggerFactory.getInstance().info(library + " version {}", p == null ? null : p.getImplementationVersion());
  }
}
