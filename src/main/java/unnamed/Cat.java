/*
 * Simulates the pet cat: each update first advances its needs from the wall-clock time since the
 * last change, then runs the state machine of its current action (walking, jumping, timed
 * activities or the idle decision), then moves the camera with it and recomputes the 0..100
 * display values. Positions are fixed-point, 3200 units to a 32-pixel cell, so one unit is a
 * hundredth of a pixel. Paths come from a breadth-first search from the goal into a static
 * distance table, and walking follows that table one cell at a time. readState and writeState
 * share one layout whose profile part comes first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The player's cat. It walks the room on the tile grid of RoomScreen.blocked
 * (true = walkable), jumps onto furniture, uses the room objects and has
 * needs that change with wall-clock time, also while the game is closed.
 * The cat stands on cell (tileX, tileY) and covers tileX..tileX+1 and
 * tileY-1..tileY.
 */
public final class Cat extends Widget {
	// actions
	public static final byte IDLE = 0;
	public static final byte STAND = 1;
	public static final byte WALK = 2;
	public static final byte SIT = 3;
	public static final byte LIE = 4;
	public static final byte SLEEP = 5;
	public static final byte EATING = 6;
	public static final byte PICKING = 7;
	public static final byte SPENDING = 8;
	public static final byte PLAY = 9;
	public static final byte WAIT = 10;
	public static final byte VISIT = 11;
	public static final byte CARRIED = 12;
	public static final byte TALK = 13;
	public static final byte PICK_UP = 14;
	public static final byte PLAY_DOG = 15;
	public static final byte PLAY_RABBIT = 16;
	public static final byte BATH = 17;
	public static final byte BATH_END = 18;
	public static final byte WET = 19;
	public static final byte WET_2 = 20;
	public static final byte FLY = 21;
	public static final byte FLY_2 = 22;
	public static final byte FLY_3 = 23;
	public static final byte FLY_4 = 24;
	public static final byte SHEAR = 25;
	public static final byte SHEAR_2 = 26;
	public static final byte SHEAR_3 = 27;
	public static final byte SHEAR_4 = 28;
	public static final byte SHEAR_5 = 29;
	public static final byte SHEAR_6 = 30;
	public static final byte SHEAR_7 = 31;
	public static final byte SHEAR_8 = 32;
	public static final byte SHEAR_9 = 33;
	// the pet kitten is alarmed while the cat is in the bath
	public static final byte alertState = BATH;

	// sprite animation of each action (cat.bin)
	private static final byte[] animations = {
		0, 0, 1, 3, 4, 5, 21, 22, 23, 11, 24, 25, 15, 9, 14, 12, 13,
		16, 17, 18, 19, 6, 7, 8, 10, 1, 20, 20, 20, 20, 20, 20, 20, 20,
	};
	/**
	 * Used in place of the walk animation when goTo decides to run.
	 */
	private static final byte RUN_ANIMATION = 2;

	// names of the colour variants (cat_NN.act)
	public static final String[] variantNames = {"Ginger", "Grey", "Black", "White"};

	// indexes of stats.values; all 0..1000000 except MOOD (0..100)
	static final int FATIGUE = 0;
	static final int STRAIN = 1;
	static final int BLADDER = 2;
	static final int DIRT = 5;
	static final int MOOD = 7;
	static final int SATIETY = 12;
	static final int HEALTH = 13;
	static final int FUR = 14;
	/**
	 * Scale of the needs: for example FULL / 5 is 200000, a fifth of the range.
	 */
	static final int FULL = 1000000;

	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;

	public String name = "cat";
	public boolean isFemale = false;
	public byte catVariant = 0;
	public boolean tipsOff = false;
	public byte petSlot = -1;

	public long startTime = 0L;
	public long endTime = 0L;
	public long lastVisit = 0L;
	public long lastDragTime = 0L;

	/**
	 * Fifteen values, of which only the indexes above are read or changed here.
	 */
	public final CatStats stats = new CatStats(15);
	public int food = 0;
	public int cleanliness = 0;
	public int happiness = 0;
	public int mood = 0;
	public boolean bonusActive = false;
	public boolean asleep = false;

	public byte action = -1;
	public Sprite sprite;

	public int tileX = 36;
	public int tileY = 13;
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Holds the sprite transform directly: walk sets 2 when moving left and 0 otherwise, and paint
	 * passes it on.
	 */
	private int facing = 0;

	private RoomScreen room;
	private long actionStart = 0L;
	private long lastUpdate = 0L;
	private long lastNeeds = 0L;
	private long lastMess = 0L;
	private long bonusUntil = 0L;
	private long idleUntil = 0L;

