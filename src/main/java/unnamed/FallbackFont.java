/*
 * Puts the small bold system font behind the Screen font interface, so Label can measure and draw
 * with it like a bitmap font; every string is drawn twice, black one pixel down and right, then
 * white on top, which gives a drop shadow.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The phone's system font, used when no bitmap font could be loaded.
 */
public final class FallbackFont extends Screen {

    private Font font = null;

    public FallbackFont() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public final int charWidth(char c) {
        return font.charWidth(c);
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public final void drawChar(Graphics g, char c, int x, int y) {
        // Goes through drawString so single characters get the same shadow.
        drawString(g, String.valueOf(c), x, y);
    }

    public final void drawString(Graphics g, String s, int x, int y) {
        g.setFont(font);
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
