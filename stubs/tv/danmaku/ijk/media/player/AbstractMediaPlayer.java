package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for ijkplayer's common player base (not served by any registry). A plain player: it
 * keeps the player state machine (idle, initialized, prepared, started, paused, stopped) and the
 * play clock, and reports prepared or error on the main thread, but decodes nothing, so the video
 * size stays 0. The duration is read from a local MP4 file's movie header (mvhd); the play clock
 * stops there and reports completion.
 */
public abstract class AbstractMediaPlayer implements IMediaPlayer {
    protected static final int STATE_IDLE = 0;
    protected static final int STATE_INITIALIZED = 1;
    protected static final int STATE_PREPARED = 2;
    protected static final int STATE_STARTED = 3;
    protected static final int STATE_PAUSED = 4;
    protected static final int STATE_STOPPED = 5;
    protected static final int STATE_END = 6;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected volatile int state = STATE_IDLE;
    protected String dataSource;
    protected Surface surface;
    protected SurfaceHolder display;
    private long positionMs;
    private long startedAt;
    private long durationMs;
    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            if (state != STATE_STARTED)
                return;
            positionMs = durationMs;
            state = STATE_PAUSED;
            OnCompletionListener l = onCompletionListener;
            if (l != null)
                l.onCompletion(AbstractMediaPlayer.this);
        }
    };

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    @Override
    public void setDataSource(String path) throws IOException {
        if (path == null)
            throw new IOException("no data source");
        dataSource = path;
        // The duration comes only from a local MP4 header, whereas ijkplayer reads it from any
        // stream it opens; URLs and other formats get 0 here.
        durationMs = readDuration(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
        state = STATE_INITIALIZED;
    }

    /** The length in ms from the movie header of a local MP4 file, 0 for anything else. */
    private static long readDuration(String path) {
        if (path == null || !new File(path).isFile())
            return 0;
        try (IsoFile iso = new IsoFile(path)) {
            MovieHeaderBox mvhd = Path.getPath(iso, "moov/mvhd");
            return mvhd != null && mvhd.getTimescale() > 0 ? mvhd.getDuration() * 1000 / mvhd.getTimescale() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Posts the completion for the moment the play clock reaches the duration. */
    private void scheduleCompletion() {
        mainHandler.removeCallbacks(completion);
        if (state == STATE_STARTED && durationMs > 0)
            mainHandler.postDelayed(completion, Math.max(0, durationMs - positionMs));
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        setDataSource(uri != null ? uri.toString() : null);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        setDataSource(context, uri);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /** Reports onPrepared once a data source is set, else onError, on the main thread. */
    @Override
    public void prepareAsync() throws IllegalStateException {
        if (state != STATE_INITIALIZED && state != STATE_STOPPED)
            throw new IllegalStateException("prepareAsync in state " + state);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state == STATE_END)
                    return;
                if (dataSource == null) {
                    OnErrorListener l = onErrorListener;
                    if (l != null)
                        l.onError(AbstractMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
                    return;
                }
                state = STATE_PREPARED;
                OnPreparedListener l = onPreparedListener;
                if (l != null)
                    l.onPrepared(AbstractMediaPlayer.this);
            }
        });
    }

    @Override
    public void start() throws IllegalStateException {
        if (state == STATE_STARTED)
            return;
        if (state != STATE_PREPARED && state != STATE_PAUSED)
            throw new IllegalStateException("start in state " + state);
        if (durationMs > 0 && positionMs >= durationMs)
            positionMs = 0;
        // Playing is only a clock counting uptime from here, and no frame or sound is produced as
        // ijkplayer would.
        startedAt = SystemClock.uptimeMillis();
        state = STATE_STARTED;
        scheduleCompletion();
    }

    @Override
    public void pause() throws IllegalStateException {
        if (state == STATE_STARTED) {
            positionMs = getCurrentPosition();
            state = STATE_PAUSED;
            mainHandler.removeCallbacks(completion);
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        if (state == STATE_STARTED || state == STATE_PAUSED || state == STATE_PREPARED) {
            positionMs = 0;
            state = STATE_STOPPED;
            mainHandler.removeCallbacks(completion);
        }
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        positionMs = durationMs > 0 ? Math.min(Math.max(0, msec), durationMs) : Math.max(0, msec);
        startedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    @Override
    public void reset() {
        dataSource = null;
        positionMs = 0;
        durationMs = 0;
        state = STATE_IDLE;
        mainHandler.removeCallbacks(completion);
    }

    @Override
    public void release() {
        reset();
        state = STATE_END;
        onPreparedListener = null;
        onCompletionListener = null;
        onBufferingUpdateListener = null;
        onVideoSizeChangedListener = null;
        onErrorListener = null;
        onInfoListener = null;
    }

    @Override
    public boolean isPlaying() {
        return state == STATE_STARTED;
    }

    @Override
    public long getCurrentPosition() {
        if (state == STATE_STARTED) {
            long position = positionMs + (SystemClock.uptimeMillis() - startedAt);
            return durationMs > 0 ? Math.min(position, durationMs) : position;
        }
        return positionMs;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public int getVideoWidth() {
        // Always 0 because nothing is decoded, whereas ijkplayer reports the stream's size here
        // and through OnVideoSizeChangedListener.
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public int getVideoSarNum() {
        return 1;
    }

    @Override
    public int getVideoSarDen() {
        return 1;
    }

    @Override
    public void setAudioStreamType(int streamType) {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public void setLogEnabled(boolean enabled) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        // Stored only: the buffering, video size and info listeners are never called in this stub,
        // while ijkplayer reports these events during playback.
        onBufferingUpdateListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }
}
