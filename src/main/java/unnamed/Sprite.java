/*
 * Loads a frame sheet from a descriptor, a grid image or a given image, and draws one frame at a
 * time at its position with a drawRegion transform. When an animation is set, draw first picks the
 * frame from the time elapsed on Network.currentTime; setAnimation restarts that clock, and pause
 * and resume freeze and shift it. copy gives an independent position and animation state over the
 * same frames, animations and image, which stays owned by source.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame sheet with animations.
 * Descriptor (.bin, big-endian): UTF image name; short frame count, per frame
 * short x, y, w, h (rectangle in the image) and short ox, oy (offset of the
 * rectangle from the sprite position); short animation count, per animation
 * short step count, per step short frame, short delay (ms).
 * A key "a.bin/b.png/c.act" takes the image b.png instead of the named one and
 * recolours its palette with the colour table c.act (256 RGB triples).
 */
public class Sprite {

    public int x = 0;
    public int y = 0;
    public int frame = 0;
    /**
     * A drawRegion transform: 1 flips vertically, 2 mirrors, 3 does both, and draw reflects the
     * frame offset to match.
     */
    public int transform = 0;
    /**
     * -1 means no animation, so draw shows frame as it was set.
     */
    public int animation = -1;
    // the sheet that owns the image; copies share it
    public Sprite source = null;
    public short[][] frames = null;

    private Image image = null;
    /**
     * Each array alternates a frame index and a delay in ms, so its length is twice the step
     * count.
     */
    private short[][] animations = null;
    private boolean loop = false;
    private long startTime = 0L;
    /**
     * -1 while running, otherwise the game time at which the clock was paused.
     */
    private long pauseTime = -1L;

    /**
     * Used only by copy; the copy's own image stays null and drawing goes through source.image.
     */
    private Sprite() {
    }

