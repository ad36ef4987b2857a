package unnamed;

// 16.16 fixed-point numbers; the bubble board measures in cells (1 cell = ONE)
public final class FixedPoint {
    public static final int ONE = 1 << 16;
    // pi / 180
    public static final int DEG_TO_RAD = 1144;
    // distance between two rows of touching balls: sqrt(3) / 2
    public static final int ROW_HEIGHT = 56756;
    public static final int BALL_RADIUS = ONE >> 1;
    // squared distances: a flying ball touches a ball at (2 * radius)^2,
    // and snaps into the nearest free place within SNAP_DIST
    public static final int HIT_DIST = ONE;
    public static final int SNAP_DIST = ONE;
    public static final int NO_DIST = -1;

    public static int fromInt(int n) {
        return n << 16;
    }

    public static int toInt(int x) {
        return x >> 16;
    }

    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    // "1.5" -> 1.5 * ONE, rounded
    public static int parse(String s) {
        boolean negative = s.startsWith("-");
        if (negative) {
            s = s.substring(1);
        }
        int dot = s.indexOf('.');
        int whole = Integer.parseInt(dot < 0 ? s : s.substring(0, dot));
        long fraction = 0;
        long scale = 1;
        if (dot >= 0) {
            for (int i = dot + 1; i < s.length(); i++) {
                fraction = fraction * 10 + (s.charAt(i) - '0');
                scale *= 10;
            }
        }
        int x = (whole << 16) + (int) (((fraction << 16) + (scale >> 1)) / scale);
        return negative ? -x : x;
    }

    // x in fixed-point radians, DEG_TO_RAD taken as exactly pi / 180
    public static int sin(int x) {
        return (int) Math.floor(Math.sin(x * (Math.PI / 180) / DEG_TO_RAD) * ONE + 0.5);
    }

    public static int cos(int x) {
        return (int) Math.floor(Math.cos(x * (Math.PI / 180) / DEG_TO_RAD) * ONE + 0.5);
    }
}
