/*
 * Stand-in for the host (see README.md): the agent. Its argument names the plugin class; it asks
 * the plugin's checkDependencies with the system class loader, calls preinit when that says yes,
 * then runs the processors registered for a class name on that class while it is loaded. A
 * processor that throws is logged with its stack trace and the class loads unchanged.
 */
package org.zeroturnaround.javarebel.host;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.spring.DefaultListableBeanFactoryCBP;

public class Agent implements Integration, ClassFileTransformer {

  public static final Agent INTEGRATION = new Agent();

  /** Registered class names; those run through their processors, and those a processor failed on. */
  public static final Map<String, List<ClassBytecodeProcessor>> PROCESSORS = new ConcurrentHashMap<String, List<ClassBytecodeProcessor>>();
  public static final Set<String> PATCHED = ConcurrentHashMap.newKeySet();
  public static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

  private static final Logger LOG = LoggerFactory.getInstance();

  public static void premain(String pluginClass, Instrumentation inst) throws Exception {
    ReloaderFactory.getInstance().init(inst);
    inst.addTransformer(INTEGRATION);
    // the Spring core integration that the plugin depends on
    INTEGRATION.addIntegrationProcessor(null, "org.springframework.beans.factory.support.DefaultListableBeanFactory", new DefaultListableBeanFactoryCBP());
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    Plugin plugin = (Plugin) cl.loadClass(pluginClass).newInstance();
    if (plugin.checkDependencies(cl, name -> cl.getResource(name.replace('.', '/') + ".class"))) {
      plugin.preinit();
      LOG.echoPrefix(plugin.getName() + " (" + pluginClass + ") enabled; processors registered for " + PROCESSORS.keySet());
    } else {
      LOG.echoPrefix(plugin.getName() + " (" + pluginClass + ") disabled");
    }
  }

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    PROCESSORS.computeIfAbsent(className, k -> new CopyOnWriteArrayList<ClassBytecodeProcessor>()).add(processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(cl, className, processor);
    }
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
    if (loader == null || internalName == null || redefined != null) {
      return null;
    }
    String name = internalName.replace('/', '.');
    ReloaderFactory.getInstance().watch(loader, name, domain);
    List<ClassBytecodeProcessor> processors = PROCESSORS.get(name);
    if (processors == null) {
      return null;
    }
    byte[] result = bytes;
    try {
      for (ClassBytecodeProcessor processor : processors) {
        result = processor.process(loader, name, result);
      }
    } catch (Throwable t) {
      FAILED.add(name);
      LOG.echoPrefix("Processor failed on " + name + "; it loads unchanged");
      LOG.errorEcho(t);
      return null;
    }
    PATCHED.add(name);
    LOG.echoPrefix("Patched " + name);
    return result;
  }
}
