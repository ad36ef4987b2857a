/*
 * Loads a resource into a key-to-value table: it reads byte by byte, ends a line at each newline,
 * drops carriage returns and hands each line to parse; get then looks values up by exact key.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * "key<separator>value" lines of a resource file.
 */
public final class IniFile {
    private Hashtable values = new Hashtable();

    public static IniFile load(String name, char separator) {
        IniFile ini = new IniFile();
        InputStream in = ini.getClass().getResourceAsStream("/" + name);
        // A missing resource gives an empty table, so get returns null for every key.
        if (in == null) {
            return ini;
        }
        try {
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                // End of stream also flushes the buffer, so a last line without a newline is kept.
                if (c == '\n' || c == -1) {
                    ini.parse(line.toString(), separator);
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return ini;
    }

    private void parse(String line, char separator) {
        int pos = line.indexOf(separator);
        // A line without the separator, or starting with it, is skipped; a repeated key replaces
        // the earlier value.
        if (pos > 0) {
            values.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
        }
    }

    public String get(String key) {
        return (String) values.get(key);
    }
}