    public Sprite(String key) {
        String bin = key;
        String imageName = null;
        String palette = null;
        // Only the first slash splits off the descriptor and only the next one splits off the
        // palette, so any further slash stays in the palette name.
        int slash = key.indexOf('/');
        if (slash >= 0) {
            bin = key.substring(0, slash);
            imageName = key.substring(slash + 1);
            slash = imageName.indexOf('/');
            if (slash >= 0) {
                palette = imageName.substring(slash + 1);
                imageName = imageName.substring(0, slash);
            }
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(bin)));
            String name = in.readUTF();
            if (imageName == null) {
                imageName = name;
            }
            frames = new short[in.readShort()][6];
            for (int i = 0; i < frames.length; i++) {
                for (int j = 0; j < 6; j++) {
                    frames[i][j] = in.readShort();
                }
            }
            animations = new short[in.readShort()][];
            for (int i = 0; i < animations.length; i++) {
                // A step count of 3 reads 6 shorts, a frame and a delay for each step.
                animations[i] = new short[in.readShort() << 1];
                for (int j = 0; j < animations[i].length; j++) {
                    animations[i][j] = in.readShort();
                }
            }
            // Any read failure, including a missing image, becomes a RuntimeException carrying
            // only the message.
            image = palette == null ? loadImage(imageName) : recolour(imageName, palette);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        source = this;
    }

    public Sprite(String imageName, int columns, int rows) {
        try {
            image = loadImage(imageName);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        // Integer division drops leftover pixels: a 100-pixel-wide image in 3 columns gives
        // 33-pixel frames at x 0, 33 and 66.
        int w = image.getWidth() / columns;
        int h = image.getHeight() / rows;
        frames = new short[columns * rows][];
        for (int i = 0; i < frames.length; i++) {
            // Frames run row by row: with 3 columns, index 4 is column 1, row 1.
            frames[i] = new short[] {(short) (i % columns * w), (short) (i / columns * h), (short) w, (short) h, 0, 0};
        }
        animations = new short[0][];
        source = this;
    }

    // an image cut into equal frames of frameWidth x frameHeight, row by row
    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        int columns = image.getWidth() / frameWidth;
        frames = new short[columns * (image.getHeight() / frameHeight)][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new short[] {(short) (i % columns * frameWidth), (short) (i / columns * frameHeight), (short) frameWidth, (short) frameHeight, 0, 0};
        }
        animations = new short[0][];
        source = this;
    }

    private static Image loadImage(String name) throws IOException {
        Object resource = Network.loadResource(name);
        if (!(resource instanceof Image)) {
            throw new IOException("Can't load " + name);
        }
        return (Image) resource;
    }

    // replaces the PLTE chunk of a paletted PNG by the colours of an .act table
    private Image recolour(String imageName, String palette) throws IOException {
        byte[] png = readAll(imageName);
        byte[] act = readAll(palette);
        // Chunks start after the 8-byte signature, and each is a 4-byte big-endian length, a
        // 4-byte type, the data and a 4-byte CRC, hence the step of length plus 12.
        int pos = 8;
        while (pos + 8 <= png.length) {
            int length = (png[pos] & 0xFF) << 24 | (png[pos + 1] & 0xFF) << 16 | (png[pos + 2] & 0xFF) << 8 | png[pos + 3] & 0xFF;
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                // At most the chunk's length is overwritten, so a shorter table leaves the
                // remaining entries as they were.
                System.arraycopy(act, 0, png, pos + 8, Math.min(length, act.length));
                // The CRC covers the type and the data, length plus 4 bytes, and is stored
                // big-endian right after the data; without a PLTE chunk the image is created
                // unchanged.
                int crc = crc(png, pos + 4, length + 4);
                int end = pos + 8 + length;
                png[end] = (byte) (crc >>> 24);
                png[end + 1] = (byte) (crc >>> 16);
                png[end + 2] = (byte) (crc >>> 8);
                png[end + 3] = (byte) crc;
                break;
            }
            pos += length + 12;
        }
        return Image.createImage(png, 0, png.length);
    }

    private byte[] readAll(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException("Can't load " + name);
        }
        try {
            byte[] data = new byte[1024];
            int size = 0;
            int n;
            // The buffer doubles whenever it fills, so a 3000-byte resource grows from 1024 to
            // 2048 to 4096 and is then trimmed to 3000; doubling before the next read keeps the
            // space asked for above zero.
            while ((n = in.read(data, size, data.length - size)) > 0) {
                size += n;
                if (size == data.length) {
                    byte[] bigger = new byte[size << 1];
                    System.arraycopy(data, 0, bigger, 0, size);
                    data = bigger;
                }
            }
            byte[] result = new byte[size];
            System.arraycopy(data, 0, result, 0, size);
            return result;
        } finally {
            in.close();
        }
    }

    private static int crc(byte[] data, int offset, int length) {
        // CRC-32 as PNG uses it, computed bit by bit with the reflected polynomial, starting from
        // all ones and inverted at the end.
        int c = -1;
        for (int i = offset; i < offset + length; i++) {
            c ^= data[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
        }
        return ~c;
    }

    public final Sprite copy() {
        Sprite s = new Sprite();
        s.source = source;
        // Frames and animations are shared, not copied, so changing a frame row changes it for
        // every copy.
        s.frames = frames;
        s.animations = animations;
        s.x = x;
        s.y = y;
        s.frame = frame;
        s.transform = transform;
        s.animation = animation;
        s.loop = loop;
        s.startTime = startTime;
        s.pauseTime = pauseTime;
        return s;
    }

    public final boolean isReleased() {
        // All copies of a sheet report released together, since they read the owner's image.
        return source.image == null;
    }

    public final int frameWidth(int index) {
        return frames[index][2];
    }

    public final int frameHeight(int index) {
        return frames[index][3];
    }

    // right edge of a frame, measured from the sprite position
    public final int frameOffset(int index) {
        return frames[index][4] + frames[index][2];
    }

    public final void setAnimation(int index, boolean looping) {
        animation = index;
        loop = looping;
        // While paused, the pause point moves to now as well, so the new animation stays at zero
        // elapsed until resume.
        startTime = Network.currentTime;
        if (pauseTime >= 0L) {
            pauseTime = startTime;
        }
        // The index is not checked here: it must name an existing animation.
        frame = animations[index][0];
    }

    private long elapsed() {
        return (pauseTime >= 0L ? pauseTime : Network.currentTime) - startTime;
    }

    private int duration() {
        short[] steps = animations[animation];
        int total = 0;
        for (int i = 1; i < steps.length; i += 2) {
            // Delays sit at the odd positions: steps {4,100,5,150} total 250 ms.
            total += steps[i];
        }
        return total;
    }

    // true once the animation has run through at least once
    public final boolean isFinished() {
        // A looping animation also counts as finished after its first pass, because the elapsed
        // time keeps growing.
        return animation < 0 || elapsed() >= duration();
    }

    public final void pause() {
        if (pauseTime < 0L) {
            pauseTime = Network.currentTime;
        }
    }

    public final void resume() {
        if (pauseTime >= 0L) {
            // Paused at 1000 and resumed at 1300, the start moves 300 ms later, so the animation
            // goes on where it stopped.
            startTime += Network.currentTime - pauseTime;
            pauseTime = -1L;
        }
    }

    private void animate() {
        short[] steps = animations[animation];
        int total = duration();
        long time = elapsed();
        // An animation whose delays are all zero shows its first frame.
        if (total <= 0) {
            frame = steps[0];
            return;
        }
        if (time >= total) {
            if (!loop) {
                frame = steps[steps.length - 2];
                return;
            }
            // Looping wraps the time: with steps {4,100,5,150}, 300 ms becomes 50 and shows frame
            // 4; without looping it holds the last frame, 5.
            time %= total;
        }
        for (int i = 0; i < steps.length; i += 2) {
            // Delays are subtracted in turn until the time goes negative: 180 ms minus 100 leaves
            // 80, minus 150 is below zero, so frame 5 is shown.
            time -= steps[i + 1];
            if (time < 0L) {
                frame = steps[i];
                return;
            }
        }
    }

    public final void draw(Graphics g) {
        if (animation >= 0 && animation < animations.length) {
            animate();
        }
        // Nothing is drawn for an out-of-range frame, a sheet without an image or an empty
        // rectangle.
        if (frame < 0 || frame >= frames.length || source == null || source.image == null) {
            return;
        }
        short[] f = frames[frame];
        if (f[2] <= 0 || f[3] <= 0) {
            return;
        }
        int left = x + f[4];
        int top = y + f[5];
        if (transform == 2 || transform == 3) {
            // Mirroring reflects the frame about x: with x 50, offset 2 and width 10, the normal
            // pixels 52 to 61 become 39 to 48.
            left = x - f[4] - f[2] + 1;
        }
        if (transform == 1 || transform == 3) {
            top = y - f[5] - f[3] + 1;
        }
        g.drawRegion(source.image, f[0], f[1], f[2], f[3], transform, left, top, Graphics.TOP | Graphics.LEFT);
    }
}
