/* Stand-in for the host's API (see README.md): a builder for the common processor steps. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CBPs {

  public static Builder process(ClassPool cp, CtClass ct) {
    return new Builder(cp, ct);
  }

  /** Replaces each call of the named method with the given source. */
  public static ExprEditor replaceMethodCall(String methodName, String replacement) {
    return new JavassistUtil.MethodCallReplaceEditor(methodName, replacement);
  }

  /** Each step edits the class, unless a skip condition held before it. */
  public static class Builder {

    private final ClassPool cp;
    private final CtClass ct;
    private boolean skip;

    Builder(ClassPool cp, CtClass ct) {
      this.cp = cp;
      this.ct = ct;
    }

    public Builder skipIfNoMethod(String methodName) {
      skip |= !JavassistUtil.hasDeclaredMethod(ct, methodName);
      return this;
    }

    public Builder importPackage(String packageName) {
      if (!skip) {
        cp.importPackage(packageName);
      }
      return this;
    }

    public Builder importClass(Class<?> klass) {
      return importPackage(klass.getName());
    }

    public Builder addInterface(Class<?> klass) throws NotFoundException {
      if (!skip) {
        ct.addInterface(cp.get(klass.getName()));
      }
      return this;
    }

    public Builder addField(String source) throws CannotCompileException {
      if (!skip) {
        ct.addField(CtField.make(source, ct));
      }
      return this;
    }

    public Builder addMethod(String source) throws CannotCompileException {
      if (!skip) {
        ct.addMethod(CtNewMethod.make(source, ct));
      }
      return this;
    }

    public Builder instrument(String methodName, ExprEditor editor) throws CannotCompileException, NotFoundException {
      for (CtBehavior m : skip ? new CtBehavior[0] : ct.getDeclaredMethods(methodName)) {
        m.instrument(editor);
      }
      return this;
    }

    /** Inserts the source at the end of each constructor that calls super, not this(...). */
    public Builder insertAfterLeafCtors(String source) throws CannotCompileException {
      for (CtConstructor c : skip ? new CtConstructor[0] : ct.getDeclaredConstructors()) {
        if (c.callsSuper()) {
          c.insertAfter(source);
        }
      }
      return this;
    }
  }
}
