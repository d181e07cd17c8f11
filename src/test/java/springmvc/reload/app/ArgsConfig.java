/*
 * MVC configuration that registers ParamController and Advice as beans, so the advice applies to
 * ParamController's handlers.
 */
package springmvc.reload.app;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Configuration
@EnableWebMvc
@Import({ParamController.class, Advice.class})
public class ArgsConfig {
}
