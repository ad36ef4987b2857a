package unnamed;

/**
 * Something the player owns or puts into an object's inventory.
 * The price (productId) is paid through Network.shop.
 */
public final class Item {
	// kinds: food, toys, collars, cushions; every other item is its own kind
	private static final byte[][] kinds = new byte[][] {
		{1, 2, 3, 4, 5, 6, 7},
		{10, 11, 12},
		{20, 21, 22, 23},
		{30, 31},
	};

	// price per item id (index = id)
	private static final short[] prices = new short[] {
		0, 5, 8, 10, 12, 15, 20, 25, 0, 0,
		0, 15, 25, 0, 0, 0, 0, 0, 0, 0,
		30, 40, 50, 60, 0, 0, 0, 0, 0, 0,
		10, 20, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 30, 0, 40, 0, 35, 0, 0, 50,
		0, 0, 0, 80, 60, 45, 55, 0, 0, 0,
		0, 10, 12, 15, 0, 0, 70, 90, 0, 0,
		40, 50, 60, 50, 20, 25, 30, 0, 0, 10,
		10, 100, 0, 0, 0, 0, 0, 0, 0, 0,
		100, 120, 140, 160, 180,
	};

	// icon sheet: one 24x24 cell per item id
	private static final int ICON_COLUMNS = 16;
	private static final int ICON_ROWS = 6;

	public byte id;
	public byte count = 1;
	public short productId;
	public Sprite sprite;

	private Item(byte id) {
		this.id = id;
		this.productId = id >= 0 && id < prices.length ? prices[id] : 0;
		if (id == 79 || id == 80) {
			// a bag of food or litter lasts ten times
			this.count = 10;
		}
	}

	public static Item create(byte id, RoomScreen room) {
		return new Item(id);
	}

	public final void init() {
		sprite = new Sprite("items.png", ICON_COLUMNS, ICON_ROWS);
		sprite.frame = id;
	}

	private static int kindOf(int id) {
		for (int i = 0; i < kinds.length; i++) {
			for (int j = 0; j < kinds[i].length; j++) {
				if (kinds[i][j] == id) {
					return -1 - i;
				}
			}
		}
		return id;
	}

	public final boolean isKind(int other) {
		return kindOf(id) == kindOf(other);
	}
}
