/*
 * MVC configuration that imports HelloController and declares LateController through a @Bean
 * method.
 */
package springmvc.reload.app;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Configuration
@EnableWebMvc
@Import(HelloController.class)
public class WebConfig {

  @Bean
  public LateController lateController() {
    return new LateController();
  }
}
