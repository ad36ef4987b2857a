/*
 * Holds the game's shared static state: skin sprites, fonts, the string table, timing, random
 * numbers and service objects, plus a named resource cache. Loading runs from a queue. Callers
 * reset() and add() names, then call poll() until it returns 100, or call start() to block until
 * all are loaded. poll() loads one missing entry per call and can first drop cached entries no
 * longer queued. loadResource() fetches single names on demand. loadLanguage() replaces strings
 * from a language file. destroy() stops sound and clears the queue, cache and attached list.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Network {
    public static Sprite[] sprites = null;
    // the system font until the font files are loaded
    public static Screen font = new FallbackFont();
    public static Screen defaultFont = null;
    public static long currentTime = 0L;
    /**
     * Offset that text() and room message codes add to their ids.
     */
    public static int stringBase = 100;
    public static String[] strings = new String[0];
    public static int[] intValues = { 160 };
    public static long loadMillis = 0L;
    public static Random random = new Random();
    public static SmsSender sound = null;
    public static LoadingScreen loadingScreen = null;
    // also the registration screen of the mini-games: rating.startProfileLoading() / rating.render(g)
    public static RatingClient rating = null;
    public static boolean ratingFirstShow = true;
    public static boolean flagSaved = false;
    public static Shop shop = new Shop();
    public static Achievements stats = new Achievements();

    private static Hashtable cache = new Hashtable();
    private static Vector queue = new Vector();
    private static Vector attached = new Vector();

    public static Label text(int id) {
        // A label for a relative text id; with stringBase 100, id 5 reads string 105.
        return new Label(stringBase + id, font);
    }

    public static void reset() {
        queue.removeAllElements();
    }

    public static void add(String name) {
        // Names are queued once; adding a queued name again does nothing.
        if (!queue.contains(name)) {
            queue.addElement(name);
        }
    }

    public static void start(boolean keep) {
        // Busy-loops on poll, loading one resource per call, until every queued name is cached.
        while (poll(keep) < 100) {
        }
    }

    public static int poll(boolean keep) {
        // Unless keep is set, cached entries whose names are not queued are dropped first, so the
        // cache ends up matching the queue.
        if (!keep) {
            Vector unused = new Vector();
            for (Enumeration e = cache.keys(); e.hasMoreElements();) {
                Object name = e.nextElement();
                if (!queue.contains(name)) {
                    unused.addElement(name);
                }
            }
            for (int i = 0; i < unused.size(); i++) {
                cache.remove(unused.elementAt(i));
            }
        }
        int size = queue.size();
        int done = 0;
        for (int i = 0; i < size; i++) {
            String name = (String) queue.elementAt(i);
            if (cache.get(name) == null) {
                cache.put(name, load(name));
                // Returns right after loading one resource. With 4 queued names of which 2 are
                // cached, it loads the third and returns 3 * 100 / 4 = 75. An empty queue gives
                // 100.
                return (done + 1) * 100 / size;
            }
            done++;
        }
        return 100;
    }

    // a cached resource, else loaded now: "a.bin/b.png" keys as sprites, other names as images
    public static Object loadResource(String name) {
        Object resource = cache.get(name);
        if (resource == null) {
            // A failed load is cached as a ResourceException object. Later calls get that same
            // object without retrying.
            resource = name.indexOf('/') >= 0 ? load(name) : loadImage(name);
            cache.put(name, resource);
        }
        return resource;
    }

    private static Object load(String name) {
        // Names without ".bin" are loaded as images, even when the name contains '/'.
        if (name.indexOf(".bin") < 0) {
            return loadImage(name);
        }
        try {
            return new Sprite(name);
        } catch (Exception e) {
            return new ResourceException(name);
        }
    }

    private static Object loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            return new ResourceException(name);
        }
    }

    public static void registerImage(Image image) {
        // Entries stay in this list until destroy() clears it.
        attached.addElement(image);
    }

    public static void attachSprite(Sprite sprite) {
        attached.addElement(sprite);
    }

    // "<language>.lng": UTF-8 lines "id=text"; '^' breaks a line, '#' starts a comment line
    public static void loadLanguage() throws IOException {
        // The file name comes from the language chosen in Config. A missing file ends in
        // IOException before strings is touched.
        InputStream in = Network.class.getResourceAsStream("/" + Config.languages[Config.languageIndex] + ".lng");
        if (in == null) {
            throw new IOException("no language file");
        }
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        } finally {
            in.close();
        }
        String text = new String(data, "UTF-8");
        Hashtable table = new Hashtable();
        int max = -1;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int pos = line.indexOf('=');
            // Skips comment lines and lines with no '=' or with '=' as the first character, so
            // such lines never reach parseInt.
            if (line.startsWith("#") || pos <= 0) {
                continue;
            }
            // A key that is not a number throws NumberFormatException out of this method. strings
            // then keeps its previous contents.
            int id = Integer.parseInt(line.substring(0, pos).trim());
            table.put(new Integer(id), line.substring(pos + 1));
            if (id > max) {
                max = id;
            }
        }
        // Sized to the highest id, with gaps filled by "". Ids 1 and 3 give ["", text1, "",
        // text3]; a file with no entries gives an empty array.
        String[] result = new String[max + 1];
        for (int i = 0; i <= max; i++) {
            String value = (String) table.get(new Integer(i));
            result[i] = value != null ? value : "";
        }
        // Swapped in only after the whole file has been parsed.
        strings = result;
    }

    public static void destroy() {
        if (sound != null) {
            sound.stop();
        }
        reset();
        // Empties the cache, so every resource must be loaded again afterwards.
        cache.clear();
        attached.removeAllElements();
    }
}
