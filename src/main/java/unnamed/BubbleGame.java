package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class BubbleGame extends GameBase {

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

	private Board playBoard;
	private Board shotBoard;
	private Board saveBoard;

	private static byte shotStage;
	private static int nextShotCursor;
	
	// Help system:
	private static boolean[] hintShown = new boolean[6];
	
	private SpriteSheet background;
	private SpriteSheet barSprite;
	private RoomScreen context;
	private long holdStartTime = -1L;
	private long holdIntervalMs = 0xfa;
	
	private static boolean shotPending;
	
	public BubbleGame(int pos_start, int pos, int width, int height, byte layer, RoomScreen context) {
		super(pos_start, pos, width, height, layer, context);
		this.context = context;
		this.playBoard = new Board();
		this.shotBoard = new Board();
		this.saveBoard = new Board();
	}

	public final void saveRecord(int opcode) {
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
			dos.close();
			byte[] bytes = baos.toByteArray();
			Storage.write(GameBase.session.selected, RatingClient.scores[0], bytes);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}
	}

	public final void loadRecord(byte[] bytes) {
		ByteArrayInputStream baos = new ByteArrayInputStream(bytes);
		DataInputStream dos = new DataInputStream(baos);
		try {
			int opcode = dos.readInt();
			if (opcode == 1) {
				this.playBoard.load(dos);
			} else if (opcode == 2) {
				int streamSize = dos.readInt();
				byte[] replays = new byte[streamSize];
				for (int stream_pos = 0; stream_pos < streamSize; ++stream_pos) {
					replays[stream_pos] = dos.readByte();
				}
				replayStream = new ByteArrayInputStream(replays);
				replaying = true;
				recording = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}
	}

	/* Id name tag for this game */
	public final String getName() {
		return "minigame2";
	}

	public final int getDelay() {
		return 200;
	}

	protected final void resetGame() {
		super.resetGame();
		rightName = null;
		leftName = null;
		leftScore = null;
		rightScore = null;
		levelLabel = null;
		recording = false;
		replaying = false;
		background = new SpriteSheet("minigame2.bin");
		barSprite = background.copy();
		this.playBoard.setup(background);
		this.playBoard.moves = -1;
		advanceLevel(this.playBoard);
		shotBoard.setup(background);
		saveBoard.setup(background);
		setupBoard(this.playBoard);
		playBoard.setEndTime(-1);
		helpVisible = false;
		pendingRestart = false;
	}

	private void setupBoard(Board board) {
		int ballLimit = (proMode ? proTable : basicTable)[board.moves][1];
		board.nextBall = (byte)(1 + ((Network.random.nextInt() >>> 1) % ballLimit));
		// If we are replaying, use the recording!
		if (replaying)
			board.nextBall = (byte)replayStream.read();
		// If we are recording, store the ball:
		if (recording)
			recordStream.write(board.nextBall);
	}

	public final void startNewGame() {
		proMode = true;
		resetGame();
		playBoard.shotsFired = 0;
		playBoard.ballsRemoved = 0;
		
		playerTurn = true;
		
		GameBase.session.selected = -1;
		GameBase.session.outcome = 0;
		GameBase.session.leftOwner = RatingClient.scores[0];
		GameBase.session.rightOwner = -1;
		GameBase.session.turn = RatingClient.scores[0];

		GameBase.playerName = Network.text(48).toString();
		GameBase.opponentName = Network.text(49).toString();

		super.setState(GameBase.STATE_START);
		refresh();
	}

	public final void resumeGame() {
		proMode = true;
		resetGame();
		super.setState(GameBase.STATE_START);
		drawSoftNotice();
		
		if (GameBase.session.turn == GameBase.session.leftOwner)
			GameBase.session.turn = RatingClient.scores[0];
		GameBase.session.leftOwner = RatingClient.scores[0];
		
		refresh();
	}

	public final void endGame() {
		proMode = false;
		resetGame();
		
		playBoard.shotsFired = 0;
		playBoard.ballsRemoved = 0;
		
		if (RatingClient.scores[0] == 0) {
			Network.hud.reset();
			super.setState(GameBase.STATE_TITLE);
		} else {
			GameBase.session.selected = -1;
			GameBase.session.outcome = 0;
			GameBase.session.leftOwner = -1;
			GameBase.session.rightOwner = -1;
			
			GameBase.playerName = RatingClient.names[0];
			GameBase.opponentName = Network.text(49).toString();
			
			super.setState(GameBase.STATE_GAME_OVER);
		}
		
		Storage.load(RatingClient.scores[0]);
		refresh();
	}

	private void advanceLevel(Board board) {
		if (board.moves + 1 >= (proMode ? proTable : basicTable).length)
			return;
		board.moves++;
		levelLabel = null;
		board.shotPhase = -1;
		// Remove all balls:
		board.clearGrid();
		/* Add rows of balls */
		addRows(board, 4);
		// Reset any bonuses:
		board.bonusCounter = 0;
		/* Hints */
		if (currentState == STATE_PLAY || currentState == STATE_PLAY_ALT || (currentState == STATE_REPLAY && GameBase.session.turn == RatingClient.scores[0]) || currentState == STATE_RECORD) {
			if (GameBase.session.leftOwner == RatingClient.scores[0]) {
				Network.stats.record(19, 1);
			}
			if (board.moves > 0) {
				if (!hintShown[5]) {
					hintShown[5] = true;
					showMessage(0x1e);
				} else {
					showMessage(0xf3);
				}
			}
			if (!RatingClient.isMedalSet(3) && board.moves == (proMode ? proTable : basicTable).length - 1) {
				RatingClient.setMedalBit(3, true);
				context.addMessage(0xf9);
			}
		}
		/* Use bonus: */
		if (proMode) {
			if (board.moves > 0) {
				if (bonusEnabled) {
					Villager v = context.findActor((byte)0x13);
					v.endRound();
					v.menu.action(null, 7);
					context.activeActor = v;
					if (proMode) {
						Midlet.c();
						stopGame();
					}
					context.setPhase(5);
				}
			}
		}
	}

	/**
	 * If grid is full returns <code>false</code>.
	 */
	private boolean addRows(Board board, int count) {
		int colLimit = 9;
		for (int i = 0; i < count; ++i) {
			// Check if there are any balls in the last row:
			int pendingCount = 0;
			for (int col_pos = 0; col_pos < colLimit; ++col_pos)
				if (board.balls[col_pos][colLimit] != 0)
					pendingCount++;
			// Stop if found balls:
			if (pendingCount > 0)
				return false;
			// Move down element:
			for (int row = colLimit; row > 0; --row)
				for (int col = 0; col < colLimit; ++col)
					board.balls[col][row] = board.balls[col][row - 1];
			// Add new row of balls:
			int limit = (proMode ? proTable : basicTable)[board.moves][1];
			for (int i2 = 0; i2 < colLimit; ++i2) {
				byte element = (byte)(1 + ((Network.random.nextInt() >>> 1) % limit));
				boolean isSpecial = ((proMode ? proTable : basicTable)[board.moves][2] != 0 && (Network.random.nextInt() >>> 1) % (proMode ? proTable : basicTable)[board.moves][2] == 0);
				boolean isBonus = ((proMode ? proTable : basicTable)[board.moves][3] != 0 && (Network.random.nextInt() >>> 1) % (proMode ? proTable : basicTable)[board.moves][3] == 0);
				boolean isWildcard = ((proMode ? proTable : basicTable)[board.moves][4] != 0 && (Network.random.nextInt() >>> 1) % (proMode ? proTable : basicTable)[board.moves][4] == 0);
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
				board.balls[i2][0] = element;
			}
		}
		return true;
	}

	public final void paint(Graphics g) {
		if (currentState == STATE_TITLE) {
			Network.hud.draw(g);
			return;
		}
		// Draw background:
		BubbleGame inst = this;
		int backgroundWidth = inst.background.frameWidth(0);
		int backgroundHeight = inst.background.frameHeight(0);
		int cols = Config.width / backgroundWidth;
		if (backgroundWidth * cols < Config.width) cols++;
		inst.background.frame = 0;
		inst.background.y = Config.height - 20 - backgroundHeight;
		for (int i = 0; i < cols; ++i) {
			inst.background.x = i * backgroundWidth;
			inst.background.draw(g);
		}
		/* Fill area above background: */
		g.setColor(0x739ED2);
		g.fillRect(0, 0, Config.width, Config.height - 20 - backgroundHeight);
		/* Fill bottom strip: */
		g.setColor(0xA7D2FA);
		g.fillRect(0, Config.height - 20, Config.width, 20);
		/* Draw frame 3, mirrored when narrower than the screen: */
		int backgroundCenterFrameWidth = inst.background.frameWidth(3);
		if (backgroundCenterFrameWidth >= Config.width) {
			inst.background.frame = 3;
			inst.background.x = 0;
			inst.background.y = 0;
			inst.background.draw(g);
		} else {
			inst.background.frame = 3;
			inst.background.x = (Config.width >> 1) - backgroundCenterFrameWidth;
			inst.background.y = 0;
			inst.background.draw(g);
			inst.background.x = (Config.width >> 1) + backgroundCenterFrameWidth - 1;
			inst.background.transform = 2;
			inst.background.draw(g);
			inst.background.transform = 0;
		}
		/* Draw animation 15 strip: */ {
			int animOffsetX = inst.background.frameOffset(15);
			if (inst.barSprite.animation != 15) inst.barSprite.play(15, true);
			inst.barSprite.x = 0;
			inst.barSprite.y = Config.height - 1;
			inst.barSprite.draw(g);
			if (animOffsetX < Config.width) {
				inst.barSprite.x = (animOffsetX << 1) - 1;
				inst.barSprite.transform = 2;
				inst.barSprite.draw(g);
				inst.barSprite.transform = 0;
			}
		}
		// Options:
		if (currentState != STATE_START) {
			if (currentState == STATE_INTRO || currentState == STATE_INTRO_ALT) {
				this.drawPanel(g);
			} else if (currentState == STATE_SUMMARY) {
				this.playBoard.draw(g, false);
				this.paintHud(g, this.playBoard);
				drawResult(g);
			} else if (currentState == STATE_LABEL) {
				this.drawLabelScreen(g);
			} else if (currentState == STATE_GAME_OVER || currentState == STATE_PAUSE || currentState == STATE_MENU_2 || currentState == STATE_CHART || currentState == STATE_LEVEL_CLEAR || currentState == STATE_LEVEL_FAIL) {
				this.drawPanel(g);
			} else if (currentState == STATE_TURN_END || currentState == STATE_HELP || currentState == STATE_BONUS || currentState == STATE_LOG || currentState == STATE_ASK || currentState == STATE_CONFIRM || currentState == STATE_NOTICE || currentState == STATE_ROLL || currentState == STATE_CHOICE || currentState == STATE_MESSAGE || currentState == STATE_CAPTION || currentState == STATE_OPTIONS || currentState == STATE_CONTINUE || currentState == STATE_SPLASH || currentState == STATE_PROMPT || currentState == STATE_INFO || currentState == STATE_DIALOG || currentState == STATE_STATUS || currentState == STATE_REPLAY) {
				this.playBoard.draw(g, false);
				this.paintHud(g, this.playBoard);
				// These three states show no panel when more than one round is played:
				if (currentState != STATE_REPLAY && currentState != STATE_ROLL && currentState != STATE_CHOICE || GameBase.session.rounds <= 1)
					this.drawPanel(g);
			} else if (currentState == STATE_VIEW_ALT) {
				this.playBoard.draw(g, false);
				this.paintHud(g, this.playBoard);
				if (currentView == STATE_DRAWN)
					this.drawShotBars(g);
				else
					this.drawPanel(g);
			} else if (currentState == STATE_SCORE) {
				this.playBoard.draw(g, false);
				this.paintHud(g, this.playBoard);
				// Results:
				if (GameBase.session.outcome == 2) {
					this.drawRecordPanel(g);
				} else if (GameBase.session.outcome == 3) {
					this.drawStatsPanel(g);
				} else if (GameBase.session.outcome == 4 || GameBase.session.outcome == 5 || GameBase.session.outcome == 6) {
					if (GameBase.session.leftOwner == RatingClient.scores[0]) {
						if (playBoard.shotsFired > playBoard.ballsRemoved)
							drawLeftWin(g);
						else if (playBoard.shotsFired < playBoard.ballsRemoved)
							drawRightWin(g);
						else
							drawDraw(g);
					} else if (GameBase.session.rightOwner == RatingClient.scores[0]) {
						if (playBoard.shotsFired > playBoard.ballsRemoved)
							drawRightWin(g);
						else if (playBoard.shotsFired < playBoard.ballsRemoved)
							drawLeftWin(g);
						else
							drawDraw(g);
					}
				} else {
					this.drawPanel(g);
				}
			} else if (currentState == STATE_PLAY || currentState == STATE_PLAY_ALT || currentState == STATE_RECORD) {
				this.playBoard.draw(g, true);
				this.paintHud(g, this.playBoard);
			} else if (currentState == STATE_SHOT_PRO || currentState == STATE_SHOT) {
				this.playBoard.draw(g, false);
				this.paintHud(g, this.playBoard);
				this.drawShotBars(g);
			} else if (currentState == STATE_TURN) {
				this.playBoard.draw(g, false);
				this.paintHud(g, this.playBoard);
				this.drawTurn(g);
			} else if (currentState == STATE_DRAWN || currentState == STATE_WIN) {
				this.playBoard.draw(g, false);
				this.paintHud(g, this.playBoard);
				this.drawShotBars(g);
			} else
				throw new RuntimeException("Wrong currentState = " + currentState);
		}
		if (overlayVisible) overlay.draw(g);
		if (helpVisible) {
			drawMessage(g);
			AppController.drawSoftKeys(g, Constants.SOFT_LEFT, Constants.SOFT_RIGHT);
		}
		/* Preference button */
		if (currentState != STATE_LEVEL_FAIL && !helpVisible) {
			inst.background.frame = 1;
			inst.background.x = Config.width - 1;
			inst.background.y = Config.height - 1;
			inst.background.draw(g);
		}
	}

	private void paintHud(Graphics g, Board board) {
		int barWidth = background.frameWidth(4);
		int barHeight = background.frameHeight(4);
		if (leftScore == null) leftScore = new StatusBar(Integer.toString(board.shotsFired), Network.font);
		if (rightScore == null) rightScore = new StatusBar(Integer.toString(board.ballsRemoved), Network.font);
		// Level info:
		int limitFrom = 0;
		int limitTo = -1;
		if (board.moves > 0) limitFrom = (proMode ? proTable : basicTable)[board.moves - 1][5];
		if (board.moves < (proMode ? proTable : basicTable).length) limitTo = (proMode ? proTable : basicTable)[board.moves][5];
		int barLength = (Config.width / 3);
		int barMiddle = Config.width - barLength >> 1;
		g.setColor(0x413164);
		g.fillRect(barMiddle, 1, barLength, leftScore.height() - 2);
		g.setColor(0x926EE5);
		g.drawRect(barMiddle, 1, barLength - 1, leftScore.height() - 2 - 1);
		if (limitTo != -1) {
			g.setColor(0xFE88FE);
			int score = 100 * (Math.min(board.shotsFired, board.ballsRemoved) - limitFrom) / (limitTo - limitFrom);
			if (score > 100) score = 100;
			g.fillRect(barMiddle + 1, 2, (barLength - 2) * score / 100, leftScore.height() - 2 - 2);
		}
		if (levelLabel == null) levelLabel = new StatusBar(Integer.toString(board.moves + 1), Network.font);
		levelLabel.draw(g, Config.width - levelLabel.width(0) >> 1, barHeight - levelLabel.height() >> 1, 1);
		long timeLeft = board.endTime - Network.clock;
		if (timeLeft > 10 * 1000 || (board.endTime == -1 || ((timeLeft / 500L) % 2) == 0))
			board.getTimeText().draw(g, Config.width - board.getTimeText().width(0) >> 1, barHeight, 1);
		// Score:
		boolean flipLeft = RatingClient.scores[0] == GameBase.session.leftOwner;
		boolean flipRight = RatingClient.scores[0] == GameBase.session.rightOwner;
		if (GameBase.session.turn == GameBase.session.leftOwner) {
			background.frame = 5;
		} else {
			background.frame = 4;
		}
		background.x = flipLeft ? 0 : Config.width - barWidth - 1;
		background.y = 0;
		background.draw(g);
		if (GameBase.session.turn == GameBase.session.rightOwner) {
			background.frame = 5;
		} else {
			background.frame = 4;
		}
		background.x = flipRight ? 0 : Config.width - barWidth - 1;
		background.y = 0;
		background.draw(g);
		if (leftName == null) {
			leftName = new StatusBar(GameBase.session.leftOwner == RatingClient.scores[0] ? GameBase.playerName : GameBase.opponentName, Network.font);
		}
		leftName.draw(g, flipLeft ? 1 : Config.width - leftName.width(0) - 2, barHeight, 1);
		if (rightName == null) {
			rightName = new StatusBar(GameBase.session.rightOwner == RatingClient.scores[0] ? GameBase.playerName : GameBase.opponentName, Network.font);
		}
		rightName.draw(g, flipRight ? 1 : Config.width - rightName.width(0) - 2, barHeight, 1);
		leftScore.draw(g, flipLeft ? barWidth : Config.width - barWidth - leftScore.width(0), barHeight - leftScore.height() >> 1, 1);
		rightScore.draw(g, flipRight ? barWidth : Config.width - barWidth - rightScore.width(0), barHeight - rightScore.height() >> 1, 1);
	}

	public final void fireBall() {
		if (this.playBoard.cleared) {
			resetState(STATE_SCORE);
			gameActive = false;
			Network.stats.record(18, 1);
			return;
		} if (!hintShown[0]) {
			hintShown[0] = true;
			showMessage(0x2b);
		}
		recording = false;
		replaying = false;
		this.playBoard.shotsLeft--;
		/* Change turn in Pro mode: */
		if (proMode) {
			if (playerTurn) {
				if (RatingClient.scores[0] == GameBase.session.leftOwner) {
					GameBase.session.turn = GameBase.session.leftOwner;
				} else if (RatingClient.scores[0] == GameBase.session.rightOwner) {
					GameBase.session.turn = GameBase.session.rightOwner;
				}
			} else {
				if (RatingClient.scores[0] == GameBase.session.leftOwner) {
					GameBase.session.turn = GameBase.session.rightOwner;
				} else if (RatingClient.scores[0] == GameBase.session.rightOwner) {
					GameBase.session.turn = GameBase.session.leftOwner;
				}
			}
		}
		if (playerTurn) {
			recordStream = new ByteArrayOutputStream();
			replaying = false;
			recording = true;
			if (proMode) {
				resetState(STATE_ROLL);
			} else {
				resetState(STATE_ROLL);
			}
		} else {
			if (proMode) {
				recordStream = new ByteArrayOutputStream();
				replaying = false;
				recording = true;
				shotStage = 0;
				this.playBoard.copyTo(this.shotBoard);
				resetState(STATE_SHOT_PRO);
			} else
				resetState(STATE_DRAWN);
		}
	}

	public final void updateAim() {
		if (pendingRestart) {
			resetState(STATE_LEVEL_CLEAR);
			return;
		}
		int requiredFireTime = 60 - 2 * this.playBoard.moves;
		if (this.playBoard.getEndTime() == -1)
			this.playBoard.setEndTime(Network.clock + 1000L * requiredFireTime);
		// Time is up, end the turn:
		if (Network.clock > this.playBoard.getEndTime()) {
			recordStream.write(0);
			if (!proMode)
				Storage.clearRecord(GameBase.session.selected, RatingClient.scores[0]);
			this.playBoard.setEndTime(-1);
			playerTurn = !playerTurn;
			resetState(STATE_TURN_END);
			return;
		}
		// Adjust shooter on touch:
		if (Config.touchEnabled) {
			if (SoundPlayer.touchMode == 1 || SoundPlayer.touchMode == 3) {
				if (this.playBoard.isOnLeftSide(SoundPlayer.touchX, SoundPlayer.touchY)) {
					SoundPlayer.onKey(52, true);
				} else if (this.playBoard.isOnRightSide(SoundPlayer.touchX, SoundPlayer.touchY)) {
					SoundPlayer.onKey(54, true);
				}
			} else if (SoundPlayer.touchMode == 2) {
				SoundPlayer.touchMode = 0;
				SoundPlayer.resetKeys();
				if (this.playBoard.isOnShooter(SoundPlayer.touchX, SoundPlayer.touchY)) {
					SoundPlayer.onKey(53, true);
				}
				if (SoundPlayer.touchX > Config.width - 32 && SoundPlayer.touchY > Config.height - 32) {
					SoundPlayer.onKey(Config.keyStart, true);
				}
			}
		}
		// Update state:
		if (SoundPlayer.downHeld) {
			if (holdStartTime == -1L)
				holdStartTime = Network.clock;
			this.playBoard.shooterAngle += 1 + (Network.clock - holdStartTime) / holdIntervalMs;
			if (this.playBoard.shooterAngle > 165)
				this.playBoard.shooterAngle = 165;
		} else if (SoundPlayer.rightHeld) {
			if (holdStartTime == -1L)
				holdStartTime = Network.clock;
			this.playBoard.shooterAngle -= 1 + (Network.clock - holdStartTime) / holdIntervalMs;
			if (this.playBoard.shooterAngle < 15)
				this.playBoard.shooterAngle = 15;
		} else {
			holdStartTime = -1L;
		}
		// Fire:
		if (SoundPlayer.selectHeld) {
			// Prevent double click!
			SoundPlayer.resetKeys();
			// Count the shot:
			Network.stats.record(8, 1);
			this.playBoard.shotPhase = this.playBoard.shooterAngle;
			this.playBoard.queuedBall = this.playBoard.nextBall;
			this.playBoard.targetX = this.playBoard.centerX;
			this.playBoard.targetY = this.playBoard.centerY;
			// Record action:
			recordStream.write(1);
			recordStream.write((this.playBoard.shooterAngle >> 0) & 0xff);
			recordStream.write((this.playBoard.shooterAngle >> 8) & 0xff);
			recordStream.write((this.playBoard.shooterAngle >> 16) & 0xff);
			recordStream.write((this.playBoard.shooterAngle >>> 24));
			setupBoard(this.playBoard);
			resetState(STATE_PLAY_ALT);
		}
	}

	public final void endTurn() {
		if (settleBoardTimed(playBoard, false))
			return;
		finishShot(playBoard, true);
		// Clear stored record:
		if (!proMode)
			Storage.clearRecord(GameBase.session.selected, RatingClient.scores[0]);
		// Change turn:
		playBoard.setEndTime(-1);
		playerTurn = !playerTurn;
		resetState(STATE_TURN_END);
	}

	public final void runBonusSequence() {
		BubbleGame inst = this;
		int shotWordIndex;
		int shotFlag;
		/* Auto shot stage: */
		if (shotStage == 0) {
			ballQueue.clear();
			nextShotCursor = 15;
			shotStage = 1;
			inst.playBoard.copyTo(inst.shotBoard);
		} else if (shotStage == 1) {
			inst.shotBoard.copyTo(inst.saveBoard);
			shotFlag = inst.saveBoard.shotsFired;
			shotWordIndex = inst.saveBoard.ballsRemoved;
			inst.saveBoard.shotPhase = nextShotCursor;
			inst.saveBoard.queuedBall = inst.saveBoard.nextBall;
			inst.saveBoard.targetX = inst.saveBoard.centerX;
			inst.saveBoard.targetY = inst.saveBoard.centerY;
			recording = false;
			inst.settleLoop(inst.saveBoard, true);
			recording = true;
			if (shotFlag != inst.saveBoard.shotsFired || shotWordIndex != inst.saveBoard.ballsRemoved) {
				ballQueue.put(ballQueue.count++, new int[] { nextShotCursor });
			}
			nextShotCursor += 3;
			// Last angle?
			if (nextShotCursor > 165) {
				shotStage = 2;
				// No scoring angle found, pick a random one:
				if (ballQueue.size == 0) {
					int angle = 15 + ((Network.random.nextInt() >>> 1) % (165 - 15 + 1));
					ballQueue.put(ballQueue.count++, new int[] { angle });
				}
			}
		} else if (shotStage == 2) {
			shotStage = 3; // Break the loop
		}
		if (shotStage == 2) {
			shotWordIndex = (Network.random.nextInt() >>> 1) % ballQueue.size;
			int[] arr = (int[])ballQueue.values()[shotWordIndex];
			shotBoard.shotPhase = arr[0];
			shotBoard.queuedBall = shotBoard.nextBall;
			shotBoard.targetX = shotBoard.centerX;
			shotBoard.targetY = shotBoard.centerY;
			recordStream.write(1);
			recordStream.write((arr[0] >> 0) & 0xff);
			recordStream.write((arr[0] >> 8) & 0xff);
			recordStream.write((arr[0] >> 16) & 0xff);
			recordStream.write((arr[0] >>> 24));
			setupBoard(shotBoard);
			resetState(STATE_SHOT);
		}
	}

	public final void finishRecording() {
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
		resetState(STATE_RECORD);
		nextTick = -1;
	}

	public final void replayStep() {
		if (roundEnded)
			shotPending = false;
		if (shotPending) {
			if (settleBoardTimed(playBoard, false)) return;
			finishShot(playBoard, false);
			shotPending = false;
			return;
		}
		if (replayStream.available() == 0) {
			if (proMode) {
				/* Proceed to the next turn: */
				playerTurn = !playerTurn;
				resetState(STATE_REPLAY);
				return;
			} else {
				playerTurn = !playerTurn;
				resetState(STATE_REPLAY);
				return;
			}
		}
		boolean isShot = replayStream.read() == 1;
		if (isShot) {
			shotPending = true;
			int shotAngle = replayStream.read();
			shotAngle |= replayStream.read() << 8;
			shotAngle |= replayStream.read() << 16;
			shotAngle |= replayStream.read() << 24;
			Network.stats.record(8, 1);
			playBoard.shotPhase = shotAngle;
			playBoard.queuedBall = playBoard.nextBall;
			playBoard.targetX = playBoard.centerX;
			playBoard.targetY = playBoard.centerY;
			setupBoard(playBoard);
		}
	}

	/**
	 * Checks scores etc.
	 */
	public final void tallyScore() {
		if (roundEnded) {
			/* Save result... */
			if (!proMode) {
				if (GameBase.session.leftOwner == RatingClient.scores[0]) {
					if (playBoard.shotsFired > playBoard.ballsRemoved) {
						wins++;
						Storage.addWin(GameBase.session.selected, RatingClient.scores[0]);
					} else if (playBoard.shotsFired < playBoard.ballsRemoved) {
						losses++;
						Storage.addLoss(GameBase.session.selected, RatingClient.scores[0]);
					} else
						Storage.addDraw(GameBase.session.selected, RatingClient.scores[0]);
				} else if (GameBase.session.rightOwner == RatingClient.scores[0]) {
					if (playBoard.shotsFired > playBoard.ballsRemoved) {
						losses++;
						Storage.addLoss(GameBase.session.selected, RatingClient.scores[0]);
					} else if (playBoard.shotsFired < playBoard.ballsRemoved) {
						wins++;
						Storage.addWin(GameBase.session.selected, RatingClient.scores[0]);
					} else
						Storage.addDraw(GameBase.session.selected, RatingClient.scores[0]);
				}
			} else {
				if (GameBase.session.leftOwner == RatingClient.scores[0]) {
					if (playBoard.shotsFired > playBoard.ballsRemoved) {
						wins++;
						GameBase.session.outcome = 4;
					} else if (playBoard.shotsFired < playBoard.ballsRemoved) {
						losses++;
						GameBase.session.outcome = 5;
					} else
						GameBase.session.outcome = 6;
				} else if (GameBase.session.rightOwner == RatingClient.scores[0]) {
					if (playBoard.shotsFired > playBoard.ballsRemoved) {
						losses++;
						GameBase.session.outcome = 4;
					} else if (playBoard.shotsFired < playBoard.ballsRemoved) {
						wins++;
						GameBase.session.outcome = 5;
					} else
						GameBase.session.outcome = 6;
				}
			}
			return;
		}
		/* Check if there are any pending recordings: */
		if (!proMode) {
			byte[] pending = Storage.readPending();
			if (pending != null)
				handleRecord(pending);
		}
	}

	public static boolean isColorBall(byte ballType) {
		if (ballType > 0 && ballType <= 0x07)
			return true;
		return false;
	}

	public static boolean isSpecialBall(byte ballType) {
		if (ballType >= 0x8 && ballType <= 0xe)
			return true;
		return false;
	}

	public static boolean isBallType(byte ballType) {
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
		for (int i = 0; i < 9; ++i)
			for (int j = 0; j < 10; ++j)
				board.marks[i][j] = -1;
		for (int i = 0; i < 9; ++i)
			if (isBallType(board.balls[i][0]))
				board.marks[i][0] = 0;
		board.markGroups(false, false);
		// Remove stuck balls
		int stuckCount = 0;
		for (int i = 0; i < 9; ++i)
			for (int j = 0; j < 10; ++j)
				if (board.marks[i][j] == -1 && isBallType(board.balls[i][j])) {
					popBall(board, i, j, immediate);
					stuckCount++;
				}
		// Unlock:
		if ((currentState == STATE_PLAY || currentState == STATE_PLAY_ALT) && !RoomScreen.unlocked[4] && stuckCount >= 25) {
			RoomScreen.unlocked[4] = true;
			Villager v = new Villager(pos, pos_start, width, height, layer, (byte) 0x38, context, -1, -1);
			v.inventory.put(v.inventory.count++, new Byte((byte) 5));
			v.initSprite();
			context.actors.put(context.actors.count++, v);
		}
	}

	private void finishShot(Board board, boolean immediate) {
		if (board.shotsLeft <= 0) {
			board.shotsLeft = 5;
			boolean addResult = addRows(board, 1);
			if (!addResult) board.cleared = true;
			settleBoard(board, immediate);
		}
		if (proMode && board.shotsFired > (proMode ? proTable : basicTable)[board.moves][5] && board.ballsRemoved > (proMode ? proTable : basicTable)[board.moves][5]) {
			advanceLevel(board);
		}
	}

	/**
	 * Fast advance.
	 */
	private void settleLoop(Board board, boolean immediate) {
		boolean moved;
		do {
			moved = advanceFlight(board, true);
			refresh();
		} while (moved);
	}

	/**
	 * Steps the board in real time; returns <code>true</code> while it is still moving.
	 */
	private boolean settleBoardTimed(Board board, boolean immediate) {
		boolean moved = true;
		if (board.resumeTime == -1)
			board.resumeTime = Network.clock;
		while (Network.clock - board.resumeTime > 2L) {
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
		boolean moved = false;
		if (board.countTargets() > 0)
			moved = true;
		else if (board.shotPhase != -1) {
			moved = true;
			board.targetX += Geometry.mul(Geometry.sin(Geometry.mul(Geometry.offset(board.shotPhase), Geometry.FIXED_ONE)), Board.SCALE);
			board.targetY -= Geometry.mul(Geometry.cos(Geometry.mul(Geometry.offset(board.shotPhase), Geometry.FIXED_ONE)), Board.SCALE);
			// Check if ball is about to hit right or left edges
			if (board.targetX < Geometry.RADIUS) {
				board.targetX = (Geometry.RADIUS << 1) - board.targetX;
				board.shotPhase = 180 - board.shotPhase;
			} else if (board.targetX > board.boardWidth - Geometry.RADIUS) {
				board.targetX = (board.boardWidth - Geometry.RADIUS << 1) - board.targetX;
				board.shotPhase = 180 - board.shotPhase;
			}
			// Check if hit is nigh
			boolean insertTile = false;
			int bonusRow = -1;
			int bonusColLimit = -1;
			search: for (int i = 0; i < 9; ++i)
				for (int j = 0; j < 10; ++j) {
					if (board.balls[i][j] != 0) {
						// Select the closest pair of circles
						int circleAX = Geometry.RADIUS + Geometry.offset(i) + ((j % 2) == 1 ? Geometry.RADIUS : 0);
						int circleAY = Geometry.RADIUS + Geometry.mul(Geometry.offset(j), Geometry.ROW_SPACING);
						int circleBX = circleAX - board.targetX;
						int circleBY = circleAY - board.targetY;
						int dq = Geometry.mul(circleBX, circleBX) + Geometry.mul(circleBY, circleBY);
						if (dq < Geometry.HIT_DIST) {
							bonusRow = i;
							bonusColLimit = j;
							insertTile = true;
							break search;
						}
					}
				}
			if (board.targetY < Geometry.RADIUS) {
				insertTile = true;
			}
			if (insertTile) {
				// Find the nearest free position
				int bestDelta = Geometry.NO_DIST;
				int bestRow = -1;
				int bestCol = -1;
				for (int i = 0; i < 9; ++i)
					for (int j = 0; j < 10; ++j)
						if (board.balls[i][j] == 0) {
							// Select the closest pair of circles
							int circleAX = Geometry.RADIUS + Geometry.offset(i) + ((j % 2) == 1 ? Geometry.RADIUS : 0);
							int circleAY = Geometry.RADIUS + Geometry.mul(Geometry.offset(j), Geometry.ROW_SPACING);
							int circleBX = circleAX - board.targetX;
							int circleBY = circleAY - board.targetY;
							int dq = Geometry.mul(circleBX, circleBX) + Geometry.mul(circleBY, circleBY);
							if (dq <= Geometry.SNAP_DIST && (bestDelta == Geometry.NO_DIST || bestDelta > dq)) {
								bestDelta = dq;
								bestRow = i;
								bestCol = j;
							}
						}
				if (bestRow != -1 && bestCol != -1) {
					board.balls[bestRow][bestCol] = board.queuedBall;
					board.shotPhase = -1;
					// Mark the group connected to the new ball:
					for (int i = 0; i < 9; ++i)
						for (int j = 0; j < 10; ++j)
							board.marks[i][j] = -1;
					board.marks[bestRow][bestCol] = 0;
					board.markGroups(true, false);
					int groupSize = 0;
					for (int i = 0; i < 9; ++i)
						for (int j = 0; j < 10; ++j)
							if (board.marks[i][j] >= 0)
								groupSize++;
					// Pop groups of three or more:
					if (groupSize >= 3) {
						if ((currentState == STATE_PLAY || currentState == STATE_PLAY_ALT || (currentState == STATE_REPLAY && GameBase.session.turn == RatingClient.scores[0]) || currentState == STATE_RECORD) && GameBase.session.leftOwner == RatingClient.scores[0]) {
							Network.stats.record(7, 1);
						}
						if (!hintShown[1]) {
							hintShown[1] = true;
							showMessage(0x2c);
						}
						for (int i = 0; i < 9; ++i)
							for (int j = 0; j < 10; ++j)
								if (board.marks[i][j] >= 0)
									popBall(board, i, j, immediate);
					}
					// Unlock:
					if ((currentState == STATE_PLAY || currentState == STATE_PLAY_ALT) && !RoomScreen.unlocked[3] && groupSize >= 10) {
						RoomScreen.unlocked[3] = true;
						Villager v = new Villager(pos, pos_start, width, height, layer, (byte) 0x38, context, -1, -1);
						v.inventory.put(v.inventory.count++, new Byte((byte) 4));
						v.initSprite();
						context.actors.put(context.actors.count++, v);
					}
					settleBoard(board, immediate);
				} else {
					board.cleared = true;
					board.shotPhase = -1;
				}
				// Check if hit on special ball:
				if (bonusColLimit == -1 || bonusRow == -1)
					return moved;
				byte hitBall = board.balls[bonusRow][bonusColLimit];
				if (hitBall == 0xf) {
					if (currentState == STATE_PLAY || currentState == STATE_PLAY_ALT || (currentState == STATE_REPLAY && GameBase.session.turn == RatingClient.scores[0]) || currentState == STATE_RECORD) {
						if (GameBase.session.leftOwner == RatingClient.scores[0]) {
							Network.stats.record(6, 1);
						}
						if (!hintShown[2]) {
							hintShown[2] = true;
							showMessage(0x2d);
						}
					}
					for (int i = 0; i < 9; ++i)
						for (int j = 0; j < 10; ++j)
							board.marks[i][j] = -1;
					board.marks[bonusRow][bonusColLimit] = 0;
					board.markGroups(false, true);
					board.marks[bonusRow][bonusColLimit] = -1;
					for (int i = 0; i < 9; ++i)
						for (int j = 0; j < 10; ++j)
							if (board.marks[i][j] >= 0)
								popBall(board, i, j, immediate);
					popBall(board, bonusRow, bonusColLimit, immediate);
				} else if (hitBall == 0x11) {
					if (currentState == STATE_PLAY || currentState == STATE_PLAY_ALT || (currentState == STATE_REPLAY && GameBase.session.turn == RatingClient.scores[0]) || currentState == STATE_RECORD) {
						if (GameBase.session.leftOwner == RatingClient.scores[0]) {
							Network.stats.record(6, 1);
						}
						if (!hintShown[3]) {
							hintShown[3] = true;
							showMessage(0x2e);
						}
					}
					// Count bonus hits during play:
					if (currentState == STATE_PLAY || currentState == STATE_PLAY_ALT) {
						board.bonusCounter++;
						// Unlock reward on first hit:
						if (!RoomScreen.unlocked[5] && board.bonusCounter > 0) {
							RoomScreen.unlocked[5] = true;
							Villager v = new Villager(pos, pos_start, width, height, layer, (byte) 0x38, context, -1, -1);
							v.inventory.put(v.inventory.count++, new Byte((byte) 6));
							v.initSprite();
							context.actors.put(context.actors.count++, v);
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
									board.balls[i][j] = board.queuedBall;
					} else {
						// Randomly unmark balls until five remain:
						while (nBalls > 5) {
							// Select random position
							int r = 0;
							int c = 0;
							do {
								r = (Network.random.nextInt() >>> 1) % 9;
								c = (Network.random.nextInt() >>> 1) % 10;
							} while (board.marks[r][c] == 0);
							// Record this position:
							if (recording) {
								recordStream.write(r);
								recordStream.write(c);
							}
							// If we are replaying, use the recording!
							if (replaying) {
								r = replayStream.read();
								c = replayStream.read();
							}
							board.marks[r][c] = 0;
							nBalls--;
						}
						for (int i = 0; i < 9; ++i)
							for (int j = 0; j < 10; ++j)
								if (board.marks[i][j] == 1)
									board.balls[i][j] = board.queuedBall;
					}
					popBall(board, bonusRow, bonusColLimit, immediate);
				} else if (hitBall == 0x13) {
					if (currentState == STATE_PLAY || currentState == STATE_PLAY_ALT || (currentState == STATE_REPLAY && GameBase.session.turn == RatingClient.scores[0]) || currentState == STATE_RECORD) {
						if (GameBase.session.leftOwner == RatingClient.scores[0]) {
							Network.stats.record(6, 1);
						}
						if (!hintShown[4]) {
							hintShown[4] = true;
							showMessage(0x2f);
						}
					}
					for (int i = 0; i < 9; ++i)
						if (isBallType(board.balls[i][bonusColLimit]))
							popBall(board, i, bonusColLimit, immediate);
				} else
					return moved;
				settleBoard(board, immediate);
			}
		}
		return moved;
	}

	private void popBall(Board board, int i, int j, boolean immediate) {
		byte prevBallType = board.balls[i][j];
		if (!isBallType(prevBallType))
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

	private void addScore(Board board, int score) {
		if (currentState == STATE_PLAY || currentState == STATE_PLAY_ALT || (currentState == STATE_REPLAY && GameBase.session.turn == RatingClient.scores[0])) {
			if (GameBase.session.leftOwner == RatingClient.scores[0]) {
				board.shotsFired += score;
				if (GameBase.bestScore < board.shotsFired)
					GameBase.bestScore = board.shotsFired;
			} else if (GameBase.session.rightOwner == RatingClient.scores[0]) {
				board.ballsRemoved += score;
				if (GameBase.bestScore < board.ballsRemoved)
					GameBase.bestScore = board.ballsRemoved;
			}
		} else {
			if (GameBase.session.leftOwner != RatingClient.scores[0]) {
				board.shotsFired += score;
			} else if (GameBase.session.rightOwner != RatingClient.scores[0]) {
				board.ballsRemoved += score;
			}
		}
		leftScore = null;
		rightScore = null;
	}

	protected final void readState(DataInputStream dis) throws IOException {
		playBoard.loadState(dis);
		shotBoard.loadState(dis);
		saveBoard.loadState(dis);
		shotStage = dis.readByte();
		nextShotCursor = dis.readInt();
		for (int i = 0; i < hintShown.length; ++i)
			hintShown[i] = dis.readBoolean();
		super.setState(dis.readInt());
	}

	protected final void writeState(DataOutputStream dos) throws IOException {
		playBoard.saveState(dos);
		shotBoard.saveState(dos);
		saveBoard.saveState(dos);
		dos.writeByte(shotStage);
		dos.writeInt(nextShotCursor);
		for (int i = 0; i < hintShown.length; ++i)
			dos.writeBoolean(hintShown[i]);
		dos.writeInt(currentState);
	}
}
