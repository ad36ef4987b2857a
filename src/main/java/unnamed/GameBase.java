/*
 * Runs a match as a state machine that the host advances by calling update() once per frame: each
 * state either waits on a timer measured from the last state change, polls Storage, or hands the
 * frame to one of the game's abstract hooks. Turns pass between startTurn, the game's hooks and
 * nextTurn; online, the moves travel as in-game requests 1 and 2, and service messages arrive
 * through processMessage. The static match, the record and replay streams and the player names are
 * shared by every game instance. Panels are cached FormScreens that setState and enterState drop,
 * so each state builds its own panel. A match against the computer is saved to record 1 of a
 * RecordStore named after the game and restored by loadGame.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Base of the two mini-games. It runs the match: turns against the computer
 * (vsComputer) or an online opponent through Storage, the panels between the
 * turns, the in-game menu, the exit prompt and the saved game. The game
 * plays the turns in its hooks.
 */
public abstract class GameBase extends Widget {

    /**
     * The numbering matters: update opens the menu only when state is STATE_PLAYER_INPUT (32) or
     * higher, so a new in-match state needs a value of 32 or more, and a panel state a value below
     * 32.
     */
    public static final int STATE_INTRO = 0;
    public static final int STATE_SLOT_MENU = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_LOGIN = 3;
    public static final int STATE_MENU = 4;
    public static final int STATE_HINT = 5;
    public static final int STATE_LOBBY = 6;
    public static final int STATE_INVITE = 7;
    public static final int STATE_INVITED = 8;
    public static final int STATE_DECLINED = 9;
    public static final int STATE_EXIT_PROMPT = 10;
    public static final int STATE_TURN_OVER = 11;
    public static final int STATE_OPPONENT_LEFT = 12;
    public static final int STATE_SEND_FAILED = 13;
    public static final int STATE_RECEIVE_FAILED = 14;
    public static final int STATE_SYNC = 15;
    public static final int STATE_WAIT_REPLY = 16;
    public static final int STATE_PAUSED = 17;
    public static final int STATE_TURN_START = 18;
    public static final int STATE_TURN_INFO = 19;
    public static final int STATE_CONFIRM_RESIGN = 20;
    public static final int STATE_RESIGNED = 21;
    public static final int STATE_CONNECTION_LOST = 22;
    public static final int STATE_RECONNECT = 23;
    public static final int STATE_HELP = 24;
    public static final int STATE_RULES = 25;
    public static final int STATE_SCORES = 26;
    public static final int STATE_OPTIONS = 27;
    public static final int STATE_SOUND = 28;
    public static final int STATE_REPLAY_DONE = 29;
    public static final int STATE_SUBMIT = 30;
    public static final int STATE_RESULT = 31;
    // the match is being played from here on (the menu key works)
    public static final int STATE_PLAYER_INPUT = 32;
    public static final int STATE_PLAYER_MOVE = 33;
    public static final int STATE_REPLAY = 34;
    public static final int STATE_AI_MOVE = 35;
    public static final int STATE_AI_SETTLE = 36;
    public static final int STATE_CAPTION = 37;
    public static final int STATE_WAIT_OPPONENT = 38;
    public static final int STATE_OPPONENT_MOVE = 39;

    // messages of the match service (1 and 2 are the opponent's in-game requests)
    private static final int MESSAGE_MATCH = 20;
    /**
     * After the type int, MESSAGE_MATCH carries the match id, player A, player B and the
     * opponent's name; MESSAGE_INVITED carries the match id and the inviter's name.
     */
    private static final int MESSAGE_INVITED = 21;
    private static final int MESSAGE_DECLINED = 22;
    private static final int MESSAGE_LEFT = 23;
    private static final int MESSAGE_OVER = 24;

