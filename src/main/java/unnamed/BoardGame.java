/*
 * Runs an 8x8 match-three minigame against the computer or an online opponent, keeping each
 * board's tiles as bytes indexed [column][row]. A turn starts with a swap of two neighbouring
 * tiles that must form a run of three. activateSpecialTile and scoreMatches then flag tiles, and
 * animateBoard, called once per frame, moves the board through its pending, clear, drop and rescan
 * phases. Every random choice made while recording is also written to recordStream; while
 * replaying it is read back from replayStream instead. This lets the computer's turn, played at
 * once on opponentBoard, be shown step by step on playerBoard by handleReplay, and an online turn
 * travel the same way through sendIngameRequest. The turn handlers wait for the same idle test (no
 * pending, clear or drop time, no busy or animating flag, no score popups) before calling
 * updateBoardTimers or handing over the turn.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import phone.Midlet;

/**
 * The fields state, match, recordStream, replayStream, recording, replaying, candidateMoves and
 * the STATE_ constants are not declared here; GameBase provides them to this class.
 */
public final class BoardGame extends GameBase
{
    /**
     * Returns a fixed 100, independent of the length of computerLevels or onlineLevels.
     */
    public final int getMaxLevel()
    {
        return 100;
    }

    // per level: tile kinds, marked tiles, spawn chances of the special tiles 8..12, score target
    private static final int[][] computerLevels = {
            {5, 14, 20, 0, 0, 0, 0, 200},
            {5, 16, 40, 30, 0, 0, 0, 500},
            {5, 17, 40, 20, 0, 0, 0, 700},
            {5, 18, 30, 0, 50, 0, 0, 1000},
            {5, 19, 0, 50, 40, 0, 0, 2000},
            {5, 19, 0, 30, 30, 0, 0, 3000},
            {5, 20, 30, 50, 40, 0, 0, 4000},
            {5, 22, 30, 0, 30, 0, 0, 5000},
            {5, 23, 30, 40, 40, 0, 0, 6000},
            {6, 23, 30, 50, 50, 40, 0, 7000},
            {6, 23, 40, 60, 40, 40, 0, 8000},
            {6, 25, 50, 50, 40, 0, 0, 9000},
            {6, 25, 30, 40, 0, 0, 30, 10000},
            {6, 25, 50, 50, 0, 40, 40, 11000},
            {6, 25, 50, 50, 50, 50, 50, 12000}
    };

    /**
     * Each row has the same layout as computerLevels. Column 0 is the number of tile kinds. Column
     * 1 is how many cells advanceLevel marks. Columns 2 to 6 are 1-in-N odds for kinds 8 to 12, so
     * 40 gives 1 in 40 and 0 turns the kind off. Column 7 is the score target. startOnlineGame
     * takes the level from -1 to row 0, and updateBoardTimers advances only in computer mode. Row
     * 0's target of Integer.MAX_VALUE can never be exceeded.
     */
    private static final int[][] onlineLevels = {
            {6, 10, 40, 40, 50, 50, 60, Integer.MAX_VALUE},
            {5, 0, 0, 0, 0, 0, 0, 1000000},
            {5, 0, 0, 0, 0, 0, 0, 1000000},
            {5, 0, 0, 0, 0, 0, 0, 1000000},
            {5, 0, 0, 0, 0, 0, 0, 1000000},
            {5, 0, 0, 0, 0, 0, 0, 1000000},
            {5, 0, 0, 0, 0, 0, 0, 1000000},
            {5, 0, 0, 0, 0, 0, 0, 1000000},
            {5, 0, 0, 0, 0, 0, 0, 1000000},
            {5, 0, 0, 0, 0, 0, 0, 1000000},
            {5, 0, 0, 0, 0, 0, 0, 1000000},
            {5, 0, 0, 0, 0, 0, 0, 1000000},
            {5, 0, 0, 0, 0, 0, 0, 1000000},
            {5, 0, 0, 0, 0, 0, 0, 1000000},
            {5, 0, 0, 0, 0, 0, 0, 1000000}
    };

    // tile kind -> animation id
    private static final ObjectList tileAnimations = new ObjectList((byte) 1, (byte) 1, 15)
                    .put(0, 0).put(1, 1).put(2, 2).put(3, 3).put(4, 4)
                    .put(5, 5).put(6, 6).put(7, 7).put(8, 8).put(9, 10)
                    .put(10, 12).put(11, 18).put(12, 14);
    /**
     * The board that is drawn on screen. The local player's swaps, online replays and the replay
     * of the computer's turn are all applied to it.
     */
    private BoardState playerBoard;
    /**
     * Scratch board the computer plays on in handleAiTurn, copied from playerBoard in onEnterGame.
     * Its result reaches the screen only through the recorded stream that handleReplay plays back
     * on playerBoard.
     */
    private BoardState opponentBoard;
    /**
     * Red component of the cursor frame. It ping-pongs between 0 and 255 in steps of
     * highlightStep: from 255, adding 15 gives 270, so the step flips to -15 and the hue returns
     * to 255.
     */
    private short highlightHue = 0;
    /**
     * Signed step of highlightHue. Its sign is flipped whenever the hue leaves 0..255.
     */
    private short highlightStep = 0xF;
    /**
     * One sprite sheet reused for the background, the cell frames, the HUD strip and the markers.
     * Each draw sets frame, x and y first, because the previous draw leaves them changed.
     * resetGame creates it.
     */
    private Sprite tileSprites;

    /**
     * Form recreated by resetGame at the game's own position and size. messageBox is attached to
     * it.
     */
    private FormScreen messagePanel;
    /**
     * Receives the end-of-game text when updateBoardTimers finds the board finished.
     */
    private TextBox messageBox;
    
    /**
     * Toggles on every animateBoard call that does not end the pending phase. While a match is
     * pending, paintBoard flashes frame 9 over matched tiles on alternate frames.
     */
    private static boolean blinkPhase = false;
    /**
     * Pixel distance that matched tiles slide down during the clear phase. animateBoard sets it
     * from elapsed time, and scoreMatches resets it to 0 for each new match.
     */
    private static int fallOffset = 0;

    /**
     * Gives both boards 8x8 grids indexed [column][row] and 100-slot popup arrays. Tiles start at
     * 0 until advanceLevel fills them, and the sprite grids stay null until paintBoard creates
     * views lazily.
     */
    public BoardGame(int x, int y, int width, int height, byte spriteType, RoomScreen room)
    {
        super(x, y, width, height, spriteType, room);

        playerBoard = new BoardState();
        playerBoard.tiles = new byte[8][8];
        playerBoard.marked = new boolean[8][8];
        playerBoard.timers = new byte[8][8];
        playerBoard.tileViews = new Sprite[8][8];
        playerBoard.overlayViews = new Sprite[8][8];
        
        opponentBoard = new BoardState();
        opponentBoard.tiles = new byte[8][8];
        opponentBoard.marked = new boolean[8][8];
        opponentBoard.timers = new byte[8][8];
        opponentBoard.tileViews = new Sprite[8][8];
        opponentBoard.overlayViews = new Sprite[8][8];
        
        // The popup arrays are parallel: slot i holds one floating "+amount" label with its value,
        // offset and age. addScore drops new popups once all 100 slots are in use.
        playerBoard.popupValues = new int[100];
        playerBoard.popupX = new int[100];
        playerBoard.popupY = new int[100];
        playerBoard.popupAge = new int[100];
        
        opponentBoard.popupValues = new int[100];
        opponentBoard.popupX = new int[100];
        opponentBoard.popupY = new int[100];
        opponentBoard.popupAge = new int[100];
    }

