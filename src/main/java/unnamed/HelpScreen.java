/*
 * Shows the pages of Hint.helpPages in one FormScreen that holds a page selector and a text box.
 * initGame must run before update or paint, since both use the screen it builds; onAction then
 * swaps the text box's text when the selector changes and sets finished on Back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The help: one page of text at a time (Hint.helpPages), turned with
 * left/right, scrolled with up/down; Back sets finished.
 */
public final class HelpScreen extends Widget {

    /**
     * Action ids sent by the screen's controls to onAction.
     */
    private static final int ACTION_BACK = 0;
    private static final int ACTION_PAGE = 1;

    private FormScreen screen = null;
    /**
     * Exists only when there is more than one page.
     */
    private ChoiceList pages = null;
    private TextBox page = null;

    public HelpScreen(int x, int y, int width, int height, byte skin) {
        super(x, y, width, height, skin);
    }

    // opens the help on its first page
    public final void initGame() {
        // The box is capped at 200 wide and then centred. Example: width 240 gives 208, capped to
        // 200, starting 20 from x.
        int w = width - 32;
        int left = x + 16;
        if (w > 200) {
            w = 200;
            left = x + (width - w >> 1);
        }
        // The cursor's height is kept free below; above 280 the height is capped and the box
        // centred in the rest.
        int h = height - Cursor.getHeight(spriteType) - 32;
        int top = y + 16;
        if (h > 280) {
            h = 280;
            top = y + (height - Cursor.getHeight(spriteType) - h >> 1);
        }
        screen = new FormScreen(this, Network.font, Hint.helpLabel, left, top, w, h, spriteType);
        screen.setRight(Hint.back, ACTION_BACK);
        // With one page no selector is built, and no page action can come.
        if (Hint.helpPages.length > 1) {
            String[] names = new String[Hint.helpPages.length];
            for (int i = 0; i < names.length; i++) {
                // Names read "1/3", "2/3" and so on.
                names[i] = (i + 1) + "/" + names.length;
            }
            pages = ChoiceList.create(screen, null, names, 0, ACTION_PAGE);
        }
        page = TextBox.attach(screen, Hint.helpPages[0], RatingClient.medalSprite, 1);
        finished = false;
        requestRepaint();
    }

    public final void update() {
        screen.update();
        // The screen's repaint request is passed on to this widget.
        if (screen.repaintRequested()) {
            requestRepaint();
        }
    }

    protected final void paint(Graphics g) {
        screen.render(g);
    }

    protected final void onAction(Object source, int action) {
        if (action == ACTION_BACK) {
            finished = true;
        } else if (action == ACTION_PAGE) {
            // The text box takes the page of the selector's index.
            page.setText(new Label(Hint.helpPages[pages.selectedIndex], Network.font).toString());
        }
    }
}