	// walking: goal cell, what to do on arrival, the object used
	private int goalX = -1;
	private int goalY = -1;
	private byte nextAction = IDLE;
	private Villager usedObject;
	private boolean running = false;
	private boolean arrived = true;
	private int stepX = 0;
	private int stepY = 0;
	private int jumpRow = -1;
	private int landRow = -1;
	private Label nameLabel;

	/**
	 * Indexed [row][column] over 15 rows and 75 columns; the queue holds row * 75 + column. Both
	 * are static, so all cats share them and each findPath overwrites them.
	 */
	private static final short[][] distance = new short[15][75];
	private static final short[] queue = new short[15 * 75];

	public Cat(int x, int y, int width, int height, byte spriteType, RoomScreen room) {
		super(x, y, width, height, spriteType);
		this.room = room;
		reset();
	}

	public final void reset() {
		startTime = Network.currentTime;
		endTime = 0L;
		lastVisit = Network.currentTime;
		lastNeeds = Network.currentTime;
		lastMess = Network.currentTime;
		happiness = 0;
		bonusUntil = 0L;
		isFemale = false;
		tipsOff = false;
		catVariant = 0;
		name = "cat";
		stats.values[FATIGUE] = FULL / 5;
		stats.values[STRAIN] = 0;
		stats.values[BLADDER] = FULL / 5;
		stats.values[DIRT] = FULL / 10;
		stats.values[MOOD] = 70;
		stats.values[SATIETY] = FULL * 7 / 10;
		stats.values[HEALTH] = FULL;
		stats.values[FUR] = FULL / 10;
		tileX = 36;
		tileY = 13;
		offsetX = 0;
		offsetY = 0;
		goalX = -1;
		usedObject = null;
		// Clearing the action first keeps setAction(IDLE) from being skipped by its same-action
		// check.
		action = -1;
		setAction(IDLE);
		updateValues();
	}

	public final String getResourcePath() {
		StringBuffer path = new StringBuffer();
		path.append("cat.bin/cat.png");
		// A variantCount of -1 or above 1 adds the variant file: variant 3 gives
		// "cat.bin/cat.png/cat_03.act".
		if (Config.variantCount != -1 && Config.variantCount <= 1) {
			return path.toString();
		}
		path.append("/cat_");
		path.append(catVariant < 10 ? "0" : "").append(catVariant);
		path.append(".act");
		return path.toString();
	}

	// (re)loads the sprite of the current colour variant
	public final void refresh() {
		String path = getResourcePath();
		Object resource = Network.loadResource(path);
		Sprite sheet;
		// When loading fails the sheet is built straight from the path instead.
		if (resource instanceof ResourceException) {
			sheet = new Sprite(path);
		} else {
			sheet = (Sprite) resource;
		}
		// The first load copies the sheet and starts the animation; later loads swap only image
		// and frames, so a colour change does not restart the running animation.
		if (sprite == null) {
			sprite = sheet.copy();
			sprite.setAnimation(animations[action], true);
		} else {
			sprite.source = sheet.source;
			sprite.frames = sheet.frames;
		}
	}

	public final void setAction(byte newAction) {
		// A repeated action is ignored, so its start time and therefore its timing keep running.
		if (newAction == action) {
			return;
		}
		action = newAction;
		actionStart = Network.currentTime;
		asleep = action == SLEEP;
		// Clearing arrived and the goal sends update into walk, which first looks up the device
		// and paths to it.
		if (action == SHEAR || action == BATH) {
			// sent to the grooming device or the bath by the object itself
			arrived = false;
			goalX = -1;
		}
		if (sprite != null) {
			sprite.setAnimation(animations[action], true);
		}
	}

