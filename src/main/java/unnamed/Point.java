/*
 * Mutable integer point or vector; length rounds the Euclidean length down, e.g. (3, 4) gives 5.
 */
package unnamed;

public final class Point {

    public int x = 0;
    public int y = 0;

    public final void set(Point p) {
        x = p.x;
        y = p.y;
    }

    public final void reset() {
        x = 0;
        y = 0;
    }

    public final void add(Point p) {
        x += p.x;
        y += p.y;
    }

    public final long length() {
        return (long) Math.sqrt((double) x * x + (double) y * y);
    }
}
