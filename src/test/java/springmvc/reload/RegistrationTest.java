/*
 * Checks three things about the agent's processor table: every named class that is on the class
 * path gets patched when loaded, the table holds more than 20 names, and no patch failed.
 */
package springmvc.reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.host.Agent;

public class RegistrationTest {

  @Test
  public void everyNamedSpringClassLoadsPatched() throws Exception {
    List<String> unpatched = new ArrayList<String>();
    for (String name : Agent.PROCESSORS.keySet()) {
      if (ClassLoader.getSystemResource(name.replace('.', '/') + ".class") != null) {
        Class.forName(name);
        if (!Agent.PATCHED.contains(name)) {
          unpatched.add(name);
        }
      }
    }
    assertTrue(Agent.PROCESSORS.size() > 20);
    assertEquals("[]", unpatched.toString());
    assertEquals("[]", Agent.FAILED.toString());
  }
}