	public final void update() {
		long now = Network.currentTime;
		// On the first update or after a gap over a second, such as a pause, the step counts as
		// zero elapsed time so the cat does not jump ahead.
		if (lastUpdate == 0L || now - lastUpdate > 1000L) {
			lastUpdate = now;
		}
		int elapsed = (int) (now - lastUpdate);
		lastUpdate = now;
		updateNeeds(now);
		petSlot = (byte) (room.pet != null ? 0 : -1);
		bonusActive = now < bonusUntil;

		int oldX = tileX * 3200 + offsetX;
		int oldY = tileY * 3200 + offsetY;
		if (asleep) {
			// Wakes on fire or hash, which costs 10 mood, or by itself once fatigue is down to
			// FULL / 20 (50000).
			if (InputState.fire || InputState.hashHeld || stats.values[FATIGUE] <= FULL / 20) {
				if (InputState.fire || InputState.hashHeld) {
					InputState.consume();
					changeMood(-10);
				}
				setAction(STAND);
			}
		} else if (action == CARRIED) {
			// The cat lets go four seconds after the last drag time, which act sets when it jumps
			// at the toy.
			if (now - lastDragTime > 4000L) {
				// lets go of the toy
				lastDragTime = 0L;
				fall();
			} else {
				// the cat hangs on the toy at the cursor
				moveTo(room.cameraX - 32, room.cameraY + 20);
			}
		} else if (action == WALK || (action == SHEAR || action == BATH) && !arrived) {
			walk(elapsed);
		} else if (action == BATH) {
			// sitting in the moving tub
			Villager bath = room.findActor((byte) 54);
			if (bath != null) {
				tileX = bath.tileX - 1;
				tileY = bath.tileY;
				offsetX = bath.offsetX;
			}
		} else if (action >= FLY && action <= FLY_4) {
			jump(elapsed, now);
		} else if (action >= SHEAR_2 && action <= SHEAR_9) {
			// Each shearing stage lasts 7.5 s; the eight stages SHEAR_2 to SHEAR_9 take about a
			// minute.
			if (now - actionStart > 7500L) {
				if (action == SHEAR_9) {
					stats.values[FUR] = 0;
					addValue(DIRT, -FULL * 3 / 10);
					changeMood(10);
					// sitting (not IDLE) lets the device switch off
					setAction(SIT);
				} else {
					setAction((byte) (action + 1));
				}
			}
		} else {
			act(now);
		}
		if (room.cameraFollows && action != CARRIED) {
			// the cursor stays on the cat while it moves
			room.cameraX += (tileX * 3200 + offsetX) / 100 - oldX / 100;
			room.cameraY += (tileY * 3200 + offsetY) / 100 - oldY / 100;
		}
		if (room.cameraFollows && room.canMove && !room.carrying && !asleep) {
			if (nameLabel == null || !nameLabel.toString().equals(name)) {
				nameLabel = new Label(name, Network.font);
			}
			room.cursorSprite.frame = 5;
			room.caption = nameLabel;
		}
		updateValues();
	}

	// actions that stay in place and end after a while
	private void act(long now) {
		long time = now - actionStart;
		if (action == IDLE || action == STAND || action == SIT || action == LIE || action == WAIT || action == VISIT) {
			// A cat resting on a cell that isn't walkable drops to the floor or walks out.
			if (!room.blocked[tileY][tileX]) {
				fall();
				return;
			}
			if (room.cameraFollows && (room.canMove || room.carrying) && InputState.fire) {
				InputState.consume();
				if (room.carrying && action == IDLE) {
					// jump at the toy on the cursor
					lastDragTime = now;
					changeMood(5);
					happiness++;
					setAction(CARRIED);
				} else {
					// stroked
					setAction(TALK);
				}
				return;
			}
		}
		if (action == IDLE) {
			if (now > idleUntil) {
				decide();
			}
		} else if (action == STAND) {
			if (time > 2000L) {
				setAction(IDLE);
			}
		} else if (action == SIT || action == WAIT || action == VISIT) {
			if (time > 8000L) {
				// Only a cat that climbed there (jumpRow set) and is above floor rows 12 and 13
				// jumps down; otherwise it goes idle.
				if (jumpRow >= 0 && tileY < 12) {
					// back down from the furniture
					landRow = floorBelow(tileX, tileY);
					jumpRow = -1;
					setAction(FLY);
				} else {
					setAction(IDLE);
				}
			}
		} else if (action == LIE) {
			if (time > 3000L) {
				// After lying 3 s the cat sleeps if fatigue is above half, else it gets up.
				setAction(stats.values[FATIGUE] > FULL / 2 ? SLEEP : IDLE);
			}
		} else if (action == EATING) {
			if (time > 6000L) {
				if (usedObject != null) {
					// Scans from the last entry backwards and takes the first one whose isKind(1)
					// holds, so one item is eaten per meal.
					for (int i = usedObject.inventory.size; --i >= 0; ) {
						Item item = (Item) usedObject.inventory.toArray()[i];
						if (item.isKind(1)) {
							usedObject.inventory.removeAt(i);
							// Adds (3 + id) tenths of FULL: an item with id 2 gives 500000.
							addValue(SATIETY, FULL * (3 + item.id) / 10);
							break;
						}
					}
				}
				changeMood(5);
				finish();
			}
		} else if (action == PICKING) {
			if (time > 5000L) {
				if (useUpOne()) {
					addValue(SATIETY, FULL * 4 / 10);
				}
				finish();
			}
		} else if (action == SPENDING) {
			if (time > 5000L) {
				useUpOne();
				stats.values[BLADDER] = 0;
				finish();
			}
		} else if (action == PLAY || action == PLAY_DOG || action == PLAY_RABBIT) {
			if (time > 6000L) {
				if (usedObject != null && action == PLAY) {
					kick(usedObject);
				}
				addValue(STRAIN, FULL / 10);
				changeMood(10);
				happiness++;
				finish();
			}
		} else if (action == TALK) {
			if (time > 3000L) {
				changeMood(5);
				happiness++;
				finish();
			}
		} else if (action == PICK_UP) {
			if (time > 3000L) {
				// The bonus runs ten minutes, 600000 ms, from the pick-up.
				bonusUntil = now + 10 * 60000L;
				changeMood(15);
				finish();
			}
		} else if (action == BATH_END) {
			if (time > 1000L) {
				stats.values[DIRT] = 0;
				changeMood(-5);
				if (room.findActor((byte) 37) == null) {
					// Object 37 goes two cells to the right on floor row 13, only if none is in
					// the room yet.
					spawn((byte) 37, tileX + 2, 13);
				}
				setAction(WET);
			}
		} else if (action == WET || action == WET_2) {
			// actionStart restarts at WET_2, so WET lasts 30 s and WET_2 another 180 s before the
			// cat stands.
			if (time > 180000L) {
				setAction(STAND);
			} else if (action == WET && time > 30000L) {
				// shaking off the water
				setAction(WET_2);
			}
		}
	}

