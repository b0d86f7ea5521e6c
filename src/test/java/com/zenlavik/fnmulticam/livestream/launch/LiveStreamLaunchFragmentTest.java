package com.zenlavik.fnmulticam.livestream.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.facebook.FacebookSdk;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.PageHost;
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
 * LiveStreamLaunchFragment, opened through FragmentNavigator: picking YouTube starts over with a
 * new stream, and a broadcast already under way skips straight to the live page.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamLaunchFragmentTest {
    private PageHost host;
    private LiveStreamManager manager;

    @Before
    public void setUp() throws Exception {
        host = new PageHost();
        manager = LiveStreamManager.getInstance(host.activity);
        initFacebook(host);
    }

    /**
     * What the Facebook SDK's init provider does at start; the SDK's background work (settings and
     * Graph requests sent to the server) is dropped.
     */
    static void initFacebook(PageHost host) {
        FacebookSdk.setExecutor(command -> { });
        FacebookSdk.setApplicationId("unset");
        FacebookSdk.setClientToken("unset");
        FacebookSdk.sdkInitialize(host.activity.getApplicationContext());
    }

    @After
    public void tearDown() throws Exception {
        LiveStream2 stream;
        while ((stream = manager.findStream("liveStreamTag")) != null)
            manager.removeStream(stream);
        setYouTube(null);
        host.close();
    }

    private void setYouTube(FakeYouTubeApi api) throws Exception {
        Field client = YouTubeAuthManager.class.getDeclaredField("youTube");
        client.setAccessible(true);
        client.set(YouTubeAuthManager.getInstance(host.activity), api != null ? api.client() : null);
    }

    @Test
    public void pickingYouTubeStartsOverWithNewStream() {
        PreferenceHelper.putString2("broadcast_id", "old");
        PreferenceHelper.putString2("rtmp_link", "rtmp://a.rtmp.youtube.example/live2/old");
        PreferenceHelper.putBoolean2("live_stream_type_youtube", true);
        LiveStreamLaunchFragment.showLaunch(null, true);
        LiveStreamLaunchFragment page = host.top(LiveStreamLaunchFragment.class);

        ListView types = page.getView().findViewById(IdRes.list_stream_type);
        types.performItemClick(null, 0, 0);

        LiveStream2 stream = manager.findStream("liveStreamTag");
        assertEquals(LiveStream2.StreamType.YOUTUBE_LIVE, stream.getType());
        assertEquals(LiveStream2.StreamState.IDLE, stream.getState());
        assertNull(PreferenceHelper.getString("broadcast_id", null));
        assertNull(PreferenceHelper.getString("rtmp_link", null));
        assertFalse(PreferenceHelper.getBoolean("live_stream_type_youtube", true));
    }

    @Test
    public void broadcastUnderWayOpensLivePage() throws Exception {
        setYouTube(new FakeYouTubeApi());
        manager.createStream("b1", "rtmp://a.rtmp.youtube.example/live2/key-1", LiveStream2.StreamType.YOUTUBE_LIVE, "liveStreamTag");

        LiveStreamLaunchFragment.showLaunch(null, true);

        assertTrue(host.top(LiveStreamPreviewFragment.class) != null);
    }
}
