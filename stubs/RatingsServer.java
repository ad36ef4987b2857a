// A stand-in for the game's online ratings server (http://ratings.example:8080/ratings),
// written from the client's protocol as RatingClient.java speaks it.
// It is not the original server: it keeps users in memory (and in a file if -Dratings.file=PATH is given).
//
// Run:   java stubs/RatingsServer.java [port]          (default port 8080)
// Game:  java -Djdk.net.hosts.file=stubs/hosts ...     (maps ratings.example to 127.0.0.1)
// Optional: -Dratings.promptUrl=URL -Dratings.promptText=TEXT  sends the "text + address" prompt in every reply.
//
// Wire format (all big-endian, UTF = u16 length + modified UTF-8, as java.io.Data*Stream):
//   request  = int32 N, N bytes body, (one extra 0x00, ignored)
//   body     = int32 24, int32 cmd, <cmd fields>, int32 clientId, int32 gameId, int32 clientVersion,
//              UTF midletVersion, int32 avatarPackVersion, int32 0, byte 0
//   reply    = HTTP 200 with int32 0, int32 M, M bytes payload   or   int32 errorCode (150 = cannot serve)
//   payload  = int32 state, <cmd section>, bool hasAvatarIdx [int32], bool hasPack [int32 version, cols, rows,
//              frames, len, len bytes PNG], bool hasPrompt [UTF url, UTF text]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.function.ToIntFunction;

public class RatingsServer {
    static final int PROTOCOL = 24, CANNOT_SERVE = 150;
    // states the client understands (RatingClient.updateFrame)
    static final int ST_OK = 0, ST_REGISTERED = 10, ST_SUBMITTED = 20, ST_NO_USER = 40, ST_REJECTED = 210;
    // avatar sheet: frame 0 = "no avatar", frames 1..20 fill the client's 5x4 picker (it returns index+1)
    static final int PACK_VERSION = 1, COLS = 7, ROWS = 3, FRAMES = COLS * ROWS, FRAME = 24;
    static final long DAY = 24L * 3600 * 1000;

    static final class Entry { long time; int score, game; Entry(long t, int s, int g) { time = t; score = s; game = g; } }
    static final class User {
        int id, avatar, best, activity, medals; String name, tag; short level; boolean opt; long bestTime;
        final List<Entry> history = new ArrayList<>();
    }
    record Row(User u, int score, int activity, long time) {}

