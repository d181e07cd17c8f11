/*
 * Patches the view-controller bean definition parser for reloads, trying two shapes of the class
 * in turn. If registerHandlerMapping is declared, its containsBeanDefinition calls report false
 * during a reload, so the mapping is registered again instead of being skipped. Otherwise parse is
 * edited so each generated bean name is also recorded as untracked in the bean factory's data. If
 * neither method exists, the class is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.SpringReloadInfo;

public class ViewControllerBeanDefinitionParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Importing the package lets unqualified names in the injected source resolve against it.
    cp.importPackage("org.springframework.beans");
    try {
      CtMethod registerMethod = ctClass.getDeclaredMethod("registerHandlerMapping");
      registerMethod.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if("containsBeanDefinition".equals(m.getMethodName())) {
            // During a reload, the && short-circuits and the original containsBeanDefinition call
            // is not made at all.
            m.replace("$_ = !" + SpringReloadInfo.class.getName() + ".isReloading() && $proceed($$);");
          }
        }
      });
    } catch (NotFoundException e) {
      try {
        CtMethod parseMethod = ctClass.getDeclaredMethod("parse");
        parseMethod.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if("registerWithGeneratedName".equals(m.getMethodName())) {
              // $0 is the call's target, whose registry locates the bean factory; the returned
              // name in $_ stays the call's result and is also passed on.
              m.replace("$_ = $proceed($$);" +
                "JrDefaultListableBeanFactoryUtil.getBeanFactory($0.getRegistry())" +
                "  .getBeanFactoryData().addUntrackedGeneratedBeanName($_);");
            }
          }
        });
      } catch (NotFoundException e1) {

      }
    }
  }

}
