// Stand-in for the satellite image host that the MIDlet's fixed URLs name, which this machine can't reach.
// A small HTTP server on localhost: the emulator's JVM reaches it through http.proxyHost/http.proxyPort.
// Start: java stubs/ImageServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ImageServer {
  /** Serves the files under folder on localhost at port; port 0 takes a free one. */
  public static HttpServer start(int port, File folder) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> answer(exchange, folder));
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("ImageServer on localhost:" + server.getAddress().getPort() + " serving " + args[1]);
  }

  // The proxy form "GET http://host/path" and the plain "GET /path" both carry the path in the URI.
  private static void answer(HttpExchange exchange, File folder) throws IOException {
    File file = new File(folder, exchange.getRequestURI().getPath());
    if (!file.isFile()) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    byte[] body = Files.readAllBytes(file.toPath());
    exchange.getResponseHeaders().set("Content-Type",
        file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
