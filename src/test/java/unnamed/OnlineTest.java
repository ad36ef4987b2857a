package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.get;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Online matches of both mini-games against the match server stand-in (stubs/MatchServer.java, port 8080).
 * The player Ann (rating id 5) is the game; her opponent Bob (id 6) speaks the stand-in's protocol himself.
 * The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    static final int DOWN = -2, RIGHT = -4, OK = Config.leftSoftKey, BOB = 6;
    static final Vector log = new Vector();
    static final Vector inbox = new Vector();
    static Process server;
    static RoomScreen room;
    static GameBase game;
    static int match;

    @BeforeClass
    public static void toTheRoom() throws Exception {
        Emulator.toMainMenu();
        Emulator.press('5');
        room = GameScreen.roomScreen;
        while (room.state != 4) {
            Emulator.press(room.state == 1 ? OK : Config.menuKey);
        }
        Arrays.fill((boolean[]) get(BoardGame.class, "hintShown"), true);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MatchServer.java", "8080")
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        assertTrue(line, line != null && line.startsWith("match stand-in"));
        new Thread() {
            public void run() {
                try {
                    for (String l; (l = out.readLine()) != null; ) {
                        log.addElement(l);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /** Waits for a line of the stand-in's output that starts with the text. */
    static void waitLog(String start) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < log.size(); j++) {
                if (((String) log.elementAt(j)).startsWith(start)) {
                    return;
                }
            }
            Thread.sleep(100L);
        }
        throw new AssertionError(start + " not in " + log);
    }

    /** The object's menu, Online game; a locked game is paid for first. */
    static void online(byte type) throws Exception {
        room.centerOnActor(room.findActor(type));
        Emulator.waitFor(room, 6, '5');
        Emulator.press(DOWN);
        Emulator.press('5');
        if (type == 10 ? room.farmView.locked : room.houseView.locked) {
            Billing.payNext();
            Emulator.press(OK);
            Emulator.press(DOWN);
            Emulator.press('5');
        }
        game = type == 10 ? (GameBase) room.farmView : room.houseView;
    }

    static void waitFor(int state) throws Exception {
        for (int i = 0; i < 200 && (game.state != state || game.overlay); i++) {
            if (game.overlay) {
                Emulator.press(OK);
            }
            Thread.sleep(100L);
        }
        assertEquals(state, game.state);
    }

    /** Bob's request; the messages of the reply are kept in his inbox. */
    static void bob(int command, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/match").openConnection();
        c.setDoOutput(true);
        DataOutputStream o = new DataOutputStream(c.getOutputStream());
        o.writeInt(command);
        o.writeInt(BOB);
        o.writeInt(match);
        o.writeInt(data.length);
        o.write(data);
        o.close();
        DataInputStream in = new DataInputStream(c.getInputStream());
        assertEquals(0, in.readInt());
        for (int n = in.readInt(); n > 0; n--) {
            byte[] m = new byte[in.readInt()];
            in.readFully(m);
            inbox.addElement(m);
        }
    }

    /** Bob polls until a message of the type comes; the others before it are dropped. */
    static DataInputStream bobGets(int type) throws Exception {
        for (int i = 0; i < 100; i++) {
            while (!inbox.isEmpty()) {
                DataInputStream m = new DataInputStream(new ByteArrayInputStream((byte[]) inbox.remove(0)));
                if (m.readInt() == type) {
                    return m;
                }
            }
            Thread.sleep(200L);
            bob(12, new byte[0]);
        }
        throw new AssertionError("no message " + type);
    }

    static byte[] data(int type, byte[] bytes, boolean counted) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(type);
        if (counted) {
            o.writeInt(bytes.length);
        }
        o.write(bytes);
        return b.toByteArray();
    }

    @Test
    public void a_anUnregisteredPlayerIsSentToTheRatingRegistrationFirst() throws Exception {
        online((byte) 10);
        assertEquals(GameBase.STATE_SLOT_MENU, game.state);
        assertFalse(game.vsComputer);
        Emulator.waitFor(Network.rating, 2, 0);
        Emulator.press(Config.menuKey);
        Emulator.waitFor(Network.rating, 1, 0);
        Emulator.press(Config.menuKey);
        Emulator.waitFor(room, 4, 0);
        assertFalse(Storage.connected);
    }

    @Test
    public void b_withoutTheServerTheConnectionIsLostAndCanBeMadeAgain() throws Exception {
        RatingClient.userIds[0] = 5;
        RatingClient.names[0] = "Ann";
        online((byte) 10);
        waitFor(GameBase.STATE_CONNECTION_LOST);
        startServer();
        Emulator.press(OK);
        waitFor(GameBase.STATE_LOBBY);
        waitLog("user 5 command 1 match -1 bytes 16");
    }

    @Test
    public void c_anInvitationGoesToAnotherConnectedPlayerWhoMayDecline() throws Exception {
        bob(1, "\u0000\u0003Bob\u0000\u0009minigame1".getBytes());
        Emulator.press(OK);
        assertEquals(GameBase.STATE_INVITE, game.state);
        DataInputStream m = bobGets(21);
        match = m.readInt();
        assertEquals("Ann", m.readUTF());
        bob(4, new byte[0]);
        waitFor(GameBase.STATE_DECLINED);
        Emulator.press(OK);
        assertEquals(GameBase.STATE_LOBBY, game.state);
    }

    @Test
    public void d_anAcceptedInvitationStartsTheMatchWithTheInvitersBoard() throws Exception {
        BoardState board = (BoardState) get(game, "playerBoard");
        String[] rows = "00104012,23401234,40123401,12340123,34012340,01234012,23401234,40123401".split(",");
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                board.tiles[x][y] = (byte) (rows[y].charAt(x) - '0');
            }
        }
        Emulator.press(OK);
        match = bobGets(21).readInt();
        bob(3, new byte[0]);
        DataInputStream m = bobGets(20);
        assertEquals(match, m.readInt());
        assertEquals(5, m.readInt());
        assertEquals(BOB, m.readInt());
        assertEquals("Ann", m.readUTF());
        m = bobGets(1);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++, m.skipBytes(2)) {
                assertEquals(board.tiles[x][y], m.readByte());
            }
        }
        waitFor(GameBase.STATE_PLAYER_INPUT);
        assertEquals("Bob", GameBase.opponentName);
        assertEquals(match, GameBase.match.id);
    }

    @Test
    public void e_eachTurnIsHandedToTheOtherWithItsRecording() throws Exception {
        BoardState board = (BoardState) get(game, "playerBoard");
        board.cursorX = 2;
        Emulator.press('5');
        Emulator.press(RIGHT);
        Emulator.press('5');
        DataInputStream m = bobGets(2);
        assertTrue(m.readInt() >= 5);
        assertEquals(1, m.readByte());
        assertEquals(3, m.readByte());
        assertEquals(0, m.readByte());
        assertEquals(2, m.readByte());
        assertEquals(0, m.readByte());
        waitLog("user 5 command 6 match " + match + " bytes 0");
        waitFor(GameBase.STATE_WAIT_OPPONENT);
        bob(6, new byte[0]);
        bob(5, data(2, new byte[] {0}, true));
        waitFor(GameBase.STATE_PLAYER_INPUT);
        assertEquals(2, GameBase.match.level);
    }

    @Test
    public void f_resigningGivesTheOpponentTheMatchAndTheResultIsRecorded() throws Exception {
        Emulator.press('#');
        assertEquals(GameBase.STATE_CONFIRM_RESIGN, game.state);
        Emulator.press(OK);
        assertEquals(GameBase.STATE_RESIGNED, game.state);
        bobGets(23);
        waitLog("match " + match + ": Ann resigned");
        Emulator.press(OK);
        assertEquals(GameBase.STATE_RESULT, game.state);
        assertEquals(3, GameBase.match.mode);
        waitLog("match " + match + " result: Ann reports");
        Emulator.press(OK);
        Emulator.waitFor(room, 4, 0);
    }

    @Test
    public void g_aBallGameIsPlayedWithPlayersOfTheBallGameFromTheInvitersBoardUntilOneLeaves() throws Exception {
        online((byte) 19);
        waitFor(GameBase.STATE_LOBBY);
        bob(2, new byte[0]);
        Thread.sleep(4500L);
        assertEquals("Bob is still at the tile game", GameBase.STATE_LOBBY, game.state);
        bob(1, "\u0000\u0003Bob\u0000\u0009minigame2".getBytes());
        bob(2, new byte[0]);
        waitFor(GameBase.STATE_INVITED);
        assertEquals("Bob", GameBase.opponentName);
        Emulator.press(OK);
        DataInputStream m = bobGets(20);
        match = m.readInt();
        assertEquals(BOB, m.readInt());
        byte[] balls = new byte[90 + 5];
        for (int i = 0; i < 36; i++) {
            balls[i / 4 * 10 + i % 4] = (byte) (1 + i % 5);
        }
        balls[93] = 5;
        balls[94] = 2;
        bob(5, data(1, balls, false));
        waitFor(GameBase.STATE_WAIT_OPPONENT);
        Board board = (Board) get(game, "playBoard");
        assertEquals(5, board.balls[2][1]);
        assertEquals(0, board.balls[2][4]);
        bob(6, new byte[0]);
        bob(5, data(2, new byte[] {0}, true));
        waitFor(GameBase.STATE_PLAYER_INPUT);
        Emulator.press('5');
        m = bobGets(2);
        assertTrue(m.readInt() >= 6);
        assertEquals(1, m.readByte());
        bob(11, new byte[0]);
        waitFor(GameBase.STATE_OPPONENT_LEFT);
        Emulator.press(OK);
        assertEquals(GameBase.STATE_RESULT, game.state);
        assertEquals(2, GameBase.match.mode);
        waitLog("match " + match + ": Bob resigned");
    }

    @Test
    public void h_theReplyToAConnectionThatWasLeftMeanwhileIsDropped() throws Exception {
        Emulator.press(OK);
        Emulator.waitFor(room, 4, 0);
        server.destroy();
        server.waitFor();
        ServerSocket slow = new ServerSocket(8080);
        Storage.connect(5);
        Socket request = slow.accept();
        Storage.connect(0);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(0);
        o.writeInt(1);
        o.writeInt(4);
        o.writeInt(22);
        request.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: 16\r\n\r\n").getBytes());
        request.getOutputStream().write(b.toByteArray());
        Thread.sleep(1000L);
        assertFalse(Storage.connected);
        assertNull(Storage.poll());
        request.close();
        slow.close();
    }
}
