/* Stand-in for the host's API (see README.md). */
package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {

  public static boolean hasDeclaredField(CtClass ct, String name) {
    try {
      ct.getDeclaredField(name);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  public static boolean hasDeclaredMethod(CtClass ct, String name) {
    return getDeclaredMethod(ct, name) != null;
  }

  /** The first declared method of that name, or null. */
  public static CtMethod getDeclaredMethod(CtClass ct, String name) {
    try {
      return ct.getDeclaredMethod(name);
    } catch (NotFoundException e) {
      return null;
    }
  }

  public static boolean hasClass(ClassPool cp, String className) {
    return cp.getOrNull(className) != null;
  }

  /** Replaces each call of the named method with the given source. */
  public static class MethodCallReplaceEditor extends ExprEditor {

    private final String methodName;
    private final String replacement;

    public MethodCallReplaceEditor(String methodName, String replacement) {
      this.methodName = methodName;
      this.replacement = replacement;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (methodName.equals(m.getMethodName())) {
        m.replace(replacement);
      }
    }
  }
}
