/*
 * Plugin entry point that hooks Spring MVC reloading into the agent. checkDependencies looks for
 * marker classes on the class path to decide whether the plugin applies. preinit registers, under
 * each Spring web class name, the bytecode processor meant to rewrite that class. The processors
 * cover handler mappings, handler adapters, static resource handling, argument resolvers and
 * exception resolvers. All other methods return fixed metadata: id, name, an HTML description and
 * version lists.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractDetectingUrlHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractHandlerMethodMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractMapBasedHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractNamedValueMethodArgumentResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractUrlHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.AnnotationMethodHandlerAdapterCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.CachingResourceResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.DefaultAnnotationHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.DispatcherServletCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ExceptionHandlerExceptionResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.HandlerMethodArgumentResolverCompositeCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.MappingRegistryCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.MultiActionControllerCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.PathResourceResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.PortletDefaultAnnotationHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.PortletModeParameterHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.RequestMappingHandlerAdaptorCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.RequestMappingHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ResourceHttpRequestHandlerCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.SimpleUrlHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ViewControllerBeanDefinitionParserCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.WebMvcConfigurationSupportCBP;

public class SpringMvcPlugin implements Plugin {

  /**
   * Every registration pairs a fully qualified Spring class name with a fresh processor instance,
   * always with the same class loader. Nothing is patched here; the rewriting logic lives in each
   * processor's process method.
   */
  public void preinit() {
    // The plugin's own class loader, not the application's, is what gets handed to every
    // registration below.
    ClassLoader cl = SpringMvcPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.handler.AbstractDetectingUrlHandlerMapping", new AbstractDetectingUrlHandlerMappingCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.DispatcherServlet", new DispatcherServletCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.mvc.annotation.DefaultAnnotationHandlerMapping", new DefaultAnnotationHandlerMappingCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter", new RequestMappingHandlerAdaptorCBP());
    // One processor instance is registered for two class names: the servlet and portlet variants
    // of AnnotationMethodHandlerAdapter share the same patching logic.
    integration.addIntegrationProcessor(cl,
        new String[] {"org.springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter",
                      "org.springframework.web.portlet.mvc.annotation.AnnotationMethodHandlerAdapter"}, new AnnotationMethodHandlerAdapterCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.mvc.multiaction.MultiActionController", new MultiActionControllerCBP());

    // The AbstractHandlerMapping processor returns early without changes when
    // javax.servlet.http.HttpServletRequest is not in the class pool. Otherwise it adds the
    // refresh flags, the changed-bean set and the bean event listener hooks that the mapping
    // subclasses rely on.
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.handler.AbstractHandlerMapping", new AbstractHandlerMappingCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.handler.AbstractUrlHandlerMapping", new AbstractUrlHandlerMappingCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.portlet.handler.AbstractMapBasedHandlerMapping", new AbstractMapBasedHandlerMappingCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.portlet.handler.PortletModeParameterHandlerMapping", new PortletModeParameterHandlerMappingCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.portlet.mvc.annotation.DefaultAnnotationHandlerMapping", new PortletDefaultAnnotationHandlerMappingCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.handler.AbstractHandlerMethodMapping", new AbstractHandlerMethodMappingCBP());
    // A nested class is named by its binary name, with '$' separating MappingRegistry from its
    // outer class, because that is how the loaded class is identified.
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.handler.AbstractHandlerMethodMapping$MappingRegistry", new MappingRegistryCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.config.ViewControllerBeanDefinitionParser", new ViewControllerBeanDefinitionParserCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport", new WebMvcConfigurationSupportCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.handler.SimpleUrlHandlerMapping", new SimpleUrlHandlerMappingCBP());

    // These three processors target Spring's static resource handling classes, separate from the
    // handler mapping group above.
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.resource.PathResourceResolver", new PathResourceResolverCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.resource.ResourceHttpRequestHandler", new ResourceHttpRequestHandlerCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.resource.CachingResourceResolver", new CachingResourceResolverCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.method.support.HandlerMethodArgumentResolverComposite", new HandlerMethodArgumentResolverCompositeCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.method.annotation.AbstractNamedValueMethodArgumentResolver", new AbstractNamedValueMethodArgumentResolverCBP());

    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver", new ExceptionHandlerExceptionResolverCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping", new RequestMappingHandlerMappingCBP());
  }

  /**
   * Decides applicability purely by probing class resources through crs; the cl argument is not
   * used.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // DispatcherServlet alone shows that some Spring MVC is present, of any version.
    boolean springMvcPresent = crs.getClassResource("org.springframework.web.servlet.DispatcherServlet") != null;
    // RequestToViewNameTranslator serves as the marker for Spring MVC 2.0 or later; a 1.x class
    // path has DispatcherServlet without it.
    boolean springMvc20Present = crs.getClassResource("org.springframework.web.servlet.RequestToViewNameTranslator") != null;

    // The warning is printed only in the 1.x case: DispatcherServlet is found but the marker is
    // not. If neither class is found, nothing is logged and false is returned.
    if (springMvcPresent && !springMvc20Present) {
      Logger log = LoggerFactory.getInstance();
      log.echo();
      log.echoPrefix("Spring 1.x is not supported by Spring MVC plugin.");
      log.echoPrefix("Please use 2.x or later.");
      log.echo();
    }

    // Only the 2.x marker is required; DispatcherServlet is not rechecked. For example, with both
    // Spring markers present but ForkedGrailsProcess also found, the result is false. The same
    // holds if only SpringResource is found.
    return springMvc20Present
        // Disable this Spring plugin for Grails2 repackaged Spring.
        && crs.getClassResource("org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess") == null
        && crs.getClassResource("org.codehaus.groovy.grails.core.io.SpringResource") == null;
  }

  public String getId() {
    return "spring_plugin"; // must be same as in spring plugin!
  }

  public String getName() {
    return "Spring MVC plugin";
  }

  /**
   * Returns bare HTML list items with no enclosing list element, so the text is meant to be
   * embedded inside a list. The annotation names and the core-plugin interplay are descriptive
   * text only and are not checked by this class.
   */
  public String getDescription() {
    return "<li>Reload URL mappings (defined by @RequestPath annotations) when Spring beans have changed."
        + " (Before processing a request, Spring MVC plugin tells Spring core plugin to check/reload the beans. If any bean was reloaded, Spring core plugin sends notification to Spring MVC plugin,"
        + " which then triggers URL mappings rebuilding.</li>"
        + "<li>Also supports reloading other annotations: @ExceptionHandler, @ModelAttribute, @RequestParam."
        + "</li><li>The plugin ID intentionally collides with the one of Spring core plugin. Spring MVC integration depends on Spring core integration and cannot be enabled independently.</li>";
  }

  /**
   * No author is declared; null is returned instead of an empty string.
   */
  public String getAuthor() {
    return null;
  }

  /**
   * No website is declared; null is returned.
   */
  public String getWebsite() {
    return null;
  }

  /**
   * A comma-separated list of version families, where 'x' covers all patch releases of a line,
   * such as 4.1.x.
   */
  public String getSupportedVersions() {
    return "2.0, 2.5.x, 3.0.x, 3.1.x, 3.2.x, 4.0.x, 4.1.x";
  }

  /**
   * Exact releases, one per supported line, in the same order as the supported list.
   */
  public String getTestedVersions() {
    return "2.0, 2.5.6, 3.0.7, 3.1.4, 3.2.11, 4.0.7, 4.1.1";
  }

}
