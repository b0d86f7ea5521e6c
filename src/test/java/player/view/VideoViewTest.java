/*
 * Each test writes a small clip to the app cache and builds a playback VideoView on the
 * Robolectric application. It records listener callbacks as strings in a list, then drives play,
 * pause and stop, advancing the main looper between steps so that posted callbacks run. The checks
 * are on which events arrived, plus the first event's position, because progress may be reported
 * any number of times.
 */
package player.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Playback of a recorded file in the player view, over the player stand-in: the view prepares
 * and starts the player, then reports playing, progress, pause and stop to its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    /**
     * Each round advances the main looper's clock by 100 ms and runs what is due, then sleeps 5 ms
     * of real time so work on other threads can post back. idle(20) therefore covers 2 s of looper
     * time, and idle(2) covers 200 ms.
     */
    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** A small file in the cache for the views to play. */
    private static File clip(Application app) throws Exception {
        File clip = new File(app.getCacheDir(), "clip.mp4");
        // try-with-resources closes the stream, so the 64 bytes are on disk before the view is
        // given the path.
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[64]);
        }
        return clip;
    }

    @Test
    public void playsAFileAndReportsItsStates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File clip = clip(app);
        final List<String> events = new ArrayList<>();
        // false builds a playback view. The second test passes true for a live view.
        VideoView view = new VideoView(app, false);
        view.setOnFNVideoViewListener(new VideoViewListener() {
            @Override public void onProgress(VideoView v, long position, long duration) { events.add("progress"); }
            @Override public void onRenderingStart(VideoView v) { events.add("playing"); }
            @Override public void onPause(VideoView v) { events.add("pause"); }
            @Override public void onStop(VideoView v) { events.add("stop"); }
            @Override public void onCompletion(VideoView v) { events.add("complete"); }
            @Override public void onError(VideoView v) { events.add("error"); }
            @Override public void onFpsChanged(VideoView v, boolean drop, float fps) { }
        });

        view.playFile(clip.getAbsolutePath());
        // After about 2 s of looper time the view must be playing. Its first event must be
        // "playing", so rendering start has to come before any progress report.
        idle(20);
        assertTrue(view.isPlaying());
        assertEquals("playing", events.get(0));
        assertTrue(events.contains("progress"));

        view.pause();
        idle(2);
        assertFalse(view.isPlaying());
        assertTrue(events.contains("pause"));
        // The view is stopped after pausing, and "stop" must still be reported. No "error" may
        // appear anywhere in the run.
        view.stop();
        idle(2);
        assertTrue(events.contains("stop"));
        assertFalse(events.contains("error"));
    }

    /** A live view built after a playback view leaves the playback view pausing, not stopping. */
    @Test
    public void aLaterLiveViewLeavesAPlaybackViewPausing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File clip = clip(app);
        final List<String> events = new ArrayList<>();
        VideoView view = new VideoView(app, false);
        // The live view is built and then dropped, because only its construction matters here. The
        // playback view built earlier must still report pause, not stop, when it is paused
        // afterwards.
        new VideoView(app, true);
        view.setOnFNVideoViewListener(new VideoViewListener() {
            @Override public void onProgress(VideoView v, long position, long duration) { }
            @Override public void onRenderingStart(VideoView v) { }
            @Override public void onPause(VideoView v) { events.add("pause"); }
            @Override public void onStop(VideoView v) { events.add("stop"); }
            @Override public void onCompletion(VideoView v) { }
            @Override public void onError(VideoView v) { }
            @Override public void onFpsChanged(VideoView v, boolean drop, float fps) { }
        });

        view.playFile(clip.getAbsolutePath());
        idle(20);
        view.pause();
        idle(2);
        assertTrue(events.contains("pause"));
        assertFalse(events.contains("stop"));
    }
}
