/*
 * Keeps only those classes from a given set that carry a given annotation, and returns them as a
 * separate set.
 */
package org.zeroturnaround.javarebel.integration.spring;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AnnotationUtil {

  public static Set<Class<?>> filterByAnnotationType(Set<Class<?>> classes, Class<? extends Annotation> annotationType) {
    // The result set is created only on the first match, so a scan that finds nothing allocates
    // nothing.
    Set<Class<?>> annotatedClasses = null;
    for (Class<?> cls : classes) {
      if (cls.isAnnotationPresent(annotationType)) {
        if (annotatedClasses == null) {
          annotatedClasses = new HashSet<Class<?>>();
        }
        annotatedClasses.add(cls);
      }
    }
    // With no matches, or an empty input, the result is the shared immutable empty set, so callers
    // may add to the result only when something matched.
    if (annotatedClasses == null) {
      annotatedClasses = Collections.emptySet();
    }
    return annotatedClasses;
  }

}