    // actions of the panels, the menu and the tips
    private static final int ACTION_OK = 1;
    private static final int ACTION_BACK = 2;
    private static final int ACTION_HELP = 3;
    private static final int ACTION_EXIT = 4;
    /**
     * Sent by the OK button of a tip; it closes the overlay.
     */
    private static final int ACTION_TIP = 5;

    /**
     * Shown by paintHelp while helpVisible is set over the menu.
     */
    private static final String HELP_TEXT = "Take turns with your opponent and score more points. "
            + "Use the keys or touch the screen. The button at the bottom right opens the menu.";

    // the current match: mode 0 running, 2 opponent left, 3 resigned, 4 A won, 5 B won, 6 draw;
    // level counts the rounds; ids of players and turn are user ids (-1: computer or none)
    public static final class Match {
        public int id = -1;
        /**
         * Online, update sets it on the result screen only while it is still 0, so a 2 or 3 set by
         * onAction is kept.
         */
        public int mode = 0;
        public int playerA = -1;
        public int playerB = -1;
        public int turn = -1;
        /**
         * Raised only on the player's turns, so one round is a turn of each side; above 1, the
         * turn-start and replay-done panels pass at once.
         */
        public int level = 0;
    }

    /**
     * Static, so every game shares it; resetGame clears only mode and level, not the ids.
     */
    public static Match match = new Match();
    public static String playerName = "";
    public static String opponentName = "";
    public static int bestScore = 0;

    // the turn being recorded, and the one being replayed
    public static ByteArrayOutputStream recordStream = new ByteArrayOutputStream();
    /**
     * resetGame replaces both streams with empty ones.
     */
    public static ByteArrayInputStream replayStream = new ByteArrayInputStream(new byte[0]);
    public static boolean recording = false;
    public static boolean replaying = false;

    public RoomScreen room = null;
    // true: against the computer; false: online
    public boolean vsComputer = true;
    /**
     * Decides whether startTurn counts a new round and whose id goes into match.turn; it is saved
     * with the match.
     */
    public boolean playerTurn = true;

    public Label levelLabel = null;
    public Label leftNameLabel = null;
    public Label rightNameLabel = null;
    public Label leftScoreLabel = null;
    public Label rightScoreLabel = null;

    // help page over the menu
    public boolean helpVisible = false;
    // a tip is shown in overlayDialog
    public boolean overlay = false;
    /**
     * Must be non-null whenever overlay is true, since update calls its update() without a check;
     * showTip sets both.
     */
    public Widget overlayDialog = null;
    // cleared by the games; nothing pauses or restarts a match yet
    public boolean paused = false;
    public boolean pendingRestart = false;
    // state after STATE_SUBMIT
    public int pendingState = STATE_WAIT_OPPONENT;
    // the match is not over yet
    public boolean matchRunning = false;
    public ObjectList candidateMoves = new ObjectList();
    public long waitStart = -1L;
    /**
     * The result screen compares wins and losses with the values they had when STATE_RESULT was
     * set, so a raise made before that frame's check picks the text.
     */
    public int wins = 0;
    public int losses = 0;

    // kept by the room (menu of the villager, room save)
    public boolean visited = false;
    public boolean locked = true;
    public int score = 0;
    public int coins = 0;

    /**
     * Dropped on every state change; paintPanel and drawMenu rebuild it on demand.
     */
    private FormScreen panel = null;
    /**
     * Null marks the menu's panel, so paintPanel and drawMenu never reuse each other's panel.
     */
    private String panelText = null;
    /**
     * Built once on the first paintHelp and kept.
     */
    private FormScreen helpPanel = null;
    private Label stripLabel = null;
    /**
     * Network.currentTime at the last state change; update measures the state's waiting time from
     * it.
     */
    private long stateTime = 0L;
    // state to go back to from the menu, and after a failed receive
    private int resumeState = STATE_PLAYER_INPUT;
    /**
     * Set when a waiting state sees Storage.failed; OK on the failure panel re-enters it.
     */
    private int retryState = STATE_WAIT_OPPONENT;
    private int winsBefore = 0;
    private int lossesBefore = 0;
    /**
     * Null until the first frame of the result screen computes it; paintWorld draws nothing for
     * the result until then.
     */
    private String resultText = null;

