package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font made of up to n .fnt parts (for example Latin, digits and one
 * language). A .fnt file (big-endian): UTF image name, byte line height,
 * short glyph count, per glyph char code, short x, short y, byte width.
 * A glyph found in a later part replaces the earlier one.
 */
public final class FontSet extends Screen {

    private Image[] images = null;
    private int parts = 0;
    private int height = 0;
    // char -> {part, x, y, width}
    private Hashtable glyphs = new Hashtable();

    public FontSet(byte count) {
        images = new Image[count];
    }

    public final void load(String name) throws IOException {
        InputStream is = getClass().getResourceAsStream("/" + name);
        if (is == null) {
            throw new IOException("Can't load font " + name);
        }
        DataInputStream in = new DataInputStream(is);
        try {
            String imageName = in.readUTF();
            int lineHeight = in.readByte() & 0xFF;
            int count = in.readShort();
            Image image = Image.createImage("/" + imageName);
            int part = parts < images.length ? parts++ : images.length - 1;
            images[part] = image;
            if (lineHeight > height) {
                height = lineHeight;
            }
            for (int i = 0; i < count; i++) {
                char c = in.readChar();
                short x = in.readShort();
                short y = in.readShort();
                int w = in.readByte() & 0xFF;
                glyphs.put(new Character(c), new int[] {part, x, y, w, lineHeight});
            }
        } finally {
            in.close();
        }
    }

    public final int charWidth(char c) {
        int[] glyph = (int[]) glyphs.get(new Character(c));
        if (glyph == null) {
            return height >> 2;
        }
        return glyph[3];
    }

    public final int getHeight() {
        return height;
    }

    public final void drawChar(Graphics g, char c, int x, int y) {
        int[] glyph = (int[]) glyphs.get(new Character(c));
        if (glyph != null && glyph[3] > 0) {
            g.drawRegion(images[glyph[0]], glyph[1], glyph[2], glyph[3], glyph[4], 0, x, y + height - glyph[4], Graphics.TOP | Graphics.LEFT);
        }
    }
}
