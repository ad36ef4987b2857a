// A stand-in for the game's online match server (http://match.example:8080/match), written from the client's
// protocol as Storage.java speaks it. It is not the original server: it keeps players and matches in memory.
// Players who connected (a request in the last 10 s) to the same mini-game see each other: an invitation goes to
// one of them, who accepts or declines; in a match each player's payloads are relayed to the other in order;
// results are logged.
//
// Run:   java stubs/MatchServer.java [port [ratingsPort]]     (default port 8080)
// The game's ratings URL uses the same port: with ratingsPort given, /ratings is passed on to the ratings stand-in
// there (java stubs/RatingsServer.java 8079 & java stubs/MatchServer.java 8080 8079).
//
// Wire format (big-endian, UTF as java.io.Data*Stream):
//   request = int32 command, int32 user (rating id), int32 match, int32 N, N bytes
//             1 connect (UTF name, UTF game), 2 invite, 3 accept, 4 decline, 5 send (payload), 6 end turn, 7 finish,
//             8 win, 9 loss, 10 draw, 11 resign, 12 poll
//   reply   = int32 status (0 ok, 1 login refused), int32 count, count x (int32 N, N bytes message)
//   message = int32 type ...: 1, 2 the opponent's payload as sent; 20 match found (int32 match, int32 player A,
//             int32 player B, UTF opponent name); 21 invitation (int32 match, UTF name); 22 declined;
//             23 opponent left; 24 match over
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.*;

public class MatchServer {
    static final long CONNECTED = 10000;

    static final class Player {
        int id; String name, kind = ""; long seen; boolean looking; Game game;
        final List<byte[]> inbox = new ArrayList<>();
    }
    static final class Game {
        int id; Player a, b; boolean started, over; Player turn;
        final Map<Integer, String> results = new LinkedHashMap<>();
        Player other(Player p) { return p == a ? b : a; }
    }

    static final Map<Integer, Player> players = new LinkedHashMap<>();
    static final Map<Integer, Game> games = new HashMap<>();
    static int nextGame = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/match", MatchServer::handle);
        if (args.length > 1) {
            int ratings = Integer.parseInt(args[1]);
            server.createContext("/ratings", ex -> forward(ex, ratings));
        }
        server.start();
        System.out.println("match stand-in on port " + port + (args.length > 1 ? ", /ratings to port " + args[1] : ""));
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try (InputStream in = ex.getRequestBody()) {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(in.readAllBytes()));
            int command = d.readInt(), user = d.readInt(), match = d.readInt();
            byte[] data = new byte[d.readInt()];
            d.readFully(data);
            synchronized (players) { reply = process(command, user, match, data); }
        } catch (IOException e) {
            System.out.println("bad request: " + e);
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply); }
    }

    static byte[] process(int command, int user, int match, byte[] data) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        if (user == 0) {
            o.writeInt(1);
            o.writeInt(0);
            return bo.toByteArray();
        }
        Player p = players.computeIfAbsent(user, id -> { Player n = new Player(); n.id = id; n.name = "Player " + id; return n; });
        p.seen = System.currentTimeMillis();
        Game g = games.get(match);
        if (command != 12) System.out.println("user " + user + " command " + command + " match " + match + " bytes " + data.length);
        switch (command) {
            case 1 -> {
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
                if (data.length > 2) p.name = d.readUTF();
                if (d.available() > 0) p.kind = d.readUTF();
                p.inbox.clear();
                p.looking = false;
                leave(p);
            }
            case 2 -> p.looking = true;
            case 3 -> {
                if (g != null && g.b == p && !g.started) {
                    g.started = true;
                    g.turn = g.a;
                    g.a.game = g;
                    g.b.game = g;
                    g.a.inbox.add(message(20, g.id, g.a.id, g.b.id, g.b.name));
                    g.b.inbox.add(message(20, g.id, g.a.id, g.b.id, g.a.name));
                    System.out.println("match " + g.id + ": " + g.a.name + " (A) against " + g.b.name + " (B)");
                } else {
                    p.inbox.add(message(22));
                }
            }
            case 4 -> {
                p.looking = false;
                for (Iterator<Game> i = games.values().iterator(); i.hasNext(); ) {
                    Game invitation = i.next();
                    if (!invitation.started && (invitation.a == p || invitation.b == p)) {
                        if (invitation.b == p) invitation.a.inbox.add(message(22));
                        i.remove();
                    }
                }
            }
            case 5 -> { if (g != null && g == p.game && !g.over) g.other(p).inbox.add(data); }
            case 6 -> { if (g != null && g == p.game && !g.over) g.turn = g.other(p); }
            case 7 -> {
                if (g != null && g == p.game && !g.over) {
                    g.over = true;
                    g.other(p).inbox.add(message(24));
                }
            }
            case 8, 9, 10 -> {
                if (g != null && (g.a == p || g.b == p)) {
                    g.over = true;
                    g.results.put(p.id, command == 8 ? "win" : command == 9 ? "loss" : "draw");
                    System.out.println("match " + g.id + " result: " + p.name + " reports " + g.results.get(p.id));
                }
            }
            case 11 -> {
                if (g != null && g == p.game && !g.over) {
                    g.over = true;
                    g.results.put(p.id, "resigned");
                    g.other(p).inbox.add(message(23));
                    System.out.println("match " + g.id + ": " + p.name + " resigned");
                }
            }
            default -> { }
        }
        invite();
        o.writeInt(0);
        o.writeInt(p.inbox.size());
        for (byte[] m : p.inbox) { o.writeInt(m.length); o.write(m); }
        p.inbox.clear();
        return bo.toByteArray();
    }

    // a player who connects again leaves the match he was in
    static void leave(Player p) throws IOException {
        if (p.game != null && !p.game.over) {
            p.game.over = true;
            p.game.other(p).inbox.add(message(23));
            System.out.println("match " + p.game.id + ": " + p.name + " left");
        }
        p.game = null;
    }

    // each player looking for an opponent invites a free connected player
    static void invite() throws IOException {
        long now = System.currentTimeMillis();
        for (Player inviter : players.values()) {
            if (!inviter.looking || now - inviter.seen > CONNECTED || pending(inviter)) continue;
            for (Player invitee : players.values()) {
                if (invitee == inviter || !invitee.kind.equals(inviter.kind) || now - invitee.seen > CONNECTED || (invitee.game != null && !invitee.game.over) || pending(invitee)) continue;
                Game g = new Game();
                g.id = nextGame++;
                g.a = inviter;
                g.b = invitee;
                games.put(g.id, g);
                inviter.looking = false;
                invitee.inbox.add(message(21, g.id, inviter.name));
                System.out.println("match " + g.id + ": " + inviter.name + " invites " + invitee.name);
                break;
            }
        }
    }

    static boolean pending(Player p) {
        for (Game g : games.values()) if (!g.started && (g.a == p || g.b == p)) return true;
        return false;
    }

    static byte[] message(int type, Object... fields) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(type);
        for (Object f : fields) {
            if (f instanceof Integer i) o.writeInt(i);
            else o.writeUTF((String) f);
        }
        return bo.toByteArray();
    }

    static void forward(HttpExchange ex, int port) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + ex.getRequestURI()).openConnection();
        c.setRequestMethod(ex.getRequestMethod());
        c.setDoOutput(true);
        try (InputStream in = ex.getRequestBody(); OutputStream out = c.getOutputStream()) { in.transferTo(out); }
        byte[] reply = c.getInputStream().readAllBytes();
        ex.sendResponseHeaders(c.getResponseCode(), reply.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply); }
    }
}
