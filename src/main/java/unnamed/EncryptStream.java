/*
 * Xors each written byte with the next key byte, cycling through the key, so DecryptStream reading
 * the same bytes from the start with the same key gets them back.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Xors every byte with the bytes of the key in turn.
 */
public final class EncryptStream extends OutputStream {
    private OutputStream out = null;
    private byte[] key = null;
    private int pos = 0;

    public EncryptStream(OutputStream out, String key) {
        this.out = out;
        this.key = key.getBytes();
    }

    public void write(int b) throws IOException {
        // Only the low eight bits of the xor reach the stream, since OutputStream.write ignores
        // the upper bits.
        out.write(b ^ key[pos]);
        pos = (pos + 1) % key.length;
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
