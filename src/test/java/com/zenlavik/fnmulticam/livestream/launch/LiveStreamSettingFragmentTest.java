/*
 * Tests LiveStreamSettingFragment's failure and refusal paths with the YouTube client in
 * YouTubeAuthManager replaced by reflection. signIn installs a client backed by a fresh
 * FakeYouTubeApi before each test and null after it, null being the signed-out state. Each test
 * registers a stream under "liveStreamTag" in LiveStreamManager, opens the page in SETTING_LIVE or
 * CREATE_LIVE mode, and then checks three things: the fake's call log, the stream's state, and the
 * saved broadcast_id.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;



import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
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
 * Error paths of LiveStreamSettingFragment, opened through FragmentNavigator, with the YouTube
 * Data API answered by FakeYouTubeApi: a cancelled delete, a broadcast gone on the service, a
 * create while signed out. (Creating, editing and deleting: LiveStreamLaunchFragmentTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamSettingFragmentTest {
    private PageHost host;
    private FakeYouTubeApi api;
    private LiveStreamManager manager;

    @Before
    public void setUp() throws Exception {
        host = new PageHost();
        api = new FakeYouTubeApi();
        // Signed in before the page opens, so its first loads go to the fake.
        signIn(api);
        manager = LiveStreamManager.getInstance(host.activity);
    }

    @After
    public void tearDown() throws Exception {
        LiveStream2 stream;
        while ((stream = manager.findStream("liveStreamTag")) != null)
            manager.removeStream(stream);
        // Reset after each test, since YouTubeAuthManager is a singleton that outlives the host.
        signIn(null);
        host.close();
    }

    /** The client a Google sign-in would build; null is signed out. */
    private void signIn(FakeYouTubeApi api) throws Exception {
        // Writes the manager's private youTube field directly, the client the page's requests go
        // through.
        Field client = YouTubeAuthManager.class.getDeclaredField("youTube");
        client.setAccessible(true);
        client.set(YouTubeAuthManager.getInstance(host.activity), api != null ? api.client() : null);
    }

    private String string(int id) {
        return host.activity.getString(id);
    }

    private LiveStreamSettingFragment open(LiveStreamSettingFragment.LiveMode mode) throws Exception {
        LiveStreamSettingFragment.open(mode, null, true);
        final LiveStreamSettingFragment page = host.top(LiveStreamSettingFragment.class);
        // The page loads the category list (and the broadcast's settings) when it opens.
        PageHost.idleUntil(() -> page.liveStream.getInfo().getCategoryItems() != null);
        return page;
    }

    private void waitForDialog(final String text) throws Exception {
        PageHost.idleUntil(() -> PageHost.dialog() != null && PageHost.texts(PageHost.dialog()).contains(text));
    }

    @Test
    public void cancelledDeleteKeepsBroadcast() throws Exception {
        // An existing broadcast is registered first so SETTING_LIVE opens on it.
        manager.createStream("b1", "rtmp://a.rtmp.youtube.example/live2/key-1", LiveStream2.StreamType.YOUTUBE_LIVE, "liveStreamTag");
        LiveStreamSettingFragment page = open(LiveStreamSettingFragment.LiveMode.SETTING_LIVE);

        PageHost.click(page.liveStreamView, string(StringRes.fn_live_stream_create_setting_delete_broadcast));
        // Cancel on the confirmation must send nothing: no DELETE reaches the fake's log and the
        // stream stays registered.
        PageHost.click(PageHost.dialog(), string(StringRes.fn_live_stream_dialog_cancel));

        assertFalse(api.calls.contains("DELETE liveBroadcasts"));
        assertTrue(manager.findStream("liveStreamTag") != null);
    }

    @Test
    public void broadcastGoneOnServerDropsTheSavedOne() throws Exception {
        PreferenceHelper.putString("broadcast_id", "b1");
        LiveStream2 stream = manager.createStream("b1", "rtmp://a.rtmp.youtube.example/live2/key-1", LiveStream2.StreamType.YOUTUBE_LIVE, "liveStreamTag");
        LiveStreamSettingFragment page = open(LiveStreamSettingFragment.LiveMode.SETTING_LIVE);

        // Set only after the page has loaded, so the save is the first request to meet the 404.
        api.deleted = true;
        host.actionBar.findViewById(IdRes.txt_icon1_only).performClick();
        // The dialog shows the message from the fake's 404 body.
        waitForDialog("Broadcast not found");

        assertEquals(LiveStream2.StreamState.DELETED, stream.getState());
        assertNull(manager.findStream("liveStreamTag"));
        assertNull(PreferenceHelper.getString("broadcast_id", null));
    }

    @Test
    public void signedOutCreateAsksToLogInAgainAndCreatesNothing() throws Exception {
        // A stream with no broadcast id or address yet, as before anything is created.
        LiveStream2 stream = manager.createStream(null, null, LiveStream2.StreamType.YOUTUBE_LIVE, "liveStreamTag");
        LiveStreamSettingFragment.open(LiveStreamSettingFragment.LiveMode.CREATE_LIVE, null, true);
        LiveStreamSettingFragment page = host.top(LiveStreamSettingFragment.class);
        // Signed out only after the page opens, so pressing start is what runs without a client.
        signIn(null);

        PageHost.click(page.liveStreamView, string(StringRes.fn_live_stream_create_setting_start_broadcast));
        waitForDialog(string(StringRes.fn_live_stream_dialog_message_login_expire));

        // The stream stays IDLE and no create request reaches the fake.
        assertEquals(LiveStream2.StreamState.IDLE, stream.getState());
        assertFalse(api.calls.contains("POST liveBroadcasts"));
    }
}
