/*
 * Drives the game's rating screens through the emulator against a ratings server that runs as a
 * separate Java process on port 8080. The tests cover registration, avatar choice, sending
 * results, restarts, top lists and network failures. They run in name order and depend on one
 * another: they share the running game, the static RatingClient state, the two recorded scores and
 * the server process, and most begin on the screen the previous test left. Helpers press keys
 * until a polled condition holds, read fields by reflection through Emulator.get, and read the
 * message of the open popup. From t7 on, the server process is gone and port 8080 is either closed
 * or served by a socket the test opens itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.get;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Midlet;

/** Main menu > Rating against the ratings server stand-in (stubs/RatingsServer.java). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RatingTest {

    static Process server;
    static GameScreen game;
    static int aliceScore, bobScore;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the server's source file directly with the current JVM's java launcher, and merges
        // its error output into standard output so one reader sees both.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RatingsServer.java", "8080")
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so it is listening before any test
        // connects; if the line is something else, the assertion shows it.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("ratings stand-in"));
        game = Emulator.toMainMenu();
    }

    @AfterClass
    public static void stopServer() {
        // t7 already destroys the process; this also stops it when the run ends before t7.
        server.destroy();
    }

    /**
     * Reads the named field of RatingClient through Emulator.get, so the tests can inspect its
     * screens and arrays.
     */
    static Object screen(String name) throws Exception {
        return get(RatingClient.class, name);
    }

    /**
     * A condition polled by press; it may throw, because most checks read fields by reflection.
     */
    interface Check {
        boolean done() throws Exception;
    }

    /** Presses the key until the check holds: a press that falls between two frames is lost. */
    static void press(int key, Check check) throws Exception {
        // Gives at most 20 presses, each followed by up to ten waits of 100 ms, so a key is tried
        // for about 20 s before the assertion fails and names the key and the rating state.
        for (int i = 0; !check.done(); i++) {
            assertTrue("key " + key + " in state " + Network.rating.state, i < 20);
            Emulator.press(key);
            for (int wait = 0; wait < 10 && !check.done(); wait++) {
                Thread.sleep(100L);
            }
        }
    }

    static void toState(int state, int key) throws Exception {
        press(key, () -> Network.rating.state == state);
    }

    /** Moves the list's cursor to the item. */
    static void select(Object list, int item) throws Exception {
        // Each -2 press moves the selection on; the item must be reached within 20 presses.
        for (int i = 0; (Integer) get(list, "selected") != item; i++) {
            assertTrue(i < 20);
            Emulator.press(-2);
        }
    }

    /** Moves the focus of the profile form to its item. */
    static void focus(int index) throws Exception {
        Object form = screen("formScreen");
        Vector items = (Vector) get(form, "items");
        // Chooses -2 when the focus is before the target item and -1 otherwise. Example: focus on
        // item 1 and target 4 gives -2, pressed until the focused item is element 4.
        press(items.indexOf(get(form, "focused")) < index ? -2 : -1, () -> get(form, "focused") == items.elementAt(index));
    }

    /** Fire on the focused text field; the phone's editor gets the text and OK. */
    static void type(String text) throws Exception {
        Display display = Display.getDisplay((MIDlet) Midlet.midlet);
        // Fire opens the phone's TextBox editor, and setString needs that box, so the press waits
        // until it is the current screen.
        press('5', () -> display.getCurrent() instanceof javax.microedition.lcdui.TextBox);
        Displayable box = display.getCurrent();
        ((javax.microedition.lcdui.TextBox) box).setString(text);
        // getCommands and getCommandListener are taken with getDeclaredMethod and setAccessible,
        // so the test can call them from outside their package and fire the box's first command on
        // its listener.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(box)).commandAction((Command) ((Vector) commands.invoke(box)).elementAt(0), box);
    }

    /**
     * Fills item 0 with the name, item 1 with the password and item 2 with "30", leaves item 3
     * untouched, and fires on item 4 until a popup (the wait popup or the answer) opens.
     */
    static void register(String name, String password) throws Exception {
        focus(0);
        type(name);
        focus(1);
        type(password);
        focus(2);
        type("30");
        focus(4);
        press('5', () -> !message("formScreen").equals(""));
    }

    /** The message of the popup open on that screen, "" if none. */
    static String message(String screenName) throws Exception {
        Object popup = get(screen(screenName), "popup");
        // A closed popup counts as none, so a dismissed popup that is still referenced reads as
        // "".
        return popup == null || (Boolean) get(popup, "closed") ? "" : get(popup, "message").toString();
    }

    /** The message of the popup the server's answer opened (after the wait popup). */
    static String answer(String screenName) throws Exception {
        // Polls for up to 10 s while there is no popup or only the wait popup text(73). After the
        // timeout it returns whatever is shown, so the caller's assertEquals reports it.
        long end = System.currentTimeMillis() + 10000L;
        String text = message(screenName);
        while ((text.equals("") || text.equals(text(73))) && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
            text = message(screenName);
        }
        return text;
    }

    /** Fire on the menu item; returns the answer's popup message. */
    static String send(int item) throws Exception {
        select(screen("listMenu"), item);
        // The first popup to open is the wait popup, so answer then waits for the server's reply
        // to replace it.
        press('5', () -> !message("listMenu").equals(""));
        return answer("listMenu");
    }

    static void closePopup(String screenName) throws Exception {
        // Fires until no popup is open on that screen.
        press('5', () -> message(screenName).equals(""));
    }

    /** The game's start-up steps for the rating (new client, stored profile, screens), with the game loop paused. */
    static void startRatingAgain() throws Exception {
        // Pausing the loop and sleeping 300 ms keeps frames from using Network.rating while it is
        // replaced. loadRecord(false) reads the stored profile, so deleting a record store
        // beforehand changes what the new client finds.
        Midlet.pause();
        Thread.sleep(300L);
        Network.rating = new RatingClient(game);
        Network.rating.loadRecord(false);
        Network.rating.buildScreens();
        Midlet.resume();
    }

    static void openRating() throws Exception {
        // Item 2 of the main menu opens the rating; the helper then waits for rating state 1, the
        // menu.
        select(get(game, "mainMenu"), 2);
        press('5', () -> game.state != GameScreen.MAIN_MENU);
        Emulator.waitFor(Network.rating, 1, 0);
    }

    static String text(int id) {
        // Turns a text id into the string that popups show, so it can be compared with their
        // messages.
        return new Label(id, Network.font).toString();
    }

    static int[] menuImage() {
        // Renders the current rating screen off-screen and returns its pixels. t3 compares two
        // renders; t4 and t4b need only the render to finish without throwing.
        Image image = Image.createImage(Config.screenWidth, Config.screenHeight);
        Network.rating.render(image.getGraphics());
        int[] rgb = new int[Config.screenWidth * Config.screenHeight];
        image.getRGB(rgb, 0, Config.screenWidth, 0, 0, Config.screenWidth, Config.screenHeight);
        return rgb;
    }

    /** Answers one request of the game with the state (no data follows it); returns the request's command. */
    static int reply(ServerSocket server, int state) throws Exception {
        Socket socket = server.accept();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = 0;
        // Reads header lines up to the blank line and keeps Content-Length; its 15-character name
        // is cut off before parsing. It then reads exactly that many body bytes.
        for (String line; !(line = in.readLine()).equals(""); ) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The body is three ints and three zero bytes, 15 bytes in all, which is the
        // Content-Length sent. For state 110 the ints are 0, 7 and 110.
        out.writeInt(0);
        out.writeInt(7);
        out.writeInt(state);
        out.write(new byte[3]);
        socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + bytes.size() + "\r\n\r\n").getBytes());
        socket.getOutputStream().write(bytes.toByteArray());
        socket.close();
        // The request's command is the big-endian int at body bytes 8 to 11; a body shorter than
        // 12 bytes makes this throw.
        return new DataInputStream(new ByteArrayInputStream(body, 8, 4)).readInt();
    }

    /** The rows of the results screen: "place name score activity;" each. */
    static String rows() throws Exception {
        StringBuffer rows = new StringBuffer();
        int[] scores = (int[]) screen("totals");
        int[] votes = (int[]) screen("votes");
        // Index 0 of names holds the player's own profile (names[0] is Alice in t4), so rows start
        // at 1. The place is firstSlot + i - 1; with firstSlot 1, rows 1 and 2 are places 1 and 2.
        for (int i = 1; i <= (Integer) screen("slotCount"); i++) {
            rows.append((Integer) screen("firstSlot") + i - 1).append(' ').append(RatingClient.names[i]).append(' ').append(scores[i]).append(' ').append(votes[i]).append(';');
        }
        return rows.toString();
    }

    @Test
    public void t1_registersWithNameAndPasswordOfThreeToEightLetters() throws Exception {
        openRating();
        // Fire on the rating menu reaches state 2, the registration form.
        toState(2, '5');
        // "Al" has two letters and is refused with text(87). Only the name is retyped afterwards;
        // the password stays in its field.
        register("Al", "secret");
        assertEquals(text(87), answer("formScreen"));
        closePopup("formScreen");
        focus(0);
        type("Alice");
        focus(4);
        press('5', () -> !message("formScreen").equals(""));
        assertEquals(text(81), answer("formScreen"));
        assertTrue(RatingClient.userIds[0] > 0);
        closePopup("formScreen");
        // After a successful registration the client reaches state 3, the avatar screen that t2
        // uses.
        Emulator.waitFor(Network.rating, 3, 0);
    }

    @Test
    public void t2_choosesAnAvatarFromTheGrid() throws Exception {
        ListItem grid = (ListItem) ((Vector) get(screen("avatarScreen"), "items")).elementAt(0);
        // -4 moves the grid's index to 1; t2 expects avatarIndexes[0] to be 2 after confirming.
        press(-4, () -> grid.index == 1);
        toState(1, '5');
        assertEquals(2, ((int[]) screen("avatarIndexes"))[0]);
    }

    @Test
    public void t3_sendsTheResultAndTheMenuShowsTheMedals() throws Exception {
        int[] before = menuImage();
        // Setting medal bit 1 must change the rendered menu.
        RatingClient.setMedalBit(1, true);
        assertFalse(Arrays.equals(before, menuImage()));
        aliceScore = game.calculateScore();
        // The result is sent twice, so Alice's activity in t5's rows is 2.
        for (int i = 0; i < 2; i++) {
            assertEquals(text(82), send(1));
            closePopup("listMenu");
        }
    }

    @Test
    public void t4_profileAndAvatarSurviveARestart() throws Exception {
        int id = RatingClient.userIds[0];
        // '#' returns to the main menu, so the restart does not replace the client while its
        // screen is shown.
        press('#', () -> game.state == GameScreen.MAIN_MENU);
        startRatingAgain();
        assertEquals("Alice", RatingClient.names[0]);
        assertEquals(id, RatingClient.userIds[0]);
        openRating();
        menuImage();
        // State 3 is reached on the avatar screen, which must hold avatar 2 as loaded from
        // storage.
        toState(3, '5');
        assertEquals(2, ((int[]) screen("avatarIndexes"))[0]);
    }

    @Test
    public void t4b_aProfileWhoseAvatarWasNotSavedStillShowsTheMenu() throws Exception {
        toState(1, '#');
        press('#', () -> game.state == GameScreen.MAIN_MENU);
        // Deleting "avatars" leaves a profile without a saved avatar; opening and rendering the
        // menu must still work.
        RecordStore.deleteRecordStore("avatars");
        startRatingAgain();
        openRating();
        menuImage();
    }

    @Test
    public void t5_topListsShowBothProfilesInScoreOrder() throws Exception {
        toState(1, '#');
        press('#', () -> game.state == GameScreen.MAIN_MENU);
        // Deleting "profiles" leaves the restarted client without a profile, so a second player
        // can register. A full SATIETY stat then raises the score above Alice's.
        RecordStore.deleteRecordStore("profiles");
        startRatingAgain();
        GameScreen.roomScreen.cat.stats.values[Cat.SATIETY] = Cat.FULL;
        bobScore = game.calculateScore();
        assertTrue(bobScore > aliceScore);
        openRating();
        toState(2, '5');
        register("Bob", "pass12");
        assertEquals(text(81), answer("formScreen"));
        closePopup("formScreen");
        toState(1, '#');
        assertEquals(text(82), send(1));
        closePopup("listMenu");
        select(screen("listMenu"), 2);
        toState(6, '5');
        String both = "1 Bob " + bobScore + " 1;2 Alice " + aliceScore + " 2;";
        // Lists are opened in the order 2, 0, 1. The first two expect Bob's higher score first;
        // list 1 expects Alice first, who has two sends to Bob's one.
        int[] lists = {2, 0, 1};
        for (int i = 0; i < 3; i++) {
            select(screen("ratingList"), lists[i]);
            toState(4, '5');
            assertEquals(i < 2 ? both : "1 Alice " + aliceScore + " 2;2 Bob " + bobScore + " 1;", rows());
            toState(6, '#');
        }
        // The last list loaded is list 1, with Alice in row 1: avatar 2 from t2 and medal mask 2,
        // which is 1 << 1 for the bit set in t3.
        assertEquals(2, ((int[]) screen("avatarIndexes"))[1]);
        assertEquals(2, ((int[]) screen("medalMask"))[1]);
        toState(1, '#');
    }

    @Test
    public void t6_myPositionShowsTheOwnRow() throws Exception {
        // Menu item 3 loads the rows around the current profile, which is now Bob.
        select(screen("listMenu"), 3);
        toState(4, '5');
        assertTrue(rows().contains("1 Bob " + bobScore + " 1;"));
        toState(1, '#');
    }

    @Test
    public void t7_withTheServerStoppedTheErrorShowsAndTheGameGoesOn() throws Exception {
        // waitFor makes sure the process has exited, so nothing answers on the port when the
        // result is sent.
        server.destroy();
        server.waitFor();
        assertEquals(text(74), send(1));
        closePopup("listMenu");
        // After the error popup the client is still on its menu, state 1.
        assertEquals(1, Network.rating.state);
        press('#', () -> game.state == GameScreen.MAIN_MENU);
    }

    @Test
    public void t8_theWaitPopupCanBeCancelled() throws Exception {
        // Nothing ever accepts on this socket, so the request gets no answer and the wait popup
        // stays until the menu key cancels it; text(79) is shown afterwards.
        ServerSocket silent = new ServerSocket(8080);
        openRating();
        select(screen("listMenu"), 3);
        press('5', () -> message("listMenu").equals(text(73)));
        press(Config.menuKey, () -> !message("listMenu").equals(text(73)));
        assertEquals(text(79), message("listMenu"));
        silent.close();
    }

    @Test
    public void t9_aRetryAnswerSendsTheSameRequestAgain() throws Exception {
        ServerSocket server = new ServerSocket(8080);
        // t8 leaves its text(79) popup open on the menu, so it is closed first.
        closePopup("listMenu");
        select(screen("listMenu"), 1);
        press('5', () -> !message("listMenu").equals(""));
        // After the first reply with state 110 the game sends command 20 again; replying 20 the
        // second time ends with text(82), as in t3.
        assertEquals(20, reply(server, 110));
        assertEquals(20, reply(server, 20));
        assertEquals(text(82), answer("listMenu"));
        server.close();
    }
}
