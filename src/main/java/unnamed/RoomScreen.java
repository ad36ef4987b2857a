/*
 * Runs the main room scene of the pet game as a state machine keyed on super.state, which both
 * tick() and paint() branch on. State 4 is normal play, 2 shows queued messages, 1 is the new-cat
 * setup form, 3 and 5 poll resource loading, 7–9 and 11–13 queue mini-game assets before handing
 * control to farmView (10) or houseView (14), 15 shows cat stats and 6 lets the active actor run
 * its own menu. Form buttons report back through onAction with a mode number. The actor, item and
 * message lists, the flags and the slot arrays are shared by the update, paint and save code.
 * writeState and readState must stay exact mirrors, and loadAssets (through initGame) has to run
 * after a restore so the rebuilt actors get sprites.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class RoomScreen extends Widget {
	/**
	 * Static, so every RoomScreen shares the same six flags; they are saved and restored right
	 * after flagsSeen.
	 */
	public static boolean[] unlocked = {false, false, false, false, false, false};
	
	/**
	 * Percentage returned by Network.poll in isLoadDone and drawn as the progress bar by paintHud
	 * in the loading states; 100 means loading is finished.
	 */
	private int loadProgress = 0;
	
	// map elements
	public MapScroller map = null;
	/**
	 * Indexed [tileY][tileX] as 15 rows by 75 columns, the same size as the map passed to loadMap.
	 * The constructor fills in a default layout, and the whole grid is saved and restored cell by
	 * cell.
	 */
	public boolean[][] blocked = null;
	
	// actors	
	public Cat cat;
	/**
	 * Only set by readState when the shop save time is old enough, otherwise null; the update and
	 * paint calls check for null before touching it.
	 */
	public CatActor pet;
	
	// windows
	public byte upgradeLevel = -1;
	/**
	 * Shared message dialog built in loadAssets; state 2 fills it with the first queued message,
	 * and actor confirmations also tick and render it.
	 */
	public FormScreen	dialog;
	public TextBox	textBox;
	private Sprite	avatarSprite;
	private FormScreen	menuScreen;
	public Inventory inventory;
	/**
	 * Cat variant list; it, colorSwatches and the swatch colours only exist when
	 * Config.variantCount is -1 or above 1, and onAction mode 2 reads them under the same test.
	 */
	public ChoiceList choiceList;
	public SwatchStrip colorSwatches;
	private NameInput catNameInput;
	/**
	 * Tutorial on/off choice, created only when Config.noTutorial is false; onAction mode 2 reads
	 * selectedIndex 1 as tips off.
	 */
	public ChoiceList optionList;
	
	// status labels
	private FormScreen	statsScreen;
	/**
	 * These four gauges and daysLabel are created together the first time state 15 runs, and are
	 * refilled each time that state is entered.
	 */
	private Gauge	energyLabel,
					hungerLabel,
					happinessLabel,
					cleanlinessLabel;
	private TextBox	daysLabel;
	
	// sprites
	public Sprite cursorSprite;
	private Sprite cornerButtonSprite;
	
	// cursor
	public int cameraX = 0;
	public int cameraY = 0;
	/**
	 * Recomputed on every play tick: true while the cursor sits over the cat's tiles or the cat is
	 * lying. paint uses it to decide whether the carry soft key label is shown.
	 */
	public boolean cameraFollows = true;
	public boolean canMove = true;
	/**
	 * While true, paint draws activeActor under the cursor, and a # press in play drops it again.
	 */
	public boolean carrying = false;
	
	/**
	 * Only read and written by the save code.
	 */
	private boolean flagSaved = false;

	/**
	 * Per-direction accelerating step sizes for key scrolling. Left and up count down and right
	 * and down count up while the key is held; on release each resets to ±4. Right, for example,
	 * moves 5, 6, … 17 pixels on successive ticks and then stays at 16.
	 */
	private short leftStep = 4;
	private short rightStep = 4;
	private short upStep = 4;
	private short downStep = 4;
	
	// objects
	public ObjectList actors = new ObjectList((byte) 1, (byte) 5, 50);
	public Villager activeActor;
	/**
	 * FIFO queue of message codes. State 2 shows the entry at position 0 and onAction mode 1
	 * removes it; the queue is saved through writeMessages.
	 */
	private ObjectList messages = new ObjectList((byte) 1, (byte) 2, 20);
	/**
	 * Cleared on each play tick before actors update. In state 6 it is set to the focused choice's
	 * caption, and paintCaption draws it when it is non-null.
	 */
	public Label caption = null;
	/**
	 * The player's stock of Items, stored as id and count; itemCount sums the counts per id.
	 */
	public ObjectList items = new ObjectList((byte) 1, (byte) 5, 50);
	
	// event and message flags
	public boolean[] flagsSeen = new boolean[50];
	
	// mini game frames
	public BoardGame farmView = null;
	public BubbleGame houseView = null;
	
	// handlers
	public Villager actionTarget = null;

	// spawn points for actors
	public static final byte[][] spawnPoints = new byte[][] {
		{0, 9},
		{1, 5},
		{2, 10},
		{3, 1},
		{5, 4},
		{5, 9},
		{9, 7},
		{12, 0},
		{20, 4},
		{24, 9},
		{26, 6},
		{27, 10},
		{30, 4},
		{32, 7},
		{34, 0},
		{39, 9},
		{40, 1},
		{45, 8},
		{48, 2},
		{54, 5},
		{59, 4},
		{62, 9},
		{64, 1},
		{68, 6},
	};
	/**
	 * One flag per spawnPoints entry, saved after the desk and table flags.
	 */
	public boolean[] spawnDone = new boolean[spawnPoints.length];
	/**
	 * Each pair is {tileX, tileY}; onAction mode 7 matches a type-48 actor's position against
	 * these to clear the matching tableDone flag.
	 */
	public static final byte[][] tableSlots = new byte[][] {
		{3, 10},
		{6, 8},
		{5, 11},
		{28, 10},
	};
	/**
	 * Parallel to tableSlots and saved between the desk and spawn flags.
	 */
	public boolean[] tableDone = new boolean[tableSlots.length];

	/**
	 * Same {tileX, tileY} layout as tableSlots, used in onAction mode 7 for actors of any type
	 * other than 48.
	 */
	public static final byte[][] deskSlots = new byte[][] {
		{6, 11},
		{2, 8},
		{30, 10},
		{27, 8},
	};
	public boolean[] deskDone = new boolean[deskSlots.length];
	
	// restored data
	public int score	= 0;
	public int coins	= 0;
	/**
	 * -1 until the first play tick stamps Network.currentTime. It is saved, so the two-week survey
	 * check counts from the first visit across sessions.
	 */
	private long firstVisitTime = -1L;
	/**
	 * Network.currentTime of the last tick with touchMode 1; a touchMode 2 release less than 250
	 * later counts as a select in moveCamera.
	 */
	private long lastDragTime = 0L;
	
	private GameScreen gameHost;
	private boolean reminderShown = false;

	/**
	 * Builds the default room: the cat, the scrolling map, the blocked grid, the starting actor
	 * roster and both mini-game views. It also puts the camera next to the cat. readState replaces
	 * the roster when a save is loaded, and no sprites or images are loaded until loadAssets runs.
	 */
	public RoomScreen(int originX, int originY, int width, int height, byte spriteType, GameScreen gameHost) {
		super(0, 0, width, height, spriteType);
		
		this.gameHost = gameHost;
		
		// The cat has to exist before the camera position is derived from its tile at the end of
		// this constructor.
		cat = new Cat(0, 0, width, height, this.spriteType, this);
		map = new MapScroller(32, 0, 0, Config.screenWidth, Config.screenHeight, Config.mapBuffer);
		blocked = new boolean[15][75];
	
		for(int y = 0; y < 15; y++) {
			for(int x = 0; x < 75; x++) {
				// && binds tighter than ||, so rows 12 and 13 are blocked across the full width,
				// plus columns 11 to 17 of row 1.
				if(y > 11 && y < 14 || x >= 11 && x <= 17 && y == 1) {
					blocked[y][x] = true;
				} else {
					blocked[y][x] =false;
				}
			}
		}
		
		// The roster is built from an empty list; each put below takes the next key from nextIndex
		// and advances it.
		this.actors.clear();
		
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 3, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 1, this, -1, -1));
		// Lite builds leave out types 13, 33 and 22, so the roster order and size depend on
		// Config.lite.
		if(!Config.lite) actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 13, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 5, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 35, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 15, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 11, this, -1, -1));
		Villager villager = new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 40, this, -1, -1);
		actors.put(actors.nextIndex++, villager); 
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 6, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 10, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 61, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 19, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 49, this, -1, -1));
		if(!Config.lite) {
			actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 33, this, -1, -1));
			actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 22, this, -1, -1));
		}
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 4, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 23, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 62, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 21, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 20, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 24, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 7, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 8, this, -1, -1));
	
		villager = new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 25, this, -1, -1);
		// Item 80 is placed in the type-25 actor's inventory before the actor joins the list; type
		// 26 gets item 79 the same way below.
		villager.inventory.put(villager.inventory.nextIndex++, Item.create((byte) 80, this));
		actors.put(actors.nextIndex++, villager);
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 28, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 39, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 45, this, -1, -1));
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 9, this, -1, -1));
	
		villager = new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 26, this, -1, -1);
		villager.inventory.put(villager.inventory.nextIndex++, Item.create((byte) 79, this));
		actors.put(actors.nextIndex++, villager);
		actors.put(actors.nextIndex++, new Villager(this.x, this.y, this.width, this.height, this.spriteType, (byte) 44, this, -1, -1));
		
		// + binds tighter than <<, so this is (tileX + 1) * 32: with tileX 3 the camera x is 128,
		// one tile right of the cat. The y value is one tile above it.
		cameraX = cat.tileX + 1 << 5;
		cameraY = cat.tileY - 1 << 5;
		
		// Both mini-game views share the screen size and sprite type, and get this room as their
		// owner.
		houseView = new BubbleGame(0, 0, width, height, this.spriteType, this);
		farmView = new BoardGame(0, 0, width, height, this.spriteType, this);
	}

	/**
	 * Loads the tileset and the 75 by 15 room map, then sets up sprites for every actor, item, the
	 * cat and the pet if present. After that it creates the cursor, corner button and avatar
	 * sprites and builds the shared message dialog. It must run before paint or tick use any of
	 * these, and again after readState has swapped in new actors.
	 */
	public final void loadAssets() {
		Image image = (Image)Network.loadResource("tileset.png");
		map.loadMap("room.map", image, image, 75, 15);

		for(int i = 0; i < actors.size; i++) {
			((Villager)actors.toArray()[i]).initSprite();
		}
		
		for(int i = 0; i < items.size; i++) {
			((Item)(items.toArray()[i])).init();
		}
		
		cat.refresh();
		if(pet != null) {
			pet.initSprite();
		}
		cursorSprite = new Sprite("cursors.png", 8, 2);
		cornerButtonSprite = new Sprite("cursors.png", 8, 2);
		// Both sprites come from the same sheet; the corner button only differs in showing frame
		// 13.
		cornerButtonSprite.frame = 13;
		avatarSprite = new Sprite("avatar.bin");
		for(int i = actors.size; --i >= 0; ) {
			((Villager)actors.toArray()[i]).initSprite();
		}
		// The dialog is inset by 32 pixels on every side of the screen area.
		dialog = new FormScreen(this, Network.font, -1, super.x + 32, y + 32, width - 64, height - 64, spriteType);
		// The dialog's text box is created with the medal sprite from RatingClient.
		textBox = TextBox.attach(dialog, -1, RatingClient.medalSprite, 0);
	}

	/**
	 * Resets the scene for a fresh start. Clearing every flag, including 0 and 1, makes the intro
	 * message and the setup form run again on the next play tick.
	 */
	public final void resume() {
		super.resetTimer(-1);
		cat.reset();
		
		for(byte i = 0; i < flagsSeen.length; i++) {
			flagsSeen[i] = false;
		}
		cameraX = cat.tileX + 1 << 5;
		cameraY = cat.tileY - 1 << 5;

		// Centres the view on the camera: with a 240-pixel view and cameraX 128, scrollX becomes
		// 8.
		map.scrollX = cameraX - (map.viewWidth >> 1);
		map.scrollY = cameraY - (map.viewHeight >> 1);
		map.render();
		
		// The first call goes through loading state 3 and sets Network.flagSaved, so later calls
		// jump straight to play.
		if(Network.flagSaved) {
			setState(4);
		} else {
			setState(3);
			Network.flagSaved = true;
		}
		
		this.score = 0;
	}
	
	/**
	 * Re-centres the view on the cat without clearing flags, then picks either the loading or the
	 * play state in the same way as resume().
	 */
	public final void onShow() {
		super.resetTimer(-1);
		cameraX = cat.tileX + 1 << 5;
		cameraY = cat.tileY - 1 << 5;

		map.scrollX = cameraX - (map.viewWidth >> 1);
		map.scrollY = cameraY - (map.viewHeight >> 1);
		map.render();
		
		// One-shot event: after flag 10 and before flag 22, queue message 261 and point the camera
		// at the type-40 actor.
		if(flagsSeen[10] && !flagsSeen[22]) {
			flagsSeen[22] = true;
			this.addMessage(261);
			centerOnActor(findActor((byte) 40));
		}
		
		if(Network.flagSaved) {
			setState(4);
		} else {
			setState(3);
			Network.flagSaved = true;
		}
	}
	
	/**
	 * Rebuilds the resource list on every call (cat, pet when a pet slot is set, and the lite or
	 * full room image), then polls it. It switches to play as soon as progress reaches 100. State
	 * 5 relies on its own setState(6) coming after this switch.
	 */
	private boolean isLoadDone() {
		Network.reset();
		Network.add(cat.getResourcePath());
		if(this.cat.petSlot >= 0) {
			Network.add(pet.getResourcePath());
		}
		Network.add(Config.lite ? Hint.roomLiteImage : Hint.roomImage);
		loadProgress = Network.poll(true);
		if(loadProgress == 100) {
			setState(4);
		}
		if (loadProgress == 100) {
			return true;
		}
		return false;
	}
	
	/**
	 * Per-frame update; what it does depends on super.state. The shop tick at the end is skipped
	 * only by the early returns inside the play state.
	 */
	public final void tick() {
		updateBase();
		// A held fire key is promoted to a fire press only in play and actor-menu states.
		if (InputState.fireHeld && (super.state == 4 || super.state == 6)) {
			InputState.fire = true;
		}
		if(super.state == 4) {
			// On the first play tick after any state change, every sprite is paused and the game
			// is saved.
			if(entering) {
				stopAll();
				Midlet.save();
			}
			if (actionTarget != null) {
				actionTarget.update();
				return;
			}
			// first run
			if (firstVisitTime == -1L) {
				firstVisitTime = Network.currentTime;
			}
			// survey prompt after two weeks
			if (!reminderShown && Network.currentTime - firstVisitTime > 1209600000L) {
				reminderShown = true;
				Villager villager = new Villager(super.x, y, width, height, spriteType, (byte) 64, this, -1, -1);
				villager.initSprite();
				actors.put(actors.nextIndex++, villager);
			}
			// intro
			if (!flagsSeen[0]) {
				this.addMessage(0);
				flagsSeen[0] = true;
				setState(2);
				return;
			} 
			
			// Flag 1 is only set by onAction mode 3 when the setup form is confirmed, so until
			// then every play tick sends the cat walking and reopens the setup state.
			if (!flagsSeen[1]) {
				cat.setAction(Cat.WALK);
				setState(1);
			} else {
				// medal: cat kept for more than 60 days
				if (!RatingClient.isMedalSet(0)) {
					long timeElapsed;
					// Uses the recorded end time when one exists, otherwise the current time, so
					// the same rule also serves the stats screen's day count.
					if (cat.endTime > 0L) {
						timeElapsed = cat.endTime - cat.startTime;
					} else {
						timeElapsed = Network.currentTime - cat.startTime;
					}
					if (timeElapsed > 5184000000L) {
						RatingClient.setMedalBit(0, true);
						this.addMessage(246);
					}
				}
				// medal: fed and clean cat
				if (!RatingClient.isMedalSet(1) && cat.food > 50 && cat.cleanliness > 50) {
					RatingClient.setMedalBit(1, true);
					this.addMessage(247);
				} 
				// medal: happiness above 100
				if (!RatingClient.isMedalSet(4) && cat.happiness > 100) {
					RatingClient.setMedalBit(4, true);
					this.addMessage(250);
				}
				// medal: more than a week since the last visit
				if (!RatingClient.isMedalSet(6) && 
					Network.currentTime - cat.lastVisit > 604800000L &&
					upgradeLevel == 4) {
					RatingClient.setMedalBit(6, true);
					this.addMessage(252);
				}				
				
				// # while carrying drops the carried actor, puts a carried cat back to idle and
				// re-enables movement, instead of leaving the room.
				if (carrying && InputState.hashHeld) {
					InputState.consume();
					activeActor = null;
					carrying = false;
					canMove = true;
					if(cat.action == Cat.CARRIED) {
						cat.setAction(Cat.IDLE);
					}
					cat.lastDragTime = 0L;
				}
				// While the cat sleeps only the cat and pet update; the camera, cursor and other
				// actors stay frozen.
				if(cat.asleep) {
					cat.update();
					if(pet != null) {
						pet.update();
					}
				} else {
					// tap on the corner button
					if (Config.touchEnabled && InputState.touchMode == 2 &&
						InputState.touchX > Config.screenWidth - cursorSprite.frameWidth(0) &&
						InputState.touchX < Config.screenWidth &&
						InputState.touchY > Config.screenHeight - cursorSprite.frameWidth(0) &&
						InputState.touchY < Config.screenHeight) {
						InputState.hashHeld = true;
						InputState.touchMode = 0;
					}
					// goto world map
					if(InputState.hashHeld) {
						InputState.consume();
						gameHost.setState(GameScreen.MAIN_MENU);
						if (Config.musicOn) Network.sound.play(17, -1);
					} else {
						// Follows when the cursor lies within x from tileX*32 to (tileX+2)*32 and
						// y from (tileY-1)*32 to (tileY+1)*32; with the cat at tile (3, 5) that is
						// x 96..160 and y 128..192.
						this.cameraFollows = cameraX >= cat.tileX << 5 && cameraX <= cat.tileX + 2 << 5 &&
												cameraY <= cat.tileY + 1 << 5 && cameraY >= cat.tileY - 1 << 5 || cat.action == Cat.LIE;
						this.moveCamera(false);
						// Clearing the caption and cursor frame before the actor updates means a
						// caption from an earlier tick does not linger unless it is set again
						// during this one.
						caption = null;
						cursorSprite.frame = 0;
						// process actors
						Villager actor;
						// Walks from the last actor down. It returns as soon as an update sets
						// actionTarget, which also skips the cat and pet for this tick.
						for(int i = actors.size; --i >= 0; ) {
							actor = (Villager)actors.toArray()[i];
							actor.update();
							if (this.actionTarget != null) {
								return;
							}
						}
						cat.update();
						if(pet != null) {
							pet.update();
						}
						// Messages queued during this tick switch the screen to the dialog state
						// after all updates have run.
						if (messages.size > 0) {
							setState(2);
						}
					}
				}
			}
			updateBase();
		} else if (super.state == 2) {
			// On entering the dialog state the first queued code chooses the text and the avatar
			// frame. The OK button on the right reports action 1 to onAction. Medal codes set
			// frame -1, which paint treats as no avatar, and codes in no list keep whatever frame
			// was set before.
			if (entering) {
				this.stopAll();
				if (messages.size > 0) {
					short code = messages.toShortArray()[0];
					dialog.setRight(Hint.okText, 1);
					dialog.setLeft(-1, -1);
					textBox.setText(Network.text(code).toString());
					dialog.layout();
					if (code == 2 || code == 4 || code == 6 || code == 7 || code == 10 ||
						code == 11 || code == 15 || code == 261 || code == 262 || code == 263)
						this.avatarSprite.frame = 0;
					else if(code == 12 || code == 13 || code == 14 || code == 39 ||
							code == 40 || code == 241 || code == 256 || code == 257 ||
							code == 258 || code == 259 || code == 260)
						this.avatarSprite.frame = 1;
					else if (code == 0 || code == 1 || code == 3 || code == 5 ||
							code == 8 || code == 9 || code == 38 || code == 41 ||
							code == 42)
						this.avatarSprite.frame = 2;
					else if (code == 246 || code == 247 || code == 248 || code == 249 ||
							code == 250 || code == 251 || code == 252 || code == 253)
							this.avatarSprite.frame = -1;
				}
			}
			// moveCamera(true) keeps scrolling towards the camera target, and the dialog only
			// takes input once the map has stopped moving. A camera jump such as centerOnActor
			// therefore finishes scrolling before the message can be dismissed.
			int x = map.scrollX, y = map.scrollY;
			this.moveCamera(true);
			if(x == map.scrollX && y == map.scrollY) {
				dialog.tick();
			}
		} else if (super.state == 18) {
			// Fire opens the configured link and exits when openUrl reports success. Otherwise the
			// active actor is removed and play resumes. # returns to play and leaves the actor in
			// place.
			if(InputState.fire) {
				if (Midlet.openUrl(Hint.linkUrl)) {
					Midlet.exit();
				}
				removeActor(activeActor);
				InputState.consume();
				setState(4);
			} else if (InputState.hashHeld) {
				InputState.consume();
				setState(4);
			}
		} else if (super.state == 15) {
			// The stats form is built on first use; OK reports action 1, which dequeues a message
			// if any and returns to play.
			if(statsScreen == null) {
				statsScreen = new FormScreen(this, Network.font, Network.stringBase + 125, super.x + 32, y + 32, width - 64, height - 64, spriteType);
				statsScreen.setLeft(Hint.okText, 1);
				energyLabel = Gauge.create(statsScreen, -1, null, -1, 0);
				hungerLabel = Gauge.create(statsScreen, -1, null, -1, 0);
				happinessLabel = Gauge.create(statsScreen, -1, null, -1, 0);
				cleanlinessLabel = Gauge.create(statsScreen, -1, null, -1, 0);
				daysLabel = TextBox.attach(statsScreen, -1, 1);
			}
			if(entering) {
				statsScreen.setName(cat.name);
				// Energy is 125 minus 50 points per million of stats 0 and 1 combined, clamped to
				// 0..100: a combined 1,000,000 gives 75.
				byte percent = (byte)(125 - (cat.stats.values[0] + cat.stats.values[1]) * 50 / 1000000);
				if (percent < 0) {
					percent = 0;
				} else if (percent > 100) {
					percent = 100;
				}
				Label label = new Label("", Network.font);
				label.append(Network.text(119));
				label.append(new Label(" " + percent + "%", Network.font));
				energyLabel.setText(label.toString());
				energyLabel.setValue(percent);
				
				// Hunger is stat 12 as a share of 1,000,000: 500,000 gives 50.
				percent = (byte)(cat.stats.values[12] * 100 / 1000000);
				if (percent < 0) {
					percent = 0;
				} else if (percent > 100) {
					percent = 100;
				}
				label = new Label("", Network.font);
				label.append(Network.text(120));
				label.append(new Label(" " + percent + "%", Network.font));
				hungerLabel.setText(label.toString());
				hungerLabel.setValue(percent);
				// Happiness scales stat 7 by the stat-13 percentage: stat 13 at 800,000 gives 80,
				// and stat 7 at 100 then gives 100*80/100 = 80.
				percent = (byte)(cat.stats.values[7] * (cat.stats.values[13] * 100 / 1000000) / 100);
				if (percent < 0) {
					percent = 0;
				} else if (percent > 100) {
					percent = 100;
				}
				label = new Label("", Network.font);
				label.append(Network.text(121));
				label.append(new Label(" " + percent + "%", Network.font));
				happinessLabel.setText(label.toString());
				happinessLabel.setValue(percent);
				
				// Cleanliness is 100 minus 50 points per million of stats 5 and 14 combined: a
				// combined 400,000 gives 80.
				percent = (byte)(100 - (cat.stats.values[5] + cat.stats.values[14]) * 50 / 1000000);
				if (percent < 0) {
					percent = 0;
				} else if (percent > 100) {
					percent = 100;
				}
				label = new Label("", Network.font);
				label.append(Network.text(122));
				label.append(new Label(" " + percent + "%", Network.font));
				
				cleanlinessLabel.setText(label.toString());
				cleanlinessLabel.setValue(percent);

				label = new Label("", Network.font);
				label.append(Network.text(123));
				long timeElapsed;
				if (cat.endTime > 0L) {
					timeElapsed = cat.endTime - cat.startTime;
				} else {
					timeElapsed = Network.currentTime - cat.startTime;
				}
				// Whole days by integer division: 172,800,000 elapsed gives 2.
				label.append(new Label(" " + timeElapsed / 86400000L + " ", Network.font));
				label.append(Network.text(124));
				daysLabel.setText(label.toString());
			}
			statsScreen.tick();
		} else if (super.state == 16 ||
				super.state == 17) {
			// nothing to update
		} else if (super.state == 6) {
			// The active actor reads input itself; paint draws its menu, options or choices.
			activeActor.handleInput();
		} else if (super.state == 7) {
			// States 7, 8 and 9 each run for a single tick: they queue the cat, pet and first
			// mini-game assets, start loading, then resume, start, or start an online farm game
			// and hand over to state 10.
			Network.reset();
			Network.add(cat.getResourcePath());
			if(this.cat.petSlot >= 0) {
				Network.add(pet.getResourcePath());
			}
			Network.add(Hint.minigame1Image);
			Network.start(true);
			farmView.resumeGame();
			setState(10);
		} else if (super.state == 8) {
			Network.reset();
			Network.add(cat.getResourcePath());
			if(this.cat.petSlot >= 0) {
				Network.add(pet.getResourcePath());
			}
			Network.add(Hint.minigame1Image);
			Network.start(true);
			farmView.startNewGame();
			setState(10);
		} else if (super.state == 9) {
			Network.reset();
			Network.add(cat.getResourcePath());
			if(this.cat.petSlot >= 0) {
				Network.add(pet.getResourcePath());
			}
			Network.add(Hint.minigame1Image);
			Network.start(true);
			farmView.startOnlineGame();
			setState(10);
		} else if (super.state == 11) {
			// States 11, 12 and 13 do the same for the second mini-game image and the house game,
			// then move to state 14.
			Network.reset();
			Network.add(cat.getResourcePath());
			if(this.cat.petSlot >= 0) {
				Network.add(pet.getResourcePath());
			}
			Network.add(Hint.minigame2Image);
			Network.start(true);
			houseView.resumeGame();
			setState(14);
		} else if (super.state == 12) {
			Network.reset();
			Network.add(cat.getResourcePath());
			if(this.cat.petSlot >= 0) {
				Network.add(pet.getResourcePath());
			}
			Network.add(Hint.minigame2Image);
			Network.start(true);
			houseView.startNewGame();
			setState(14);
		} else if (super.state == 13) {
			Network.reset();
			Network.add(cat.getResourcePath());
			if(this.cat.petSlot >= 0) {
				Network.add(pet.getResourcePath());
			}
			Network.add(Hint.minigame2Image);
			Network.start(true);
			houseView.startOnlineGame();
			setState(14);
		} else if(super.state == 10) {
			farmView.tick();
			// When a mini-game finishes, the room goes through loading state 3, which reloads the
			// room assets before returning to play.
			if(farmView.finished) {
				setState(3);
			}
		} else if(super.state == 14) {
			houseView.tick();
			if(houseView.finished) {
				setState(3);
			}
		} else if (super.state == 1) {
			// The setup form is built once; its OK reports action 3. It previews the cat sprite,
			// offers variants with colour swatches when allowed, a name field defaulting to "cat",
			// and the tutorial choice.
			if(menuScreen == null) {
				menuScreen = new FormScreen(this, Network.font, Network.stringBase + 125, super.x + 32, y + 32, width - 64, height - 64, spriteType);
				menuScreen.setLeft(Hint.okText, 3);
				
				inventory = Inventory.create(menuScreen, cat.sprite, cat.sprite.frameWidth(0), cat.sprite.frameHeight(0));
				inventory.setPos(cat.sprite.frameWidth(0) >> 1, cat.sprite.frameHeight(0));
				inventory.setFlag(Inventory.ANIMATED, true);
				
				if(Config.variantCount == -1 || Config.variantCount > 1) {
					TextBox.attach(menuScreen, Network.stringBase + 127, null, 0);
					// With variantCount -1 every variant name is offered, otherwise the first
					// variantCount. The swatch colour arrays are indexed in parallel with the
					// names.
					String[] options = new String[Config.variantCount == -1 ? Cat.variantNames.length : Config.variantCount];
					int[] outerColors = new int[options.length];
					int[] innerColors = new int[options.length];
					for(int i = 0; i < options.length; i++) {
						options[i] = Cat.variantNames[i];
						outerColors[i] = Hint.swatchOuterColors[i];
						innerColors[i] = Hint.swatchInnerColors[i];
					}
					this.choiceList = ChoiceList.create(menuScreen, null, options, 0, 2);
					
					colorSwatches = new SwatchStrip(menuScreen, null);
					menuScreen.add(colorSwatches);
					colorSwatches.outerColors = outerColors;
					colorSwatches.innerColors = innerColors;
					colorSwatches.index = 0;
				}
				catNameInput = NameInput.create(menuScreen, Network.stringBase + 34, Network.stringBase + 34, -1, 100, 15, (byte) 0);
				catNameInput.setText("cat");
				if(!Config.noTutorial) {
					this.optionList = ChoiceList.create(menuScreen, Network.stringBase + 20, new int[] {Network.stringBase + 21, Network.stringBase + 22}, 0, 2);
				}
			}
			menuScreen.tick();
		} else if (super.state == 3) {
			// isLoadDone has already moved to play by the time it returns true.
			if(isLoadDone()) {
				Network.flagSaved = true;
			}
		} else if (super.state == 5) {
			// State 5 overrides the play state chosen by isLoadDone and opens the actor menu
			// instead.
			if(isLoadDone()) {
				Network.flagSaved = true;
				setState(6);
			}
		}
		// The shop is ticked at the end of every pass through tick that did not return early.
		if(!Network.shop.started) {
			Network.shop.tick();
		}
	}
	
	/**
	 * Moves the cursor from touch and key input, clamps it to the map, and scrolls the view
	 * towards it. With forced true, input is skipped and only the clamp and recentring run, which
	 * the dialog state uses to finish a camera jump. map.tick() runs on every call either way.
	 */
	private void moveCamera(boolean forced) {
		short deltaX = 0, deltaY = 0;

		if(!forced) {
			if (Config.touchEnabled) {
				// A touchMode-3 drag scrolls the map by the negated drag offset, then zeroes the
				// offset so it is not applied again next tick; this is skipped while the cat eats.
				if (InputState.touchMode == 3 && InputState.tapHistory.active &&
					cat.action != Cat.EATING) {
					map.scroll(-InputState.tapHistory.end.x, -InputState.tapHistory.end.y);
					InputState.tapHistory.end.x = 0;
					InputState.tapHistory.end.y = 0;
				}
				if (InputState.touchMode == 1) {
					lastDragTime = Network.currentTime;
				}
				// a short tap selects
				if (InputState.touchMode == 2) {
					// A release less than 250 after the last drag tick becomes a fire press.
					// touchMode is zeroed so the release is handled only once.
					if (Network.currentTime - lastDragTime < 250L) {
						InputState.fire = true;
					}
					InputState.touchMode = 0;
				}
				
				// Any touch still active moves the cursor to the touched point in map coordinates,
				// clamped to 0..2368 and 0..448.
				if (InputState.touchMode != 0) {
					if(map.scrollX + InputState.touchX <= 0) {
						cameraX = 0;
					} else if(map.scrollX + InputState.touchX >= 2368) {
						cameraX = 2368;
					} else {
						cameraX = map.scrollX + InputState.touchX;
					}
					
					if(map.scrollY + InputState.touchY <= 0) {
						cameraY = 0;
					} else if(map.scrollY + InputState.touchY >= 448) {
						cameraY = 448;
					} else {
						cameraY = map.scrollY + InputState.touchY;
					}
				}
			}
			
			// Holding left makes leftStep more negative each tick until it passes -16, after which
			// the step stays at -16; releasing resets it to -4.
			if(InputState.leftHeld) {
				if (leftStep < -16) {
					deltaX = -16;
				} else {
					deltaX = leftStep = (short) (leftStep - 1);
				}
			} else {
				leftStep = -4;
			}
			if(InputState.rightHeld) {
				if (rightStep > 16) {
					deltaX = 16;
				} else {
					deltaX = rightStep = (short) (rightStep + 1);
				}
			} else {
				rightStep = 4;
			}
			if(InputState.upHeld) {
				if (upStep < -16) {
					deltaY = -16;
				} else {
					deltaY = upStep = (short) (upStep - 1);
				}
			} else {
				upStep = -4;
			}
			if(InputState.downHeld) {
				if (downStep > 16) {
					deltaY = 16;
				} else {
					deltaY = downStep = (short) (downStep + 1);
				}
			} else {
				downStep = 4;
			}
		}
		if(deltaX != 0 || deltaY != 0 || forced) {
			// The clamp is applied after adding the step: cameraX 2360 plus a step of 16 becomes
			// 2368, not 2376.
			if(cameraX + deltaX < 0) {
				cameraX = 0;
			} else if(cameraX + deltaX >= 2368) {
				cameraX = 2368;
			} else {
				cameraX += deltaX;
			}

			if(cameraY + deltaY < 0) {
				cameraY = 0;
			} else if(cameraY + deltaY >= 448) {
				cameraY = 448;
			} else {
				cameraY += deltaY;
			}
			// set scroll target
			int targetX = 0, targetY = 0;
			// The target is the offset from the current scroll to a scroll that centres the
			// camera: cameraX 500, scrollX 300 and a 240-pixel view give 500 - 300 - 120 = 80.
			// When the camera is already centred the target stays 0.
			if(cameraX - map.scrollX > map.viewWidth >> 1) {
				targetX = cameraX - map.scrollX - (map.viewWidth >> 1);
			} else if(cameraX - map.scrollX < map.viewWidth >> 1) {
				targetX = cameraX - map.scrollX - (map.viewWidth >> 1);
			}
			
			if(cameraY - map.scrollY > map.viewHeight >> 1) {
				targetY = cameraY - map.scrollY - (map.viewHeight >> 1);
			} else if(cameraY - map.scrollY < map.viewHeight >> 1) {
				targetY = cameraY - map.scrollY - (map.viewHeight >> 1);
			}
			
			// The map is not scrolled while the cat is eating or carried, although the cursor
			// position above is still updated.
			if (cat.action != Cat.EATING && cat.action != Cat.CARRIED) {
				map.scroll(targetX, targetY);
			}
		}
		map.tick();
	}
	
	/**
	 * Searches from the end of the list, so it returns the most recently added actor of that type,
	 * or null when there is none.
	 */
	public final Villager findActor(byte type) {
		Villager actor;
		for(int i = actors.size; --i >= 0; ) {
			actor = (Villager)actors.toArray()[i];
			if(actor.type == type) {
				return actor;
			}
		}
		return null;
	}
	
	/**
	 * Positions the camera from the actor's bounds plus 16 pixels per unit of that type's Hint
	 * width and height.
	 */
	public final void centerOnActor(Villager target) {
		this.cameraX = target.boundLeft + (Hint.widths.getInt(target.type) << 4);
		this.cameraY = target.boundBottom + (Hint.heights.getInt(target.type) << 4); 
	}
	
	/**
	 * Removes every actor of the given type. The array is fetched again on each pass, and walking
	 * downward means a removal only shifts entries that have already been checked.
	 */
	public final void removeType(byte type) {
		Villager actor;
		for(int i = actors.size; --i >= 0; ) {
			actor = (Villager)actors.toArray()[i];
			if(actor.type == type) {
				actors.removeAt(actors.indexOf(actor));
			}
		}
	}
	
	/**
	 * Removes only the first match found from the end, by identity rather than by type.
	 */
	public final void removeActor(Villager target) {
		Villager actor;
		for(int i = actors.size; --i >= 0; ) {
			actor = (Villager)actors.toArray()[i];
			if(actor == target) {
				actors.removeAt(actors.indexOf(actor));
				return;
			}
		}
	}
	
	/**
	 * Totals the count field of every stock item with the given id; a missing id gives 0.
	 */
	public final byte itemCount(byte type) {
		byte count = 0;
		Item item;
		for(byte i = (byte)items.size; --i >= 0; ) {
			item = (Item)items.toArray()[i];
			if(item.id == type) {
				count += item.count;
			}
		}
		return count;
	}
	
	/**
	 * Restores the room in exactly the order writeState writes it. Version 2 and later add the
	 * mini-game scores, and version 0 stored only 30 event flags. The actor, item and message
	 * lists are replaced, so loadAssets must run afterwards. The last step decides whether the pet
	 * exists and queues one-shot notices.
	 */
	public final void readState(DataInputStream reader, byte version) throws IOException {
		farmView.visited = reader.readBoolean();
		farmView.locked = reader.readBoolean();
		houseView.visited = reader.readBoolean();
		houseView.locked = reader.readBoolean();
		// Older saves leave both mini-games' scores and coins at their current values.
		if (version >= 2) {
			farmView.score = reader.readInt();
			farmView.coins = reader.readInt();
			houseView.score = reader.readInt();
			houseView.coins = reader.readInt();
		}
		cameraX = reader.readInt();
		cameraY = reader.readInt();
		score = reader.readInt();
		coins = reader.readInt();
		flagSaved = reader.readBoolean();
		reminderShown = reader.readBoolean();
		firstVisitTime = reader.readLong();
		for (byte i = 0; i < deskDone.length; i++) {
			deskDone[i] = reader.readBoolean();
		}
		for (byte i = 0; i < tableDone.length; i++) {
			tableDone[i] = reader.readBoolean();
		}
		for (byte i = 0; i < spawnDone.length; i++) {
			spawnDone[i] = reader.readBoolean();
		}
		upgradeLevel = reader.readByte();
		
		actors.clear();
		byte count;
		Villager villager;
		int size = reader.readInt();
		for(int i = 0; i < size; i++) {
			// The key is reserved before the fields are read, so actors keep their saved order.
			int index = actors.nextIndex++;
			byte type = reader.readByte();
			short tileX = reader.readShort();
			short tileY = reader.readShort();
			// Type 54 is always placed at tile (27, 13), and types 27, 52 and 31 are pinned to row
			// 13, whatever the save says.
			if(type == 54) {
				tileX = 27;
				tileY = 13;
			}
			if ((type == 27 || type == 52 || type == 31) && tileY != 13) {
				tileY = 13;
			}
			villager = new Villager(super.x, y, width, height, spriteType, type, this, tileX, tileY);

			villager.lifetime = reader.readByte();
			// The inventory size byte is read for every actor, even for the types whose inventory
			// is not stored, because writeState always writes it.
			count = reader.readByte();
			// Types 29, 47, 48, 55 and 56 store one raw byte and types 2 and 14 one long, each
			// only when the count is positive. Types 51, 54, 7 and 8 store nothing. Every other
			// type stores count pairs of item id and count.
			if(type == 29 || type == 47 || type == 48 || type == 55 || type == 56) {
				if(count > 0) {
					villager.inventory.put(villager.inventory.nextIndex++, new Byte(reader.readByte()));
				}
			} else if(type == 2 || type == 14) {
				if(count > 0) {
					villager.inventory.put(villager.inventory.nextIndex++, new Long(reader.readLong()));
				}
			} else if(type == 51 || type == 54 || type == 7 || type == 8) {
				// no stored inventory
			} else {
				for(byte j = 0; j < count; j++) {
					Item item = Item.create(reader.readByte(), this);
					item.count = reader.readByte();
					villager.inventory.put(villager.inventory.nextIndex++, item);
				}
			}
			// A type-60 actor saved with lifetime -1 comes back with lifetime 3.
			if(type == 60 && villager.lifetime == -1) {
				villager.lifetime = 3;
			}
			actors.put(index, villager);
		}
		
		items.clear();
		Item item;
		size = reader.readInt();
		for(byte i = 0; i < size; i++) {
			item = Item.create(reader.readByte(), this);
			item.count = reader.readByte();
			
			items.put(items.nextIndex++, item);
		}
		
		for(byte i = 0; i < flagsSeen.length; i++) {
			// A version-0 save holds only the first 30 flags, so the rest start false. Versions 1
			// and up read all fifty.
			if (version == 0) {
				if (i < 30) {
					flagsSeen[i] = reader.readBoolean();
				} else {
					flagsSeen[i] = false;
				}
			} else if (version > 0) {
				flagsSeen[i] = reader.readBoolean();
			}
		}
		
		for (byte i = 0; i < unlocked.length; i++) {
			unlocked[i] = reader.readBoolean();
		}
		
		readMessages(reader);
		for(int i = 0; i < blocked.length; i++) {
			for(int j = 0; j < blocked[i].length; j++) {
				blocked[i][j] = reader.readBoolean();
			}
		}
		
		cat.readState(reader, false);
		
		// The pet is created only when the shop has a recorded save time older than 345,600,000 in
		// Network.currentTime units. Otherwise it is cleared, so the pet state is never taken from
		// the save itself.
		if(Network.shop.lastSaveTime != -1L && 
				Network.currentTime - Network.shop.lastSaveTime > 345600000L) {
			
			// unlock pet
			pet = new CatActor(super.x, y, this.width, this.height, spriteType, this);
			// pet message alert
			if(!flagsSeen[25]) {
				flagsSeen[25] = true;
				this.addMessage(38);
			}
			if(!flagsSeen[28]) {
				flagsSeen[28] = true;
				this.addMessage(41);
			}
		} else {
			pet = null;
		}
		
		// Message 280 is queued on the first restore of any save that lacks flag 30.
		if (!flagsSeen[30]) {
			this.addMessage(280);
			flagsSeen[30] = true;
		}
	}
	
	/**
	 * Always writes the newest layout (mini-game scores and all fifty flags), which readState
	 * reads back field for field; any change here has to be matched there.
	 */
	public final void writeState(DataOutputStream writer) throws IOException {
		writer.writeBoolean(farmView.visited);
		writer.writeBoolean(farmView.locked);
		writer.writeBoolean(houseView.visited);
		writer.writeBoolean(houseView.locked);
		writer.writeInt(farmView.score);
		writer.writeInt(farmView.coins);
		writer.writeInt(houseView.score);
		writer.writeInt(houseView.coins);
		
		writer.writeInt(cameraX);
		writer.writeInt(cameraY);
		writer.writeInt(score);
		writer.writeInt(coins);
		writer.writeBoolean(flagSaved);
		writer.writeBoolean(reminderShown);
		writer.writeLong(firstVisitTime);
		
		for (byte i = 0; i < deskDone.length; i++) {
			writer.writeBoolean(deskDone[i]);
		}
		for (byte i = 0; i < tableDone.length; i++) {
			writer.writeBoolean(tableDone[i]);
		}		
		for (byte i = 0; i < spawnDone.length; i++) {
			writer.writeBoolean(spawnDone[i]);
		}
		writer.writeByte(upgradeLevel);
		
		Villager villager;
		writer.writeInt(actors.size);
		for(int i = 0; i < actors.size; i++) {
			villager = (Villager)actors.toArray()[i];
			
			writer.writeByte(villager.type);
			writer.writeShort(villager.tileX);
			writer.writeShort(villager.tileY);
			writer.writeByte(villager.lifetime);
			// Written for every actor, even the types whose inventory is skipped below, because
			// readState always reads one size byte.
			writer.writeByte(villager.inventory.size);
			// Only the first inventory entry is written for the single-value types, and only when
			// one exists, matching readState.
			if(villager.type == 29 || villager.type == 47 || villager.type == 48 ||
					villager.type == 55 || villager.type == 56) {
				if(villager.inventory.size > 0) {
					writer.writeByte(((Byte)villager.inventory.toArray()[0]).byteValue());
				}
			} else if(villager.type == 2 || villager.type == 14) {
				if(villager.inventory.size > 0) {
					writer.writeLong(((Long)villager.inventory.toArray()[0]).longValue());
				}
			} else if(villager.type == 51 || villager.type == 54 ||
					villager.type == 7 || villager.type == 8) {
				// no stored inventory
			} else {
				for(byte j = 0; j < villager.inventory.size; j++) {
					Item item = (Item)villager.inventory.toArray()[j];
					
					writer.writeByte(item.id);
					writer.writeByte(item.count);
				}
			}
		}
		
		writer.writeInt(items.size);
		for(int i = 0; i < items.size; i++) {
			Item item = (Item)items.toArray()[i];
			writer.writeByte(item.id);
			writer.writeByte(item.count);
		}
		
		for(byte i = 0; i < flagsSeen.length; i++) {
			writer.writeBoolean(flagsSeen[i]);
		}
		
		for (byte i = 0; i < unlocked.length; i++) {
			writer.writeBoolean(unlocked[i]);
		}
		
		writeMessages(writer);
		for(int i = 0; i < blocked.length; i++) {
			for(int j = 0; j < blocked[i].length; j++) {
				writer.writeBoolean(blocked[i][j]);
			}
		}
		
		cat.writeState(writer, false);
	}
	
	/**
	 * Appends to the message queue; codes above 1000 throw instead of being queued.
	 */
	public final void addMessage(int code) {
		if(code > 1000) {
			throw new RuntimeException("Invalid msg index.");
		}
		messages.put(messages.nextIndex++, code);
	}
	
	/**
	 * Replaces the queue with a count followed by that many short codes.
	 */
	private void readMessages(DataInputStream reader) throws IOException {
		messages.clear();
		short code;
		int size = reader.readInt();
		for(int i = 0; i < size; i++) {
			code = reader.readShort();
			messages.put(messages.nextIndex++, code);
		}
	}
	
	/**
	 * Writes the queue size, then each code as a short in queue order.
	 */
	private void writeMessages(DataOutputStream writer) throws IOException {
		writer.writeInt(messages.size);
		for(int i = 0; i < messages.size; i++) {
			writer.writeShort(messages.toShortArray()[i]);
		}
	}
	
	/**
	 * Draws the current state. Screen positions are map positions minus map.scrollX and
	 * map.scrollY. The input hint is drawn last in every state except the entering frame.
	 */
	public final void paint(Graphics graphics) {
		// the screens of a new state are built by its first tick
		if(entering) return;
		if(super.state == 4) {
			this.paintWorld(graphics);
			this.paintCaption(graphics);
			// While carrying, the actor is drawn just below and right of the cursor and the cursor
			// switches to frame 15. The soft key label 269 appears only while the camera follows
			// an idle cat.
			if (carrying) {
				activeActor.sprite.x = this.cameraX - map.scrollX - 38 + 32;
				activeActor.sprite.y = this.cameraY - map.scrollY + 20;
				activeActor.sprite.draw(graphics);
				if(cameraFollows && cat.action == Cat.IDLE) {
					GameScreen.drawSoftKeys(graphics, Network.stringBase + 269, 12);
				} else {
					GameScreen.drawSoftKeys(graphics, -1, 12);
				}
				cursorSprite.frame = 15;
				cursorSprite.x = this.cameraX - map.scrollX + 32;
				cursorSprite.y = this.cameraY - map.scrollY;
				cursorSprite.draw(graphics);
			} else if(!cat.asleep && actionTarget == null) {
				cornerButtonSprite.x = Config.screenWidth - cursorSprite.frameWidth(0);
				cornerButtonSprite.y = Config.screenHeight - cursorSprite.frameWidth(0);
				cornerButtonSprite.draw(graphics);
				cursorSprite.x = this.cameraX - map.scrollX;
				cursorSprite.y = this.cameraY - map.scrollY;
				cursorSprite.draw(graphics);
			}
		} else if(super.state == 2) {
			this.paintWorld(graphics);
			dialog.render(graphics);
			
			if(avatarSprite.frame != -1) {
				// The avatar sits a quarter of its width left of the dialog and three quarters of
				// its height below the dialog's top.
				avatarSprite.x = dialog.getX() - avatarSprite.frameWidth(avatarSprite.frame) / 4;
				avatarSprite.y = dialog.getY() + avatarSprite.frameHeight(avatarSprite.frame) * 3 / 4;
				avatarSprite.draw(graphics);
			}
		} else if(super.state == 16) {
			this.paintWorld(graphics);
			((Widget) null).render(graphics);
			GameScreen.drawSoftKeys(graphics, 7, 6);
		} else if (super.state == 17) {
			this.paintWorld(graphics);
		} else if (super.state == 18) {
			this.paintWorld(graphics);
			// Subtraction binds tighter than >>, so the panel top is (screenHeight - lines*16) /
			// 2: a 320-pixel screen with 5 lines gives 120.
			GameScreen.fillPanel(graphics, (short) (Config.screenHeight - (Network.text(268).lineCount() << 4) >> 1));
			GameScreen.drawSoftKeys(graphics, 9, 10);
		} else if (super.state == 15) {
			this.paintWorld(graphics);
			
			statsScreen.render(graphics);
		} else if (super.state == 6) {
			this.paintWorld(graphics);
			Villager target = activeActor;
			// The active actor shows its menu if it has one, otherwise its options, otherwise its
			// placement choices.
			if (target.menu != null) {
				target.menu.render(graphics);
			} else if (target.options.size > 0) {
				if (target.awaitingConfirm) {
					// The confirmation dialog is ticked from paint here, so its animation advances
					// once per paint call.
					target.world.dialog.tick();
					target.world.dialog.render(graphics);
				} else if (!target.confirming) {
					Button button;
					(button = (Button)target.options.toArray()[target.selected]).tick();
					button.render(graphics);
					
					// -1 means no soft key label. Key 31 appears for buttons with nothing left to
					// give and always for items 90 to 94. Items 70, 71 and 72 at count 0 get
					// stringBase+16 when any of the other two actors among types 41 to 43 is
					// present, and 31 otherwise.
					int key = -1;
					if (button.item.id == 30) {
						if (button.count == 0) key = 31;
					} else if (button.item.id == 90 || 
							button.item.id == 91 ||
							button.item.id == 92 ||
							button.item.id == 93 ||
							button.item.id == 94) {
						key = 31;
					} else if (button.item.id == 70) {
						if (button.count == 0) {
							if (target.world.findActor((byte) 42) != null ||
								target.world.findActor((byte) 43) != null) {
								key = Network.stringBase + 16;
							} else {
								key = 31;
							}
						}
					} else if (button.item.id == 71) {
						if (button.count == 0) {
							if (target.world.findActor((byte) 41) != null ||
								target.world.findActor((byte) 43) != null) {
								key = Network.stringBase + 16;
							} else {
								key = 31;
							}
						}
					} else if (button.item.id == 72) {
						if (button.count == 0) {
							if (target.world.findActor((byte) 41) != null ||
								target.world.findActor((byte) 42) != null) {
								key = Network.stringBase + 16;
							} else {
								key = 31;
							}
						}
					} else if (button.count == 0 && button.item.productId > 0) {
						key = 31;
					} else if (target.type == 24) {
						boolean lacksItem = true;
						for (byte i = 0; i < target.inventory.size; i++) {
							if (((Item)target.inventory.toArray()[i]).isKind(button.item.id)) {
								lacksItem = false;
								break;
							}
						}
						if (button.item.id != 10 && button.count <= 0) {
							key = 31;
						} else if (lacksItem) {
							key = Network.stringBase + 17;
						} else {
							key = Network.stringBase + 16;
						}
					}
					GameScreen.drawSoftKeys(graphics, key, 8);
				}
			} else if (target.choices.size > 0) {
				Button effect;
				for (byte i = 0; i < target.choices.size; i++) {
					(effect = (Button)target.choices.toArray()[i]).render(graphics);
					// A touch release inside a cursor-sized square at a choice selects it and
					// fires, and touchMode is cleared so only one choice reacts.
					if (Config.touchEnabled && InputState.touchMode == 2 && 
						InputState.touchX > effect.x - target.world.map.scrollX && 
						InputState.touchX < effect.x - target.world.map.scrollX + target.world.cursorSprite.frameWidth(0) &&
						InputState.touchY > effect.y - target.world.map.scrollY &&
						InputState.touchY < effect.y - target.world.map.scrollY + target.world.cursorSprite.frameWidth(0)) {
						target.cursor = i;
						InputState.fire = true;
						InputState.touchMode = 0;
					}
				}
				// The camera and cursor snap to the centre of the focused choice, 16 pixels in
				// from its corner.
				effect = (Button)target.choices.toArray()[target.cursor];
				target.world.cameraX = effect.x + 16;
				target.world.cameraY = effect.y + 16;
				
				target.world.cursorSprite.x = target.world.cameraX - target.world.map.scrollX;
				target.world.cursorSprite.y = target.world.cameraY - target.world.map.scrollY;
				target.world.cursorSprite.frame = 0;
				target.world.cursorSprite.draw(graphics);
				Label label;
				// Text 50 is drawn under the cursor when the actor is sold out.
				if (target.soldOut) {
					(label = Network.text(50)).draw(graphics, target.world.cursorSprite.x - (label.width(0) >> 1), target.world.cursorSprite.y, Graphics.HCENTER);
				}

				target.world.caption = effect.caption;
				target.world.paintCaption(graphics);
				GameScreen.drawSoftKeys(graphics, -1, 6);
			}
		} else if (super.state == 1) {
			// The setup screen draws the map and every visible actor in list order, whatever its
			// layer, then the form.
			map.draw(graphics);
			Villager actor;
			for(int i = 0; i < actors.size; i++) {
				actor = (Villager)actors.toArray()[i];
				if(actor.boundRight >= map.scrollX && actor.boundLeft <= map.scrollX + Config.screenWidth &&
						actor.boundBottom >= map.scrollY && actor.boundTop <= map.scrollY + Config.screenHeight) {
					actor.paint(graphics);
				}
			}
			menuScreen.render(graphics);
		} else if (super.state == 7 ||
				super.state == 8 ||
				super.state == 9 ||
				super.state == 11 ||
				super.state == 12 ||
				super.state == 13 ||
				super.state == 3 ||
				super.state == 5) {
			// draw loading screen
			paintHud(graphics, loadProgress);
		} else if (super.state == 10) {
			farmView.paint(graphics);
		} else if (super.state == 14) {
			houseView.paint(graphics);
		}
		InputState.drawHint(graphics);
	}

	/**
	 * Draws the loading screen: a header strip, a background fill, a footer strip, a centred label
	 * box with text 126, and a progress bar whose width is progress percent of the screen width.
	 */
	public final void paintHud(Graphics g, int progress) {
		Network.sprites[spriteType].frame = 10;
		Network.sprites[spriteType].transform = 0;
		Network.sprites[spriteType].y = 0;
		int frameWidth = Network.sprites[spriteType].frameWidth(10);

		// draw panel
		int barCount = width / frameWidth + 1;
		for (int i = 0; i < barCount - 1; i++) {
			Network.sprites[spriteType].x = super.x + frameWidth * i;
			Network.sprites[spriteType].draw(g);
		}
		Network.sprites[spriteType].x = super.x + width - frameWidth;
		Network.sprites[spriteType].draw(g);

		// draw canvas
		g.setColor(Hint.backgroundColors[spriteType]);
		int frameHeight = Network.sprites[spriteType].frameHeight(10);
		g.fillRect(super.x, y + frameHeight, width, height - frameHeight);

		int footerHeight = Network.sprites[0].frameHeight(21);
		int footerWidth =  Network.sprites[0].frameWidth(21);

		Network.sprites[0].frame = 21;
		Network.sprites[0].transform = 0;
		Network.sprites[0].y = Config.screenHeight - footerHeight;

		// The footer count is rounded up so a partial tile is counted; the last tile is again
		// right-aligned.
		int footerCount = Config.screenWidth / footerWidth;
		if (Config.screenWidth % footerWidth != 0) {
			footerCount++;
		}
		for(int i = 0; i < footerCount - 1; i++) {
			Network.sprites[0].x = i * footerWidth;
			Network.sprites[0].draw(g);
		}
		Network.sprites[0].x = Config.screenWidth - footerWidth;
		Network.sprites[0].draw(g);

		Label text =  Network.text(126);
		int borderWidth =   Network.sprites[spriteType].frameWidth(31);
		int sliceWidth =    Network.sprites[spriteType].frameWidth(32);
		int sliceHeight =   Network.sprites[spriteType].frameHeight(32);
		// The label box is as wide as the text plus both end caps; the middle is filled with
		// frame-32 slices, the last slice is right-aligned, and the closing cap is frame 31 drawn
		// with transform 2.
		int barWidth = text.width(0) + (Network.sprites[spriteType].frameWidth(31) << 1);
		int gapWidth = barWidth - (borderWidth << 1);
		int sliceCount = gapWidth / sliceWidth + 1;
		// Subtraction binds tighter than >>, so the box is centred horizontally and sits halfway
		// down the screen above the footer.
		int barX = Config.screenWidth - barWidth >> 1;
		int barY = Config.screenHeight - footerHeight >> 1;

		Network.sprites[spriteType].frame = 31;
		Network.sprites[spriteType].transform = 0;
		Network.sprites[spriteType].x = barX;
		Network.sprites[spriteType].y = barY;
		Network.sprites[spriteType].draw(g);
		Network.sprites[spriteType].frame = 32;
		Network.sprites[spriteType].x += borderWidth;
		for(int i = 0; i < sliceCount - 1; i++) {
			Network.sprites[spriteType].draw(g);
			Network.sprites[spriteType].x += sliceWidth;
		}
		Network.sprites[spriteType].x = barX + barWidth - borderWidth - sliceWidth;
		Network.sprites[spriteType].draw(g);
		Network.sprites[spriteType].frame = 31;
		Network.sprites[spriteType].transform = 2;
		Network.sprites[spriteType].x = barX + barWidth - 1;
		Network.sprites[spriteType].draw(g);

		text.draw(g, barX + borderWidth, barY + (sliceHeight - text.textHeight(0, 0) >> 1), 0, 0, 1);

		// draw progress bar
		g.setColor(15227656);
		// The bar is 5 pixels high and placed inside the footer; at progress 50 on a 240-pixel
		// screen it is 120 pixels wide.
		g.fillRect(0, Config.screenHeight - 5 - (footerHeight - 5 >> 1), Config.screenWidth * progress / 100, 5);
	}

	/**
	 * Draws the current caption, if any, above the bottom margin.
	 */
	public final void paintCaption(Graphics g) {
		if(this.caption != null) {
			short x = (short)(Config.screenWidth - caption.width(0) >> 1);
			short y = (short)(Config.screenHeight - caption.height() - Config.bottomMargin);
			caption.draw(g, x, y, Graphics.HCENTER);
		}
	}
	
	/**
	 * Draws the room in layers. Actor types 36, 50 and 55 go first, then the rest of the
	 * background actors. The types 27, 31, 54, 52 and 37 are placed behind or in front of the cat
	 * by comparing tileY with the cat's row. Actors on layers 1 and 2 go on top, followed by any
	 * pending confirmation dialog.
	 */
	private void paintWorld(Graphics g) {
		map.draw(g);

		// A visiting cat is drawn before every actor.
		if(cat.action == Cat.VISIT) {
			cat.paint(g);
		} 
		Villager actor;
		for(int i = 0; i < actors.size; i++) {
			actor = (Villager)actors.toArray()[i];
			if(actor.boundRight >= map.scrollX && actor.boundLeft <= map.scrollX + Config.screenWidth &&
					actor.boundBottom >= map.scrollY && actor.boundTop <= map.scrollY + Config.screenHeight &&
					(actor.type == 36 || actor.type == 50 || actor.type == 55)) {
				actor.paint(g);
			}
		}
		for(int i = 0; i < actors.size; i++) {
			actor = (Villager)actors.toArray()[i];
			// Type 54 skips the on-screen test and is considered even when it is out of view.
			if((actor.boundRight >= map.scrollX && actor.boundLeft <= map.scrollX + Config.screenWidth &&
					actor.boundBottom >= map.scrollY && actor.boundTop <= map.scrollY + Config.screenHeight ||
					actor.type == 54) && actor.layer != 1 && actor.layer != 2 &&
					actor.type != 36 && actor.type != 50 && actor.type != 55 && actor.type != 27 &&
					actor.type != 31 && actor.type != 54 && actor.type != 52 && actor.type != 37) {
				actor.paint(g);
			}
		}
		for(int i = 0; i < actors.size; i++) {
			actor = (Villager)actors.toArray()[i];
			if((actor.boundRight >= map.scrollX && actor.boundLeft <= map.scrollX + Config.screenWidth &&
					actor.boundBottom >= map.scrollY && actor.boundTop <= map.scrollY + Config.screenHeight ||
					actor.type == 54) && actor.layer != 1 && actor.layer != 2 &&
					(actor.type == 27 || actor.type == 31 || actor.type == 54 || actor.type == 52 || actor.type == 37)) {
				actor.paint(g);
			}
		}
		// The pet is drawn behind the cat when it is on a higher row or the cat is lying or
		// waiting, and in front otherwise; the two conditions are complementary.
		if(pet != null && 
				(pet.cellY < cat.tileY || cat.action == Cat.LIE || cat.action == Cat.WAIT)) {
			pet.paint(g);
		}
		// objects behind the cat
		for(int i = 0; i < actors.size; i++) {
			actor = (Villager)actors.toArray()[i];
			if((actor.boundRight >= map.scrollX && actor.boundLeft <= map.scrollX + Config.screenWidth &&
					actor.boundBottom >= map.scrollY && actor.boundTop <= map.scrollY + Config.screenHeight ||
					actor.type == 54) &&
					(actor.type == 27 || actor.type == 31 || actor.type == 54 || actor.type == 52 || actor.type == 37) &&
					actor.tileY <= cat.tileY) {
				actor.paint(g);
			}
		}
		if(cat.action != Cat.VISIT) {
			cat.paint(g);
		}
		// objects in front of the cat
		for(int i = 0; i < actors.size; i++) {
			actor = (Villager)actors.toArray()[i];
			if((actor.boundRight >= map.scrollX && actor.boundLeft <= map.scrollX + Config.screenWidth &&
					actor.boundBottom >= map.scrollY && actor.boundTop <= map.scrollY + Config.screenHeight ||
					actor.type == 54) &&
					(actor.type == 27 || actor.type == 31 || actor.type == 54 || actor.type == 52 || actor.type == 37) &&
					actor.tileY > cat.tileY) {
				actor.paint(g);
			}
		}
		// Lying, playing, waiting or sleeping cats are drawn again after the front objects so they
		// stay on top of them.
		if(cat.action == Cat.LIE ||
				cat.action == Cat.PLAY ||
				cat.action == Cat.WAIT ||
				cat.action == Cat.SLEEP) {
			cat.paint(g);
		}
		
		if(pet != null && 
				pet.cellY >= cat.tileY && cat.action != Cat.LIE && cat.action != Cat.WAIT) {
			pet.paint(g);
		}
		
		// top layers
		for(int i = 0; i < actors.size; i++) {
			actor = (Villager)actors.toArray()[i];
			if(actor.boundRight >= map.scrollX && actor.boundLeft <= map.scrollX + Config.screenWidth &&
					actor.boundBottom >= map.scrollY && actor.boundTop <= map.scrollY + Config.screenHeight &&
					(actor.layer == 1 || actor.layer == 2)) {
				actor.paint(g);
			}
		}
		
		if(this.actionTarget != null) {
			if(actionTarget.awaitingConfirm) {
				actionTarget.world.dialog.tick();
				dialog.render(g);
			}
		}
	}
	
	/**
	 * Handles form actions by mode. Mode 1 dismisses a message, 2 and 3 apply the setup form, 5
	 * and 6 handle giving an item, 7, 9 and 11 complete shop purchases, and the remaining modes
	 * close an actor's confirmation. Purchases only apply when the shop confirms the product;
	 * otherwise the shop shows its error and the state is left unchanged.
	 */
	protected final void onAction(Object target, int mode) {
		if(mode == 1) {
			if(messages.size > 0) {
				// Dequeues the shown message, forwards its code to the loading screen, and
				// vibrates for 500 for code 19 before returning to play.
				short code = messages.toShortArray()[0];
				messages.removeAt(0);
				Network.loadingScreen.addMessage(code);
				if(code == 19) {
					Midlet.vibrate(500);
				}
			}
			setState(4);
			resumeAll();
		} else if(mode == 2) {
			// Applies the tutorial and variant choices, then clears the cat sprite and reloads the
			// cat, pet and room resources so the preview shows the new variant.
			if(!Config.noTutorial) {
				cat.tipsOff = optionList.selectedIndex == 1;
			}
			if(Config.variantCount == -1 || Config.variantCount > 1) {
				cat.catVariant = (byte)choiceList.selectedIndex;
				colorSwatches.index = choiceList.selectedIndex;
			}
			cat.sprite = null;
			inventory.setTarget(null);
			// reload the cat assets
			Network.reset();
			Network.add(cat.getResourcePath());
			if(this.cat.petSlot >= 0) {
				Network.add(pet.getResourcePath());
			}
			Network.add(Config.lite ? Hint.roomLiteImage : Hint.roomImage);
			Network.start(true);
			
			cat.refresh();
			inventory.setTarget(this.cat.sprite);
			inventory.setFlag(Inventory.ANIMATED, true);
		} else if(mode == 3) {
			// The cat is female when the random int is even. Odd values, including negative ones
			// where % gives -1, make it male.
			if(Network.random.nextInt() % 2 == 0) {
				cat.isFemale = true;
			} else {
				cat.isFemale = false;
			}
			// set cat name
			cat.name = catNameInput.text.toString();
			cat.setAction(Cat.IDLE);
			// The first confirmation queues message 1 and shows it; later ones go straight to
			// play.
			if (!flagsSeen[1]) {
				addMessage(1);
				flagsSeen[1] = true;
				setState(2);
			} else {
				setState(4);
			}
		} else if(mode == 4) {
			Villager actor = activeActor;
			actor.confirming = false;
			actor.awaitingConfirm = false;
			
			actionTarget = null;
		} else if(mode == 5) {
			Villager actor = activeActor;
			Button button = (Button)actor.options.toArray()[actor.selected];
			// For each stock item matching the button, any items of the same kind are first taken
			// out of the actor's inventory. Items 10 and 30 are not used up. Item 30 gives the
			// actor a fresh copy, while any other item puts the same stock Item object into the
			// actor's inventory, so it stays in both lists until its count drops to zero.
			for(byte i = (byte)(items.size - 1); i >= 0; i--) {
				Item item = (Item)items.toArray()[i];
				if(item.id == button.item.id) {
					// remove the same kind from the actor's inventory
					for (byte j = (byte)(actor.inventory.size - 1); j >= 0; j--) {
						Item held = (Item)actor.inventory.toArray()[j];
						if (held.isKind(item.id)) {
							actor.inventory.removeAt(actor.inventory.indexOf(held));
						}
					}
					if (item.id != 10 && item.id != 30) {
						item.count--;
					}
					
					if (item.id == 30) {
						actor.inventory.put(actor.inventory.nextIndex++, Item.create((byte) 30, this));
					} else {
						actor.inventory.put(actor.inventory.nextIndex++, item);
					}
					if (item.count <= 0) {
						items.removeAt(items.indexOf(item));
					}
					
					// After giving, the camera returns to the actor's home tile and its options
					// and choices are cleared.
					cameraX = actor.homeX;
					cameraY = actor.homeY;
					actor.confirming = false;
					actor.awaitingConfirm = false;
					actionTarget = null;
					actor.options.clear();
					actor.choices.clear();
					setState(4);
				}
			}
		} else if(mode == 6) {
			Villager actor = activeActor;
			Button button = (Button)actor.options.toArray()[actor.selected];
			for(byte i = (byte)(items.size - 1); i >= 0; i--) {
				Item item = (Item)items.toArray()[i];
				if(item.id == button.item.id) {
					actor.confirming = false;
					actor.awaitingConfirm = false;
					actionTarget = null;
					// Closes the confirmation and rebuilds the options at the current cursor, once
					// for each matching stock item.
					actor.setupOptions(actor.cursor);
				}
			}
		} else if(mode == 7) {
			// The purchase is checked against item 81's product id. On success the table or desk
			// slot at the actor's tile is marked free again, the actor is removed, and the game is
			// saved.
			short productId = Item.create((byte) 81, this).productId;
			if (Network.shop.matchesPurchase(productId)) {
				Villager actor = activeActor;
				if (actor.type == 48) {
					for (byte i = 0; i < tableSlots.length; i++) {
						if (tableSlots[i][0] == actor.tileX && tableSlots[i][1] == actor.tileY) {
							tableDone[i] = false;
						}
					}
				} else {
					for (byte i = 0; i < deskSlots.length; i++) {
						if (deskSlots[i][0] == actor.tileX && deskSlots[i][1] == actor.tileY) {
							deskDone[i] = false;
						}
					}
				}
				removeActor(actor);
				Midlet.save();
				actor.confirming = false;
				actor.awaitingConfirm = false;
				actionTarget = null;
				resumeAll();
				setState(4);
			} else {
				Network.shop.showError();
			}
		} else if(mode == 8) {
			Villager actor = activeActor;
			actor.confirming = false;
			actor.awaitingConfirm = false;
			actionTarget = null;
			
			resumeAll();
			setState(4);
		} else if(mode == 9) {
			// On a confirmed purchase, two of item 79 go to stock, the target's inventory becomes
			// a single item 79, and a type-44 actor is added if none exists.
			Item item = Item.create((byte) 79, this);
			if (Network.shop.matchesPurchase(item.productId)) {
				item = Item.create((byte) 79, this);
				item.count = 2;
				items.put(items.nextIndex++, item);
				actionTarget.inventory.clear();
				actionTarget.inventory.put(actionTarget.inventory.nextIndex++, Item.create((byte) 79, this));
				
				if (this.findActor((byte) 44) == null) {
					Villager actor = new Villager(super.x, y, width, height, spriteType, (byte) 44, this, -1, -1);
					actor.initSprite();
					actors.put(actors.nextIndex++, actor);
				}
				
				Midlet.save();
				actionTarget.confirming = false;
				actionTarget.awaitingConfirm = false;
				actionTarget = null;
				resumeAll();
			} else {
				Network.shop.showError();
			}
		} else if(mode == 10) {
			actionTarget.confirming = false;
			actionTarget.awaitingConfirm = false;
			actionTarget = null;
			resumeAll();
		} else if(mode == 11) {
			// On a confirmed purchase, the target holds only item 80 and every type-34 actor is
			// removed before saving.
			Item item = Item.create((byte) 80, this);
			if (Network.shop.matchesPurchase(item.productId)) {
				actionTarget.inventory.clear();
				actionTarget.inventory.put(actionTarget.inventory.nextIndex++, item);
				
				removeType((byte) 34);
				
				Midlet.save();
				actionTarget.confirming = false;
				actionTarget.awaitingConfirm = false;
				actionTarget = null;
			} else {
				Network.shop.showError();
			}
		} else if(mode == 12) {
			Villager actor = activeActor;
			actor.confirming = false;
			actor.awaitingConfirm = false;
			actionTarget = null;
		} else if(mode == 13 || mode == 14) {
			// launch user survey
			if(mode == 13) {
				removeActor(this.findActor((byte) 64));
				Midlet.openUrl("http://survey.example/survey/public/survey.php?name=SURVEY_NAME" + Config.surveyId);
			}
			Villager actor = activeActor;
			actor.awaitingConfirm = false;
			actionTarget = null;
			setState(4);
			resumeAll();
		}
	}
	
	/**
	 * Pauses the cat, pet and every actor sprite; play uses it on entry and the dialog state uses
	 * it when a message opens.
	 */
	public final void stopAll() {
		cat.sprite.pause();
		if(pet != null) {
			pet.sprite.pause();
		}
		for(int i = 0; i < actors.size; i++) {
			((Villager)actors.toArray()[i]).sprite.pause();
		}
	}
	
	/**
	 * Undoes stopAll; the cat sprite is checked for null because onAction mode 2 clears it while
	 * reloading.
	 */
	private void resumeAll() {
		if(cat.sprite != null) {
			cat.sprite.resume();
		}
		if(pet != null) {
			pet.sprite.resume();
		}
		for(int i = 0; i < actors.size; i++) {
			((Villager)actors.toArray()[i]).sprite.resume();
		}
	}
	
	/**
	 * Only resets the base timer.
	 */
	public final void restart() {
		super.resetTimer(-1);
	}

	/**
	 * Called after readState: queues and starts loading the pet's resources when a pet exists,
	 * then runs loadAssets for the restored actors and items.
	 */
	public final void initGame() {
		// readState has replaced the actors, items and pet: load their assets again
		if(pet != null) {
			Network.add(pet.getResourcePath());
			Network.start(false);
		}
		loadAssets();
	}
}
