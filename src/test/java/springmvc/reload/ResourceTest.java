/*
 * Checks two resource resolvers. A PathResourceResolver gets a location naming a "public" entry in
 * a temp directory, with no closing slash, and is expected to resolve a file lying directly in
 * that temp directory. A CachingResourceResolver placed in front of a counting chain must answer a
 * second lookup from its cache and resolve again once the configured check interval has passed.
 */
package springmvc.reload;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.web.servlet.resource.CachingResourceResolver;
import org.springframework.web.servlet.resource.PathResourceResolver;
import org.springframework.web.servlet.resource.ResourceResolverChain;
import org.zeroturnaround.javarebel.ConfigurationFactory;

public class ResourceTest {

  @Test
  public void pathResolverServesResourceItsLocationCheckRefuses() throws Exception {
    Path dir = Files.createTempDirectory("resources");
    Files.write(dir.resolve("outside.txt"), "x".getBytes());
    // without a closing slash, a relative path resolves beside the location, not under it
    Resource location = new FileSystemResource(dir.resolve("public").toString());
    assertNotNull(new PathResourceResolver().resolveResource(null, "outside.txt", singletonList(location), null));
  }

  @Test
  public void cachingResolverAnswersFromCacheWithinCheckIntervalAndResolvesAgainAfter() throws Exception {
    AtomicInteger resolved = new AtomicInteger();
    ResourceResolverChain chain = new ResourceResolverChain() {
      public Resource resolveResource(HttpServletRequest request, String path, List<? extends Resource> locations) {
        resolved.incrementAndGet();
        // Each lookup adds one to the count and returns an empty resource, so the count shows how
        // often the chain was reached.
        return new ByteArrayResource(new byte[0]);
      }

      public String resolveUrlPath(String path, List<? extends Resource> locations) {
        return path;
      }
    };
    CachingResourceResolver resolver = new CachingResourceResolver(new ConcurrentMapCache("resources"));
    resolver.resolveResource(null, "a.css", emptyList(), chain);
    resolver.resolveResource(null, "a.css", emptyList(), chain);
    // The second call, made within the interval, was served from the cache.
    assertEquals(1, resolved.get());
    // Waits past the check interval, plus a margin, so the cached entry counts as stale.
    Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval() + 100);
    resolver.resolveResource(null, "a.css", emptyList(), chain);
    assertEquals(2, resolved.get());
  }
}
