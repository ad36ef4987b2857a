/*
 * Models one placed object or character in a room: its tile position with sub-pixel offsets, its
 * hit box, its per-type behaviour each frame, its shop menus and its drawing. The constructor
 * fixes the position, the hit box and the room's blocked tiles from the Hint tables for the type.
 * initSprite must run after the constructor and before update or paint use the sprite. Each frame,
 * update advances any motion and, while the camera point is inside the hit box and the room allows
 * movement, turns a fire press into an action, a purchase dialog or a menu. While this villager is
 * active, handleInput drives its ListPanel, its radial choices or its option list, onAction
 * receives the ListPanel selections, and paint places the sprite from tile and offset minus the
 * map scroll.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

/**
 * Nearly every behaviour branches on the byte type, and the same number keys the Hint tables for
 * default tile, size in tiles and sprite path.
 */
public final class Villager extends Widget {

	/**
	 * Stays null until initSprite runs, so update and paint depend on that call.
	 */
	public Sprite sprite;

	public byte type;

	/**
	 * Only shifted forward by long pauses in update; nothing in this class reads it.
	 */
	private long elapsedTime;
	/**
	 * Timestamp in milliseconds of the last movement step; moving types take the elapsed time as
	 * Network.currentTime minus this value and then reset it.
	 */
	public long lastTick;

	/**
	 * Tile coordinates on a 32-pixel grid, so tileX << 5 is the tile's left edge in room pixels.
	 */
	public int tileX, tileY;

	/**
	 * Sub-tile offsets in hundredths of a pixel (offset / 100 gives pixels); movers carry into the
	 * tile coordinate whenever the offset reaches plus or minus 3200, that is one full tile.
	 */
	public int offsetX;
	private int offsetY;

	/**
	 * Movement targets in room pixels, used by types 34 and 54; the pair 0, 0 means no target has
	 * been chosen yet.
	 */
	private short targetX;
	private short targetY;
	/**
	 * Per-type rate whose unit differs by branch: hundredths of a pixel per millisecond for type
	 * 54, a swing rate for types 7 and 8, and a falling or sliding rate for types 27, 31 and 52.
	 */
	public short speed;

	/**
	 * Hit box in room pixels tested against the camera point; boundTop is the numerically larger y
	 * and boundBottom the smaller, so the box spans boundBottom to boundTop.
	 */
	public int boundLeft, boundTop;
	public int boundRight, boundBottom;

	/**
	 * Camera point saved by layoutChoices and written back when the choices or options close.
	 */
	public int homeX, homeY;

	/**
	 * While non-null, handleInput forwards everything to this panel instead of the choices or
	 * options.
	 */
	public ListPanel menu;

	/**
	 * Radial buttons built by layoutChoices; cursor indexes the highlighted one.
	 */
	public ObjectList choices;
	public byte cursor;
	/**
	 * Item buttons of the current shop category; selected indexes the highlighted one and wraps at
	 * both ends.
	 */
	public ObjectList options;

	/**
	 * Set when a type-11 category yields no option at all, and cleared again on any frame in which
	 * no key is pressed.
	 */
	boolean soldOut;

	public byte selected;

	/**
	 * Copy of the camera point clamped into the room so the radial buttons stay on the map.
	 */
	private int clampX, clampY;

	/**
	 * Holds different things per type: Item stock for types 25 and 26, a Long start time for types
	 * 2, 51 and 54, a Byte sprite variant for types 29 and 55; code reads element 0.
	 */
	public ObjectList inventory;

	/**
	 * awaitingConfirm marks a pending purchase or trade, and confirming marks that a dialog for it
	 * is already on screen, so the same prompt is not rebuilt every frame.
	 */
	public boolean awaitingConfirm, confirming;

	/**
	 * Step of a small state machine for types 7, 8, 54, 27, 31 and 52; lifetime counts remaining
	 * uses and -1 means no limit was set.
	 */
	public byte stage;
	public byte lifetime;
	// draw layer: 1 and 2 are drawn above the cat
	public byte layer;

	/**
	 * Time of the previous update call, or 0 before the first one.
	 */
	private long lastUpdate;

	RoomScreen world;

	/**
	 * Widget gets the screen rectangle and spriteType; tileX or tileY of -1 asks for the type's
	 * default tile from the Hint tables.
	 */
	public Villager(int x, int y, int width, int height, byte spriteType, byte type, RoomScreen world, int tileX, int tileY) {
		super(x, y, width, height, spriteType);

		this.elapsedTime = 0;
		// Starting lastTick at the current time keeps the first movement step from measuring from
		// zero.
		this.lastTick = Network.currentTime;

		this.tileX = 0;
		this.tileY = 0;

		this.offsetX = 0;
		this.offsetY = 0;
		this.targetX = 0;
		this.targetY = 0;
		this.speed = 0;

		this.menu = null;
		this.choices = new ObjectList((byte) (1), (byte) (5), 30);
		this.options = new ObjectList((byte) (1), (byte) (5), 30);
		soldOut = false;

		this.clampX = 0;
		this.clampY = 0;

		this.inventory = new ObjectList((byte) (1), (byte) (5), 30);

		this.awaitingConfirm = false;
		this.confirming = false;

		this.stage = 0;
		this.lifetime = -1;

		this.lastUpdate = 0;

		this.world = world;

		this.type = type;

		this.tileX = tileX;
		this.tileY = tileY;

		// Each axis defaults independently, so a caller can fix one axis and leave the other to
		// the table.
		if (tileX == -1)
			this.tileX = (short) Hint.tileXs.getInt(type);
		if (tileY == -1)
			this.tileY = (short) Hint.tileYs.getInt(type);

		// Example: tileX 3, tileY 10, width 2 and height 3 tiles give left 96, top 352, right 160,
		// bottom 256.
		this.boundLeft = (this.tileX << 5);
		this.boundTop = ((this.tileY + 1) << 5);
		this.boundRight = this.boundLeft + (Hint.widths.getInt(type) << 5);
		this.boundBottom = this.boundTop - (Hint.heights.getInt(type) << 5);

		// For types 3, 4 and 26 the footprint is first made walkable; the per-type chain below
		// then blocks a few chosen tiles again.
		if (type == 3 || type == 4 || type == 26) {
			// The column just left of the footprint is also freed, but only when tileX is above 1
			// and the table width is positive.
			if (this.tileX > 1 && Hint.widths.getInt(type) > 0) {
				// Rows run from tileY upward to tileY - height + 1, matching the hit box that
				// extends to smaller y values.
				for (byte row = (byte) (this.tileY); row > (this.tileY - Hint.heights.getInt(type)); --row) {
					world.blocked[row][this.tileX - 1] = false;
				}
			}
			for (byte column = (byte) (this.tileX); column < (this.tileX + Hint.widths.getInt(type)); ++column) {
				for (byte row = (byte) (this.tileY); row > (this.tileY - Hint.heights.getInt(type)); --row) {
					world.blocked[row][column] = false;
				}
			}
		}

		// Each branch blocks the tiles that make up the solid part of that object; the array is
		// indexed [row][column].
		if (type == 1) {
			// Blocks one row five tiles above the base, leaving two columns free at each end; a
			// width of 10 blocks columns tileX + 2 to tileX + 7.
			for (byte column = (byte) (this.tileX + 2); column < (this.tileX + Hint.widths.getInt(type) - 2); ++column) {
				world.blocked[this.tileY - 5][column] = true;
			}
			world.blocked[this.tileY - 2][this.tileX + 2] = true;
			world.blocked[this.tileY - 2][this.tileX + 3] = true;
			world.blocked[this.tileY - 2][this.tileX + 4] = true;
			world.blocked[this.tileY - 2][this.tileX + 5] = true;
		} else if (type == 5 || type == 6) {
			world.blocked[this.tileY - 3][this.tileX] = true;
			world.blocked[this.tileY - 3][this.tileX + 1] = true;
			world.blocked[this.tileY - 3][this.tileX + 2] = true;
			world.blocked[this.tileY - 3][this.tileX + 3] = true;
			world.blocked[this.tileY - 3][this.tileX + 4] = true;
		} else if (type == 41 || type == 42 || type == 43) {
			world.blocked[this.tileY][this.tileX + 1] = true;
			world.blocked[this.tileY - 1][this.tileX + 1] = true;
		} else if (type == 15) {
			world.blocked[this.tileY - 2][this.tileX + 2] = true;
		} else if (type == 3 || type == 4) {
			world.blocked[this.tileY - Hint.heights.getInt(type)][this.tileX] = true;
			world.blocked[this.tileY - Hint.heights.getInt(type)][this.tileX + 1] = true;
			world.blocked[this.tileY - Hint.heights.getInt(type)][this.tileX + 2] = true;
		} else if (type == 21) {
			world.blocked[this.tileY - Hint.heights.getInt(type)][this.tileX] = true;
			world.blocked[this.tileY - Hint.heights.getInt(type)][this.tileX + 1] = true;
			world.blocked[this.tileY - Hint.heights.getInt(type)][this.tileX + 2] = true;
			world.blocked[this.tileY - Hint.heights.getInt(type)][this.tileX + 3] = true;
		} else if (type == 20) {
			world.blocked[this.tileY - Hint.heights.getInt(type)][this.tileX] = true;
			world.blocked[this.tileY - Hint.heights.getInt(type)][this.tileX + 1] = true;
			world.blocked[this.tileY - Hint.heights.getInt(type)][this.tileX + 2] = true;
		} else if (type == 17) {
			world.blocked[this.tileY - Hint.heights.getInt(type)][this.tileX] = true;
		} else if (type == 25) {
			world.blocked[this.tileY - 2][this.tileX + 1] = true;
		} else if (type == 7 || type == 8) {
			// Only a villager placed at tile column 6 blocks the tile beside it.
			if (this.tileX == 6)
				world.blocked[this.tileY - 1][this.tileX + 1] = true;
		} else if (type == 28) {
			world.blocked[this.tileY - 2][this.tileX + 3] = true;
			world.blocked[this.tileY - 2][this.tileX + 4] = true;
		} else if (type == 26) {
			world.blocked[this.tileY][this.tileX + 1] = true;
		} else if (type == 14) {
			world.blocked[this.tileY][this.tileX + 3] = true;
		}

		// Limits how many times the object can be used: 30 for types 27, 31 and 52, 5 for type 38
		// and 3 for type 60.
		if (type == 27 || type == 31 || type == 52) {
			this.lifetime = 30;
		}

		if (type == 38) {
			this.lifetime = 5;
		}

		if (type == 60) {
			this.lifetime = 3;
		}
	}

