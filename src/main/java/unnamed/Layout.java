/*
 * Draws and drives a single-button row of a FormScreen. The row is a bar made of skin frames with
 * a centred caption, and its width follows the caption. Fire while focused, or a tap, hands the
 * row's action to the form's dispatch. paintBar and barHeight are static so other items, such as
 * text fields, can draw the same bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A button row of a form: fire or a tap sends its action to the form.
 */
public final class Layout extends FormItem {

    /**
     * Sent unchanged to screen.dispatch; this row never checks it for -1.
     */
    private int action = -1;

    private Layout(FormScreen screen, int textId, int action) {
        super(screen, new Label(textId, screen.font));
        this.action = action;
    }

    public static void place(FormScreen screen, int textId, int action) {
        screen.add(new Layout(screen, textId, action));
    }

    // a list-style bar of the given inner width, centred at left + w/2,
    // vertically centred on centerY; highlighted when on
    static void paintBar(Graphics g, byte skin, int left, int innerWidth, int centerY, boolean on) {
        Sprite gui = Network.sprites[skin];
        int blockWidth = gui.frameWidth(16);
        // The skin sprite in Network.sprites is shared, so every property used here is set before
        // drawing.
        gui.transform = 0;
        gui.y = centerY;
        gui.frame = on ? 17 : 15;
        gui.x = left - 1;
        gui.draw(g);
        gui.frame = on ? 18 : 16;
        // Blocks are tiled while a whole one still fits. The last block is then placed flush with
        // the right end and may overlap the one before it. For innerWidth 50 and blockWidth 16,
        // blocks go at 0, 16 and 32, and the final one at 34.
        for (int i = 0; i < innerWidth - blockWidth; i += blockWidth) {
            gui.x = left + i;
            gui.draw(g);
        }
        gui.x = left + innerWidth - blockWidth;
        gui.draw(g);
        gui.frame = on ? 17 : 15;
        gui.transform = 2;
        gui.x = left + innerWidth;
        gui.draw(g);
        // Put back to 0 so later users of the shared sprite don't draw it mirrored by this cap's
        // transform.
        gui.transform = 0;
    }

    static int barHeight(byte skin) {
        return Network.sprites[skin].frameHeight(16);
    }

    int getWidth() {
        int w = caption.width(0);
        // Adds a quarter of the caption width as padding, plus both end caps, capped at the form
        // width. For an 80-pixel caption with 6-pixel caps: 80 + 20 + 12 = 112.
        w += w >> 2;
        int capWidth = Network.sprites[screen.spriteType].frameWidth(15);
        return Math.min(width, w + (capWidth << 1));
    }

    int getHeight() {
        return Math.max(barHeight(screen.spriteType), caption.height());
    }

    void paint(Graphics g, int originX, int originY) {
        int capWidth = Network.sprites[screen.spriteType].frameWidth(15);
        int inner = getWidth() - (capWidth << 1);
        int left = originX + x + capWidth;
        int h = getHeight();
        paintBar(g, screen.spriteType, left, inner, originY + y + (h >> 1), screen.focused == this);
        // The caption is centred within the span between the caps, not the full row.
        caption.draw(g, left + (inner - caption.width(0) >> 1), originY + y + (h - caption.height() >> 1), 1);
    }

    boolean isEnabled() {
        return true;
    }

    void onActivate() {
        if (InputState.fire) {
            InputState.consume();
            screen.dispatch(this, action);
        }
    }

    void handleTouch(int px, int py) {
        // Only touchMode 2 triggers the action. Setting it to 0 stops the same touch from being
        // handled again.
        if (InputState.touchMode == 2) {
            InputState.touchMode = 0;
            screen.dispatch(this, action);
        }
    }
}
