/*
 * Drives the match-3 game against the computer in the emulator, by key presses and by writing the
 * board's fields directly. Each test starts from the state the previous one left, from opening the
 * game through refused and accepted swaps, cascades, the computer's turns, a timeout, the trial
 * lock and unlock, saving and restarting, the last level's medal and the end of the game. setBoard
 * waits until the board is idle and then writes an 8x8 layout of digit rows, both scores and a
 * fresh deadline.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.get;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import phone.Midlet;

/** The tile game (match-3) against the computer, started from the room's farm object; the tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {

    static final int UP = -1, DOWN = -2, RIGHT = -4;
    // no match on the board; swapping (2,0) and (3,0) makes three 0s in row 0, swapping (0,1) and (1,1) makes none
    static final String SWAP = "00104012,23401234,40123401,12340123,34012340,01234012,23401234,40123401";
    // swapping (3,5) and (4,5) makes three 0s in column 3; the tiles falling into it make three 1s in row 7
    static final String CASCADE = "01234012,23401234,40123401,12340123,34012340,01230012,23401234,40101401";

    static RoomScreen room;
    static BoardGame game;
    static BoardState board;

    @BeforeClass
    public static void toTheRoom() throws Exception {
        Emulator.toMainMenu();
        Emulator.press('5');
        toRoom();
        // Fills BoardGame's hintShown array, read by reflection, so every tip counts as already
        // shown.
        Arrays.fill((boolean[]) get(BoardGame.class, "hintShown"), true);
    }

    /** Answers the messages until the room is played in. */
    static void toRoom() throws Exception {
        room = Emulator.toRoom(GameScreen.roomScreen);
        game = room.farmView;
    }

    /** The cursor on the farm object, fire, and the first item of its menu. */
    static void openFarm() throws Exception {
        room.centerOnActor(room.findActor((byte) 10));
        Emulator.waitFor(room, 6, '5');
        Emulator.press('5');
        Emulator.waitFor(game, GameBase.STATE_PLAYER_INPUT, 0);
        board = (BoardState) get(game, "playerBoard");
    }

    /** Waits for the player's turn with the board at rest and no tip shown. */
    static void idle() throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        // Waits up to 20 s while any board timer or animation is pending or an overlay is open,
        // closing each overlay with the left soft key; the assert then fails if the turn never
        // came back.
        while (System.currentTimeMillis() < end && (game.state != GameBase.STATE_PLAYER_INPUT || game.overlay || board.pendingTime != -1L
                || board.clearTime != -1L || board.dropTime != -1L || board.busy || board.animating || board.popupCount != 0)) {
            if (game.overlay) {
                Emulator.press(Config.leftSoftKey);
            }
            Thread.sleep(100L);
        }
        assertEquals(GameBase.STATE_PLAYER_INPUT, game.state);
    }

    static void setBoard(String rows, int scoreA, int scoreB) throws Exception {
        idle();
        String[] r = rows.split(",");
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // Row y of the string, character x, goes to tiles[x][y]: SWAP row 0 "00104012"
                // puts 1 at (2,0) and 0 at (3,0).
                board.tiles[x][y] = (byte) (r[y].charAt(x) - '0');
                board.timers[x][y] = 0;
            }
        }
        board.scoreA = scoreA;
        board.scoreB = scoreB;
        board.cursorX = 0;
        board.cursorY = 0;
        // A minute's deadline keeps the turn from timing out during the test.
        board.setDeadline(Network.currentTime + 60000L);
    }

    /** Selects the tile, swaps it with its right or lower neighbour and waits for the end of the turn. */
    static void move(int x, int y, int key) throws Exception {
        board.cursorX = x;
        board.cursorY = y;
        Emulator.press('5');
        Emulator.press(key);
        Emulator.press('5');
        Emulator.waitFor(game, GameBase.STATE_TURN_OVER, 0);
    }

    static void computerPlays() throws Exception {
        Emulator.waitFor(game, GameBase.STATE_PLAYER_INPUT, 0);
        // The player's turn is back once the computer has moved.
        assertTrue(game.playerTurn);
    }

    @Test
    public void a_theFarmObjectStartsAGameAgainstTheComputer() throws Exception {
        openFarm();
        assertEquals(10, room.state);
        assertTrue(game.vsComputer && game.visited && game.locked);
        assertEquals("Computer", GameBase.opponentName);
        assertEquals(0, board.level);
        assertEquals(14, board.countTiles());
    }

    @Test
    public void b_aSwapThatMatchesIsTakenAndOneThatDoesNotIsRefused() throws Exception {
        // DOWN and fire select (0,1) and RIGHT swaps it with (1,1); the tiles stay 2 and 3 and the
        // score 0, so the swap was refused, leaving the cursor where UP and RIGHT bring it to
        // (2,0) for the swap that matches.
        setBoard(SWAP, 0, 0);
        Emulator.press(DOWN);
        Emulator.press('5');
        Emulator.press(RIGHT);
        Emulator.press('5');
        assertEquals(GameBase.STATE_PLAYER_INPUT, game.state);
        assertEquals(2, board.tiles[0][1]);
        assertEquals(3, board.tiles[1][1]);
        assertEquals(0, board.scoreA);
        Emulator.press(UP);
        Emulator.press(RIGHT);
        Emulator.press('5');
        Emulator.press(RIGHT);
        Emulator.press('5');
        Emulator.waitFor(game, GameBase.STATE_TURN_OVER, 0);
        // Swapping (2,0) and (3,0) turns row 0 into "00014012", so three tiles score.
        assertTrue(board.scoreA >= 9);
        assertFalse(game.playerTurn);
    }

    @Test
    public void c_theComputerAnswersOnTheVisibleBoard() throws Exception {
        computerPlays();
        assertTrue(board.scoreB > 0);
    }

    @Test
    public void d_aCascadeScoresAgainWithAHigherCombo() throws Exception {
        setBoard(CASCADE, 0, 0);
        move(3, 5, RIGHT);
        assertTrue(board.combo >= 2);
        assertTrue(board.scoreA >= 9 + 18);
        computerPlays();
    }

    @Test
    public void e_whenTheTurnTimeRunsOutTheTurnPasses() throws Exception {
        idle();
        // A deadline already past makes the turn time out at once.
        board.setDeadline(Network.currentTime - 1);
        Emulator.waitFor(game, GameBase.STATE_TURN_OVER, 0);
        assertFalse(game.playerTurn);
        computerPlays();
    }

    @Test
    public void f_passingLevelOneInTheTrialStopsAndOffersTheUnlock() throws Exception {
        // Both scores are set so the next swap passes level one, which in the trial returns to the
        // room on the farm object and keeps the game locked.
        setBoard(SWAP, 201, 201);
        move(2, 0, RIGHT);
        Emulator.waitFor(room, 6, 0);
        assertEquals(10, room.activeActor.type);
        assertTrue(game.locked);
    }

    @Test
    public void g_oncePaidContinueGoesOnAtTheNextLevelWhoseTargetIsHigher() throws Exception {
        // After Billing.payNext the left soft key unlocks the game, and fire opens it again at
        // level 1.
        Billing.payNext();
        Emulator.press(Config.leftSoftKey);
        assertFalse(game.locked);
        Emulator.press('5');
        Emulator.waitFor(game, GameBase.STATE_PLAYER_INPUT, 0);
        assertEquals(1, board.level);
        setBoard(SWAP, 300, 300);
        move(2, 0, RIGHT);
        // 300 points plus the swap stay within level 1, while 501 plus the swap reach level 2.
        assertEquals(1, board.level);
        computerPlays();
        setBoard(SWAP, 501, 501);
        move(2, 0, RIGHT);
        assertEquals(2, board.level);
        computerPlays();
    }

    @Test
    public void h_leavingSavesTheGameAndContinueResumesItAfterARestart() throws Exception {
        setBoard(SWAP, 700, 600);
        // Menu, two steps down and fire reach the exit prompt; the left soft key confirms and
        // finishes the game.
        Emulator.press(Config.menuKey);
        Emulator.waitFor(game, GameBase.STATE_MENU, 0);
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press('5');
        Emulator.waitFor(game, GameBase.STATE_EXIT_PROMPT, 0);
        Emulator.press(Config.leftSoftKey);
        assertTrue(game.finished);
        toRoom();
        Emulator.press('#');
        Emulator.waitFor(Emulator.game, GameScreen.MAIN_MENU, 0);
        Emulator.press(Config.menuKey);
        Emulator.press('5');
        // The running game and the player name are cleared and the MIDlet is started again,
        // polling until a new game object exists.
        Midlet.game = null;
        Emulator.game = null;
        GameBase.playerName = "";
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        while (Midlet.game == null) {
            Thread.sleep(50L);
        }
        Emulator.game = Midlet.game;
        Emulator.toMainMenu();
        Emulator.press('5');
        toRoom();
        assertTrue(game.visited && !game.locked);
        openFarm();
        assertEquals(2, board.level);
        assertEquals(700, board.scoreA);
        assertEquals("You", GameBase.playerName);
        // Row 0 reads as SWAP set it, since no move was made before leaving: the saved board came
        // back.
        assertArrayEquals(new byte[] {0, 0, 1, 0, 4, 0, 1, 2}, new byte[] {board.tiles[0][0], board.tiles[1][0], board.tiles[2][0],
                board.tiles[3][0], board.tiles[4][0], board.tiles[5][0], board.tiles[6][0], board.tiles[7][0]});
    }

    @Test
    public void i_reachingTheLastLevelSetsMedalBit2() throws Exception {
        setBoard(SWAP, 11001, 11001);
        // Level 13 is set by hand so the swap reaches level 14, the last, whose arrival sets medal
        // bit 2.
        board.level = 13;
        assertFalse(RatingClient.isMedalSet(2));
        move(2, 0, RIGHT);
        assertEquals(14, board.level);
        assertTrue(RatingClient.isMedalSet(2));
        computerPlays();
    }

    @Test
    public void j_clearingTheLastMarkedTileEndsTheGameWithTheResult() throws Exception {
        setBoard(SWAP, 5000, 0);
        for (int x = 0; x < 8; x++) {
            Arrays.fill(board.marked[x], false);
        }
        // Only (0,0) stays marked, and the swap of (2,0) and (3,0) clears it with the three 0s of
        // row 0, ending the game won 5000 to 0.
        board.marked[0][0] = true;
        move(2, 0, RIGHT);
        assertTrue(board.finished);
        Emulator.waitFor(game, GameBase.STATE_RESULT, 0);
        Thread.sleep(300L);
        assertEquals(4, GameBase.match.mode);
        assertEquals(1, game.wins);
        Emulator.press(Config.leftSoftKey);
        assertTrue(game.finished);
        toRoom();
    }
}
