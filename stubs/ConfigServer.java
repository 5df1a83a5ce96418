/*
 * Stand-in for the vtrace config server (http://trace-config.example), which can't be had here.
 * Run: java stubs/ConfigServer.java PORT DIR
 * GET /config/load?appName=A answers DIR/A.properties (404 when there is none);
 * GET /config/register/appName?appName=A&v=V prints the app and version and answers 200.
 * The library reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT),
 * so requests come with the absolute-form url, which HttpServer takes as is.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ConfigServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config/load", exchange -> {
            Path file = dir.resolve(query(exchange).get("appName") + ".properties");
            if (Files.isRegularFile(file)) {
                answer(exchange, 200, Files.readAllBytes(file));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/config/register", exchange -> {
            Map<String, String> query = query(exchange);
            System.out.println("register appName=" + query.get("appName") + " v=" + query.get("v"));
            answer(exchange, 200, new byte[0]);
        });
        server.start();
        System.out.println("config server on 127.0.0.1:" + port + ", settings from " + dir.toAbsolutePath());
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