    public GameBase(int x, int y, int width, int height, byte spriteType, RoomScreen room) {
        super(x, y, width, height, spriteType);
        this.room = room;
    }

    /**
     * Used as the RecordStore name of the saved match and as Storage.game.
     */
    public abstract String getGameName();

    /**
     * Called by loadGame when no saved match exists or its data cannot be read.
     */
    public abstract void startNewGame();

    // online match
    public abstract void startOnlineGame();

    /**
     * Called with 1 by player A when the match begins and with 2 after each of the player's turns.
     */
    public abstract void sendIngameRequest(int id);

    /**
     * Gets the whole message, with its leading type int.
     */
    public abstract void receiveIngameRequest(byte[] data);

    // turn start: sets the state of the turn
    public abstract void onEnterGame();

    /**
     * Called on every frame of STATE_PLAYER_INPUT.
     */
    public abstract void handlePlayerTurn();

    // the player's move settles
    public abstract void endTurn();

    /**
     * Called on every frame of STATE_AI_MOVE; the next two hooks run likewise in STATE_AI_SETTLE
     * and STATE_REPLAY.
     */
    public abstract void handleAiTurn();

    public abstract void handleAiFinish();

    public abstract void handleReplay();

    /**
     * Called on every frame of STATE_RESULT, before the result text is chosen.
     */
    public abstract void handleResultScreen();

    /**
     * Reads after the common header of loadGame; it must read exactly what writeState wrote.
     */
    protected abstract void readState(DataInputStream is) throws IOException;

    /**
     * Called by writeGame after the header, once the state has been set to STATE_INTRO.
     */
    protected abstract void writeState(DataOutputStream os) throws IOException;

    /**
     * Player ids, match id, playerTurn, wins and losses are left as they are.
     */
    protected void resetGame() {
        finished = false;
        overlay = false;
        overlayDialog = null;
        helpVisible = false;
        matchRunning = false;
        waitStart = -1L;
        pendingState = STATE_WAIT_OPPONENT;
        match.mode = 0;
        match.level = 0;
        recordStream = new ByteArrayOutputStream();
        replayStream = new ByteArrayInputStream(new byte[0]);
    }

    public void setState(int newState) {
        super.setState(newState);
        stateTime = Network.currentTime;
        panel = null;
        // The snapshot lets the result screen tell whether this match raised wins or losses.
        if (newState == STATE_RESULT) {
            winsBefore = wins;
            lossesBefore = losses;
            resultText = null;
        }
    }

    public void enterState(int newState) {
        super.enterState(newState);
        stateTime = Network.currentTime;
        panel = null;
        if (newState == STATE_SLOT_MENU) {
            // Cleared so the slot menu waits for a new outcome of the rating client rather than an
            // old one.
            Network.rating.finished = false;
        }
        if (newState == STATE_SLOT_MENU || newState == STATE_LOBBY) {
            // Storage.game is set to this game's name before any online step.
            Storage.game = getGameName();
        }
    }

