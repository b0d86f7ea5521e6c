/*
 * Seeds the preferences a saved YouTube broadcast leaves behind, starts MainActivity, and checks
 * that LiveStreamManager holds a rebuilt stream with the saved broadcast id. It then opens
 * SettingDialog for a camera's rtmp_stream_id setting, with no server call, and expects the dialog
 * to offer a way for the camera to reach the network.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraHandler;
import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.stream.LiveStreamManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A broadcast set up before the app closed: the launch page builds it again from the saved id and
 * link, and a camera's stream setting offers to send it, though the broadcast's title is not known
 * until the server is asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class SavedBroadcastTest {

    @Test
    public void savedBroadcastLinkIsOfferedAgainAfterARestart() throws Exception {
        // All four keys are written before start, because the launch page reads them while
        // rebuilding the stream.
        PreferenceHelper.putBoolean("first_enter", false);
        PreferenceHelper.putString("broadcast_id", "b-42");
        PreferenceHelper.putString("rtmp_link", "rtmp://127.0.0.1/live2/key-42");
        PreferenceHelper.putBoolean("live_stream_type_youtube", true);
        MainActivity activity = CameraHomeTest.start();

        // The rebuilt stream is looked up by the tag it is registered under.
        LiveStream2 stream = LiveStreamManager.getInstance(activity).findStream("liveStreamTag");
        assertEquals(LiveStream2.StreamType.YOUTUBE_LIVE, stream.getType());
        assertEquals("b-42", stream.getInfo().getBroadcastId());

        // the camera's stream setting, as the live page opens it for a camera whose stream is off
        RemoteCameraHandler camera = new RemoteCameraHandler("CAM-0001", "00:11:22:33:44:55", "127.0.0.1");
        // The handler's settings start without this key, so it is added by hand with an empty
        // value and no options, as for a camera whose stream is off.
        camera.state.settings.put("rtmp_stream_id", new SettingItem(SettingItem.SettingType.TYPE_CAMERA, "rtmp_stream_id", "", "",
                SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true));
        new SettingDialog(activity, camera.state.settings.get("rtmp_stream_id"), camera).show();
        PageHost.idle();

        // the dialog asks how the camera reaches the network to stream
        View dialog = PageHost.dialog();
        assertNotNull(dialog);
        // Only the Wi-Fi entry is checked, not the dialog's other content.
        assertTrue(PageHost.texts(dialog).contains(activity.getString(StringRes.fn_item_specify_wifi)));
    }
}
