package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Event counters of the mini-games (6 special hit, 7 group popped, 8 shot,
 * 18 game over, 19 level up, 20 board won); every counted event is a point.
 */
public final class Achievements {
    private static final int COUNT = 32;

    private int[] counters = new int[COUNT];

    public void record(int id, int n) {
        if (id >= 0 && id < COUNT) {
            counters[id] += n;
        }
    }

    public static int points() {
        int total = 0;
        for (int i = 0; i < COUNT; i++) {
            total += Network.stats.counters[i];
        }
        return total;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(COUNT);
        for (int i = 0; i < COUNT; i++) {
            out.writeInt(counters[i]);
        }
    }

    void read(DataInputStream in) throws IOException {
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
            int value = in.readInt();
            if (i < COUNT) {
                counters[i] = value;
            }
        }
    }
}
