package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The global block at the start of the save: the purse and the event counters.
 */
public final class SaveCodec {
    public static void write(DataOutputStream out) throws IOException {
        Network.shop.write(out);
        Network.stats.write(out);
    }

    public static void read(DataInputStream in) throws IOException {
        Network.shop.read(in);
        Network.stats.read(in);
    }
}
