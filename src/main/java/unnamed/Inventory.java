package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Form item showing a sprite (the cat being created) in a box of a fixed
 * size, centred in the form's width.
 */
public final class Inventory extends FormItem {
	// flag: the shown sprite plays its animation
	static final int ANIMATED = 2;

	private Sprite target;
	private int boxWidth;
	private int boxHeight;
	private int posX;
	private int posY;
	private int flags;

	private Inventory(FormScreen screen, Sprite target, int boxWidth, int boxHeight) {
		super(screen, null);
		this.target = target;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
	}

	public static Inventory create(FormScreen screen, Sprite target, int boxWidth, int boxHeight) {
		Inventory inventory = new Inventory(screen, target, boxWidth, boxHeight);
		screen.add(inventory);
		return inventory;
	}

	// where the sprite position lies inside the box
	public final void setPos(int x, int y) {
		posX = x;
		posY = y;
		dirty = true;
	}

	public final void setFlag(int flag, boolean on) {
		if (on) {
			// flag is a bit number, so ANIMATED sets bit value 4, not 2.
			flags |= 1 << flag;
		} else {
			flags &= ~(1 << flag);
		}
		if (flag == ANIMATED && on && target != null) {
			// Only switching ANIMATED on restarts animation 0. A target set later through
			// setTarget is not restarted here.
			target.setAnimation(0, true);
		}
		dirty = true;
	}

	public final void setTarget(Sprite target) {
		this.target = target;
		dirty = true;
	}

	final int getHeight() {
		return boxHeight;
	}

	final void markDirty() {
		// Animated sprites are repainted on every pass. Still sprites are repainted only when
		// something sets dirty.
		if ((flags & 1 << ANIMATED) != 0 && target != null) {
			dirty = true;
		}
	}

	final void paint(Graphics g, int originX, int originY) {
		if (target == null) {
			return;
		}
		// The box is centred in the item's width and posX/posY offset the sprite inside it. The
		// target's x and y are overwritten on each paint.
		target.x = originX + x + (width - boxWidth >> 1) + posX;
		target.y = originY + y + posY;
		target.draw(g);
	}
}
