/*
 * Splits a text into display lines and draws them with a Screen font. Every change of text or
 * width reruns layout, which cuts the text at each '^' and passes each piece to wrap, which adds
 * one or more lines. Measuring and drawing then work on that cached lines array. Without a wrap
 * width or font, each '^' piece is exactly one line.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text laid out in lines with a font. '^' breaks a line; setWidth wraps
 * the text at spaces to fit the width.
 */
public class Label {

    private Screen font = null;
    private String text = "";
    private int wrapWidth = 0;
    private String[] lines = null;

    public Label(String text, Screen font) {
        this.font = font;
        // Null text becomes empty, so layout always yields at least one line.
        this.text = text == null ? "" : text;
        layout();
    }

    public Label(int id, Screen font) {
        // An id outside Network.strings gives an empty label instead of an error.
        this(id >= 0 && id < Network.strings.length ? Network.strings[id] : "", font);
    }

    public String toString() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
        layout();
    }

    public final void append(Label other) {
        text = text + other.text;
        layout();
    }

    public final void setWidth(int width) {
        wrapWidth = width;
        layout();
    }

    private void layout() {
        Vector result = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('^', start);
            // Consecutive or trailing '^' make empty lines, e.g. "a^^b" gives "a", "" and "b".
            String paragraph = end < 0 ? text.substring(start) : text.substring(start, end);
            wrap(paragraph, result);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        lines = new String[result.size()];
        result.copyInto(lines);
    }

    private void wrap(String paragraph, Vector result) {
        if (wrapWidth <= 0 || font == null) {
            result.addElement(paragraph);
            return;
        }
        while (font.stringWidth(paragraph) > wrapWidth) {
            int cut = -1;
            int space = paragraph.indexOf(' ');
            // Finds the last space at which the prefix still fits; a space at index 0 stops the
            // search, so such text falls through to the character break below.
            while (space > 0 && font.stringWidth(paragraph.substring(0, space)) <= wrapWidth) {
                cut = space;
                space = paragraph.indexOf(' ', space + 1);
            }
            if (cut < 0) {
                // a word longer than the width: break it
                cut = 1;
                // At least one character is taken even when it alone is wider than the width, so
                // the paragraph always gets shorter and the loop ends.
                while (cut < paragraph.length() && font.stringWidth(paragraph.substring(0, cut + 1)) <= wrapWidth) {
                    cut++;
                }
                result.addElement(paragraph.substring(0, cut));
                paragraph = paragraph.substring(cut);
            } else {
                result.addElement(paragraph.substring(0, cut));
                // The space at the cut is dropped; any further spaces stay at the start of the
                // next line.
                paragraph = paragraph.substring(cut + 1);
            }
        }
        result.addElement(paragraph);
    }

    public final int lineCount() {
        return lines.length;
    }

    public final int width(int line) {
        return font.stringWidth(lines[line]);
    }

    public final int height() {
        return lines.length * font.getHeight();
    }

    // height of count lines from first (count 0: up to the last line)
    public final int textHeight(int first, int count) {
        int last = count <= 0 ? lines.length : Math.min(lines.length, first + count);
        return (last - first) * font.getHeight();
    }

    private int blockWidth() {
        if (wrapWidth > 0) {
            return wrapWidth;
        }
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, width(i));
        }
        return w;
    }

    public final void draw(Graphics g, int x, int y, int align) {
        draw(g, x, y, 0, 0, align);
    }

    /**
     * Draws count lines from first (count 0: all) with the top-left corner at
     * x,y. Align 0 centres each line in the width; 1 keeps lines left.
     */
    public final void draw(Graphics g, int x, int y, int first, int count, int align) {
        int last = count <= 0 ? lines.length : Math.min(lines.length, first + count);
        int block = blockWidth();
        int lineHeight = font.getHeight();
        for (int i = first; i < last; i++) {
            int lineX = x;
            if (align == 0) {
                lineX += block - width(i) >> 1;
            }
            font.drawString(g, lines[i], lineX, y);
            y += lineHeight;
        }
    }
}