    /**
     * Packs one message as an int request id and a payload: id 1 carries the whole playerBoard
     * through saveTo, and id 2 carries an int length followed by that many record bytes. Any other
     * id throws. An IOException is rethrown as a RuntimeException, so a failed send stops the
     * caller.
     */
    public final void sendIngameRequest(int ingameRequestId)
    {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bs);
        try
        {
            // The id goes first so receiveIngameRequest can choose how to read the rest.
            ds.writeInt(ingameRequestId);
            if (ingameRequestId == 1)
            {
                playerBoard.saveTo(ds);
            }
            else if (ingameRequestId == 2)
            {
                // recordStream holds this turn's move markers, swap coordinates and random draws,
                // in the order the receiver must replay them.
                byte[] m = recordStream.toByteArray();
                ds.writeInt(m.length);
                for (int i = 0; i < m.length; ++i)
                {
                    ds.writeByte(m[i]);
                }
            }
            else
            {
                throw new RuntimeException("Unknown ingameRequestId = " + ingameRequestId);
            }
            // Closing the DataOutputStream flushes it into bs before the bytes are taken.
            ds.close();

            byte[] data = bs.toByteArray();
            // Addressed by the match id together with RatingClient.userIds[0], the id this class
            // compares against match.playerA and playerB to tell which side is local.
            Storage.send(match.id, RatingClient.userIds[0], data);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Mirror of sendIngameRequest: it reads the id, then either replaces playerBoard from the
     * stream or loads a record for replay. Unknown ids and IOExceptions become RuntimeExceptions.
     */
    public final void receiveIngameRequest(byte[] data)
    {
        ByteArrayInputStream bs = new ByteArrayInputStream(data);
        DataInputStream ds = new DataInputStream(bs);
        try
        {
            int ingameRequestId = ds.readInt();
            if (ingameRequestId == 1)
            {
                // Overwrites the local board entirely with the sender's saved board.
                playerBoard.loadFrom(ds);
            }
            else if (ingameRequestId == 2)
            {
                // The length prefix written by sendIngameRequest tells how many record bytes
                // follow.
                int len = ds.readInt();
                byte[] m = new byte[len];
                for (int i = 0; i < m.length; ++i)
                {
                    m[i] = ds.readByte();
                }
                // From here on, every random pick in this class reads its value from this stream
                // instead of keeping its own draw. Recording is switched off so the replay is not
                // written back into recordStream.
                replayStream = new ByteArrayInputStream(m);
                BoardGame.replaying = true;
                BoardGame.recording = false;
            }
            else
            {
                throw new RuntimeException("Unknown ingameRequestId = " + ingameRequestId);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Returns the fixed name "minigame1", the same base name resetGame uses for the sprite file.
     */
    public final String getGameName()
    {
        return "minigame1";
    }

    /**
     * One-shot tip flags, shared by all instances and saved by writeState. Index 0 gives tip 23 on
     * first entry, 1 gives 24 when a marked cell scores, 2 to 6 give 25 to 29 for special kinds 8,
     * 10, 12, 9 and 11, and 7 gives 30 on the first level-up.
     */
    private static boolean[] hintShown = new boolean[8];

    /**
     * Calls super.resetGame first, then nulls the cached labels so paint rebuilds them on the next
     * frame. It reloads the tile sheet, empties only playerBoard's popups and recreates the
     * message form. A deadline of -1 means no turn timer is running until handlePlayerTurn starts
     * one.
     */
    protected final void resetGame() {
        super.resetGame();
        levelLabel = null;
        leftNameLabel = null;
        rightNameLabel = null;
        leftScoreLabel = null;
        rightScoreLabel = null;
        // Neither recording nor replaying, so random picks made before the first turn use their
        // own draws and are not logged.
        recording = false;
        replaying = false;
        
        tileSprites = new Sprite("minigame1.bin");
        
        // Walks the popup slots from the top index down, zeroing all four parallel arrays.
        int i = playerBoard.popupValues.length;
        while (--i >= 0) {
            playerBoard.popupValues[i] = playerBoard.popupX[i] = playerBoard.popupY[i] = playerBoard.popupAge[i] = 0;
        }
        playerBoard.popupCount = 0;
        messagePanel = new FormScreen(this, Network.font, -1, x, y, width, height, spriteType);
        messageBox = TextBox.attach(messagePanel, -1, 0);
        
        playerBoard.setDeadline(-1L);
        helpVisible = false;
        paused = false;
    }

    /**
     * Starts a game against the computer. vsComputer must be set before advanceLevel, because that
     * choice selects computerLevels, and level -1 makes advanceLevel land on row 0 with a freshly
     * filled board.
     */
    public final void startNewGame()
    {
        playerBoard.finished = false;
        vsComputer = true;
        resetGame();
        playerBoard.scoreA = 0;
        playerBoard.scoreB = 0;
        // advanceLevel adds one, so -1 becomes level 0.
        playerBoard.level = -1;
        levelLabel = null;
        advanceLevel(playerBoard);
        playerTurn = true;

        // An id of -1 means no server match, and playerB of -1 stands for the computer. With turn
        // set to the local id, the player moves first.
        match.id = -1;
        match.mode = 0;
        match.playerA = RatingClient.userIds[0];
        match.playerB = -1;
        match.turn = RatingClient.userIds[0];
        playerName = Network.text(48).toString();
        opponentName = Network.text(49).toString();
        
        super.enterState(STATE_INTRO);
        requestRepaint();
    }

    /**
     * Restores a saved computer game. It re-points the saved ids at the current user: the turn is
     * compared with the old playerA before playerA itself is overwritten, so a saved "player A to
     * move" stays player A's turn.
     */
    public final void resumeGame()
    {
        vsComputer = true;
        resetGame();
        super.enterState(STATE_INTRO);
        // Called after resetGame and enterState so the loaded values are not cleared again by
        // them.
        loadGame();
        if (match.turn == match.playerA)
        {
            match.turn = RatingClient.userIds[0];
        }
        match.playerA = RatingClient.userIds[0];
        requestRepaint();
    }

    /**
     * Starts an online game on a fresh level 0 board. Without a profile (user id 0) it starts
     * profile loading and shows the slot menu; otherwise it clears both player ids, to be filled
     * once a match is found, and goes to the lobby.
     */
    public final void startOnlineGame()
    {
        playerBoard.finished = false;
        vsComputer = false;
        resetGame();
        playerBoard.scoreA = 0;
        playerBoard.scoreB = 0;
        playerBoard.level = -1;
        levelLabel = null;
        advanceLevel(playerBoard);
        if (RatingClient.userIds[0] == 0)
        {
            Network.rating.startProfileLoading();
            super.enterState(STATE_SLOT_MENU);
        }
        else
        {
            match.id = -1;
            match.mode = 0;
            match.playerA = -1;
            match.playerB = -1;
            playerName = RatingClient.names[0];
            opponentName = Network.text(49).toString();
            
            super.enterState(STATE_LOBBY);
        }
        
        // Connects under the local id on both branches, even while the profile is still loading.
        Storage.connect(RatingClient.userIds[0]);
        requestRepaint();
    }
    
    /**
     * Moves a board to the next level row. It clears the grid, fills it again until
     * hasMatchesAfterFill succeeds, and marks as many distinct random cells as column 1 of the row
     * asks for. It then resets cursor, selection and popups. On the last row it returns before
     * changing anything.
     */
    private void advanceLevel(BoardState board)
    {
        // Example: the computer table has 15 rows, so a board already at level 14 stays there and
        // keeps its tiles.
        if (board.level + 1 >= (vsComputer ? computerLevels : onlineLevels).length) {
            return;
        }
        board.level++;
        levelLabel = null;
        board.bigMatchCount = 0;
        board.busy = false;
        board.busyTime = -1L;
        board.resetTimers();

        // Sets every cell to -1 (empty), unmarked and unlocked, counting rows and columns down
        // from 7 to 0.
        byte r = 8;
        while (--r >= 0)
        {
            byte c = 8;
            while (--c >= 0)
            {
                board.tiles[c][r] = -1;
                board.marked[c][r] = false;
                board.timers[c][r] = 0;
            }
        }

        // Refills the grid until hasMatchesAfterFill finds at least one swap that makes a run and
        // a two-tile run that one tile can complete, in both rows and columns.
        do
        {
            fillRandomTiles(board);
        }
        while (!hasMatchesAfterFill(board));

        // Column 1 of the level row is the number of distinct cells to mark: 14 on computer level
        // 0.
        int minimumMarkedTiles = (vsComputer ? computerLevels : onlineLevels)[board.level][1];
        while (minimumMarkedTiles > 0)
        {
            // A random draw is made even while replaying, then replaced by the stream value.
            byte col = (byte)(Math.abs(Network.random.nextInt() % 8));
            byte row = (byte)(Math.abs(Network.random.nextInt() % 8));

            // Each attempt, including one that hits an already marked cell, is recorded and
            // replayed as two bytes. This keeps the replay reading the same number of bytes as the
            // recording wrote.
            if (replaying) {
                col = (byte) replayStream.read();
                row = (byte) replayStream.read();
            }

            if (recording) {
                recordStream.write(col);
                recordStream.write(row);
            }

            // Only a newly marked cell counts toward the total, so a duplicate pick just loops
            // again.
            if (!board.marked[col][row])
            {
                board.marked[col][row] = true;
                minimumMarkedTiles--;
            }
        }

        // The cursor returns to the top-left cell and any selection is cleared for the new grid.
        board.cursorY = 0;
        board.cursorX = 0;
        board.selectedY = -1;
        board.selectedX = -1;

        // Statistics, tips and the medal are handled only during play or replay states, or when a
        // replay has ended on the local user's turn. Level changes made in other states pass
        // silently.
        if ((state == STATE_PLAYER_INPUT) || (state == STATE_PLAYER_MOVE) || ((state == STATE_REPLAY_DONE) && (match.turn == RatingClient.userIds[0])) || (state == STATE_REPLAY))
        {
            if (match.playerA == RatingClient.userIds[0])
            {
                Network.stats.record(19, 1);
            }
            // Level 0 shows no tip. The first later level shows tip 30 once, and every level after
            // that shows tip 243.
            if (board.level > 0)
            {
                if (!hintShown[7])
                {
                    hintShown[7] = true;
                    showTip(30);
                }
                else
                {
                    showTip(243);
                }
            }

            // Reaching the last row of the active table sets medal bit 2 once and posts room
            // message 248.
            if ((!RatingClient.isMedalSet(2)) && (board.level == (vsComputer ? computerLevels : onlineLevels).length - 1))
            {
                RatingClient.setMedalBit(2, true);
                room.addMessage(248);
            }
        }

        int i = board.popupValues.length;
        while (--i >= 0) {
            board.popupValues[i] = board.popupX[i] = board.popupY[i] = board.popupAge[i] = 0;
        }
        
        board.popupCount = 0;
        
        // In computer mode with locked set, any level past 0 ends the minigame. The room's actor
        // 10 gets its main menu opened with entry 2 dispatched, sounds and the game stop, and the
        // room moves to state 5.
        if (vsComputer && (board.level > 0) && locked)
        {
            Villager villager = room.findActor((byte) 10);
            villager.openMainMenu();
            villager.menu.dispatch(null, 2);
            room.activeActor = villager;
            if (vsComputer) {
                GameScreen.stopSounds();
                stopGame();
            }
            room.setState(5);
        }
    }

    /**
     * Runs once each time a turn handler finds the board idle. It counts down lock timers,
     * advances the level in computer mode once both scores pass the target, refills a board left
     * without moves, and ends the game when countTiles reports zero.
     */
    private void updateBoardTimers(BoardState board)
    {
        byte c;
        byte r;

        // Each call lowers every positive timer by one, so a cell locked at 5 by kind 9 stays
        // locked for five idle calls.
        r = 0;
        while (r < 8) {
            c = 0;
            while (c < 8) {
                if (board.timers[c][r] > 0) {
                    board.timers[c][r] = (byte) (board.timers[c][r] - 1);
                }

                c = (byte) (c + 1);
            }

            r = (byte) (r + 1);
        }

        // Both sides must pass column 7. Example on level 0 with target 200: scores 210 and 150
        // keep the level, and 210 and 205 advance it.
        if (vsComputer && (board.scoreA > (vsComputer ? computerLevels : onlineLevels)[board.level][7]) && (board.scoreB > (vsComputer ? computerLevels : onlineLevels)[board.level][7])) {
            advanceLevel(board);
        }

        // Refilling replaces tiles mid-effect, so the busy and animating flags are dropped with
        // each new fill. The fill draws are recorded too, which keeps a replay in step.
        while (!hasMatchesAfterFill(board))
        {
            fillRandomTiles(board);
            board.busy = false;
            board.animating = false;
        }

        // A finished board makes the next handlePlayerTurn call go to the result state.
        if (board.countTiles() == 0)
        {
            board.finished = true;
            InputState.consume();
            messageBox.setText(Network.text(243).toString());
            matchRunning = false;
            Network.stats.record(18, 1);
            board.busy = false;
            board.animating = false;
        }
    }

    /**
     * Tries every swap with the right and the lower neighbour, swapping back after each test, and
     * stores each one that forms a run as {c1, r1, c2, r2} in candidateMoves. For the computer it
     * skips one case: once scoreB is past the target and countTiles reports 1, moves whose runs
     * include a marked cell are left out.
     */
    private void collectMatches(BoardState board, boolean isComputer)
    {
        // Cleared each call, so the list holds only moves for the current grid.
        candidateMoves.clear();

        int tilesLeft = board.countTiles();
        byte c = 0;
        while (c < 8) {
            byte r = 0;
            while (r < 8) {
                // Column 7 has no right neighbour and row 7 has no lower one, so each pair is
                // tested once.
                if (c < 7) {
                    swapTiles(board, c, r, c + 1, r);
                    // findMatches with apply false only probes, and matchesMarkedTiles removes the
                    // flags it sets. The grid is therefore unchanged when the second swapTiles
                    // puts the tiles back.
                    if (findMatches(board, false) && (!isComputer || (board.scoreB <= (vsComputer ? computerLevels : onlineLevels)[board.level][7]) || (tilesLeft != 1) || !matchesMarkedTiles(board))) {
                        candidateMoves.put(candidateMoves.nextIndex++, new int[] {c, r, c + 1, r});
                    }

                    swapTiles(board, c, r, c + 1, r);
                }

                if (r < 7) {
                    swapTiles(board, c, r, c, r + 1);
                    if (findMatches(board, false) && (!isComputer || (board.scoreB <= (vsComputer ? computerLevels : onlineLevels)[board.level][7]) || (tilesLeft != 1) || !matchesMarkedTiles(board))) {
                        candidateMoves.put(candidateMoves.nextIndex++, new int[] {c, r, c, r + 1});
                    }

                    swapTiles(board, c, r, c, r + 1);
                }

                r = (byte) (r + 1);
            }

            c = (byte) (c + 1);
        }
    }

    /**
     * Draws one frame. An orange band on top and a blue band below frame a strip of frame 0 tiles
     * across the middle, with corner frames 5 and 4 at the bottom. Then the board, HUD and panels
     * are chosen by state, and the overlay dialog, help and menu icon are drawn on top.
     */
    public final void paint(Graphics g)
    {
        if (state == STATE_SLOT_MENU)
        {
            Network.rating.render(g);
            return;
        }
        
        // The strip height follows frame 0's size, so other sheets scale the bands with it.
        int sw = tileSprites.frameWidth(0);
        int sh = tileSprites.frameHeight(0);

        // Shift binds weaker than minus, so this is (screenHeight - sh) / 2. Example: height 320
        // and frame height 40 give a band starting at 140.
        int bandY = Config.screenHeight - sh >> 1;

        g.setColor(0xFF9561);
        g.fillRect(0, 0, Config.screenWidth, bandY);

        g.setColor(0x58C6FF);
        g.fillRect(0, bandY + sh, Config.screenWidth, Config.screenHeight - bandY - sh);

        // The strip repeats frame 0 from x = 0 until it covers the screen width, so the last copy
        // may be cut off.
        tileSprites.frame = 0;
        tileSprites.x = 0;
        tileSprites.y = bandY;

        while (tileSprites.x < Config.screenWidth)
        {
            tileSprites.draw(g);
            tileSprites.x += sw;
        }

        tileSprites.frame = 5;
        tileSprites.x = 0;
        tileSprites.y = Config.screenHeight - 1;
        tileSprites.draw(g);

        tileSprites.frame = 4;
        tileSprites.x = Config.screenWidth - 1;
        tileSprites.y = Config.screenHeight - 1;
        tileSprites.draw(g);

        // The intro state shows the background only.
        if (state == STATE_INTRO)
        {
            // only the background is drawn
        }
        else if ((state == STATE_CONNECTING) || (state == STATE_LOGIN))
        {
            paintWorld(g);
        }
        else if (state == STATE_MENU)
        {
            paintBoard(g, playerBoard, false);
            paintHud(g, playerBoard);
            drawMenu(g);
        }
        else if (state == STATE_HINT)
        {
            paintHint(g);
        }
        else if ((state == STATE_LOBBY) || (state == STATE_INVITE) || (state == STATE_INVITED) || (state == STATE_DECLINED) || (state == STATE_EXIT_PROMPT))
        {
            paintWorld(g);
        }
        else if ((state == STATE_TURN_OVER) || (state == STATE_OPPONENT_LEFT) || (state == STATE_SEND_FAILED) || (state == STATE_RECEIVE_FAILED) || (state == STATE_SYNC) || (state == STATE_WAIT_REPLY) || (state == STATE_PAUSED) || (state == STATE_TURN_START) || (state == STATE_TURN_INFO) || (state == STATE_CONFIRM_RESIGN) || (state == STATE_RESIGNED) || (state == STATE_CONNECTION_LOST) || (state == STATE_RECONNECT) || (state == STATE_HELP) || (state == STATE_RULES) || (state == STATE_SCORES) || (state == STATE_OPTIONS) || (state == STATE_SOUND) || (state == STATE_REPLAY_DONE))
        {
            // These dialog-like states show the frozen board and HUD under the world panel.
            paintBoard(g, playerBoard, false);
            paintHud(g, playerBoard);
            // In the replay-done and turn-start states, the world panel is drawn only while
            // match.level is 0 or 1.
            if ((state == STATE_REPLAY_DONE) || (state == STATE_TURN_START) || (state == STATE_TURN_INFO)) {
                if (match.level <= 1) {
                    paintWorld(g);
                }
            }
            else {
                paintWorld(g);
            }
        }
        else if (state == STATE_SUBMIT)
        {
            paintBoard(g, playerBoard, false);
            paintHud(g, playerBoard);
            // pendingState tells which panel to show while the submit state waits.
            if (pendingState == STATE_WAIT_OPPONENT)
            {
                drawOpponentThinking(g);
            }
            else
            {
                paintWorld(g);
            }
        }
        else if (state == STATE_RESULT)
        {
            // Modes 2 and 3 show the left and resigned panels. Modes 4 to 6 compare the scores
            // from the local user's side: a higher scoreA is a win for player A and a loss for
            // player B.
            paintBoard(g, playerBoard, false);
            paintHud(g, playerBoard);
            if (match.mode == 2)
            {
                drawOpponentLeftPanel(g);
            }
            else if (match.mode == 3)
            {
                drawResignedPanel(g);
            }
            else if ((match.mode == 4) || (match.mode == 5) || (match.mode == 6))
            {
                if (match.playerA == RatingClient.userIds[0])
                {
                    if (playerBoard.scoreA > playerBoard.scoreB)
                    {
                        drawWinPanel(g);
                    }
                    else if (playerBoard.scoreA < playerBoard.scoreB)
                    {
                        drawLosePanel(g);
                    }
                    else
                    {
                        drawDrawPanel(g);
                    }
                }
                else if (match.playerB == RatingClient.userIds[0])
                {
                    if (playerBoard.scoreA > playerBoard.scoreB)
                    {
                        drawLosePanel(g);
                    }
                    else if (playerBoard.scoreA < playerBoard.scoreB)
                    {
                        drawWinPanel(g);
                    }
                    else
                    {
                        drawDrawPanel(g);
                    }
                }
            }
            else
            {
                paintWorld(g);
            }
        }
        else if ((state == STATE_PLAYER_INPUT) || (state == STATE_PLAYER_MOVE) || (state == STATE_REPLAY))
        {
            paintBoard(g, playerBoard, true);
            paintHud(g, playerBoard);
        }
        else if ((state == STATE_AI_MOVE) || (state == STATE_AI_SETTLE))
        {
            paintBoard(g, playerBoard, false);
            paintHud(g, playerBoard);
            drawOpponentThinking(g);
        }
        else if (state == STATE_CAPTION)
        {
            paintBoard(g, playerBoard, false);
            paintHud(g, playerBoard);
            drawTurn(g);
        }
        else if ((state == STATE_WAIT_OPPONENT) || (state == STATE_OPPONENT_MOVE))
        {
            paintBoard(g, playerBoard, false);
            paintHud(g, playerBoard);
            drawOpponentThinking(g);
        }
        else
        {
            // Any state without a branch above throws, so each new state constant needs its own
            // case here.
            throw new RuntimeException("Wrong currentState = " + state);
        }
        
        // The overlay dialog and help are drawn after the board so they cover it.
        if (overlay) {
            overlayDialog.paint(g);
        }

        if (helpVisible) {
            paintHelp(g);

            GameScreen.drawSoftKeys(g, Hint.leftCommand, Hint.rightCommand);
        }

        // Frame 1 marks the bottom-right corner, the same 32-pixel area that handlePlayerTurn and
        // handleResultScreen treat as the menu key on touch.
        if ((state != STATE_EXIT_PROMPT) && (!helpVisible)) {
            tileSprites.frame = 1;
            tileSprites.x = Config.screenWidth - 1;
            tileSprites.y = Config.screenHeight - 1;
            tileSprites.draw(g);
        }
    }

    // tile bits: low nibble = kind, 0x10 = part of a match, 0x20 = caught in a blast
    private void paintBoard(Graphics g, BoardState board, boolean showCursor)
    {
        // The tile size is frame 6's width. The board is centred horizontally and placed in the
        // middle of the area below the 48-pixel HUD. Example: 240x320 with 28-pixel tiles gives a
        // 224-pixel board at x 8, y 48 + ((320 - 48 - 224) >> 1) = 72.
        int tileSize = tileSprites.frameWidth(6);
        int boardSize = 8 * tileSize;
        int w = Config.screenWidth;
        int posX = w - boardSize >> 1;
        int posY = 48 + (Config.screenHeight - 48 - boardSize >> 1);
        
        // Rows and columns are walked from 7 down to 0. Every pass repositions the sprites, so the
        // order only decides which overlaps end up on top.
        for (byte y = 8; --y >= 0;)
        {
            int boardY = posY + y * tileSize;
            for (byte x = 8; --x >= 0;)
            {
                byte tile = board.tiles[x][y];
                byte kind = (byte) (tile & 0x0F);
                // Empty cells get no cell frame, view or cursor.
                if (tile == -1)
                {
                    continue;
                }
                int boardX = posX + x * tileSize;

                // Views are created on first use and again whenever their source has been
                // released, so the board survives the sheet being reloaded by resetGame.
                if (board.tileViews[x][y] == null || board.tileViews[x][y].frames == null || board.tileViews[x][y].source == null || board.tileViews[x][y].source.isReleased())
                {
                    board.tileViews[x][y] = tileSprites.copy();
                    Network.attachSprite(board.tileViews[x][y]);
                }

                if (board.overlayViews[x][y] == null || board.overlayViews[x][y].frames == null || board.overlayViews[x][y].source == null || board.overlayViews[x][y].source.isReleased())
                {
                    board.overlayViews[x][y] = tileSprites.copy();
                    Network.attachSprite(board.overlayViews[x][y]);
                }

                if (board.tiles[x][y] == -1)
                {
                    board.tileViews[x][y].setAnimation(35, false);
                    board.tileViews[x][y].transform = 0;
                }
                else
                {
                    // A tile caught in a blast (0x20) keeps the blast animation set by
                    // activateSpecialTile. For kind 8, the blast is removed once the kind-8 tile's
                    // own animation ends.
                    if ((tile & 0x20) != 0)
                    {
                        if (kind == 8)
                        {
                            if (board.tileViews[x][y].isFinished())
                            {
                                clearMarkedTiles(board);
                            }
                        }
                        else if (kind == 11)
                        {
                            // For the cherry bomb, only the centre view (animation 24) ends the
                            // blast. When it finishes, the flagged tiles are removed and the busy
                            // wait that animateBoard holds is ended early.
                            if (board.tileViews[x][y].animation == 24)
                            {
                                if (board.tileViews[x][y].isFinished())
                                {
                                    clearMarkedTiles(board);
                                    board.busy = false;
                                    board.busyTime = -1L;
                                    board.resetTimers();
                                }
                            }
                        }
                    }
                    else
                    {
                        // Other tiles take the idle animation mapped to their kind, set only when
                        // it differs so it is not restarted every frame.
                        byte anim = (byte) tileAnimations.getInt(kind);
                        if (board.tileViews[x][y].animation != anim)
                        {
                            board.tileViews[x][y].setAnimation(anim, true);
                        }
                    }
                    
                    // Locked cells get overlay animation 11 and others get 35, changed only on a
                    // switch so the lock animation keeps running.
                    if (board.timers[x][y] > 0) {
                        if (board.overlayViews[x][y].animation != 11) {
                            board.overlayViews[x][y].setAnimation(11, false);
                        }
                    }
                    else {
                        board.overlayViews[x][y].setAnimation(35, false);
                    }
                }

                tileSprites.x = boardX;
                tileSprites.y = boardY;
                // While the clear phase runs, matched tiles and their views move down by
                // fallOffset together.
                if ((board.clearTime != -1L) && ((tile & 0x10) != 0))
                {
                    tileSprites.y += fallOffset;
                }

                board.tileViews[x][y].x = boardX;
                board.tileViews[x][y].y = boardY;
                if ((board.clearTime != -1L) && ((tile & 0x10) != 0))
                {
                    board.tileViews[x][y].y += fallOffset;
                }

                board.overlayViews[x][y].x = boardX;
                board.overlayViews[x][y].y = boardY;
                if ((board.clearTime != -1L) && ((tile & 0x10) != 0))
                {
                    board.overlayViews[x][y].y += fallOffset;
                }

                // The cell background shows frame 8 under kinds 8 to 12, frame 7 under marked
                // cells and frame 6 otherwise. Special kinds hide the marked frame.
                if ((kind >= 8) && (kind <= 12))
                {
                    tileSprites.frame = 8;
                }
                else if (board.marked[x][y])
                {
                    tileSprites.frame = 7;
                }
                else
                {
                    tileSprites.frame = 6;
                }
                tileSprites.draw(g);
                if (board.tileViews[x][y] != null)
                {
                    // The view follows tileSprites' position, including any fall offset applied
                    // above.
                    board.tileViews[x][y].x = tileSprites.x;
                    board.tileViews[x][y].y = tileSprites.y;
                    // Blast animations 19 to 24 are drawn from the centre of the cell, so their
                    // views move by half a tile.
                    if ((board.tileViews[x][y].animation == 19) || (board.tileViews[x][y].animation == 21) || (board.tileViews[x][y].animation == 22) || (board.tileViews[x][y].animation == 23) || (board.tileViews[x][y].animation == 20) || (board.tileViews[x][y].animation == 24))
                    {
                        board.tileViews[x][y].x += (tileSize >> 1);
                        board.tileViews[x][y].y += (tileSize >> 1);
                    }

                    // The selected cell blinks: its views are drawn only while hintVisible is
                    // true, and the flag flips once more than 200 ms have passed since the last
                    // flip.
                    if ((board.selectedX == x) && (board.selectedY == y))
                    {
                        if (board.hintVisible)
                        {
                            board.tileViews[x][y].draw(g);
                            board.overlayViews[x][y].draw(g);
                        }
                        if (Network.currentTime - board.hintTime > 200L)
                        {
                            board.hintTime = Network.currentTime;
                            board.hintVisible = !board.hintVisible;
                        }
                    }
                    else
                    {
                        board.tileViews[x][y].draw(g);
                        board.overlayViews[x][y].draw(g);
                    }
                }

                // During the pending phase, matched tiles get the flash frame 9 on every other
                // frame.
                if ((board.pendingTime != -1L) && ((tile & 0x10) != 0) && (blinkPhase))
                {
                    tileSprites.frame = 9;
                    tileSprites.draw(g);
                }

                if ((showCursor) && (board.cursorX == x) && (board.cursorY == y))
                {
                    // Red follows the hue while green and blue take its complement: hue 0 gives
                    // cyan and 255 gives red.
                    g.setColor(highlightHue, 255 - highlightHue, 255 - highlightHue);

                    // The step is undone after a flip, so the hue stays within 0..255.
                    highlightHue += highlightStep;
                    if ((highlightHue > 255) || (highlightHue < 0))
                    {
                        highlightStep = (short) -highlightStep;
                        highlightHue += highlightStep;
                    }

                    g.drawRect(boardX, boardY, tileSize - 1, tileSize - 1);
                    g.drawRect(boardX + 1, boardY + 1, tileSize - 3, tileSize - 3);
                    // Wider screens get a thicker cursor: two rectangles always, a third above 128
                    // pixels of width and a fourth above 176.
                    if (w > 128)
                    {
                        g.drawRect(boardX + 2, boardY + 2, tileSize - 5, tileSize - 5);
                    }
                    if (w > 176)
                    {
                        g.drawRect(boardX + 3, boardY + 3, tileSize - 7, tileSize - 7);
                    }
                }
            }
        }
        
        // The row or column sweep of kind 12. Two sprites start on the tile and travel in opposite
        // directions; animateBoard moves them and clears what they pass over.
        if (board.animating)
        {
            if (board.swapSprite1 == null || board.swapSprite2 == null) {
                board.swapSprite1 = tileSprites.copy();
                board.swapSprite2 = tileSprites.copy();
            }
            // A vertical sweep uses animations 16 and 17. A horizontal one uses 15 on both
            // sprites, with the second mirrored by transform 2.
            if (board.vertical) {
                if (board.swapSprite1.animation != 16 || board.swapSprite2.animation != 17) {
                    board.swapSprite1.setAnimation(16, true);
                    board.swapSprite2.setAnimation(17, true);
                    board.swapSprite2.transform = 0;
                }
            }
            else {
                if (board.swapSprite1.animation != 15 || board.swapSprite2.animation != 15) {
                    board.swapSprite1.setAnimation(15, true);
                    board.swapSprite2.setAnimation(15, true);
                    board.swapSprite2.transform = 2;
                }
            }
            // The sweep positions are 8.8 fixed point relative to the board origin, so shifting
            // right by 8 gives pixels.
            board.swapSprite1.x = posX + (board.animX1 >> 8);
            board.swapSprite1.y = posY + (board.animY1 >> 8);
            board.swapSprite1.draw(g);
            board.swapSprite2.x = posX + (board.animX2 >> 8);
            board.swapSprite2.y = posY + (board.animY2 >> 8);
            board.swapSprite2.draw(g);
        }
    }

    /**
     * Advances one board by one frame, one phase at a time: a busy wait, then the sweep, then
     * pending, clear and drop. The computer's board uses delays of 1 ms so its turn finishes
     * almost at once, while the player's board waits 1000, 500, 500 and 150 ms.
     */
    private void animateBoard(BoardState board, boolean isComputer)
    {
        int tileSize = 0;
        
        // A cherry bomb keeps the board busy. After the wait, busy ends and the board's timers are
        // reset; paintBoard may end the wait earlier when the blast animation finishes.
        if (board.busy)
        {
            if (Network.currentTime - board.busyTime > ((isComputer) ? 1L : 1000L))
            {
                board.busy = false;
                board.busyTime = -1L;
                board.resetTimers();
            }

            requestRepaint();
            return;
        }

        // While a sweep runs, nothing else on the board advances; each call returns right after
        // moving it.
        if (board.animating)
        {
            tileSize = tileSprites.frameWidth(6);

            if (board.vertical)
            {
                // 0xA00 in 8.8 fixed point is 10 pixels per call in each direction.
                board.animY1 -= 0xA00;
                board.animY2 += 0xA00;
            }
            else
            {
                board.animX1 -= 0xA00;
                board.animX2 += 0xA00;
            }

            int onBoard = 0;
            int c;
            int r;
            // Each sweep sprite empties the cell under its origin and scores 3 x combo once per
            // cell, since an emptied cell is skipped on later calls.
            c = (board.animX1 >> 8) / tileSize;
            r = (board.animY1 >> 8) / tileSize;
            if ((c >= 0) && (c < 8) && (r >= 0) && (r < 8))
            {
                onBoard++;
                if (board.tiles[c][r] != -1)
                {
                    board.tiles[c][r] = -1;
                    board.marked[c][r] = false;
                    board.timers[c][r] = 0;
                    addScore(board, 3 * board.combo, r, c);
                }
            }

            c = (board.animX2 >> 8) / tileSize;
            r = (board.animY2 >> 8) / tileSize;
            if ((c >= 0) && (c < 8) && (r >= 0) && (r < 8))
            {
                onBoard++;
                if (board.tiles[c][r] != -1)
                {
                    board.tiles[c][r] = -1;
                    board.marked[c][r] = false;
                    board.timers[c][r] = 0;
                    addScore(board, 3 * board.combo, r, c);
                }
            }

            // The sweep ends once both sprites have left the 8x8 area.
            if (onBoard == 0)
            {
                board.animating = false;
            }
            return;
        }

        // After the pending delay, matched tiles start falling: clearTime starts and pendingTime
        // is cleared.
        if ((board.pendingTime != -1L) && (Network.currentTime - board.pendingTime > ((isComputer) ? 1L : 500L)))
        {
            board.pendingTime = -1L;
            board.clearTime = Network.currentTime;
        }
        else
        {
            blinkPhase = !blinkPhase;
        }

        // After the clear delay, flagged tiles are removed and the first drop step runs at once;
        // dropTime is set only if that step spawned a tile.
        if ((board.clearTime != -1L) && (Network.currentTime - board.clearTime > ((isComputer) ? 1L : 500L)))
        {
            board.clearTime = -1L;
            clearMarkedTiles(board);

            if (spawnTilesAtTop(board))
            {
                board.dropTime = Network.currentTime;
            }
        }
        else
        {
            // Only read while clearTime is set. Example: screen height 320 and 250 ms elapsed give
            // an offset of 320 x 250 / 500 = 160 pixels.
            fallOffset = (int)(Config.screenHeight * (Network.currentTime - board.clearTime) / ((isComputer) ? 1L : 500L));
        }

        // Each drop step moves gaps down one row. Once a step spawns nothing, the column is full
        // and scoreMatches rescans, which may start another pending phase with a higher combo.
        if ((board.dropTime != -1L) && (Network.currentTime - board.dropTime > ((isComputer) ? 1L : 150L)))
        {
            if (spawnTilesAtTop(board))
            {
                board.dropTime = Network.currentTime;
            }
            else
            {
                board.dropTime = -1L;
                scoreMatches(board);
            }
        }
    }

    /**
     * Every 50 ms, each popup gets one tick older and rises by its age in pixels, so it speeds up.
     * A popup is removed by moving the last entry into its slot once it would pass 32 pixels above
     * the screen top.
     */
    private void updateFloatingScores(BoardState board)
    {
        if ((board.popupCount > 0) && (Network.currentTime - board.popupTime > 50L)) {
            board.popupTime = Network.currentTime;
            
            int tileSize = tileSprites.frameWidth(6);
            int boardSize = tileSize * 8;

            // The limit -posY - 32 is measured from the board's top edge, so removal happens 32
            // pixels above the screen's top.
            int posY = 48 + (Config.screenHeight - 48 - boardSize >> 1);
            
            for (int i = 0; i < board.popupCount; i++) {
                // Example: a popup at y 100 on a board at posY 72 has reached y 100 - k(k+1)/2
                // after k ticks. At tick 20 it would pass -104, so it is removed after about a
                // second.
                int age = ++board.popupAge[i];
                if (board.popupY[i] - age > -posY - 32) {
                    board.popupY[i] -= age;
                }
                else {
                    board.popupCount--;
                    
                    board.popupValues[i] = board.popupValues[board.popupCount];
                    board.popupX[i] = board.popupX[board.popupCount];
                    board.popupY[i] = board.popupY[board.popupCount];
                    board.popupAge[i] = board.popupAge[board.popupCount];
                }
            }

            requestRepaint();
        }
    }

    /**
     * Draws the HUD strip, a progress bar toward the level target, the level number, the turn
     * timer, both scores and names, and markers for whose turn it is. The local user's side is
     * always drawn on the left. Score popups are drawn last.
     */
    private void paintHud(Graphics g, BoardState board)
    {
        // The strip repeats frame 3 across the top of the screen.
        int size = tileSprites.frameWidth(3);
        tileSprites.frame = 3;
        tileSprites.x = 0;
        tileSprites.y = 0;
        while (tileSprites.x < Config.screenWidth) {
            tileSprites.draw(g);
            tileSprites.x += size;
        }

        // The labels are cached and built again only after addScore or resetGame sets them to
        // null.
        if (leftScoreLabel == null)
        {
            leftScoreLabel = new Label(Integer.toString(board.scoreA), Network.font);
        }
        if (rightScoreLabel == null)
        {
            rightScoreLabel = new Label(Integer.toString(board.scoreB), Network.font);
        }

        int markerWidth = tileSprites.frameWidth(11);
        int markerHeight = tileSprites.frameHeight(11);

        // The bar measures progress from the previous level's target to the current one; level 0
        // starts from 0.
        int target = -1;
        int previousTarget;
        if (board.level > 0)
        {
            previousTarget = (vsComputer ? computerLevels : onlineLevels)[board.level - 1][7];
        }
        else
        {
            previousTarget = 0;
        }
        if (board.level < (vsComputer ? computerLevels : onlineLevels).length)
        {
            target = (vsComputer ? computerLevels : onlineLevels)[board.level][7];
        }

        // The bar is one third of the screen width, centred, and thinner by one pixel on screens
        // 176 and 240 pixels wide or more.
        size = Config.screenWidth / 3;
        int barHeight = leftScoreLabel.height() - 2 - ((Config.screenWidth >= 176) ? 1 : 0) - ((Config.screenWidth >= 240) ? 1 : 0);
        int posX = Config.screenWidth - size >> 1;
        int posY = 1 + ((Config.screenWidth >= 176) ? 1 : 0) + ((Config.screenWidth >= 240) ? 1 : 0);

        g.setColor(0x58C6FF);
        g.fillRect(posX, posY, size, barHeight);
        g.setColor(0xFD9423);
        g.drawRect(posX, posY, size - 1, barHeight - 1);
        
        if (target != -1)
        {
            g.setColor(0xFE88FE);
            int min = Math.min(board.scoreA, board.scoreB);
            // The lower of the two scores drives the bar. Example on level 1 (from 200 to 500):
            // scores 400 and 350 give (350 - 200) x 100 / 300 = 50 percent.
            int percent = (min - previousTarget) * 100 / (target - previousTarget);
            if (percent > 100)
            {
                percent = 100;
            }
            // Percent becomes pixels inside the border: an 80-pixel bar at 50 percent fills 39
            // pixels.
            percent = (size - 2) * percent / 100;
            g.fillRect(posX + 1, posY + 1, percent, barHeight - 2);
        }

        // The level label shows level + 1, so row 0 reads as 1.
        if (levelLabel == null)
        {
            levelLabel = new Label(Integer.toString(board.level + 1), Network.font);
        }
        levelLabel.draw(g, Config.screenWidth - levelLabel.width(0) >> 1, markerHeight - levelLabel.height() >> 1, 1);
        
        // In the last 10 seconds, remaining / 500 alternates between even and odd, so the timer
        // blinks 500 ms on and 500 ms off. With no deadline (-1) it is always shown.
        long turnRemaining = board.turnDeadline - Network.currentTime;
        if (turnRemaining > 10000L || board.turnDeadline == -1L || (turnRemaining / 500L % 2L == 0L)) {
            board.getTimerLabel().draw(g, Config.screenWidth - board.getTimerLabel().width(0) >> 1, markerHeight, 1);
        }
        
        // Alice is true when the local user is player A, and Bob when the local user is player B.
        // Each decides whether that side's score, marker and name go on the left.
        boolean Alice = RatingClient.userIds[0] == match.playerA;
        boolean Bob = RatingClient.userIds[0] == match.playerB;
        
        // The left-score label always holds scoreA and the right-score label scoreB; only their x
        // position swaps with the local side.
        leftScoreLabel.draw(g, Alice ? markerWidth : Config.screenWidth - markerWidth - leftScoreLabel.width(0), markerHeight - leftScoreLabel.height() >> 1, 1);
        rightScoreLabel.draw(g, Bob ? markerWidth : Config.screenWidth - markerWidth - rightScoreLabel.width(0), markerHeight - leftScoreLabel.height() >> 1, 1);
        
        // Frame 12 marks the side whose turn it is and frame 11 the other.
        if (match.turn == match.playerA) {
            tileSprites.frame = 12;
        }
        else {
            tileSprites.frame = 11;
        }
        tileSprites.x = Alice ? 0 : Config.screenWidth - markerWidth - 1;
        tileSprites.y = 0;
        tileSprites.draw(g);
        
        if (match.turn == match.playerB) {
            tileSprites.frame = 12;
        }
        else {
            tileSprites.frame = 11;
        }
        tileSprites.x = Bob ? 0 : Config.screenWidth - markerWidth - 1;
        tileSprites.y = 0;
        tileSprites.draw(g);
        
        // The left name label belongs to player A. It shows playerName when the local user is A
        // and opponentName otherwise.
        if (leftNameLabel == null)
        {
            leftNameLabel = new Label((match.playerA == RatingClient.userIds[0]) ? playerName : opponentName, Network.font);
        }
        leftNameLabel.draw(g, Alice ? 1 : Config.screenWidth - leftNameLabel.width(0) - 2, markerHeight, 1);

        if (rightNameLabel == null)
        {
            rightNameLabel = new Label((match.playerB == RatingClient.userIds[0]) ? playerName : opponentName, Network.font);
        }
        rightNameLabel.draw(g, Bob ? 1 : Config.screenWidth - rightNameLabel.width(0) - 2, markerHeight, 1);

        if (board.popupCount > 0)
        {
            size = tileSprites.frameWidth(6);
            int boardSize = size * 8;

            int boardX = Config.screenWidth - boardSize >> 1;
            int boardY = 48 + (Config.screenHeight - 48 - boardSize >> 1);
            for (int i = board.popupCount; --i >= 0;)
            {
                // A new label is built per popup per frame, placed at the scoring cell's offset
                // from the board origin.
                new Label("+" + board.popupValues[i], Network.font).draw(g, boardX + board.popupX[i], boardY + board.popupY[i], 1);
            }
        }
    }
    
    /**
     * Fills the whole grid row by row, left to right. Each tile that equals the tile two rows
     * above or two columns left is picked again. The kind count from the level row must be at
     * least 3 so that pickDifferentTile always has a value to choose.
     */
    private void fillRandomTiles(BoardState board)
    {
        byte kinds = (byte)(vsComputer ? computerLevels : onlineLevels)[board.level][0];
        
        for (byte r = 0; r < 8; ++r)
        {
            for (byte c = 0; c < 8; ++c)
            {
                // Math.abs of the remainder keeps the kind in 0..kinds-1.
                board.tiles[c][r] = (byte)(Math.abs(Network.random.nextInt() % kinds));
                byte aboveTile = -1;
                byte leftTile = -1;

                // The replay byte replaces the draw before the comparisons, so a replay takes the
                // same re-pick branches, and reads the same number of bytes, as the recording.
                if (replaying) {
                    board.tiles[c][r] = (byte) replayStream.read();
                }

                if (recording) {
                    recordStream.write(board.tiles[c][r]);
                }

                // When the tile two rows up matches, leftTile is still -1 here, so this re-pick
                // avoids only that upper tile. The left check below may pick once more, avoiding
                // both.
                if (r > 1)
                {
                    aboveTile = board.tiles[c][r - 2];
                    if (board.tiles[c][r] == board.tiles[c][r - 2])
                    {
                        board.tiles[c][r] = pickDifferentTile(kinds, aboveTile, leftTile);
                    }
                }

                // A re-pick here avoids the kinds two above and two to the left at once.
                if (c > 1)
                {
                    leftTile = board.tiles[c - 2][r];
                    if (board.tiles[c][r] == board.tiles[c - 2][r])
                    {
                        board.tiles[c][r] = pickDifferentTile(kinds, aboveTile, leftTile);
                    }
                }
            }
        }
    }
    
    /**
     * Draws until the value differs from both forbidden kinds, then lets a replay override it and
     * logs the result. Each call reads or writes exactly one stream byte.
     */
    private static byte pickDifferentTile(byte max, byte forb1, byte forb2)
    {
        byte pick;
        
        // With max at least 3 and only two forbidden values, a fitting value exists. Passing -1
        // forbids nothing, because draws are never negative.
        while (true) {
            pick = (byte)(Math.abs(Network.random.nextInt() % max));
            if ((pick != forb1) && (pick != forb2))
            {
                break;
            }
        }

        // The draw loop still runs while replaying, so the random generator advances the same way
        // in both modes.
        if (replaying) {
            pick = (byte) replayStream.read();
        }

        if (recording) {
            recordStream.write(pick);
        }
        return pick;
    }
    
    /**
     * Exchanges two cells unless either is locked, in which case nothing moves. Try-and-undo pairs
     * stay consistent because the undo call sees the same locks.
     */
    private static void swapTiles(BoardState board, int c1, int r1, int c2, int r2)
    {
        if ((board.timers[c1][r1] > 0) || (board.timers[c2][r2] > 0))
        {
            return;
        }

        byte tmp = board.tiles[c1][r1];
        board.tiles[c1][r1] = board.tiles[c2][r2];
        board.tiles[c2][r2] = tmp;
    }

    private void activateSpecialTile(BoardState board, int c1, int r1)
    {
        // Only the low nibble decides the effect; kinds below 8 do nothing here. Callers reset
        // combo to 1 only after both activations, so these awards use the combo the board held
        // before the swap.
        byte tile = (byte) (board.tiles[c1][r1] & 0x0F);
        int tileSize = tileSprites.frameWidth(6);
        if (tile == 8)
        {
            // blows up the 3x3 area around the tile
            if (!hintShown[2])
            {
                hintShown[2] = true;
                showTip(25);
            }
            
            // Each blasted cell scores 3 x combo. Example: a kind-8 tile in corner (0,0) flags
            // four cells and scores 12 x combo, against 27 x combo in the middle of the grid.
            board.tiles[c1][r1] = (byte)(board.tiles[c1][r1] | 0x20);
            addScore(board, 3 * board.combo, r1, c1);

            // The blast checks each side against 0 and 7, so cells at the grid edge are simply
            // left out.
            if (r1 > 0)
            {
                board.tiles[c1][r1 - 1] = (byte)(board.tiles[c1][r1 - 1] | 0x20);
                addScore(board, 3 * board.combo, r1 - 1, c1);

                if (c1 > 0)
                {
                    board.tiles[c1 - 1][r1 - 1] = (byte)(board.tiles[c1 - 1][r1 - 1] | 0x20);
                    addScore(board, 3 * board.combo, r1 - 1, c1 - 1);
                }

                if (c1 < 7)
                {
                    board.tiles[c1 + 1][r1 - 1] = (byte)(board.tiles[c1 + 1][r1 - 1] | 0x20);
                    addScore(board, 3 * board.combo, r1 - 1, c1 + 1);
                }
            }

            if (r1 < 7)
            {
                board.tiles[c1][r1 + 1] = (byte)(board.tiles[c1][r1 + 1] | 0x20);
                addScore(board, 3 * board.combo, r1 + 1, c1);

                if (c1 > 0)
                {
                    board.tiles[c1 - 1][r1 + 1] = (byte)(board.tiles[c1 - 1][r1 + 1] | 0x20);
                    addScore(board, 3 * board.combo, r1 + 1, c1 - 1);
                }

                if (c1 < 7)
                {
                    board.tiles[c1 + 1][r1 + 1] = (byte)(board.tiles[c1 + 1][r1 + 1] | 0x20);
                    addScore(board, 3 * board.combo, r1 + 1, c1 + 1);
                }
            }

            if (c1 > 0)
            {
                board.tiles[c1 - 1][r1] = (byte)(board.tiles[c1 - 1][r1] | 0x20);
                addScore(board, 3 * board.combo, r1, c1 - 1);
            }

            if (c1 < 7)
            {
                board.tiles[c1 + 1][r1] = (byte)(board.tiles[c1 + 1][r1] | 0x20);
                addScore(board, 3 * board.combo, r1, c1 + 1);
            }

            // Every tile carrying the blast flag gets animation 9, including any already flagged
            // before this call. The view grid must be filled by paintBoard before this runs.
            for (int c = 0; c < 8; c++) {
                for (int r = 0; r < 8; r++) {
                    if ((board.tiles[c][r] & 0x20) != 0) {
                        board.tileViews[c][r].setAnimation(9, true);
                    }
                }
            }
        }
        else if (tile == 9)
        {
            // locks three random tiles for a few turns
            if (!hintShown[5])
            {
                hintShown[5] = true;
                showTip(28);
            }

            // The match flag 0x10, rather than the blast flag, makes this tile disappear with the
            // ordinary matches.
            board.tiles[c1][r1] = (byte)(board.tiles[c1][r1] | 0x10);
            addScore(board, 3 * board.combo, r1, c1);

            // Three random cells, possibly the same one twice, get a lock timer of 5, and each
            // scores 3 x combo.
            for (int i = 0; i < 3; i++)
            {
                int c = Math.abs(Network.random.nextInt() % 8);
                int r = Math.abs(Network.random.nextInt() % 8);

                if (replaying) {
                    c = (byte) replayStream.read();
                    r = (byte) replayStream.read();
                }

                if (recording) {
                    recordStream.write(c);
                    recordStream.write(r);
                }

                // swapTiles refuses locked cells, and updateBoardTimers counts the timer down once
                // per idle turn end.
                board.timers[c][r] = 5;
                addScore(board, 3 * board.combo, r, c);
            }
        }
        else if (tile == 10)
        {
            // removes every tile of one randomly picked kind
            if (!hintShown[3])
            {
                hintShown[3] = true;
                showTip(26);
            }

            // The tile flags itself for removal and scores before picking the target kind.
            board.tiles[c1][r1] = (byte)(board.tiles[c1][r1] | 0x10);
            addScore(board, 3 * board.combo, r1, c1);

            // The kind is taken from a random cell, so it can be the kind of this tile or any
            // other on the board.
            int cInit = Math.abs(Network.random.nextInt() % 8);
            int rInit = Math.abs(Network.random.nextInt() % 8);

            if (recording) {
                recordStream.write(cInit);
                recordStream.write(rInit);
            }

            if (replaying) {
                cInit = (byte) replayStream.read();
                rInit = (byte) replayStream.read();
            }

            // Every tile whose low nibble equals the chosen cell's kind is flagged and scores 3 x
            // combo, the chosen cell included.
            for (int c = 0; c < 8; c++) {
                for (int r = 0; r < 8; r++) {
                    if ((board.tiles[c][r] & 0x0F) == (board.tiles[cInit][rInit] & 0x0F)) {
                        board.tileViews[c][r].setAnimation(13, true);
                        board.tiles[c][r] = (byte)(board.tiles[c][r] | 0x10);
                        addScore(board, 3 * board.combo, r, c);
                    }
                }
            }
        }
        else if (tile == 11)
        {
            // cherry-bomb: animated 3x3 blast
            if (!hintShown[6])
            {
                hintShown[6] = true;
                showTip(29);
            }

            // Cherry bombs are counted only in the player's own move states. The tenth sets
            // RoomScreen.unlocked[1] once and adds a villager to the room holding byte 2.
            if ((state == STATE_PLAYER_INPUT) || (state == STATE_PLAYER_MOVE))
            {
                board.cherryCount++;
                if (!RoomScreen.unlocked[1] && (board.cherryCount >= 10))
                {
                    RoomScreen.unlocked[1] = true;
                    Villager villager = new Villager(x, y, width, height, spriteType, (byte) 56, room, -1, -1);
                    villager.inventory.put(villager.inventory.nextIndex++, new Byte((byte) 2));
                    villager.initSprite();
                    room.actors.put(room.actors.nextIndex++, villager);
                }
            }
            
            // busyTime starts animateBoard's wait, and busy is set at the end of this branch,
            // after all neighbours are flagged.
            board.busyTime = Network.currentTime;

            board.tiles[c1][r1] = (byte)(board.tiles[c1][r1] | 0x20);
            addScore(board, 3 * board.combo, r1, c1);
            // The centre tile uses animation 24, the one paintBoard watches to end the blast.
            // Neighbours use 19 to 23.
            board.tileViews[c1][r1].setAnimation(24, false);
            
            if (r1 > 0)
            {
                board.tiles[c1][r1 - 1] = (byte)(board.tiles[c1][r1 - 1] | 0x20);
                addScore(board, 3 * board.combo, r1 - 1, c1);
                board.tileViews[c1][r1 - 1].setAnimation(19, false);
                
                if (c1 > 0)
                {
                    board.tiles[c1 - 1][r1 - 1] = (byte)(board.tiles[c1 - 1][r1 - 1] | 0x20);
                    addScore(board, 3 * board.combo, r1 - 1, c1 - 1);
                    board.tileViews[c1 - 1][r1 - 1].setAnimation(22, false);
                    // Transform 2 mirrors the right-side animation for cells on the left.
                    board.tileViews[c1 - 1][r1 - 1].transform = 2;
                }

                if (c1 < 7)
                {
                    board.tiles[c1 + 1][r1 - 1] = (byte)(board.tiles[c1 + 1][r1 - 1] | 0x20);
                    addScore(board, 3 * board.combo, r1 - 1, c1 + 1);
                    board.tileViews[c1 + 1][r1 - 1].setAnimation(22, false);
                }
            }

            if (r1 < 7)
            {
                board.tiles[c1][r1 + 1] = (byte)(board.tiles[c1][r1 + 1] | 0x20);
                addScore(board, 3 * board.combo, r1 + 1, c1);
                board.tileViews[c1][r1 + 1].setAnimation(20, false);
                
                if (c1 > 0)
                {
                    board.tiles[c1 - 1][r1 + 1] = (byte)(board.tiles[c1 - 1][r1 + 1] | 0x20);
                    addScore(board, 3 * board.combo, r1 + 1, c1 - 1);
                    board.tileViews[c1 - 1][r1 + 1].setAnimation(23, false);
                    board.tileViews[c1 - 1][r1 + 1].transform = 2;
                }

                if (c1 < 7)
                {
                    board.tiles[c1 + 1][r1 + 1] = (byte)(board.tiles[c1 + 1][r1 + 1] | 0x20);
                    addScore(board, 3 * board.combo, r1 + 1, c1 + 1);
                    board.tileViews[c1 + 1][r1 + 1].setAnimation(23, false);
                }
            }

            if (c1 > 0)
            {
                board.tiles[c1 - 1][r1] = (byte)(board.tiles[c1 - 1][r1] | 0x20);
                addScore(board, 3 * board.combo, r1, c1 - 1);
                board.tileViews[c1 - 1][r1].setAnimation(21, false);
                board.tileViews[c1 - 1][r1].transform = 2;
            }

            if (c1 < 7)
            {
                board.tiles[c1 + 1][r1] = (byte)(board.tiles[c1 + 1][r1] | 0x20);
                addScore(board, 3 * board.combo, r1, c1 + 1);
                board.tileViews[c1 + 1][r1].setAnimation(21, false);
            }
            board.busy = true;
        }
        else if (tile == 12)
        {
            // sweeps along a row or a column
            if (!hintShown[4])
            {
                hintShown[4] = true;
                showTip(27);
            }

            // Shifting right without sign makes the draw non-negative, so the remainder is 0 or 1.
            // A value of 0 gives a vertical sweep.
            byte animType = (byte)((Network.random.nextInt() >>> 1) % 2);

            if (replaying) {
                animType = (byte) replayStream.read();
            }

            if (recording) {
                recordStream.write(animType);
            }

            board.vertical = animType == 0;
            // Both sprites start at the tile's pixel offset in 8.8 fixed point. Example: column 3
            // with 28-pixel tiles gives 84 << 8.
            board.animX1 = c1 * tileSize << 8;
            board.animY1 = r1 * tileSize << 8;
            board.animX2 = board.animX1;
            board.animY2 = board.animY1;
            board.animating = true;
        }
    }

    /**
     * Makes one gravity step per column and reports whether any new tile appeared. For an empty
     * cell with a tile above, everything from that row up moves down one and a new tile enters at
     * row 0. An empty top cell is filled directly. Example: a column whose bottom two cells are
     * empty needs two calls to close up.
     */
    private boolean spawnTilesAtTop(BoardState board)
    {
        boolean spawned = false;
        // New plain tiles use the level's kind count, as fillRandomTiles does.
        byte kinds = (byte)(vsComputer ? computerLevels : onlineLevels)[board.level][0];

        // Columns are walked from 7 down to 0. r runs from 6 down to 0 and tests the cell below
        // it, r + 1.
        byte c = 8;
        while (--c >= 0) {
            byte r = 7;
            while (--r >= 0) {
                // Lock timers move down with their tiles, but the marked flags stay with the cell
                // position.
                if (board.tiles[c][r + 1] == -1) {
                    byte rDrop = (byte) (r + 1);
                    while (--rDrop >= 0) {
                        board.tiles[c][rDrop + 1] = board.tiles[c][rDrop];
                        board.timers[c][rDrop + 1] = board.timers[c][rDrop];
                    }

                    // The plain kind is drawn first and may be replaced by a special kind below.
                    byte tile = (byte) Math.abs(Network.random.nextInt() % kinds);

                    // Each special kind fires with odds of 1 in the column value, and a zero
                    // column makes no random draw at all. Example: computer level 1 gives kind 8
                    // at 1 in 40 and kind 9 at 1 in 30.
                    boolean bonusLadybug = (vsComputer ? computerLevels : onlineLevels)[board.level][2] != 0 && ((Network.random.nextInt() >>> 1) % (vsComputer ? computerLevels : onlineLevels)[board.level][2] == 0);
                    boolean bonusBomb = (vsComputer ? computerLevels : onlineLevels)[board.level][3] != 0 && ((Network.random.nextInt() >>> 1) % (vsComputer ? computerLevels : onlineLevels)[board.level][3] == 0);
                    boolean bonusFlower = (vsComputer ? computerLevels : onlineLevels)[board.level][4] != 0 && ((Network.random.nextInt() >>> 1) % (vsComputer ? computerLevels : onlineLevels)[board.level][4] == 0);
                    boolean bonusCherry = (vsComputer ? computerLevels : onlineLevels)[board.level][5] != 0 && ((Network.random.nextInt() >>> 1) % (vsComputer ? computerLevels : onlineLevels)[board.level][5] == 0);
                    boolean bonusAcorn = (vsComputer ? computerLevels : onlineLevels)[board.level][6] != 0 && ((Network.random.nextInt() >>> 1) % (vsComputer ? computerLevels : onlineLevels)[board.level][6] == 0);

                    // The checks run in the order 8, 9, 10, 11, 12, and the first one that fired
                    // wins.
                    if (bonusLadybug)
                    {
                        tile = 8;
                    }
                    else if (bonusBomb)
                    {
                        tile = 9;
                    }
                    else if (bonusFlower)
                    {
                        tile = 10;
                    }
                    else if (bonusCherry)
                    {
                        tile = 11;
                    }
                    else if (bonusAcorn)
                    {
                        tile = 12;
                    }

                    // The replay byte replaces the whole result, special kind included, before the
                    // tile is placed.
                    if (replaying) {
                        tile = (byte) replayStream.read();
                    }

                    if (recording) {
                        recordStream.write(tile);
                    }

                    // The top cell takes the new tile with no lock.
                    board.tiles[c][0] = tile;
                    board.timers[c][0] = 0;
                    spawned = true;
                }
                else if (board.tiles[c][0] == -1) {
                    // Same draws as the branch above, for a top cell that was empty with nothing
                    // above it to move down.
                    byte tile = (byte) Math.abs(Network.random.nextInt() % kinds);

                    boolean bonusLadybug = (vsComputer ? computerLevels : onlineLevels)[board.level][2] != 0 && ((Network.random.nextInt() >>> 1) % (vsComputer ? computerLevels : onlineLevels)[board.level][2] == 0);
                    boolean bonusBomb = (vsComputer ? computerLevels : onlineLevels)[board.level][3] != 0 && ((Network.random.nextInt() >>> 1) % (vsComputer ? computerLevels : onlineLevels)[board.level][3] == 0);
                    boolean bonusFlower = (vsComputer ? computerLevels : onlineLevels)[board.level][4] != 0 && ((Network.random.nextInt() >>> 1) % (vsComputer ? computerLevels : onlineLevels)[board.level][4] == 0);
                    boolean bonusCherry = (vsComputer ? computerLevels : onlineLevels)[board.level][5] != 0 && ((Network.random.nextInt() >>> 1) % (vsComputer ? computerLevels : onlineLevels)[board.level][5] == 0);
                    boolean bonusAcorn = (vsComputer ? computerLevels : onlineLevels)[board.level][6] != 0 && ((Network.random.nextInt() >>> 1) % (vsComputer ? computerLevels : onlineLevels)[board.level][6] == 0);

                    if (bonusLadybug)
                    {
                        tile = 8;
                    }
                    else
                    {
                        if (bonusBomb)
                        {
                            tile = 9;
                        }
                        else
                        {
                            if (bonusFlower)
                            {
                                tile = 10;
                            }
                            else
                            {
                                if (bonusCherry)
                                {
                                    tile = 11;
                                }
                                else
                                {
                                    if (bonusAcorn)
                                    {
                                        tile = 12;
                                    }
                                }
                            }
                        }
                    }

                    // Here the tile is logged before a replay could replace it. Only one of the
                    // two modes is active at a time, so each path still writes or reads exactly
                    // one byte.
                    if (recording) {
                        recordStream.write(tile);
                    }

                    if (replaying) {
                        tile = (byte) replayStream.read();
                    }

                    board.tiles[c][0] = tile;
                    board.timers[c][0] = 0;
                    spawned = true;
                }
            }
        }
        // A false result tells animateBoard the drop is over and the board can be rescanned.
        return spawned;
    }

    /**
     * Flags and scores every run on the board. On success it starts the pending phase, raises the
     * combo so each cascade pays more, and resets the fall offset.
     */
    private boolean scoreMatches(BoardState board)
    {
        if (findMatches(board, true))
        {
            // pendingTime is what animateBoard and the turn handlers test to see that matched
            // tiles are waiting to be removed.
            board.pendingTime = Network.currentTime;
            board.combo++;
            fallOffset = 0;
            if ((state == STATE_PLAYER_INPUT) || (state == STATE_PLAYER_MOVE) || (state == STATE_REPLAY))
            {
                Network.stats.record(20, 1);
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Reports whether any current run of three or more includes a marked cell, testing rows first
     * and then columns. Each markLines pass strips its flags again, so the grid is left as it was.
     */
    private boolean matchesMarkedTiles(BoardState board)
    {
        boolean matched = false;
        if (markLines(board, false))
        {
            matched = true;
        }

        if (markLines(board, true))
        {
            matched = true;
        }

        return matched;
    }

    /**
     * With apply false it only probes and stops at the first run. With apply true it flags every
     * run with 0x10 and scores it. Rows and columns are both applied, so a tile in a row run and a
     * column run scores twice.
     */
    private boolean findMatches(BoardState board, boolean apply)
    {
        boolean matched = false;

        if (scanLines(board, false, apply))
        {
            matched = true;
        }

        if (scanLines(board, true, apply))
        {
            matched = true;
        }

        return matched;
    }

    /**
     * Scans the 8 rows or the 8 columns for runs of at least three tiles of the same kind.
     */
    private boolean scanLines(BoardState board, boolean byColumn, boolean apply)
    {
        boolean matched = false;
        
        for (byte i = 0; i < 8; i++)
        {
            int count = 1;
            byte startIndex = -1;
            byte tile = -1;

            // Index 8 is a sentinel that reads as empty, so a run that reaches the edge is closed
            // and scored like any other.
            for (byte index = 0; index <= 8; index++)
            {
                // byColumn keeps the column i fixed and walks down its rows; otherwise row i is
                // walked left to right.
                byte current = index == 8 ? -1 : byColumn ? board.tiles[i][index] : board.tiles[index][i];

                // When probing, tiles already flagged count as empty, so earlier matches are not
                // found again.
                if ((!apply) && ((current & 0x10) != 0))
                {
                    current = -1;
                }

                if (current != -1)
                {
                    current = (byte)(current & 0x0F);
                }

                // special is set from the kind of the run that is closing, not from the current
                // tile.
                boolean special = (tile >= 8) && (tile <= 12);

                if (tile != current)
                {
                    // startIndex is -1 only before the first tile, and count grows only for
                    // non-empty tiles, so runs of empty cells never score.
                    if ((count >= 3) && (startIndex != -1))
                    {
                        // A probe returns at the first run, so nothing is flagged or scored.
                        if (!apply)
                        {
                            return true;
                        }
                        matched = true;

                        // Each tile of a special-kind run scores 10 x combo, and others score run
                        // length x combo. Example: a run of 4 with combo 2 gives 8 per tile, 32 in
                        // all.
                        int mult = special ? 10 : count;

                        // The run covers the indices from startIndex up to, but not including, the
                        // index where a different tile was found.
                        for (int j = startIndex; j < index; j++)
                        {
                            if (byColumn)
                            {
                                board.tiles[i][j] = (byte)(board.tiles[i][j] | 0x10);
                                addScore(board, mult * board.combo, j, i);
                            }
                            else
                            {
                                board.tiles[j][i] = (byte)(board.tiles[j][i] | 0x10);
                                addScore(board, mult * board.combo, i, j);
                            }
                        }
                        
                        // Only during the player's own move, a run made at combo 8 or higher sets
                        // RoomScreen.unlocked[0] once and adds a villager holding byte 1.
                        if (((state == STATE_PLAYER_INPUT) || (state == STATE_PLAYER_MOVE)) && (!RoomScreen.unlocked[0]) && (board.combo >= 8))
                        {
                            RoomScreen.unlocked[0] = true;
                            Villager villager = new Villager(x, y, width, height, spriteType, (byte) 56, room, -1, -1);
                            villager.inventory.put(villager.inventory.nextIndex++, new Byte((byte) 1));
                            villager.initSprite();
                            room.actors.put(room.actors.nextIndex++, villager);
                        }
                        if ((state == STATE_PLAYER_INPUT) || (state == STATE_PLAYER_MOVE))
                        {
                            // Runs of five or more are counted per level, since advanceLevel
                            // resets the count. The third sets RoomScreen.unlocked[2] once and
                            // adds a villager holding byte 3.
                            if (count >= 5)
                            {
                                board.bigMatchCount++;
                            }

                            if ((!RoomScreen.unlocked[2]) && (board.bigMatchCount >= 3))
                            {
                                RoomScreen.unlocked[2] = true;
                                Villager villager = new Villager(x, y, width, height, spriteType, (byte) 56, room, -1, -1);
                                villager.inventory.put(villager.inventory.nextIndex++, new Byte((byte) 3));
                                villager.initSprite();
                                room.actors.put(room.actors.nextIndex++, villager);
                            }
                        }
                    }
                    // A different tile starts a new run of length 1 at this index.
                    count = 1;
                    startIndex = index;
                    tile = current;
                }
                else if (current != -1)
                {
                    // An equal tile that is not empty lengthens the run.
                    count++;
                }
            }
        }
        
        return matched;
    }

    // counts marked tiles inside the current matches; the match flags are cleared again afterwards
    private static boolean markLines(BoardState board, boolean byColumn)
    {
        // Counts the marked cells inside runs, not the runs themselves.
        int matchCount = 0;

        for (byte index = 0; index < 8; index++)
        {
            byte tile = -1;
            int count = 1;
            byte startIndex = -1;

            for (byte cursor = 0; cursor < 8; cursor++)
            {
                byte current = byColumn ? board.tiles[index][cursor] : board.tiles[cursor][index];

                // Tiles already flagged count as empty, so runs found earlier in this pass are not
                // counted twice.
                if ((current & 0x10) != 0)
                {
                    current = -1;
                }

                if (current != -1)
                {
                    current = (byte) (current & 0x0F);
                }

                if (tile != current)
                {
                    if ((count >= 3) && (startIndex != -1))
                    {
                        for (int cPos = startIndex; cPos < cursor; cPos++)
                        {
                            if (byColumn)
                            {
                                board.tiles[index][cPos] = (byte)(board.tiles[index][cPos] | 0x10);
                                matchCount += board.marked[index][cPos] ? 1 : 0;
                            }
                            else
                            {
                                board.tiles[cPos][index] = (byte)(board.tiles[cPos][index] | 0x10);
                                matchCount += board.marked[cPos][index] ? 1 : 0;
                            }
                        }
                    }
                    count = 1;
                    startIndex = cursor;
                    tile = current;
                }
                else if (current != -1)
                {
                    count++;
                }
            }

            // With no sentinel position, a run that reaches index 7 is handled here after the
            // loop.
            if ((count < 3) || (startIndex == -1))
            {
                continue;
            }

            for (int cPos2 = startIndex; cPos2 < 8; cPos2++)
            {
                if (byColumn)
                {
                    board.tiles[index][cPos2] = (byte)(board.tiles[index][cPos2] | 0x10);
                    matchCount += board.marked[index][cPos2] ? 1 : 0;
                }
                else
                {
                    board.tiles[cPos2][index] = (byte)(board.tiles[cPos2][index] | 0x10);
                    matchCount += board.marked[cPos2][index] ? 1 : 0;
                }
            }
        }
        
        // This removes every 0x10 flag on the board, including any set before the call, so it can
        // only run where no matches are pending, as in collectMatches.
        for (byte q = 0; q < 8; ++q)
        {
            for (byte p = 0; p < 8; ++p)
            {
                if ((board.tiles[p][q] & 0x10) == 0) continue;
                // Subtracting the masked bit clears it: 0x13 becomes 0x03.
                board.tiles[p][q] = (byte)(board.tiles[p][q] - (board.tiles[p][q] & 0x10));
            }
        }
        
        return matchCount > 0;
    }

    /**
     * Empties every cell carrying the match flag 0x10 or the blast flag 0x20, and resets its
     * marked flag and timer. The marked[] grid does not decide which cells are cleared.
     */
    private static void clearMarkedTiles(BoardState board)
    {
        for (byte r = 8; --r >= 0;) {
            for (byte c = 8; --c >= 0;) {
                if (((board.tiles[c][r] & 0x10) == 0) && ((board.tiles[c][r] & 0x20) == 0))
                {
                    continue;
                }
                board.tiles[c][r] = -1;
                board.marked[c][r] = false;
                board.timers[c][r] = 0;
            }
        }
    }

    /**
     * Credits points and queues a "+amount" popup at cell (col, row). In the player's move states
     * the local side gets the points, and bestScore follows it. In any other state, such as the
     * computer's turn or a replay, the points go to the side that is not local.
     */
    private void addScore(BoardState board, int amount, int row, int col)
    {
        // Example: the local user is player A. Their own swaps add to scoreA, while the replayed
        // computer turn adds to scoreB through the else branch.
        if ((state == STATE_PLAYER_INPUT) || (state == STATE_PLAYER_MOVE))
        {
            if (match.playerA == RatingClient.userIds[0])
            {
                board.scoreA += amount;
                if (bestScore < board.scoreA)
                {
                    bestScore = board.scoreA;
                }
            }
            else if (match.playerB == RatingClient.userIds[0])
            {
                board.scoreB += amount;
                if (bestScore < board.scoreB)
                {
                    bestScore = board.scoreB;
                }
            }
        }
        else
        {
            // In computer mode playerB is -1, so the computer's points go to scoreB.
            if (match.playerA != RatingClient.userIds[0])
            {
                board.scoreA += amount;
            }
            else if (match.playerB != RatingClient.userIds[0])
            {
                board.scoreB += amount;
            }
        }

        // Nulling the labels makes paintHud rebuild them with the new totals.
        leftScoreLabel = null;
        rightScoreLabel = null;

        // With all 100 popup slots in use, the points still count but no popup is shown.
        if (board.popupCount < board.popupValues.length)
        {
            int tileSize = tileSprites.frameWidth(6);
            
            board.popupValues[board.popupCount] = amount;
            board.popupY[board.popupCount] = row * tileSize;
            board.popupX[board.popupCount] = col * tileSize;
            board.popupAge[board.popupCount] = 0;
            board.popupCount++;
        }

        // The first time a marked cell scores, tip 24 is shown once.
        if ((board.marked[col][row]) && (!hintShown[1]))
        {
            hintShown[1] = true;
            showTip(24);
        }
    }
    
    /**
     * Reads in the order writeState writes: player board, opponent board, the 8 tip flags, then
     * the saved state, which it enters.
     */
    protected final void readState(DataInputStream is) throws IOException
    {
        playerBoard.restore(is);
        opponentBoard.restore(is);
        for (int i = 0; i < hintShown.length; ++i)
        {
            hintShown[i] = is.readBoolean();
        }

        super.enterState(is.readInt());
    }

    /**
     * Saves both boards, the tip flags and the current state. Any new field must be added to
     * readState in the same place.
     */
    protected final void writeState(DataOutputStream os) throws IOException
    {
        playerBoard.store(os);
        opponentBoard.store(os);
        for (int i = 0; i < hintShown.length; ++i)
        {
            os.writeBoolean(hintShown[i]);
        }
        os.writeInt(state);
    }

    /**
     * Checks that a freshly filled board is playable. There must be at least one swap that makes a
     * run, and hasLineMatch must find a completable pair both in rows and in columns. The hint
     * cell is cleared first, so it ends up pointing at the last tile hasLineMatch found.
     */
    private boolean hasMatchesAfterFill(BoardState board)
    {
        // -1 marks that no hint cell has been found yet.
        board.hintY = -1;
        board.hintX = -1;
        collectMatches(board, false);
        // candidateMoves is filled by collectMatches without the computer filter.
        boolean matched = candidateMoves.size > 0;
        if (matched)
        {
            matched = matched & hasLineMatch(board, false);
        }
        if (matched)
        {
            matched = matched & hasLineMatch(board, true);
        }
        return matched;
    }

    // looks for a pair that one more tile of the same kind could complete
    private boolean hasLineMatch(BoardState board, boolean byColumn)
    {
        // Every line restarts the run tracking, so pairs never carry across lines.
        byte startIndex = -1;
        byte tile = -1;
        int count = 1;
        for (byte index = 0; index < 8; ++index)
        {
            startIndex = -1;
            tile = -1;
            count = 1;

            for (byte cursor = 0; cursor < 8; cursor++)
            {
                byte current = byColumn ? board.tiles[index][cursor] : board.tiles[cursor][index];

                if (current != -1)
                {
                    current = (byte) (current & 0x0F);
                }

                if (tile != current)
                {
                    // Only runs of exactly two are tested, when the pair ends at a different tile.
                    if (count == 2)
                    {
                        if (startIndex != -1)
                        {
                            if (byColumn)
                            {
                                // The six tested cells are two past either end of the pair along
                                // the line, plus the two side neighbours of the cell just beyond
                                // each end. Example: kind 2 in rows 4 and 5 of column 3 tests rows
                                // 2 and 7 of column 3, columns 2 and 4 of row 3, and columns 2 and
                                // 4 of row 6.
                                if ((isTileAt(board, startIndex - 2, index, tile)) ||
                                    (isTileAt(board, startIndex - 1, index - 1, tile)) ||
                                    (isTileAt(board, startIndex - 1, index + 1, tile)) ||
                                    (isTileAt(board, (startIndex + count) + 1, index, tile)) ||
                                    (isTileAt(board, startIndex + count, index - 1, tile)) ||
                                    (isTileAt(board, startIndex + count, index + 1, tile)))
                                {
                                    return true;
                                }
                            }
                            else if ((isTileAt(board, index, startIndex - 2, tile)) ||
                                (isTileAt(board, index - 1, startIndex - 1, tile)) ||
                                (isTileAt(board, index + 1, startIndex - 1, tile)) ||
                                (isTileAt(board, index, (startIndex + count) + 1, tile)) ||
                                (isTileAt(board, index - 1, startIndex + count, tile)) ||
                                (isTileAt(board, index + 1, startIndex + count, tile)))
                            {
                                return true;
                            }
                        }
                    }

                    count = 1;
                    startIndex = cursor;
                    tile = current;
                }
                else if (current != -1)
                {
                    count++;
                }
            }

            // A pair that reaches index 7 is never closed inside the loop, so it is tested here.
            if (count == 2)
            {
                if (startIndex != -1)
                {
                    if (byColumn)
                    {
                        if ((isTileAt(board, startIndex - 2, index, tile)) ||
                            (isTileAt(board, startIndex - 1, index - 1, tile)) ||
                            (isTileAt(board, startIndex - 1, index + 1, tile)) ||
                            (isTileAt(board, (startIndex + count) + 1, index, tile)) ||
                            (isTileAt(board, startIndex + count, index - 1, tile)) ||
                            (isTileAt(board, startIndex + count, index + 1, tile)))
                        {
                            return true;
                        }
                    }
                    else if ((isTileAt(board, index, startIndex - 2, tile)) ||
                                (isTileAt(board, index - 1, startIndex - 1, tile)) ||
                                (isTileAt(board, index + 1, startIndex - 1, tile)) ||
                                (isTileAt(board, index, (startIndex + count) + 1, tile)) ||
                                (isTileAt(board, index - 1, startIndex + count, tile)) ||
                                (isTileAt(board, index + 1, startIndex + count, tile)))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * The arguments are row then column. An out-of-range cell counts as no match, so callers can
     * pass edge coordinates freely.
     */
    private static boolean isTileAt(BoardState board, int y, int x, byte tile)
    {
        if (x >= 0 && y >= 0 && x < 8 && y < 8)
        {
            // A hit is also stored as the board's hint cell, so the last tile found by
            // hasLineMatch becomes the hint.
            if (board.tiles[x][y] == tile)
            {
                board.hintX = x;
                board.hintY = y;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Sets up a new turn. It shows the first-entry tip once, and in computer mode points
     * match.turn at the local or the computer side according to playerTurn. A local turn starts a
     * fresh recording; a computer turn also starts one and copies the visible board into
     * opponentBoard for the computer to play on. An online opponent's turn just waits.
     */
    public final void onEnterGame()
    {
        if (!hintShown[0])
        {
            hintShown[0] = true;
            showTip(23);
        }
        
        replaying = false;
        recording = false;
        // Online games get the turn from the match data, so only computer games set it here.
        if (vsComputer)
        {
            if (playerTurn)
            {
                if (RatingClient.userIds[0] == match.playerA)
                {
                    match.turn = match.playerA;
                }
                else if (RatingClient.userIds[0] == match.playerB)
                {
                    match.turn = match.playerB;
                }
            }
            else
            {
                if (RatingClient.userIds[0] == match.playerA)
                {
                    match.turn = match.playerB;
                }
                else if (RatingClient.userIds[0] == match.playerB)
                {
                    match.turn = match.playerA;
                }
            }
        }
        
        // A fresh recordStream per turn means the record holds only this turn's moves and draws.
        if (playerTurn)
        {
            recordStream = new ByteArrayOutputStream();
            replaying = false;
            recording = true;
            if (vsComputer)
            {
                setState(STATE_TURN_START);
            }
            else
            {
                setState(STATE_TURN_START);
            }
        }
        else
        {
            if (vsComputer)
            {
                recordStream = new ByteArrayOutputStream();
                replaying = false;
                recording = true;
                // The computer plays on a copy so its turn can be recorded without touching the
                // visible board, then replayed on playerBoard.
                opponentBoard.copyFrom(playerBoard);
                setState(STATE_AI_MOVE);
            }
            else
            {
                setState(STATE_WAIT_OPPONENT);
            }
        }
    }

    /**
     * Handles one frame of the local player's turn. It ends the game on a finished board, starts
     * or enforces the turn deadline, advances animations, and while the board is idle turns touch
     * and key input into cursor moves, selections and swaps.
     */
    public final void handlePlayerTurn()
    {
        // Online games report the finish to Storage and wait in the submit state before the
        // result; computer games go straight to the result.
        if (playerBoard.finished)
        {
            if (!vsComputer)
            {
                Storage.finishGame(match.id, RatingClient.userIds[0]);
                pendingState = STATE_RESULT;
                setState(STATE_SUBMIT);
            }
            else
            {
                setState(STATE_RESULT);
            }
            matchRunning = false;
            return;
        }

        // The turn time is 60 - 2 x level seconds: 60 s on level 0 and 32 s on level 14.
        if (playerBoard.turnDeadline == -1L)
        {
            playerBoard.setDeadline(Network.currentTime + 1000L * (60 - 2 * playerBoard.level));
        }

        if (Network.currentTime > playerBoard.turnDeadline)
        {
            // A 0 byte records a turn with no move. handleReplay reads it as a non-move marker and
            // skips it.
            recordStream.write(0);
            if (!vsComputer)
            {
                Storage.endTurn(match.id, RatingClient.userIds[0]);
            }

            playerBoard.setDeadline(-1L);
            playerTurn = !playerTurn;
            setState(STATE_TURN_OVER);
            return;
        }

        // animTime is restarted every second.
        if (playerBoard.animTime == 0L)
        {
            playerBoard.animTime = Network.currentTime;
        }

        if (Network.currentTime - playerBoard.animTime > 1000L)
        {
            playerBoard.animTime = Network.currentTime;
        }

        animateBoard(playerBoard, false);
        updateFloatingScores(playerBoard);

        // Input waits until the board is idle, including until every score popup has gone.
        if ((playerBoard.pendingTime != -1L) || (playerBoard.clearTime != -1L) || (playerBoard.dropTime != -1L) || (playerBoard.busy) || (playerBoard.animating) || (playerBoard.popupCount != 0))
        {
            return;
        }

        if ((!helpVisible) && (!overlay))
        {
            // Touch is converted into cursor moves and synthetic key presses, then handled by the
            // same key code below.
            if (Config.touchEnabled)
            {
                int onBoard = 0;
                int nx = 0;
                int ny = 0;

                if (InputState.touchMode != 0)
                {
                    int tileSize = tileSprites.frameWidth(6);
                    int boardSize = tileSize * 8;
                    int posX = Config.screenWidth - boardSize >> 1;
                    int posY = 48 + (Config.screenHeight - 48 - boardSize >> 1);

                    nx = (InputState.touchX - posX) / tileSize;
                    ny = (InputState.touchY - posY) / tileSize;
                    // Integer division rounds toward zero, so the strict greater-than checks are
                    // what keep touches left of or above the board off it. Example: board at x 8
                    // with 28-pixel tiles, touch at x 5 gives (5 - 8) / 28 = 0 but fails 5 > 8.
                    onBoard = (nx >= 0) && (nx < 8) && (ny >= 0) && (ny < 8) && (InputState.touchX > posX) && (InputState.touchY > posY) ? 1 : 0;
                }

                // Touch modes 1 and 3 only move the cursor to the touched cell.
                if ((InputState.touchMode == 1) || (InputState.touchMode == 3))
                {
                    if (onBoard != 0)
                    {
                        playerBoard.cursorX = nx;
                        playerBoard.cursorY = ny;
                    }
                }
                else if (InputState.touchMode == 2)
                {
                    // In mode 2 the touch is consumed. Over the board it presses the number 5 key,
                    // read below as fire on the cell the cursor already moved to.
                    InputState.touchMode = 0;
                    InputState.consume();
                    
                    if (onBoard != 0)
                    {
                        InputState.onKey(Canvas.KEY_NUM5, true);
                    }

                    // The bottom-right 32-pixel corner sends the menu key.
                    if (InputState.touchX > Config.screenWidth - 32)
                    {
                        if (InputState.touchY > Config.screenHeight - 32)
                        {
                            InputState.onKey(Config.menuKey, true);
                        }
                    }
                }
            }

            // One direction is handled per frame, and its held flag is cleared so each press moves
            // one cell. Moves past the edge are ignored.
            if (InputState.leftHeld)
            {
                InputState.leftHeld = false;
                
                if (playerBoard.cursorX - 1 >= 0)
                {
                    playerBoard.cursorX--;
                }
            }
            else if (InputState.rightHeld)
            {
                InputState.rightHeld = false;
                
                if (playerBoard.cursorX + 1 < 8)
                {
                    playerBoard.cursorX++;
                }
            }
            else if (InputState.upHeld)
            {
                InputState.upHeld = false;
                if (playerBoard.cursorY - 1 >= 0)
                {
                    playerBoard.cursorY--;
                }
            }
            else if (InputState.downHeld)
            {
                InputState.downHeld = false;

                if (playerBoard.cursorY + 1 < 8)
                {
                    playerBoard.cursorY++;
                }
            }
            else if (InputState.fire)
            {
                // Fire is consumed first so one press acts once.
                InputState.consume();

                // Pressing fire on the selected cell deselects it.
                if ((playerBoard.selectedX == playerBoard.cursorX) && (playerBoard.selectedY == playerBoard.cursorY))
                {
                    playerBoard.selectedY = -1;
                    playerBoard.selectedX = -1;
                }
                else if ((Math.abs(playerBoard.selectedX - playerBoard.cursorX) + Math.abs(playerBoard.selectedY - playerBoard.cursorY) <= 1) && (playerBoard.selectedX != -1 || playerBoard.selectedY != -1))
                {
                    // Only a direct neighbour of an existing selection is swapped. A swap that
                    // forms no run is undone at once.
                    swapTiles(playerBoard, playerBoard.cursorX, playerBoard.cursorY, playerBoard.selectedX, playerBoard.selectedY);

                    if (findMatches(playerBoard, false))
                    {
                        // A move is recorded as marker 1 and the four coordinates. The draws made
                        // by the activations and cascades that follow land after it in the record,
                        // in the order a replay reads them back.
                        recordStream.write(1);
                        recordStream.write(playerBoard.cursorX);
                        recordStream.write(playerBoard.cursorY);
                        recordStream.write(playerBoard.selectedX);
                        recordStream.write(playerBoard.selectedY);

                        // Both swapped cells are activated, so a special tile fires whichever side
                        // of the swap it was on.
                        activateSpecialTile(playerBoard, playerBoard.cursorX, playerBoard.cursorY);
                        activateSpecialTile(playerBoard, playerBoard.selectedX, playerBoard.selectedY);

                        Midlet.vibrate(200);

                        // The combo starts at 1 for the first match of the move and grows with
                        // each cascade in scoreMatches.
                        playerBoard.combo = 1;
                        playerBoard.selectedY = -1;
                        playerBoard.selectedX = -1;
                        scoreMatches(playerBoard);
                        setState(STATE_PLAYER_MOVE);
                    }
                    else
                    {
                        // Swapping again restores the grid after a failed try.
                        swapTiles(playerBoard, playerBoard.cursorX, playerBoard.cursorY, playerBoard.selectedX, playerBoard.selectedY);
                    }
                }
                else
                {
                    // Any other cell, including one two steps away, becomes the new selection.
                    playerBoard.selectedX = playerBoard.cursorX;
                    playerBoard.selectedY = playerBoard.cursorY;
                }
            }
        }
    }

    /**
     * Runs each frame after the player's swap. Once the cascade and popups have finished, it
     * counts down the timers, tells the server in online play, clears the deadline and hands over
     * the turn.
     */
    public final void endTurn()
    {
        if (playerBoard.animTime == 0L)
        {
            playerBoard.animTime = Network.currentTime;
        }

        if (Network.currentTime - playerBoard.animTime > 1000L)
        {
            playerBoard.animTime = Network.currentTime;
        }

        animateBoard(playerBoard, false);
        updateFloatingScores(playerBoard);
     
        if ((playerBoard.pendingTime == -1L) && (playerBoard.clearTime == -1L) && (playerBoard.dropTime == -1L) && (!playerBoard.busy) && (!playerBoard.animating) && (playerBoard.popupCount == 0))
        {
            // This timer countdown happens once per move, matching the idle call handleReplay
            // makes after replaying a move.
            updateBoardTimers(playerBoard);

            if (!vsComputer)
            {
                Storage.endTurn(match.id, RatingClient.userIds[0]);
            }
            
            playerBoard.setDeadline(-1L);
            playerTurn = !playerTurn;
            setState(STATE_TURN_OVER);
        }
    }

    /**
     * Plays the computer's move on opponentBoard. After the board is idle it counts timers down
     * once, picks a random move that forms a run, records it, activates it and moves on to
     * settling. It prefers moves passing the marked-tile filter and falls back to all moves if
     * none pass.
     */
    public final void handleAiTurn()
    {
        if (opponentBoard.animTime == 0L)
        {
            opponentBoard.animTime = Network.currentTime;
        }

        if (Network.currentTime - opponentBoard.animTime > 1000L)
        {
            opponentBoard.animTime = Network.currentTime;
        }
                
        // waitStart is set once per computer turn and reset by handleAiFinish.
        if (waitStart == -1L)
        {
            waitStart = Network.currentTime;
        }

        if (Network.currentTime - waitStart < 0L) {
            return;
        }

        animateBoard(opponentBoard, true);
        updateFloatingScores(opponentBoard);

        // The computer's board runs with 1 ms delays, so this usually passes within a few frames.
        if ((opponentBoard.pendingTime != -1L) || (opponentBoard.clearTime != -1L) || (opponentBoard.dropTime != -1L) || (opponentBoard.busy) || (opponentBoard.animating) || (opponentBoard.popupCount != 0))
        {
            return;
        }
        
        updateBoardTimers(opponentBoard);
        // This timer countdown comes before the move, matching handleReplay's first idle call,
        // which comes before it reads the move marker.
        collectMatches(opponentBoard, true);
        
        boolean found = candidateMoves.size > 0;
        // Without a filtered move, the full list of run-forming swaps is used.
        if (!found)
        {
            collectMatches(opponentBoard, false);
        }

        // The unsigned shift keeps the draw non-negative, so the index falls in 0..size-1.
        int idx = (Network.random.nextInt() >>> 1) % candidateMoves.size;
        int[] coords = (int[]) candidateMoves.toArray()[idx];
        swapTiles(opponentBoard, coords[0], coords[1], coords[2], coords[3]);
        
        // Same record layout as a local move: marker 1 then c1, r1, c2, r2.
        recordStream.write(1);
        recordStream.write(coords[0]);
        recordStream.write(coords[1]);
        recordStream.write(coords[2]);
        recordStream.write(coords[3]);

        activateSpecialTile(opponentBoard, coords[0], coords[1]);
        activateSpecialTile(opponentBoard, coords[2], coords[3]);

        opponentBoard.combo = 1;
        opponentBoard.selectedY = -1;
        opponentBoard.selectedX = -1;
        scoreMatches(opponentBoard);
        setState(STATE_AI_SETTLE);
    }

    /**
     * Waits for the computer's move to settle, counts the timers down a second time, then turns
     * the recording into the replay stream. The same turn is then shown on playerBoard in the
     * replay state.
     */
    public final void handleAiFinish()
    {
        if (opponentBoard.animTime == 0L)
        {
            opponentBoard.animTime = Network.currentTime;
        }

        if (Network.currentTime - opponentBoard.animTime > 1000L)
        {
            opponentBoard.animTime = Network.currentTime;
        }
        
        animateBoard(opponentBoard, true);
        updateFloatingScores(opponentBoard);

        if ((opponentBoard.pendingTime == -1L) && (opponentBoard.clearTime == -1L) && (opponentBoard.dropTime == -1L) && (!opponentBoard.busy) && (!opponentBoard.animating) && (opponentBoard.popupCount == 0))
        {
            // This second countdown matches the one handleReplay makes when the replayed move has
            // settled.
            updateBoardTimers(opponentBoard);

            try {
                recordStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            // Closing a ByteArrayOutputStream does not discard its bytes, so toByteArray still
            // returns the whole record.
            replayStream = new ByteArrayInputStream(recordStream.toByteArray());
            replaying = true;
            recording = false;
            setState(STATE_REPLAY);
            waitStart = -1L;
        }
    }

    /**
     * Replays a recorded turn on playerBoard one move at a time, waiting for each move to settle.
     * The random picks made during the replay read their values from the same stream, so they must
     * consume bytes in the order the recording wrote them.
     */
    public final void handleReplay()
    {
        if (playerBoard.animTime == 0L)
        {
            playerBoard.animTime = Network.currentTime;
        }

        if (Network.currentTime - playerBoard.animTime > 1000L)
        {
            playerBoard.animTime = Network.currentTime;
        }
        
        animateBoard(playerBoard, false);
        updateFloatingScores(playerBoard);

        // Idle means no pending match, clear, drop, blast wait, sweep or popup on the visible
        // board.
        if ((playerBoard.pendingTime == -1L) && (playerBoard.clearTime == -1L) && (playerBoard.dropTime == -1L) && (!playerBoard.busy) && (!playerBoard.animating) && (playerBoard.popupCount == 0))
        {
            // Any refill draws made in here are read from the stream before the next marker byte.
            updateBoardTimers(playerBoard);

            // An empty stream ends the replay and hands the turn back.
            if (replayStream.available() == 0)
            {
                if (vsComputer)
                {
                    playerTurn = !playerTurn;
                    setState(STATE_REPLAY_DONE);
                }
                else
                {
                    playerTurn = !playerTurn;
                    setState(STATE_REPLAY_DONE);
                }
            }
            else
            {
                boolean isMove = false;
                
                // Only marker 1 means a move. Any other byte, such as the 0 written on a timeout,
                // is consumed without a swap.
                if (replayStream.read() == 1)
                {
                    isMove = true;
                }

                if (isMove)
                {
                    int c1 = replayStream.read();
                    int r1 = replayStream.read();
                    int c2 = replayStream.read();
                    int r2 = replayStream.read();

                    // The swap, activation and scoring follow handlePlayerTurn's order, so the
                    // same stream bytes are consumed at the same points.
                    swapTiles(playerBoard, c1, r1, c2, r2);

                    activateSpecialTile(playerBoard, c1, r1);
                    activateSpecialTile(playerBoard, c2, r2);

                    Midlet.vibrate(200);

                    playerBoard.combo = 1;
                    playerBoard.selectedY = -1;
                    playerBoard.selectedX = -1;
                    scoreMatches(playerBoard);
                }
            }
        }
    }

    /**
     * On the frame the result state is entered, it settles the outcome. Online games update wins
     * and losses and report them to Storage. Computer games set match.mode for paint. Afterwards
     * it polls for online messages, or in computer games turns a tap in the bottom-right corner
     * into the menu key.
     */
    public final void handleResultScreen()
    {
        // entering limits the counting and reporting to one pass per result.
        if (entering)
        {
            if (!vsComputer)
            {
                if (match.playerA == RatingClient.userIds[0])
                {
                    if (playerBoard.scoreA > playerBoard.scoreB)
                    {
                        wins++;
                        Storage.reportWin(match.id, RatingClient.userIds[0]);
                    }
                    else if (playerBoard.scoreA < playerBoard.scoreB)
                    {
                        losses++;
                        Storage.reportLoss(match.id, RatingClient.userIds[0]);
                    }
                    else
                    {
                        Storage.reportDraw(match.id, RatingClient.userIds[0]);
                    }
                }
                else if (match.playerB == RatingClient.userIds[0])
                {
                    if (playerBoard.scoreA > playerBoard.scoreB)
                    {
                        losses++;
                        Storage.reportLoss(match.id, RatingClient.userIds[0]);
                    }
                    else if (playerBoard.scoreA < playerBoard.scoreB)
                    {
                        wins++;
                        Storage.reportWin(match.id, RatingClient.userIds[0]);
                    }
                    else
                    {
                        Storage.reportDraw(match.id, RatingClient.userIds[0]);
                    }
                }
            }
            else
            {
                // The mode follows the scores, not the local side: 4 when scoreA is higher, 5 when
                // scoreB is higher and 6 on a tie. paint works out win or loss from the scores
                // itself.
                if (match.playerA == RatingClient.userIds[0])
                {
                    if (playerBoard.scoreA > playerBoard.scoreB)
                    {
                        wins++;
                        match.mode = 4;
                    }
                    else if (playerBoard.scoreA < playerBoard.scoreB)
                    {
                        losses++;
                        match.mode = 5;
                    }
                    else
                    {
                        match.mode = 6;
                    }
                }
                else if (match.playerB == RatingClient.userIds[0])
                {
                    if (playerBoard.scoreA > playerBoard.scoreB)
                    {
                        losses++;
                        match.mode = 4;
                    }
                    else if (playerBoard.scoreA < playerBoard.scoreB)
                    {
                        wins++;
                        match.mode = 5;
                    }
                    else
                    {
                        match.mode = 6;
                    }
                }
            }
        }
        else
        {
            // Online games keep polling Storage and pass each message to processMessage.
            if (!vsComputer)
            {
                byte[] message = Storage.poll();
                if (message != null)
                {
                    processMessage(message);
                }
            }
            else
            {
                // The tap area is the same 32-pixel bottom-right corner where paint draws frame 1.
                if (Config.touchEnabled)
                {
                    if (InputState.touchMode == 2)
                    {
                        if (InputState.touchX > Config.screenWidth - 32)
                        {
                            if (InputState.touchY > Config.screenHeight - 32)
                            {
                                InputState.touchMode = 0;
                                InputState.consume();
                                InputState.onKey(Config.menuKey, true);
                            }
                        }
                    }
                }
            }
        }
    }
}
