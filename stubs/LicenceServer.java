import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the carrier's subscription server (the game's MRC-URL), which cannot be had here.
 * It listens on 127.0.0.1 and refuses every subscription: each request gets the body "invalid".
 * Run it with: java stubs/LicenceServer.java PORT
 */
public final class LicenceServer {
  /** The query of the last request, for a look at what the game asked. */
  public static volatile String lastQuery;

  public static HttpServer start(int port) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      lastQuery = exchange.getRequestURI().getQuery();
      byte[] body = "invalid".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]));
    System.out.println("licence server stand-in on 127.0.0.1:" + args[0] + ", refusing every request");
  }
}
