/* Stand-in for the host's API (see README.md): the host's view of the classes a loader can see. */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {

  /** The class file of the named class, or null where the loader cannot see it. */
  URL getClassResource(String className);
}
