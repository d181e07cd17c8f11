/*
 * Adjusts a view controller bean definition parser for bean definition reloading, and the edit
 * depends on which method the class declares. With registerHandlerMapping present, its
 * containsBeanDefinition calls are wrapped. Otherwise the registerWithGeneratedName calls inside
 * parse are followed by a bookkeeping step, and if neither method exists nothing changes.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the handler mapping get registered again while bean definitions are being reloaded.<br>
 * Where registerHandlerMapping is missing, the generated bean name from parse is marked as untracked instead.<br>
 */
public class ViewControllerBeanDefinitionParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.beans");
    try {
      ctClass.getDeclaredMethod("registerHandlerMapping").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("containsBeanDefinition".equals(m.getMethodName())) {
            // While definitions are reloading, the && short-circuits: the original lookup is
            // skipped and $_ becomes false, so the code guarded by it behaves as if no definition
            // exists and registers again. Outside reloading, the original result stands.
            m.replace("$_ = !JrBeanReloader.isReloadingBeanDefinitions() && $proceed($$);");
          }
        }
      });
    } catch (NotFoundException e) {
      // Reached only when registerHandlerMapping is absent; if parse is missing too, the inner
      // empty catch leaves the class unchanged.
      try {
        ctClass.getDeclaredMethod("parse").instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("registerWithGeneratedName".equals(m.getMethodName())) {
              // $proceed runs first so $_ holds the generated name before it is recorded as
              // untracked; $0 is the call's target, whose getRegistry supplies the bean factory to
              // look up.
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
