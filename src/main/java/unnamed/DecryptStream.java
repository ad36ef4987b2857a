/*
 * Undoes EncryptStream by xoring each byte read with the key bytes in turn; both sides must start
 * at key position zero and advance once per byte.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what EncryptStream wrote with the same key.
 */
public final class DecryptStream extends InputStream {
    private InputStream in = null;
    private byte[] key = null;
    private int pos = 0;

    public DecryptStream(InputStream in, String key) {
        this.in = in;
        this.key = key.getBytes();
    }

    public int read() throws IOException {
        int b = in.read();
        if (b < 0) {
            return b;
        }
        // The mask keeps the result in 0..255, so a decoded byte is never mistaken for the -1 end
        // of stream.
        b = (b ^ key[pos]) & 0xFF;
        pos = (pos + 1) % key.length;
        return b;
    }

    public void close() throws IOException {
        in.close();
    }
}
