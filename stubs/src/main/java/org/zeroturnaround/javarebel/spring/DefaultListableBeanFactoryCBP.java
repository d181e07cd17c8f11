/*
 * Stand-in for the Spring core integration (see README.md): makes DefaultListableBeanFactory a
 * JrBeanFactory whose methods hand on to JrBeanReloader.
 */
package org.zeroturnaround.javarebel.spring;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.beans.JrBeanFactory;

public class DefaultListableBeanFactoryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    CBPs.process(cp, ct)
      .importPackage("org.springframework.beans")
      .importPackage("org.zeroturnaround.javarebel.spring.beans")
      .addInterface(JrBeanFactory.class)
      .addField("private final BeanFactoryData jrBeanFactoryData = new BeanFactoryData();")
      .addMethod("public void jrAddBeanEventListener(JrBeanEventListener l) { JrBeanReloader.addSpringBeanEventListener(l); }")
      .addMethod("public void registerController(Object f, String name) { JrBeanReloader.registerController(f, name); }")
      .addMethod("public void addSpringReloadableBeanClassSource(JrReloadableBeanClassSource s) { JrBeanReloader.addSpringReloadableBeanClassSource(s); }")
      .addMethod("public BeanFactoryData getBeanFactoryData() { return jrBeanFactoryData; }");
  }
}
