/*
 * Font base: subclasses give character width, line height and glyph drawing, and the default
 * stringWidth and drawString build whole strings from these by summing widths and advancing x per
 * character.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base type of the UI fonts (FontSet, FallbackFont).
 */
public abstract class Screen {

    public abstract int charWidth(char c);

    public abstract int getHeight();

    public abstract void drawChar(Graphics g, char c, int x, int y);

    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    public void drawString(Graphics g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            drawChar(g, c, x, y);
            x += charWidth(c);
        }
    }
}
