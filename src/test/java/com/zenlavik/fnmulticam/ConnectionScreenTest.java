/*
 * Drives the connection page from a started camera home. open taps the live page's add button and
 * renders frames until the page shows a given text, row finds a camera's row in its list, and flip
 * taps a switch and lets its animation finish. One test connects the phone camera and toggles it
 * out of and back into the live group; the other seeds a remembered camera and deletes it from
 * both the list and the preferences. The @After hook leaves the page and waits for lookups,
 * because the scanner the page listens to is shared with later test classes.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera2.PhoneCamera;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionGroupLayout;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.widget.FNSwitch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

import hosts.camera.BehindGate;

/**
 * The connection page, opened from the camera home, lists the connected cameras and puts the
 * picked ones into the live view group; a row's switch takes a camera out and back in; a
 * remembered camera that is not found can be deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ConnectionScreenTest {

    /**
     * The open connection page listens to the camera scanner, which keeps remote discovery and the
     * cameras it found running into later test classes: go back to the live page and let its
     * camera lookup end.
     */
    @After
    public void tearDown() throws Exception {
        // Back takes the started activity from the connection page to the live page.
        MainActivity.instance.onBackPressed();
        PageHost.frame();
        CameraHomeTest.lookupsOver();
    }

    /** The camera home's connection page, opened by the live page's add button. */
    private static ConnectionFragment open(MainActivity activity, final String shows) throws Exception {
        PageHost.frame();
        PageHost.touch(CameraHomeTest.top(activity).getView().findViewById(IdRes.img_add));
        PageHost.frame();
        final ConnectionFragment page = (ConnectionFragment) CameraHomeTest.top(activity);
        assertNotNull(page);
        // The list fills as the scanner reports, so each poll renders a frame before reading the
        // page's texts.
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return PageHost.texts(page.getView()).contains(shows);
        });
        return page;
    }

    /** The row of the camera list that shows text. */
    private static View row(View page, String text) {
        // Only rows laid out on screen are children of the list, and the frames in open provide
        // that layout.
        ListView list = PageHost.list(page, text);
        for (int i = 0; i < list.getChildCount(); i++)
            if (PageHost.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the switch and lets its thumb slide to the other end. */
    private static void flip(FNSwitch sw) {
        PageHost.touch(sw);
        // 500 ms lets the thumb's slide run out, so isChecked and the camera's state are read
        // after the change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void switchTakesACameraOutOfTheGroupAndBack() throws Exception {
        // the phone camera, connected on the camera home
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Camera and microphone permissions are granted before the phone camera connects.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        PhoneCamera phone = new PhoneCamera("Phone camera");
        ConnectionDialog.startConnect(activity, phone);
        // Polls rather than idling once, since the connection finishes off the main thread.
        PageHost.idleUntil(() -> CameraDevice.copyCameraList().contains(phone) && phone.isSelected);
        ConnectionFragment page = open(activity, "Phone camera");
        ConnectionGroupLayout group = page.getView().findViewById(IdRes.group_layout);
        assertTrue(group.getCameraList().contains(phone));

        // The phone camera's switch starts checked because connecting left the camera selected.
        FNSwitch sw = row(page.getView(), "Phone camera").findViewById(IdRes.sw);
        assertTrue(sw.isChecked());
        flip(sw);
        assertFalse(sw.isChecked());
        // Turning the switch off deselects the camera and drops it from the group view at once.
        assertFalse(phone.isSelected);
        assertFalse(group.getCameraList().contains(phone));
        flip(sw);
        assertTrue(sw.isChecked());
        assertTrue(phone.isSelected);
        assertTrue(group.getCameraList().contains(phone));
        // The shared camera list outlives the test, so the phone camera is taken out of it.
        CameraDevice.unregister(phone, false);
    }

    @Test
    public void rememberedCameraNotFoundIsDeleted() throws Exception {
        // Seeds the remembered-camera preference with one entry, which the page lists as CAM-7.
        PreferenceHelper.putString("cameraInfoCache", "CAM-7,00:11:22:33:44:77,CAM-7;");
        PreferenceHelper.putBoolean("first_enter", false);
        // nor is the phone on a camera's Wi-Fi, which earlier classes leave in WifiHelper's manager
        BehindGate.release();
        MainActivity activity = CameraHomeTest.start();
        // the page reads the remembered cameras when it starts the scanner, that is when no one
        // else listens; a camera home looks for a camera for a second when it starts
        CameraHomeTest.lookupsOver();
        ConnectionFragment page = open(activity, "CAM-7");

        // The delete button sits on the remembered camera's row because no such camera was found.
        PageHost.touch(row(page.getView(), "CAM-7").findViewById(IdRes.img_delete));
        PageHost.frame();
        assertFalse(PageHost.texts(page.getView()).contains("CAM-7"));
        // Deleting removes the camera from the preference as well, not only from the list.
        assertFalse(PreferenceHelper.getString("cameraInfoCache", "").contains("CAM-7"));
    }
}
