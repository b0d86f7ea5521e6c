/*
 * Builds a VrVideoView on the Robolectric application, records its player listener callbacks as
 * strings, and loads an RTSP URL in live mode. It advances the main looper until the view plays.
 * It then attaches an event listener to the view's VR library to catch touches, and walks the view
 * through pause, resume, stop and release. Unlike the playback test, only looper time passes here,
 * with no real sleeps.
 */
package vr.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pose.MotionInput;

/**
 * The 360 live view as the camera screen uses it: it opens an RTSP stream over TCP through the
 * player wrapper, reports progress, pause and stop to its listener, and hands touches to the VR
 * library's event listener.
 */
@RunWith(RobolectricTestRunner.class)
public class VrVideoViewTest {

    @Test
    public void playsALiveStreamAndForwardsTouches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<>();
        VrVideoView view = new VrVideoView(app, 1);
        view.setOnFN360PlayerListener(new PlayerEventListener() {
            @Override public void onCompletion() { events.add("complete"); }
            @Override public void onProgress(long currentTime, long totalTime) { events.add("progress"); }
            @Override public void onFpsChanged(boolean allowReconnect, float fps) { }
            @Override public void onRenderingStart() { events.add("rendering"); }
            @Override public void onError() { events.add("error"); }
            @Override public void onPause() { events.add("pause"); }
            @Override public void onStop() { events.add("stop"); }
        });
        view.setLiveDecoding(true);
        view.loadVideo(Uri.parse("rtsp://127.0.0.1/live"));
        // Ten rounds of 500 ms advance the main looper by 5 s of its own clock. Progress must have
        // been reported within that time.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        assertTrue(view.isPlaying());
        assertTrue(events.contains("progress"));
        // no frame was decoded, so there is nothing to snapshot
        assertFalse(view.takeSnapshot(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));

        final List<MotionEvent> touches = new ArrayList<>();
        // The listener is attached after playback starts. One ACTION_DOWN at (1, 1) dispatched to
        // the view must reach it exactly once.
        view.getVRLibrary().setEventListener(new MotionInput.PlayerEvent() {
            @Override
            public void onMotionEvent(MotionEvent motionEvent) {
                touches.add(motionEvent);
            }
        });
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
        assertEquals(1, touches.size());

        // pause, resume and stop are checked with no looper idling in between. Their listener
        // calls and playing state must therefore take effect within the calls themselves.
        view.pause();
        assertTrue(events.contains("pause"));
        view.resume();
        assertTrue(view.isPlaying());
        view.stop();
        assertTrue(events.contains("stop"));
        assertFalse(events.contains("error"));
        // release comes last, after stop, and nothing is checked after it.
        view.release();
    }
}
