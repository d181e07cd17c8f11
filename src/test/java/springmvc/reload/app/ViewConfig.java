/*
 * MVC configuration whose only addition, made through the WebMvcConfigurer callback, is a
 * redirecting view controller.
 */
package springmvc.reload.app;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@EnableWebMvc
public class ViewConfig extends WebMvcConfigurerAdapter {

  @Override
  public void addViewControllers(ViewControllerRegistry registry) {
    // A request to /vc gets a redirect to /hello without any controller method running.
    registry.addRedirectViewController("/vc", "/hello");
  }
}