    public void update() {
        // A user id of 0 means no account; the slot menu starts online play only with a nonzero
        // id.
        int me = RatingClient.userIds[0];
        // Time in Network.currentTime units since the last setState or enterState.
        long time = Network.currentTime - stateTime;
        if (overlay) {
            overlayDialog.update();
        }
        // The hash key during a match opens the menu against the computer and the resign prompt
        // online; resumeState keeps the state so Continue or Back return to it. Returning here
        // skips the rest of the frame, polling included.
        if (state >= STATE_PLAYER_INPUT && InputState.hashHeld && !overlay) {
            InputState.consume();
            resumeState = state;
            setState(vsComputer ? STATE_MENU : STATE_CONFIRM_RESIGN);
            return;
        }
        switch (state) {
        case STATE_INTRO:
            // startTurn calls onEnterGame, which is left to move the state on; if it stays
            // STATE_INTRO, the next frame starts the turn again.
            matchRunning = true;
            startTurn();
            break;
        case STATE_TURN_START:
            // Only the first round waits: at level 1 the panel stays until OK or time passes 3000;
            // at level 2 input starts on the next frame.
            if (match.level > 1 || time > 3000L) {
                setState(STATE_PLAYER_INPUT);
            }
            break;
        case STATE_TURN_OVER:
            // The panel yields to nextTurn after 1500, or earlier on OK.
            if (time > 1500L) {
                nextTurn();
            }
            break;
        case STATE_REPLAY_DONE:
            // As with the turn start, only the first round waits here, up to 2000.
            if (match.level > 1 || time > 2000L) {
                startTurn();
            }
            break;
        case STATE_PLAYER_INPUT:
            handlePlayerTurn();
            break;
        case STATE_PLAYER_MOVE:
            endTurn();
            break;
        case STATE_AI_MOVE:
            handleAiTurn();
            break;
        case STATE_AI_SETTLE:
            handleAiFinish();
            break;
        case STATE_REPLAY:
            handleReplay();
            break;
        case STATE_RESULT:
            handleResultScreen();
            // Runs once, on the entering frame, after handleResultScreen. Example: wins 3 with
            // winsBefore 2 gives "You win!"; with no change to either count it is "Draw.".
            if (entering && resultText == null) {
                resultText = wins > winsBefore ? "You win!" : losses > lossesBefore ? "You lose." : "Draw.";
                if (!vsComputer && match.mode == 0) {
                    // Maps the outcome to the side: a win by me as player A gives 4, as player B
                    // gives 5; a loss gives the other code, neither gives 6.
                    match.mode = wins > winsBefore ? (match.playerA == me ? 4 : 5) : losses > lossesBefore ? (match.playerA == me ? 5 : 4) : 6;
                }
            } else if (!entering && InputState.hashHeld) {
                InputState.consume();
                leave();
            }
            break;
        case STATE_MENU:
            if (helpVisible) {
                // Any of fire, a held fire, the hash key or touch mode 2 closes the help;
                // returning skips the panel update and polling while the help is open.
                if (InputState.fire || InputState.fireHeld || InputState.hashHeld || InputState.touchMode == 2) {
                    InputState.consume();
                    InputState.touchMode = 0;
                    helpVisible = false;
                    requestRepaint();
                }
                return;
            }
            break;
        case STATE_SLOT_MENU:
            // the registration of the rating client; online play needs an account
            Network.rating.tick();
            // With an account, online play starts; if registration ends without one, the game is
            // left.
            if (me != 0) {
                startOnlineGame();
            } else if (Network.rating.finished) {
                leave();
            }
            break;
        case STATE_LOBBY:
            if (!Storage.connected) {
                setState(STATE_CONNECTING);
            }
            break;
        case STATE_CONNECTING:
        case STATE_RECONNECT:
            // Checked in this order: a connection wins over a refusal, and a refusal over a
            // failure.
            if (Storage.connected) {
                setState(STATE_LOBBY);
            } else if (Storage.refused) {
                setState(STATE_LOGIN);
            } else if (Storage.failed) {
                setState(STATE_CONNECTION_LOST);
            }
            break;
        case STATE_SYNC:
        case STATE_WAIT_OPPONENT:
        case STATE_INVITE:
        case STATE_WAIT_REPLY:
            if (Storage.failed) {
                // The failed waiting state is kept so OK on the failure panel can wait again.
                retryState = state;
                setState(STATE_RECEIVE_FAILED);
            }
            break;
        case STATE_SUBMIT:
            if (Storage.failed) {
                setState(STATE_SEND_FAILED);
            } else if (!Storage.busy()) {
                if (pendingState == STATE_WAIT_OPPONENT) {
                    // the opponent's turn
                    startTurn();
                } else {
                    setState(pendingState);
                }
            }
            break;
        case STATE_OPPONENT_MOVE:
            // A short pause on the opponent's move before its replay starts.
            if (time > 1000L) {
                setState(STATE_REPLAY);
            }
            break;
        }
        // The state's panel takes input only while no tip is shown.
        if (panel != null && !overlay) {
            panel.update();
        }
        // One service message is handled per frame, and only online, outside the result screen and
        // while connected.
        if (!vsComputer && state != STATE_RESULT && Storage.connected) {
            byte[] message = Storage.poll();
            if (message != null) {
                processMessage(message);
            }
        }
    }

