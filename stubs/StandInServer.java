/*
 * STAND-IN, not a real server: it takes the place of the two servers that Stamper talks to and
 * that cannot be had here, the download server that gives stamp files by code and the licence
 * server. It listens on this machine only (the loopback address).
 *
 *   java stubs/StandInServer.java [port] [stamps folder]      defaults: 8765 stubs/stamps
 *
 * GET  /stamps/CODE.json   the file CODE.json of the stamps folder; 404 for a code it does not hold
 * POST /license            refuses every key: 403 {"valid": false}
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class StandInServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path stamps = Path.of(args.length > 1 ? args[1] : "stubs/stamps");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stamps/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/stamps/".length());
            // Only plain codes are looked up, so no request reaches outside the folder.
            if (name.matches("[A-Z0-9]+\\.json") && Files.isRegularFile(stamps.resolve(name))) {
                answer(exchange, 200, Files.readAllBytes(stamps.resolve(name)));
            } else {
                answer(exchange, 404, "{\"error\": \"no stamp has that code\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/license", exchange -> {
            exchange.getRequestBody().readAllBytes();
            answer(exchange, 403, "{\"valid\": false}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("Stand-in server listening on http://localhost:" + port + ", stamps from " + stamps);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
