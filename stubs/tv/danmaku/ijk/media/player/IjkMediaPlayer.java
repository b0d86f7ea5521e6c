package tv.danmaku.ijk.media.player;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ijkplayer's FFmpeg player, with the vendor calls the app uses (mirror filter, live
 * decoding, frame capture); ijkplayer is not served by any registry and its native code does not
 * run on the JVM. A plain player (see AbstractMediaPlayer) that keeps its options and filters but
 * decodes no frame: capture fails and the output frame rate is 0.
 */
public class IjkMediaPlayer extends AbstractMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    public static final int IJK_LOG_DEBUG = 3;
    public static final int SDL_FCC_RV32 = 0x32335652;

    private static int logLevel;

    private final Map<String, Object> options = new HashMap<>();
    private final Map<Integer, String> filters = new HashMap<>();
    private int nextFilterId = 1;
    private boolean liveDecoding;

    public static void native_setLogLevel(int level) {
        logLevel = level;
    }

    public void setOption(int category, String name, long value) {
        // Options are only recorded and nothing reads them, unlike ijkplayer, which hands them to
        // FFmpeg.
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    /** Adds a horizontal mirror filter; returns its id for removeFilter. */
    public int setMirror() {
        int id = nextFilterId++;
        filters.put(id, "hflip");
        return id;
    }

    public void removeFilter(int id) {
        filters.remove(id);
    }

    public void setLiveDecoding(boolean live) {
        liveDecoding = live;
    }

    /** Fills the bitmap with the last decoded frame; false while no frame was decoded. */
    public boolean getCurrentFrame(Bitmap bitmap) {
        // Always false, since no frame is ever decoded.
        return false;
    }

    public float getVideoOutputFramesPerSecond() {
        return 0f;
    }
}
