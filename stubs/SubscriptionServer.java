/*
 * STAND-IN for the subscription server, which can't be had here. Serves the share links in FILE
 * (one a line, read again on each request) base64-encoded, as subscription servers do, at any
 * path on 127.0.0.1:PORT. With "plain" as the third argument it serves them as they are.
 * PORT 0 picks a free port; the port is printed on the first line.
 *
 *   java stubs/SubscriptionServer.java PORT FILE [plain]
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public class SubscriptionServer {
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]);
        boolean plain = args.length > 2 && args[2].equals("plain");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] links = Files.readAllBytes(file);
            byte[] body = plain ? links : Base64.getEncoder().encode(links);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }
}