	/**
	 * Builds the sprite from the type's path and sets its starting frame or animation; types 29
	 * and 56 take the frame from the inventory, type 58 from the room's upgrade level.
	 */
	public final void initSprite() {
		String path = (String) Hint.spritePaths.get(type);

		// The resource is loaded first only to choose the Sprite constructor: a ResourceException
		// result selects the one-argument form, anything else the form with two extra arguments.
		Object response = Network.loadResource(path);

		if (response instanceof ResourceException) {
			this.sprite = new Sprite(path);
		} else {
			this.sprite = new Sprite(path, 1, 1);
		}

		// The frame equals the room's upgrade level, so re-running initSprite after the level
		// changes shows the new stage.
		if (type == 58) {
			this.sprite.frame = world.upgradeLevel;
		} else if (type == 1) {
			this.sprite.frame = 0;
		} else if (type == 5 || type == 6) {
			this.sprite.frame = 0;
		} else if (type == 15) {
			this.sprite.frame = 1;
		} else if (type == 16) {
			this.sprite.setAnimation(0, true);
		} else if (type == 3 || type == 4) {
			this.sprite.frame = 1;
		} else if (type == 21) {
			this.sprite.frame = 0;
		} else if (type == 20) {
			this.sprite.frame = 0;
		} else if (type == 17) {
			this.sprite.frame = 2;
		} else if (type == 30) {
			this.sprite.frame = 0;
		} else if (type == 19 || type == 25) {
			this.sprite.frame = 0;
		} else if (type == 2) {
			this.sprite.frame = 0;
		} else if (type == 29) {
			// The absolute remainder gives a variant from 0 to 3; it is stored in the inventory so
			// update can reapply it every frame.
			byte variant = (byte) Math.abs(Network.random.nextInt() % 4);
			this.inventory.put(this.inventory.nextIndex++, new Byte(variant));
			this.sprite.frame = variant;
		} else if (type == 12) {
			this.sprite.setAnimation(0, true);
		} else if (type == 52 || type == 34) {
			this.sprite.setAnimation(0, true);
		} else if (type == 14) {
			this.sprite.setAnimation(0, true);
		} else if (type == 10) {
			this.sprite.setAnimation(0, true);
		} else if (type == 7) {
			this.sprite.frame = 0;
		} else if (type == 8) {
			this.sprite.frame = 0;
		} else if (type == 9) {
			this.sprite.frame = 1;
		} else if (type == 28) {
			// nextInt() % 2 can be -1, 0 or 1, and only 0 selects animation 0, so the two
			// animations are picked about equally often.
			if (Network.random.nextInt() % 2 == 0) {
				this.sprite.setAnimation(0, true);
			} else {
				this.sprite.setAnimation(1, true);
			}
			this.sprite.frame = 0;
		} else if (type == 31 || type == 27) {
			this.sprite.setAnimation(0, true);
		} else if (type == 51) {
			this.sprite.setAnimation(1, false);
		} else if (type == 54) {
			this.sprite.setAnimation(0, true);
		} else if (type == 55) {
			this.sprite.frame = 0;
		} else if (type == 56) {
			// Only applied when a variant was stored before this call; otherwise the sprite keeps
			// its default frame.
			if (this.inventory.size != 0) {
				this.sprite.frame = ((Byte) this.inventory.toArray()[0]);
			}
		} else if (type == 64) {
			this.sprite.frame = 0;
		}
	}

