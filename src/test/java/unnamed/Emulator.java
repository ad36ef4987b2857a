/*
 * Boots phone.Midlet inside MicroEmulator with no window and gives the tests helpers for keys,
 * frames, reflection and waiting on states. start builds the emulator once and caches the
 * GameScreen in a static field, so later calls from any test class reuse the same running game.
 * press and frames pace input by watching Network.currentTime change between game-loop frames.
 * waitFor and toRoom poll a widget's state field with a time limit and then assert it, so a
 * timeout fails the test instead of returning quietly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import phone.Midlet;

/** Runs the MIDlet in MicroEmulator without a window (one per test JVM) and presses its keys. */
public class Emulator {

    /**
     * Cached by start and cleared by MenuTest.restart, so that start's early return does not hand
     * back the screen of an exited MIDlet.
     */
    static GameScreen game;

    static GameScreen start() throws Exception {
        if (game != null) {
            return game;
        }
        // Gives MicroEmulator a headless display component plus J2SE input, display and font
        // classes; resources load through the current MIDlet's class, and platformRequest answers
        // false.
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent display = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        // The options select in-memory record stores, the system class loader so the tests and the
        // MIDlet share one Midlet class and its static game field, and the MIDlet class to start.
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        params.add("--usesystemclassloader");
        params.add("phone.Midlet");
        emulator.initParams(params, new DeviceEntry("Large", null, "org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // Waits up to ten seconds for the MIDlet to publish its GameScreen; if it never does, game
        // stays null and the next start call initialises the emulator again.
        long end = System.currentTimeMillis() + 10000L;
        while (Midlet.game == null && System.currentTimeMillis() < end) {
            Thread.sleep(50L);
        }
        game = Midlet.game;
        return game;
    }

    /** Starts the game and answers the sound question with No: the main menu is open. */
    static GameScreen toMainMenu() throws Exception {
        start();
        // The state before MAIN_MENU is awaited first, so the '5' presses of the next wait begin
        // only once that screen is up.
        waitFor(game, GameScreen.MAIN_MENU - 1, 0);
        waitFor(game, GameScreen.MAIN_MENU, '5');
        press(Config.menuKey);
        return game;
    }

    static void waitFor(Widget screen, int state, int key) throws Exception {
        // Polls for up to 20 seconds. A nonzero key is pressed on each round, and press itself
        // waits about 300 ms plus several frames; key 0 only sleeps 100 ms between checks.
        long end = System.currentTimeMillis() + 20000L;
        while (screen.state != state && System.currentTimeMillis() < end) {
            if (key != 0) {
                press(key);
            } else {
                Thread.sleep(100L);
            }
        }
        assertEquals(state, screen.state);
    }

    /** Creates the cat and answers the messages until the room is played in. */
    static RoomScreen toRoom(RoomScreen room) throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        // The loop ends only after state 4 has been seen on three passes in a row, because the
        // counter resets to 0 whenever another state appears. State 1 gets the left soft key and
        // state 2 the menu key.
        for (int seen = 0; seen < 3 && System.currentTimeMillis() < end; seen = room.state == 4 ? seen + 1 : 0) {
            if (room.state == 1 || room.state == 2) {
                Emulator.press(room.state == 1 ? Config.leftSoftKey : Config.menuKey);
            } else {
                Thread.sleep(150L);
            }
        }
        assertEquals(4, room.state);
        return room;
    }

    /** Waits until the game loop, paused before the MIDlet exited, has ended, so that a restarted one runs alone. */
    static void loopEnded() throws Exception {
        // Joins, for up to 5 seconds each, every thread that has phone.Midlet.run anywhere in its
        // stack; if none is found, nothing is waited for.
        for (Object entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : (StackTraceElement[]) ((Map.Entry) entry).getValue()) {
                if (frame.getClassName().equals("phone.Midlet") && frame.getMethodName().equals("run")) {
                    Thread loop = (Thread) ((Map.Entry) entry).getKey();
                    loop.join(5000L);
                    assertFalse(loop.isAlive());
                }
            }
        }
    }

    /** A private field of an object, or a static one of a class, also declared in a superclass. */
    static Object get(Object owner, String name) throws Exception {
        // owner is either a Class, for a static field read with a null instance, or an instance. A
        // name declared in no class ends with c reaching null and the next lookup throwing
        // NullPointerException.
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    static void press(int key) throws Exception {
        // The key is held across two frames, with one frame before, two after and 150 ms sleeps on
        // each side, so the game loop sees the press and the release in separate frames before the
        // next key.
        Thread.sleep(150L);
        frames(1);
        InputState.onKey(key, true);
        frames(2);
        InputState.onKey(key, false);
        Thread.sleep(150L);
        frames(2);
    }

    /** Waits until the game loop has run n more frames, however slow the machine is. */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // A frame counts as passed once Network.currentTime changes; each frame waits at most
            // 5 seconds, so a stopped loop slows press down without hanging it.
            long time = Network.currentTime;
            long end = System.currentTimeMillis() + 5000L;
            while (Network.currentTime == time && System.currentTimeMillis() < end) {
                Thread.sleep(5L);
            }
        }
    }
}
