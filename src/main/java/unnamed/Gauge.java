/*
 * Draws one form item of a caption label above a bordered bar whose filled part is proportional to
 * value out of 100. create builds the label from the given string or the text id and adds the item
 * to its screen; setText and setValue mark it dirty for repainting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A gauge of a form: a text line over a bar filled to a value of 0..100.
 */
public final class Gauge extends FormItem {

    private static final int BAR_HEIGHT = 6;

    private int value = 0;

    /**
     * The action given to create is not stored.
     */
    private Gauge(FormScreen screen, Label text, int value) {
        super(screen, text);
        this.value = value;
    }

    // the text is the string if given, else the text id
    public static Gauge create(FormScreen screen, int textId, String text, int action, int value) {
        Gauge gauge = new Gauge(screen, text != null ? new Label(text, screen.font) : new Label(textId, screen.font), value);
        screen.add(gauge);
        return gauge;
    }

    public final void setText(String text) {
        caption.setText(text);
        dirty = true;
    }

    public final void setValue(int value) {
        this.value = value;
        // dirty marks the item to be painted again.
        dirty = true;
    }

    void init() {
        // The caption wraps to the item's width.
        caption.setWidth(width);
    }

    int getHeight() {
        // Caption, a 1 gap, the bar, and 1 more.
        return caption.height() + BAR_HEIGHT + 2;
    }

    void paint(Graphics g, int originX, int originY) {
        int left = originX + x;
        int top = originY + y;
        caption.draw(g, left, top, 1);
        top += caption.height() + 1;
        g.setColor(0);
        g.fillRect(left, top, width, BAR_HEIGHT);
        g.setColor(15227656);
        // The fill sits inside a 1 border: with a width of 102 and a value of 50 it is 50 wide.
        g.fillRect(left + 1, top + 1, (width - 2) * value / 100, BAR_HEIGHT - 2);
        g.setColor(0xFFFFFF);
        // The border is drawn last, over the edges of the bar.
        g.drawRect(left, top, width - 1, BAR_HEIGHT - 1);
    }
}
