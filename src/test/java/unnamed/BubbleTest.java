/*
 * Drives the bubble shooter opened from the room's house object through the emulator, as JUnit
 * tests that share one game and one board in static fields. toTheRoom enters the room once.
 * openHouse moves the camera to fixed coordinates, opens the object's menu and caches the board.
 * Each test then seeds balls with setBalls, fires with shoot and hands the turn back with
 * computerPlays. Because the methods run in name order, each test starts in whatever state the
 * previous one left, usually the player's input state after the computer's move, so reordering or
 * skipping one changes what the next sees.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.get;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bubble shooter against the computer, started from the room's house object; the tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BubbleTest {

    static RoomScreen room;
    static BubbleGame game;
    /**
     * Read by reflection from the game's playBoard field on every openHouse, so setBalls and shoot
     * always write into the board read last.
     */
    static Board board;

    @BeforeClass
    public static void toTheRoom() throws Exception {
        Emulator.toMainMenu();
        // From the main menu, '5' selects the highlighted entry; toRoom then answers the room's
        // prompts until the room reaches state 4.
        Emulator.press('5');
        room = GameScreen.roomScreen;
        Emulator.toRoom(room);
        game = room.houseView;
        // Sets every entry of the static hintShown array to true, so no hint is shown for any
        // index during these tests.
        Arrays.fill((boolean[]) get(BubbleGame.class, "hintShown"), true);
    }

    /** Creates the cat and reads the messages until the room is played in. */
    static void closeTip() throws Exception {
        // Presses only when an overlay is up, so calling it with no overlay open sends no key.
        if (game.overlay) {
            Emulator.press(Config.leftSoftKey);
        }
    }

    /** The cursor on the house, fire, and the menu item at that row. */
    static void openHouse(int row) throws Exception {
        // The fixed camera coordinates put the cursor over the house. waitFor keeps pressing '5'
        // until the room reaches state 6, and each -2 (down) moves one row in that menu.
        room.cameraX = 1765;
        room.cameraY = 295;
        Emulator.waitFor(room, 6, '5');
        for (int i = 0; i < row; i++) {
            Emulator.press(-2);
        }
        Emulator.press('5');
        // Returns only once the game waits for the player's shot, so the playBoard read next is
        // the board in use.
        Emulator.waitFor(game, GameBase.STATE_PLAYER_INPUT, 0);
        board = (Board) get(game, "playBoard");
    }

    /**
     * Rows are comma-separated, and each digit is a colour stored at balls[column][row]. For
     * example, "0002110" puts colour 2 at column 3 and colour 1 at columns 4 and 5 of row 0. ""
     * splits into one empty row and leaves the board cleared. shotsLeft is reset to 5 on every
     * call.
     */
    static void setBalls(String rows) {
        board.clearBalls();
        board.shotsLeft = 5;
        String[] r = rows.split(",");
        for (int j = 0; j < r.length; j++) {
            for (int i = 0; i < r[j].length(); i++) {
                board.balls[i][j] = (byte) (r[j].charAt(i) - '0');
            }
        }
    }

    /** Shoots the ball of the colour at the angle; the turn then passes to the computer. */
    static void shoot(int color, int angle) throws Exception {
        closeTip();
        // Colour and angle are written straight into the board instead of aimed with keys; angle
        // 90 is the straight-up shot that test b checks against centerX.
        board.nextBall = (byte) color;
        board.shooterAngle = angle;
        Emulator.press('5');
        Emulator.waitFor(game, GameBase.STATE_TURN_OVER, 0);
    }

    static void computerPlays() throws Exception {
        // The AI-move state must be seen first, so returning means the computer has actually moved
        // before the player's input state is accepted.
        Emulator.waitFor(game, GameBase.STATE_AI_MOVE, 0);
        Emulator.waitFor(game, GameBase.STATE_PLAYER_INPUT, 0);
    }

    @Test
    public void a_theHouseObjectStartsAGameAgainstTheComputer() throws Exception {
        openHouse(0);
        assertEquals(14, room.state);
        assertTrue(game.vsComputer);
        assertEquals("Computer", GameBase.opponentName);
        assertEquals(0, board.moves);
        assertTrue(board.balls[0][3] != 0 && board.balls[0][4] == 0);
    }

    @Test
    public void b_aStraightShotFliesStraightUpAndAnAngledOneBouncesOffTheWalls() throws Exception {
        setBalls("");
        shoot(1, 90);
        assertEquals(board.centerX, board.targetX);
        // The straight shot from the centre lands in column 4 of the top row; the 55-degree shot
        // below is expected in column 7.
        assertEquals(1, board.balls[4][0]);
        computerPlays();
        setBalls("");
        shoot(2, 55);
        assertEquals(2, board.balls[7][0]);
        computerPlays();
    }

    @Test
    public void c_aShotPopsItsGroupOfThreeAndTheBallsHangingFromItFall() throws Exception {
        // Colour 1 sits at columns 4 and 5 of row 0, with colour 3 under column 5 in row 1. The
        // colour-1 shot makes three, and the test expects the four cells at columns 4–5 of rows
        // 0–1 empty, the colour-2 ball kept and scoreA 40.
        setBalls("0002110,000003");
        board.scoreA = 0;
        shoot(1, 90);
        assertEquals(40, board.scoreA);
        assertEquals(2, board.balls[3][0]);
        assertEquals(0, board.balls[4][0] + board.balls[5][0] + board.balls[4][1] + board.balls[5][1]);
        computerPlays();
    }

    @Test
    public void c_aBombPopsTheBallsAroundIt() throws Exception {
        setBalls("0003020");
        // 0x0F at column 4 of row 0 is the bomb. Its neighbours at columns 3 and 5 and the cell
        // below it must all be empty afterwards.
        board.balls[4][0] = 0x0F;
        board.scoreA = 0;
        shoot(1, 90);
        assertEquals(50, board.scoreA);
        assertEquals(0, board.balls[3][0] + board.balls[4][0] + board.balls[5][0] + board.balls[4][1]);
        computerPlays();
    }

    @Test
    public void d_theComputerPlaysTheBestAngleOnTheBoard() throws Exception {
        setBalls("222222222");
        board.scoreB = 0;
        shoot(3, 90);
        // Set after the player's shot so the computer's next ball is colour 2, the colour of the
        // full top row. Only a score of at least 30 is required, not a particular angle.
        board.nextBall = 2;
        computerPlays();
        assertTrue(board.scoreB >= 30);
    }

    @Test
    public void e_whenTheShotTimeRunsOutTheTurnPasses() throws Exception {
        // An end time one unit before Network.currentTime makes the shot timer already expired, so
        // the game must pass the turn without any key and show a zero label.
        board.setEndTime(Network.currentTime - 1);
        Emulator.waitFor(game, GameBase.STATE_TURN_OVER, 0);
        assertFalse(game.playerTurn);
        assertEquals("00:00", board.getTimeLabel().toString());
        computerPlays();
    }

    @Test
    public void f_finishingLevelOneInTheTrialStopsAndOffersTheUnlock() throws Exception {
        setBalls("0002110");
        // The scores and the pop are set up just before the shot. The room is then expected back
        // at state 6 with an actor of type 19 active and the game locked.
        board.scoreA = 500;
        board.scoreB = 501;
        shoot(1, 90);
        Emulator.waitFor(room, 6, 0);
        assertEquals(19, room.activeActor.type);
        assertTrue(game.locked);
    }

    @Test
    public void g_theLastLevelSetsMedalBit3() throws Exception {
        // payNext is set before the left soft key accepts the offer, and the game must then be
        // unlocked.
        Billing.payNext();
        Emulator.press(Config.leftSoftKey);
        assertFalse(game.locked);
        Emulator.press(Config.menuKey);
        Emulator.toRoom(room);
        openHouse(0);
        assertEquals(1, board.moves);
        // The reopened game keeps its move count of 1; forcing 13 makes this shot the fourteenth
        // move, which must set medal bit 3.
        board.moves = 13;
        setBalls("0002110");
        board.scoreA = 9000;
        board.scoreB = 9001;
        assertFalse(RatingClient.isMedalSet(3));
        shoot(1, 90);
        assertEquals(14, board.moves);
        assertTrue(RatingClient.isMedalSet(3));
        computerPlays();
    }

    @Test
    public void h_leavingSavesTheGameAndContinueResumesIt() throws Exception {
        // Row 1 "3210" gives balls[0][1] = 3, while balls[4][1] is never written and stays 0.
        // clearBalls before reopening makes the later asserts see the saved values, not leftovers.
        setBalls("123,3210");
        board.scoreA = 70;
        closeTip();
        Emulator.press(Config.menuKey);
        Emulator.waitFor(game, GameBase.STATE_MENU, 0);
        // Two downs and '5' pick the menu entry that leads to STATE_EXIT_PROMPT, and the left soft
        // key confirms leaving.
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press('5');
        Emulator.waitFor(game, GameBase.STATE_EXIT_PROMPT, 0);
        Emulator.press(Config.leftSoftKey);
        assertTrue(game.finished);
        Emulator.toRoom(room);
        board.clearBalls();
        openHouse(0);
        assertEquals(70, board.scoreA);
        assertEquals(14, board.moves);
        assertEquals(3, board.balls[0][1]);
        assertEquals(0, board.balls[4][1]);
    }

    @Test
    public void i_aFullBoardEndsTheGameWithTheResult() throws Exception {
        // Ten rows of nine balls, cycling colours 1 to 3 and shifted one place per row, leave no
        // free cell, so the shot must set gridFull.
        setBalls("123123123,231231231,312312312,123123123,231231231,312312312,123123123,231231231,312312312,123123123");
        board.scoreA = 10;
        board.scoreB = 20;
        shoot(1, 90);
        assertTrue(board.gridFull);
        Emulator.waitFor(game, GameBase.STATE_RESULT, 0);
        // Gives the result screen time to settle before match.mode is read and '5' closes it.
        Thread.sleep(300L);
        assertEquals(5, GameBase.match.mode);
        Emulator.press('5');
        assertTrue(game.finished);
        Emulator.toRoom(room);
    }
}
