package springmvc.reload;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.After;
import org.springframework.beans.JrBeanReloader;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import springmvc.reload.app.HelloController;

/**
 * Runs Spring MVC over mock servlet objects under the host stand-in, and changes test classes the
 * way a user does: edits the source, recompiles it over the loaded class file, restores it after.
 */
public abstract class ReloadTest {

  /**
   * Original bytes per class file, kept at the first edit only, so repeated edits in a test still
   * restore the compiled class.
   */
  private static final Map<Path, byte[]> ORIGINALS = new LinkedHashMap<Path, byte[]>();

  /** Recompiles the class's source with each "from" text (even arguments) replaced by the next. */
  protected static void edit(Class<?> klass, String... replacements) throws Exception {
    String source = new String(Files.readAllBytes(sourceOf(klass)), StandardCharsets.UTF_8);
    // An odd number of arguments makes the last "from" throw ArrayIndexOutOfBoundsException.
    for (int i = 0; i < replacements.length; i += 2) {
      // String.replace changes every occurrence; a "from" text not found changes nothing and
      // raises no error.
      source = source.replace(replacements[i], replacements[i + 1]);
    }
    Path tmp = Files.createTempDirectory("recompile");
    Path java = tmp.resolve(klass.getSimpleName() + ".java");
    Files.write(java, source.getBytes(StandardCharsets.UTF_8));
    // -g keeps debug information such as parameter names, and the test classpath lets the source
    // compile against the same libraries.
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "--release", "8", "-nowarn",
        "-cp", System.getProperty("java.class.path"), "-d", tmp.toString(), java.toString());
    if (rc != 0) {
      throw new IllegalStateException("javac failed on " + java);
    }
    Path classFile = classFileOf(klass);
    if (!ORIGINALS.containsKey(classFile)) {
      ORIGINALS.put(classFile, Files.readAllBytes(classFile));
    }
    // javac writes under package directories, e.g. tmp/springmvc/reload/app/HelloController.class.
    write(classFile, Files.readAllBytes(tmp.resolve(klass.getName().replace('.', '/') + ".class")));
  }

  @After
  public void restore() throws Exception {
    for (Map.Entry<Path, byte[]> e : ORIGINALS.entrySet()) {
      write(e.getKey(), e.getValue());
    }
    ORIGINALS.clear();
    // Reloads after restoring, so the next test starts with the original classes and mappings.
    JrBeanReloader.checkAndReloadBeanDefinitions();
  }

  /** Writes the class file with a later time than it had, as a recompile does. */
  private static void write(Path file, byte[] bytes) throws Exception {
    FileTime before = Files.getLastModifiedTime(file);
    Files.write(file, bytes);
    // One second past the old time, so the change is seen even where timestamps are coarse or the
    // write falls in the same tick.
    Files.setLastModifiedTime(file, FileTime.fromMillis(before.toMillis() + 1000));
  }

  /** The source in this module's tests, or in the shared ones of the root module. */
  private static Path sourceOf(Class<?> klass) {
    Path source = Paths.get("src/test/java", klass.getName().replace('.', File.separatorChar) + ".java");
    // Resolved against the working directory; a submodule's run falls back to ../src/test/java.
    return Files.exists(source) ? source : Paths.get("..").resolve(source);
  }

  private static Path classFileOf(Class<?> klass) throws Exception {
    // The class file sits under the class's code source, a directory when tests run from compiled
    // classes.
    return Paths.get(klass.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve(klass.getName().replace('.', '/') + ".class");
  }

  protected static DispatcherServlet servlet(Class<?>... configs) throws Exception {
    AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
    context.register(configs);
    DispatcherServlet servlet = new DispatcherServlet(context);
    // init refreshes the context, so the handler mappings are built before the first request.
    servlet.init(new MockServletConfig());
    return servlet;
  }

  /** A GET of the path, which may end in one parameter: ?name=value. */
  protected static MockHttpServletResponse get(DispatcherServlet servlet, String path) throws Exception {
    // "?" is escaped because split takes a regular expression.
    String[] uri = path.split("\\?");
    MockHttpServletRequest request = new MockHttpServletRequest("GET", uri[0]);
    if (uri.length > 1) {
      // A parameter without "=" makes parameter[1] throw; with more than one "=", the parts after
      // the second are dropped.
      String[] parameter = uri[1].split("=");
      request.addParameter(parameter[0], parameter[1]);
    }
    MockHttpServletResponse response = new MockHttpServletResponse();
    servlet.service(request, response);
    return response;
  }

  /** A bean added to the servlet's context after start. */
  protected static void register(DispatcherServlet servlet, String name, Object bean) {
    ((ConfigurableApplicationContext) servlet.getWebApplicationContext()).getBeanFactory().registerSingleton(name, bean);
  }

  /** A handler that answers the given text. */
  protected static HttpRequestHandler text(String text) {
    return (request, response) -> response.getWriter().write(text);
  }

  /** A class change that leaves every mapping as it was, and the bean check a request runs. */
  protected static void beanChange() throws Exception {
    edit(HelloController.class, "return \"hello\"", "return \"hi\"");
    JrBeanReloader.checkAndReloadBeanDefinitions();
  }

  /** The body of a 200 answer; otherwise the status, as "404". */
  protected static String answer(DispatcherServlet servlet, String path) throws Exception {
    MockHttpServletResponse response = get(servlet, path);
    return response.getStatus() == 200 ? response.getContentAsString() : String.valueOf(response.getStatus());
  }
}
