/*
 * Walks the menu screens of GameScreen with the game's key codes and with MicroEmulator's own
 * buttons, as JUnit tests run in name order on one shared game. Setup starts the emulator and
 * replaces its MicroEmulator with a proxy. The proxy answers platformRequest itself with
 * urlClosesApp after recording the URL, counts notifyDestroyed calls and forwards every other
 * call, so tests can check links and exits. The static field at mirrors the main menu's selected
 * row, and it stays right only because every test leaves its screens back at MAIN. Tests g and j
 * make the MIDlet exit and start it again with restart, which keeps the in-memory record stores,
 * to check what survives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import javax.microedition.rms.RecordStore;

import phone.Midlet;

/** The screens GameScreen offers, used with the emulator's keys; the tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * The screen states this test expects of GameScreen; each key() call asserts one of them.
     */
    static final int PROGRESS = 7, MAIN = 8, OPTIONS = 9, STATS = 10, HELP = 11, SLEEP = 12, CARE = 13,
            FEED = 14, WASH = 15, PLAY = 16, SHOP = 17, TOYS = 18, ERROR = 20, RATING = 21;
    /**
     * BACK is the game's menu key; open uses -1 to move up, opposite to DOWN.
     */
    static final int BACK = Config.menuKey, DOWN = -2, RIGHT = -4;

    static MicroEmulator platform;
    /**
     * The URL of the last platformRequest, which the proxy keeps instead of opening it.
     */
    static String url;
    static boolean urlClosesApp;
    /**
     * Counts notifyDestroyed calls across all tests, so the asserted totals depend on the test
     * order.
     */
    static int exits;
    // selected row of the main menu
    static int at;

    @BeforeClass
    public static void startOnTheFlagGrid() throws Exception {
        // Assigned before Emulator.start, so the values are in place when the MIDlet starts.
        Config.languages = new String[] { "en", "en", "en", "en" };
        GameScreen game = Emulator.start();
        platform = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MenuTest.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            url = (String) args[0];
                            return Boolean.valueOf(urlClosesApp);
                        }
                        if (method.getName().equals("notifyDestroyed")) {
                            exits++;
                        }
                        // notifyDestroyed is still forwarded after being counted, so the MIDlet
                        // really exits and must be restarted.
                        return method.invoke(platform, args);
                    }
                }));
        // At state 2, the device's RIGHT, DOWN and SELECT choose the flag that test a expects as
        // language index 3.
        Emulator.waitFor(game, 2, 0);
        button("RIGHT");
        button("DOWN");
        button("SELECT");
        Emulator.toMainMenu();
    }

    /** Presses a key of the emulated phone: the key code comes from MicroEmulator's device. */
    static void button(String name) throws Exception {
        // Drives J2SEInputMethod with the device's own button, so the key code comes from the
        // device definition; the timing matches Emulator.press. An unknown name fails with an
        // AssertionError carrying the name.
        Device device = DeviceFactory.getDevice();
        for (Object b : device.getButtons()) {
            J2SEButton button = (J2SEButton) b;
            if (button.getName().equals(name)) {
                J2SEInputMethod input = (J2SEInputMethod) device.getInputMethod();
                Thread.sleep(150L);
                Emulator.frames(1);
                input.buttonPressed(button, '\0');
                Emulator.frames(2);
                input.buttonReleased(button, '\0');
                Thread.sleep(150L);
                Emulator.frames(2);
                return;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Moves from the tracked row at to the target with DOWN or -1, updating at on each step, then
     * presses '5' and asserts the state. If at is wrong, every later open lands on another row.
     */
    static void open(int row, int state) throws Exception {
        for (; at < row; at++) {
            Emulator.press(DOWN);
        }
        for (; at > row; at--) {
            Emulator.press(-1);
        }
        key('5', state);
    }

    static void key(int key, int state) throws Exception {
        // The state is read as soon as press returns, after its frames, so a screen that appears
        // any later fails the assert.
        Emulator.press(key);
        assertEquals(state, Emulator.game.state);
    }

    /** After the MIDlet has exited: starts it again in this JVM, with the same record stores. */
    static GameScreen restart() throws Exception {
        Thread.sleep(300L);
        // Clearing both references first makes the loop below wait for the new MIDlet's screen
        // rather than return the old one. at is reset because the new game's menu is counted from
        // row 0.
        Midlet.game = null;
        Emulator.game = null;
        ((Common) platform).initMIDlet(true);
        while (Midlet.game == null) {
            Thread.sleep(50L);
        }
        Emulator.game = Midlet.game;
        at = 0;
        return Emulator.game;
    }

    static int savedMessages() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Network.loadingScreen.writeMessages(new DataOutputStream(out));
        // Derives the count from the written length: four bytes are subtracted and two bytes
        // counted per message, so for example 8 bytes give 2.
        return (out.size() - 4) / 2;
    }

    static byte[] save() throws Exception {
        // Opens the "game" store without creating it, so it must already exist, and returns its
        // first record for byte comparison.
        RecordStore store = RecordStore.openRecordStore("game", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void a_flagGridArrowsMoveTheWayTheGridIsDrawn() {
        // right: 0 -> 1, down: one row lower, clamped to the last flag
        assertEquals(3, Config.languageIndex);
    }

    @Test
    public void b_softKeysAndArrowsOfTheEmulator() throws Exception {
        // Moves down to row 3 with the device buttons while keeping at in step; SOFT1 must then
        // open OPTIONS and SOFT2 return to MAIN.
        for (; at < 3; at++) {
            button("DOWN");
        }
        button("SOFT1");
        assertEquals(OPTIONS, Emulator.game.state);
        button("SOFT2");
        assertEquals(MAIN, Emulator.game.state);
    }

    @Test
    public void c_mainMenuOpensItsScreens() throws Exception {
        open(1, MAIN);
        // Row 1 leaves the state at MAIN but opens the loading screen. The left soft key and one
        // BACK keep it open, and only the next BACK finishes it.
        assertTrue(Network.loadingScreen.loaded && !Network.loadingScreen.finished);
        Emulator.press(Config.leftSoftKey);
        Emulator.press(BACK);
        assertFalse(Network.loadingScreen.finished);
        key(BACK, MAIN);
        assertTrue(Network.loadingScreen.finished);
        open(2, RATING);
        key(BACK, MAIN);
        open(3, OPTIONS);
        key(BACK, MAIN);
        open(4, CARE);
        // a tap on the right half of the soft-key bar is Back
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(220, Config.screenHeight - 4);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(220, Config.screenHeight - 4);
        // Pointer events bypass Emulator.press, so this sleep stands in for its frame waits before
        // the state is read.
        Thread.sleep(300L);
        assertEquals(MAIN, Emulator.game.state);
        open(6, STATS);
        key(BACK, MAIN);
    }

    @Test
    public void d_optionsChangeTheSettingsAndBackSaves() throws Exception {
        // Record 1 before any change; the final assert requires BACK from options to rewrite it.
        byte[] before = save();
        open(3, OPTIONS);
        // RIGHT toggles the selected option in place. Each later DOWN and RIGHT pair toggles the
        // next row, and the double DOWN skips one row before startWithMenu.
        key(RIGHT, OPTIONS);
        assertTrue(Config.soundOn && SmsSender.initialized);
        Emulator.press(DOWN);
        Emulator.press(RIGHT);
        assertTrue(Config.musicOn);
        Emulator.press(DOWN);
        Emulator.press(RIGHT);
        assertTrue(Config.flashOn);
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(RIGHT);
        assertFalse(Config.startWithMenu);
        key(BACK, MAIN);
        assertFalse(java.util.Arrays.equals(before, save()));
    }

    @Test
    public void e_careMenuTextScreens() throws Exception {
        open(4, CARE);
        key('5', FEED);
        key(BACK, CARE);
        Emulator.press(DOWN);
        key('5', WASH);
        key(BACK, CARE);
        Emulator.press(DOWN);
        key('5', PLAY);
        key(BACK, CARE);
        key(BACK, MAIN);
    }

    @Test
    public void f_extrasMenuTextsBonusesHelpAbout() throws Exception {
        open(6, STATS);
        key('5', SHOP);
        key(BACK, STATS);
        Emulator.press(DOWN);
        key('5', SLEEP);
        // The second '5' leaves SLEEP for STATS and asks the platform for the bonus page, which
        // the proxy records in url.
        key('5', STATS);
        assertEquals("http://wap.games-portal.example/bonuses/", url);
        Emulator.press(DOWN);
        key('5', HELP);
        key(RIGHT, HELP);
        key(BACK, STATS);
        Emulator.press(DOWN);
        key('5', TOYS);
        key(BACK, STATS);
        key(BACK, MAIN);
    }

    @Test
    public void g_moreGamesOpensItsUrlAndExitsWhenThePlatformMust() throws Exception {
        // Row 5 keeps the state at MAIN but asks the platform for a URL.
        open(5, MAIN);
        assertEquals("http://wap.games-portal.example/", url);
        assertEquals(0, exits);
        // With urlClosesApp set, the proxy answers true, and the game must exit exactly once. The
        // flag is cleared right after, so later requests get false. The restarted MIDlet is
        // awaited at PROGRESS.
        urlClosesApp = true;
        Emulator.press('5');
        urlClosesApp = false;
        assertEquals(1, exits);
        Emulator.waitFor(restart(), PROGRESS, 0);
    }

    @Test
    public void h_enableSoundQuestion() throws Exception {
        // Both settings off make the restarted game ask the sound question. waitFor presses '5'
        // until MAIN, and the next '5' must leave sound, music and SmsSender on.
        Config.soundOn = false;
        Config.musicOn = false;
        Emulator.waitFor(Emulator.game, MAIN, '5');
        key('5', MAIN);
        assertTrue(Config.soundOn && Config.musicOn && SmsSender.initialized);
    }

    @Test
    public void i_messagesOverlayListsTheRoomMessagesRead() throws Exception {
        GameScreen.roomScreen.addMessage(247);
        // Each added message is followed by dispatch with 1; both must then appear among the
        // messages the loading screen writes.
        GameScreen.roomScreen.dispatch(null, 1);
        GameScreen.roomScreen.addMessage(253);
        GameScreen.roomScreen.dispatch(null, 1);
        assertEquals(2, savedMessages());
        open(1, MAIN);
        assertTrue(Network.loadingScreen.loaded && !Network.loadingScreen.finished);
        key(BACK, MAIN);
    }

    @Test
    public void j_quitAsksFirstAndTheGameComesBackAfterARestart() throws Exception {
        GameScreen.roomScreen.cat.name = "Tom";
        GameScreen.roomScreen.cat.catVariant = 2;
        // BACK from MAIN asks first, and a second BACK cancels without an exit. BACK followed by
        // '5' then confirms, which is the second exit.
        Emulator.press(BACK);
        key(BACK, MAIN);
        assertEquals(1, exits);
        Emulator.press(BACK);
        Emulator.press('5');
        assertEquals(2, exits);
        // Changed after the last save, so the asserts after restart show these values were read
        // back from storage rather than left in the static fields.
        Config.flashOn = false;
        Config.startWithMenu = true;
        Config.languageIndex = 0;
        RoomScreen before = GameScreen.roomScreen;
        restart();
        Emulator.toMainMenu();
        assertTrue(before != GameScreen.roomScreen);
        assertEquals("Tom", GameScreen.roomScreen.cat.name);
        assertEquals(2, GameScreen.roomScreen.cat.catVariant);
        assertTrue(Config.flashOn);
        assertFalse(Config.startWithMenu);
        assertEquals(3, Config.languageIndex);
        assertEquals(2, savedMessages());
    }

    @Test
    public void k_errorScreenExitsOnKeyZero() throws Exception {
        // handleError leads to the ERROR screen, reached with '5'. The exit count stays at 2
        // there, and only '0' raises it to 3.
        Emulator.game.handleError(new RuntimeException("test"));
        key('5', ERROR);
        assertEquals(2, exits);
        Emulator.press('0');
        assertEquals(3, exits);
    }
}