	/**
	 * Runs once per frame: it adjusts timers after a pause, works out whether the camera point is
	 * over this villager, then runs the type's branch, most of which return early.
	 */
	public final void update() {
		// The first call only records the time, so no gap is measured.
		if (this.lastUpdate == 0) {
			this.lastUpdate = Network.currentTime;
		}
		// Example: after a 5000 ms pause lastTick moves forward by 5000, so the next movement step
		// sees only the few milliseconds since the last frame and the villager does not jump.
		if (Network.currentTime - this.lastUpdate > 1000) {
			// After a gap of over a second, shift the timers by the gap
			long delta = Network.currentTime - this.lastUpdate;

			this.elapsedTime += delta;

			this.lastTick += delta;
		}
		// Updated on every call so the gap test always measures against the previous frame.
		this.lastUpdate = Network.currentTime;

		boolean visible = false;

		// Interaction is only possible while the camera point lies within the villager bounds
		if (!world.cameraFollows && world.cameraX >= boundLeft && world.cameraX <= boundRight
		&& world.cameraY <= boundTop && world.cameraY >= boundBottom) {
			visible = true;
		}

		// Type 24 picks a frame from the kinds of item in its inventory and opens its radial
		// choices on fire.
		if (type == 24) {
			// Store information whether the villager has certain item
			boolean hasTextures = false,
			hasClothes = false,
			hasTools = false;

			// Check what items are stored in the inventory
			for (byte i = 0; i < inventory.size; ++i) {
				// Items with ids 1 to 7 count as textures, 20 to 23 as clothes, and 10 to 12 as
				// tools; any other id is ignored.
				Item item = (Item) inventory.toArray()[i];
				if (item.id == 1 || item.id == 2 || item.id == 3 || item.id == 4 || item.id == 5 || item.id == 7 || item.id == 6) {
					hasTextures = true;
				} else if (item.id == 20 || item.id == 21 || item.id == 23 || item.id == 22) {
					hasClothes = true;
				} else if (item.id == 11 || item.id == 12 || item.id == 10) {
					hasTools = true;
				}
			}

			// Change the sprite accordingly
			if (hasTextures == false && hasClothes == false && hasTools == false) {
				// Frames: nothing 0, textures 1, tools 2, textures and tools 3, clothes 4, clothes
				// and tools 5; textures together with clothes match no branch and keep the
				// previous frame.
				sprite.frame = 0;
			} else if (hasTextures != false && hasClothes == false && hasTools == false) {
				sprite.frame = 1;
			} else if (hasTextures == false && hasClothes == false && hasTools != false) {
				sprite.frame = 2;
			} else if (hasTextures != false && hasClothes == false && hasTools != false) {
				sprite.frame = 3;
			} else if (hasTextures == false && hasClothes != false && hasTools == false) {
				sprite.frame = 4;
			} else if (hasTextures == false && hasClothes != false && hasTools != false) {
				sprite.frame = 5;
			}

			// Player animations 21 and 22 block the interaction
			if (world.canMove && visible && !(world.cat.sprite.animation == 21 || world.cat.sprite.animation == 22)) {
				// Fire lays out the radial choices, stops the room's activity and switches to
				// state 6; without fire, hovering sets cursor frame 2 and caption text 135.
				if (InputState.fire) {
					InputState.consume();

					world.activeActor = this;
					this.layoutChoices();
					this.world.stopAll();

					world.setState(6);
					return;
				} else {
					world.cursorSprite.frame = 2;
					world.caption = Network.text(135);
				}
			}
			return;
		}

		// Type 56 only mirrors its stored variant; it has no interaction.
		if (type == 56) {
			if (inventory.size != 0) {
				sprite.frame = (Byte) inventory.toArray()[0];
			}

			return;
		} else if (type == 29) {
			// Type 29 shows its random variant and is removed when clicked.
			if (inventory.size != 0) {
				sprite.frame = (Byte) inventory.toArray()[0];
			}

			if (world.canMove && visible) {
				if (InputState.fire) {
					InputState.consume();

					// Free the spawn points at this tile
					for (byte i = 0; i < RoomScreen.spawnPoints.length; ++i) {
						// Each spawn point at this tile is marked as not done, so the room can
						// spawn there again.
						if (RoomScreen.spawnPoints[i][0] == tileX && RoomScreen.spawnPoints[i][1] == tileY) {
							world.spawnDone[i] = false;
						}
					}

					world.removeActor(this);
				} else {
					world.cursorSprite.frame = 5;
					world.caption = Network.text(136);
				}
			}

			return;
		} else if (type == 32) {
			// Fire marks the room as carrying this actor and stops free movement; paint hides the
			// actor while carrying is true.
			if (world.canMove && visible) {
				if (InputState.fire) {
					InputState.consume();

					world.activeActor = this;
					world.carrying = true;
					world.canMove = false;
				} else {
					world.cursorSprite.frame = 5;
					world.caption = Network.text(147);
				}
			}

			return;
		} else if (type == 11) {
			// Type 11 opens the same radial choices as type 24, with its own three buttons and
			// caption text 137.
			if (world.canMove && visible) {
				if (InputState.fire) {
					InputState.consume();

					world.activeActor = this;
					this.layoutChoices();
					world.stopAll();

					world.setState(6);
				} else {
					world.cursorSprite.frame = 2;
					world.caption = Network.text(137);
				}
			}
			return;
		} else if (type == 51) {
			// Type 51 starts a session on fire, makes the cat shear while it runs and resets 60
			// seconds after it started.
			if (world.canMove && visible) {
				if (InputState.fire) {
					InputState.consume();

					// A session starts only when none is running: the start time goes into the
					// inventory, animation 2 starts and sound 9 plays.
					if (inventory.size == 0) {
						this.inventory.put(this.inventory.nextIndex++, new Long(Network.currentTime));

						sprite.setAnimation(2, true);

						Network.sound.play(9, -1);
					}
				} else {
					// While idle the sprite is held on animation 1 and the hover caption is text
					// 138.
					if (inventory.size == 0) {
						sprite.setAnimation(1, false);

						world.cursorSprite.frame = 5;
						world.caption = Network.text(138);
					}
				}
			}

			// An idle or standing cat is pushed into the first shear action for as long as a
			// session runs.
			if (inventory.size != 0 && (world.cat.action == Cat.IDLE || world.cat.action == Cat.STAND)) {
				world.cat.setAction(Cat.SHEAR);
			}

			if (inventory.size != 0 && (world.cat.action != Cat.SHEAR && world.cat.action != Cat.SHEAR_2 && world.cat.action != Cat.SHEAR_3
					&& world.cat.action != Cat.SHEAR_4 && world.cat.action != Cat.SHEAR_5 && world.cat.action != Cat.SHEAR_6 && world.cat.action != Cat.SHEAR_7
					&& world.cat.action != Cat.SHEAR_8 && world.cat.action != Cat.SHEAR_9)) {
				// Reset 60 seconds after the start
				Long start = (Long) inventory.toArray()[0];

				// The reset waits until the cat is in none of the shear actions, so a running
				// shear cycle is never cut off; it then clears the start time, resets the
				// animation and stops the sound.
				if (Network.currentTime - start > 60000) {
					inventory.clear();

					sprite.setAnimation(1, false);

					Network.sound.stop();
				}
			}

			return;
		} else if (type == 19) {
			// Fire opens the second ListPanel menu in state 6; the caption is set only when none
			// is set yet this frame, so an earlier caption takes precedence.
			if (world.canMove && visible) {
				if (InputState.fire) {
					InputState.consume();

					world.activeActor = this;
					this.openSecondMenu();
					world.setState(6);
				}

				if (world.caption == null) {
					world.cursorSprite.frame = 2;
					world.caption = Network.text(139);
				}
			}

			return;
		} else if (type == 7 || type == 8) {
			// Oscillate sideways, stop after 15 seconds once near the centre
			if (stage == 3 && inventory.size > 0) {
				// Only runs in stage 3 with a start time stored; once more than 15 seconds have
				// passed, the swing ends as soon as the offset is within 32 pixels of rest.
				long start = (Long) inventory.toArray()[0];

				if (Network.currentTime - start > 15000 && Math.abs(offsetX) <= 32) {
					offsetX = 0;
					stage = 0;
					inventory.clear();
				} else {
					// Example: 40 ms at speed 5 adds 25 hundredths of a pixel; offsetY is minus
					// half the horizontal offset, so the sprite rises toward both ends of the
					// swing.
					offsetX += (Network.currentTime - lastTick) * speed / 8L;
					offsetY = -(Math.abs(offsetX) >> 1);
					lastTick = Network.currentTime;

					// Direction flips once the offset reaches 16 pixels either way (1600
					// hundredths), which keeps the swing between about -16 and 16 pixels.
					if (speed > 0 && offsetX / 100 >= 16) {
						speed = (short) -speed;
					} else if (speed < 0 && offsetX / 100 <= -16) {
						speed = (short) -speed;
					}
				}
			}
		} else if (type == 37) {
			// Type 37 is removed on fire, and a cat in either wet action is also returned to
			// standing.
			if (world.canMove && visible) {
				if (InputState.fire) {
					InputState.consume();

					if (world.cat.action == Cat.WET || world.cat.action == Cat.WET_2) {
						world.cat.setAction(Cat.STAND);
					}

					world.removeActor(this);
				} else {
					world.cursorSprite.frame = 5;
					world.caption = Network.text(140);
				}
			}

			return;
		} else if (type == 47 || type == 48) {
			// Types 47 and 48 open a trade dialog priced from item 81's product and switch to
			// state 2; the codes 7 and 8 passed to the dialog identify its OK and No answers.
			if (world.canMove && visible) {
				if (InputState.fire) {
					InputState.consume();

					// Confirm item trade
					Label label = new Label("", Network.font);

					label.append(Network.text(264));
					label.append(new Label(" " + Network.shop.formatPrice(Item.create((byte) (81), world).productId), Network.font));

					this.world.textBox.setText(label.toString());

					this.world.dialog.setLeft(Hint.okText, 7);
					this.world.dialog.setRight(Hint.noText, 8);

					world.activeActor = this;

					this.confirming = true;
					awaitingConfirm = true;

					world.actionTarget = this;
					world.stopAll();
					world.setState(2);
				} else {
					world.cursorSprite.frame = 5;
					world.caption = Network.text(136);
				}
			}

			return;
		} else if (type == 26) {
			// Type 26 sells item 79 in packs and restocks itself; it ignores input while the cat
			// is picking.
			if (world.canMove && visible && world.cat.action != Cat.PICKING) {
				Item item = null;

				if (this.inventory.size > 0) {
					item = (Item) this.inventory.toArray()[0];
				}

				// While a purchase is pending, fire checks the purchase and hash cancels it;
				// nothing else runs until one of them happens.
				if (this.awaitingConfirm) {
					if (InputState.fire) {
						InputState.consume();

						Item itemB = Item.create((byte) (79), world);

						// A failed purchase check only shows the error and leaves the dialog
						// pending, so the player can try again or cancel.
						if (!Network.shop.matchesPurchase(itemB.productId)) {
							Network.shop.showError();
						} else {
							Item buy = Item.create((byte) (79), world);

							// A successful purchase adds two units of item 79 to the player's
							// items and refills this stock with a fresh item.
							buy.count = 2;

							this.world.items.put(this.world.items.nextIndex++, buy);

							inventory.clear();

							this.inventory.put(this.inventory.nextIndex++, Item.create((byte) (79), world));

							// A type-44 actor is created only if none exists, so repeated
							// purchases never add a second one.
							if (world.findActor((byte) (44)) == null) {
								Villager actor = new Villager(x, y, width, height, spriteType, (byte) (44), world, -1, -1);

								actor.initSprite();

								this.world.actors.put(this.world.actors.nextIndex++, actor);
							}

							// Saved before the pending flags are cleared, so the purchase is
							// stored even if the flags never get reset.
							Midlet.save();

							this.awaitingConfirm = false;
							this.confirming = false;
							world.actionTarget = null;
						}
					}

					// Hash cancels the pending purchase without buying anything.
					if (InputState.hashHeld) {
						InputState.consume();

						this.awaitingConfirm = false;
						this.confirming = false;
						world.actionTarget = null;
					}
				} else if (item == null || item.count <= 6) {
					// Restocking is allowed only when the stock is empty or holds 6 or fewer
					// units.
					if (InputState.fire) {
						InputState.consume();

						// If you already have required amount, skip buying
						if (world.itemCount((byte) (79)) > 0) {
							// If the player already owns item 79, one unit is spent to restock
							// instead of buying: the count drops by one, or the item is removed
							// together with every type-44 actor when it was the last unit.
							for (byte i = 0; i < world.items.size; ++i) {
								Item owned = (Item) world.items.toArray()[i];

								if (owned.id == 79) {
									if (owned.count > 1) {
										owned.count--;
									} else {
										this.world.items.removeAt(this.world.items.indexOf(owned));
										world.removeType((byte) (44));
									}

									inventory.clear();
									this.inventory.put(this.inventory.nextIndex++, Item.create((byte) (79), world));
								}
							}
						} else {
							// Confirm item trade
							Label label = new Label("", Network.font);

							// Otherwise a price dialog for item 79 is shown, with codes 9 and 10
							// for its answers, and the purchase waits on the next fire or hash.
							label.append(Network.text(143));
							label.append(new Label(" " + Network.shop.formatPrice(Item.create((byte) (79), world).productId), Network.font));

							this.world.textBox.setText(label.toString());

							this.world.dialog.setLeft(Hint.okText, 9);
							this.world.dialog.setRight(Hint.noText, 10);

							this.confirming = true;
							awaitingConfirm = true;

							world.actionTarget = this;
							world.stopAll();
						}
					} else {
						world.cursorSprite.frame = 5;
						world.caption = Network.text(142);
					}
				}
			}

			// Change villager look according to its stock
			if (inventory.size == 0) {
				// Frame 2 shows an empty stock, frame 1 a low stock of 6 or fewer, and frame 0
				// anything more.
				sprite.frame = 2;
			} else {
				Item item = (Item) inventory.toArray()[0];

				if (item.count <= 6) {
					sprite.frame = 1;
				} else {
					sprite.frame = 0;
				}
			}
		} else if (type == 25) {
			// Type 25 sells item 80 once; it ignores input while the cat is spending.
			if (world.canMove && visible && world.cat.action != Cat.SPENDING) {
				Item item = null;

				if (this.inventory.size > 0) {
					item = (Item) this.inventory.toArray()[0];
				}

				if (this.awaitingConfirm) {
					// Created before the input check because both the purchase check and the new
					// stock use the same item.
					Item itemB = Item.create((byte) (80), world);

					if (InputState.fire) {
						InputState.consume();

						if (!Network.shop.matchesPurchase(itemB.productId)) {
							Network.shop.showError();
						} else {
							// A successful purchase stores item 80 as stock and removes every
							// type-34 actor.
							inventory.clear();

							this.inventory.put(this.inventory.nextIndex++, itemB);

							// Type-34 actors exist only while this stock is empty; the check below
							// recreates one when the stock is empty again.
							world.removeType((byte) (34));

							Midlet.save();

							this.awaitingConfirm = false;
							this.confirming = false;
							world.actionTarget = null;
						}
					}

					if (InputState.hashHeld) {
						InputState.consume();

						this.awaitingConfirm = false;
						this.confirming = false;
						world.actionTarget = null;
					}
				} else if (item == null) {
					// With no stock, fire shows a price dialog for item 80 with codes 11 and 12;
					// the purchase then waits for fire or hash.
					if (InputState.fire) {
						InputState.consume();

						// Confirm item trade
						Label label = new Label("", Network.font);

						label.append(Network.text(144));
						label.append(new Label(" " + Network.shop.formatPrice(Item.create((byte) (80), world).productId), Network.font));

						this.world.textBox.setText(label.toString());

						this.world.dialog.setLeft(Hint.okText, 11);
						this.world.dialog.setRight(Hint.noText, 12);

						this.confirming = true;
						awaitingConfirm = true;

						world.actionTarget = this;
						world.stopAll();
					} else {
						world.cursorSprite.frame = 5;

						world.caption = Network.text(141);
					}
				}
			}

			// Whenever the stock is empty and no type-34 actor exists, one is created at its
			// default tile.
			if (inventory.size == 0 && world.findActor((byte) (34)) == null) {
				Villager actor = new Villager(x, y, width, height, spriteType, (byte) (34), world, -1, -1);

				actor.initSprite();

				this.world.actors.put(this.world.actors.nextIndex++, actor);
			}
		} else if (type == 50 || type == 36 || type == 55) {
			// Types 50, 36 and 55 are removed when clicked; type 55 also shows its stored variant.
			if (world.canMove && visible) {
				if (InputState.fire) {
					InputState.consume();

					this.world.removeActor(this);
				} else {
					world.cursorSprite.frame = 5;

					world.caption = Network.text(140);
				}
			}

			if (type == 55) {
				// Change villager look according to the stored variant
				if (inventory.size > 0) {
					sprite.frame = (Byte) inventory.toArray()[0];
				}
			}
		} else if (type == 34) {
			// Pick a new target when none is set or the current one is reached
			if ((targetX == 0 && targetY == 0) || (Math
			.abs(targetX - (tileX << 5) - offsetX / 100) < 8
			&& Math.abs(targetY - (tileY << 5) - offsetY / 100) < 8)) {

				// Targets fall in x 2016 to 2143 and y 224 to 319, because the absolute remainder
				// ranges from 0 to 127 and 0 to 95.
				targetX = (short) (2016 + Math.abs(Network.random.nextInt() % 128));
				targetY = (short) (224 + Math.abs(Network.random.nextInt() % 96));
			} else {
				// Split the movement between both axes in proportion to the remaining distance
				int distanceX = Math.abs(targetX - (tileX << 5) - offsetX / 100), distanceY = Math.abs(targetY - (tileY << 5) - offsetY / 100);

				// Both shares come from the same sum, and that sum is never zero here because the
				// branch above catches any target closer than 8 pixels on both axes. Example: 60
				// pixels left in x and 40 in y give shares 60 and 40.
				int shareX = (distanceX * 100 / (distanceX + distanceY)), shareY = (distanceY * 100 / (distanceX + distanceY));

				if (targetX - (tileX << 5) - offsetX / 100 > 0) {
					sprite.transform = 0;
					// The step is share × elapsed / 100, shifted left by 4 and divided by 4; with
					// share 60 and 50 ms that is 30, then 480, then 120 hundredths, about 1.2
					// pixels.
					this.offsetX = (short) (this.offsetX + (shareX * (Network.currentTime - this.lastTick) / 100L << 4) / 4L);
				} else {
					sprite.transform = 2;
					this.offsetX = (short) (this.offsetX - (shareX * (Network.currentTime - this.lastTick) / 100L << 4) / 4L);
				}

				if (targetY - (tileY << 5) - offsetY / 100 > 0) {
					this.offsetY = (short) (this.offsetY + (shareY * (Network.currentTime - this.lastTick) / 100L << 4) / 4L);
				} else {
					this.offsetY = (short) (this.offsetY - (shareY * (Network.currentTime - this.lastTick) / 100L << 4) / 4L);
				}

				// Reset after both axes moved so that both used the same elapsed time.
				this.lastTick = Network.currentTime;

				// Carrying whole tiles out of the offset keeps it within plus or minus one tile.
				if (this.offsetX / 100 >= 32) {
					this.offsetX -= 32 * 100;

					++this.tileX;
				} else if (this.offsetX / 100 <= -32) {
					this.offsetX += 32 * 100;

					--this.tileX;
				}

				if (this.offsetY / 100 >= 32) {
					this.offsetY -= 32 * 100;

					++this.tileY;
				} else if (this.offsetY / 100 <= -32) {
					this.offsetY += 32 * 100;

					--this.tileY;
				}
			}

			// Unlike the constructor, the box here is shifted half a tile left and up from the
			// tile corner and follows the offsets, so the camera test tracks the moving sprite.
			this.boundLeft = (this.tileX << 5) - (32 / 2) + this.offsetX / 100;
			this.boundTop = (this.tileY << 5) + (32 / 2) + this.offsetY / 100;
			this.boundRight = this.boundLeft + (Hint.widths.getInt(type) << 5);
			this.boundBottom = this.boundTop - (Hint.heights.getInt(type) << 5);

			return;
		} else if (type == 10) {
			// Type 10 opens the main ListPanel menu in state 6; as with type 19, a caption already
			// set this frame is kept.
			if (world.canMove && visible) {
				if (InputState.fire) {
					InputState.consume();

					world.activeActor = this;
					this.openMainMenu();

					world.setState(6);
				}

				if (world.caption == null) {
					world.cursorSprite.frame = 2;
					world.caption = Network.text(145);
				}
			}

			return;
		} else if (type == 40) {
			if (world.canMove && visible) {
				// The type-40 actor at tile column 26 switches the room to state 15; one anywhere
				// else becomes the active actor and switches to state 18.
				if (this.tileX == 26) {
					if (InputState.fire) {
						InputState.consume();

						world.setState(15);
						world.stopAll();

						return;
					} else {
						world.cursorSprite.frame = 5;
						world.caption = Network.text(118);
					}
				} else {
					if (InputState.fire) {
						InputState.consume();

						world.activeActor = this;

						world.setState(18);
					} else {
						world.cursorSprite.frame = 5;

						world.caption = Network.text(267);
					}
				}
			}

			return;
		} else if (type == 28) {
			if (world.canMove && visible) {
				if (InputState.fire) {
					InputState.consume();

					// Playing needs an idle, standing or sitting cat and an existing type-38
					// actor; without that actor, message 15 is shown instead.
					if (world.cat.action == Cat.IDLE || world.cat.action == Cat.STAND || world.cat.action == Cat.SIT) {
						Villager rabbit = world.findActor((byte) (38));

						if (rabbit != null) {
							// The cat plays only while its bonus is active or its mood is at least
							// 60; each play uses one of the type-38 actor's lifetime units and the
							// actor is removed when none are left.
							if (world.cat.bonusActive == true || world.cat.mood >= 60) {
								rabbit.lifetime--;

								if (rabbit.lifetime <= 0) {
									world.removeType((byte) (38));
								}

								world.cat.setAction(Cat.PLAY_RABBIT);
							}
							return;
						} else {
							world.addMessage(15);
						}
					}
				} else {
					world.cursorSprite.frame = 5;

					world.caption = Network.text(146);
				}
			}

			return;
		} else if (type == 60) {
			if (world.canMove && visible) {
				if (InputState.fire) {
					InputState.consume();

					// The first type-60 actor is looked up, so with a single dog its lifetime of 3
					// allows three plays.
					Villager dog = world.findActor((byte) (60));

					if ((world.cat.action == Cat.IDLE || world.cat.action == Cat.STAND) && dog.lifetime > 0) {
						world.cat.setAction(Cat.PLAY_DOG);
						dog.lifetime--;
					}
				} else {
					world.cursorSprite.frame = 5;

					world.caption = Network.text(146);
				}
			}

			return;
		} else if (type == 46) {
			// Type 46 removes every type-46 actor and starts the cat's pick-up action, but only
			// for an idle, standing or sitting cat.
			if (world.canMove && visible) {
				if (InputState.fire) {
					InputState.consume();

					if (world.cat.action == Cat.IDLE || world.cat.action == Cat.STAND || world.cat.action == Cat.SIT) {
						world.removeType((byte) (46));

						world.cat.setAction(Cat.PICK_UP);
					}
				} else {
					world.cursorSprite.frame = 5;

					world.caption = Network.text(147);
				}
			}

			return;
		} else if (type == 14) {
			// Occasionally play the alternative animation
			if (sprite.isFinished()) {
				if (sprite.animation == 0 || sprite.animation == 1) {
					// The unsigned shift makes the random value non-negative, so a roll of 0 out
					// of 20 gives a 1 in 20 chance of the alternative animation each time an
					// animation ends.
					int roll = (Network.random.nextInt() >>> 1) % 0x14;

					if (roll == 0) {
						sprite.setAnimation(1, false);
					} else {
						sprite.setAnimation(0, true);
					}
				}
			}

			if (world.canMove && visible) {
				// Talking needs an idle or standing cat; this villager becomes the active actor so
				// the talk can refer back to it.
				if (InputState.fire && (world.cat.action == Cat.IDLE || world.cat.action == Cat.STAND)) {
					InputState.consume();

					world.activeActor = this;

					world.cat.setAction(Cat.TALK);
				}

				if (world.caption == null) {
					world.cursorSprite.frame = 5;
					world.caption = Network.text(198);
				}
			}

			return;
		} else if (type == 54) {
			// A bath can start only while no start time is stored; fire stores it, puts the cat
			// into its bath action and resets the stage.
			if (world.canMove && visible && !(inventory.size != 0)) {
				if (InputState.fire && (world.cat.action == Cat.IDLE || world.cat.action == Cat.STAND)) {
					InputState.consume();

					world.cat.setAction(Cat.BATH);

					this.inventory.put(this.inventory.nextIndex++, new Long(Network.currentTime));

					this.stage = 0;
				} else {
					world.cursorSprite.frame = 5;
					world.caption = Network.text(146);
				}
			}

			if (stage == 3) {
				// Stage 3 is the bath: speed 11 and a random animation pick, with a 1 in 10 chance
				// of animation 2, each time an animation ends.
				long start = (Long) inventory.toArray()[0];

				this.speed = 0xb;

				if (sprite.isFinished()) {
					int roll = (Network.random.nextInt() >>> 1) % 0xa;

					if (roll == 0) {
						sprite.setAnimation(2, true);
					} else {
						sprite.setAnimation(1, true);
					}
				}

				// Move on to the next stage after 17.5 seconds
				if (Network.currentTime - start > 17500) {
					world.cat.setAction(Cat.BATH_END);

					this.stage = 4;

					sprite.setAnimation(3, false);
				}
			} else if (stage == 4) {
				this.speed = 0xb;

				// Stage 4 waits for that animation to finish, then loops animation 4, stops the
				// sound and starts stage 5 at the faster speed 16.
				if (sprite.isFinished()) {
					this.stage = 5;

					sprite.setAnimation(4, true);

					Network.sound.stop();
				}
			} else if (stage == 5) {
				this.speed = 0x10;

				// Remove the villager once it has left the room
				if (tileX < 0 || tileX >= 75) {
					// Removed once it has walked past tile column 0 or 74, that is out of the
					// room.
					Network.sound.stop();

					world.removeActor(this);
				}
			}

			// Pick a new target when none is set or the current one is reached, else move towards it
			if (stage == 3 || stage == 4 || stage == 5) {
				// Only x is compared here; this villager moves horizontally only and keeps its
				// row.
				if ((targetX == 0 && targetY == 0) || (Math
				.abs(targetX - (tileX << 5) - offsetX / 100) < 8)) {
					if (stage == 3) {
						short newTargetX;

						do {
							// The signed remainder puts targets between 641 and 895 pixels, and
							// the loop retries until the new target is at least 96 pixels from the
							// old one, so each stroll is clearly visible.
							newTargetX = (short) (768 + (Network.random.nextInt() % 128));
						} while (Math.abs(targetX - newTargetX) < 96);

						this.targetX = newTargetX;
					} else {
						// When leaving, the target is the room edge on the side it is already
						// heading: 2464 pixels (tile 77) to the right or -64 to the left, both
						// past the removal limits.
						int directionX = (targetX - (tileX << 5) - offsetX / 100);

						if (directionX > 0) {
							this.targetX = 2464;
						} else {
							this.targetX = -64;
						}
					}
				} else {
					int directionX = (targetX - (tileX << 5) - offsetX / 100);

					if (directionX > 0) {
						sprite.transform = 0;
						// Speed is in hundredths of a pixel per millisecond: 20 ms at speed 11
						// moves 220 hundredths, about 2.2 pixels.
						this.offsetX += ((Network.currentTime - this.lastTick) * this.speed);
					} else {
						sprite.transform = 2;
						this.offsetX -= ((Network.currentTime - this.lastTick) * this.speed);
					}

					this.lastTick = Network.currentTime;

					if (this.offsetX / 100 >= 32) {
						this.offsetX -= 32 * 100;

						++this.tileX;
					} else if (this.offsetX / 100 <= -32) {
						this.offsetX += 32 * 100;

						--this.tileX;
					}
				}
			}

			// The hit box starts two tiles left of the tile, unlike the other movers.
			this.boundLeft = ((this.tileX - 2) << 5) + this.offsetX / 100;
			this.boundTop = ((this.tileY + 1) << 5) + this.offsetY / 100;
			this.boundRight = this.boundLeft + (Hint.widths.getInt(type) << 5);
			this.boundBottom = this.boundTop - (Hint.heights.getInt(type) << 5);

			return;
		} else if (type == 2) {
			// If the villager has not defined inventory yet, set the initial values
			if (this.inventory.size == 0) {
				// The first update stores the start time, and the frame then grows with the days
				// since then.
				this.inventory.put(this.inventory.nextIndex++, new Long(Network.currentTime));
			}

			long start = (Long) inventory.toArray()[0];

			// 86400000 ms is one day, so each frame covers one week; example: 15 days gives 15 >
			// 14 and frame 2, and anything past 28 days stays at frame 4.
			if ((Network.currentTime - start) / 86400000 > 28) {
				this.sprite.frame = 4;
			} else if ((Network.currentTime - start) / 86400000 > 21) {
				this.sprite.frame = 3;
			} else if ((Network.currentTime - start) / 86400000 > 14) {
				this.sprite.frame = 2;
			} else if ((Network.currentTime - start) / 86400000 > 7) {
				this.sprite.frame = 1;
			} else {
				this.sprite.frame = 0;
			}

			return;
		} else if (type == 35) {
			// Nothing here...
		} else if (type == 27 || type == 31 || type == 52) {
			// Types 27, 31 and 52 cycle through stages: 0 resting and clickable, 1 held at the
			// camera point, 2 falling, 3 sliding sideways.
			if (stage == 0) {
				// Once lifetime is used up, the actor is replaced by a type-55 actor on the same
				// tile holding variant 3 for type 27 and 0 for the others.
				if (lifetime <= 0) {
					world.removeActor(this);

					Villager actor = new Villager(x, y, width, height, spriteType, (byte) (55), world, tileX, tileY);

					if (type == 27) {
						actor.inventory.put(actor.inventory.nextIndex++, new Byte((byte) (3)));
					} else if (type == 31) {
						actor.inventory.put(actor.inventory.nextIndex++, new Byte((byte) (0)));
					} else if (type == 52) {
						actor.inventory.put(actor.inventory.nextIndex++, new Byte((byte) (0)));
					}

					actor.initSprite();

					this.world.actors.put(this.world.actors.nextIndex++, actor);
				} else {
					if (world.canMove && visible
					&& (!(world.cat.action == Cat.FLY || world.cat.action == Cat.FLY_2 || world.cat.action == Cat.FLY_3 || world.cat.action == Cat.FLY_4))) {
						// Fire picks it up while the cat is not in any fly action: stage 1 starts
						// and free movement stops.
						if (InputState.fire) {
							InputState.consume();

							this.stage = 1;

							world.canMove = false;
						} else {
							world.cursorSprite.frame = 5;
							world.caption = Network.text(147);
						}
					}

					if (type == 52) {
						sprite.transform = 0;
					}
				}
			} else if (stage == 1) {
				// A second fire drops it: stage 2 starts with speed 32, and lastTick is reset so
				// the fall does not include the time it was held.
				if (InputState.fire) {
					InputState.consume();

					stage = 2;

					speed = 32;

					lastTick = Network.currentTime;

					world.canMove = true;
				} else {
					world.cursorSprite.frame = 1;
					world.caption = Network.text(149);
				}

				// Follow the camera point
				this.tileX = (byte) (world.cameraX / 32);
				this.tileY = (byte) (world.cameraY / 32);
				// Example: cameraX 100 gives tileX 3 and offsetX (100 - 96 + 16) × 100 = 2000, so
				// the half-tile shift in the bounds below puts boundLeft exactly at the camera x.
				this.offsetX = ((world.cameraX - (this.tileX << 5)) + 16) * 100;
				this.offsetY = (world.cameraY - (this.tileY << 5)) * 100;
			} else if (stage == 2) {
				// Landing happens at pixel y 416, the top of tile row 13, and only while moving
				// down or at rest; a deeper tileY is clamped back to 13.
				if ((tileY << 5) + offsetY / 100 >= 416 && speed >= 0) {
					if (tileY > 13) {
						offsetY = 0;
						tileY = 13;

						stage = 0;
					} else {
						offsetY = 0;

						stage = 0;
					}
				} else {
					// Example: 30 ms at speed 40 adds 300 hundredths, 3 pixels downward.
					offsetY += ((Network.currentTime - lastTick) * speed) / 4;

					lastTick = Network.currentTime;

					// Falling speed grows by 1 each update up to 128, and an upward speed left by
					// a bounce shrinks by 2 each update until it falls again.
					if (speed >= 0 && speed < 128) {
						++speed;
					} else if (speed < 0) {
						speed += 2;
					}

					if (offsetY / 100 >= 32) {
						offsetY -= 32 * 100;

						++tileY;

						// On reaching tile row 13, type 27 reverses its speed and bounces; the
						// others stop with speed 0, which satisfies the landing test on the next
						// update.
						if (tileY == 13) {
							// Type 27 bounces back up, the others stop
							if (type == 27) {
								speed = (short) - (speed);
							} else {
								offsetY = 0;
								speed = 0;
							}
						}
					}

					// Moving up across a tile border during a bounce carries back into the row
					// above.
					if (offsetY / 100 <= -32) {
						offsetY += 32 * 100;

						--tileY;
					}
				}
			} else if (stage == 3) {
				// The slide slows by one speed unit per update, regardless of elapsed time, and
				// stops at tile column 73 or 1.
				if (speed > 0) {
					if (type == 52) {
						sprite.transform = 0;
					}

					// Elapsed time is divided by 10 before scaling, so an update less than 10 ms
					// after the last adds no movement.
					offsetX += ((Network.currentTime - lastTick) / 10) * speed;

					lastTick = Network.currentTime;

					--speed;

					if (offsetX / 100 >= 32) {
						offsetX -= 32 * 100;

						++tileX;

						if (tileX >= 73) {
							speed = 0;
						}
					}
				} else if (speed < 0) {
					if (type == 52) {
						sprite.transform = 2;
					}

					offsetX += ((Network.currentTime - lastTick) / 10) * speed;

					lastTick = Network.currentTime;

					++speed;

					if (offsetX / 100 <= -32) {
						offsetX += 32 * 100;

						--tileX;

						if (tileX <= 1) {
							speed = 0;
						}
					}
				} else {
					// With speed at 0 the object settles back into stage 0 at row offset 0.
					offsetY = 0;

					stage = 0;

					sprite.setAnimation(0, true);
				}
			}

			// The hit box follows the sprite's live position with a half-tile shift, so it can be
			// clicked again where it lands.
			this.boundLeft = (this.tileX << 5) - (32 / 2) + this.offsetX / 100;
			this.boundTop = ((this.tileY + 1) << 5) + this.offsetY / 100;
			this.boundRight = this.boundLeft + (Hint.widths.getInt(type) << 5);
			this.boundBottom = this.boundTop - (Hint.heights.getInt(type) << 5);

			return;
		} else if (type == 64) {
			// Type 64 asks a yes/no question (text 236, codes 13 and 14), clears the caption and
			// switches to state 2.
			if (world.canMove && visible
			&& (!(world.cat.action == Cat.FLY || world.cat.action == Cat.FLY_2 || world.cat.action == Cat.FLY_3 || world.cat.action == Cat.FLY_4))) {
				if (InputState.fire) {
					InputState.consume();

					Label label = new Label("", Network.font);

					label.append(Network.text(236));
					this.world.textBox.setText(label.toString());

					world.dialog.setLeft(Hint.yesText, 13);
					world.dialog.setRight(Hint.noText, 14);
					world.activeActor = this;

					this.confirming = true;

					this.world.stopAll();

					world.actionTarget = this;
					world.caption = null;
					world.setState(2);
				} else {
					world.cursorSprite.frame = 5;

					world.caption = Network.text(267);
				}
			}
		}
	}

