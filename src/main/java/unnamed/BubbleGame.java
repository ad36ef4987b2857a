/*
 * Runs a turn-based bubble-shooter minigame on a 9-column by 10-row grid, played against the
 * computer or online. GameBase's state machine drives each turn: handlePlayerTurn aims and fires,
 * advanceFlight moves the shot and snaps it into the grid, popBall and settleBoard remove matched
 * and detached balls, and finishShot adds rows and advances levels. While recording, every random
 * ball, every fired angle and every bonus recolor choice is written to recordStream. While
 * replaying, the same bytes are read back from replayStream, so both sides must reach these points
 * in the same order. playBoard is the board on screen, and shotBoard and saveBoard are copies the
 * computer player simulates on.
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
 * Each per-state handler (handlePlayerTurn, endTurn, handleAiTurn, handleAiFinish, handleReplay,
 * handleResultScreen) does one step per call and moves on with setState; paint picks what to draw
 * from the same state value.
 */
public final class BubbleGame extends GameBase {

	// own state (GameBase uses 0..39), entered while a restart is pending
	static final int STATE_RESTART = 40;

	/* Pro mode modes table:
	 * 0 - mode number
	 * 1 - number of ball types
	 * 2 - probability of special ball (1/.)
	 * 3 - probability of bonus ball (1/.)
	 * 4 - probability of wildcard ball (1/.)
	 * 5 - limit
	 */
	private static int[][] proTable = new int[][] {
		{ 0x01, 0x03, 0x00, 0x00, 0x00, 0x01f4 },
		{ 0x02, 0x03, 0x1e, 0x00, 0x00, 0x03e8 },
		{ 0x03, 0x04, 0x28, 0x1e, 0x00, 0x05dc },
		{ 0x04, 0x04, 0x1e, 0x00, 0x32, 0x07d0 },
		{ 0x05, 0x04, 0x00, 0x32, 0x28, 0x09c4 },
		{ 0x06, 0x05, 0x00, 0x1e, 0x1e, 0x0bb8 },
		{ 0x07, 0x05, 0x1e, 0x32, 0x28, 0x0dac },
		{ 0x08, 0x05, 0x1e, 0x00, 0x1e, 0x0fa0 },
		{ 0x09, 0x05, 0x1e, 0x1e, 0x1e, 0x1194 },
		{ 0x0a, 0x06, 0x1e, 0x32, 0x32, 0x1388 },
		{ 0x0b, 0x06, 0x1e, 0x3c, 0x1e, 0x1770 },
		{ 0x0c, 0x06, 0x32, 0x28, 0x14, 0x1b58 },
		{ 0x0d, 0x06, 0x14, 0x28, 0x00, 0x1f40 },
		{ 0x0e, 0x06, 0x1e, 0x32, 0x1e, 0x2328 },
		{ 0x0f, 0x06, 0x1e, 0x1e, 0x1e, 0x2710 }
	};
	
	/* Basic mode modes table:
	 * 0 - mode number
	 * 1 - number of ball types
	 * 2 - probability of special ball (1/.)
	 * 3 - probability of bonus ball (1/.)
	 * 4 - probability of wildcard ball (1/.)
	 * 5 - limit
	 */
	private static int[][] basicTable = new int[][] {
		{ 0x01, 0x05, 0x28, 0x3c, 0x3c, 0x7fffffff },
		{ 0x02, 0x00, 0x00, 0x00, 0x00, 0x000f4240 },
		{ 0x03, 0x00, 0x00, 0x00, 0x00, 0x000f4240 },
		{ 0x04, 0x00, 0x00, 0x00, 0x00, 0x000f4240 },
		{ 0x05, 0x00, 0x00, 0x00, 0x00, 0x000f4240 },
		{ 0x06, 0x00, 0x00, 0x00, 0x00, 0x000f4240 },
		{ 0x07, 0x00, 0x00, 0x00, 0x00, 0x000f4240 },
		{ 0x08, 0x00, 0x00, 0x00, 0x00, 0x000f4240 },
		{ 0x09, 0x00, 0x00, 0x00, 0x00, 0x000f4240 },
		{ 0x0a, 0x00, 0x00, 0x00, 0x00, 0x000f4240 },
		{ 0x0b, 0x00, 0x00, 0x00, 0x00, 0x000f4240 },
		{ 0x0c, 0x00, 0x00, 0x00, 0x00, 0x000f4240 },
		{ 0x0d, 0x00, 0x00, 0x00, 0x00, 0x000f4240 },
		{ 0x0e, 0x00, 0x00, 0x00, 0x00, 0x000f4240 },
		{ 0x0f, 0x00, 0x00, 0x00, 0x00, 0x000f4240 }
	};

	/**
	 * The board on screen; human shots, replayed shots and all HUD values come from it.
	 */
	private Board playBoard;
	/**
	 * The computer player's working copy: it is filled from playBoard when the AI turn starts, the
	 * chosen shot is fired on it and handleAiFinish settles it fully.
	 */
	private Board shotBoard;
	/**
	 * Scratch board: each trial angle of the computer player runs on a fresh copy of shotBoard
	 * here, and handleAiFinish copies playBoard into it before the replay starts.
	 */
	private Board saveBoard;

	/**
	 * Step of the computer player's search: 0 set up, 1 trying angles, 2 choose and fire, 3
	 * finished; it is static and is saved by writeState.
	 */
	private static byte shotStage;
	/**
	 * Next angle in degrees the computer player tries, stepping 15, 18, ... up to 165.
	 */
	private static int aiAngle;
	
	// Help system:
	private static boolean[] hintShown = new boolean[6];
	
	/**
	 * Sprite sheet from minigame2.bin; one instance draws many different frames, so frame, x, y
	 * and transform are set before each draw and transform is put back to 0 afterwards.
	 */
	private Sprite background;
	/**
	 * Copy of background kept for the animation 15 strip, so setting its animation leaves
	 * background's frame alone.
	 */
	private Sprite barSprite;
	/**
	 * Room that owns this game; reward actors, messages and the exit from the game go through it.
	 */
	private RoomScreen context;
	/**
	 * Time at which the left or right aim key began to be held, or -1 while neither is held.
	 */
	private long holdStartTime = -1L;
	/**
	 * Milliseconds of holding per extra degree of turn speed: 0xfa is 250, so after 250 ms each
	 * tick turns 2 degrees, after 500 ms 3 degrees.
	 */
	private long holdIntervalMs = 0xfa;
	
	/**
	 * Set by handleReplay while a replayed shot is in flight, so the next calls settle that shot
	 * before they read another record.
	 */
	private static boolean shotPending;
	
	/**
	 * All three boards are created once here and configured later by resetGame.
	 */
	public BubbleGame(int x, int y, int width, int height, byte layer, RoomScreen context) {
		super(x, y, width, height, layer, context);
		this.context = context;
		this.playBoard = new Board();
		this.shotBoard = new Board();
		this.saveBoard = new Board();
	}

