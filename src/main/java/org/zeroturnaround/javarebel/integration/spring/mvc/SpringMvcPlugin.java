/*
 * Registers bytecode processors with the agent's Integration so that Spring MVC, portlet, resource
 * and argument-resolver classes are patched by name as they load, letting URL mappings and
 * annotation handling be rebuilt after bean changes. The host calls checkDependencies to decide
 * whether the plugin applies at all. preinit then registers each processor against this plugin's
 * class loader. The id, name, description, author and website are constants returned as plugin
 * metadata.
 */
package org.zeroturnaround.javarebel.integration.spring.mvc;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.cbp.AbstractNamedValueMethodArgumentResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.HandlerMethodArgumentResolverCompositeCBP;
import org.zeroturnaround.javarebel.integration.spring.mvc.cbp.AbstractDetectingUrlHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.mvc.cbp.AbstractHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.mvc.cbp.AbstractHandlerMethodMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.mvc.cbp.AbstractMapBasedHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.mvc.cbp.AbstractUrlHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.mvc.cbp.AnnotationMethodHandlerAdapterCBP;
import org.zeroturnaround.javarebel.integration.spring.mvc.cbp.CachingResourceResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.mvc.cbp.DefaultAnnotationHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.DispatcherServletCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.ExceptionHandlerExceptionResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.MappingRegistryCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.MultiActionControllerCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.PathResourceResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.PortletDefaultAnnotationHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.PortletModeParameterHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.cbp.RequestMappingHandlerAdaptorCBP;
import org.zeroturnaround.javarebel.integration.spring.mvc.cbp.RequestMappingHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.mvc.cbp.ResourceHttpRequestHandlerCBP;
import org.zeroturnaround.javarebel.integration.spring.mvc.cbp.SimpleUrlHandlerMappingCBP;
import org.zeroturnaround.javarebel.integration.spring.mvc.cbp.ViewControllerBeanDefinitionParserCBP;
import org.zeroturnaround.javarebel.integration.spring.mvc.cbp.WebMvcConfigurationSupportCBP;

public class SpringMvcPlugin implements Plugin {

  public String getId() {
    return "spring_plugin"; // Cannot be enabled if Spring core plugin is disabled.
  }
  
  public String getName() {
    return "Spring MVC plugin";
  }

  /**
   * The text is concatenated HTML list items, so edits must keep each li tag paired.
   */
  public String getDescription() {
    return "<li>Reload URL mappings (defined by @RequestPath annotations) when Spring beans have changed. " +
        "(Before processing a request, Spring MVC plugin tells Spring core plugin to check/reload the beans. " +
        "If any bean was reloaded, Spring core plugin sends notification to Spring MVC plugin, " +
        "which then triggers URL mappings rebuilding.</li>" +
        "<li>Also supports reloading other annotations: @ExceptionHandler, @ModelAttribute, @RequestParam.</li>" +
        "<li>The plugin ID intentionally collides with the one of Spring core plugin. " +
        "Spring MVC integration depends on Spring core integration and cannot be enabled independently.</li>";
  }
  