    // a turn begins: the player's, the computer's or the online opponent's
    private void startTurn() {
        int me = RatingClient.userIds[0];
        if (playerTurn) {
            // Counted only on the player's turns, so level is the round number.
            match.level++;
        }
        if (!vsComputer) {
            match.turn = playerTurn ? me : (match.playerA == me ? match.playerB : match.playerA);
        }
        onEnterGame();
    }

    // after my turn: against the computer its turn follows, online my move is sent first
    private void nextTurn() {
        if (vsComputer) {
            startTurn();
        } else {
            // Online the move goes out as request 2 before the opponent's turn; if the turn ended
            // the match, the result follows the send instead.
            sendIngameRequest(2);
            pendingState = matchRunning ? STATE_WAIT_OPPONENT : STATE_RESULT;
            setState(STATE_SUBMIT);
        }
    }

    protected void onAction(Object source, int id) {
        int me = RatingClient.userIds[0];
        // The dispatch goes by action id first, then by the current state for OK and Back.
        if (id == ACTION_TIP) {
            overlay = false;
            overlayDialog = null;
        } else if (id == ACTION_HELP) {
            helpVisible = true;
        } else if (id == ACTION_EXIT) {
            setState(STATE_EXIT_PROMPT);
        } else if (id == ACTION_OK) {
            if (state == STATE_TURN_START) {
                setState(STATE_PLAYER_INPUT);
            } else if (state == STATE_TURN_OVER) {
                nextTurn();
            } else if (state == STATE_REPLAY_DONE) {
                startTurn();
            } else if (state == STATE_EXIT_PROMPT || state == STATE_RESULT) {
                leave();
            } else if (state == STATE_LOBBY) {
                // Invites with my own id; the answer comes as MESSAGE_MATCH or MESSAGE_DECLINED.
                Storage.invite(me);
                setState(STATE_INVITE);
            } else if (state == STATE_INVITED) {
                Storage.accept(match.id, me);
                setState(STATE_WAIT_REPLY);
            } else if (state == STATE_DECLINED) {
                setState(STATE_LOBBY);
            } else if (state == STATE_SEND_FAILED) {
                // Storage retries the send, and the submit state waits for it again.
                Storage.retry();
                setState(STATE_SUBMIT);
            } else if (state == STATE_RECEIVE_FAILED) {
                Storage.retry();
                // enterState back into the waiting state that failed, whose update checks
                // Storage.failed again.
                enterState(retryState);
            } else if (state == STATE_CONNECTION_LOST) {
                Storage.connect(me);
                setState(STATE_RECONNECT);
            } else if (state == STATE_OPPONENT_LEFT || state == STATE_RESIGNED) {
                // A nonzero mode keeps update from overwriting the outcome on the result screen.
                match.mode = state == STATE_OPPONENT_LEFT ? 2 : 3;
                matchRunning = false;
                setState(STATE_RESULT);
            } else if (state == STATE_CONFIRM_RESIGN) {
                Storage.resign(match.id, me);
                setState(STATE_RESIGNED);
            } else if (state == STATE_MENU) {
                // Continue returns to the state saved when the menu key was pressed.
                enterState(resumeState);
            }
        } else if (id == ACTION_BACK) {
            if (state == STATE_EXIT_PROMPT) {
                setState(STATE_MENU);
            } else if (state == STATE_MENU || state == STATE_CONFIRM_RESIGN) {
                // Back from the menu or the resign prompt also resumes the saved state.
                enterState(resumeState);
            } else if (state == STATE_INVITE || state == STATE_INVITED || state == STATE_WAIT_REPLY) {
                // Leaving an invitation declines the match on the service before returning to the
                // lobby.
                Storage.decline(match.id, me);
                setState(STATE_LOBBY);
            } else if (state == STATE_SEND_FAILED || state == STATE_RECEIVE_FAILED) {
                // Back on a failure asks to resign; resumeState keeps the failure state, so No
                // returns to its panel.
                resumeState = state;
                setState(STATE_CONFIRM_RESIGN);
            } else {
                // Any other Back leaves the game, which saves a running match against the
                // computer.
                leave();
            }
        }
    }

