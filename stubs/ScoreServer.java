// Stand-in for the game's score server (the G4RT-NET property), which cannot be had here.
// It speaks the protocol that ScoreService.run writes and reads, keeps the players in memory and
// sends a promo block only when it was started with a file to send.
// Start: java -cp target/hexagons-1.0-stubs.jar ScoreServer [port] [promo file]

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

    static final int TOP_COUNT = 5;

    final List<long[]> players = new ArrayList<>(); // id, best score
    final Map<Long, String> names = new HashMap<>();
    final byte[] promo;
    HttpServer http;

    ScoreServer(byte[] promo) {
        this.promo = promo;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        byte[] promo = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : null;
        new ScoreServer(promo).start(port);
        System.out.println("Score server on port " + port);
    }

    ScoreServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            reply = answer(new DataInputStream(exchange.getRequestBody()).readUTF());
        } catch (Exception e) {
            reply = refuse();
        }
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    synchronized byte[] answer(String request) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String line : request.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        long id = Long.parseLong(fields.get("ID"));
        long score = Long.parseLong(fields.get("score"));
        long pubId = Long.parseLong(fields.get("pubId"));
        String nick = fields.get("nick");
        if (nick == null) {
            throw new IOException("no nick");
        }
        long[] player = find(id);
        if (player == null) {
            player = new long[] { players.size() + 1, 0 };
            players.add(player);
        }
        names.put(player[0], nick);
        String message = "";
        // A score of 0 only asks for the table.
        if (score > 0 && score < player[1]) {
            message = "Your best score is still " + player[1] + ".";
        }
        player[1] = Math.max(player[1], score);
        players.sort((a, b) -> Long.compare(b[1], a[1]));

        List<long[]> ranked = new ArrayList<>();
        for (long[] p : players) {
            if (p[1] > 0) {
                ranked.add(p);
            }
        }
        int rank = ranked.indexOf(player);
        List<long[]> rows = new ArrayList<>(ranked.subList(0, Math.min(TOP_COUNT, ranked.size())));
        int rowOfPlayer = rank;
        if (rank >= TOP_COUNT) {
            int from = Math.max(TOP_COUNT, rank - 1);
            rows.addAll(ranked.subList(from, Math.min(ranked.size(), rank + 2)));
            rowOfPlayer = TOP_COUNT + rank - from;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (promo != null && pubId != new DataInputStream(new ByteArrayInputStream(promo)).readLong()) {
            out.writeShort(promo.length);
            out.write(promo);
        } else {
            out.writeShort(0);
        }
        out.writeUTF(message);
        out.writeLong(player[0]);
        out.writeLong(TOP_COUNT);
        out.writeLong(rows.size());
        out.writeLong(rank);
        out.writeLong(rowOfPlayer);
        for (long[] row : rows) {
            out.writeUTF(names.get(row[0]));
            out.writeUTF(Long.toString(row[1]));
        }
        return bytes.toByteArray();
    }

    long[] find(long id) {
        for (long[] p : players) {
            if (p[0] == id) {
                return p;
            }
        }
        return null;
    }

    static byte[] refuse() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeUTF("");
        out.writeLong(-1);
        return bytes.toByteArray();
    }

}
