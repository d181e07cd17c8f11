/*
 * Starts an embedded Jetty server bound to localhost. Its only servlet is a Spring
 * DispatcherServlet mapped to "/", built on an annotation context that registers WebConfig. The
 * main thread then blocks in join until the server stops.
 */
package example;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/** Serves the app on localhost, on the port given as the first argument (8080 without one). */
public class Main {

  public static void main(String[] args) throws Exception {
    // A non-numeric first argument throws NumberFormatException before anything starts.
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
    context.register(WebConfig.class);
    ServletContextHandler handler = new ServletContextHandler();
    handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/");
    Server server = new Server(new InetSocketAddress("localhost", port));
    server.setHandler(handler);
    server.start();
    server.join();
  }
}