	// takes one of the bag on the used object (food bowl, litter box); false when it is empty
	private boolean useUpOne() {
		if (usedObject == null || usedObject.inventory.size == 0) {
			return false;
		}
		Item item = (Item) usedObject.inventory.toArray()[0];
		// Counts down the first item; when it reaches zero the whole bag is cleared.
		if (--item.count <= 0) {
			usedObject.inventory.clear();
		}
		return true;
	}

	private void finish() {
		usedObject = null;
		// The cat stays idle at least 3 s before decide can run again.
		idleUntil = Network.currentTime + 3000L;
		setAction(IDLE);
	}

	// picks the next activity from the needs, else something random
	private void decide() {
		int[] v = stats.values;
		// The next decision comes 6 to about 16 s later, since abs(nextInt() % 10000) is 0..9999.
		idleUntil = Network.currentTime + 6000L + Math.abs(Network.random.nextInt() % 10000);
		// A cat above the floor rows with floor below it jumps down before anything else.
		if (tileY < 12 && floorBelow(tileX, tileY) > tileY) {
			// first back down to the floor
			landRow = floorBelow(tileX, tileY);
			jumpRow = -1;
			setAction(FLY);
			return;
		}
		// Needs are checked in order: fatigue over 80 %, bladder over 70 %, satiety under 40 %;
		// only then mood and chance.
		if (v[FATIGUE] > FULL * 8 / 10) {
			Villager basket = findBasket();
			// The goal cell is one column right of the basket.
			if (basket != null && goTo(basket.tileX + 1, basket.tileY, LIE, basket)) {
				return;
			}
			setAction(LIE);
			return;
		}
		if (v[BLADDER] > FULL * 7 / 10) {
			Villager litter = room.findActor((byte) 25);
			if (litter != null && litter.inventory.size > 0 && goToObject(litter, SPENDING)) {
				return;
			}
			// no litter: a mess on the floor
			stats.values[BLADDER] = 0;
			addValue(DIRT, FULL / 5);
			changeMood(-10);
			spawn(Network.random.nextInt() % 2 == 0 ? (byte) 36 : (byte) 50, tileX, 13);
			return;
		}
		if (v[SATIETY] < FULL * 4 / 10) {
			Villager station = room.findActor((byte) 24);
			if (station != null && holds(station, 1) && goToObject(station, EATING)) {
				return;
			}
			Villager bowl = room.findActor((byte) 26);
			if (bowl != null && bowl.inventory.size > 0 && goToObject(bowl, PICKING)) {
				return;
			}
			setAction(WAIT);
			return;
		}
		// Choice is 0..7; a 7, or a 5 with fatigue at half or less, changes nothing until the next
		// decision.
		int choice = Math.abs(Network.random.nextInt() % 8);
		if (v[MOOD] < 50 || choice == 0) {
			Villager toy = findToy();
			if (toy != null && goToObject(toy, PLAY)) {
				return;
			}
			Villager station = room.findActor((byte) 24);
			if (station != null && holds(station, 10) && goToObject(station, PLAY)) {
				return;
			}
		}
		if (choice <= 2) {
			// nextInt() % 12 is -11..11, so the target is up to 11 columns either way, clamped to
			// 0..73, on row 12 or 13.
			int x = Math.min(Math.max(tileX + Network.random.nextInt() % 12, 0), 73);
			int y = 12 + Math.abs(Network.random.nextInt() % 2);
			// Choice 1 sits on arrival, 0 and 2 stay idle; choice 0 reaches this only when no toy
			// could be reached.
			goTo(x, y, choice == 1 ? SIT : IDLE, null);
		} else if (choice == 3) {
			climb();
		} else if (choice == 4) {
			setAction(SIT);
		} else if (choice == 5 && v[FATIGUE] > FULL / 2) {
			setAction(LIE);
		} else if (choice == 6) {
			setAction(VISIT);
		}
	}