	/**
	 * Saves the camera point, then builds and places this villager's radial buttons around the
	 * clamped point; only types 24 and 11 get buttons.
	 */
	private void layoutChoices() {
		// Remember the camera point to restore it later
		this.homeX = world.cameraX;
		this.homeY = world.cameraY;

		// Keep the buttons inside the room
		this.clampX = homeX;
		this.clampY = homeY;

		// Clamps to 64–2304 in x and 64–352 in y, so buttons one radius away from the point stay
		// inside the room.
		if (this.clampX < 64) {
			this.clampX = 64;
		} else if (this.clampX > 2304) {
			this.clampX = 2304;
		}

		if (this.clampY < 64) {
			this.clampY = 64;
		} else if (this.clampY > 352) {
			this.clampY = 352;
		}

		// Create the choice buttons of this villager
		if (type == 24) {
			choices.clear();

			// The byte code on each button matches the code setupOptions gives that category's
			// item buttons: 7 for cursor 0, 6 for 1, 9 for 2 and 8 for 3.
			choices.put(choices.nextIndex++, new Button(x, y, width,
			height, spriteType, Network.text(273), (byte) (7), null, world));

			choices.put(choices.nextIndex++, new Button(x, y, width,
			height, spriteType, Network.text(274), (byte) (6), null, world));

			choices.put(choices.nextIndex++, new Button(x, y, width,
			height, spriteType, Network.text(275), (byte) (9), null, world));

			choices.put(choices.nextIndex++, new Button(x, y, width,
			height, spriteType, Network.text(276), (byte) (8), null, world));
		} else if (type == 11) {
			choices.clear();

			choices.put(choices.nextIndex++, new Button(x, y, width,
			height, spriteType, Network.text(277), (byte) (12), null, world));

			choices.put(choices.nextIndex++, new Button(x, y, width,
			height, spriteType, Network.text(278), (byte) (11), null, world));

			choices.put(choices.nextIndex++, new Button(x, y, width,
			height, spriteType, Network.text(279), (byte) (10), null, world));
		}

		if (choices.size > 0) {
			if (choices.size == 3) {
				// Arrange the buttons around the camera point
				byte radius = (byte) (world.cursorSprite.frameWidth(0) + (world.cursorSprite.frameWidth(0) >> 2));

				Button buttonA = (Button) choices.toArray()[0];
				buttonA.x = (short) (clampX);
				buttonA.y = (short) (clampY - radius);

				Button buttonB = (Button) choices.toArray()[1];
				// 86/100 approximates cos 30° and radius >> 1 is sin 30°, so the three buttons sit
				// at the top, lower right and lower left of a circle; radius 30 gives x offsets of
				// ±25 and y offset +15.
				buttonB.x = (short) (clampX + radius * 86 / 100);
				buttonB.y = (short) (clampY + (radius >> 1));

				Button buttonC = (Button) choices.toArray()[2];
				buttonC.x = (short) (clampX - radius * 86 / 100);
				buttonC.y = (short) (clampY + (radius >> 1));
			} else if (choices.size == 4) {
				// Arrange the buttons around the camera point
				byte radius = (byte) (world.cursorSprite.frameWidth(0) + (world.cursorSprite.frameWidth(0) >> 2));

				Button buttonA = (Button) choices.toArray()[0];
				// Four buttons go to the top, right, bottom and left of the point at one radius.
				buttonA.x = (short) (clampX);
				buttonA.y = (short) (clampY - radius);

				Button buttonB = (Button) choices.toArray()[1];
				buttonB.x = (short) (clampX + radius);
				buttonB.y = (short) (clampY);

				Button buttonC = (Button) choices.toArray()[2];
				buttonC.x = (short) (clampX);
				buttonC.y = (short) (clampY + radius);

				Button buttonD = (Button) choices.toArray()[3];
				buttonD.x = (short) (clampX - radius);
				buttonD.y = (short) (clampY);
			}

			// Set default cursor position
			this.cursor = 0;
		}
	}