	/**
	 * Sends an int opcode and a payload to the opponent through Storage. Opcode 1 carries
	 * playBoard in its saved form, opcode 2 carries the length and bytes of this turn's recording,
	 * and any other opcode goes alone. The layout must match what receiveIngameRequest reads.
	 */
	public final void sendIngameRequest(int opcode) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(opcode);
			if (opcode == 1) {
				this.playBoard.save(dos);
			} else if (opcode == 2) {
				byte[] bytes = recordStream.toByteArray();
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
			// Closing flushes the DataOutputStream into baos before the buffer is read.
			dos.close();
			byte[] bytes = baos.toByteArray();
			Storage.send(GameBase.match.id, RatingClient.userIds[0], bytes);
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException is turned into an unchecked exception, so a failed write stops the
			// caller instead of sending a partial message.
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Reads a message built by sendIngameRequest. Opcode 1 replaces playBoard. Opcode 2 loads the
	 * opponent's recording and switches to replay mode, so handleReplay replays their turn with
	 * the same balls and angles. Any other opcode is read and ignored.
	 */
	public final void receiveIngameRequest(byte[] bytes) {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);
		try {
			int opcode = dis.readInt();
			if (opcode == 1) {
				this.playBoard.load(dis);
			} else if (opcode == 2) {
				int streamSize = dis.readInt();
				byte[] replays = new byte[streamSize];
				// The bytes are read one at a time; a message shorter than streamSize throws
				// EOFException, which is rethrown below as a RuntimeException.
				for (int stream_pos = 0; stream_pos < streamSize; ++stream_pos) {
					replays[stream_pos] = dis.readByte();
				}
				replayStream = new ByteArrayInputStream(replays);
				// Replaying and recording stay exclusive, so pickNextBall and addRows do not write
				// back the bytes they have just read.
				replaying = true;
				recording = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}
	}

	/* Id name tag for this game */
	public final String getGameName() {
		// The same tag names the sprite file loaded in resetGame.
		return "minigame2";
	}

	public final int getDelay() {
		return 200;
	}

	/**
	 * Clears the cached labels so paintHud rebuilds them, reloads the sprite sheet and sets up all
	 * three boards. moves is set to -1 so that advanceLevel raises it to 0 and fills four rows.
	 * The next ball is picked only after that, because pickNextBall indexes the level table by
	 * moves.
	 */
	protected final void resetGame() {
		super.resetGame();
		rightNameLabel = null;
		leftNameLabel = null;
		leftScoreLabel = null;
		rightScoreLabel = null;
		levelLabel = null;
		recording = false;
		replaying = false;
		background = new Sprite("minigame2.bin");
		barSprite = background.copy();
		this.playBoard.setup(background);
		this.playBoard.moves = -1;
		advanceLevel(this.playBoard);
		shotBoard.setup(background);
		saveBoard.setup(background);
		pickNextBall(this.playBoard);
		// -1 means no turn deadline yet; handlePlayerTurn sets one on its first tick.
		playBoard.setEndTime(-1);
		helpVisible = false;
		pendingRestart = false;
	}

	/**
	 * Picks a color from 1 to n, where n is the ball-type count in the current level row. With 3
	 * types, (nextInt() >>> 1) % 3 gives 0..2, so the ball is 1..3. The unsigned shift clears the
	 * sign bit, so the remainder is never negative. The random number is drawn even while
	 * replaying, so the generator advances the same way whether or not the value is then replaced.
	 */
	private void pickNextBall(Board board) {
		int ballLimit = (vsComputer ? proTable : basicTable)[board.moves][1];
		board.nextBall = (byte)(1 + ((Network.random.nextInt() >>> 1) % ballLimit));
		// If we are replaying, use the recording!
		if (replaying)
			board.nextBall = (byte)replayStream.read();
		// If we are recording, store the ball:
		if (recording)
			recordStream.write(board.nextBall);
	}

	/**
	 * Starts a match against the computer. The local user is playerA and also holds the turn,
	 * playerB is -1, match id is -1 and mode is 0. Scores are zeroed after resetGame, because
	 * resetGame does not touch them.
	 */
	public final void startNewGame() {
		vsComputer = true;
		resetGame();
		playBoard.scoreA = 0;
		playBoard.scoreB = 0;
		
		playerTurn = true;
		
		GameBase.match.id = -1;
		GameBase.match.mode = 0;
		GameBase.match.playerA = RatingClient.userIds[0];
		GameBase.match.playerB = -1;
		GameBase.match.turn = RatingClient.userIds[0];

		// Both display names come from the text table; entry 49 is also the opponent name in
		// online games.
		GameBase.playerName = Network.text(48).toString();
		GameBase.opponentName = Network.text(49).toString();

		super.enterState(STATE_INTRO);
		requestRepaint();
	}

	/**
	 * Restores a match against the computer. loadGame runs after resetGame and after the intro
	 * state is set, so what it loads is not reset afterwards. If the saved turn was playerA's, it
	 * is moved to the current user id, and the current user then becomes playerA.
	 */
	public final void resumeGame() {
		vsComputer = true;
		resetGame();
		super.enterState(STATE_INTRO);
		loadGame();
		
		if (GameBase.match.turn == GameBase.match.playerA)
			GameBase.match.turn = RatingClient.userIds[0];
		GameBase.match.playerA = RatingClient.userIds[0];
		
		requestRepaint();
	}

	/**
	 * Starts an online match. With no logged-in user (id 0) it starts profile loading and shows
	 * the slot menu. Otherwise it clears the match record and opens the lobby. Storage.connect
	 * runs in both cases.
	 */
	public final void startOnlineGame() {
		vsComputer = false;
		resetGame();
		
		playBoard.scoreA = 0;
		playBoard.scoreB = 0;
		
		if (RatingClient.userIds[0] == 0) {
			Network.rating.startProfileLoading();
			super.enterState(STATE_SLOT_MENU);
		} else {
			GameBase.match.id = -1;
			GameBase.match.mode = 0;
			GameBase.match.playerA = -1;
			GameBase.match.playerB = -1;
			
			GameBase.playerName = RatingClient.names[0];
			GameBase.opponentName = Network.text(49).toString();
			
			super.enterState(STATE_LOBBY);
		}
		
		Storage.connect(RatingClient.userIds[0]);
		requestRepaint();
	}

	/**
	 * Moves the board to the next row of the level table, and does nothing on the last row: with
	 * proTable's 15 rows, moves stops at 14. It clears the grid, adds four fresh rows and resets
	 * bonus hits. Then, only in play or replay states, it records a stat, shows a tip and sets
	 * medal 3 on reaching the last row. Against the computer, from level 1 on, a locked game opens
	 * actor 0x13's menu and leaves the game.
	 */
	private void advanceLevel(Board board) {
		if (board.moves + 1 >= (vsComputer ? proTable : basicTable).length)
			return;
		board.moves++;
		// Clearing the cached label makes paintHud show the new level number.
		levelLabel = null;
		// -1 means no ball in flight, so a shot from the old level does not carry over.
		board.shotAngle = -1;
		// Remove all balls:
		board.clearBalls();
		/* Add rows of balls */
		addRows(board, 4);
		// Reset any bonuses:
		board.bonusHits = 0;
		/* Hints */
		if (state == STATE_PLAYER_INPUT || state == STATE_PLAYER_MOVE || (state == STATE_REPLAY_DONE && GameBase.match.turn == RatingClient.userIds[0]) || state == STATE_REPLAY) {
			if (GameBase.match.playerA == RatingClient.userIds[0]) {
				Network.stats.record(19, 1);
			}
			if (board.moves > 0) {
				if (!hintShown[5]) {
					hintShown[5] = true;
					showTip(0x1e);
				} else {
					showTip(0xf3);
				}
			}
			if (!RatingClient.isMedalSet(3) && board.moves == (vsComputer ? proTable : basicTable).length - 1) {
				RatingClient.setMedalBit(3, true);
				context.addMessage(0xf9);
			}
		}
		/* Use bonus: */
		if (vsComputer) {
			if (board.moves > 0) {
				// When locked, actor 0x13 gets its second menu opened and dispatched with 7 and
				// becomes the room's active actor. Sounds stop, the game stops and the room enters
				// state 5.
				if (locked) {
					Villager v = context.findActor((byte)0x13);
					v.openSecondMenu();
					v.menu.dispatch(null, 7);
					context.activeActor = v;
					if (vsComputer) {
						GameScreen.stopSounds();
						stopGame();
					}
					context.setState(5);
				}
			}
		}
	}

	/**
	 * If grid is full returns <code>false</code>.
	 */
	private boolean addRows(Board board, int count) {
		// 9 is used both as the column count and as the index of the last row, since rows run
		// 0..9.
		int colLimit = 9;
		for (int i = 0; i < count; ++i) {
			// Check if there are any balls in the last row:
			int pendingCount = 0;
			// A ball already in row 9 would be pushed off the grid, so the method stops and
			// returns false. Rows added earlier in the same call stay in place.
			for (int col = 0; col < colLimit; ++col)
				if (board.balls[col][colLimit] != 0)
					pendingCount++;
			// Stop if found balls:
			if (pendingCount > 0)
				return false;
			// Move down element:
			for (int row = colLimit; row > 0; --row)
				for (int col = 0; col < colLimit; ++col)
					board.balls[col][row] = board.balls[col][row - 1];
			// Add new row of balls:
			int limit = (vsComputer ? proTable : basicTable)[board.moves][1];
			// Each new cell starts as a random color. Special, bonus and wildcard each get a
			// 1-in-N roll, where N comes from columns 2..4 of the level row and 0 turns that kind
			// off. For example, pro row index 2 uses 4 colors, special 1 in 40, bonus 1 in 30 and
			// no wildcard. When several rolls succeed, special beats bonus and bonus beats
			// wildcard. All enabled rolls are drawn every time, so the random sequence does not
			// depend on their outcome.
			for (int col = 0; col < colLimit; ++col) {
				byte element = (byte)(1 + ((Network.random.nextInt() >>> 1) % limit));
				boolean isSpecial = ((vsComputer ? proTable : basicTable)[board.moves][2] != 0 && (Network.random.nextInt() >>> 1) % (vsComputer ? proTable : basicTable)[board.moves][2] == 0);
				boolean isBonus = ((vsComputer ? proTable : basicTable)[board.moves][3] != 0 && (Network.random.nextInt() >>> 1) % (vsComputer ? proTable : basicTable)[board.moves][3] == 0);
				boolean isWildcard = ((vsComputer ? proTable : basicTable)[board.moves][4] != 0 && (Network.random.nextInt() >>> 1) % (vsComputer ? proTable : basicTable)[board.moves][4] == 0);
				if (isSpecial)
					element = 0xF;
				else if (isBonus)
					element = 0x11;
				else if (isWildcard)
					element = 0x13;
				// If we are replaying, use the recording!
				if (replaying)
					element = (byte)replayStream.read();
				// If we are recording, store the ball:
				if (recording)
					recordStream.write(element);
				// Rows have already shifted down, so the new row always lands in row 0 at the top.
				board.balls[col][0] = element;
			}
		}
		return true;
	}

	/**
	 * Draws in this order: the tiled ground, the sky fill, the bottom strip, the centered pair of
	 * frame 3, and the animated bar. Then it draws the board, HUD and panel chosen by state, then
	 * any overlay dialog and help, then the menu button. Later items cover earlier ones. A state
	 * missing from the chain throws.
	 */
	public final void paint(Graphics g) {
		if (state == STATE_SLOT_MENU) {
			Network.rating.render(g);
			return;
		}
		// Draw background:
		int backgroundWidth = background.frameWidth(0);
		int backgroundHeight = background.frameHeight(0);
		// Tile count is rounded up: a 176-pixel screen with 50-pixel tiles gives 3, then 4,
		// because 150 < 176.
		int cols = Config.screenWidth / backgroundWidth;
		if (backgroundWidth * cols < Config.screenWidth) cols++;
		background.frame = 0;
		// The ground row sits directly above the 20-pixel bottom strip.
		background.y = Config.screenHeight - 20 - backgroundHeight;
		for (int i = 0; i < cols; ++i) {
			background.x = i * backgroundWidth;
			background.draw(g);
		}
		/* Fill area above background: */
		g.setColor(0x739ED2);
		g.fillRect(0, 0, Config.screenWidth, Config.screenHeight - 20 - backgroundHeight);
		/* Fill bottom strip: */
		g.setColor(0xA7D2FA);
		g.fillRect(0, Config.screenHeight - 20, Config.screenWidth, 20);
		/* Draw frame 3, mirrored when narrower than the screen: */
		int backgroundCenterFrameWidth = background.frameWidth(3);
		if (backgroundCenterFrameWidth >= Config.screenWidth) {
			background.frame = 3;
			background.x = 0;
			background.y = 0;
			background.draw(g);
		} else {
			background.frame = 3;
			// The left copy ends at the screen center and the copy drawn with transform 2 starts
			// from there, so the pair is centered. transform is then put back to 0 because
			// background is shared by all later draws.
			background.x = (Config.screenWidth >> 1) - backgroundCenterFrameWidth;
			background.y = 0;
			background.draw(g);
			background.x = (Config.screenWidth >> 1) + backgroundCenterFrameWidth - 1;
			background.transform = 2;
			background.draw(g);
			background.transform = 0;
		}
		/* Draw animation 15 strip: */ {
			// When frameOffset(15) is less than the screen width, a second copy of the strip is
			// drawn with transform 2 at twice that offset.
			int animOffsetX = background.frameOffset(15);
			// The animation is set only when it differs, so repeated paints do not call
			// setAnimation again.
			if (barSprite.animation != 15) barSprite.setAnimation(15, true);
			barSprite.x = 0;
			barSprite.y = Config.screenHeight - 1;
			barSprite.draw(g);
			if (animOffsetX < Config.screenWidth) {
				barSprite.x = (animOffsetX << 1) - 1;
				barSprite.transform = 2;
				barSprite.draw(g);
				barSprite.transform = 0;
			}
		}
		// Options:
		if (state != STATE_INTRO) {
			if (state == STATE_CONNECTING || state == STATE_LOGIN) {
				this.paintWorld(g);
			} else if (state == STATE_MENU) {
				this.playBoard.draw(g, false);
				this.paintHud(g, this.playBoard);
				drawMenu(g);
			} else if (state == STATE_HINT) {
				this.paintHint(g);
			} else if (state == STATE_LOBBY || state == STATE_INVITE || state == STATE_INVITED || state == STATE_DECLINED || state == STATE_RESTART || state == STATE_EXIT_PROMPT) {
				this.paintWorld(g);
			} else if (state == STATE_TURN_OVER || state == STATE_OPPONENT_LEFT || state == STATE_SEND_FAILED || state == STATE_RECEIVE_FAILED || state == STATE_SYNC || state == STATE_WAIT_REPLY || state == STATE_PAUSED || state == STATE_TURN_START || state == STATE_TURN_INFO || state == STATE_CONFIRM_RESIGN || state == STATE_RESIGNED || state == STATE_CONNECTION_LOST || state == STATE_RECONNECT || state == STATE_HELP || state == STATE_RULES || state == STATE_SCORES || state == STATE_OPTIONS || state == STATE_SOUND || state == STATE_REPLAY_DONE) {
				this.playBoard.draw(g, false);
				this.paintHud(g, this.playBoard);
				// These three states show no panel when more than one round is played:
				if (state != STATE_REPLAY_DONE && state != STATE_TURN_START && state != STATE_TURN_INFO || GameBase.match.level <= 1)
					this.paintWorld(g);
			} else if (state == STATE_SUBMIT) {
				this.playBoard.draw(g, false);
				this.paintHud(g, this.playBoard);
				// While a submission waits for the opponent, the thinking indicator replaces the
				// usual panel.
				if (pendingState == STATE_WAIT_OPPONENT)
					this.drawOpponentThinking(g);
				else
					this.paintWorld(g);
			} else if (state == STATE_RESULT) {
				this.playBoard.draw(g, false);
				this.paintHud(g, this.playBoard);
				// Results:
				if (GameBase.match.mode == 2) {
					this.drawOpponentLeftPanel(g);
				} else if (GameBase.match.mode == 3) {
					this.drawResignedPanel(g);
				} else if (GameBase.match.mode == 4 || GameBase.match.mode == 5 || GameBase.match.mode == 6) {
					// Scores are compared from the local player's seat: as playerA, a higher
					// scoreA wins, and as playerB the same result is a loss.
					if (GameBase.match.playerA == RatingClient.userIds[0]) {
						if (playBoard.scoreA > playBoard.scoreB)
							drawWinPanel(g);
						else if (playBoard.scoreA < playBoard.scoreB)
							drawLosePanel(g);
						else
							drawDrawPanel(g);
					} else if (GameBase.match.playerB == RatingClient.userIds[0]) {
						if (playBoard.scoreA > playBoard.scoreB)
							drawLosePanel(g);
						else if (playBoard.scoreA < playBoard.scoreB)
							drawWinPanel(g);
						else
							drawDrawPanel(g);
					}
				} else {
					this.paintWorld(g);
				}
			} else if (state == STATE_PLAYER_INPUT || state == STATE_PLAYER_MOVE || state == STATE_REPLAY) {
				// The board gets true only in the aim, move and replay states.
				this.playBoard.draw(g, true);
				this.paintHud(g, this.playBoard);
			} else if (state == STATE_AI_MOVE || state == STATE_AI_SETTLE) {
				this.playBoard.draw(g, false);
				this.paintHud(g, this.playBoard);
				this.drawOpponentThinking(g);
			} else if (state == STATE_CAPTION) {
				this.playBoard.draw(g, false);
				this.paintHud(g, this.playBoard);
				this.drawTurn(g);
			} else if (state == STATE_WAIT_OPPONENT || state == STATE_OPPONENT_MOVE) {
				this.playBoard.draw(g, false);
				this.paintHud(g, this.playBoard);
				this.drawOpponentThinking(g);
			} else
				throw new RuntimeException("Wrong currentState = " + state);
		}
		if (overlay) overlayDialog.paint(g);
		if (helpVisible) {
			paintHelp(g);
			GameScreen.drawSoftKeys(g, Hint.leftCommand, Hint.rightCommand);
		}
		/* Preference button */
		if (state != STATE_EXIT_PROMPT && !helpVisible) {
			background.frame = 1;
			background.x = Config.screenWidth - 1;
			background.y = Config.screenHeight - 1;
			background.draw(g);
		}
	}

	/**
	 * Draws the level progress bar, the level number, the turn timer, and both players' bars,
	 * names and scores. Labels are built lazily and cached; code that changes scores, levels or
	 * names sets them to null to force a rebuild.
	 */
	private void paintHud(Graphics g, Board board) {
		int barWidth = background.frameWidth(4);
		int barHeight = background.frameHeight(4);
		if (leftScoreLabel == null) leftScoreLabel = new Label(Integer.toString(board.scoreA), Network.font);
		if (rightScoreLabel == null) rightScoreLabel = new Label(Integer.toString(board.scoreB), Network.font);
		// Level info:
		int limitFrom = 0;
		int limitTo = -1;
		if (board.moves > 0) limitFrom = (vsComputer ? proTable : basicTable)[board.moves - 1][5];
		if (board.moves < (vsComputer ? proTable : basicTable).length) limitTo = (vsComputer ? proTable : basicTable)[board.moves][5];
		int barLength = (Config.screenWidth / 3);
		int barX = Config.screenWidth - barLength >> 1;
		g.setColor(0x413164);
		g.fillRect(barX, 1, barLength, leftScoreLabel.height() - 2);
		g.setColor(0x926EE5);
		g.drawRect(barX, 1, barLength - 1, leftScoreLabel.height() - 2 - 1);
		if (limitTo != -1) {
			g.setColor(0xFE88FE);
			int progress = 100 * (Math.min(board.scoreA, board.scoreB) - limitFrom) / (limitTo - limitFrom);
			// Clamped at 100, so the fill stays inside the bar once both players pass the limit.
			if (progress > 100) progress = 100;
			g.fillRect(barX + 1, 2, (barLength - 2) * progress / 100, leftScoreLabel.height() - 2 - 2);
		}
		if (levelLabel == null) levelLabel = new Label(Integer.toString(board.moves + 1), Network.font);
		levelLabel.draw(g, Config.screenWidth - levelLabel.width(0) >> 1, barHeight - levelLabel.height() >> 1, 1);
		long timeLeft = board.timeLimit - Network.currentTime;
		// In the last 10 seconds the timer blinks: it is hidden during every odd 500 ms slice of
		// the time left. With timeLimit -1 it is always drawn.
		if (timeLeft > 10 * 1000 || (board.timeLimit == -1 || ((timeLeft / 500L) % 2) == 0))
			board.getTimeLabel().draw(g, Config.screenWidth - board.getTimeLabel().width(0) >> 1, barHeight, 1);
		// Score:
		boolean flipLeft = RatingClient.userIds[0] == GameBase.match.playerA;
		boolean flipRight = RatingClient.userIds[0] == GameBase.match.playerB;
		if (GameBase.match.turn == GameBase.match.playerA) {
			background.frame = 5;
		} else {
			background.frame = 4;
		}
		background.x = flipLeft ? 0 : Config.screenWidth - barWidth - 1;
		background.y = 0;
		background.draw(g);
		if (GameBase.match.turn == GameBase.match.playerB) {
			background.frame = 5;
		} else {
			background.frame = 4;
		}
		background.x = flipRight ? 0 : Config.screenWidth - barWidth - 1;
		background.y = 0;
		background.draw(g);
		// The local user's seat shows playerName and the other seat shows opponentName.
		if (leftNameLabel == null) {
			leftNameLabel = new Label(GameBase.match.playerA == RatingClient.userIds[0] ? GameBase.playerName : GameBase.opponentName, Network.font);
		}
		leftNameLabel.draw(g, flipLeft ? 1 : Config.screenWidth - leftNameLabel.width(0) - 2, barHeight, 1);
		if (rightNameLabel == null) {
			rightNameLabel = new Label(GameBase.match.playerB == RatingClient.userIds[0] ? GameBase.playerName : GameBase.opponentName, Network.font);
		}
		rightNameLabel.draw(g, flipRight ? 1 : Config.screenWidth - rightNameLabel.width(0) - 2, barHeight, 1);
		leftScoreLabel.draw(g, flipLeft ? barWidth : Config.screenWidth - barWidth - leftScoreLabel.width(0), barHeight - leftScoreLabel.height() >> 1, 1);
		rightScoreLabel.draw(g, flipRight ? barWidth : Config.screenWidth - barWidth - rightScoreLabel.width(0), barHeight - rightScoreLabel.height() >> 1, 1);
	}

	/**
	 * Starts a turn; a full grid ends the match instead. It uses up one of playBoard's shots and,
	 * in computer games, sets match.turn from playerTurn. It then opens a fresh recording for the
	 * local player or for the computer, and enters the turn-start, AI or waiting state.
	 */
	public final void onEnterGame() {
		if (this.playBoard.gridFull) {
			setState(STATE_RESULT);
			matchRunning = false;
			Network.stats.record(18, 1);
			return;
		} if (!hintShown[0]) {
			hintShown[0] = true;
			showTip(0x2b);
		}
		recording = false;
		replaying = false;
		// Each turn uses up one shot; when finishShot finds shotsLeft at 0 or below, it resets it
		// to 5 and pushes in a new row.
		this.playBoard.shotsLeft--;
		/* Change turn in Pro mode: */
		if (vsComputer) {
			if (playerTurn) {
				if (RatingClient.userIds[0] == GameBase.match.playerA) {
					GameBase.match.turn = GameBase.match.playerA;
				} else if (RatingClient.userIds[0] == GameBase.match.playerB) {
					GameBase.match.turn = GameBase.match.playerB;
				}
			} else {
				if (RatingClient.userIds[0] == GameBase.match.playerA) {
					GameBase.match.turn = GameBase.match.playerB;
				} else if (RatingClient.userIds[0] == GameBase.match.playerB) {
					GameBase.match.turn = GameBase.match.playerA;
				}
			}
		}
		if (playerTurn) {
			// A new stream for each recorded turn, so opcode 2 and the AI replay carry only this
			// turn's bytes.
			recordStream = new ByteArrayOutputStream();
			replaying = false;
			recording = true;
			if (vsComputer) {
				setState(STATE_TURN_START);
			} else {
				setState(STATE_TURN_START);
			}
		} else {
			if (vsComputer) {
				recordStream = new ByteArrayOutputStream();
				replaying = false;
				recording = true;
				// Resets the search and gives shotBoard the current position before handleAiTurn
				// runs.
				shotStage = 0;
				this.playBoard.copyTo(this.shotBoard);
				setState(STATE_AI_MOVE);
			} else
				setState(STATE_WAIT_OPPONENT);
		}
	}

	/**
	 * Runs each tick of the local player's aiming. It sets and checks the turn deadline, maps
	 * touches to keys, and turns the shooter while a key is held. On fire it records the shot and
	 * moves to STATE_PLAYER_MOVE. A pending restart takes priority over all of this.
	 */
	public final void handlePlayerTurn() {
		if (pendingRestart) {
			setState(STATE_RESTART);
			return;
		}
		// Time allowed shrinks by 2 seconds per level: 60 s on level 0 and 32 s on level 14.
		int turnSeconds = 60 - 2 * this.playBoard.moves;
		if (this.playBoard.getEndTime() == -1)
			this.playBoard.setEndTime(Network.currentTime + 1000L * turnSeconds);
		// Time is up, end the turn:
		if (Network.currentTime > this.playBoard.getEndTime()) {
			// A 0 byte marks a turn that ended without a shot; handleReplay reads any byte other
			// than 1 as no shot.
			recordStream.write(0);
			if (!vsComputer)
				Storage.endTurn(GameBase.match.id, RatingClient.userIds[0]);
			this.playBoard.setEndTime(-1);
			playerTurn = !playerTurn;
			setState(STATE_TURN_OVER);
			return;
		}
		// Adjust shooter on touch:
		if (Config.touchEnabled) {
			// Touch modes 1 and 3 steer by pressing key 4 or 6 for the half of the board touched.
			// Mode 2 is handled once, because the mode is reset and the input consumed: it fires
			// when the shooter is touched and opens the menu from the 32-pixel bottom-right
			// corner.
			if (InputState.touchMode == 1 || InputState.touchMode == 3) {
				if (this.playBoard.isInLeftHalf(InputState.touchX, InputState.touchY)) {
					InputState.onKey(Canvas.KEY_NUM4, true);
				} else if (this.playBoard.isInRightHalf(InputState.touchX, InputState.touchY)) {
					InputState.onKey(Canvas.KEY_NUM6, true);
				}
			} else if (InputState.touchMode == 2) {
				InputState.touchMode = 0;
				InputState.consume();
				if (this.playBoard.isOnShooter(InputState.touchX, InputState.touchY)) {
					InputState.onKey(Canvas.KEY_NUM5, true);
				}
				if (InputState.touchX > Config.screenWidth - 32 && InputState.touchY > Config.screenHeight - 32) {
					InputState.onKey(Config.menuKey, true);
				}
			}
		}
		// Update state:
		if (InputState.leftHeld) {
			if (holdStartTime == -1L)
				holdStartTime = Network.currentTime;
			// Speed grows with holding time: 1 degree per tick at first, plus 1 for each 250 ms
			// held, so 600 ms held gives 1 + 2 = 3 degrees per tick.
			this.playBoard.shooterAngle += 1 + (Network.currentTime - holdStartTime) / holdIntervalMs;
			// Aim stays between 15 and 165 degrees, the same range the computer player searches.
			if (this.playBoard.shooterAngle > 165)
				this.playBoard.shooterAngle = 165;
		} else if (InputState.rightHeld) {
			if (holdStartTime == -1L)
				holdStartTime = Network.currentTime;
			this.playBoard.shooterAngle -= 1 + (Network.currentTime - holdStartTime) / holdIntervalMs;
			if (this.playBoard.shooterAngle < 15)
				this.playBoard.shooterAngle = 15;
		} else {
			holdStartTime = -1L;
		}
		// Fire:
		if (InputState.fire) {
			// Prevent double click!
			InputState.consume();
			// Count the shot:
			Network.stats.record(8, 1);
			// The shot starts at the board's center point with the loaded ball. The next ball is
			// picked after the angle is written, so a recorded shot is byte 1, four angle bytes
			// and then the next ball, which is the order handleReplay reads.
			this.playBoard.shotAngle = this.playBoard.shooterAngle;
			this.playBoard.shotBall = this.playBoard.nextBall;
			this.playBoard.targetX = this.playBoard.centerX;
			this.playBoard.targetY = this.playBoard.centerY;
			// Record action:
			recordStream.write(1);
			// The angle is stored as four little-endian bytes, so 100 becomes 100, 0, 0, 0;
			// handleReplay rebuilds it in the same order.
			recordStream.write((this.playBoard.shooterAngle >> 0) & 0xff);
			recordStream.write((this.playBoard.shooterAngle >> 8) & 0xff);
			recordStream.write((this.playBoard.shooterAngle >> 16) & 0xff);
			recordStream.write((this.playBoard.shooterAngle >>> 24));
			pickNextBall(this.playBoard);
			setState(STATE_PLAYER_MOVE);
		}
	}

	/**
	 * Returns early while settleBoardTimed reports motion, so it must be called again each tick
	 * until the board rests. It then finishes the shot, clears the server record in online games,
	 * drops the deadline and passes the turn.
	 */
	public final void endTurn() {
		if (settleBoardTimed(playBoard, false))
			return;
		finishShot(playBoard, true);
		// Clear stored record:
		if (!vsComputer)
			Storage.endTurn(GameBase.match.id, RatingClient.userIds[0]);
		// Change turn:
		playBoard.setEndTime(-1);
		playerTurn = !playerTurn;
		setState(STATE_TURN_OVER);
	}

	/**
	 * Computer move search, one step per call. Stage 0 copies playBoard to shotBoard. Stage 1
	 * simulates one angle per call on saveBoard and keeps the angles that change either score;
	 * angles 15, 18, ..., 165 give 51 trials. After 165, one kept angle is chosen at random, fired
	 * on shotBoard and recorded exactly like a player's shot.
	 */
	public final void handleAiTurn() {
		int prevScoreB;
		int prevScoreA;
		/* Auto shot stage: */
		if (shotStage == 0) {
			candidateMoves.clear();
			aiAngle = 15;
			shotStage = 1;
			this.playBoard.copyTo(this.shotBoard);
		} else if (shotStage == 1) {
			this.shotBoard.copyTo(this.saveBoard);
			prevScoreA = this.saveBoard.scoreA;
			prevScoreB = this.saveBoard.scoreB;
			this.saveBoard.shotAngle = aiAngle;
			this.saveBoard.shotBall = this.saveBoard.nextBall;
			this.saveBoard.targetX = this.saveBoard.centerX;
			this.saveBoard.targetY = this.saveBoard.centerY;
			// Recording is off during a trial, so simulated shots write nothing into the turn's
			// recording.
			recording = false;
			settleLoop(this.saveBoard, true);
			recording = true;
			if (prevScoreA != this.saveBoard.scoreA || prevScoreB != this.saveBoard.scoreB) {
				candidateMoves.put(candidateMoves.nextIndex++, new int[] { aiAngle });
			}
			aiAngle += 3;
			// Last angle?
			if (aiAngle > 165) {
				shotStage = 2;
				// No scoring angle found, pick a random one:
				if (candidateMoves.size == 0) {
					int angle = 15 + ((Network.random.nextInt() >>> 1) % (165 - 15 + 1));
					candidateMoves.put(candidateMoves.nextIndex++, new int[] { angle });
				}
			}
		} else if (shotStage == 2) {
			// The firing block below runs in the same call that sets stage 2. A later call only
			// moves the search to stage 3, so the shot is not fired a second time.
			shotStage = 3; // Break the loop
		}
		if (shotStage == 2) {
			// An index into the candidates is drawn at random and fetched through toArray.
			int choice = (Network.random.nextInt() >>> 1) % candidateMoves.size;
			int[] arr = (int[])candidateMoves.toArray()[choice];
			shotBoard.shotAngle = arr[0];
			shotBoard.shotBall = shotBoard.nextBall;
			shotBoard.targetX = shotBoard.centerX;
			shotBoard.targetY = shotBoard.centerY;
			recordStream.write(1);
			recordStream.write((arr[0] >> 0) & 0xff);
			recordStream.write((arr[0] >> 8) & 0xff);
			recordStream.write((arr[0] >> 16) & 0xff);
			recordStream.write((arr[0] >>> 24));
			pickNextBall(shotBoard);
			setState(STATE_AI_SETTLE);
		}
	}

	/**
	 * Settles and finishes the computer's shot on shotBoard at once, then closes the recording and
	 * turns it into replayStream. The visible playBoard is then animated by handleReplay from
	 * those bytes instead of being copied from shotBoard. playBoard is also copied into saveBoard.
	 */
	public final void handleAiFinish() {
		settleLoop(shotBoard, true);
		finishShot(shotBoard, true);
		/* Remember the result: */
		try {
			recordStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		replayStream = new ByteArrayInputStream(recordStream.toByteArray());
		replaying = true;
		recording = false;
		playBoard.copyTo(saveBoard);
		setState(STATE_REPLAY);
		waitStart = -1;
	}

	/**
	 * Plays back a recorded turn on playBoard, one record per call. A 1 byte starts a shot whose
	 * angle follows in four bytes; shotPending then keeps the next calls settling that shot in
	 * real time and finishing it with animated pops. When the stream is empty, the turn passes and
	 * STATE_REPLAY_DONE is entered.
	 */
	public final void handleReplay() {
		// Entering the state drops any shot left pending from an earlier replay.
		if (entering)
			shotPending = false;
		if (shotPending) {
			if (settleBoardTimed(playBoard, false)) return;
			finishShot(playBoard, false);
			shotPending = false;
			return;
		}
		if (replayStream.available() == 0) {
			if (vsComputer) {
				/* Proceed to the next turn: */
				playerTurn = !playerTurn;
				setState(STATE_REPLAY_DONE);
				return;
			} else {
				playerTurn = !playerTurn;
				setState(STATE_REPLAY_DONE);
				return;
			}
		}
		// Any other byte, such as the 0 written when time runs out, is consumed as a turn without
		// a shot.
		boolean isShot = replayStream.read() == 1;
		if (isShot) {
			shotPending = true;
			int shotAngle = replayStream.read();
			shotAngle |= replayStream.read() << 8;
			shotAngle |= replayStream.read() << 16;
			shotAngle |= replayStream.read() << 24;
			Network.stats.record(8, 1);
			playBoard.shotAngle = shotAngle;
			playBoard.shotBall = playBoard.nextBall;
			playBoard.targetX = playBoard.centerX;
			playBoard.targetY = playBoard.centerY;
			// With replaying set, this reads the next ball from the stream at the same point where
			// the recorder wrote it.
			pickNextBall(playBoard);
		}
	}

	/**
	 * Checks scores etc.
	 */
	public final void handleResultScreen() {
		// Runs once on entry to count the result. Online games report a win, loss or draw to
		// Storage. Computer games store the outcome in match.mode: 4 when scoreA is higher, 5 when
		// scoreB is higher and 6 on a tie, whichever seat is local, and paint compares the scores
		// itself. Later calls only poll online messages.
		if (entering) {
			/* Save result... */
			if (!vsComputer) {
				if (GameBase.match.playerA == RatingClient.userIds[0]) {
					if (playBoard.scoreA > playBoard.scoreB) {
						wins++;
						Storage.reportWin(GameBase.match.id, RatingClient.userIds[0]);
					} else if (playBoard.scoreA < playBoard.scoreB) {
						losses++;
						Storage.reportLoss(GameBase.match.id, RatingClient.userIds[0]);
					} else
						Storage.reportDraw(GameBase.match.id, RatingClient.userIds[0]);
				} else if (GameBase.match.playerB == RatingClient.userIds[0]) {
					if (playBoard.scoreA > playBoard.scoreB) {
						losses++;
						Storage.reportLoss(GameBase.match.id, RatingClient.userIds[0]);
					} else if (playBoard.scoreA < playBoard.scoreB) {
						wins++;
						Storage.reportWin(GameBase.match.id, RatingClient.userIds[0]);
					} else
						Storage.reportDraw(GameBase.match.id, RatingClient.userIds[0]);
				}
			} else {
				if (GameBase.match.playerA == RatingClient.userIds[0]) {
					if (playBoard.scoreA > playBoard.scoreB) {
						wins++;
						GameBase.match.mode = 4;
					} else if (playBoard.scoreA < playBoard.scoreB) {
						losses++;
						GameBase.match.mode = 5;
					} else
						GameBase.match.mode = 6;
				} else if (GameBase.match.playerB == RatingClient.userIds[0]) {
					if (playBoard.scoreA > playBoard.scoreB) {
						losses++;
						GameBase.match.mode = 4;
					} else if (playBoard.scoreA < playBoard.scoreB) {
						wins++;
						GameBase.match.mode = 5;
					} else
						GameBase.match.mode = 6;
				}
			}
			return;
		}
		/* Check if there are any pending recordings: */
		if (!vsComputer) {
			byte[] pending = Storage.poll();
			if (pending != null)
				processMessage(pending);
		}
	}

	/**
	 * Ball codes: 1..7 are colors and 8..14 are those colors while popping (color + 7). 15, 17 and
	 * 19 are special, bonus and wildcard, each popping as the next code up (16, 18, 20). 0 is an
	 * empty cell.
	 */
	public static boolean isColorBall(byte ballType) {
		if (ballType > 0 && ballType <= 0x07)
			return true;
		return false;
	}

	/**
	 * Codes 8..14 are color balls in the middle of popping.
	 */
	public static boolean isSpecialBall(byte ballType) {
		if (ballType >= 0x8 && ballType <= 0xe)
			return true;
		return false;
	}

	/**
	 * Only live balls can join groups or be popped; empty cells and popping codes are left out.
	 */
	public static boolean isConnectable(byte ballType) {
		if (ballType > 0 && ballType <= 0x07 ||
				ballType == 0xF ||
				ballType == 0x11 ||
				ballType == 0x13)
			return true;
		return false;
	}

	/**
	 * Removes all balls that are not connected to the top row.
	 */
	private void settleBoard(Board board, boolean immediate) {
		// Marks every cell -1, then 0 on each live ball in the top row, and lets markGroups spread
		// the marks. Every live ball still at -1 has no path to the top and is popped, scoring as
		// usual.
		for (int i = 0; i < 9; ++i)
			for (int j = 0; j < 10; ++j)
				board.marks[i][j] = -1;
		for (int i = 0; i < 9; ++i)
			if (isConnectable(board.balls[i][0]))
				board.marks[i][0] = 0;
		board.markGroups(false, false);
		// Remove stuck balls
		int stuckCount = 0;
		for (int i = 0; i < 9; ++i)
			for (int j = 0; j < 10; ++j)
				if (board.marks[i][j] == -1 && isConnectable(board.balls[i][j])) {
					popBall(board, i, j, immediate);
					stuckCount++;
				}
		// Unlock:
		if ((state == STATE_PLAYER_INPUT || state == STATE_PLAYER_MOVE) && !RoomScreen.unlocked[4] && stuckCount >= 25) {
			RoomScreen.unlocked[4] = true;
			Villager v = new Villager(x, y, width, height, spriteType, (byte) 0x38, context, -1, -1);
			v.inventory.put(v.inventory.nextIndex++, new Byte((byte) 5));
			v.initSprite();
			context.actors.put(context.actors.nextIndex++, v);
		}
	}

	/**
	 * Runs after each settled shot. When shotsLeft is used up, it is reset to 5 and one row is
	 * added, and the grid is marked full if row 9 was occupied. The level advances only against
	 * the computer, and only when both scores exceed the level limit; level index 0 needs both
	 * over 500. Online games therefore stay on basicTable row 0.
	 */
	private void finishShot(Board board, boolean immediate) {
		if (board.shotsLeft <= 0) {
			board.shotsLeft = 5;
			boolean addResult = addRows(board, 1);
			if (!addResult) board.gridFull = true;
			settleBoard(board, immediate);
		}
		if (vsComputer && board.scoreA > (vsComputer ? proTable : basicTable)[board.moves][5] && board.scoreB > (vsComputer ? proTable : basicTable)[board.moves][5]) {
			advanceLevel(board);
		}
	}

	/**
	 * Fast advance.
	 */
	private void settleLoop(Board board, boolean immediate) {
		// Steps the board until nothing moves, for the AI's trials and its final shot, where the
		// result is needed at once. advanceFlight gets true, so popped balls are cleared right
		// away.
		boolean moved;
		do {
			moved = advanceFlight(board, true);
			requestRepaint();
		} while (moved);
	}

	/**
	 * Steps the board in real time; returns <code>true</code> while it is still moving.
	 */
	private boolean settleBoardTimed(Board board, boolean immediate) {
		// Runs one advanceFlight step for every 2 ms elapsed since resumeTime, so speed does not
		// depend on the tick rate: 200 ms between calls gives 99 steps. A call that runs no step
		// reports motion. When the board stops, resumeTime returns to -1 for the next shot.
		boolean moved = true;
		if (board.resumeTime == -1)
			board.resumeTime = Network.currentTime;
		while (Network.currentTime - board.resumeTime > 2L) {
			board.resumeTime += 2L;
			moved = advanceFlight(board, false);
		}
		if (!moved)
			board.resumeTime = -1;
		return moved;
	}

	/**
	 * Moves the flying ball one step. Returns <code>true</code> while balls
	 * are still in motion.
	 */
	private boolean advanceFlight(Board board, boolean immediate) {
		// One step. While any ball is popping, the board counts as moving. Otherwise the flying
		// shot moves one SCALE step along its angle, bounces off the side walls, and snaps into
		// the nearest free cell when it nears a ball or the top. After snapping, a group of 3 or
		// more marked from the new ball pops, a hit on a special, bonus or wildcard ball applies
		// its effect, and detached balls drop.
		boolean moved = false;
		if (board.countPopping() > 0)
			moved = true;
		else if (board.shotAngle != -1) {
			moved = true;
			// Y decreases because screen y grows downward, so angles from 15 to 165 move the ball
			// up the board.
			board.targetX += FixedPoint.mul(FixedPoint.cos(FixedPoint.mul(FixedPoint.fromInt(board.shotAngle), FixedPoint.DEG_TO_RAD)), Board.SCALE);
			board.targetY -= FixedPoint.mul(FixedPoint.sin(FixedPoint.mul(FixedPoint.fromInt(board.shotAngle), FixedPoint.DEG_TO_RAD)), Board.SCALE);
			// Check if ball is about to hit right or left edges
			if (board.targetX < FixedPoint.BALL_RADIUS) {
				board.targetX = (FixedPoint.BALL_RADIUS << 1) - board.targetX;
				board.shotAngle = 180 - board.shotAngle;
			} else if (board.targetX > board.gridWidth - FixedPoint.BALL_RADIUS) {
				board.targetX = (board.gridWidth - FixedPoint.BALL_RADIUS << 1) - board.targetX;
				board.shotAngle = 180 - board.shotAngle;
			}
			// Check if hit is nigh
			boolean insertTile = false;
			int hitCol = -1;
			int hitRow = -1;
			search: for (int i = 0; i < 9; ++i)
				for (int j = 0; j < 10; ++j) {
					if (board.balls[i][j] != 0) {
						// Select the closest pair of circles
						int circleAX = FixedPoint.BALL_RADIUS + FixedPoint.fromInt(i) + ((j % 2) == 1 ? FixedPoint.BALL_RADIUS : 0);
						int circleAY = FixedPoint.BALL_RADIUS + FixedPoint.mul(FixedPoint.fromInt(j), FixedPoint.ROW_HEIGHT);
						int dx = circleAX - board.targetX;
						int dy = circleAY - board.targetY;
						int dq = FixedPoint.mul(dx, dx) + FixedPoint.mul(dy, dy);
						// Squared distances are compared, avoiding a square root. The first ball
						// within HIT_DIST, scanning column by column, counts as the hit.
						if (dq < FixedPoint.HIT_DIST) {
							hitCol = i;
							hitRow = j;
							insertTile = true;
							break search;
						}
					}
				}
			// Reaching the top row also stops the ball, even with no ball hit.
			if (board.targetY < FixedPoint.BALL_RADIUS) {
				insertTile = true;
			}
			if (insertTile) {
				// Find the nearest free position
				int bestDelta = FixedPoint.NO_DIST;
				int bestCol = -1;
				int bestRow = -1;
				for (int i = 0; i < 9; ++i)
					for (int j = 0; j < 10; ++j)
						if (board.balls[i][j] == 0) {
							// Select the closest pair of circles
							int circleAX = FixedPoint.BALL_RADIUS + FixedPoint.fromInt(i) + ((j % 2) == 1 ? FixedPoint.BALL_RADIUS : 0);
							int circleAY = FixedPoint.BALL_RADIUS + FixedPoint.mul(FixedPoint.fromInt(j), FixedPoint.ROW_HEIGHT);
							int dx = circleAX - board.targetX;
							int dy = circleAY - board.targetY;
							int dq = FixedPoint.mul(dx, dx) + FixedPoint.mul(dy, dy);
							if (dq <= FixedPoint.SNAP_DIST && (bestDelta == FixedPoint.NO_DIST || bestDelta > dq)) {
								bestDelta = dq;
								bestCol = i;
								bestRow = j;
							}
						}
				if (bestCol != -1 && bestRow != -1) {
					board.balls[bestCol][bestRow] = board.shotBall;
					board.shotAngle = -1;
					// Mark the group connected to the new ball:
					for (int i = 0; i < 9; ++i)
						for (int j = 0; j < 10; ++j)
							board.marks[i][j] = -1;
					// Group marking starts from the new ball only.
					board.marks[bestCol][bestRow] = 0;
					board.markGroups(true, false);
					int groupSize = 0;
					for (int i = 0; i < 9; ++i)
						for (int j = 0; j < 10; ++j)
							if (board.marks[i][j] >= 0)
								groupSize++;
					// Pop groups of three or more:
					if (groupSize >= 3) {
						if ((state == STATE_PLAYER_INPUT || state == STATE_PLAYER_MOVE || (state == STATE_REPLAY_DONE && GameBase.match.turn == RatingClient.userIds[0]) || state == STATE_REPLAY) && GameBase.match.playerA == RatingClient.userIds[0]) {
							Network.stats.record(7, 1);
						}
						if (!hintShown[1]) {
							hintShown[1] = true;
							showTip(0x2c);
						}
						for (int i = 0; i < 9; ++i)
							for (int j = 0; j < 10; ++j)
								if (board.marks[i][j] >= 0)
									popBall(board, i, j, immediate);
					}
					// Unlock:
					if ((state == STATE_PLAYER_INPUT || state == STATE_PLAYER_MOVE) && !RoomScreen.unlocked[3] && groupSize >= 10) {
						RoomScreen.unlocked[3] = true;
						Villager v = new Villager(x, y, width, height, spriteType, (byte) 0x38, context, -1, -1);
						v.inventory.put(v.inventory.nextIndex++, new Byte((byte) 4));
						v.initSprite();
						context.actors.put(context.actors.nextIndex++, v);
					}
					settleBoard(board, immediate);
				} else {
					// No free cell within reach: the grid counts as full and the shot ends.
					board.gridFull = true;
					board.shotAngle = -1;
				}
				// Check if hit on special ball:
				if (hitRow == -1 || hitCol == -1)
					return moved;
				byte hitBall = board.balls[hitCol][hitRow];
				// Special ball: markGroups(false, true) spreads from the hit cell, every marked
				// ball pops, and then the special ball itself pops.
				if (hitBall == 0xf) {
					if (state == STATE_PLAYER_INPUT || state == STATE_PLAYER_MOVE || (state == STATE_REPLAY_DONE && GameBase.match.turn == RatingClient.userIds[0]) || state == STATE_REPLAY) {
						if (GameBase.match.playerA == RatingClient.userIds[0]) {
							Network.stats.record(6, 1);
						}
						if (!hintShown[2]) {
							hintShown[2] = true;
							showTip(0x2d);
						}
					}
					for (int i = 0; i < 9; ++i)
						for (int j = 0; j < 10; ++j)
							board.marks[i][j] = -1;
					board.marks[hitCol][hitRow] = 0;
					board.markGroups(false, true);
					// The hit cell is unmarked before the loop, so the special ball is popped only
					// once, by the call after the loop; popping it twice would throw.
					board.marks[hitCol][hitRow] = -1;
					for (int i = 0; i < 9; ++i)
						for (int j = 0; j < 10; ++j)
							if (board.marks[i][j] >= 0)
								popBall(board, i, j, immediate);
					popBall(board, hitCol, hitRow, immediate);
				} else if (hitBall == 0x11) {
					if (state == STATE_PLAYER_INPUT || state == STATE_PLAYER_MOVE || (state == STATE_REPLAY_DONE && GameBase.match.turn == RatingClient.userIds[0]) || state == STATE_REPLAY) {
						if (GameBase.match.playerA == RatingClient.userIds[0]) {
							Network.stats.record(6, 1);
						}
						if (!hintShown[3]) {
							hintShown[3] = true;
							showTip(0x2e);
						}
					}
					// Count bonus hits during play:
					if (state == STATE_PLAYER_INPUT || state == STATE_PLAYER_MOVE) {
						board.bonusHits++;
						// Unlock reward on first hit:
						if (!RoomScreen.unlocked[5] && board.bonusHits > 0) {
							RoomScreen.unlocked[5] = true;
							Villager v = new Villager(x, y, width, height, spriteType, (byte) 0x38, context, -1, -1);
							v.inventory.put(v.inventory.nextIndex++, new Byte((byte) 6));
							v.initSprite();
							context.actors.put(context.actors.nextIndex++, v);
						}
					}
					// Mark colored balls:
					for (int i = 0; i < 9; ++i)
						for (int j = 0; j < 10; ++j) {
							if (isColorBall(board.balls[i][j]))
								board.marks[i][j] = 1;
							else
								board.marks[i][j] = 0;
						}
					// Count colored balls:
					int nBalls = 0;
					for (int i = 0; i < 9; ++i)
						for (int j = 0; j < 10; ++j)
							if (isColorBall(board.balls[i][j]))
								nBalls++;
					// Recolor all colored balls when there are few of them:
					if (nBalls <= 5) {
						for (int i = 0; i < 9; ++i)
							for (int j = 0; j < 10; ++j)
								if (isColorBall(board.balls[i][j]))
									board.balls[i][j] = board.shotBall;
					} else {
						// Randomly unmark balls until five remain:
						while (nBalls > 5) {
							// Select random position
							int col = 0;
							int row = 0;
							do {
								// Random cells are drawn until a marked one is found. The pair is
								// recorded, or on replay replaced by the recorded pair, so both
								// sides recolor the same cells.
								col = (Network.random.nextInt() >>> 1) % 9;
								row = (Network.random.nextInt() >>> 1) % 10;
							} while (board.marks[col][row] == 0);
							// Record this position:
							if (recording) {
								recordStream.write(col);
								recordStream.write(row);
							}
							// If we are replaying, use the recording!
							if (replaying) {
								col = replayStream.read();
								row = replayStream.read();
							}
							board.marks[col][row] = 0;
							nBalls--;
						}
						for (int i = 0; i < 9; ++i)
							for (int j = 0; j < 10; ++j)
								if (board.marks[i][j] == 1)
									board.balls[i][j] = board.shotBall;
					}
					popBall(board, hitCol, hitRow, immediate);
				} else if (hitBall == 0x13) {
					if (state == STATE_PLAYER_INPUT || state == STATE_PLAYER_MOVE || (state == STATE_REPLAY_DONE && GameBase.match.turn == RatingClient.userIds[0]) || state == STATE_REPLAY) {
						if (GameBase.match.playerA == RatingClient.userIds[0]) {
							Network.stats.record(6, 1);
						}
						if (!hintShown[4]) {
							hintShown[4] = true;
							showTip(0x2f);
						}
					}
					// Wildcard: every live ball in the hit row pops.
					for (int i = 0; i < 9; ++i)
						if (isConnectable(board.balls[i][hitRow]))
							popBall(board, i, hitRow, immediate);
				} else
					return moved;
				// Balls cut off by the effect drop.
				settleBoard(board, immediate);
			}
		}
		return moved;
	}

	/**
	 * Removes one live ball and scores it: 10 points for a color, 20 for a special, bonus or
	 * wildcard. With immediate set the cell empties; otherwise it takes its popping code, which
	 * advanceFlight counts as motion through countPopping. A cell that is not live throws, so
	 * callers must pop each cell once.
	 */
	private void popBall(Board board, int i, int j, boolean immediate) {
		byte prevBallType = board.balls[i][j];
		if (!isConnectable(prevBallType))
			throw new RuntimeException("Ball type denied!");
		// Pop it!
		if (immediate)
			board.balls[i][j] = 0;
		else if (isColorBall(prevBallType)) {
			// Mark ball as popped:
			board.balls[i][j] = (byte)(8 + (board.balls[i][j] - 1));
		} else if (prevBallType == 0xf) {
			board.balls[i][j] = (byte)0x10;
		} else if (prevBallType == 0x11) {
			board.balls[i][j] = (byte)0x12;
		} else if (prevBallType == 0x13) {
			board.balls[i][j] = (byte)0x14;
		}
		// Increase score:
		if (isColorBall(prevBallType)) {
			addScore(board, 10);
		} else if (prevBallType == 0xf || prevBallType == 0x11 || prevBallType == 0x13) {
			addScore(board, 20);
		}
	}

	/**
	 * Adds points to a seat and clears the cached score labels. In the input and move states, and
	 * in replay-done on the local turn, the local seat scores and bestScore follows it. In any
	 * other state the points go to the first seat that is not the local user, so scoreB when the
	 * local user is playerA.
	 */
	private void addScore(Board board, int score) {
		if (state == STATE_PLAYER_INPUT || state == STATE_PLAYER_MOVE || (state == STATE_REPLAY_DONE && GameBase.match.turn == RatingClient.userIds[0])) {
			if (GameBase.match.playerA == RatingClient.userIds[0]) {
				board.scoreA += score;
				if (GameBase.bestScore < board.scoreA)
					GameBase.bestScore = board.scoreA;
			} else if (GameBase.match.playerB == RatingClient.userIds[0]) {
				board.scoreB += score;
				if (GameBase.bestScore < board.scoreB)
					GameBase.bestScore = board.scoreB;
			}
		} else {
			if (GameBase.match.playerA != RatingClient.userIds[0]) {
				board.scoreA += score;
			} else if (GameBase.match.playerB != RatingClient.userIds[0]) {
				board.scoreB += score;
			}
		}
		leftScoreLabel = null;
		rightScoreLabel = null;
	}

	/**
	 * Reads in exactly the order writeState writes: three boards, search stage, AI angle, six hint
	 * flags, then the state. enterState comes last, after the data it depends on.
	 */
	protected final void readState(DataInputStream dis) throws IOException {
		playBoard.loadState(dis);
		shotBoard.loadState(dis);
		saveBoard.loadState(dis);
		shotStage = dis.readByte();
		aiAngle = dis.readInt();
		for (int i = 0; i < hintShown.length; ++i)
			hintShown[i] = dis.readBoolean();
		super.enterState(dis.readInt());
	}

	/**
	 * Must match readState field for field; a new saved value has to be added to both at the same
	 * position.
	 */
	protected final void writeState(DataOutputStream dos) throws IOException {
		playBoard.saveState(dos);
		shotBoard.saveState(dos);
		saveBoard.saveState(dos);
		dos.writeByte(shotStage);
		dos.writeInt(aiAngle);
		for (int i = 0; i < hintShown.length; ++i)
			dos.writeBoolean(hintShown[i]);
		dos.writeInt(state);
	}
}
