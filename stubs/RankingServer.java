/*
 * A stand-in for the ranking server that BoardCanvas reports a finished game to: not the real
 * server, only enough of it to try "Net ranking" on this machine. Run it with
 *     java stubs/RankingServer.java PORT
 * and start the emulator with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so that the game's
 * requests reach it. It keeps the scores sent for each level while it runs and answers with this
 * score's place among them, such as "Rank 2/5".
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class RankingServer {
    public static void main(String[] args) throws Exception {
        final Map<String, List<Integer>> scores = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/cgi-bin/brevrank.pl", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
            String reply;
            try {
                int score = Integer.parseInt(query.get("s"));
                synchronized (scores) {
                    List<Integer> level = scores.computeIfAbsent(query.get("l"), key -> new ArrayList<>());
                    level.add(score);
                    int place = 1;
                    for (int other : level) {
                        if (other > score) {
                            place++;
                        }
                    }
                    reply = "Rank " + place + "/" + level.size();
                }
            } catch (NumberFormatException ex) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            byte[] body = reply.getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Ranking stand-in listening on 127.0.0.1:" + args[0]);
    }
}
