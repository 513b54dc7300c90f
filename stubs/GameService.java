// Stand-in for the game service that tells the shell its game's URL; the real one can't be had here.
// java stubs/GameService.java PORT GAME_ID=GAME_URL...   answers GET /v1/getGameUrl on 127.0.0.1.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GameService {
    public static void main(String[] args) throws Exception {
        Map<String, String> games = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] game = args[i].split("=", 2);
            games.put(game[0], game[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/getGameUrl", exchange -> {
            String gameId = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("game_id=")) {
                    gameId = pair.substring(8);
                }
            }
            String body = games.containsKey(gameId)
                    ? "{\"ret\":1,\"msg\":\"ok\",\"content\":{\"game_url\":\"" + games.get(gameId) + "\"}}"
                    : "{\"ret\":0,\"msg\":\"未知游戏 " + gameId + "\"}";
            System.out.println("GET " + exchange.getRequestURI() + " -> " + body);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }
}
