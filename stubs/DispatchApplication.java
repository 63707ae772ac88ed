/*
 * Stand-in for the dispatch web application that QuaveTix reports to, for trying QuaveTix
 * without it. Not the application: it only prints what arrives.
 *
 * Run: java stubs/DispatchApplication.java [port]   (default port 8080)
 *
 * An HTTP server that prints the path and query of every GET request it receives and answers
 * 200 with the body OK (QuaveTix counts an empty answer as offline).
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DispatchApplication {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Dispatch application stand-in listening on port " + port);
    }
}
