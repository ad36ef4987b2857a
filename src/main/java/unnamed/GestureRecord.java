package unnamed;

/**
 * One recognised pointer gesture: where it started and its end point or
 * movement.
 */
public final class GestureRecord {

    public boolean active = false;
    public final Point start = new Point();
    public final Point end = new Point();
}
