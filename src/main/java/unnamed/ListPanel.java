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
        highlight = new Label(Hint.highlightLabel, this.screen);

        // adjust size if it wouldn't fit on the screen
        int availableHeight = Config.screenHeight - this.y - Cursor.getHeight(gxType);
        if (this.height > availableHeight) {
            this.height = availableHeight;
        }

        // initialize translucent background buffer if necessary
        if (Screen2.shadePixels[gxType] == null) {
            Screen2.shadePixels[gxType] = new int[1024]; // 1024 ints --> 32x32 pixels
            int i = 1024;
            while (--i >= 0) {
                Screen2.shadePixels[gxType][i] = Hint.shadeColors[gxType];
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
        int testHeight = Network.sprites[spriteType].frameHeight(16);
        if ((visibleCount + 2) * testHeight + testHeight <= height - (Network.sprites[spriteType].frameHeight(11) << 2) - (testHeight << 1)) {
            visibleCount++;
        }
    }

    public final void setRight(int labelIndex, int id) {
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
        if (Config.touchEnabled && InputState.touchMode == 2) {
            // check if we hit something (the up arrow, an item, or the down arrow)
            int panelWidth = self.maxItemHeight();
            int wIndex = Network.sprites[self.spriteType].frameWidth(16);
            int panelX = self.x + ((self.width - panelWidth - (wIndex << 1)) >> 1);
            if (InputState.touchX >= panelX && InputState.touchX <= panelX + panelWidth + (wIndex << 1)) {
                int rowHeight = Network.sprites[self.spriteType].frameHeight(16);
                int borderHeight = Network.sprites[self.spriteType].frameHeight(11);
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
        } else if (InputState.downHeld) {
            scrollDown();
        }
        // clear up or down?
        if ((scrollingUp || scrollingDown) && Network.currentTime - lastScrollTime > 125L) {
            scrollingUp = false;
            scrollingDown = false;
            updateSound();
        }
    }

    private int maxItemHeight() {
        int maxHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            if (items[i].width(0) > maxHeight) {
                maxHeight = items[i].width(0);
            }
        }
        return maxHeight += maxHeight >> 2;
    }

    private void scrollUp() {
        if (Network.currentTime - lastScrollTime > 250L) {
            lastScrollTime = Network.currentTime;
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
            updateSound();
        }
    }

    private void scrollDown() {
        if (Network.currentTime - lastScrollTime > 250L) {
            lastScrollTime = Network.currentTime;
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
            updateSound();
        }
    }

    public final void showPopup(byte type, int titleLabelIndex, int textLabelIndex, int yesId, int noLabelIndex, int noId) {
        if (popup == null) {
            popup = new Popup(this, maxItemHeight() * 5 / 3); // use max item height for popup width
        }
        popup.show(type, new Label(titleLabelIndex, screen), new Label(textLabelIndex, screen), yesId, new Label(noLabelIndex, screen), noId);
        updateSound();
    }

    public final void showPopup(byte type, String title, String text, int yesId, String noLabel, int noId) {
        if (popup == null) {
            popup = new Popup(this, maxItemHeight() * 5 / 3); // use max item height for popup width
        }
        popup.show(type, new Label(title, screen), new Label(text, screen), yesId, new Label(noLabel, screen), noId);
        updateSound();
    }

    public final void showList() {
        Popup currentPopup = popup;
        if (currentPopup != null) {
            currentPopup.active = false;
        }
    }

    public final void reset() {
        if (popup != null) {
            popup.refresh();
            updateSound();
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
        Network.sprites[spriteType].frame = 10;
        Network.sprites[spriteType].transform = 0; // no flip
        Network.sprites[spriteType].y = 0; // y of zero
        int barHeight = Network.sprites[spriteType].frameWidth(10);
        int barCount = width / barHeight + 1;
        for (int i = 0; i < barCount - 1; i++) {
            Network.sprites[spriteType].x = x + barHeight * i; // x
            Network.sprites[spriteType].draw(gfx);
        }
        Network.sprites[spriteType].x = x + width - barHeight; // x
        Network.sprites[spriteType].draw(gfx);
        gfx.setColor(Hint.backgroundColors[spriteType]);
        int startY = Network.sprites[spriteType].frameHeight(10);
        gfx.fillRect(x, y + startY, width, height - startY);
        int borderHeight;
        if ((borderHeight = Network.sprites[spriteType].frameHeight(11)) != 0) {
            borderHeight = Network.sprites[spriteType].frameHeight(11);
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
        startY = borderHeight * 3 + (height - (borderHeight << 2) - visibleCount * rowHeight >> 1);
        int panelWidth = maxItemHeight();
        int panelX = x + ((width - panelWidth) >> 1);
        int blockWidth = Network.sprites[spriteType].frameWidth(14);
        int barRepeatCount = panelWidth / blockWidth + 1;
        // scrollbar top left corner piece
        Network.sprites[spriteType].frame = 13;
        Network.sprites[spriteType].transform = 0; // no flip
        Network.sprites[spriteType].x = panelX - 1; // x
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
        Network.sprites[spriteType].x = x + (width >> 1); // x
        Network.sprites[spriteType].draw(gfx);
        // scrollbar bottom left corner piece
        blockWidth = Network.sprites[spriteType].frameWidth(20);
        barRepeatCount = panelWidth / blockWidth + 1;
        Network.sprites[spriteType].frame = 19;
        Network.sprites[spriteType].transform = 0; // no flip
        Network.sprites[spriteType].x = panelX - 1; // x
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
        Network.sprites[spriteType].x = x + (width >> 1); // x
        Network.sprites[spriteType].draw(gfx);
        // draw visible items
        int barLength = panelWidth / itemBlockWidth;
        if (panelWidth % itemBlockWidth != 0) {
            ++barLength;
        }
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
        gfx.setClip(clipX, clipY, clipWidth, clipHeight);
        // draw popup
        if (popup != null) {
            Popup currentPopup = popup;
            if (!currentPopup.closed) {
                int row = height / 32 + 1;
                while (--row >= 0) {
                    int col = width / 32 + 1;
                    while (--col >= 0) {
                        GameCanvas.drawTile(gfx, Screen2.shadePixels[spriteType], 0, 32, x + (col << 5), y + (row << 5), 32, 32, true);
                    }
                }
                popup.paint(gfx);
            }
        }
    }
}
