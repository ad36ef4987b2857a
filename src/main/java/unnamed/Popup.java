package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Modal message box over a list or form. The left soft key (or fire) answers
 * with the yes action, the right soft key with the no action; an empty label
 * means no such button. Type 1 is a wait box, closed by refresh() when the
 * work it waits for has ended.
 */
public final class Popup extends Widget {

    // the box is not shown
    public boolean closed = true;
    // cleared to close the box
    public boolean active = false;

    private Widget owner = null;
    private byte type = 0;
    private Label message = null;
    private int yesId = -1;
    private int noId = -1;
    private Cursor keys = null;

    public Popup(Widget owner, int width) {
        // The box is kept at least 16 px narrower than its owner, giving an 8 px margin on each
        // side.
        super(owner.x, owner.y, Math.min(width, owner.width - 16), 0, owner.spriteType);
        this.owner = owner;
        keys = new Cursor(this);
    }

    public final void show(byte type, Label text, Label yesLabel, int yesId, Label noLabel, int noId) {
        this.type = type;
        this.yesId = yesId;
        this.noId = noId;
        message = text;
        // The text is wrapped to the 8 px inset it is drawn with in paint.
        message.setWidth(width - 16);
        keys.setLeft(yesLabel.toString().length() > 0 ? yesLabel : null, yesId);
        keys.setRight(noLabel.toString().length() > 0 ? noLabel : null, noId);
        // A wait box gets 16 px more room for the row of dots. A 40 px message gives height 56, or
        // 72 for a wait box.
        height = message.height() + (type == 1 ? 32 : 16);
        x = owner.x + (owner.width - width >> 1);
        y = owner.y + (owner.height - height >> 1);
        active = true;
        closed = false;
    }

    public final void update() {
        // Closing takes two steps: clearing active closes the box on the next update, which then
        // repaints the owner.
        if (!active) {
            closed = true;
            owner.requestRepaint();
            return;
        }
        keys.update();
        keys.animate();
        // the box is modal: a tap anywhere else is dropped
        if (InputState.touchMode == 2) {
            InputState.touchMode = 0;
        }
        if (type == 1) {
            owner.requestRepaint();
        }
    }

    // the work behind a wait box has ended: close it
    public final void refresh() {
        // Only a wait box is closed here. Other boxes stay open until a key answers them.
        if (type == 1) {
            active = false;
            closed = true;
        }
        owner.requestRepaint();
    }

    public final void requestRepaint() {
        owner.requestRepaint();
    }

    protected final void onAction(Object src, int id) {
        // The box is marked closed before dispatch, so a handler that calls show again leaves the
        // new box open.
        active = false;
        closed = true;
        if (id >= 0) {
            owner.dispatch(owner, id);
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(Hint.backgroundColors[spriteType]);
        g.fillRect(x, y, width, height);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width - 1, height - 1);
        message.draw(g, x + 8, y + 8, 0);
        if (type == 1) {
            // running dots while waiting
            int dots = (int) (Network.currentTime / 300L % 4L);
            for (int i = 0; i < dots; i++) {
                g.fillRect(x + (width >> 1) - 12 + i * 8, y + height - 14, 4, 4);
            }
        }
        keys.paint(g);
    }
}
