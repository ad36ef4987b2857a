/*
 * Keeps a wrapping index into a row of option labels and steps it by one on a left/right key or a
 * tap on either half. Each step marks the item dirty so the form repaints it, and forwards the
 * action id to the form. The form sizes the item through init and getHeight and draws it with
 * paint: caption on top, then a bar between two arrow frames with the chosen option centred in it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A form row choosing one of several options with left/right (or a tap on
 * either half); each change sends the action (none if -1) to the form.
 */
public final class ChoiceList extends FormItem {

    /**
     * paint indexes options with this value, so callers of select must keep it within
     * 0..options.length - 1.
     */
    public int selectedIndex = 0;

    private Label[] options = null;
    private int action = -1;
    /**
     * Pixels that getHeight adds below the row.
     */
    private int spacing = 0;

    /**
     * Building the item does not register it; the create methods add it to the form.
     */
    private ChoiceList(FormScreen screen, String caption, String[] options, int selected, int action) {
        super(screen, caption != null ? new Label(caption, screen.font) : null);
        this.options = new Label[options.length];
        for (int i = 0; i < options.length; i++) {
            this.options[i] = new Label(options[i], screen.font);
        }
        this.selectedIndex = selected;
        this.action = action;
    }

    public static ChoiceList create(FormScreen screen, String caption, String[] options, int selected, int action) {
        ChoiceList list = new ChoiceList(screen, caption, options, selected, action);
        screen.add(list);
        return list;
    }

    /**
     * Each text id is turned into a string through a Label; a negative captionId gives no caption.
     */
    public static ChoiceList create(FormScreen screen, int captionId, int[] optionIds, int selected, int action) {
        String[] options = new String[optionIds.length];
        for (int i = 0; i < options.length; i++) {
            options[i] = new Label(optionIds[i], screen.font).toString();
        }
        return create(screen, captionId >= 0 ? new Label(captionId, screen.font).toString() : null, options, selected, action);
    }

    public final void select(int index) {
        selectedIndex = index;
        // Only the dirty flag is set, which the form's update turns into a repaint; unlike change,
        // no action is dispatched.
        dirty = true;
    }

    // extra space under the row
    public final void setSpacing(int spacing) {
        this.spacing = spacing;
        // getHeight changes, so the form lays out again to move the items below.
        screen.layout();
    }

    private void change(int step) {
        // Adding options.length before the modulo keeps the result non-negative: with 3 options,
        // stepping left from 0 gives (0 - 1 + 3) % 3 = 2, the last option.
        selectedIndex = (selectedIndex + step + options.length) % options.length;
        dirty = true;
        if (action >= 0) {
            screen.dispatch(this, action);
        }
    }

    private int captionHeight() {
        return caption != null ? caption.height() : 0;
    }

    private int rowHeight() {
        // The row is as tall as the bar sprite or the font line, whichever is larger.
        return Math.max(Layout.barHeight(screen.spriteType), screen.font.getHeight());
    }

    void init() {
        if (caption != null) {
            // The form sets width before init, so the caption wraps to the item's width.
            caption.setWidth(width);
        }
    }

    int getHeight() {
        return captionHeight() + rowHeight() + spacing;
    }

    void paint(Graphics g, int originX, int originY) {
        if (caption != null) {
            caption.draw(g, originX + x, originY + y, 0);
        }
        Sprite gui = Network.sprites[screen.spriteType];
        int arrowWidth = gui.frameWidth(36);
        int rowTop = originY + y + captionHeight();
        int centerY = rowTop + (rowHeight() >> 1);
        // The bar fills the space between the two arrows, less 8 pixels on each side: width 200
        // with arrows 12 wide gives 200 - 24 - 16 = 160.
        int inner = width - (arrowWidth << 1) - 16;
        int left = originX + x + arrowWidth + 8;
        Layout.paintBar(g, screen.spriteType, left, inner, centerY, screen.focused == this);
        gui.frame = 36;
        gui.transform = 0;
        gui.x = originX + x;
        gui.y = centerY - (gui.frameHeight(36) >> 1);
        gui.draw(g);
        // The right arrow uses transform 2 and sits at the item's last pixel column; the shared
        // sprite's transform is set back to 0 afterwards.
        gui.transform = 2;
        gui.x = originX + x + width - 1;
        gui.draw(g);
        gui.transform = 0;
        Label option = options[selectedIndex];
        option.draw(g, left + (inner - option.width(0) >> 1), centerY - (option.height() >> 1), 1);
    }

    boolean isEnabled() {
        return true;
    }

    // left and right keys
    void onActivate() {
        // The key is consumed before the change, so one press steps once.
        if (InputState.leftHeld) {
            InputState.consume();
            change(-1);
        } else if (InputState.rightHeld) {
            InputState.consume();
            change(1);
        }
    }

    void handleTouch(int px, int py) {
        // touchMode 2 marks a tap not yet handled; setting it to 0 stops the form's later
        // scroll-arrow check from acting on the same tap.
        if (InputState.touchMode == 2) {
            InputState.touchMode = 0;
            // px and py are content coordinates; a tap on the caption does nothing, and on the row
            // the left half steps back and the right half forward.
            if (py >= y + captionHeight()) {
                change(px < x + (width >> 1) ? -1 : 1);
            }
        }
    }
}
