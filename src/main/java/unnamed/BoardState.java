/*
 * Keeps one 8x8 board of the match game: tile codes, marks and per-cell timers with their sprites,
 * plus scores, the input cursor, animation phases and score popups. saveTo and loadFrom move the
 * board core that goes to the opponent, while store and restore wrap that same core with the
 * saved-game fields, so each writer must keep the order its reader expects. Deadlines and phase
 * times are absolute values of Network.currentTime, and the saved deadline is turned into time
 * left and back. copyFrom fills this board from another one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// one 8x8 board of BoardGame; scoreA / scoreB are the scores of player A / B
public final class BoardState {
    /**
     * Cell arrays are indexed [column][row], each 0..7, and must be allocated by their owner
     * before any method here runs.
     */
    public byte[][] tiles;
    public boolean[][] marked;
    public byte[][] timers;
    public Sprite[][] tileViews;
    public Sprite[][] overlayViews;

    /**
     * Parallel arrays; only the first popupCount entries are in use.
     */
    public int[] popupValues;
    public int[] popupX;
    public int[] popupY;
    public int[] popupAge;
    public int popupCount = 0;
    public long popupTime = 0L;

    public boolean finished = false;
    public int scoreA = 0;
    public int scoreB = 0;
    public int level = -1;
    public int bigMatchCount = 0;
    public int cherryCount = 0;
    public int combo = 0;

    public boolean busy = false;
    public long busyTime = -1L;
    public boolean animating = false;
    public boolean vertical = false;
    public int animX1;
    public int animY1;
    public int animX2;
    public int animY2;
    public Sprite swapSprite1;
    public Sprite swapSprite2;

    /**
     * resetTimers and restore set these phase times to -1, and resetTimers starts the clear phase
     * at the current time.
     */
    public long pendingTime = -1L;
    public long clearTime = -1L;
    public long dropTime = -1L;

    public int cursorX = 0;
    public int cursorY = 0;
    public int selectedX = -1;
    public int selectedY = -1;
    public int hintX = -1;
    public int hintY = -1;
    public long hintTime = 0L;
    public boolean hintVisible = false;
    /**
     * -1 means no deadline; the timer label then shows 00:00.
     */
    public long turnDeadline = -1L;
    public long animTime = 0L;

    /**
     * Cached timer text, rebuilt at most once a second or after setDeadline drops it.
     */
    private Label timerLabel = null;
    private long timerLabelTime = -1L;

    public final void setDeadline(long deadline) {
        turnDeadline = deadline;
        timerLabel = null;
    }

    public final Label getTimerLabel() {
        if (timerLabel == null || Network.currentTime - timerLabelTime > 1000L) {
            // A passed deadline or no deadline shows zero, never a negative time.
            long left = turnDeadline - Network.currentTime;
            if (turnDeadline == -1L || left < 0) {
                left = 0;
            }
            // For example, 125400 ms left is 125 s, so secs is 5, mins is 2 and the label reads
            // "02:05"; minutes are not wrapped at 60.
            long secs = left / 1000 % 60;
            long mins = left / 1000 / 60;
            timerLabel = new Label((mins < 10 ? "0" + mins : "" + mins) + (secs < 10 ? ":0" + secs : ":" + secs), Network.font);
            timerLabelTime = Network.currentTime;
        }
        return timerLabel;
    }

    // marked tiles still on the board; the game ends at 0
    public final int countTiles() {
        int n = 0;
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                if (marked[c][r]) {
                    n++;
                }
            }
        }
        return n;
    }

    // stops the match/blink phases and lets the clear phase remove what is left, then refill
    public final void resetTimers() {
        pendingTime = -1L;
        clearTime = Network.currentTime;
        dropTime = -1L;
    }

    // board snapshot sent to the opponent
    public final void saveTo(DataOutputStream os) throws IOException {
        // Column-major with three bytes per cell, so the cells take 192 bytes and the three ints
        // make the snapshot 204 bytes.
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                os.writeByte(tiles[c][r]);
                os.writeBoolean(marked[c][r]);
                os.writeByte(timers[c][r]);
            }
        }
        os.writeInt(level);
        os.writeInt(scoreA);
        os.writeInt(scoreB);
    }

    /**
     * Reads in the same order saveTo writes; the cursor and selection are reset here rather than
     * taken from the snapshot.
     */
    public final void loadFrom(DataInputStream is) throws IOException {
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                tiles[c][r] = is.readByte();
                marked[c][r] = is.readBoolean();
                timers[c][r] = is.readByte();
            }
        }
        level = is.readInt();
        scoreA = is.readInt();
        scoreB = is.readInt();
        finished = false;
        cursorX = 0;
        cursorY = 0;
        selectedX = -1;
        selectedY = -1;
    }

    // saved game
    public final void store(DataOutputStream os) throws IOException {
        saveTo(os);
        os.writeBoolean(finished);
        os.writeInt(bigMatchCount);
        os.writeInt(cherryCount);
        os.writeInt(cursorX);
        os.writeInt(cursorY);
        // the deadline is kept as the time left
        os.writeLong(turnDeadline == -1L ? -1L : turnDeadline - Network.currentTime);
    }

    public final void restore(DataInputStream is) throws IOException {
        loadFrom(is);
        finished = is.readBoolean();
        bigMatchCount = is.readInt();
        cherryCount = is.readInt();
        cursorX = is.readInt();
        cursorY = is.readInt();
        long left = is.readLong();
        // setDeadline also drops the cached label, so the restored time shows at once.
        setDeadline(left == -1L ? -1L : Network.currentTime + left);
        // Phase and animation state is not saved, so the restored board starts idle with no
        // popups.
        busy = false;
        busyTime = -1L;
        animating = false;
        pendingTime = -1L;
        clearTime = -1L;
        dropTime = -1L;
        popupCount = 0;
    }

    // copies the source board into this one (the computer plays on a copy)
    public final void copyFrom(BoardState src) {
        // The Sprite references are copied, so both boards share the same sprite objects
        // afterwards.
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                tiles[c][r] = src.tiles[c][r];
                marked[c][r] = src.marked[c][r];
                timers[c][r] = src.timers[c][r];
                tileViews[c][r] = src.tileViews[c][r];
                overlayViews[c][r] = src.overlayViews[c][r];
            }
        }
        finished = src.finished;
        scoreA = src.scoreA;
        scoreB = src.scoreB;
        level = src.level;
        bigMatchCount = src.bigMatchCount;
        cherryCount = src.cherryCount;
        combo = src.combo;
        busy = src.busy;
        busyTime = src.busyTime;
        animating = src.animating;
        vertical = src.vertical;
        pendingTime = src.pendingTime;
        clearTime = src.clearTime;
        dropTime = src.dropTime;
        cursorX = src.cursorX;
        cursorY = src.cursorY;
        // Selection, animation time and popups are not taken over; the copy starts with none.
        selectedX = -1;
        selectedY = -1;
        turnDeadline = src.turnDeadline;
        animTime = 0L;
        popupCount = 0;
    }
}
