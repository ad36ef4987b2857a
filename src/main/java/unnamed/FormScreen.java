/*
 * Lays its items out top to bottom in content coordinates (y from 0), and does so only when
 * laidOut is false. It paints the visible slice, shifted by scroll, inside a clip below the
 * header. Each update runs in a fixed order: layout if needed, the modal popup, tap routing to an
 * item, the focused item's keys, up/down moves, soft keys, scroll-arrow taps, and finally the
 * items' dirty flags folded into one repaint. A tap is marked by InputState.touchMode 2 and is
 * cleared to 0 once used, so later checks in the same frame skip it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A form: a skinned panel with a title and a column of items (FormItem),
 * scrolled when they do not fit, with soft-key commands and a popup.
 * Up/down move the focus between the items that take it; the focused item
 * gets onActivate() every frame to handle its keys. Item actions, commands
 * and popup answers reach the owner through dispatch(source, id).
 */
public class FormScreen extends Widget {

    // translucent 32x32 tile per skin, shading what lies under a popup
    public static int[][] shadePixels = new int[2][];

    /**
     * MARGIN pads the content at left, right and below the view; GAP follows the header and each
     * item.
     */
    private static final int MARGIN = 8;
    private static final int GAP = 4;

    public Screen font = null;
    // the item that has the focus (null: none)
    public FormItem focused = null;

    private Widget owner = null;
    private Label title = null;
    /**
     * Items in display order; their x and y are relative to the content area, not the screen.
     */
    private Vector items = new Vector();
    /**
     * Pixels of content hidden above the view, kept within 0..contentHeight - viewHeight by
     * scrollTo.
     */
    private int scroll = 0;
    private int contentHeight = 0;
    /**
     * Cleared whenever the title or items change; update and paint then run layout first.
     */
    private boolean laidOut = false;
    private Cursor cursor = null;
    private Popup popup = null;

    public FormScreen(Widget owner, Screen font, int titleId, int x, int y, int width, int height, byte skin) {
        super(x, y, width, height, skin);
        this.owner = owner;
        this.font = font;
        cursor = new Cursor(this);
        if (titleId >= 0) {
            setName(new Label(titleId, font).toString());
        }
        // One shade tile of 32 * 32 = 1024 pixels, all in the skin's shade colour, is built per
        // skin and shared by every form using it; skin must be 0 or 1 to fit shadePixels.
        if (shadePixels[skin] == null) {
            shadePixels[skin] = new int[1024];
            for (int i = 0; i < 1024; i++) {
                shadePixels[skin][i] = Hint.shadeColors[skin];
            }
        }
    }