  /**
   * Both author and website are reported as null.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public void preinit() {
    // One loader and one Integration instance serve every registration below.
    ClassLoader cl = SpringMvcPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    // This processor also adds a field to AbstractHandlerMapping, not just to the named class.
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.handler.AbstractDetectingUrlHandlerMapping", new AbstractDetectingUrlHandlerMappingCBP());

    // DispatcherServlet is also the class checkDependencies looks for to detect Spring MVC at all.
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.DispatcherServlet", new DispatcherServletCBP());

    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.mvc.annotation.DefaultAnnotationHandlerMapping", new DefaultAnnotationHandlerMappingCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter", new RequestMappingHandlerAdaptorCBP());
    // The array form binds a single processor instance to both the servlet and the portlet
    // AnnotationMethodHandlerAdapter, which share a simple name in different packages.
    integration.addIntegrationProcessor(cl, new String[] {
      "org.springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter",
      "org.springframework.web.portlet.mvc.annotation.AnnotationMethodHandlerAdapter"}, new AnnotationMethodHandlerAdapterCBP());

    // MultiActionController dispatches to handler methods by name inside one controller and gets a
    // processor of its own.
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.mvc.multiaction.MultiActionController", new MultiActionControllerCBP());

    // The base AbstractHandlerMapping gets the bean listener and the per-request refresh check;
    // the subclass processors around it patch the concrete mapping types.
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.handler.AbstractHandlerMapping", new AbstractHandlerMappingCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.handler.AbstractUrlHandlerMapping", new AbstractUrlHandlerMappingCBP());
    // The portlet mappings get processors of their own, separate from the servlet ones.
    integration.addIntegrationProcessor(cl, "org.springframework.web.portlet.handler.AbstractMapBasedHandlerMapping", new AbstractMapBasedHandlerMappingCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.portlet.handler.PortletModeParameterHandlerMapping", new PortletModeParameterHandlerMappingCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.portlet.mvc.annotation.DefaultAnnotationHandlerMapping", new PortletDefaultAnnotationHandlerMappingCBP());

    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.handler.AbstractHandlerMethodMapping", new AbstractHandlerMethodMappingCBP());
    // The nested registry class is given by its binary name with '$', the form used when the class
    // is loaded.
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.handler.AbstractHandlerMethodMapping$MappingRegistry", new MappingRegistryCBP());

    // View controllers declared in XML go through this parser, while WebMvcConfigurationSupport
    // below covers Java-based configuration.
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.config.ViewControllerBeanDefinitionParser", new ViewControllerBeanDefinitionParserCBP());

    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport", new WebMvcConfigurationSupportCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.handler.SimpleUrlHandlerMapping", new SimpleUrlHandlerMappingCBP());

    // Static resource resolution, serving and caching are patched as three separate classes.
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.resource.PathResourceResolver", new PathResourceResolverCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.resource.ResourceHttpRequestHandler", new ResourceHttpRequestHandlerCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.resource.CachingResourceResolver", new CachingResourceResolverCBP());
    // These argument-resolver processors come from the shared spring.cbp package rather than
    // spring.mvc.cbp.
    integration.addIntegrationProcessor(cl, "org.springframework.web.method.support.HandlerMethodArgumentResolverComposite", new HandlerMethodArgumentResolverCompositeCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.method.annotation.AbstractNamedValueMethodArgumentResolver", new AbstractNamedValueMethodArgumentResolverCBP());

    // ExceptionHandlerExceptionResolver is the class that resolves @ExceptionHandler methods, one
    // of the annotations the description lists.
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver", new ExceptionHandlerExceptionResolverCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping", new RequestMappingHandlerMappingCBP());

  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource classResourceSource) {
    // Presence is tested by looking up each class as a resource, with null meaning absent;
    // RequestToViewNameTranslator marks Spring MVC 2.0 or later.
    boolean springMvcPresent = classResourceSource.getClassResource("org.springframework.web.servlet.DispatcherServlet") != null;
    boolean springMvc20Present = classResourceSource.getClassResource("org.springframework.web.servlet.RequestToViewNameTranslator") != null;
    // The warning is printed only when DispatcherServlet exists but the 2.x marker does not; with
    // neither class present, false is returned silently.
    if (springMvcPresent && !springMvc20Present) {
      Logger log = LoggerFactory.getInstance();
      log.echo();
      log.echoPrefix("Spring 1.x is not supported by Spring MVC plugin.");
      log.echoPrefix("Please use 2.x or later.");
      log.echo();
    }
    // True only when the 2.x marker is found and both Grails classes are absent. For example, a
    // Spring 3 application with Grails' SpringResource on the path returns false even though
    // Spring MVC is present.
    return springMvc20Present
      && classResourceSource.getClassResource("org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess") == null
      && classResourceSource.getClassResource("org.codehaus.groovy.grails.core.io.SpringResource") == null;
  }
}
