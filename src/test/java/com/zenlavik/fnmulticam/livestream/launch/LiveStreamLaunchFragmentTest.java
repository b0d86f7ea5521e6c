/*
 * Drives the camera-home live streaming flow end to end under Robolectric. Each test starts the
 * app with the StandIns servers running, picks a service row on the launch page, and answers the
 * sign-in screen through SignIns. It then works the setting, preview and live pages by clicks,
 * waiting with PageHost.idleUntil for each page or dialog before touching it. Results are read
 * from PreferenceHelper keys (broadcast_id, rtmp_link), from LiveStreamManager's stream tagged
 * "liveStreamTag", and from a simulated camera. setUp clears the stream managers' singletons so
 * each test starts as a fresh process, and tearDown removes any stream left under the tag.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.internal.FacebookInitProvider;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraHandler;
import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.stream.LiveStreamManager;
import com.zenlavik.fnmulticam.stream.auth.YouTubeAuthManager;
import com.zenlavik.fnmulticam.stream.facebook.FacebookLiveManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import hosts.StandIns;
import hosts.camera.BehindGate;
import hosts.camera.OtusCamera;
import otus.control.AvailabilityChecker;
import signin.SignInScreen;
import signin.SignIns;

/**
 * Live streaming from the camera home (live page -> live stream icon -> LiveStreamLaunchFragment),
 * signed in through the sign-in stand-ins, with the YouTube and Facebook stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class LiveStreamLaunchFragmentTest {
    /**
     * Set by setUp from CameraHomeTest.start; every page lookup and string resource goes through
     * it.
     */
    private MainActivity activity;
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The servers start before the activity so anything it contacts at start-up already
        // answers.
        StandIns.start();
        // a run is a new process: the app's process-wide stream managers start anew, on its activity
        for (Class<?> manager : new Class<?>[]{LiveStreamManager.class, YouTubeAuthManager.class, FacebookLiveManager.class}) {
            // Each manager keeps its singleton in a static field named instance; nulling it makes
            // the next getInstance build a new one bound to this test's activity instead of one
            // kept from an earlier test.
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The account name handed to the sign-in screen; it matches the Google account added after
        // the activity starts.
        SignInScreen.account = "dana@example.com";
        PreferenceHelper.putBoolean("first_enter", false);
        // the manifest's provider that starts the Facebook SDK, as the system runs it at start
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        activity = CameraHomeTest.start();
        // the Google account on the phone
        AccountManager.get(activity).addAccountExplicitly(new Account("dana@example.com", "com.google"), null, null);
    }

    @After
    public void tearDown() {
        // Streams are removed until findStream finds none, so more than one left under the tag is
        // cleared too.
        LiveStreamManager manager = LiveStreamManager.getInstance(activity);
        LiveStream2 stream;
        while ((stream = manager.findStream("liveStreamTag")) != null)
            manager.removeStream(stream);
        StandIns.stop();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    /** The page on top, once it is of the given type. */
    private <T extends Fragment> T page(final Class<T> type) throws Exception {
        // Waits until the top fragment is of the type, so the cast below cannot fail.
        PageHost.idleUntil(() -> type.isInstance(CameraHomeTest.top(activity)));
        return type.cast(CameraHomeTest.top(activity));
    }

    /** Taps the live stream icon of the live page, unless its launch page is open, then the service's row. */
    private void pickService(int row) throws Exception {
        // After a cancelled pick the launch page stays on top, so the icon is tapped only when
        // another page is showing.
        if (!(CameraHomeTest.top(activity) instanceof LiveStreamLaunchFragment))
            CameraHomeTest.top(activity).getView().findViewById(IdRes.img_live_stream_off_line).performClick();
        ListView rows = page(LiveStreamLaunchFragment.class).getView().findViewById(IdRes.list_stream_type);
        // In these tests row 0 is the YouTube service and row 1 is Facebook.
        rows.performItemClick(null, row, 0);
    }

    private void closeDialog(final String text) throws Exception {
        // Clicks OK only once a dialog containing the text is showing, so a different or
        // still-loading dialog is never dismissed by mistake.
        PageHost.idleUntil(() -> PageHost.dialog() != null && PageHost.texts(PageHost.dialog()).contains(text));
        PageHost.click(PageHost.dialog(), string(StringRes.fn_live_stream_dialog_ok));
    }

    @Test
    public void youTubeBroadcastIsCreatedEditedAndDeleted() throws Exception {
        // A broadcast id left from an earlier run; opening the create page must clear it, as the
        // assertNull after the page opens checks.
        PreferenceHelper.putString("broadcast_id", "left-over");
        pickService(0);
        SignIns.answer(activity, true);
        final LiveStreamSettingFragment create = page(LiveStreamSettingFragment.class);
        assertNull(PreferenceHelper.getString("broadcast_id", null));
        // Waits for the category list the page loads on opening before pressing start.
        PageHost.idleUntil(() -> create.liveStream.getInfo().getCategoryItems() != null);

        // An empty title is refused with an "Invalid title" dialog; only the second press, with a
        // real title, creates the broadcast.
        create.liveStreamView.setTitle("");
        PageHost.click(create.liveStreamView, string(StringRes.fn_live_stream_create_setting_start_broadcast));
        closeDialog("Invalid title");
        create.liveStreamView.setTitle("Morning drive");
        PageHost.click(create.liveStreamView, string(StringRes.fn_live_stream_create_setting_start_broadcast));
        closeDialog(string(StringRes.fn_live_stream_dialog_message_connect_to_camera_setting_live_stream));
        // Read before the delete so the final assert can show an id had been saved.
        String id = PreferenceHelper.getString("broadcast_id", null);
        assertTrue(PreferenceHelper.getString("rtmp_link", "").startsWith("rtmp://a.rtmp.youtube.com/live2/"));

        // the launch page goes on to the broadcast's page, whose settings load it from the service
        CameraHomeTest.top(activity).getView().findViewById(IdRes.img_live_stream_off_line).performClick();
        page(LiveStreamPreviewFragment.class);
        // On the broadcast's page the action bar's single icon opens the setting page in edit
        // mode; on that page the same icon saves the edits.
        activity.findViewById(IdRes.txt_icon1_only).performClick();
        final LiveStreamSettingFragment edit = page(LiveStreamSettingFragment.class);
        // The edit page fetches the broadcast from the service; waiting for its title keeps that
        // load from overwriting the new title.
        PageHost.idleUntil(() -> "Morning drive".equals(edit.liveStreamView.getTitle()));
        edit.liveStreamView.setTitle("Night drive");
        activity.findViewById(IdRes.txt_icon1_only).performClick();
        closeDialog(string(StringRes.fn_live_stream_dialog_message_update_broadcast_success));
        assertEquals("Night drive", edit.liveStream.getInfo().getTitle());

        // Delete asks for confirmation first; OK there sends the delete, and a success dialog
        // follows.
        PageHost.click(edit.liveStreamView, string(StringRes.fn_live_stream_create_setting_delete_broadcast));
        PageHost.click(PageHost.dialog(), string(StringRes.fn_live_stream_dialog_ok));
        closeDialog(string(StringRes.fn_live_stream_dialog_message_delete_broadcast_success));
        assertNull(LiveStreamManager.getInstance(activity).findStream("liveStreamTag"));
        assertNull(PreferenceHelper.getString("broadcast_id", null));
        assertTrue(id != null);
    }

    @Test
    public void facebookLoginCancelledThenLiveVideoCreated() throws Exception {
        // A cancelled login leaves the launch page on top with no dialog and no Facebook token;
        // picking the service again and accepting goes on to the setting page.
        pickService(1);
        SignIns.answer(activity, false);
        page(LiveStreamLaunchFragment.class);
        assertNull(PageHost.dialog());
        assertNull(AccessToken.getCurrentAccessToken());

        pickService(1);
        SignIns.answer(activity, true);
        final LiveStreamSettingFragment create = page(LiveStreamSettingFragment.class);
        create.liveStreamView.setTitle("Evening ride");
        String start = string(StringRes.fn_live_stream_create_setting_start_broadcast);
        // publishing asks for the publish_video permission in a second login; cancelled, the
        // form can be sent again
        PageHost.click(create.liveStreamView, start);
        SignIns.answer(activity, false);
        // True when any view showing the start text is enabled, i.e. the form can be sent again
        // after the cancelled permission login.
        assertTrue(enabled(create.liveStreamView, start));
        PageHost.click(create.liveStreamView, start);
        SignIns.answer(activity, true);
        closeDialog(string(StringRes.fn_live_stream_dialog_message_connect_to_camera_setting_live_stream));

        // The saved address is the Facebook server's rtmps ingest, and the service flag is set to
        // Facebook.
        assertTrue(PreferenceHelper.getString("rtmp_link", "").startsWith("rtmps://live-api-s.facebook.com:443/rtmp/"));
        assertTrue(PreferenceHelper.getBoolean("live_stream_type_facebook", false));
        assertEquals("Evening ride", create.liveStream.getInfo().getTitle());
    }

    /**
     * An Otus camera behind the licence gate: the live page's stream button sends the camera the
     * broadcast's address and its station Wi-Fi and starts its stream; the broadcast's page ends it.
     */
    @Test
    public void youTubeStreamStartsAndStopsOnTheCamera() throws Exception {
        // A simulated camera on loopback that keeps its card under the temporary folder; firmware
        // is set before start.
        OtusCamera stand = new OtusCamera("127.0.0.1", card.getRoot());
        stand.firmware = 94;
        stand.start();
        // Declared outside the try so finally can release whichever connection is current, or null
        // if none was made.
        RemoteCameraHandler camera = null;
        try {
            pickService(0);
            SignIns.answer(activity, true);
            final LiveStreamSettingFragment create = page(LiveStreamSettingFragment.class);
            PageHost.idleUntil(() -> create.liveStream.getInfo().getCategoryItems() != null);
            create.liveStreamView.setTitle("Morning drive");
            PageHost.click(create.liveStreamView, string(StringRes.fn_live_stream_create_setting_start_broadcast));
            closeDialog(string(StringRes.fn_live_stream_dialog_message_connect_to_camera_setting_live_stream));
            String link = PreferenceHelper.getString("rtmp_link", null);

            // start: the live page's stream button, the camera to stream over the home Wi-Fi
            camera = BehindGate.connect(activity, "OTUS-LIVE", "127.0.0.1", new AvailabilityChecker());
            page(LiveFragment.class);
            // Draws a frame on each pass so the online panel's shown state is current when read.
            PageHost.idleUntil(() -> {
                PageHost.frame();
                return CameraHomeTest.top(activity).getView().findViewById(IdRes.rl_online).isShown();
            });
            CameraHomeTest.top(activity).getView().findViewById(IdRes.img_live_stream_on_line).performClick();
            // The icon first asks which Wi-Fi the camera should stream over; the specify-Wi-Fi row
            // leads to an SSID and password form.
            PageHost.idleUntil(() -> PageHost.dialog() != null);
            String wifi = string(StringRes.fn_item_specify_wifi);
            PageHost.tapRow(PageHost.list(PageHost.dialog(), wifi), wifi);
            PageHost.click(PageHost.dialog(), string(StringRes.fn_btn_ok));
            PageHost.idleUntil(() -> PageHost.dialog() != null && PageHost.dialog().findViewById(IdRes.ed_ssid) != null);
            ((TextView) PageHost.dialog().findViewById(IdRes.ed_ssid)).setText("Home");
            ((TextView) PageHost.dialog().findViewById(IdRes.ed_password)).setText("secret123");
            PageHost.click(PageHost.dialog(), string(StringRes.fn_btn_ok));
            // The simulated camera records the address it was told to stream to; it must equal the
            // broadcast's saved rtmp_link.
            PageHost.idleUntil(() -> link.equals(stand.streamingTo));
            // The station Wi-Fi reaches the camera as SSID and password joined by a bar.
            assertEquals("Home|secret123", stand.station);

            // stop: the camera, which left its own Wi-Fi to stream, is joined again; its stream
            // button opens the broadcast's page, whose button ends the camera's stream
            BehindGate.release(camera);
            camera = BehindGate.connect(activity, "OTUS-LIVE", "127.0.0.1", new AvailabilityChecker());
            final RemoteCameraHandler streaming = camera;
            PageHost.idleUntil(() -> {
                PageHost.frame();
                // Both the camera's rtmp_enable setting reading "on" and the online panel being
                // shown are needed before the icon is tapped.
                return "on".equals(streaming.state.settings.get("rtmp_enable").value)
                        && CameraHomeTest.top(activity).getView().findViewById(IdRes.rl_online).isShown();
            });
            CameraHomeTest.top(activity).getView().findViewById(IdRes.img_live_stream_on_line).performClick();
            LiveStreamPreviewFragment preview = page(LiveStreamPreviewFragment.class);
            // the page first loads the broadcast's options (its progress dialog): let that end while it is open
            String loading = string(StringRes.fn_live_stream_dialog_message_process);
            // Passes once no dialog is open or the open one isn't the progress dialog, so the tap
            // on the control button isn't lost behind it.
            PageHost.idleUntil(() -> PageHost.dialog() == null || !PageHost.texts(PageHost.dialog()).contains(loading));
            preview.getView().findViewById(IdRes.btn_stream_control).performClick();
            // The simulated camera clears streamingTo when its stream is ended.
            PageHost.idleUntil(() -> stand.streamingTo == null);
            // the broadcast never went live: the page drops it and goes back
            PageHost.idleUntil(() -> LiveStreamManager.getInstance(activity).findStream("liveStreamTag") == null);
            assertNull(PreferenceHelper.getString("broadcast_id", null));
            // The static needsRefresh is left set after the broadcast is dropped.
            assertTrue(LiveStreamPreviewFragment.needsRefresh);
        } finally {
            // Runs even when an assert fails, so the camera's connection and server are always
            // shut before the next test starts its own.
            BehindGate.release(camera);
            stand.stop();
        }
    }

    /**
     * Depth-first search for a TextView whose text equals text. A disabled match doesn't stop the
     * search, so the result is true when any matching view is enabled, and false when none is or
     * none exists. contentEquals compares the CharSequence, so styled text matches as well.
     */
    private static boolean enabled(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root.isEnabled();
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (enabled(((ViewGroup) root).getChildAt(i), text))
                    return true;
        return false;
    }
}
