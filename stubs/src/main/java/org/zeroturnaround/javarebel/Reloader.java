/*
 * Stand-in for the host's API (see README.md): the host's class reloading. Classes loaded from a
 * directory (not a jar) are the application's; checkAndReload() redefines those whose class file
 * changed and tells the class event listeners.
 */
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Reloader {

  private final List<WeakReference<ClassEventListener>> listeners = new CopyOnWriteArrayList<WeakReference<ClassEventListener>>();
  private final Map<String, Watched> watched = new ConcurrentHashMap<String, Watched>();
  private Instrumentation instrumentation;

  public void addClassReloadListener(WeakReference<ClassEventListener> listener) {
    listeners.add(listener);
  }

  public void init(Instrumentation instrumentation) {
    this.instrumentation = instrumentation;
  }

  /** Called by the host for each class it loads; one loaded from a directory is watched. */
  public void watch(ClassLoader loader, String className, ProtectionDomain domain) {
    try {
      Path dir = Paths.get(domain.getCodeSource().getLocation().toURI());
      if (Files.isDirectory(dir)) {
        Path file = dir.resolve(className.replace('.', '/') + ".class");
        watched.put(className + "@" + System.identityHashCode(loader), new Watched(loader, className, file, Files.getLastModifiedTime(file)));
      }
    } catch (Exception e) {
      // no code source, or not a file: not an application class
    }
  }

  /** Redefines the watched classes whose class file changed and returns them. */
  public synchronized Set<Class<?>> checkAndReload() {
    Set<Class<?>> changed = new LinkedHashSet<Class<?>>();
    List<ClassDefinition> definitions = new ArrayList<ClassDefinition>();
    for (Watched w : watched.values()) {
      try {
        FileTime time = Files.getLastModifiedTime(w.file);
        if (!time.equals(w.time)) {
          w.time = time;
          Class<?> klass = Class.forName(w.className, false, w.loader);
          definitions.add(new ClassDefinition(klass, Files.readAllBytes(w.file)));
          changed.add(klass);
        }
      } catch (Exception e) {
        LoggerFactory.getInstance().errorEcho(e);
      }
    }
    if (changed.isEmpty()) {
      return changed;
    }
    try {
      instrumentation.redefineClasses(definitions.toArray(new ClassDefinition[0]));
    } catch (Exception e) {
      LoggerFactory.getInstance().errorEcho(e);
      changed.clear();
      return changed;
    }
    LoggerFactory.getInstance().echoPrefix("Reloaded " + changed);
    List<ClassEventListener> alive = new ArrayList<ClassEventListener>();
    for (WeakReference<ClassEventListener> ref : listeners) {
      ClassEventListener listener = ref.get();
      if (listener == null) {
        listeners.remove(ref);
      } else {
        alive.add(listener);
      }
    }
    alive.sort((a, b) -> b.priority() - a.priority());
    for (ClassEventListener listener : alive) {
      for (Class<?> klass : changed) {
        listener.onClassEvent(ClassEventListener.EVENT_RELOADED, klass);
      }
    }
    return changed;
  }

  private static class Watched {
    final ClassLoader loader;
    final String className;
    final Path file;
    FileTime time;

    Watched(ClassLoader loader, String className, Path file, FileTime time) {
      this.loader = loader;
      this.className = className;
      this.file = file;
      this.time = time;
    }
  }
}
