/*
 * Imports LegacyController and declares the deprecated mapping and adapter pair itself instead of
 * using @EnableWebMvc, so requests reach the controller only through these two beans.
 */
package springmvc.reload.app;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter;
import org.springframework.web.servlet.mvc.annotation.DefaultAnnotationHandlerMapping;

/** The annotation controller support before RequestMappingHandlerMapping. */
@Configuration
@Import(LegacyController.class)
@SuppressWarnings("deprecation")
public class LegacyConfig {

  @Bean
  public DefaultAnnotationHandlerMapping handlerMapping() {
    // Finds the @RequestMapping paths of @Controller beans and picks the handler for a request.
    return new DefaultAnnotationHandlerMapping();
  }

  @Bean
  public AnnotationMethodHandlerAdapter handlerAdapter() {
    // The dispatcher needs an adapter that supports the handler the mapping found; this one
    // invokes the annotated method.
    return new AnnotationMethodHandlerAdapter();
  }
}
