/*
 * Displays a vertical menu of text labels, each tied to an integer id, and reports the chosen id
 * to a parent widget. addItem appends labels and adds visible rows while they fit the height.
 * update sends input first to an open popup, then to the cursor, touch hit tests and held up/down
 * keys. paint draws the frame, arrows and visible rows, then shades the panel and draws the popup
 * over it. selected, firstVisible and visibleCount are shared by update, the scroll methods and
 * paint; lastScrollTime paces scrolling and the pressed-arrow frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListPanel extends Widget {

    /**
     * Receives every action this panel dispatches, both touched items and actions passed through
     * dispatch.
     */
    private Widget parent = null;
    private Screen font = null;
    /**
     * items and itemIds are parallel arrays; only the first itemCount slots are filled, and the
     * same index selects a label and its id.
     */
    private Label[] items = null;
    private int[] itemIds = null;
    private int itemCount = 0;
    /**
     * Rows shown at once; addItem raises it by at most one per call, so it never exceeds
     * itemCount.
     */
    private int visibleCount = 0;
    /**
     * Index of the item in the top row; the scroll methods keep it between 0 and itemCount -
     * visibleCount, so paint never reads past the last item.
     */
    private int firstVisible = 0;
    private int selected = 0;
    private Cursor cursor = null;
    private Label highlight = null;
    /**
     * Time of the last accepted scroll step; the scroll methods allow one step per 250 ms and
     * update clears the pressed arrows 125 ms after it.
     */
    private long lastScrollTime = 0;
    /**
     * Set by a scroll step so paint shows the pressed arrow frame until update clears it.
     */
    private boolean scrollingUp = false;
    private boolean scrollingDown = false;
    /**
     * Created by the first showPopup call and reused afterwards; while it is not closed it takes
     * all input.
     */
    private Popup popup = null;

    public ListPanel(Widget parent, Screen font, int x, int y, int width, int height, byte skin) {
        super(x, y, width, height, skin);

        this.parent = parent;
        this.font = font;
        items = new Label[10];
        itemIds = new int[10];
        cursor = new Cursor(this);
        // The same highlight label goes to the cursor on every selection change, paired with the
        // selected item's id.
        highlight = new Label(Hint.selectButton, this.font);

        // adjust size if it wouldn't fit on the screen
        int availableHeight = Config.screenHeight - this.y - Cursor.getHeight(skin);
        if (this.height > availableHeight) {
            this.height = availableHeight;
        }

        // initialize translucent background buffer if necessary
        if (FormScreen.shadePixels[skin] == null) {
            FormScreen.shadePixels[skin] = new int[1024]; // 1024 ints --> 32x32 pixels
            int i = 1024;
            while (--i >= 0) {
                FormScreen.shadePixels[skin][i] = Hint.shadeColors[skin];
            }
        }
    }

    /**
     * Appends a label built from labelIndex together with id; the id is stored as given, with no
     * duplicate check.
     */
    public final void addItem(int labelIndex, int id) {
        // expand backing arrays if necessary
        if (itemCount == items.length) {
            int newSize = items.length + 10;
            Label[] newLabels = new Label[newSize];
            int[] newIds = new int[newSize];
            if (newLabels.length > items.length) {
                System.arraycopy(items, 0, newLabels, 0, items.length);
                System.arraycopy(itemIds, 0, newIds, 0, itemIds.length);
            } else {
                System.arraycopy(items, 0, newLabels, 0, newLabels.length);
                System.arraycopy(itemIds, 0, newIds, 0, newIds.length);
            }
            items = newLabels;
            itemIds = newIds;
        }
        // add label to backing arrays
        items[itemCount] = new Label(labelIndex, font);
        // Each label gets the panel's full width.
        items[itemCount].setWidth(width);
        // associate unique id
        itemIds[itemCount] = id;
        itemCount++;
        // set initial cursor position
        if (itemCount == 1) {
            cursor.setLeft(highlight, id);
        }
        // update number of visible lines
        int rowHeight = Network.sprites[spriteType].frameHeight(16);
        // Adds a row only while visibleCount + 3 rows fit in the height minus four border heights
        // and two rows: with rowHeight 20, border 5 and height 200 the limit is 140, so rows stop
        // at 5.
        if ((visibleCount + 2) * rowHeight + rowHeight <= height - (Network.sprites[spriteType].frameHeight(11) << 2) - (rowHeight << 1)) {
            visibleCount++;
        }
    }

    /**
     * Sets the cursor's second label, built with the same font, and its id.
     */
    public final void setRight(int labelIndex, int id) {
        cursor.setRight(new Label(labelIndex, font), id);
    }

    /**
     * Runs one input step; an open popup gets the step alone and nothing else here runs.
     */
    public final void update() {
        // an open popup takes all input
        if (popup != null) {
            if (!popup.closed) {
                popup.update();
                return;
            }
        }
        // Cursor update and animation run every step, before input moves the selection.
        cursor.update();
        cursor.animate();
        int i;
        // touch input
        if (Config.touchEnabled && InputState.touchMode == 2) {
            // check if we hit something (the up arrow, an item, or the down arrow)
            int panelWidth = maxItemWidth();
            int itemBlockWidth = Network.sprites[spriteType].frameWidth(16);
            int panelX = x + ((width - panelWidth - (itemBlockWidth << 1)) >> 1);
            if (InputState.touchX >= panelX && InputState.touchX <= panelX + panelWidth + (itemBlockWidth << 1)) {
                int rowHeight = Network.sprites[spriteType].frameHeight(16);
                int borderHeight = Network.sprites[spriteType].frameHeight(11);
                // Since >> binds looser than -, the whole leftover height is halved, centering
                // visibleCount + 2 bands (up arrow, rows, down arrow) below three border heights.
                int panelY = y + borderHeight * 3 + (height - (borderHeight << 2) - (visibleCount + 2) * rowHeight >> 1);
                int relY = InputState.touchY - panelY;
                // Band 0, from panelY to one row height below, is the up arrow; any other offset
                // is moved down one row and tested against each visible row in turn.
                if (relY < 0 || relY > rowHeight) {
                    relY -= rowHeight;
                    i = 0;
                    // Trace with rowHeight 20: relY 50 becomes 30, misses row 0, drops to 10, then
                    // hits row 1, selecting firstVisible + 1. A touch above panelY stays negative
                    // and hits nothing.
                    while (i < visibleCount) {
                        if (relY >= 0 && relY <= rowHeight) {
                            // item was touched
                            selected = firstVisible + i;
                            cursor.setLeft(highlight, itemIds[selected]);
                            // A touched item is selected and dispatched at once, while key
                            // scrolling only moves the selection.
                            parent.dispatch(this, itemIds[selected]);
                            break;
                        }
                        relY -= rowHeight;
                        // down arrow was touched
                        if (i == visibleCount - 1 && relY >= 0 && relY <= rowHeight) {
                            scrollDown();
                        }
                        i++;
                    }
                } else {
                    scrollUp();
                }
            }
            // a touch inside the list is consumed here
            if (InputState.touchX >= x && InputState.touchX <= x + width && InputState.touchY >= y && InputState.touchY <= y + height) {
                // Clearing touchMode keeps the same touch from being handled again on the next
                // step.
                InputState.touchMode = 0;
            }
        }
        // handle button inputs
        if (InputState.upHeld) {
            scrollUp();
        } else if (InputState.downHeld) {
            scrollDown();
        }
        // clear up or down?
        if ((scrollingUp || scrollingDown) && Network.currentTime - lastScrollTime > 125L) {
            scrollingUp = false;
            scrollingDown = false;
            requestRepaint();
        }
    }

    /**
     * Widest label plus a quarter: a widest width of 80 gives 100, and an empty list gives 0. Row,
     * hit-area and popup widths all use it.
     */
    private int maxItemWidth() {
        int maxWidth = 0;
        for (int i = 0; i < itemCount; i++) {
            if (items[i].width(0) > maxWidth) {
                maxWidth = items[i].width(0);
            }
        }
        return maxWidth + (maxWidth >> 2);
    }

    private void scrollUp() {
        // Ignores calls within 250 ms of the previous step.
        if (Network.currentTime - lastScrollTime > 250L) {
            lastScrollTime = Network.currentTime;
            // Moving up from item 0 jumps to the last item and shows the final page. Otherwise the
            // page moves up only when the new selection lies above the last page: 8 items, 5
            // visible, selected 3 at the top (firstVisible 3) moves to 2 and firstVisible becomes
            // 2.
            if (--selected < 0) {
                // wrap to bottom of list
                selected = itemCount - 1;
                firstVisible = itemCount - visibleCount;
            } else if (firstVisible > 0 && selected < itemCount - visibleCount) {
                // scroll items on screen up
                firstVisible--;
            }
            // redraw
            scrollingUp = true;
            // The cursor follows the new selection; no item is dispatched.
            cursor.setLeft(highlight, itemIds[selected]);
            requestRepaint();
        }
    }

    private void scrollDown() {
        if (Network.currentTime - lastScrollTime > 250L) {
            lastScrollTime = Network.currentTime;
            // Stepping past the last item wraps to the top. Otherwise the page moves down once the
            // selection reaches visibleCount and a later page exists: 8 items, 5 visible, selected
            // 4 to 5 moves firstVisible from 0 to 1.
            if (++selected >= itemCount) {
                // wrap to top of list
                selected = 0;
                firstVisible = 0;
            } else if (selected >= visibleCount && firstVisible < itemCount - visibleCount) {
                // scroll items on screen down
                firstVisible++;
            }
            // redraw
            scrollingDown = true;
            cursor.setLeft(highlight, itemIds[selected]);
            requestRepaint();
        }
    }

    /**
     * The popup width is set to five thirds of maxItemWidth when the popup is first created, and
     * items added later do not resize it; labels here come from label indices.
     */
    public final void showPopup(byte type, int textLabelIndex, int yesLabelIndex, int yesId, int noLabelIndex, int noId) {
        if (popup == null) {
            popup = new Popup(this, maxItemWidth() * 5 / 3); // use max item width for popup width
        }
        popup.show(type, new Label(textLabelIndex, font), new Label(yesLabelIndex, font), yesId, new Label(noLabelIndex, font), noId);
        requestRepaint();
    }

    /**
     * Same as the other overload, with the popup text and button labels given as strings.
     */
    public final void showPopup(byte type, String text, String yesLabel, int yesId, String noLabel, int noId) {
        if (popup == null) {
            popup = new Popup(this, maxItemWidth() * 5 / 3); // use max item width for popup width
        }
        popup.show(type, new Label(text, font), new Label(yesLabel, font), yesId, new Label(noLabel, font), noId);
        requestRepaint();
    }

    /**
     * Marks the popup inactive without closing it; no repaint is requested.
     */
    public final void showList() {
        if (popup != null) {
            popup.active = false;
        }
    }

    /**
     * Refreshes and repaints an existing popup; does nothing if none was ever shown.
     */
    public final void reset() {
        if (popup != null) {
            popup.refresh();
            requestRepaint();
        }
    }

    /**
     * Passes an action reported to this panel on to the parent unchanged.
     */
    public final void dispatch(Object ref, int action) {
        parent.dispatch(ref, action);
    }

    /**
     * Draws in layers: the cursor first; then, clipped to the panel bounds, the backdrop, frame,
     * arrows and rows; then, with the caller's clip restored, the shade and the popup.
     */
    protected final void paint(Graphics gfx) {
        // draw the highlight behind the label
        cursor.paint(gfx);
        int clipX = gfx.getClipX();
        int clipY = gfx.getClipY();
        int clipWidth = gfx.getClipWidth();
        int clipHeight = gfx.getClipHeight();
        gfx.setClip(x, y, width, height);
        // draw backdrop
        Network.sprites[spriteType].frame = 10;
        Network.sprites[spriteType].transform = 0; // no flip
        Network.sprites[spriteType].y = 0; // y of zero
        int barWidth = Network.sprites[spriteType].frameWidth(10);
        // Bars tile from the left and the last one is aligned to the right edge, so the row ends
        // at x + width: width 100 and bar 30 draw at 0, 30, 60 and 70.
        int barCount = width / barWidth + 1;
        for (int i = 0; i < barCount - 1; i++) {
            Network.sprites[spriteType].x = x + barWidth * i; // x
            Network.sprites[spriteType].draw(gfx);
        }
        Network.sprites[spriteType].x = x + width - barWidth; // x
        Network.sprites[spriteType].draw(gfx);
        gfx.setColor(Hint.backgroundColors[spriteType]);
        // The background fill covers everything below the bar's height.
        int startY = Network.sprites[spriteType].frameHeight(10);
        gfx.fillRect(x, y + startY, width, height - startY);
        int borderHeight = Network.sprites[spriteType].frameHeight(11);
        // Decoration frames 11 and 12 are drawn only when the sprite has a nonzero size for them.
        if (borderHeight != 0) {
            Network.sprites[spriteType].frame = 11;
            Network.sprites[spriteType].x = x + (width >> 1); // x
            Network.sprites[spriteType].y = y + borderHeight; // y
            Network.sprites[spriteType].draw(gfx);
        }
        if (Network.sprites[spriteType].frameWidth(12) != 0) {
            Network.sprites[spriteType].frame = 12;
            Network.sprites[spriteType].x = x + width - 1; // x
            Network.sprites[spriteType].y = y + height; // y
            Network.sprites[spriteType].draw(gfx);
        }
        // get dimensions
        int itemBlockWidth = Network.sprites[spriteType].frameWidth(16);
        int rowHeight = Network.sprites[spriteType].frameHeight(16);
        // Rows start three border heights down, plus half the height left after four borders and
        // visibleCount rows, since >> applies to the whole difference.
        startY = borderHeight * 3 + (height - (borderHeight << 2) - visibleCount * rowHeight >> 1);
        int panelWidth = maxItemWidth();
        int panelX = x + ((width - panelWidth) >> 1);
        int blockWidth = Network.sprites[spriteType].frameWidth(14);
        // Caps tile like the backdrop: barRepeatCount - 1 blocks from panelX, then one flush with
        // the right end.
        int barRepeatCount = panelWidth / blockWidth + 1;
        // scrollbar top left corner piece
        Network.sprites[spriteType].frame = 13;
        Network.sprites[spriteType].transform = 0; // no flip
        Network.sprites[spriteType].x = panelX - 1; // x
        // Corner pieces start one pixel left of the row block.
        Network.sprites[spriteType].y = y + startY - 1; // y
        Network.sprites[spriteType].draw(gfx);
        // scrollbar top "cap"
        Network.sprites[spriteType].frame = 14;
        for (int i = 0; i < barRepeatCount - 1; i++) {
            Network.sprites[spriteType].x = panelX + i * blockWidth; // x
            Network.sprites[spriteType].draw(gfx);
        }
        Network.sprites[spriteType].x = panelX + panelWidth - blockWidth; // x
        Network.sprites[spriteType].draw(gfx);
        // scrollbar top right corner piece
        Network.sprites[spriteType].frame = 13;
        Network.sprites[spriteType].transform = 2; // flip X
        Network.sprites[spriteType].x = panelX + panelWidth; // x
        Network.sprites[spriteType].draw(gfx);
        // draw up arrow
        if (scrollingUp) {
            Network.sprites[spriteType].frame = 39;
        } else {
            Network.sprites[spriteType].frame = 38;
        }
        Network.sprites[spriteType].transform = 0; // no flip
        // The up arrow keeps the y of the top cap and is centered horizontally in the panel.
        Network.sprites[spriteType].x = x + (width >> 1); // x
        Network.sprites[spriteType].draw(gfx);
        // scrollbar bottom left corner piece
        blockWidth = Network.sprites[spriteType].frameWidth(20);
        barRepeatCount = panelWidth / blockWidth + 1;
        Network.sprites[spriteType].frame = 19;
        Network.sprites[spriteType].transform = 0; // no flip
        Network.sprites[spriteType].x = panelX - 1; // x
        // The bottom pieces sit directly below the last visible row.
        Network.sprites[spriteType].y = y + startY + rowHeight * visibleCount; // y
        Network.sprites[spriteType].draw(gfx);
        // scrollbar bottom "cap"
        Network.sprites[spriteType].frame = 20;
        for (int i = 0; i < barRepeatCount - 1; i++) {
            Network.sprites[spriteType].x = panelX + i * blockWidth; // x
            Network.sprites[spriteType].draw(gfx);
        }
        Network.sprites[spriteType].x = panelX + panelWidth - blockWidth; // x
        Network.sprites[spriteType].draw(gfx);
        // scrollbar bottom right corner piece
        Network.sprites[spriteType].frame = 19;
        Network.sprites[spriteType].transform = 2; // flip X
        Network.sprites[spriteType].x = panelX + panelWidth; // x
        Network.sprites[spriteType].draw(gfx);
        // draw down arrow
        if (scrollingDown) {
            Network.sprites[spriteType].frame = 41;
        } else {
            Network.sprites[spriteType].frame = 40;
        }
        Network.sprites[spriteType].transform = 0; // no flip
        // The down arrow keeps the bottom cap's y.
        Network.sprites[spriteType].x = x + (width >> 1); // x
        Network.sprites[spriteType].draw(gfx);
        // draw visible items
        int barLength = panelWidth / itemBlockWidth;
        if (panelWidth % itemBlockWidth != 0) {
            ++barLength;
        }
        // Paints visibleCount rows from firstVisible; the selected row uses the highlight frames
        // only while no popup is showing.
        for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
            // left endcap
            if (i == selected && (popup == null || popup.closed)) {
                // current selection
                Network.sprites[spriteType].frame = 17;
            } else {
                Network.sprites[spriteType].frame = 15;
            }
            Network.sprites[spriteType].transform = 0; // no flip
            Network.sprites[spriteType].x = panelX - 1; // x
            // The sprite y is the row's vertical middle, while the label below gets the row top
            // plus half the spare height.
            Network.sprites[spriteType].y = y + startY + (i - firstVisible) * rowHeight + (rowHeight >> 1); // y
            Network.sprites[spriteType].draw(gfx);
            // intermediate blocks
            if (i == selected && (popup == null || popup.closed)) {
                Network.sprites[spriteType].frame = 18;
            } else {
                Network.sprites[spriteType].frame = 16;
            }
            for (int block = 0; block < barLength - 1; block++) {
                Network.sprites[spriteType].x = panelX + block * itemBlockWidth; // x
                Network.sprites[spriteType].draw(gfx);
            }
            Network.sprites[spriteType].x = panelX + panelWidth - itemBlockWidth; // x
            Network.sprites[spriteType].draw(gfx);
            // right endcap
            if (i == selected && (popup == null || popup.closed)) {
                Network.sprites[spriteType].frame = 17;
            } else {
                Network.sprites[spriteType].frame = 15;
            }
            Network.sprites[spriteType].transform = 2; // flip x
            Network.sprites[spriteType].x = panelX + panelWidth; // x
            Network.sprites[spriteType].draw(gfx);
            // item label text
            items[i].draw(gfx, x, y + startY + (i - firstVisible) * rowHeight + (rowHeight - items[i].height() >> 1), 0, 0, 0);
        }
        // Restored before the popup, so the shade and popup draw under the caller's clip.
        gfx.setClip(clipX, clipY, clipWidth, clipHeight);
        // draw popup
        if (popup != null) {
            if (!popup.closed) {
                // Covers the panel with 32-pixel shade tiles, one extra per axis for the
                // remainder: width 100 gives columns at 0, 32, 64 and 96.
                int row = height / 32 + 1;
                while (--row >= 0) {
                    int col = width / 32 + 1;
                    while (--col >= 0) {
                        GameCanvas.drawTile(gfx, FormScreen.shadePixels[spriteType], 0, 32, x + (col << 5), y + (row << 5), 32, 32, true);
                    }
                }
                // The popup is drawn last, above the shade.
                popup.paint(gfx);
            }
        }
    }
}