    // a message from Storage.poll()
    public void processMessage(byte[] message) {
        int me = RatingClient.userIds[0];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        try {
            // The first int of every message is its type.
            int type = in.readInt();
            if (type == 1) {
                // the board of player A: the match begins
                receiveIngameRequest(message);
                startTurn();
            } else if (type == 2) {
                receiveIngameRequest(message);
                // The opponent's move is shown after a pause and then replayed by handleReplay.
                setState(STATE_OPPONENT_MOVE);
            } else if (type == MESSAGE_MATCH) {
                // The match fields are read in the order the service sends them; a short message
                // stops at the first missing field and the IOException is dropped.
                match.id = in.readInt();
                match.playerA = in.readInt();
                match.playerB = in.readInt();
                match.mode = 0;
                match.level = 0;
                opponentName = in.readUTF();
                // The name labels are dropped so they are rebuilt with the new opponent's name.
                leftNameLabel = null;
                rightNameLabel = null;
                // Player A moves first.
                playerTurn = match.playerA == me;
                matchRunning = true;
                setState(STATE_SYNC);
                // Only player A sends the board and starts; player B stays in STATE_SYNC until
                // request 1 arrives.
                if (playerTurn) {
                    sendIngameRequest(1);
                    startTurn();
                }
            } else if (type == MESSAGE_INVITED) {
                match.id = in.readInt();
                opponentName = in.readUTF();
                setState(STATE_INVITED);
            } else if (type == MESSAGE_DECLINED) {
                setState(STATE_DECLINED);
            } else if (type == MESSAGE_LEFT && state != STATE_RESULT) {
                setState(STATE_OPPONENT_LEFT);
            } else if (type == MESSAGE_OVER && state != STATE_RESULT) {
                matchRunning = false;
                setState(STATE_RESULT);
            }
        } catch (IOException e) {
        }
    }

    // textId: a game text (Network.text)
    public void showTip(int textId) {
        // The dialog is centred, half the widget's height, a quarter down.
        FormScreen dialog = new FormScreen(this, Network.font, -1, x + 8, y + (height >> 2), width - 16, height >> 1, spriteType);
        TextBox.attach(dialog, Network.text(textId).toString(), 0);
        // Its OK sends ACTION_TIP, which clears the overlay.
        dialog.setLeft(Hint.okText, ACTION_TIP);
        overlayDialog = dialog;
        overlay = true;
        requestRepaint();
    }

    // saves a match against the computer that is not over (the trial gate then opens the buy question)
    public void stopGame() {
        // A match that is over writes an empty record, so the next loadGame starts a new game.
        if (vsComputer) {
            writeGame(matchRunning);
        }
    }

    // leaves the game
    private void leave() {
        // Saved before finished is set.
        stopGame();
        finished = true;
    }