	/**
	 * Builds the main ListPanel; the farm entry appears only once the farm view was visited, as a
	 * buy entry (action 2) while locked or an enter entry (action 0) otherwise, followed by
	 * actions 1 and 4 and a back key with action 10.
	 */
	public final void openMainMenu() {
		menu = new ListPanel(this, Network.font, x, y, width, height, spriteType);

		if (world.farmView.visited) {
			if (world.farmView.locked) {
				menu.addItem(Network.stringBase + 113, 2);
			} else {
				menu.addItem(0, 0);
			}
		}

		menu.addItem(1, 1);
		menu.addItem(Network.stringBase + 32, 4);
		menu.setRight(Hint.back, 10);
	}

	/**
	 * Same layout as the main menu for the house view, using actions 7 or 5, then 6 and 9, with
	 * back again on action 10.
	 */
	public final void openSecondMenu() {
		menu = new ListPanel(this, Network.font, x, y, width, height, spriteType);

		if (world.houseView.visited) {
			if (world.houseView.locked) {
				menu.addItem(Network.stringBase + 113, 7);
			} else {
				menu.addItem(0, 5);
			}
		}

		menu.addItem(1, 6);
		menu.addItem(Network.stringBase + 32, 9);
		menu.setRight(Hint.back, 10);
	}

