/*
 * Plays bundled sound resources through MMAPI Players, one at a time. load records the file names,
 * content type and options and sizes the player table, and play stops whatever is current before
 * starting the requested id at the shared volume. The current player and the volume are static, so
 * every instance shares one playing sound and setVolume reaches it at once. Building a new
 * instance clears initialized, so play does nothing until that instance's load has run.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound player: one Player per sound file, one sound playing at a time.
 * Sound 17 is the music loop.
 */
public final class SmsSender {
    private static final int MUSIC = 17;

    public static boolean initialized = false;

    private static int volume = 100;
    private static Player current = null;

    private String[] files = null;
    private String format = null;
    private Player[] players = null;
    private boolean prefetch = false;
    private boolean cache = false;

    public SmsSender() {
        initialized = false;
        if (Config.volumeLevels) {
            // The chosen step is scaled onto VolumeControl's 0 to 100 range: choice 3 gives level
            // 60.
            volume = Config.soundChoice * 20;
        }
    }

    public static boolean isBusy() {
        // A sound that ended by itself leaves current set but no longer STARTED, so this then
        // returns false.
        return current != null && current.getState() == Player.STARTED;
    }

    public static void setVolume(int level) {
        volume = level;
        if (current != null) {
            applyVolume(current);
        }
    }

    public void load(String[] files, String format, int count, boolean prefetch, boolean cache) {
        this.files = files;
        this.format = format;
        this.prefetch = prefetch;
        this.cache = cache;
        // The table is sized only on the first load: count 20 with 18 files gives 18 slots, ids 0
        // to 17, and later loads keep that size.
        if (players == null) {
            players = new Player[Math.min(count, files.length)];
        }
        // A slot whose create failed stays null here and play tries to create it again.
        if (cache) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] == null) {
                    players[i] = create(i);
                }
            }
        }
        initialized = true;
    }

    public void play(int id, int loops) {
        if (!initialized || id < 0 || id >= players.length) {
            return;
        }
        // Id 17 follows the music switch, every other id the sound switch.
        if (id == MUSIC ? !Config.musicOn : !Config.soundOn) {
            return;
        }
        // Stopping first means that, without the cache, the previous player is closed before a new
        // one is built.
        stop();
        Player player = players[id];
        if (player == null) {
            player = create(id);
            // An uncached player is kept only in current and is closed by the next stop.
            if (cache) {
                players[id] = player;
            }
        }
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(loops);
            applyVolume(player);
            player.start();
            current = player;
        } catch (Exception e) {
        }
    }

    public void stop() {
        Player player = current;
        // Clearing current before stopping means nothing counts as playing even if stop throws.
        current = null;
        if (player == null) {
            return;
        }
        try {
            player.stop();
            // Rewinding lets a cached player start from the beginning next time.
            player.setMediaTime(0L);
        } catch (Exception e) {
        }
        if (!cache) {
            player.close();
        }
    }

    private Player create(int id) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + files[id]);
            if (in == null) {
                return null;
            }
            Player player = Manager.createPlayer(in, format);
            player.realize();
            if (prefetch) {
                player.prefetch();
            }
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    private static void applyVolume(Player player) {
        // When a player has no volume control, the level is simply not applied to it.
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }
}
