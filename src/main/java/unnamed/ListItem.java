/*
 * Lets the player pick one frame of a sprite sheet from a scrolling grid inside a FormScreen. The
 * cell size comes from the largest frame. Keys move the index through choose(), which also scrolls
 * firstRow so the chosen row stays visible. paint draws only the rows from firstRow onward. Fire,
 * or a tap on a cell, sends the action through the form's dispatch.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A picker over the frames of a sprite sheet, shown as a grid of cols cells
 * by up to rows visible lines. Frame 0 stands for "none", so cell i shows
 * frame i + 1; index is the chosen cell. Fire or a tap sends the action.
 */
public final class ListItem extends FormItem {

    public int index = 0;

    /**
     * This sprite may be shared; paint saves and restores its frame.
     */
    private Sprite sprite = null;
    private int cols = 1;
    private int rows = 1;
    private int action = -1;
    private int firstRow = 0;

    public ListItem(FormScreen screen, Sprite sprite, int cols, int rows, int action) {
        super(screen, null);
        this.sprite = sprite;
        this.cols = cols;
        this.rows = rows;
        this.action = action;
    }

    /**
     * Frame 0 is not offered, so a sheet with n frames gives n - 1 cells.
     */
    private int count() {
        return sprite.frames.length - 1;
    }

    /**
     * Square cells sized to the widest or tallest frame from 1 on, plus 4 pixels, so each frame
     * sits centred with a 2-pixel margin.
     */
    private int cellSize() {
        int size = 0;
        for (int i = 1; i < sprite.frames.length; i++) {
            size = Math.max(size, Math.max(sprite.frameWidth(i), sprite.frameHeight(i)));
        }
        return size + 4;
    }

    private int visibleRows() {
        // Rows actually needed, rounded up, but no more than rows. With 10 cells and 4 columns
        // that is 3, cut to 2 if rows is 2.
        return Math.min(rows, (count() + cols - 1) / cols);
    }

    int getWidth() {
        return Math.min(width, cols * cellSize());
    }

    int getHeight() {
        return visibleRows() * cellSize();
    }

    private void choose(int cell) {
        // Out-of-range moves are ignored, so left at cell 0 or right at the last cell does
        // nothing. The same cell does not mark the item dirty.
        if (cell < 0 || cell >= count() || cell == index) {
            return;
        }
        index = cell;
        if (index / cols < firstRow) {
            firstRow = index / cols;
        } else if (index / cols >= firstRow + rows) {
            firstRow = index / cols - rows + 1;
        }
        dirty = true;
    }

    void paint(Graphics g, int originX, int originY) {
        int size = cellSize();
        int frame = sprite.frame;
        // Only cells in the visible rows, firstRow to firstRow + rows - 1, are drawn.
        for (int i = firstRow * cols; i < count() && i < (firstRow + rows) * cols; i++) {
            int cellX = originX + x + i % cols * size;
            int cellY = originY + y + (i / cols - firstRow) * size;
            sprite.frame = i + 1;
            sprite.transform = 0;
            sprite.x = cellX + (size - sprite.frameWidth(i + 1) >> 1);
            sprite.y = cellY + (size - sprite.frameHeight(i + 1) >> 1);
            sprite.draw(g);
            if (i == index) {
                g.setColor(screen.focused == this ? 0xFFFFFF : 0x808080);
                g.drawRect(cellX, cellY, size - 1, size - 1);
            }
        }
        sprite.frame = frame;
    }

    boolean isEnabled() {
        return true;
    }

    // arrows move in the grid; up/down at its edge are left to the form
    void onActivate() {
        if (InputState.leftHeld) {
            InputState.consume();
            choose(index - 1);
        } else if (InputState.rightHeld) {
            InputState.consume();
            choose(index + 1);
        } else if (InputState.upHeld && index >= cols) {
            InputState.consume();
            choose(index - cols);
        } else if (InputState.downHeld && index + cols < count()) {
            InputState.consume();
            choose(index + cols);
        } else if (InputState.fire) {
            InputState.consume();
            screen.dispatch(this, action);
        }
    }

    void handleTouch(int px, int py) {
        if (InputState.touchMode == 2) {
            InputState.touchMode = 0;
            int size = cellSize();
            // px and py are in the same space as x and y. The tapped row is offset by firstRow, so
            // taps follow the scrolled view.
            int cell = (firstRow + (py - y) / size) * cols + (px - x) / size;
            // Unlike choose(), a tap does not move firstRow, and it sends the action even if the
            // cell was already chosen.
            if (cell >= 0 && cell < count()) {
                index = cell;
                dirty = true;
                screen.dispatch(this, action);
            }
        }
    }
}
