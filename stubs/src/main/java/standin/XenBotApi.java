// Stand-in for the XenBot API, which cannot be had here. It serves
// GET /api/v1/games/{code}/autowhitelist from a games file with one game a line, CODE=Name1,Name2,
// read again at each request: 401 without "Bearer <key>", 404 for a code the file lacks.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

public final class XenBotApi {
    private XenBotApi() {}

    /** Arguments: the port, the API key that it accepts, the games file. */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
    }

    public static HttpServer start(int port, String key, Path games) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v1/games/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String code = path.length == 6 && path[5].equals("autowhitelist") ? path[4] : "";
            System.out.println("GET " + code + " " + exchange.getRequestURI().getQuery());
            int status = 404;
            String body = "";
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) status = 401;
            else try {
                for (String line : Files.readAllLines(games)) {
                    String[] game = line.split("=", 2);
                    if (game.length == 2 && game[0].trim().equals(code)) {
                        status = 200;
                        body = Arrays.stream(game[1].split(",")).map(String::trim).filter(name -> !name.isEmpty())
                                .map(name -> "\"" + name + "\"").collect(Collectors.joining(",", "{\"whitelist\":[", "]}"));
                    }
                }
            } catch (IOException e) {
                status = 500;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