	/**
	 * Rebuilds the option buttons for one type-24 category, each carrying the item and how many of
	 * it the player owns; the categories are items 1–7, tools 10–12, items 30–31 and clothes
	 * 20–23.
	 */
	public final void setupOptions(byte cursor) {
		if (cursor == 0) {
			// Refresh options and create indexed ones
			options.clear();

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (7), Item.create((byte) (1), world), world.itemCount((byte) (1)), world));

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (7), Item.create((byte) (2), world), world.itemCount((byte) (2)), world));

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (7), Item.create((byte) (3), world), world.itemCount((byte) (3)), world));

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (7), Item.create((byte) (4), world), world.itemCount((byte) (4)), world));

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (7), Item.create((byte) (5), world), world.itemCount((byte) (5)), world));

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (7), Item.create((byte) (7), world), world.itemCount((byte) (7)), world));

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (7), Item.create((byte) (6), world), world.itemCount((byte) (6)), world));
		} else if (cursor == 1) {
			// Refresh options and create indexed ones
			options.clear();

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (6), Item.create((byte) (10), world), world.itemCount((byte) (10)), world));

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (6), Item.create((byte) (11), world), world.itemCount((byte) (11)), world));

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (6), Item.create((byte) (12), world), world.itemCount((byte) (12)), world));
		} else if (cursor == 2) {
			// Refresh options and create indexed ones
			options.clear();

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (9), Item.create((byte) (30), world), world.itemCount((byte) (30)), world));

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (9), Item.create((byte) (31), world), world.itemCount((byte) (31)), world));
		} else if (cursor == 3) {
			// Refresh options and create indexed ones
			options.clear();

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (8), Item.create((byte) (20), world), world.itemCount((byte) (20)), world));

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (8), Item.create((byte) (21), world), world.itemCount((byte) (21)), world));

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (8), Item.create((byte) (23), world), world.itemCount((byte) (23)), world));

			options.put(options.nextIndex++, new Button(x, y, width,
			height, spriteType, (byte) (8), Item.create((byte) (22), world), world.itemCount((byte) (22)), world));
		}
	}

	/**
	 * Handles ListPanel actions: 0, 1 and 4 and their house counterparts 5, 6 and 9 enter views, 2
	 * and 7 offer an unlock, 3 and 8 buy it, 10 closes and 11 returns to the list.
	 */
	protected final void onAction(Object data, int index) {
		if (index == 0) {
			Network.sound.stop();

			world.setState(7);
		} else if (index == 1) {
			world.farmView.visited = true;
			Network.sound.stop();

			world.setState(8);
		} else if (index == 4) {
			// While the farm is locked, action 4 is handled exactly like the buy entry 2.
			if (world.farmView.locked) {
				// Simulate internal button press
				this.onAction(null, 2);
			} else {
				Network.sound.stop();

				world.setState(9);
			}
		} else if (index == 2) {
			// Shows a yes/no popup with product 64's price; yes sends action 3, no sends action
			// 11.
			Label label = new Label("", Network.font);

			label.append(Network.text(35));
			label.append(new Label(" " + Network.shop.formatPrice(((int) (64))), Network.font));

			menu.showPopup((byte) (0), label.toString(),
			new Label(Hint.yesText, Network.font).toString(), 3,
			new Label(Hint.noText, Network.font).toString(), 11
			);
			menu.reset();
		} else if (index == 3) {
			// On a failed purchase only the error is shown, and the menu stays as it was.
			if (!Network.shop.matchesPurchase(((int) (64)))) {
				Network.shop.showError();

				return;
			}

			world.farmView.locked = false;

			// After unlocking, the menu is rebuilt so the enter entry replaces the buy entry.
			menu.showList();
			this.openMainMenu();
		} else if (index == 5) {
			Network.sound.stop();

			world.setState(11);
		} else if (index == 6) {
			world.houseView.visited = true;
			Network.sound.stop();

			world.setState(12);
		} else if (index == 9) {
			if (world.houseView.locked) {
				// Simulate internal button press
				this.onAction(null, 7);
			} else {
				Network.sound.stop();

				world.setState(13);
			}
		} else if (index == 7) {
			Label label = new Label("", Network.font);

			label.append(Network.text(35));
			// Same unlock flow for the house view, priced from product 89; yes sends action 8.
			label.append(new Label(" " + Network.shop.formatPrice(((int) (89))), Network.font));

			menu.showPopup((byte) (0), label.toString(),
			new Label(Hint.yesText, Network.font).toString(), 8,
			new Label(Hint.noText, Network.font).toString(), 11
			);
			menu.reset();
		} else if (index == 8) {
			if (!Network.shop.matchesPurchase(((int) (89)))) {
				Network.shop.showError();

				return;
			}

			world.houseView.locked = false;

			menu.showList();
			this.openSecondMenu();
		} else if (index == 10) {
			// Closing drops both the active actor and the menu, so the next handleInput call on
			// this villager falls through to options or choices.
			world.activeActor = null;
			menu = null;

			world.setState(4);
		} else if (index == 11) {
			menu.showList();
		}
	}

	/**
	 * Checks three modes in turn: an open ListPanel takes all input, then a non-empty option list,
	 * then the radial choices; hash in a mode clears it and drops back to the next one.
	 */
	public final void handleInput() {
		if (menu != null) {
			this.menu.update();
		} else if (this.options.size > 0) {
			if (this.awaitingConfirm) {
				// A pending selection is applied to the last owned item whose id matches the
				// selected button, searched from the end of the player's items.
				Button button = (Button) this.options.toArray()[this.selected];

				Item owned;

				for (byte index = (byte) (this.world.items.size - 1); index >= 0; --index) {
					owned = (Item) this.world.items.toArray()[index];

					if (owned.id != button.item.id) {
						continue;
					}

					// If the inventory already holds an item of the same kind, a dialog asks
					// first: yes/no (codes 5 and 6) in general, or an OK-only notice (code 4) for
					// ids 30 and 31.
					if (!this.confirming) {
						for (byte i = 0; i < this.inventory.size; ++i) {
							Item held = (Item) this.inventory.toArray()[i];

							if (held.isKind(owned.id)) {
								if (owned.id != 31 && owned.id != 30) {
									this.world.textBox.setText(Network
									.text(151).toString());

									this.world.dialog.setLeft(Hint.yesText, 5);
									this.world.dialog.setRight(Hint.noText, 6);
									this.confirming = true;
								} else {
									this.world.textBox.setText(Network
									.text(150).toString());

									this.world.dialog.setLeft(-1, -1);
									this.world.dialog.setRight(Hint.okText, 4);
									this.confirming = true;
								}
							}
						}
					}

					if (!this.confirming) {
						// Ids 10 and 30 are not used up when handed over; every other id loses one
						// unit.
						if (owned.id != 10 && owned.id != 30) {
							// Update amount of remaining item
							owned.count--;
						}

						// Id 30 hands over a fresh copy, so the player's own item stays unchanged.
						if (owned.id == 30) {
							this.inventory.put(this.inventory.nextIndex++, Item.create((byte) (30), this.world));
						} else {
							this.inventory.put(this.inventory.nextIndex++, owned);
						}

						// Auto delete sold item
						if (owned.count <= 0) {
							// An item at zero or below is removed from the player's list, though
							// the inventory still refers to it.
							this.world.items.removeAt(this.world.items.indexOf(owned));
						}

						// Reset camera position
						this.world.cameraX = this.homeX;
						this.world.cameraY = this.homeY;

						// Handing over ends the interaction: camera restored, active actor
						// cleared, both lists emptied and state 4 set.
						this.world.activeActor = null;

						this.options.clear();
						this.choices.clear();

						this.world.setState(4);
						this.awaitingConfirm = false;

						// The first hand-over of a kind-2 item also shows message 6, once only.
						if (!this.world.flagsSeen[6] && owned.isKind((byte) (2))) {
							this.world.addMessage(6);
							this.world.flagsSeen[6] = true;
						}
					}
					// Only the first matching item is processed; with no match nothing changes and
					// the selection stays pending.
					break;
				}
			} else {
				// Shop inventory selection
				if (InputState.leftHeld) {
					InputState.consume();

					// Left and right move the selection with wrap-around, so from 0 left goes to
					// the last option.
					this.selected--;

					if (this.selected < 0) {
						this.selected = (byte) (this.options.size - 1);
					}
				}
				if (InputState.rightHeld) {
					InputState.consume();

					this.selected++;

					if (this.selected >= this.options.size) {
						this.selected = 0;
					}
				}
				// Hash empties the option list and returns, so the radial choices take over on the
				// next call.
				if (InputState.hashHeld) {
					InputState.consume();

					this.options.clear();

					return;
				}
				if (InputState.fire) {
					InputState.consume();

					switch (this.type) {
					case 11: {
						Button button = (Button) this.options.toArray()[this.selected];

						// Every type-11 purchase is checked first; on failure nothing is created.
						if (!Network.shop.matchesPurchase(button.item.productId)) {
							Network.shop.showError();

							return;
						}

						Villager actor = null;

						// Maps the bought item id to the actor type it places; the new actor takes
						// its default tile from the Hint tables.
						if (button.item.id == 49) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (12), this.world, -1, -1);
						} else if (button.item.id == 46) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (16), this.world, -1, -1);
						} else if (button.item.id == 42) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (2), this.world, -1, -1);
						} else if (button.item.id == 44) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (18), this.world, -1, -1);
						} else if (button.item.id == 53) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (51), this.world, -1, -1);
						} else if (button.item.id == 74) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (32), this.world, -1, -1);
						} else if (button.item.id == 73) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (38), this.world, -1, -1);
						} else if (button.item.id == 75) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (46), this.world, -1, -1);
						} else if (button.item.id == 70) {
							// Only one of types 41, 42 and 43 can exist at a time
							this.world.removeType((byte) (42));
							// Buying one of types 41, 42 and 43 removes the other two, so only one
							// of them is ever placed.
							this.world.removeType((byte) (43));

							actor = new Villager(x, y, width, height, spriteType, (byte) (41), this.world, -1, -1);
						} else if (button.item.id == 71) {
							// Only one of types 41, 42 and 43 can exist at a time
							this.world.removeType((byte) (41));
							this.world.removeType((byte) (43));

							actor = new Villager(x, y, width, height, spriteType, (byte) (42), this.world, -1, -1);
						} else if (button.item.id == 72) {
							// Only one of types 41, 42 and 43 can exist at a time
							this.world.removeType((byte) (41));
							this.world.removeType((byte) (42));

							actor = new Villager(x, y, width, height, spriteType, (byte) (43), this.world, -1, -1);
						} else if (button.item.id == 76) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (30), this.world, -1, -1);
						} else if (button.item.id == 61) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (27), this.world, -1, -1);
						} else if (button.item.id == 62) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (31), this.world, -1, -1);
						} else if (button.item.id == 63) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (52), this.world, -1, -1);
						} else if (button.item.id == 54) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (14), this.world, -1, -1);
						} else if (button.item.id == 55) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (57), this.world, -1, -1);
						} else if (button.item.id == 90) {
							// Item 90 places a new type-58 actor at level 0; items 91 to 94 reuse
							// the existing one and raise the level to 1–4.
							actor = new Villager(x, y, width, height, spriteType, (byte) (58), this.world, -1, -1);

							this.world.upgradeLevel = 0;
						} else if (button.item.id == 91) {
							actor = this.world.findActor((byte) (58));

							this.world.upgradeLevel = 1;
						} else if (button.item.id == 92) {
							actor = this.world.findActor((byte) (58));

							this.world.upgradeLevel = 2;
						} else if (button.item.id == 93) {
							actor = this.world.findActor((byte) (58));

							this.world.upgradeLevel = 3;
						} else if (button.item.id == 94) {
							actor = this.world.findActor((byte) (58));

							this.world.upgradeLevel = 4;
						} else if (button.item.id == 56) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (59), this.world, -1, -1);
						} else if (button.item.id == 66) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (54), this.world, -1, -1);
						} else if (button.item.id == 67) {
							actor = new Villager(x, y, width, height, spriteType, (byte) (60), this.world, -1, -1);
						}

						// For type 58 this re-reads the just-changed upgrade level, so an existing
						// actor shows its new frame.
						actor.initSprite();

						boolean addActor = true;

						// An upgrade never adds a second type-58 actor when one is already in the
						// room.
						if ((button.item.id == 90 || button.item.id == 91 || button.item.id == 92
						|| button.item.id == 93 || button.item.id == 94) && this.world.findActor((byte) (58)) != null) {
							addActor = false;
						}
						if (addActor) {
							this.world.actors.put(this.world.actors.nextIndex++, actor);
						}

						// The button's count goes up so the option shows it as owned.
						button.count++;

						// The first purchase ever also queues messages 9 and 10, each marked seen.
						if (!this.world.flagsSeen[9]) {
							this.world.addMessage(9);
							this.world.flagsSeen[9] = true;

							this.world.addMessage(10);
							this.world.flagsSeen[10] = true;
						}

						Midlet.save();

						this.world.setState(4);

						// Centres the map on the new actor: boundLeft 640, boundRight 704 and a
						// 240-pixel screen give scrollX 640 - 120 + 32 = 552.
						this.world.map.scrollX = actor.boundLeft
						- (Config.screenWidth >> 1) + (actor.boundRight
						- actor.boundLeft >> 1);

						this.world.map.scrollY = actor.boundBottom
						- (Config.screenHeight >> 1) + (actor.boundTop
						- actor.boundBottom >> 1);

						// The map is rendered with the new scroll before the camera point is taken
						// from it.
						this.world.map.render();

						// Centre the camera position to sprite centre position
						this.world.cameraX = this.world.map.scrollX + (Config.screenWidth >> 1);
						// The camera point becomes the screen centre, which is the actor's centre:
						// 552 + 120 = 672 in the example.
						this.world.cameraY = this.world.map.scrollY + (Config.screenHeight >> 1);

						this.options.clear();
						this.choices.clear();

						this.world.caption = null;
						break;
					}
					case 24:
						Button buttonA = (Button) this.options.toArray()[this.selected];

						// An owned item only marks the hand-over as pending, except id 30, which
						// stays unselected while owned.
						if (buttonA.count > 0) {
							this.awaitingConfirm = true;

							if (buttonA.item.id == 30 && buttonA.count != 0) {
								this.awaitingConfirm = false;
							}

							return;
						} else {
							// An unowned item is bought first, added to the player's items and
							// marked owned, then the hand-over is marked pending; the save happens
							// before the message check.
							if (!Network.shop.matchesPurchase(buttonA.item.productId)) {
								Network.shop.showError();

								return;
							}

							world.items.put(world.items.nextIndex++, buttonA.item);
							buttonA.count++;

							this.awaitingConfirm = true;

							Midlet.save();

							// The first purchase of a kind-10 item also shows message 3, once
							// only.
							if (!world.flagsSeen[3] && buttonA.item.isKind((byte) (10))) {
								world.addMessage(3);
								world.flagsSeen[3] = true;
							}
						}
					}
				}
			}
		} else if (choices.size > 0) {
			// Radial mode: the highlighted button's caption is shown every frame.
			Button button = (Button) choices.toArray()[cursor];
			world.caption = button.caption;

			if (!InputState.anyKeyPressed) {
				soldOut = false;
			}

			// Right or down moves forward through the choices and left or up moves back, both
			// wrapping around; forward releases only the last key while back consumes the input.
			if (InputState.rightHeld || InputState.downHeld) {
				InputState.releaseLastKey();

				cursor++;

				if (cursor >= choices.size) {
					cursor = 0;
				}
			}

			if (InputState.leftHeld || InputState.upHeld) {
				InputState.consume();

				cursor--;

				if (cursor < 0) {
					cursor = (byte) (choices.size - 1);
				}
			}

			// Hash closes the choices, restores the camera point and returns to state 4.
			if (InputState.hashHeld) {
				InputState.consume();

				// Reset camera position
				world.cameraX = homeX;
				world.cameraY = homeY;

				world.activeActor = null;

				choices.clear();

				world.setState(4);

				return;
			}
			if (InputState.fire) {
				InputState.consume();

				switch (this.type) {
				case 11:
					// Cursor 0 lists the types not yet in the room, each with a preview sprite;
					// with Config.lite set, types 14 and 16 are never offered.
					if (this.cursor == 0) {
						this.options.clear();

						if (!Config.lite && this.world.findActor((byte) (14)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(14));
							preview.setAnimation(0, true);

							boolean placed = (this.world.findActor((byte) (14)) == null) ? false : true;

							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview, 
							Item.create((byte) (54), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (12)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(12));
							preview.setAnimation(0, true);

							boolean placed = (this.world.findActor((byte) (12)) == null) ? false : true;

							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview, 
							Item.create((byte) (49), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (57)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(57));
							preview.frame = 0;

							boolean placed = (this.world.findActor((byte) (57)) == null) ? false : true;

							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview, 
							Item.create((byte) (55), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (2)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(2));
							preview.frame = 4;

							boolean placed = (this.world.findActor((byte) (2)) == null) ? false : true;

							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview, 
							Item.create((byte) (42), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						// Offer the next upgrade of type 58 while upgrades remain
						if (this.world.upgradeLevel < 4) {
							// The type-58 entry stays on offer while the upgrade level is below 4,
							// whether or not that actor already exists.
							Sprite preview = new Sprite((String) Hint.spritePaths.get(58));
							// The preview frame is 5 plus the next level; level -1 gives frame 5
							// and level 3 gives frame 9.
							preview.frame = 5 + (this.world.upgradeLevel + 1);

							boolean placed = (this.world.findActor((byte) (58)) == null) ? false : true;
							Item upgrade = null;

							// Levels -1 to 3 map to items 90 to 94, so each purchase offers the
							// next upgrade.
							if (this.world.upgradeLevel == -1) {
								upgrade = Item.create((byte) (90), this.world);
							} else if (this.world.upgradeLevel == 0) {
								upgrade = Item.create((byte) (91), this.world);
							} else if (this.world.upgradeLevel == 1) {
								upgrade = Item.create((byte) (92), this.world);
							} else if (this.world.upgradeLevel == 2) {
								upgrade = Item.create((byte) (93), this.world);
							} else if (this.world.upgradeLevel == 3) {
								upgrade = Item.create((byte) (94), this.world);
							}

							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							upgrade, (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (18)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(18));

							boolean placed = (this.world.findActor((byte) (18)) == null) ? false : true;
							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (44), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (51)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(51));
							preview.setAnimation(0, false);

							boolean placed = (this.world.findActor((byte) (51)) == null) ? false : true;

							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview, 
							Item.create((byte) (53), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (59)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(59));

							boolean placed = (this.world.findActor((byte) (59)) == null) ? false : true;
							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (56), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (!Config.lite && this.world.findActor((byte) (16)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(16));
							preview.frame = 1;

							boolean placed = (this.world.findActor((byte) (16)) == null) ? false : true;

							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (46), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}
					} else if (this.cursor == 1) {
						// Cursor 1 lists types 41, 42, 43, 38, 32, 46 and 30 when absent; with
						// Config.lite set, type 41 is never offered.
						this.options.clear();

						if (!Config.lite && this.world.findActor((byte) (41)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(41));

							boolean placed = (this.world.findActor((byte) (41)) == null) ? false : true;
							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (70), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (42)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(42));

							boolean placed = (this.world.findActor((byte) (42)) == null) ? false : true;
							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (71), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (43)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(43));

							boolean placed = (this.world.findActor((byte) (43)) == null) ? false : true;
							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (72), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (38)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(38));

							boolean placed = (this.world.findActor((byte) (38)) == null) ? false : true;
							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (73), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (32)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(32));

							boolean placed = (this.world.findActor((byte) (32)) == null) ? false : true;
							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (74), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (46)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(46));

							boolean placed = (this.world.findActor((byte) (46)) == null) ? false : true;
							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (75), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (30)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(30));

							boolean placed = (this.world.findActor((byte) (30)) == null) ? false : true;
							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (76), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}
					} else if (this.cursor == 2) {
						// Cursor 2 lists types 27, 31, 52, 54 and 60 when absent.
						this.options.clear();

						if (this.world.findActor((byte) (27)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(27));
							preview.setAnimation(0, true);

							boolean placed = (this.world.findActor((byte) (27)) == null) ? false : true;
							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (61), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (31)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(31));
							preview.setAnimation(0, true);

							boolean placed = (this.world.findActor((byte) (31)) == null) ? false : true;
							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (62), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (52)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(52));
							preview.setAnimation(0, true);

							boolean placed = (this.world.findActor((byte) (52)) == null) ? false : true;
							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (63), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (54)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(54));

							boolean placed = (this.world.findActor((byte) (54)) == null) ? false : true;
							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (66), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}

						if (this.world.findActor((byte) (60)) == null) {
							Sprite preview = new Sprite((String) Hint.spritePaths.get(60));

							boolean placed = (this.world.findActor((byte) (60)) == null) ? false : true;
							this.options.put(this.options.nextIndex++, new Button(x, y, width, height, spriteType, preview,
							Item.create((byte) (67), this.world), (byte) ((placed) ? 1 : 0), this.world));
						}
					}

					// An empty category sets soldOut, and selected restarts at the first option.
					this.soldOut = ((this.options.size == 0) ? true : false);
					this.selected = 0;
					break;
				case 24:
					// Type 24 builds its option list from the highlighted category.
					this.setupOptions(this.cursor);

					this.selected = 0;
					break;
				}
			}
		}
	}

	/**
	 * Draws only the listed types; any other type draws nothing.
	 */
	public final void paint(Graphics graphics) {
		if (type == 25 || type == 15 || type == 7 || type == 8 || type == 5
		|| type == 6 || type == 3 || type == 4 || type == 1 || type == 17
		|| type == 21 || type == 20 || type == 19 || type == 9 || type == 30
		|| type == 41 || type == 42 || type == 43 || type == 49 || type == 47
		|| type == 48 || type == 46 || type == 26 || type == 24 || type == 36
		|| type == 50 || type == 45 || type == 40 || type == 44 || type == 39
		|| type == 38 || type == 37 || type == 35 || type == 33 || type == 34
		|| type == 29 || type == 31 || type == 28 || type == 27 || type == 23
		|| type == 22 || type == 18 || type == 16 || type == 14 || type == 13
		|| type == 12 || type == 10 || type == 2 || type == 11 || type == 52
		|| type == 51 || type == 54 || type == 55 || type == 56 || type == 57
		|| type == 58 || type == 59 || type == 60 || type == 61 || type == 62
		|| type == 64) {
			// The sprite goes at the tile's left edge and the bottom of its row plus the pixel
			// offsets, minus the map scroll.
			this.sprite.x = (this.tileX << 5) + this.offsetX / 100 - world.map.scrollX;
			this.sprite.y = ((this.tileY + 1) << 5) + this.offsetY / 100 - world.map.scrollY;
			this.sprite.draw(graphics);
		} else if (type == 32) {
			// Type 32 is hidden while the room marks it as carried.
			if (!world.carrying) {
				this.sprite.x = (this.tileX << 5) + this.offsetX / 100 - world.map.scrollX;
				this.sprite.y = ((this.tileY + 1) << 5) + this.offsetY / 100 - world.map.scrollY;
				this.sprite.draw(graphics);
			}
		}
	}

}
