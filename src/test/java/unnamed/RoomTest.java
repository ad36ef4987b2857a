/*
 * Creates a new cat through the emulator, then checks the room: cursor and map scrolling, the
 * stats sign, queued messages, pick-ups, the survey, and writing and reading the room's state. The
 * tests run in name order on the one room built in createTheCat, which RoomObjectsTest also calls
 * to build its room. Room state 2 is a dialog that the helpers answer with the menu key, and state
 * 4 is the room in play; waitForRoom answers dialogs until state 4 holds steadily.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cat's room: a new cat, playing with the room's objects, medals and the room's save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomTest {

    static GameScreen game;
    static RoomScreen room;

    @BeforeClass
    public static void createTheCat() throws Exception {
        game = Emulator.toMainMenu();
        // The left soft key starts a new cat with a dialog (state 2). In the following state 1, -4
        // picks the colour that test a expects as catVariant 1, and a second dialog is answered
        // before the room is played.
        Emulator.press(Config.leftSoftKey);
        room = GameScreen.roomScreen;
        Emulator.waitFor(room, 2, 0);
        Emulator.press(Config.menuKey);
        Emulator.waitFor(room, 1, 0);
        Emulator.press(-4);
        Emulator.press(Config.leftSoftKey);
        Emulator.waitFor(room, 2, 0);
        Emulator.press(Config.menuKey);
        waitForRoom();
    }

    // answers the queued messages until the room is played again
    static void waitForRoom() throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        // calm counts consecutive polls in state 4; three in a row are needed, so a dialog that
        // opens just after the room returns is still answered. The wait is capped at 20 s.
        int calm = 0;
        while (calm < 3 && System.currentTimeMillis() < end) {
            calm = room.state == 4 ? calm + 1 : 0;
            if (room.state == 2) {
                answer();
            } else {
                Thread.sleep(200L);
            }
        }
        assertEquals(4, room.state);
    }

    // the dialog takes keys once the camera has reached its point
    static void answer() throws Exception {
        int x;
        // While the camera moves, scrollX changes; two equal readings 300 ms apart mean it has
        // stopped and the dialog will take the key.
        do {
            x = room.map.scrollX;
            Thread.sleep(300L);
        } while (x != room.map.scrollX);
        Emulator.press(Config.menuKey);
    }

    static void fireOn(Villager actor) throws Exception {
        // The 300 ms sleep lets frames move the cursor onto the actor before fire.
        room.centerOnActor(actor);
        Thread.sleep(300L);
        Emulator.press('5');
    }

    @Test
    public void a_newCatIsNamedWithTheChosenColour() {
        assertEquals("cat", room.cat.name);
        assertEquals(1, room.cat.catVariant);
        assertTrue(room.flagsSeen[1]);
        // fed and clean from the start
        assertTrue(RatingClient.isMedalSet(1));
    }

    @Test
    public void b_keysMoveTheCursorAndScrollTheMap() throws Exception {
        int scroll = room.map.scrollX;
        // The cursor starts at the middle of the view; four presses of '6' must move it right and
        // scroll the map.
        room.cameraX = scroll + (room.map.viewWidth >> 1);
        room.cat.tileX = 60;
        for (int i = 0; i < 4; i++) {
            Emulator.press('6');
        }
        assertTrue(room.cameraX > scroll + (room.map.viewWidth >> 1));
        assertTrue(room.map.scrollX > scroll);
    }

    @Test
    public void c_signOpensTheStatsOfTheCat() throws Exception {
        // The type-40 sign opens state 15; the left soft key closes it, and afterwards the score
        // is positive.
        fireOn(room.findActor((byte) 40));
        Emulator.waitFor(room, 15, 0);
        Emulator.press(Config.leftSoftKey);
        waitForRoom();
        assertTrue(game.calculateScore() > 0);
    }

    @Test
    public void d_messagesShowOneAfterAnother() throws Exception {
        // Two queued messages each open their own dialog in turn; after the second, the room is
        // back in state 4.
        room.addMessage(38);
        room.addMessage(246);
        Emulator.waitFor(room, 2, 0);
        answer();
        Emulator.waitFor(room, 2, 0);
        answer();
        Emulator.waitFor(room, 4, 0);
    }

    @Test
    public void e_pickUpIsTakenAway() throws Exception {
        // Crumbs of type 50 at tile 30, 13 must be gone 300 ms after the left soft key is pressed
        // with the cursor on them.
        Villager crumbs = new Villager(0, 0, room.width, room.height, room.spriteType, (byte) 50, room, 30, 13);
        crumbs.initSprite();
        room.actors.put(room.actors.nextIndex++, crumbs);
        room.cat.tileX = 60;
        room.centerOnActor(crumbs);
        Thread.sleep(300L);
        Emulator.press(Config.leftSoftKey);
        Thread.sleep(300L);
        assertNull(room.findActor((byte) 50));
    }

    @Test
    public void f_surveyComesAfterTwoWeeks() throws Exception {
        // firstVisitTime is private, so it is set by reflection to 15 days back. Within 500 ms a
        // survey of type 64 appears, and it stays in the room after its dialog is answered.
        java.lang.reflect.Field first = RoomScreen.class.getDeclaredField("firstVisitTime");
        first.setAccessible(true);
        first.setLong(room, Network.currentTime - 15 * 86400000L);
        Thread.sleep(500L);
        Villager survey = room.findActor((byte) 64);
        assertNotNull(survey);
        fireOn(survey);
        Emulator.waitFor(room, 2, 0);
        Emulator.press(Config.menuKey);
        waitForRoom();
        assertNotNull(room.findActor((byte) 64));
    }

    @Test
    public void g_saveRestoresTheRoomAndBringsThePetAfterFourDays() throws Exception {
        room.cat.name = "Tom";
        room.cat.stats.values[Cat.SATIETY] = 123456;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        room.writeState(new DataOutputStream(bytes));
        // lastSaveTime is moved five days back before the saved bytes are read, so the restored
        // room must bring the pet and set flagsSeen[25].
        Network.shop.lastSaveTime = Network.currentTime - 5 * 86400000L;

        RoomScreen restarted = new RoomScreen(0, 0, room.width, room.height, room.spriteType, game);
        restarted.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), (byte) 2);
        assertEquals("Tom", restarted.cat.name);
        assertEquals(1, restarted.cat.catVariant);
        assertEquals(123456, restarted.cat.stats.values[Cat.SATIETY]);
        assertEquals(room.actors.size, restarted.actors.size);
        assertTrue(restarted.flagsSeen[1]);
        assertNotNull(restarted.pet);
        assertTrue(restarted.flagsSeen[25]);
        restarted.initGame();
        // Both the static roomScreen and the local room now point at the restored room, so later
        // tests and helpers use it.
        GameScreen.roomScreen = room = restarted;
        restarted.onShow();
        waitForRoom();
        CatActor pet = restarted.pet;
        // Combines cellX and offsetX into one position, so a move in either changes it; the loop
        // waits up to 10 s for a change.
        int x = pet.cellX * 3200 + pet.offsetX;
        long end = System.currentTimeMillis() + 10000L;
        while (pet.cellX * 3200 + pet.offsetX == x && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        assertTrue(pet.action != 0);
        assertTrue(pet.cellX * 3200 + pet.offsetX != x);
    }

    @Test
    public void h_hashLeavesTheRoom() throws Exception {
        // '#' leaves the room for the main menu.
        Emulator.press('#');
        Emulator.waitFor(game, GameScreen.MAIN_MENU, 0);
    }
}
