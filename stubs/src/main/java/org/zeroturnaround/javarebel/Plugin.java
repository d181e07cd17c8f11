/* Stand-in for the host's API (see README.md): a plugin the host loads at start. */
package org.zeroturnaround.javarebel;

public interface Plugin {

  /** Called once, when checkDependencies said yes: registers the plugin's processors. */
  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource classResourceSource);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();
}
