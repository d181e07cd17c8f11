/*
 * Stand-in for the host's API (see README.md): a processor whose result is kept and reused for
 * the same class bytes, as long as the classes its caching policy names are found as before.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  private final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();

  byte[] process(ClassPool cp, ClassLoader cl, String className, byte[] bytecode) throws Exception {
    String key = className + Arrays.hashCode(bytecode) + getCachingPolicy(cp, cl).key;
    byte[] result = cache.get(key);
    if (result == null) {
      result = super.process(cp, cl, className, bytecode);
      cache.put(key, result);
    }
    return result;
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[0]);
  }

  public static class CachingPolicy {

    final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    /** The result depends on which of these classes the pool finds. */
    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      StringBuilder key = new StringBuilder(":");
      for (String name : classNames) {
        key.append(cp.getOrNull(name) == null ? '0' : '1');
      }
      return new CachingPolicy(key.toString());
    }
  }
}
