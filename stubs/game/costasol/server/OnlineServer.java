/*
 * Stand-in for the game's online server, which can't be had here and is not rebuilt: the JDK's
 * HTTP server answers on a loopback port with the lobby, a plain page that frames the online game,
 * and the online game document, both as text/html with status 200; any other path gets a 404.
 */
package game.costasol.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class OnlineServer {
    public static final String LOBBY = "<!DOCTYPE html><html lang=\"ru\"><head><meta charset=\"utf-8\"><title>Costa Sol Online</title></head>"
            + "<body><h1>Лобби</h1><iframe src=\"https://costasol-server.example/game/Costa-Sol-Frecuencia.html?online=1\"></iframe></body></html>";
    public static final String GAME = "<!DOCTYPE html><html lang=\"ru\"><head><meta charset=\"utf-8\"><title>Costa Sol Online</title></head>"
            + "<body><h1>Онлайн-игра</h1></body></html>";
    private static final Map<String, String> DOCUMENTS = Map.of("/Costa-Sol-Online/", LOBBY, "/game/Costa-Sol-Frecuencia.html", GAME);

    // Starts serving on a free loopback port; the caller reads the port from getAddress().
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String document = DOCUMENTS.get(exchange.getRequestURI().getPath());
            byte[] body = document == null ? new byte[0] : document.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(document == null ? 404 : 200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        return server;
    }
}
