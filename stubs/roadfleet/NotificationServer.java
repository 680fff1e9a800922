// Stand-in for the notifications API (https://api.roadfleet.example): answers GET /drivers/{driverCode}/notifications
// with the JSON array in {folder}/{driverCode}.json, else 404. Run: java stubs/roadfleet/NotificationServer.java <port> <folder>
package roadfleet;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationServer {
    public static HttpServer start(int port, Path folder) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Matcher m = Pattern.compile("/drivers/([^/]+)/notifications").matcher(exchange.getRequestURI().getPath());
            Path file = m.matches() && exchange.getRequestMethod().equals("GET") ? folder.resolve(m.group(1) + ".json") : null;
            byte[] body = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
    }
}