	private Villager findBasket() {
		Villager basket = room.findActor((byte) 41);
		if (basket == null) {
			basket = room.findActor((byte) 42);
		}
		if (basket == null) {
			basket = room.findActor((byte) 43);
		}
		return basket;
	}

	private Villager findToy() {
		byte[] types = {27, 31, 52, 7, 8};
		for (int i = 0; i < types.length; i++) {
			Villager toy = room.findActor(types[i]);
			// Only toys at stage 0 are taken, not ones kick has set moving.
			if (toy != null && toy.stage == 0) {
				return toy;
			}
		}
		return null;
	}

	private static boolean holds(Villager object, int kind) {
		for (int i = 0; i < object.inventory.size; i++) {
			Object entry = object.inventory.toArray()[i];
			if (entry instanceof Item && ((Item) entry).isKind(kind)) {
				return true;
			}
		}
		return false;
	}

	// sets a kicked toy rolling or a swing swinging
	private void kick(Villager toy) {
		if (toy.type == 7 || toy.type == 8) {
			toy.inventory.clear();
			// Types 7 and 8 get the kick time as their only bag entry and a fixed speed of 48,
			// signed by facing: 0 gives positive.
			toy.inventory.put(toy.inventory.nextIndex++, new Long(Network.currentTime));
			toy.speed = (short) (facing == 0 ? 48 : -48);
			toy.lastTick = Network.currentTime;
			toy.stage = 3;
		} else if (toy.type == 27 || toy.type == 31 || toy.type == 52) {
			// Other toys get 40..79 in the facing direction and lose one from lifetime.
			toy.speed = (short) ((facing == 0 ? 1 : -1) * (40 + Math.abs(Network.random.nextInt() % 40)));
			toy.lastTick = Network.currentTime;
			toy.lifetime--;
			toy.stage = 3;
		}
	}

