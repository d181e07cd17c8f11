/*
 * Stand-in for the host's API (see README.md): a processor that edits the class in a fresh
 * ClassPool over the class's defining loader.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception {
    ClassPool cp = new ClassPool(false);
    cp.appendClassPath(new LoaderClassPath(cl));
    cp.appendSystemPath();
    return process(cp, cl, className, bytecode);
  }

  byte[] process(ClassPool cp, ClassLoader cl, String className, byte[] bytecode) throws Exception {
    CtClass ct = cp.makeClass(new ByteArrayInputStream(bytecode));
    process(cp, cl, ct);
    return ct.toBytecode();
  }

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception;
}
