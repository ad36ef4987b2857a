package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An item laid out by a FormScreen form: the form sets x, y and width, asks
 * getHeight(), paints it with paint(g, originX, originY) and passes touches.
 */
public class FormItem {

    public int x = 0;
    public int y = 0;
    public int width = 0;
    // the item needs a repaint
    public boolean dirty = false;
    public FormScreen screen = null;
    public Label caption = null;

    public FormItem(FormScreen screen, Label caption) {
        this.screen = screen;
        this.caption = caption;
    }

    // called when the form lays the item out
    void init() {
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return caption != null ? caption.height() : 0;
    }

    void paint(Graphics g, int originX, int originY) {
        if (caption != null) {
            caption.draw(g, originX + x, originY + y, 0);
        }
    }

    // the item got the focus / was selected
    void onActivate() {
    }

    // per-frame check whether the item must be repainted
    void markDirty() {
    }

    /**
     * Items returning false never take the focus, by key or by tap.
     */
    boolean isEnabled() {
        return false;
    }

    /**
     * Bounds are half-open, in the form's content coordinates (scroll included).
     */
    boolean contains(int px, int py) {
        return px >= x && px < x + getWidth() && py >= y && py < y + getHeight();
    }

    /**
     * Called by nothing shown; a hook for subclasses.
     */
    void onPointerPressedSlot(int px, int py) {
    }

    void handleTouch(int px, int py) {
    }
}
