package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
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
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RatingsServer.java", "8080")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("ratings stand-in"));
        game = Emulator.toMainMenu();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static Object get(Object owner, String name) throws Exception {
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

    static Object screen(String name) throws Exception {
        return get(RatingClient.class, name);
    }

    /** Moves the list's cursor to the item and presses fire. */
    static void choose(Object list, int item) throws Exception {
        while (((Integer) get(list, "selected")) != item) {
            Emulator.press(-2);
        }
        Emulator.press('5');
    }

    /** Fire on the focused text field, then the phone's editor gets the text and OK; down to the next item. */
    static void type(String text) throws Exception {
        Emulator.press('5');
        Displayable box = Display.getDisplay((MIDlet) Midlet.midlet).getCurrent();
        ((javax.microedition.lcdui.TextBox) box).setString(text);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(box)).commandAction((Command) ((Vector) commands.invoke(box)).elementAt(0), box);
        Emulator.press(-2);
    }

    static void register(String name, String password) throws Exception {
        Emulator.waitFor(Network.rating, 2, 0);
        type(name);
        type(password);
        type("30");
        Emulator.press(-2);
        Emulator.press('5');
    }

    /** The message of the popup the answer opened on that screen (after the wait popup). */
    static String answer(String screenName) throws Exception {
        long end = System.currentTimeMillis() + 10000L;
        String text = "";
        while ((text.equals("") || text.equals(text(73))) && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
            Object popup = get(screen(screenName), "popup");
            text = popup == null || (Boolean) get(popup, "closed") ? "" : get(popup, "message").toString();
        }
        return text;
    }

    static String text(int id) {
        return new Label(id, Network.font).toString();
    }

    static int[] menuImage() {
        Image image = Image.createImage(Config.screenWidth, Config.screenHeight);
        Network.rating.render(image.getGraphics());
        int[] rgb = new int[Config.screenWidth * Config.screenHeight];
        image.getRGB(rgb, 0, Config.screenWidth, 0, 0, Config.screenWidth, Config.screenHeight);
        return rgb;
    }

    /** The rows of the results screen: "place name score activity;" each. */
    static String rows() throws Exception {
        Emulator.waitFor(Network.rating, 4, 0);
        StringBuffer rows = new StringBuffer();
        int[] scores = (int[]) screen("totals");
        int[] votes = (int[]) screen("votes");
        for (int i = 1; i <= (Integer) screen("slotCount"); i++) {
            rows.append((Integer) screen("firstSlot") + i - 1).append(' ').append(RatingClient.names[i]).append(' ').append(scores[i]).append(' ').append(votes[i]).append(';');
        }
        return rows.toString();
    }

    @Test
    public void t1_registersWithNameAndPasswordOfThreeToEightLetters() throws Exception {
        choose(get(game, "mainMenu"), 2);
        Emulator.waitFor(Network.rating, 1, 0);
        Emulator.press('5');
        register("Al", "secret");
        assertEquals(text(87), answer("formScreen"));
        Emulator.press('5');
        for (int i = 0; i < 4; i++) {
            Emulator.press(-1);
        }
        type("Alice");
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press('5');
        assertEquals(text(81), answer("formScreen"));
        assertTrue(RatingClient.scores[0] > 0);
        Emulator.press('5');
        Emulator.waitFor(Network.rating, 3, 0);
    }

    @Test
    public void t2_choosesAnAvatarFromTheGrid() throws Exception {
        Emulator.press(-4);
        Emulator.press('5');
        Emulator.waitFor(Network.rating, 1, 0);
        assertEquals(2, ((int[]) screen("ranks"))[0]);
    }

    @Test
    public void t3_sendsTheResultAndTheMenuShowsTheMedals() throws Exception {
        int[] before = menuImage();
        RatingClient.setMedalBit(1, true);
        assertFalse(Arrays.equals(before, menuImage()));
        aliceScore = game.calculateScore();
        for (int i = 0; i < 2; i++) {
            choose(screen("listMenu"), 1);
            assertEquals(text(82), answer("listMenu"));
            Emulator.press('5');
        }
    }

    @Test
    public void t4_profileAndAvatarSurviveARestart() throws Exception {
        int id = RatingClient.scores[0];
        Emulator.press('#');
        Emulator.waitFor(game, GameScreen.MAIN_MENU, 0);
        Network.rating = new RatingClient(game);
        Network.rating.loadRecord(false);
        Network.rating.buildScreens();
        assertEquals("Alice", RatingClient.names[0]);
        assertEquals(id, RatingClient.scores[0]);
        Emulator.press('5');
        Emulator.waitFor(Network.rating, 1, 0);
        menuImage();
        Emulator.press('5');
        Emulator.waitFor(Network.rating, 3, 0);
        assertEquals(2, ((int[]) screen("ranks"))[0]);
    }

    @Test
    public void t5_topListsShowBothProfilesInScoreOrder() throws Exception {
        Emulator.press('#');
        Emulator.press('#');
        Emulator.waitFor(game, GameScreen.MAIN_MENU, 0);
        RecordStore.deleteRecordStore("profiles");
        RecordStore.deleteRecordStore("avatars");
        Network.rating = new RatingClient(game);
        Network.rating.buildScreens();
        GameScreen.roomScreen.cat.stats.values[Cat.SATIETY] = Cat.FULL;
        bobScore = game.calculateScore();
        assertTrue(bobScore > aliceScore);
        Emulator.press('5');
        Emulator.waitFor(Network.rating, 1, 0);
        Emulator.press('5');
        register("Bob", "pass12");
        assertEquals(text(81), answer("formScreen"));
        Emulator.press('5');
        Emulator.waitFor(Network.rating, 3, 0);
        Emulator.press('#');
        Emulator.waitFor(Network.rating, 1, 0);
        choose(screen("listMenu"), 1);
        assertEquals(text(82), answer("listMenu"));
        Emulator.press('5');
        String both = "1 Bob " + bobScore + " 1;2 Alice " + aliceScore + " 2;";
        choose(screen("listMenu"), 2);
        Emulator.waitFor(Network.rating, 6, 0);
        choose(screen("ratingList"), 2);
        assertEquals(both, rows());
        assertEquals(2, ((int[]) screen("ranks"))[2]);
        assertEquals(2, ((int[]) screen("medalMask"))[2]);
        Emulator.press('#');
        choose(screen("ratingList"), 0);
        assertEquals(both, rows());
        Emulator.press('#');
        choose(screen("ratingList"), 1);
        assertEquals("1 Alice " + aliceScore + " 2;2 Bob " + bobScore + " 1;", rows());
        Emulator.press('#');
        Emulator.press('#');
        Emulator.waitFor(Network.rating, 1, 0);
    }

    @Test
    public void t6_myPositionShowsTheOwnRow() throws Exception {
        choose(screen("listMenu"), 3);
        assertTrue(rows().contains("1 Bob " + bobScore + " 1;"));
        Emulator.press('#');
        Emulator.waitFor(Network.rating, 1, 0);
    }

    @Test
    public void t7_withTheServerStoppedTheErrorShowsAndTheGameGoesOn() throws Exception {
        server.destroy();
        server.waitFor();
        choose(screen("listMenu"), 1);
        assertEquals(text(74), answer("listMenu"));
        Emulator.press('5');
        Emulator.waitFor(Network.rating, 1, 0);
        Emulator.press('#');
        Emulator.waitFor(game, GameScreen.MAIN_MENU, 0);
    }

    @Test
    public void t8_theWaitPopupCanBeCancelled() throws Exception {
        ServerSocket silent = new ServerSocket(8080);
        Emulator.press('5');
        Emulator.waitFor(Network.rating, 1, 0);
        choose(screen("listMenu"), 3);
        Emulator.press(Config.menuKey);
        assertEquals(text(79), answer("listMenu"));
        silent.close();
    }
}
