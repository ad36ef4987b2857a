package unnamed;

/**
 * The cat's state values (Cat.FATIGUE ...), most on a 0..1000000 scale.
 */
public final class CatStats {
	public final int[] values;

	public CatStats(int count) {
		values = new int[count];
	}
}
