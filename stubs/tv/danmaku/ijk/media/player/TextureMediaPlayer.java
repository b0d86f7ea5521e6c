/*
 * Forwards every IMediaPlayer call unchanged to the player given at construction and keeps no
 * surface texture of its own.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for ijkplayer's player wrapper that keeps a TextureView's surface (ijkplayer is not
 * served by any registry): every call goes to the wrapped player.
 */
public class TextureMediaPlayer implements IMediaPlayer {
    private final IMediaPlayer player;

    public TextureMediaPlayer(IMediaPlayer player) {
        this.player = player;
    }

    @Override public void setDataSource(String path) throws IOException { player.setDataSource(path); }
    @Override public void setDataSource(Context context, Uri uri) throws IOException { player.setDataSource(context, uri); }
    @Override public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException { player.setDataSource(context, uri, headers); }
    /**
     * Always forwarded here, whereas ijkplayer's TextureMediaPlayer skips setDisplay and
     * setSurface while it holds a SurfaceTexture.
     */
    @Override public void setDisplay(SurfaceHolder holder) { player.setDisplay(holder); }
    @Override public void setSurface(Surface surface) { player.setSurface(surface); }
    @Override public void prepareAsync() { player.prepareAsync(); }
    @Override public void start() { player.start(); }
    @Override public void pause() { player.pause(); }
    @Override public void stop() { player.stop(); }
    @Override public void seekTo(long msec) { player.seekTo(msec); }
    @Override public void reset() { player.reset(); }
    @Override public void release() { player.release(); }
    @Override public boolean isPlaying() { return player.isPlaying(); }
    @Override public long getCurrentPosition() { return player.getCurrentPosition(); }
    @Override public long getDuration() { return player.getDuration(); }
    @Override public int getVideoWidth() { return player.getVideoWidth(); }
    @Override public int getVideoHeight() { return player.getVideoHeight(); }
    @Override public int getVideoSarNum() { return player.getVideoSarNum(); }
    @Override public int getVideoSarDen() { return player.getVideoSarDen(); }
    @Override public void setAudioStreamType(int streamType) { player.setAudioStreamType(streamType); }
    @Override public void setScreenOnWhilePlaying(boolean screenOn) { player.setScreenOnWhilePlaying(screenOn); }
    @Override public void setLogEnabled(boolean enabled) { player.setLogEnabled(enabled); }
    @Override public void setOnPreparedListener(OnPreparedListener l) { player.setOnPreparedListener(l); }
    @Override public void setOnCompletionListener(OnCompletionListener l) { player.setOnCompletionListener(l); }
    @Override public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { player.setOnBufferingUpdateListener(l); }
    @Override public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { player.setOnVideoSizeChangedListener(l); }
    @Override public void setOnErrorListener(OnErrorListener l) { player.setOnErrorListener(l); }
    @Override public void setOnInfoListener(OnInfoListener l) { player.setOnInfoListener(l); }
}
