/*
 * Controller with a type-level mapping of "VIEW" and no handler methods of its own.
 */
package springmvc.reload.app;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("VIEW")
public class PortletController {
}
