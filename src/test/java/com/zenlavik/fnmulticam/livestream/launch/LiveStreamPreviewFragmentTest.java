/*
 * Tests the broadcast page on its own, hosted by PageHost, with the YouTube client inside
 * YouTubeAuthManager swapped by reflection for one backed by FakeYouTubeApi. setUp saves broadcast
 * id "b1" and registers a YouTube stream with that id under "liveStreamTag", matching the one
 * broadcast the fake serves, so the page finds an existing broadcast when it opens. Each test
 * opens the page through openControlButton, which waits until the page has reached the fake before
 * handing back the stream control button.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.livestream.teach.LiveStreamTeachFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.stream.LiveStreamManager;
import com.zenlavik.fnmulticam.stream.auth.YouTubeAuthManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The live page (LiveStreamPreviewFragment) stopping a YouTube broadcast that is on air, and its
 * help page, with the YouTube Data API answered by FakeYouTubeApi. (Dropping one that never went
 * live: LiveStreamLaunchFragmentTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamPreviewFragmentTest {
    private PageHost host;
    private FakeYouTubeApi api;
    private LiveStreamManager manager;
    private LiveStream2 stream;

    @Before
    public void setUp() throws Exception {
        host = new PageHost();
        api = new FakeYouTubeApi();
        // Replaces the signed-in client with the fake's; tearDown sets it back to null so the fake
        // doesn't stay in the shared singleton for later tests.
        setField(YouTubeAuthManager.class, YouTubeAuthManager.getInstance(host.activity), "youTube", api.client());
        manager = LiveStreamManager.getInstance(host.activity);
        PreferenceHelper.putString("broadcast_id", "b1");
        // The id must be "b1", the only broadcast the fake answers for; the tag is the one
        // tearDown clears.
        stream = manager.createStream("b1", "rtmp://a.rtmp.youtube.example/live2/key-1", LiveStream2.StreamType.YOUTUBE_LIVE, "liveStreamTag");
    }

    @After
    public void tearDown() throws Exception {
        LiveStream2 s;
        while ((s = manager.findStream("liveStreamTag")) != null)
            manager.removeStream(s);
        setField(YouTubeAuthManager.class, YouTubeAuthManager.getInstance(host.activity), "youTube", null);
        host.close();
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private Button openControlButton() throws Exception {
        LiveStreamPreviewFragment.show(null, true);
        LiveStreamPreviewFragment page = host.top(LiveStreamPreviewFragment.class);
        final Button button = page.getView().findViewById(IdRes.btn_stream_control);
        // Waits for the page's category request to reach the fake, so the button is handed back
        // only after the page has begun loading from the service.
        PageHost.idleUntil(() -> api.calls.contains("GET videoCategories"));
        return button;
    }

    @Test
    public void stopsBroadcastOnAir() throws Exception {
        // What the status poll reports once the camera's stream has made the broadcast live.
        api.lifeCycle = "live";
        // Set by reflection since nothing actually streams here, giving the page a broadcast
        // already in the streaming state.
        setField(LiveStream2.class, stream, "state", LiveStream2.StreamState.STREAMING);
        Button button = openControlButton();

        // Stopping sends the transition to complete, which the fake records by setting lifeCycle
        // to "complete".
        button.performClick();
        final String done = host.activity.getString(StringRes.fn_live_stream_dialog_message_stop_broadcast_success);
        PageHost.idleUntil(() -> PageHost.dialog() != null && PageHost.texts(PageHost.dialog()).contains(done));

        assertEquals("complete", api.lifeCycle);
        assertEquals(LiveStream2.StreamState.COMPLETED, stream.getState());
        // Afterwards the same button offers to create a new broadcast.
        assertEquals(host.activity.getString(StringRes.fn_live_stream_preview_create_broadcast), button.getText().toString());
    }

    @Test
    public void helpShowsYouTubeStepsAndReturns() throws Exception {
        openControlButton();
        LiveStreamPreviewFragment page = host.top(LiveStreamPreviewFragment.class);

        page.getView().findViewById(IdRes.txt_help).performClick();
        LiveStreamTeachFragment help = host.top(LiveStreamTeachFragment.class);
        // The first step appears numbered, as "1." directly followed by the step's title.
        assertTrue(PageHost.texts(help.getView()).contains("1." + host.activity.getString(StringRes.fn_live_stream_help_live_hint_play_video_title)));

        PageHost.click(help.getView(), host.activity.getString(StringRes.fn_live_stream_help_ok));
        // Identity check: OK returns to the very page instance that opened help, not a new one.
        assertTrue(host.top(LiveStreamPreviewFragment.class) == page);
    }
}
