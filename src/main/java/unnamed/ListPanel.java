package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListPanel extends Widget {

    private Widget parent = null;
    private Screen screen = null;
    private Label[] items = null;
    private int[] itemIds = null;
    private int itemCount = 0;
    private int visibleCount = 0;
    private int firstVisible = 0;
    private int selected = 0;
    private Cursor cursor = null;
    private Label highlight = null;
    private long lastScrollTime = 0;
    private boolean scrollingUp = false;
    private boolean scrollingDown = false;
    private Popup popup = null;

    public ListPanel(Widget parent, Screen screen, int x, int y, int width, int height, byte gxType) {
        super(x, y, width, height, gxType);

        this.parent = parent;
        this.screen = screen;
        items = new Label[10];
        itemIds = new int[10];
        cursor = new Cursor(this);
        highlight = new Label(Style.highlightLabel, this.screen);

        // adjust size if it wouldn't fit on the screen
        int availableHeight = Device.screenHeight - this.y - Cursor.reservedHeight(gxType);
        if (this.height > availableHeight) {
            this.height = availableHeight;
        }

        // initialize translucent background buffer if necessary
        if (Screen2.shadePixels[gxType] == null) {
            Screen2.shadePixels[gxType] = new int[1024]; // 1024 ints --> 32x32 pixels
            int i = 1024;
            while (--i >= 0) {
                Screen2.shadePixels[gxType][i] = Style.shadeColors[gxType];
            }
        }
    }

    public final void addItem(int labelIndex, int id) {
        // expand backing arrays if necessary
        if (itemCount == items.length) {
            int newSize = items.length + 10;
            ListPanel self = this;
            Label[] newLabels = new Label[newSize];
            int[] newIds = new int[newSize];
            if (newLabels.length > self.items.length) {
                System.arraycopy(self.items, 0, newLabels, 0, self.items.length);
                System.arraycopy(self.itemIds, 0, newIds, 0, self.itemIds.length);
            } else {
                System.arraycopy(self.items, 0, newLabels, 0, newLabels.length);
                System.arraycopy(self.itemIds, 0, newIds, 0, newIds.length);
            }
            self.items = newLabels;
            self.itemIds = newIds;
        }
        // add label to backing arrays
        items[itemCount] = new Label(labelIndex, screen);
        items[itemCount].setWidth(width);
        // associate unique id
        itemIds[itemCount] = id;
        itemCount++;
        // set initial cursor position
        if (itemCount == 1) {
            cursor.moveTo(highlight, id);
        }
        // update number of visible lines
        int testHeight = Engine.skins[index].frameHeight(16);
        if ((visibleCount + 2) * testHeight + testHeight <= height - (Engine.skins[index].frameHeight(11) << 2) - (testHeight << 1)) {
            visibleCount++;
        }
    }

    public final void insertItem(int labelIndex, int id) {
        cursor.addTarget(new Label(labelIndex, screen), id);
    }

    public final void update() {
        // an open popup takes all input
        if (popup != null) {
            Popup currentPopup = popup;
            if (!currentPopup.closed) {
                popup.update();
                return;
            }
        }
        cursor.update();
        cursor.animate();
        int i;
        // touch input
        ListPanel self = this;
        if (Device.touchEnabled && InputState.touchMode == 2) {
            // check if we hit something (the up arrow, an item, or the down arrow)
            int panelWidth = self.maxItemHeight();
            int wIndex = Engine.skins[self.index].frameWidth(16);
            int panelX = self.x + ((self.width - panelWidth - (wIndex << 1)) >> 1);
            if (InputState.touchX >= panelX && InputState.touchX <= panelX + panelWidth + (wIndex << 1)) {
                int rowHeight = Engine.skins[self.index].frameHeight(16);
                int borderHeight = Engine.skins[self.index].frameHeight(11);
                int panelY = self.y + borderHeight * 3 + (self.height - (borderHeight << 2) - (self.visibleCount + 2) * rowHeight >> 1);
                int relY;
                if ((relY = InputState.touchY - panelY) < 0 || relY > rowHeight) {
                    relY -= rowHeight;
                    i = 0;
                    while (i < self.visibleCount) {
                        if (relY >= 0 && relY <= rowHeight) {
                            // item was touched
                            self.selected = self.firstVisible + i;
                            self.cursor.moveTo(self.highlight, self.itemIds[self.selected]);
                            self.parent.dispatch(self, self.itemIds[self.selected]);
                            break;
                        }
                        relY -= rowHeight;
                        // down arrow was touched
                        if (i == self.visibleCount - 1 && relY >= 0 && relY <= rowHeight) {
                            self.scrollDown();
                        }
                        i++;
                    }
                } else {
                    self.scrollUp();
                }
            }
            // a touch inside the list is consumed here
            if (InputState.touchX >= self.x && InputState.touchX <= self.x + self.width && InputState.touchY >= self.y && InputState.touchY <= self.y + self.height) {
                InputState.touchMode = 0;
            }
        }
        // handle button inputs
        if (InputState.upHeld) {
            scrollUp();
        } else if (InputState.leftHeld) {
            scrollDown();
        }
        // clear up or down?
        if ((scrollingUp || scrollingDown) && Engine.frameTime - lastScrollTime > 125L) {
            scrollingUp = false;
            scrollingDown = false;
            invalidate();
        }
    }

    private int maxItemHeight() {
        int maxHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            if (items[i].getWidth(0) > maxHeight) {
                maxHeight = items[i].getWidth(0);
            }
        }
        return maxHeight += maxHeight >> 2;
    }

    private void scrollUp() {
        if (Engine.frameTime - lastScrollTime > 250L) {
            lastScrollTime = Engine.frameTime;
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
            cursor.moveTo(highlight, itemIds[selected]);
            invalidate();
        }
    }

    private void scrollDown() {
        if (Engine.frameTime - lastScrollTime > 250L) {
            lastScrollTime = Engine.frameTime;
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
            cursor.moveTo(highlight, itemIds[selected]);
            invalidate();
        }
    }

    public final void showPopup(byte type, int titleLabelIndex, int textLabelIndex, int yesId, int noLabelIndex, int noId) {
        if (popup == null) {
            popup = new Popup(this, maxItemHeight() * 5 / 3); // use max item height for popup width
        }
        popup.show(type, new Label(titleLabelIndex, screen), new Label(textLabelIndex, screen), yesId, new Label(noLabelIndex, screen), noId);
        invalidate();
    }

    public final void showPopup(byte type, String title, String text, int yesId, String noLabel, int noId) {
        if (popup == null) {
            popup = new Popup(this, maxItemHeight() * 5 / 3); // use max item height for popup width
        }
        popup.show((byte) 0, new Label(title, screen), new Label(text, screen), yesId, new Label(noLabel, screen), 11);
        invalidate();
    }

    public final void dismissPopup() {
        Popup currentPopup = popup;
        currentPopup.active = false;
    }

    public final void refreshPopup() {
        if (popup != null) {
            popup.refresh();
            invalidate();
        }
    }

    public final void dispatch(Object ref, int action) {
        parent.dispatch(ref, action);
    }

    protected final void paint(Graphics gfx) {
        // draw the highlight behind the label
        cursor.paint(gfx);
        int clipX = gfx.getClipX();
        int clipY = gfx.getClipY();
        int clipWidth = gfx.getClipWidth();
        int clipHeight = gfx.getClipHeight();
        gfx.setClip(x, y, width, height);
        // draw backdrop
        Engine.skins[index].frame = 10;
        Engine.skins[index].transform = 0; // no flip
        Engine.skins[index].y = 0; // y of zero
        int barHeight = Engine.skins[index].frameWidth(10);
        int barCount = width / barHeight + 1;
        for (int i = 0; i < barCount - 1; i++) {
            Engine.skins[index].x = x + barHeight * i; // x
            Engine.skins[index].paint(gfx);
        }
        Engine.skins[index].x = x + width - barHeight; // x
        Engine.skins[index].paint(gfx);
        gfx.setColor(Style.backgroundColors[index]);
        int startY = Engine.skins[index].frameHeight(10);
        gfx.fillRect(x, y + startY, width, height - startY);
        int borderHeight;
        if ((borderHeight = Engine.skins[index].frameHeight(11)) != 0) {
            borderHeight = Engine.skins[index].frameHeight(11);
            Engine.skins[index].frame = 11;
            Engine.skins[index].x = x + (width >> 1); // x
            Engine.skins[index].y = y + borderHeight; // y
            Engine.skins[index].paint(gfx);
        }
        if (Engine.skins[index].frameWidth(12) != 0) {
            Engine.skins[index].frame = 12;
            Engine.skins[index].x = x + width - 1; // x
            Engine.skins[index].y = y + height; // y
            Engine.skins[index].paint(gfx);
        }
        // get dimensions
        int itemBlockWidth = Engine.skins[index].frameWidth(16);
        int rowHeight = Engine.skins[index].frameHeight(16);
        startY = borderHeight * 3 + (height - (borderHeight << 2) - visibleCount * rowHeight >> 1);
        int panelWidth = maxItemHeight();
        int panelX = x + ((width - panelWidth) >> 1);
        int blockWidth = Engine.skins[index].frameWidth(14);
        int barRepeatCount = panelWidth / blockWidth + 1;
        // scrollbar top left corner piece
        Engine.skins[index].frame = 13;
        Engine.skins[index].transform = 0; // no flip
        Engine.skins[index].x = panelX - 1; // x
        Engine.skins[index].y = y + startY - 1; // y
        Engine.skins[index].paint(gfx);
        // scrollbar top "cap"
        Engine.skins[index].frame = 14;
        for (int i = 0; i < barRepeatCount - 1; i++) {
            Engine.skins[index].x = panelX + i * blockWidth; // x
            Engine.skins[index].paint(gfx);
        }
        Engine.skins[index].x = panelX + panelWidth - blockWidth; // x
        Engine.skins[index].paint(gfx);
        // scrollbar top right corner piece
        Engine.skins[index].frame = 13;
        Engine.skins[index].transform = 2; // flip X
        Engine.skins[index].x = panelX + panelWidth; // x
        Engine.skins[index].paint(gfx);
        // draw up arrow
        if (scrollingUp) {
            Engine.skins[index].frame = 39;
        } else {
            Engine.skins[index].frame = 38;
        }
        Engine.skins[index].transform = 0; // no flip
        Engine.skins[index].x = x + (width >> 1); // x
        Engine.skins[index].paint(gfx);
        // scrollbar bottom left corner piece
        blockWidth = Engine.skins[index].frameWidth(20);
        barRepeatCount = panelWidth / blockWidth + 1;
        Engine.skins[index].frame = 19;
        Engine.skins[index].transform = 0; // no flip
        Engine.skins[index].x = panelX - 1; // x
        Engine.skins[index].y = y + startY + rowHeight * visibleCount; // y
        Engine.skins[index].paint(gfx);
        // scrollbar bottom "cap"
        Engine.skins[index].frame = 20;
        for (int i = 0; i < barRepeatCount - 1; i++) {
            Engine.skins[index].x = panelX + i * blockWidth; // x
            Engine.skins[index].paint(gfx);
        }
        Engine.skins[index].x = panelX + panelWidth - blockWidth; // x
        Engine.skins[index].paint(gfx);
        // scrollbar bottom right corner piece
        Engine.skins[index].frame = 19;
        Engine.skins[index].transform = 2; // flip X
        Engine.skins[index].x = panelX + panelWidth; // x
        Engine.skins[index].paint(gfx);
        // draw down arrow
        if (scrollingDown) {
            Engine.skins[index].frame = 41;
        } else {
            Engine.skins[index].frame = 40;
        }
        Engine.skins[index].transform = 0; // no flip
        Engine.skins[index].x = x + (width >> 1); // x
        Engine.skins[index].paint(gfx);
        // draw visible items
        int barLength = panelWidth / itemBlockWidth;
        if (panelWidth % itemBlockWidth != 0) {
            ++barLength;
        }
        for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
            // left endcap
            if (i == selected && (popup == null || popup.closed)) {
                // current selection
                Engine.skins[index].frame = 17;
            } else {
                Engine.skins[index].frame = 15;
            }
            Engine.skins[index].transform = 0; // no flip
            Engine.skins[index].x = panelX - 1; // x
            Engine.skins[index].y = y + startY + (i - firstVisible) * rowHeight + (rowHeight >> 1); // y
            Engine.skins[index].paint(gfx);
            // intermediate blocks
            if (i == selected && (popup == null || popup.closed)) {
                Engine.skins[index].frame = 18;
            } else {
                Engine.skins[index].frame = 16;
            }
            for (int block = 0; block < barLength - 1; block++) {
                Engine.skins[index].x = panelX + block * itemBlockWidth; // x
                Engine.skins[index].paint(gfx);
            }
            Engine.skins[index].x = panelX + panelWidth - itemBlockWidth; // x
            Engine.skins[index].paint(gfx);
            // right endcap
            if (i == selected && (popup == null || popup.closed)) {
                Engine.skins[index].frame = 17;
            } else {
                Engine.skins[index].frame = 15;
            }
            Engine.skins[index].transform = 2; // flip x
            Engine.skins[index].x = panelX + panelWidth; // x
            Engine.skins[index].paint(gfx);
            // item label text
            items[i].paint(gfx, x, y + startY + (i - firstVisible) * rowHeight + (rowHeight - items[i].getHeight() >> 1), 0, 0, 0);
        }
        gfx.setClip(clipX, clipY, clipWidth, clipHeight);
        // draw popup
        if (popup != null) {
            Popup currentPopup = popup;
            if (!currentPopup.closed) {
                int row = height / 32 + 1;
                while (--row >= 0) {
                    int col = width / 32 + 1;
                    while (--col >= 0) {
                        Renderer.drawRgb(gfx, Screen2.shadePixels[index], 0, 32, x + (col << 5), y + (row << 5), 32, 32, true);
                    }
                }
                popup.paint(gfx);
            }
        }
    }
}
