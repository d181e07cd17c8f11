/*
 * Keeps only the classes from a set that carry a given annotation, creating the result set lazily
 * on the first match.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AnnotationUtil {

  public static Set<Class<?>> filterByAnnotationType(Set<Class<?>> classes, Class<? extends Annotation> annotationType) {
    Set<Class<?>> annotatedClasses = null;
    for (Class<?> cls : classes) {
      if (cls.isAnnotationPresent(annotationType)) {
        if (annotatedClasses == null) {
          annotatedClasses = new HashSet<Class<?>>();
        }
        annotatedClasses.add(cls);
      }
    }
    // With no match, including an empty input, the immutable empty set comes back, so callers must
    // not add to the result.
    if (annotatedClasses == null) {
      annotatedClasses = Collections.emptySet();
    }
    return annotatedClasses;
  }
}
