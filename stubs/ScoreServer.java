/*
 * Plain stand-in for the game's score server, which cannot be had here. It is not that server:
 * it takes the upload GET that Game.uploadScores sends through the emulator's HTTP proxy setting
 * (http.proxyHost/http.proxyPort), prints each name and score it received, and answers 200.
 *
 * Run with the JDK alone: java stubs/ScoreServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class ScoreServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A proxy request line holds the whole URL; the server matches on its path.
        server.createContext("/balloons/UPLOAD.PHP", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = new TreeMap<>();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            // Parameters come as nK (name) and sK (score), K being the row of the Hall of Fame.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getKey().startsWith("n")) {
                    String row = param.getKey().substring(1);
                    System.out.println("row " + row + ": " + param.getValue() + " " + params.get("s" + row));
                }
            }
            byte[] body = "OK".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("score server stand-in listening on 127.0.0.1:" + port);
    }
}
