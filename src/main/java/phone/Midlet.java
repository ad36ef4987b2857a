/*
 * Entry point of the MIDlet: the first startApp builds the game and its canvas, shows the canvas
 * and starts one frame thread running run(), and later startApp calls only show the canvas again.
 * The loop ticks the game and repaints about every 40 ms while the static started and paused flags
 * allow it, and it stops once running is cleared by destroyApp. The static fields hold the single
 * instance so the static helpers can reach Display and the platform services from anywhere.
 */
package phone;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Config;
import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.InputState;
import unnamed.Network;

public final class Midlet extends MIDlet implements Runnable {
    /**
     * Target length of one frame in milliseconds; run sleeps for whatever part of it the tick and
     * paint left over.
     */
    private static final long FRAME_TIME = 40L;

    /**
     * Set by the constructor; every static helper casts it back to Midlet, so they work only after
     * the platform has built the MIDlet.
     */
    public static Object midlet = null;
    // started: the canvas may paint
    public static boolean started = false;
    // paused: the canvas must not paint
    public static boolean paused = false;

    public static GameScreen game = null;
    private static GameCanvas canvas = null;
    private static boolean running = false;

    public Midlet() {
        midlet = this;
        game = null;
        started = false;
        paused = false;
    }

    protected void startApp() {
        // Only the first start builds the game; after pauseApp the game already exists and is just
        // shown again.
        if (game == null) {
            game = new GameScreen(0, 0, 0, 0);
            canvas = new GameCanvas(game);
            InputState.setCanvas(canvas);
            // Pointer support is read from the canvas before initGame and onShow run.
            Config.touchEnabled = canvas.hasPointerEvents();
            game.initGame();
            game.onShow();
            Display.getDisplay(this).setCurrent(canvas);
            // The flag is set before the thread starts so the loop's first check passes.
            running = true;
            new Thread(this).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
        // On the first start paused is still false, so resume only sets started and showNotify is
        // not called.
        resume();
    }

    protected void pauseApp() {
        pause();
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing the flag ends the frame loop once its current sleep is over.
        running = false;
        if (game != null) {
            try {
                game.shutdown();
            } catch (Exception e) {
            }
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // Every time read during this frame sees this one value.
            Network.currentTime = start;
            if (started && !paused) {
                // The state before the tick is kept to tell whether the tick switched states.
                byte state = game.state;
                try {
                    game.tick();
                } catch (Exception e) {
                    game.handleError(e);
                }
                // a new state is painted after its first update
                if (game.state == state) {
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
            }
            // For example, if tick and paint took 28 ms the loop sleeps 12 ms; if they took 38 ms
            // the 2 ms left is raised to the 5 ms floor.
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5L ? wait : 5L);
            } catch (InterruptedException e) {
            }
        }
    }

    // canvas shown again
    public static void resume() {
        // showNotify fires only when the game was really paused before this call.
        boolean resumed = paused;
        started = true;
        paused = false;
        if (resumed && game != null) {
            game.showNotify();
        }
    }

    // canvas hidden or MIDlet paused
    public static void pause() {
        // The loop reads this flag each frame, so ticking and painting stop from the next frame
        // on.
        paused = true;
        GameScreen.stopSounds();
    }

    public static void exit() {
        Midlet m = (Midlet) midlet;
        m.destroyApp(true);
        m.notifyDestroyed();
    }

    public static void save() {
        game.saveGame();
    }

    // true when the platform needs the MIDlet to close before it opens the URL
    public static boolean openUrl(String url) {
        try {
            // platformRequest throws on a URL the platform can't handle; any exception is reported
            // as false.
            return ((Midlet) midlet).platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    public static void vibrate(int ms) {
        Display.getDisplay((Midlet) midlet).vibrate(ms);
    }

    public static void flashBacklight(int ms) {
        Display.getDisplay((Midlet) midlet).flashBacklight(ms);
    }

    public static InputStream openResource(String name) {
        // Class.getResourceAsStream treats names without a leading slash as relative to the
        // class's package, so "data.bin" becomes "/data.bin" and is looked up from the jar root.
        return midlet.getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }
}
