/*
 * Base of objects driven by the game loop, with a position, size, a byte state and its previous
 * value. nextFrame counts a frame only when Network.currentTime has changed and clears the
 * entering flag once the frame after a state change has passed. tick and dispatch call the update
 * and onAction hooks that subclasses override, and render clears the repaint request before
 * painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget {

    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public byte spriteType = 0;

    public byte state = -1;
    public byte previousState = -1;
    // true during the first frame after a state change
    public boolean entering = false;
    public boolean finished = false;

    /**
     * Starts true so the first frame is drawn.
     */
    private boolean repaint = true;
    private long frameTime = -1L;
    /**
     * Counts distinct game times, not calls: two ticks at the same time count once.
     */
    private int frames = 0;
    private int enteredAt = -1;

    public Widget(int x, int y, int width, int height, byte spriteType) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.spriteType = spriteType;
    }

    public void tick() {
        nextFrame();
        update();
    }

    public void update() {
    }

    // per-frame bookkeeping of screens that repaint every frame
    protected void updateBase() {
        nextFrame();
        repaint = true;
    }

    private void nextFrame() {
        if (Network.currentTime != frameTime) {
            frameTime = Network.currentTime;
            frames++;
        }
        if (entering) {
            // State set during frame 5 gives enteredAt 5; entering stays true through frame 6 and
            // clears at frame 7. A flag set without setState marks the current frame as the change
            // frame.
            if (enteredAt < 0) {
                enteredAt = frames - 1;
            } else if (frames > enteredAt + 1) {
                entering = false;
                enteredAt = -1;
            }
        }
    }

    public void resetTimer(int time) {
        // The next nextFrame at this same time counts no new frame.
        frameTime = time;
    }

    public void render(Graphics g) {
        // Cleared before painting, so a request made during paint survives to the next frame.
        repaint = false;
        paint(g);
    }

    protected void paint(Graphics g) {
    }

    public void dispatch(Object src, int id) {
        onAction(src, id);
    }

    protected void onAction(Object src, int id) {
    }

    public void initGame() {
    }

    public void setState(int newState) {
        previousState = state;
        // Values outside the byte range wrap: 200 is stored as -56.
        state = (byte) newState;
        entering = true;
        enteredAt = frames;
    }

    // hard set at start-up and resume: no first-frame flag, screen open again
    public void enterState(int newState) {
        state = (byte) newState;
        finished = false;
        entering = false;
        enteredAt = -1;
    }

    // request a repaint
    public void requestRepaint() {
        repaint = true;
    }

    // a repaint was requested since the last render
    public boolean repaintRequested() {
        return repaint;
    }
}