	// walks next to a room object and does the action there
	private boolean goToObject(Villager object, byte arrival) {
		// Bounds are in pixels, so >> 6 halves their sum and divides by 32, giving the centre
		// column; minus 1 because the cat is two columns wide. Bounds 320..384 give column 10.
		int column = (object.boundLeft + object.boundRight >> 6) - 1;
		// Searches outward from that column, left before right and row 13 before 12, up to 7
		// columns away; distance 0 is tried twice.
		for (int d = 0; d < 8; d++) {
			for (int side = -1; side <= 1; side += 2) {
				int x = column + d * side;
				for (int y = 13; y >= 12; y--) {
					if (x >= 0 && x < 74 && room.blocked[y][x] && goTo(x, y, arrival, object)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean goTo(int x, int y, byte arrival, Villager object) {
		// The goal must be walkable and the search must reach the cat's cell.
		if (!room.blocked[y][x] || !findPath(x, y)) {
			return false;
		}
		goalX = x;
		goalY = y;
		nextAction = arrival;
		usedObject = object;
		// Paths over 20 steps are run, at 9 units per ms instead of 6.
		running = distance[tileY][tileX] > 20;
		// The step target starts at the cell origin, so a cat between cells first slides back onto
		// its cell.
		stepX = tileX * 3200;
		stepY = tileY * 3200;
		// SHEAR and BATH keep their action while walking so update keeps routing them into walk.
		if (action != SHEAR && action != BATH) {
			setAction(WALK);
		}
		if (sprite != null) {
			sprite.setAnimation(running ? RUN_ANIMATION : animations[WALK], true);
		}
		return true;
	}

	// breadth-first distances to the goal over walkable cells
	private boolean findPath(int x, int y) {
		// Searches from the goal, so each cell's value is its step count to the goal.
		for (int r = 0; r < 15; r++) {
			for (int c = 0; c < 75; c++) {
				distance[r][c] = -1;
			}
		}
		int head = 0;
		int tail = 0;
		distance[y][x] = 0;
		queue[tail++] = (short) (y * 75 + x);
		while (head < tail) {
			int cell = queue[head++];
			int r = cell / 75;
			int c = cell % 75;
			for (int dir = 0; dir < 4; dir++) {
				int nr = r + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
				int nc = c + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
				if (nr >= 0 && nr < 15 && nc >= 0 && nc < 75 && distance[nr][nc] < 0
						&& (room.blocked[nr][nc] || nr == tileY && nc == tileX)) {
					distance[nr][nc] = (short) (distance[r][c] + 1);
					queue[tail++] = (short) (nr * 75 + nc);
				}
			}
		}
		// The cat can reach the goal exactly when the search gave its cell a distance.
		return distance[tileY][tileX] >= 0;
	}

	private void walk(int elapsed) {
		if ((action == SHEAR || action == BATH) && goalX < 0) {
			Villager object = room.findActor(action == SHEAR ? (byte) 51 : (byte) 54);
			if (object == null || !goToObject(object, action == SHEAR ? SHEAR_2 : BATH)) {
				arrived = true;
				setAction(IDLE);
			}
			return;
		}
		if (goalX < 0) {
			arrive();
			return;
		}
		int posX = tileX * 3200 + offsetX;
		int posY = tileY * 3200 + offsetY;
		// Steps are chosen only when exactly on a cell; between cells the cat just keeps moving.
		if (posX == stepX && posY == stepY) {
			// on a cell: the next one is a step nearer to the goal
			if (tileX == goalX && tileY == goalY) {
				arrive();
				return;
			}
			short d = distance[tileY][tileX];
			// Takes the first neighbour one step nearer the goal, in the order left, right, up,
			// down.
			if (d > 0 && tileX > 0 && distance[tileY][tileX - 1] == d - 1) {
				stepX -= 3200;
			} else if (d > 0 && tileX < 74 && distance[tileY][tileX + 1] == d - 1) {
				stepX += 3200;
			} else if (d > 0 && tileY > 0 && distance[tileY - 1][tileX] == d - 1) {
				stepY -= 3200;
			} else if (d > 0 && tileY < 14 && distance[tileY + 1][tileX] == d - 1) {
				stepY += 3200;
			} else {
				// No nearer neighbour, for example after the room changed, ends the walk idle.
				goalX = -1;
				arrived = true;
				setAction(IDLE);
				return;
			}
		}
		// At 40 ms a walking cat moves 240 units (2.4 px) and a running one 360, so one walked
		// cell takes about 533 ms.
		int step = elapsed * (running ? 9 : 6);
		// Only one axis moves per update, so the cat never moves diagonally.
		if (stepX != posX) {
			facing = stepX < posX ? 2 : 0;
			posX = stepX > posX ? Math.min(stepX, posX + step) : Math.max(stepX, posX - step);
		} else if (stepY != posY) {
			posY = stepY > posY ? Math.min(stepY, posY + step) : Math.max(stepY, posY - step);
		}
		setPosition(posX, posY);
		if (sprite != null) {
			sprite.transform = facing;
		}
	}

	private void arrive() {
		goalX = -1;
		running = false;
		byte next = nextAction;
		nextAction = IDLE;
		arrived = true;
		// Arriving at the bath sets the tub moving at stage 3 while the action becomes BATH, and
		// update then keeps the cat in the tub.
		if (next == BATH) {
			Villager bath = room.findActor((byte) 54);
			if (bath != null) {
				bath.stage = 3;
				bath.lastTick = Network.currentTime;
			}
		} else if (next == SHEAR_2 || next == EATING || next == PICKING || next == SPENDING || next == PLAY || next == LIE) {
			if (usedObject != null) {
				// Faces the object: transform 2 when its centre pixel is left of the cat's centre
				// at (tileX + 1) * 32.
				facing = (usedObject.boundLeft + usedObject.boundRight >> 1) < (tileX + 1 << 5) ? 2 : 0;
			}
		}
		// setAction does nothing when the action is unchanged, as for BATH, so the animation is
		// set again to replace the walk or run clip goTo started.
		setAction(next);
		if (sprite != null) {
			sprite.setAnimation(animations[action], true);
			sprite.transform = facing;
		}
	}

	// jumps onto a furniture top or the shelf
	private void climb() {
		// Tries up to 10 random columns, taking in each the first walkable cell found upward from
		// row 11 that has floor below.
		int tries = 10;
		while (--tries >= 0) {
			int x = Math.abs(Network.random.nextInt() % 74);
			for (int y = 11; y >= 0; y--) {
				if (room.blocked[y][x] && floorBelow(x, y) >= 12) {
					int floor = floorBelow(x, y);
					// The cat walks to the floor under that cell, and arriving starts FLY with
					// landRow set to the cell's row, so it jumps up.
					if (goTo(x, floor, FLY, null)) {
						jumpRow = y;
						landRow = y;
						return;
					}
				}
			}
		}
	}

	// first walkable floor row below a cell
	private int floorBelow(int x, int y) {
		// Only rows 12 and 13 count as floor; a cell on row 13 starts at row 14 and gets -1.
		for (int r = Math.max(y + 1, 12); r <= 13; r++) {
			if (room.blocked[r][x]) {
				return r;
			}
		}
		return -1;
	}

	private void fall() {
		jumpRow = -1;
		landRow = floorBelow(tileX, tileY);
		// A landing row of -1 or not below the cat means there is nothing to fall to.
		if (landRow > tileY) {
			setAction(FLY_3);
			return;
		}
		// standing inside something: walk out to the nearest free floor cell
		for (int d = 1; d < 75; d++) {
			for (int side = -1; side <= 1; side += 2) {
				int x = tileX + d * side;
				for (int y = 13; y >= 12; y--) {
					// x stays below 74 because the cat covers its column and the next.
					if (x >= 0 && x < 74 && room.blocked[y][x] && goTo(x, y, IDLE, null)) {
						return;
					}
				}
			}
		}
	}

	private void jump(int elapsed, long now) {
		long time = now - actionStart;
		if (action == FLY) {
			// A 300 ms crouch, then the cat rises with FLY_2 or drops with FLY_3.
			if (time > 300L) {
				setAction(landRow < tileY ? FLY_2 : FLY_3);
			}
		} else if (action == FLY_2 || action == FLY_3) {
			int posY = tileY * 3200 + offsetY;
			int target = landRow * 3200;
			// Vertical speed is 20 units per ms: 40 ms moves 800 units, 8 px.
			int step = elapsed * 20;
			posY = target > posY ? Math.min(target, posY + step) : Math.max(target, posY - step);
			setPosition(tileX * 3200 + offsetX, posY);
			if (posY == target) {
				setAction(FLY_4);
			}
		} else if (action == FLY_4) {
			if (time > 300L) {
				// A cat landing on a climbed spot sits there; one back on the floor goes idle.
				setAction(jumpRow >= 0 ? SIT : IDLE);
			}
		}
	}

	private void moveTo(int pixelX, int pixelY) {
		setPosition(pixelX * 100, pixelY * 100);
	}

	private void setPosition(int posX, int posY) {
		if (posX < 0) {
			posX = 0;
		}
		if (posY < 0) {
			posY = 0;
		}
		// Cells are clamped to column 73 and row 13 and the rest goes to the offset: posX 240000
		// gives column 73 and offset 6400.
		tileX = Math.min(posX / 3200, 73);
		tileY = Math.min(posY / 3200, 13);
		offsetX = posX - tileX * 3200;
		offsetY = posY - tileY * 3200;
	}

	private void spawn(byte type, int x, int y) {
		// The new object takes the cat's widget bounds and is placed at cell (x, y).
		Villager object = new Villager(this.x, this.y, width, height, spriteType, type, room, x, y);
		object.initSprite();
		room.actors.put(room.actors.nextIndex++, object);
	}

	// needs move with wall-clock time, also for the time the game was closed
	private void updateNeeds(long now) {
		long time = now - lastNeeds;
		if (time < 1000L) {
			return;
		}
		// Time beyond a week is not counted, however long the game stayed closed.
		if (time > 7 * DAY) {
			time = 7 * DAY;
		}
		lastNeeds = now;
		if (asleep) {
			// 20 minutes of sleep clears full fatigue; 12 awake hours fill it.
			addValue(FATIGUE, -(int) (FULL * time / (HOUR / 3)));
		} else {
			addValue(FATIGUE, (int) (FULL * time / (12 * HOUR)));
		}
		// Over the full scale strain drains in an hour, bladder fills in 8 hours, satiety drains
		// in a day, dirt fills in 3 days and fur in 7.
		addValue(STRAIN, -(int) (FULL * time / HOUR));
		addValue(BLADDER, (int) (FULL * time / (8 * HOUR)));
		addValue(SATIETY, -(int) (FULL * time / DAY));
		addValue(DIRT, (int) (FULL * time / (3 * DAY)));
		addValue(FUR, (int) (FULL * time / (7 * DAY)));
		int[] v = stats.values;
		// Health falls over two days while satiety is under 10 % or dirt plus fur exceed 1.6 FULL,
		// and otherwise recovers in a day.
		if (v[SATIETY] < FULL / 10 || v[DIRT] + v[FUR] > FULL * 8 / 5) {
			addValue(HEALTH, -(int) (FULL * time / (2 * DAY)));
		} else {
			addValue(HEALTH, (int) (FULL * time / DAY));
		}
		// the mood follows the needs by a point a minute
		int target = (v[SATIETY] / 10000 + (FULL - v[FATIGUE]) / 10000 + cleanliness + (FULL - v[BLADDER]) / 10000) / 4;
		// One point per whole minute; as this runs about once a second, the 1-in-60 chance gives
		// roughly one point a minute on short steps too.
		int steps = (int) (time / 60000L);
		if (steps == 0 && Math.abs(Network.random.nextInt() % 60) == 0) {
			steps = 1;
		}
		if (steps > 0) {
			// Mood moves toward the target without passing it.
			changeMood(target > v[MOOD] ? Math.min(steps, target - v[MOOD]) : -Math.min(steps, v[MOOD] - target));
		}
		// At most one mess per call, even after a long absence.
		if (now - lastMess > 2 * HOUR) {
			lastMess = now;
			leaveMess();
		}
	}

	// an ungroomed cat sheds hair on the spawn points, a bored one wrecks a desk or table
	private void leaveMess() {
		int[] v = stats.values;
		// Above half fur, one hair object appears at the first unused spawn point from a random
		// start, wrapping around.
		if (v[FUR] > FULL / 2) {
			int start = Math.abs(Network.random.nextInt() % RoomScreen.spawnPoints.length);
			for (int i = 0; i < RoomScreen.spawnPoints.length; i++) {
				int slot = (start + i) % RoomScreen.spawnPoints.length;
				if (!room.spawnDone[slot]) {
					room.spawnDone[slot] = true;
					spawn((byte) 29, RoomScreen.spawnPoints[slot][0], RoomScreen.spawnPoints[slot][1]);
					break;
				}
			}
		}
		// Below 20 mood the first unwrecked desk is hit, or the first unwrecked table once all
		// desks are done; one per call.
		if (v[MOOD] < 20) {
			for (int i = 0; i < RoomScreen.deskSlots.length; i++) {
				if (!room.deskDone[i]) {
					room.deskDone[i] = true;
					spawn((byte) 47, RoomScreen.deskSlots[i][0], RoomScreen.deskSlots[i][1]);
					return;
				}
			}
			for (int i = 0; i < RoomScreen.tableSlots.length; i++) {
				if (!room.tableDone[i]) {
					room.tableDone[i] = true;
					spawn((byte) 48, RoomScreen.tableSlots[i][0], RoomScreen.tableSlots[i][1]);
					return;
				}
			}
		}
	}

	private void addValue(int index, int delta) {
		int value = stats.values[index] + delta;
		stats.values[index] = value < 0 ? 0 : value > FULL ? FULL : value;
	}

	private void changeMood(int delta) {
		int value = stats.values[MOOD] + delta;
		stats.values[MOOD] = value < 0 ? 0 : value > 100 ? 100 : value;
	}

	private void updateValues() {
		int[] v = stats.values;
		food = v[SATIETY] * 100 / FULL;
		// Dirt and fur are each 0..FULL, so cleanliness is 0..100: 100000 each gives 90.
		cleanliness = 100 - (v[DIRT] + v[FUR]) * 50 / FULL;
		mood = v[MOOD];
	}

	public final void paint(Graphics g) {
		if (sprite == null) {
			return;
		}
		// The sprite is anchored at the pixel corner (tileX + 1, tileY + 1) * 32 plus the offset
		// in pixels, less the map scroll.
		sprite.x = (tileX + 1 << 5) + offsetX / 100 - room.map.scrollX;
		sprite.y = (tileY + 1 << 5) + offsetY / 100 - room.map.scrollY;
		sprite.transform = facing;
		sprite.draw(g);
	}

	/**
	 * Reads in the order writeState writes; both stop after happiness for a profile, and the stats
	 * count must match on both sides.
	 */
	public final void readState(DataInputStream in, boolean profileOnly) throws IOException {
		name = in.readUTF();
		isFemale = in.readBoolean();
		catVariant = in.readByte();
		startTime = in.readLong();
		endTime = in.readLong();
		for (int i = 0; i < stats.values.length; i++) {
			stats.values[i] = in.readInt();
		}
		happiness = in.readInt();
		if (profileOnly) {
			updateValues();
			return;
		}
		tipsOff = in.readBoolean();
		lastVisit = in.readLong();
		lastNeeds = in.readLong();
		lastMess = in.readLong();
		bonusUntil = in.readLong();
		tileX = in.readByte();
		tileY = in.readByte();
		offsetX = 0;
		offsetY = 0;
		goalX = -1;
		usedObject = null;
		byte saved = in.readByte();
		// Clearing the action forces setAction; only sleep survives a reload, any other action
		// restarts idle.
		action = -1;
		setAction(saved == SLEEP ? SLEEP : IDLE);
		petSlot = -1;
		updateValues();
	}

	public final void writeState(DataOutputStream out, boolean profileOnly) throws IOException {
		out.writeUTF(name);
		out.writeBoolean(isFemale);
		out.writeByte(catVariant);
		out.writeLong(startTime);
		out.writeLong(endTime);
		for (int i = 0; i < stats.values.length; i++) {
			out.writeInt(stats.values[i]);
		}
		out.writeInt(happiness);
		if (profileOnly) {
			return;
		}
		out.writeBoolean(tipsOff);
		// this visit is the last one for the next start
		out.writeLong(Network.currentTime);
		out.writeLong(lastNeeds);
		out.writeLong(lastMess);
		out.writeLong(bonusUntil);
		out.writeByte(tileX);
		out.writeByte(tileY);
		out.writeByte(action);
	}
}