    public final void setName(String name) {
        title = new Label(name, font);
        // The title is cleared from layout because a longer title can make the header taller.
        title.setWidth(width - (MARGIN << 1));
        laidOut = false;
        requestRepaint();
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setLeft(int textId, int action) {
        // A negative text id leaves that side without a command.
        cursor.setLeft(textId >= 0 ? new Label(textId, font) : null, action);
        requestRepaint();
    }

    public final void setRight(int textId, int action) {
        cursor.setRight(textId >= 0 ? new Label(textId, font) : null, action);
        requestRepaint();
    }

    public final void add(FormItem item) {
        items.addElement(item);
        laidOut = false;
    }

    // a button row
    public final void addItem(int textId, int action) {
        Layout.place(this, textId, action);
    }

    public final void showPopup(byte type, int textId, int yesTextId, int yesId, int noTextId, int noId) {
        if (popup == null) {
            // Built once and reused, as wide as the content area.
            popup = new Popup(this, width - (MARGIN << 1));
        }
        popup.show(type, new Label(textId, font), new Label(yesTextId, font), yesId, new Label(noTextId, font), noId);
        requestRepaint();
    }

    // closes a wait popup once the work is over, and repaints
    public final void reset() {
        if (popup != null) {
            popup.refresh();
        }
        requestRepaint();
    }

    private int headerHeight() {
        // The header is the band sprite's height, or the title's if that is taller, plus GAP.
        int h = Network.sprites[spriteType].frameHeight(10);
        if (title != null && title.height() > h) {
            h = title.height();
        }
        return h + GAP;
    }

    private int viewHeight() {
        // The view ends at the panel bottom or the top of the soft-key bar, whichever is higher,
        // less the header and a bottom MARGIN: y 40, height 300, screen 320 with a 20-pixel bar
        // gives bottom 300, and with a 24-pixel header the view is 300 - 40 - 24 - 8 = 228.
        int bottom = Math.min(y + height, Config.screenHeight - Cursor.getHeight(spriteType));
        return bottom - y - headerHeight() - MARGIN;
    }

    // places the items one under the other, centred in the width
    public final void layout() {
        int contentWidth = width - (MARGIN << 1);
        int top = 0;
        for (int i = 0; i < items.size(); i++) {
            FormItem item = (FormItem) items.elementAt(i);
            item.width = contentWidth;
            // init runs after width is set and before getHeight, so an item can wrap text to the
            // width and report the wrapped height.
            item.init();
            // Narrower items are centred: an item 100 wide in 224 gets x 62.
            item.x = contentWidth - item.getWidth() >> 1;
            item.y = top;
            top += item.getHeight() + GAP;
        }
        contentHeight = top;
        laidOut = true;
        // The focus stays if its item is still in the form, else goes to the first enabled item;
        // with none enabled it stays null.
        if (focused == null || !items.contains(focused)) {
            focused = null;
            for (int i = 0; i < items.size() && focused == null; i++) {
                if (((FormItem) items.elementAt(i)).isEnabled()) {
                    focused = (FormItem) items.elementAt(i);
                }
            }
        }
        // Clamps scroll again, as the content may have shrunk.
        scrollTo(scroll);
        requestRepaint();
    }

    private void scrollTo(int position) {
        // When the content fits the view, max is negative and scroll ends at 0.
        int max = contentHeight - viewHeight();
        scroll = position > max ? max : position;
        if (scroll < 0) {
            scroll = 0;
        }
    }

    // up (-1) or down (1): to the next item that takes the focus if it is
    // near, else scroll the text on by two lines
    private void move(int direction) {
        int step = font.getHeight() << 1;
        // With no focus, indexOf gives -1: going down starts at item 0, going up finds nothing and
        // only scrolls.
        int index = items.indexOf(focused);
        for (int i = index + direction; i >= 0 && i < items.size(); i += direction) {
            FormItem item = (FormItem) items.elementAt(i);
            if (item.isEnabled()) {
                // target is the nearest scroll that shows the whole item; the focus moves only if
                // that takes at most step pixels. With step 24, an item ending 30 below the view
                // is not focused: the view scrolls 24 and the next press focuses it.
                int target = scroll;
                if (item.y < scroll) {
                    target = item.y;
                } else if (item.y + item.getHeight() > scroll + viewHeight()) {
                    target = item.y + item.getHeight() - viewHeight();
                }
                if (Math.abs(target - scroll) <= step) {
                    focused = item;
                    scrollTo(target);
                    requestRepaint();
                    return;
                }
                // Only the nearest enabled item is tried; if it is too far, control falls through
                // to plain scrolling.
                break;
            }
        }
        // Repaints only when the clamped scroll actually changed.
        int old = scroll;
        scrollTo(scroll + direction * step);
        if (scroll != old) {
            requestRepaint();
        }
    }

    public void update() {
        if (!laidOut) {
            layout();
        }
        // An open popup is modal: it takes the whole frame and nothing below runs.
        if (popup != null && !popup.closed) {
            popup.update();
            return;
        }
        int contentX = x + MARGIN;
        int contentY = y + headerHeight();
        // a tap on an item
        if (Config.touchEnabled && InputState.touchMode == 2
                && InputState.touchX >= contentX && InputState.touchX < x + width - MARGIN
                && InputState.touchY >= contentY && InputState.touchY < contentY + viewHeight()) {
            int px = InputState.touchX - contentX;
            // Screen to content coordinates, adding scroll, as contains and handleTouch expect.
            int py = InputState.touchY - contentY + scroll;
            for (int i = 0; i < items.size(); i++) {
                FormItem item = (FormItem) items.elementAt(i);
                // Only the first item under the tap gets it; a disabled item still gets
                // handleTouch but not the focus.
                if (item.contains(px, py)) {
                    if (item.isEnabled() && focused != item) {
                        focused = item;
                        requestRepaint();
                    }
                    item.handleTouch(px, py);
                    break;
                }
            }
        }
        // the focused item takes its keys first
        if (focused != null) {
            focused.onActivate();
        }
        if (InputState.upHeld) {
            InputState.consume();
            move(-1);
        } else if (InputState.downHeld) {
            InputState.consume();
            move(1);
        }
        cursor.update();
        cursor.animate();
        // taps on the scroll arrows
        if (Config.touchEnabled && InputState.touchMode == 2
                && InputState.touchX >= x && InputState.touchX < x + width
                && InputState.touchY >= y && InputState.touchY < contentY + viewHeight() + MARGIN) {
            // A tap still at 2 here is used up anywhere on the panel; only taps on the header or
            // on the margin under the view scroll.
            InputState.touchMode = 0;
            if (InputState.touchY < contentY) {
                move(-1);
            } else if (InputState.touchY >= contentY + viewHeight()) {
                move(1);
            }
        }
        // Polls each item and folds any dirty flag into one repaint request, clearing the flag.
        for (int i = 0; i < items.size(); i++) {
            FormItem item = (FormItem) items.elementAt(i);
            item.markDirty();
            if (item.dirty) {
                item.dirty = false;
                requestRepaint();
            }
        }
    }

    protected void onAction(Object source, int id) {
        // Forwards the source and id unchanged to the owner.
        owner.dispatch(source, id);
    }

    protected void paint(Graphics g) {
        if (!laidOut) {
            layout();
        }
        Sprite gui = Network.sprites[spriteType];
        // The caller's clip is saved because the panel narrows it twice, and it is restored before
        // the soft-key bar.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        // panel: header band, body colour, ornaments
        int bandWidth = gui.frameWidth(10);
        int bandHeight = gui.frameHeight(10);
        gui.frame = 10;
        gui.transform = 0;
        gui.y = y;
        for (int i = 0; i < width; i += bandWidth) {
            gui.x = x + i;
            gui.draw(g);
        }
        g.setColor(Hint.backgroundColors[spriteType]);
        // The body colour fills the panel under the band.
        g.fillRect(x, y + bandHeight, width, height - bandHeight);
        int header = headerHeight();
        if (title != null) {
            title.draw(g, x + MARGIN, y + (header - GAP - title.height() >> 1), 0);
        }
        gui.frame = 11;
        gui.x = x + (width >> 1);
        gui.y = y + header;
        gui.draw(g);
        gui.frame = 12;
        gui.x = x + width - 1;
        gui.y = y + height;
        gui.draw(g);
        // items
        int contentX = x + MARGIN;
        int contentY = y + header;
        int view = viewHeight();
        // Items paint shifted up by scroll; the clip hides whatever lies outside the view.
        g.setClip(contentX, contentY, width - (MARGIN << 1), view);
        for (int i = 0; i < items.size(); i++) {
            FormItem item = (FormItem) items.elementAt(i);
            // Items wholly above or below the view are skipped.
            if (item.y + item.getHeight() > scroll && item.y < scroll + view) {
                item.paint(g, contentX, contentY - scroll);
            }
        }
        g.setClip(x, y, width, height);
        // scroll arrows
        if (scroll > 0) {
            gui.frame = 38;
            gui.x = x + (width >> 1);
            gui.y = contentY;
            gui.draw(g);
        }
        if (scroll + view < contentHeight) {
            gui.frame = 40;
            gui.x = x + (width >> 1);
            gui.y = contentY + view;
            gui.draw(g);
        }
        if (popup != null && !popup.closed) {
            // Integer division with <= adds a spare row and column so sizes not divisible by 32
            // are covered, the clip cutting the rest: width 200 gives columns 0..6, 224 pixels.
            for (int row = 0; row <= height / 32; row++) {
                for (int col = 0; col <= width / 32; col++) {
                    GameCanvas.drawTile(g, shadePixels[spriteType], 0, 32, x + (col << 5), y + (row << 5), 32, 32, true);
                }
            }
        }
        // Restored before the soft-key bar and popup, which draw outside the panel.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        cursor.paint(g);
        if (popup != null && !popup.closed) {
            // The popup paints last, over the shade.
            popup.paint(g);
        }
    }
}