    // restores the saved match, or starts a new one
    public void loadGame() {
        byte[] data = null;
        try {
            // Opens the store, creating it if it does not exist.
            RecordStore store = RecordStore.openRecordStore(getGameName(), true);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // An empty record marks a match that ended, and a new game starts.
        if (data == null || data.length == 0) {
            startNewGame();
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The header is read in the order writeGame writes it.
            match.id = in.readInt();
            match.mode = in.readInt();
            match.playerA = in.readInt();
            match.playerB = in.readInt();
            match.turn = in.readInt();
            match.level = in.readInt();
            playerTurn = in.readBoolean();
            playerName = in.readUTF();
            opponentName = in.readUTF();
            readState(in);
        } catch (IOException e) {
            // Any read error starts a new game.
            startNewGame();
        }
    }

    /**
     * With save false a zero-length record replaces the saved match.
     */
    private void writeGame(boolean save) {
        byte[] data = new byte[0];
        RecordStore store = null;
        try {
            if (save) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(match.id);
                out.writeInt(match.mode);
                out.writeInt(match.playerA);
                out.writeInt(match.playerB);
                out.writeInt(match.turn);
                out.writeInt(match.level);
                out.writeBoolean(playerTurn);
                out.writeUTF(playerName);
                out.writeUTF(opponentName);
                // a resumed match starts the interrupted turn again
                enterState(STATE_INTRO);
                writeState(out);
                out.close();
                data = bytes.toByteArray();
            }
            store = RecordStore.openRecordStore(getGameName(), true);
            // Record 1 is replaced; otherwise the record is added, which in a new store gets id 1,
            // the one loadGame reads.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            // The store is closed even when a write throws.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    // the panel of the current state, over the board
    private void paintPanel(Graphics g, String text, int left, int right) {
        // Rebuilt when the text changes, as when a name in it changes; a button id below 0 leaves
        // out that button.
        if (panel == null || !text.equals(panelText)) {
            panel = new FormScreen(this, Network.font, -1, x + 8, y + (height >> 2), width - 16, height >> 1, spriteType);
            panelText = text;
            TextBox.attach(panel, text, 0);
            if (left >= 0) {
                panel.setLeft(left, ACTION_OK);
            }
            if (right >= 0) {
                panel.setRight(right, ACTION_BACK);
            }
        }
        panel.paint(g);
    }

    /**
     * Picks the text and buttons of the current state; the left button defaults to OK and the
     * right one to none.
     */
    public void paintWorld(Graphics g) {
        String text;
        int left = Hint.okText;
        int right = -1;
        if (state == STATE_TURN_START) {
            text = "Your turn.";
        } else if (state == STATE_TURN_OVER) {
            text = "Turn over.";
        } else if (state == STATE_REPLAY_DONE) {
            text = playerTurn ? "Your turn." : opponentName + " moves next.";
        } else if (state == STATE_EXIT_PROMPT) {
            text = matchRunning ? "Leave the game? It will be saved." : "Leave the game?";
            left = Hint.yesText;
            right = Hint.noText;
        } else if (state == STATE_RESULT) {
            if (resultText == null) {
                // Nothing is drawn until the entering frame has chosen the result text.
                return;
            }
            text = resultText;
        } else if (state == STATE_CONNECTING || state == STATE_RECONNECT) {
            text = "Connecting...";
            // Only Back, which leaves the game from these states.
            left = -1;
            right = Hint.back;
        } else if (state == STATE_LOBBY) {
            text = "Play against another player?";
            right = Hint.back;
        } else if (state == STATE_LOGIN) {
            text = "The server did not accept your login.";
            left = -1;
            right = Hint.back;
        } else if (state == STATE_INVITE || state == STATE_WAIT_REPLY) {
            text = "Waiting for an opponent...";
            left = -1;
            right = Hint.back;
        } else if (state == STATE_INVITED) {
            text = opponentName + " wants to play with you.";
            left = Hint.yesText;
            right = Hint.noText;
        } else if (state == STATE_DECLINED) {
            text = "Your invitation was declined.";
        } else if (state == STATE_SYNC || state == STATE_SUBMIT) {
            text = "Please wait...";
            // No buttons while the online step runs.
            left = -1;
        } else if (state == STATE_SEND_FAILED || state == STATE_RECEIVE_FAILED) {
            text = "Connection problem. Try again?";
            left = Hint.yesText;
            right = Hint.noText;
        } else if (state == STATE_CONNECTION_LOST) {
            text = "Connection lost. Connect again?";
            left = Hint.yesText;
            right = Hint.noText;
        } else if (state == STATE_OPPONENT_LEFT) {
            text = opponentName + " has left the game.";
        } else if (state == STATE_CONFIRM_RESIGN) {
            text = "Give up this match?";
            left = Hint.yesText;
            right = Hint.noText;
        } else if (state == STATE_RESIGNED) {
            text = "You gave up the match.";
        } else {
            // Any other state gets an empty panel with Back only.
            text = "";
            right = Hint.back;
        }
        paintPanel(g, text, left, right);
    }

    // the in-game menu
    public void drawMenu(Graphics g) {
        // panelText is null only for the menu's own panel, so a panel of another state is
        // replaced.
        if (panel == null || panelText != null) {
            panel = new FormScreen(this, Network.font, -1, x + 8, y + (height >> 2), width - 16, height >> 1, spriteType);
            panelText = null;
            // Continue resumes, Help opens the help page, Quit asks to leave, and Back also
            // resumes.
            Layout.place(panel, Hint.continueLabel, ACTION_OK);
            Layout.place(panel, Hint.helpLabel, ACTION_HELP);
            Layout.place(panel, Hint.quitLabel, ACTION_EXIT);
            panel.setRight(Hint.back, ACTION_BACK);
        }
        panel.paint(g);
    }

    public void paintHint(Graphics g) {
        paintWorld(g);
    }

    // strip shown while the other side plays
    public void drawOpponentThinking(Graphics g) {
        paintStrip(g, opponentName + " is thinking...");
    }

    public void drawTurn(Graphics g) {
        paintStrip(g, playerTurn ? playerName : opponentName);
    }

    private void paintStrip(Graphics g, String text) {
        // Rebuilt only when the text changes.
        if (stripLabel == null || !text.equals(stripLabel.toString())) {
            stripLabel = new Label(text, Network.font);
        }
        int h = stripLabel.height() + 4;
        // The strip ends an eighth of the height above the bottom; with a height of 320 that is
        // 40.
        int top = y + height - h - (height >> 3);
        g.setColor(0x413164);
        g.fillRect(x, top, width, h);
        g.setColor(0xFFFFFF);
        // Centred: with a width of 240 and a label 100 wide, it starts 70 from x.
        stripLabel.draw(g, x + (width - stripLabel.width(0) >> 1), top + 2, 1);
    }

    public void drawOpponentLeftPanel(Graphics g) {
        // Fixed texts with OK only; OK then goes by the current state.
        paintPanel(g, opponentName + " has left the game. You win!", Hint.okText, -1);
    }

    public void drawResignedPanel(Graphics g) {
        paintPanel(g, "You gave up the match.", Hint.okText, -1);
    }

    public void drawWinPanel(Graphics g) {
        paintPanel(g, "You win!", Hint.okText, -1);
    }

    public void drawLosePanel(Graphics g) {
        paintPanel(g, "You lose.", Hint.okText, -1);
    }

    public void drawDrawPanel(Graphics g) {
        paintPanel(g, "Draw.", Hint.okText, -1);
    }

    // the help page
    public void paintHelp(Graphics g) {
        if (helpPanel == null) {
            // Fills the widget but for an 8 margin on each side.
            helpPanel = new FormScreen(this, Network.font, Hint.helpLabel, x + 8, y + 8, width - 16, height - 16, spriteType);
            TextBox.attach(helpPanel, HELP_TEXT, 0);
        }
        helpPanel.paint(g);
    }
}
