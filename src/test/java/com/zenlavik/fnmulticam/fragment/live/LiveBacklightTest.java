/*
 * Exercises the live page's backlight control with a phone camera connected. A back-facing camera
 * is registered with the shadowed camera service and the app starts. The camera is then connected
 * through ConnectionDialog, and the test waits until the page lists it. Clicks on the toggle and
 * the overlay are checked against the window's screenBrightness and the overlay's visibility.
 * tearDown unregisters the camera so the next test's page starts without it.
 */
package com.zenlavik.fnmulticam.fragment.live;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.view.View;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera2.PhoneCamera;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/**
 * The live page's backlight toggle on the phone camera: it dims the window and shows the dark
 * overlay; a tap on the overlay (or the toggle again) hands brightness back to the system.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class LiveBacklightTest {
    private CameraDevice camera;

    @After
    public void tearDown() {
        // Done in @After so the camera leaves the registry even when an assertion failed.
        CameraDevice.unregister(camera, false);
    }

    @Test
    public void backlightDimsUntilTheOverlayIsTapped() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0, facing back, is the camera the phone camera can open under the shadow.
        ShadowCamera.addCameraInfo(0, info);
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        final LiveFragment live = (LiveFragment) CameraHomeTest.top(activity);
        camera = new PhoneCamera("Phone camera");
        ConnectionDialog.startConnect(activity, camera);
        // Connecting completes over several loop turns; clicks before the page lists the camera
        // would reach a page without it.
        PageHost.idleUntil(() -> live.cameras.contains(camera));
        View overlay = live.getView().findViewById(IdRes.img_back_light_bg);

        live.getView().findViewById(IdRes.img_backlight).performClick();
        // 0 is the dimmest window brightness; -1 (BRIGHTNESS_OVERRIDE_NONE) means the window
        // follows the system setting again.
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        overlay.performClick();
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(View.GONE, overlay.getVisibility());

        // Turning the toggle on and straight off again must also restore -1, so the toggle's
        // second click undoes its first without the overlay being touched.
        live.getView().findViewById(IdRes.img_backlight).performClick();
        live.getView().findViewById(IdRes.img_backlight).performClick();
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }
}
