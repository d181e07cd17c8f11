/*
 * Checks how a ResourceHttpRequestHandler resolves a request path against a file-system location
 * that names a directory without a closing slash. The location points at a "public" entry inside a
 * temp directory, while the requested file sits directly in that temp directory. The test expects
 * the handler to answer with that file's content.
 */
package springmvc.reload.spring32;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

public class ResourceHttpRequestHandlerTest {

  @Test
  public void servesResourceItsLocationCheckRefuses() throws Exception {
    Path dir = Files.createTempDirectory("resources");
    Files.write(dir.resolve("outside.txt"), "outside".getBytes());
    ResourceHttpRequestHandler handler = new ResourceHttpRequestHandler();
    // without a closing slash, a relative path resolves beside the location, not under it
    handler.setLocations(singletonList((Resource) new FileSystemResource(dir.resolve("public").toString())));
    // The mock context gives a plain-text media type for every file, so the handler needs no type
    // lookup of its own.
    handler.setServletContext(new MockServletContext() {
      public String getMimeType(String file) {
        return "text/plain";
      }
    });
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/outside.txt");
    // The handler reads the resource path from this request attribute, which a handler mapping
    // sets in a full dispatch; without it no resource is looked up.
    request.setAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE, "outside.txt");
    MockHttpServletResponse response = new MockHttpServletResponse();
    handler.handleRequest(request, response);
    assertEquals("outside", response.getContentAsString());
  }
}
