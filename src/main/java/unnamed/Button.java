package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A choice shown by a room object: either a radial button in the room
 * (a cursor-sheet icon at x,y in room pixels, with a caption) or an
 * option of a shop page (a preview, the item, its price and owned count).
 */
public final class Button extends Widget {
	public Label caption;
	public Item item;
	// owned count; for shop pages 1 when the object is already in the room
	public byte count;

	private byte icon = -1;
	private Sprite sprite;
	private RoomScreen world;
	private Label priceLabel;
	private byte shownCount = -1;

	// radial button: caption and frame of the cursor sheet
	public Button(int x, int y, int width, int height, byte spriteType, Label caption, byte icon, Item item, RoomScreen world) {
		super(x, y, width, height, spriteType);
		this.caption = caption;
		this.icon = icon;
		this.item = item;
		this.world = world;
	}

	// station option: category icon, item and how many of it the player owns
	public Button(int x, int y, int width, int height, byte spriteType, byte icon, Item item, byte count, RoomScreen world) {
		super(x, y, width, height, spriteType);
		this.icon = icon;
		this.item = item;
		this.count = count;
		this.world = world;
	}

	// shop option: preview sprite of the object to place
	public Button(int x, int y, int width, int height, byte spriteType, Sprite sprite, Item item, byte count, RoomScreen world) {
		super(x, y, width, height, spriteType);
		this.sprite = sprite;
		this.item = item;
		this.count = count;
		this.world = world;
	}

	public final void update() {
		if (item == null) {
			return;
		}
		if (sprite == null) {
			if (item.sprite == null) {
				item.init();
			}
			sprite = item.sprite;
		}
		if (priceLabel == null || shownCount != count) {
			shownCount = count;
			if (count > 0) {
				priceLabel = new Label("x" + count, Network.font);
			} else {
				priceLabel = new Label(Network.shop.formatPrice(item.productId), Network.font);
			}
		}
	}

	protected final void paint(Graphics g) {
		if (item == null) {
			world.cursorSprite.frame = icon;
			world.cursorSprite.x = x - world.map.scrollX;
			world.cursorSprite.y = y - world.map.scrollY;
			world.cursorSprite.draw(g);
			return;
		}
		if (sprite == null) {
			update();
		}
		int panelWidth = Math.min(width - 32, 200);
		int panelHeight = Math.min(height - 96, 160);
		int panelX = x + (width - panelWidth >> 1);
		int panelY = y + (height - panelHeight >> 1);
		g.setColor(Hint.backgroundColors[spriteType]);
		g.fillRect(panelX, panelY, panelWidth, panelHeight);
		g.setColor(0xe0a040);
		g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);

		// left and right arrows: the options cycle with the direction keys
		Sprite arrows = Network.sprites[0];
		int arrowHeight = arrows.frameHeight(36);
		arrows.frame = 36;
		arrows.transform = 0;
		arrows.x = panelX + 8;
		arrows.y = panelY + (panelHeight - arrowHeight >> 1);
		arrows.draw(g);
		arrows.transform = 2;
		arrows.x = panelX + panelWidth - 9;
		arrows.draw(g);
		arrows.transform = 0;

		int centerX = panelX + (panelWidth >> 1);
		int centerY = panelY + (panelHeight >> 1) - 8;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(panelX + 24, panelY + 4, panelWidth - 48, panelHeight - 32);
		if (sprite == item.sprite) {
			// icons hang from their top-left corner
			sprite.x = centerX - (sprite.frameWidth(sprite.frame) >> 1);
			sprite.y = centerY - (sprite.frameHeight(sprite.frame) >> 1);
		} else {
			// room objects stand on their bottom-left corner
			sprite.x = centerX - (sprite.frameWidth(sprite.frame) >> 1);
			sprite.y = centerY + (sprite.frameHeight(sprite.frame) >> 1);
		}
		sprite.draw(g);
		g.setClip(clipX, clipY, clipWidth, clipHeight);

		if (icon >= 0) {
			world.cursorSprite.frame = icon;
			world.cursorSprite.x = panelX + 4;
			world.cursorSprite.y = panelY + 4;
			world.cursorSprite.draw(g);
		}
		priceLabel.draw(g, centerX - (priceLabel.width(0) >> 1), panelY + panelHeight - priceLabel.height() - 4, 1);
	}
}