    static final Map<Integer, User> users = new LinkedHashMap<>();
    static int nextId = 1;
    static Path file;
    static byte[] avatarPng;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String f = System.getProperty("ratings.file");
        if (f != null) { file = Paths.get(f); if (Files.exists(file)) load(); }
        avatarPng = makeAvatarSheet();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/ratings", RatingsServer::handle);
        server.start();
        System.out.println("ratings stand-in on port " + port + ", " + users.size() + " users"
                + (file != null ? ", file " + file : ", in memory"));
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try (InputStream in = ex.getRequestBody()) {
            if (!"POST".equals(ex.getRequestMethod())) { ex.sendResponseHeaders(405, -1); ex.close(); return; }
            byte[] all = in.readAllBytes();
            byte[] payload;
            try {
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(all));
                byte[] body = new byte[d.readInt()];
                d.readFully(body);
                synchronized (users) { payload = process(new DataInputStream(new ByteArrayInputStream(body))); }
            } catch (IOException | RuntimeException e) {
                System.out.println("bad request (" + all.length + " bytes): " + e);
                payload = null;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            if (payload == null) o.writeInt(CANNOT_SERVE);
            else { o.writeInt(0); o.writeInt(payload.length); o.write(payload); }
            reply = bo.toByteArray();
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply); }
    }

    /** Parses one request body and returns the reply payload, or null for "cannot serve" (code 150). */
    static byte[] process(DataInputStream in) throws IOException {
        if (in.readInt() != PROTOCOL) return null;
        int cmd = in.readInt();
        String name = null, tag = null; short level = 0; boolean opt = false;
        int id = 0, a = 0, b = 0, medals = 0;
        switch (cmd) {
            case 11 -> { name = in.readUTF(); tag = in.readUTF(); level = in.readShort(); opt = in.readBoolean(); }
            case 40 -> { id = in.readInt(); a = in.readInt(); }                       // id, avatar index
            case 20 -> { id = in.readInt(); a = in.readInt(); b = in.readInt(); medals = in.readInt(); } // id, score, votes, medals
            case 80, 81, 82, 83, 84, 85, 90, 91 -> { id = in.readInt(); a = in.readInt(); } // id, rows wanted
            default -> { return null; }                                               // 10 (restart) and unknown
        }
        in.readInt();                     // clientId
        int game = in.readInt();          // "sessionTimeout" in the client, constant 100: taken as the game id
        in.readInt(); in.readUTF();       // client version, MIDlet-Version
        int packHeld = in.readInt();      // avatar-pack version the phone holds (0 = none)

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        User u = users.get(id);
        long now = System.currentTimeMillis();
        switch (cmd) {
            case 11 -> {
                String nick = name.trim();
                User same = users.values().stream().filter(x -> x.name.equalsIgnoreCase(nick)).findFirst().orElse(null);
                int st;
                if (!okText(name) || !okText(tag) || level < 0 || level > 99) st = ST_REJECTED;
                else if (same != null && !same.tag.equals(tag)) st = ST_NO_USER;   // name taken: back to the form
                else {
                    if (same == null) { same = new User(); same.id = nextId++; same.name = nick; same.tag = tag; users.put(same.id, same); }
                    same.level = level; same.opt = opt; st = ST_REGISTERED; u = same; save();
                }
                o.writeInt(st);
                o.writeInt(st == ST_REGISTERED ? u.id : 0);
            }
            case 40 -> {
                if (u == null) o.writeInt(ST_NO_USER);
                else if (a < 0 || a >= FRAMES) o.writeInt(ST_REJECTED);
                else { u.avatar = a; save(); o.writeInt(ST_OK); }
            }
            case 20 -> {
                if (u == null) o.writeInt(ST_NO_USER);
                else if (a < 0) o.writeInt(ST_REJECTED);
                else {
                    u.history.add(new Entry(now, a, game));
                    if (a > u.best || u.activity == 0) { u.best = a; u.bestTime = now; }
                    u.activity++;
                    u.medals |= medals & 0xFF;
                    save();
                    o.writeInt(ST_SUBMITTED);
                }
            }
            default -> {   // lists: int32 firstPos (0-based), int32 count, count x row
                int want = Math.max(0, Math.min(a, 10));
                List<Row> rows = switch (cmd) {
                    case 80, 90 -> ranked(0, -1, r -> r.score);
                    case 81 -> ranked(7, -1, r -> r.score);
                    case 82 -> ranked(30, -1, r -> r.score);
                    case 83 -> ranked(0, -1, r -> r.activity);
                    case 84 -> ranked(7, game, r -> r.score);
                    case 85 -> ranked(30, game, r -> r.score);
                    default -> ranked(0, game, r -> r.score);   // 91
                };
                int first = 0;
                if (cmd == 90 || cmd == 91) {
                    int rank = -1;
                    for (int i = 0; i < rows.size(); i++) if (rows.get(i).u().id == id) rank = i;
                    if (u == null || rank < 0) { o.writeInt(ST_NO_USER); o.writeInt(0); o.writeInt(0); break; }
                    first = Math.max(0, Math.min(rank - want / 2, rows.size() - want));
                }
                List<Row> page = rows.subList(first, Math.min(rows.size(), first + want));
                o.writeInt(ST_OK);
                o.writeInt(first);
                o.writeInt(page.size());
                for (Row r : page) {
                    o.writeInt(r.u().id); o.writeInt(r.u().avatar); o.writeUTF(r.u().name);
                    o.writeInt(r.score()); o.writeInt(r.activity()); o.writeInt(r.u().medals);
                }
            }
        }
        // the three trailing flags are mandatory
        o.writeBoolean(u != null);
        if (u != null) o.writeInt(u.avatar);
        boolean sendPack = packHeld < PACK_VERSION;
        o.writeBoolean(sendPack);
        if (sendPack) {
            o.writeInt(PACK_VERSION); o.writeInt(COLS); o.writeInt(ROWS); o.writeInt(FRAMES);
            o.writeInt(avatarPng.length); o.write(avatarPng);
        }
        String url = System.getProperty("ratings.promptUrl"), text = System.getProperty("ratings.promptText");
        o.writeBoolean(url != null && text != null);
        if (url != null && text != null) { o.writeUTF(url); o.writeUTF(text); }
        System.out.println("cmd " + cmd + " id " + id + " -> " + bo.size() + " bytes");
        return bo.toByteArray();
    }

    static boolean okText(String s) { int n = s.trim().length(); return n >= 3 && n <= 8; }

    /** Users ranked by key (desc), then earliest time, then id. days = 0: all time over stored totals;
     *  days > 0 or game >= 0: best score and number of results inside the window / for that game. */
    static List<Row> ranked(int days, int game, ToIntFunction<Row> key) {
        long since = days > 0 ? System.currentTimeMillis() - days * DAY : Long.MIN_VALUE;
        List<Row> rows = new ArrayList<>();
        for (User u : users.values()) {
            if (days == 0 && game < 0) { rows.add(new Row(u, u.best, u.activity, u.bestTime)); continue; }
            int best = -1, count = 0; long t = 0;
            for (Entry e : u.history)
                if (e.time >= since && (game < 0 || e.game == game)) {
                    count++;
                    if (e.score > best) { best = e.score; t = e.time; }
                }
            if (count > 0) rows.add(new Row(u, best, count, t));
        }
        rows.sort(Comparator.comparingInt(key).reversed()
                .thenComparingLong(Row::time).thenComparingInt(r -> r.u().id));
        return rows;
    }

    /** Placeholder avatar sheet: COLS x ROWS frames of FRAME px; frame 0 (no avatar) grey, others plain colours. */
    static byte[] makeAvatarSheet() throws IOException {
        BufferedImage img = new BufferedImage(COLS * FRAME, ROWS * FRAME, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < FRAMES; i++) {
            int x = i % COLS * FRAME, y = i / COLS * FRAME;
            g.setColor(i == 0 ? Color.LIGHT_GRAY : Color.getHSBColor((i - 1) / (float) (FRAMES - 1), 0.6f, 0.9f));
            g.fillRect(x, y, FRAME, FRAME);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(x, y, FRAME - 1, FRAME - 1);
        }
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    static void save() throws IOException {
        if (file == null) return;
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
            o.writeInt(nextId); o.writeInt(users.size());
            for (User u : users.values()) {
                o.writeInt(u.id); o.writeUTF(u.name); o.writeUTF(u.tag); o.writeShort(u.level); o.writeBoolean(u.opt);
                o.writeInt(u.avatar); o.writeInt(u.best); o.writeLong(u.bestTime); o.writeInt(u.activity); o.writeInt(u.medals);
                o.writeInt(u.history.size());
                for (Entry e : u.history) { o.writeLong(e.time); o.writeInt(e.score); o.writeInt(e.game); }
            }
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static void load() throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            nextId = in.readInt();
            for (int n = in.readInt(); n > 0; n--) {
                User u = new User();
                u.id = in.readInt(); u.name = in.readUTF(); u.tag = in.readUTF(); u.level = in.readShort(); u.opt = in.readBoolean();
                u.avatar = in.readInt(); u.best = in.readInt(); u.bestTime = in.readLong(); u.activity = in.readInt(); u.medals = in.readInt();
                for (int h = in.readInt(); h > 0; h--) u.history.add(new Entry(in.readLong(), in.readInt(), in.readInt()));
                users.put(u.id, u);
            }
        }
    }
}
