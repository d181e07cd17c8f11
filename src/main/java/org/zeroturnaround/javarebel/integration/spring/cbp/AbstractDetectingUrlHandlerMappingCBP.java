package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes URL-detecting handler mappings redetect their handlers on the first lookup after a refresh
 * has been requested.
 */
public class AbstractDetectingUrlHandlerMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is a Java source expression that is spliced into generated code, not a logger. Each use
   * in the generated method calls getInstance() again.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getInstance().productPrefix(\"SpringMVC\")";
    
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source name StopWatch and HttpServletRequest without
    // qualification.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("javax.servlet.http");

    // Add boolean "refresh" field to the handler mapping base class;
    // it is checked in "lookupHandler" right before looking for handlers (that's quite early in request processing).
    CtClass handlerMapping = cp.get("org.springframework.web.servlet.handler.AbstractHandlerMapping");
    handlerMapping.addField(CtField.make("protected volatile boolean __refresh = false;", handlerMapping));
    
    // The flag is reset before detectHandlers(), so a change during detection is not lost. If
    // detection throws, the stop watch is still stopped, and __refresh is set again for a retry.
    ctClass.addMethod(CtNewMethod.make(
          "protected Object lookupHandler(String urlPath, HttpServletRequest request) throws Exception {" + 
          "  if (__refresh) {" + 
          "    " + LOG + ".log(\"Reloading URL handler configuration\");" + 
          "    StopWatch sw = " + LOG + ".createStopWatch(\"Redetecting handlers\");" + 
          "    __refresh = false;" + 
          "    try {" + 
          "      detectHandlers();" + 
          "    }" + 
          "    catch (Throwable t) { __refresh = true; throw t; }" + 
          "    finally {" + 
          "      sw.stop();" + 
          "    }" + 
          "  }" + 
          "  return super.lookupHandler(urlPath, request);" + 
          "}",
          ctClass));
  }
}
