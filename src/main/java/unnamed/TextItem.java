package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text in a form, wrapped to the form's width less a margin.
 * Align as in Label.draw: 0 centres the lines, 1 keeps them left.
 */
public class TextItem extends FormItem {

    protected int margin = 0;
    protected int align = 0;

    public TextItem(FormScreen screen, Label text, int margin, int align) {
        super(screen, text);
        this.margin = margin;
        this.align = align;
    }

    void init() {
        // The margin applies on both sides: a width of 100 with margin 5 wraps the text to 90.
        caption.setWidth(width - (margin << 1));
    }

    int getHeight() {
        // The margin also applies above and below. paint starts the text at the top-left margin.
        return caption.height() + (margin << 1);
    }

    void paint(Graphics g, int originX, int originY) {
        caption.draw(g, originX + x + margin, originY + y + margin, align);
    }
}
