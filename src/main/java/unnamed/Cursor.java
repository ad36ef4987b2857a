package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar of a list, form or popup: a left command (the highlighted
 * choice of a list) and a right command (back), drawn at the bottom of the
 * screen. A command reaches the owner through dispatch(owner, id).
 */
public final class Cursor {

    private Widget owner = null;
    private Label leftLabel = null;
    private int leftId = -1;
    private Label rightLabel = null;
    private int rightId = -1;
    // side shown pressed (-1 none, 0 left, 1 right) and since when
    private int pressed = -1;
    private long pressedAt = 0L;

    public Cursor(Widget owner) {
        this.owner = owner;
    }

    // height the soft-key bar takes at the bottom of the screen
    public static int getHeight(byte skin) {
        return Network.sprites[skin].frameHeight(21);
    }

    // left command: label and action id (null label: none)
    public final void setLeft(Label label, int id) {
        leftLabel = label;
        leftId = id;
    }

    // right command: label and action id (null label: none)
    public final void setRight(Label label, int id) {
        rightLabel = label;
        rightId = id;
    }

    public final void update() {
        int side = -1;
        int top = Config.screenHeight - getHeight(owner.spriteType);
        // A tap below the top of the bar picks the command on its half of the screen. The tap is
        // consumed even if that side has no command.
        if (Config.touchEnabled && InputState.touchMode == 2 && InputState.touchY > top) {
            InputState.touchMode = 0;
            side = InputState.touchX < Config.screenWidth >> 1 ? 0 : 1;
        } else if (InputState.fireHeld || InputState.fire) {
            side = 0;
        } else if (InputState.hashHeld) {
            side = 1;
        }
        // A side without a label does nothing, and the key press is left unconsumed.
        if (side < 0 || (side == 0 ? leftLabel : rightLabel) == null) {
            return;
        }
        InputState.consume();
        pressed = side;
        // Paired with animate(), this shows the pressed look for about 150 ms.
        pressedAt = Network.currentTime;
        owner.requestRepaint();
        owner.dispatch(owner, side == 0 ? leftId : rightId);
    }

    // ends the pressed look of a label
    public final void animate() {
        // animate() must run every frame, or the label stays shown as pressed.
        if (pressed >= 0 && Network.currentTime - pressedAt > 150L) {
            pressed = -1;
            owner.requestRepaint();
        }
    }

    public final void paint(Graphics g) {
        Sprite gui = Network.sprites[owner.spriteType];
        int barHeight = gui.frameHeight(21);
        int barWidth = gui.frameWidth(21);
        int top = Config.screenHeight - barHeight;
        gui.frame = 21;
        gui.transform = 0;
        gui.y = top;
        // Frame 21 is tiled across the whole width, so the last tile may run past the right edge.
        for (int x = 0; x < Config.screenWidth; x += barWidth) {
            gui.x = x;
            gui.draw(g);
        }
        if (leftLabel != null) {
            // A pressed label is drawn 1 px right and 1 px down.
            int shift = pressed == 0 ? 1 : 0;
            // This is (barHeight - labelHeight) >> 1, which centres the label vertically in the
            // bar.
            leftLabel.draw(g, Metrics.margins[0] + shift, top + (barHeight - leftLabel.height() >> 1) + shift, 1);
        }
        if (rightLabel != null) {
            int shift = pressed == 1 ? 1 : 0;
            // The right label is right-aligned with the same margin the left label has on the
            // left.
            rightLabel.draw(g, Config.screenWidth - rightLabel.width(0) - Metrics.margins[0] + shift, top + (barHeight - rightLabel.height() >> 1) + shift, 1);
        }
    }
}
