/*
 * Presents a 360-degree player as a FrameLayout that owns one VideoPlayerWrapper for decoding and
 * one VRLibrary for display and touch. The constructors configure the wrapper once. Every later
 * playback, snapshot and size call is a direct delegation to it. loadVideo is the step that gives
 * the wrapper a source and prepares it. Touch input goes to the VR library before the layout's own
 * handling.
 */
package vr.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.IOException;

import app.logging.AppLog;
import vr.library.VRLibrary;

/**
 * 360-degree video view: plays a file or an RTSP live stream through a VideoPlayerWrapper and
 * shows it through the VR library; player events go to the PlayerEventListener.
 */
public class VrVideoView extends FrameLayout {
    /**
     * Created with the view and never replaced, so every delegating method acts on the same
     * player.
     */
    private final VideoPlayerWrapper player = new VideoPlayerWrapper();
    private final VRLibrary vrLibrary = new VRLibrary();

    public VrVideoView(Context context) {
        // Defaults to stream type 0 and no relay URL.
        this(context, 0);
    }

    /** streamType 1 carries RTSP over TCP. */
    public VrVideoView(Context context, int streamType) {
        this(context, streamType, null);
    }

    /** liveOutputUrl, when set, is where the player relays the live stream. */
    public VrVideoView(Context context, int streamType, String liveOutputUrl) {
        super(context);
        // No other method here calls init, so the stream type and relay URL stay fixed for the
        // life of the view.
        player.init(streamType, liveOutputUrl);
    }

    public void setOnFN360PlayerListener(PlayerEventListener listener) {
        player.setCallback(listener);
    }

    public VRLibrary getVRLibrary() {
        return vrLibrary;
    }

    /** True when the device has a gyroscope, so the view can follow the phone's motion. */
    public boolean getMotionSupport() {
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service and a device without a gyroscope both give false.
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    public void loadVideo(Uri uri) {
        try {
            // A null uri throws here. An IOException from either the source step or the prepare
            // step is logged and not rethrown, so the caller gets no failure result.
            player.setDataSource(getContext(), uri.toString());
            player.prepare();
        } catch (IOException e) {
            AppLog.error("VrVideoView", "loadVideo(): " + e);
        }
    }

    public void setLiveDecoding(boolean live) {
        player.setLiveDecoding(live);
    }

    public void setMirror(boolean mirror) {
        player.setMirror(mirror);
    }

    public boolean takeSnapshot(Bitmap bitmap) {
        return player.captureFrame(bitmap);
    }

    public int getVideoWidth() {
        // Reports 0 while the wrapper holds no underlying player; getVideoHeight does the same.
        return player.getPlayer() != null ? player.getPlayer().getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return player.getPlayer() != null ? player.getPlayer().getVideoHeight() : 0;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void seekTo(long msec) {
        player.seekTo(msec);
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        player.start();
    }

    public void stop() {
        player.stop();
    }

    public void release() {
        player.release();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The frame layout's own touch handling runs only when handleTouchEvent returns false,
        // because || stops at the first true.
        return vrLibrary.handleTouchEvent(event) || super.onTouchEvent(event);
    }
}
