/*
 * Stand-in for the Spring core integration (see README.md). One registry serves both listener
 * styles. checkAndReloadBeanDefinitions() has the host reload changed application classes and
 * sends them in one BeanChangeEvent to every bean event listener, after emptying Spring's
 * reflection and annotation caches, which still hold the methods of the classes as they were. Re-reading changed XML bean
 * definitions is not rebuilt: the caller that re-reads them sets the flag around it.
 */
package org.springframework.beans;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;

public class JrBeanReloader {

  private static final Set<JrBeanEventListener> LISTENERS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<JrBeanEventListener, Boolean>()));
  /** Controller beans ("factory@name") and class sources registered with the core. */
  private static final Set<String> CONTROLLERS = Collections.synchronizedSet(new HashSet<String>());
  private static final Set<JrReloadableBeanClassSource> SOURCES = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<JrReloadableBeanClassSource, Boolean>()));
  private static volatile boolean reloadingBeanDefinitions;

  public static void addSpringBeanEventListener(JrBeanEventListener listener) {
    LISTENERS.add(listener);
  }

  public static void addSpringReloadableBeanClassSource(JrReloadableBeanClassSource source) {
    SOURCES.add(source);
  }

  public static void registerController(Object beanFactory, String beanName) {
    CONTROLLERS.add(System.identityHashCode(beanFactory) + "@" + beanName);
  }

  public static void checkAndReloadBeanDefinitions() {
    Set<Class<?>> changed = ReloaderFactory.getInstance().checkAndReload();
    if (changed.isEmpty()) {
      return;
    }
    clearSpringCaches(changed.iterator().next().getClassLoader());
    BeanChangeEvent event = new BeanChangeEvent(changed);
    for (JrBeanEventListener listener : new ArrayList<JrBeanEventListener>(LISTENERS)) {
      listener.beansMayHaveChanged(event);
    }
  }

  private static void clearSpringCaches(ClassLoader loader) {
    for (String name : new String[] {"org.springframework.util.ReflectionUtils", "org.springframework.core.annotation.AnnotationUtils"}) {
      try {
        for (Field field : Class.forName(name, false, loader).getDeclaredFields()) {
          if (Modifier.isStatic(field.getModifiers()) && Map.class.isAssignableFrom(field.getType())) {
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
          }
        }
      } catch (Exception e) {
        // Spring is not visible from that loader
      }
    }
  }

  public static boolean isReloadingBeanDefinitions() {
    return reloadingBeanDefinitions;
  }

  /** Set by whoever re-reads bean definitions (a test, the example) around the re-read. */
  public static void setReloadingBeanDefinitions(boolean reloading) {
    reloadingBeanDefinitions = reloading;
  }
}
