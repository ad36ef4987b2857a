package unnamed;

public final class Metrics {
    // [0]: horizontal margin of the soft-key labels
    public static final int[] margins = { 4 };
}
