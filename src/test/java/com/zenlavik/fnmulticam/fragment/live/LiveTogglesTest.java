/*
 * Checks two live-page toggles. With a back camera at id 0 and a front camera at id 1 registered,
 * the phone rotate button must reopen the preview on camera 1 and set the camera_type setting to
 * front. For a registered remote camera carrying a settable video_audio setting, a mic click must
 * end in a toast with the token error message. The setting and the mic icon must both stay on.
 * tearDown unregisters whichever camera the test created and, for a remote camera, also removes it
 * from its cache.
 */
package com.zenlavik.fnmulticam.fragment.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera2.PhoneCamera;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * The live page's toggles: the phone camera's front/back switch reopens the preview on the other
 * camera; the mic toggle on a single Wi-Fi camera sends the flipped audio setting to the camera.
 * Camera connections stay behind the licence gate, so that camera has no transport: the command
 * is refused, the setting keeps its value and the user is told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class LiveTogglesTest {
    /**
     * Holds whichever camera the running test created, so tearDown can release it.
     */
    private CameraDevice camera;

    @After
    public void tearDown() {
        CameraDevice.unregister(camera, false);
        // A remote camera is also cached; removing it keeps the next test from finding the same
        // camera.
        if (camera instanceof RemoteCameraHandler) ((RemoteCameraHandler) camera).removeFromCache();
    }

    @Test
    public void phoneRotateOpensTheOtherCamera() throws Exception {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Id 0 faces back and id 1 faces front, so the rotate toggle must move the opened
            // camera from 0 to 1.
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        final LiveFragment live = (LiveFragment) CameraHomeTest.top(activity);
        camera = new PhoneCamera("Phone camera");
        ConnectionDialog.startConnect(activity, camera);
        PageHost.idleUntil(() -> live.cameras.contains(camera));
        // The phone camera first opens id 0, the back camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        View rotate = live.getView().findViewById(IdRes.img_phone_rotate);
        assertEquals(View.VISIBLE, rotate.getVisibility());
        rotate.performClick();
        PageHost.idleUntil(() -> ShadowCamera.getLastOpenedCameraId() == 1);
        // The stored camera_type follows the switch, so the setting and the opened camera agree.
        assertEquals(PhoneCamera.CAMERA_TYPE_FRONT, camera.state.settings.get("camera_type").value);
    }

    @Test
    public void micToggleReachesTheCameraAndKeepsARefusedValue() throws Exception {
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        final LiveFragment live = (LiveFragment) CameraHomeTest.top(activity);
        RemoteCameraHandler camera = new RemoteCameraHandler("CAM-1", "00:11:22:33:44:55", "127.0.0.1");
        this.camera = camera;
        // Current value on, allowed values on and off separated by semicolons; settable, so the
        // mic toggle has a value it can flip.
        SettingItem audio = new SettingItem(SettingItem.SettingType.TYPE_CAMERA, "video_audio", "on", "on;off;",
                SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true);
        camera.state.settings.put("video_audio", audio);
        camera.isSelected = true;
        // Registration puts the camera into the live page's list; the wait below covers the page's
        // update.
        CameraDevice.register(camera, true);
        PageHost.idleUntil(() -> live.cameras.contains(camera));
        ImageView mic = live.getView().findViewById(IdRes.img_mic);
        assertEquals(View.VISIBLE, mic.getVisibility());
        // The icon reflects the setting's current value, on.
        assertEquals(DrawableIds.mc_live_btn_mic_on, shadowOf(mic.getDrawable()).getCreatedFromResId());

        mic.performClick();
        // The refusal comes back as a toast; any toast means the command has finished.
        PageHost.idleUntil(() -> ShadowToast.getLatestToast() != null);
        // The value stays on because the command was refused; the icon below stays on with it.
        assertEquals("on", audio.value);
        assertEquals(DrawableIds.mc_live_btn_mic_on, shadowOf(mic.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(StringRes.fn_msg_error_token_error), ShadowToast.getTextOfLatestToast());
    }
}
