/*
 * Keeps the list of room message codes the player has read and shows them as a FormScreen overlay
 * with help on the left soft key. initGame rebuilds the form from the list each time the overlay
 * opens. update and paint then serve either the form or the HelpScreen, switched by showingHelp.
 * The back action sets finished and asks the host to repaint. readMessages and writeMessages store
 * the list as a count followed by 16-bit codes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The messages overlay opened from the main menu: the saved list of room
 * messages (text Network.stringBase + code), newest first, with the help
 * behind the left soft key. While loaded and not finished it takes over the
 * game's update and paint.
 */
public final class LoadingScreen extends Widget {

    private static final int ACTION_BACK = 0;
    private static final int ACTION_HELP = 1;

    // the overlay has been opened
    public boolean loaded = false;

    private GameScreen host = null;
    private HelpScreen help = null;
    private FormScreen screen = null;
    private boolean showingHelp = false;
    // message codes, oldest first
    private Vector messages = new Vector();

    public LoadingScreen(int x, int y, int width, int height, GameScreen host, HelpScreen help, byte skin) {
        super(x, y, width, height, skin);
        this.host = host;
        this.help = help;
    }

    // the panel's place on the screen
    public final void setPosition(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // opens the overlay
    public final void initGame() {
        // Rebuilt on every open, so messages added since the last open appear.
        screen = new FormScreen(this, Network.font, Hint.messagesLabel, x, y, width, height, spriteType);
        screen.setLeft(Hint.helpLabel, ACTION_HELP);
        screen.setRight(Hint.back, ACTION_BACK);
        // Walks from the end, so the newest code becomes the first row.
        for (int i = messages.size(); --i >= 0; ) {
            TextBox.attach(screen, Network.stringBase + ((Integer) messages.elementAt(i)).intValue(), RatingClient.medalSprite, 1);
        }
        showingHelp = false;
        loaded = true;
        finished = false;
        // Drops the key that opened the overlay so the new form does not also act on it.
        InputState.consume();
        requestRepaint();
    }

    public final void update() {
        if (showingHelp) {
            // While help is shown, only the help screen is ticked. Control returns to the list
            // once help reports finished.
            help.tick();
            if (help.repaintRequested()) {
                requestRepaint();
            }
            if (help.finished) {
                showingHelp = false;
                requestRepaint();
            }
            return;
        }
        screen.update();
        if (screen.repaintRequested()) {
            requestRepaint();
        }
    }

    protected final void paint(Graphics g) {
        // Clears the whole screen with the skin colour, not just the panel area.
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        g.setColor(Hint.backgroundColors[spriteType]);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        if (showingHelp) {
            help.render(g);
        } else {
            screen.render(g);
        }
    }

    protected final void onAction(Object source, int action) {
        if (action == ACTION_BACK) {
            finished = true;
            // The host repaints to redraw what the overlay covered.
            host.requestRepaint();
        } else if (action == ACTION_HELP) {
            help.initGame();
            showingHelp = true;
            requestRepaint();
        }
    }

    // a room message the player has read
    public final void addMessage(int code) {
        // Removing first keeps codes unique and moves a re-read code to the newest end. Adding 7
        // to [3, 7, 5] gives [3, 5, 7].
        messages.removeElement(new Integer(code));
        messages.addElement(new Integer(code));
    }

    public final void readMessages(DataInputStream in) throws IOException {
        // Loading replaces the current list instead of merging with it.
        messages.removeAllElements();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            messages.addElement(new Integer(in.readShort()));
        }
    }

    public final void writeMessages(DataOutputStream out) throws IOException {
        out.writeInt(messages.size());
        for (int i = 0; i < messages.size(); i++) {
            // Codes are written as shorts, so only values in short range read back the same.
            out.writeShort(((Integer) messages.elementAt(i)).intValue());
        }
    }
}
