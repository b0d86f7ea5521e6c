/*
 * Connects a PhoneCamera to the live page and presses its shoot and snapshot buttons. It checks
 * the phone's recording state, the button's drawable, the sounds in the page's soundPool, toasts
 * and the files written to AppContext.dcimDir. openWithPhone must run first in each test: it
 * registers a back camera with ShadowCamera, grants camera and audio, starts the home with the
 * tutorial skipped, saves the DCIM names already present and waits until the live page lists the
 * phone. tearDown depends on both fields it set: it unregisters that phone and deletes only the
 * files added since. The second test also switches to photo mode through the quick settings and
 * checks that the folder's map centres on a simulated fix.
 */
package com.zenlavik.fnmulticam.fragment.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppContext;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.FolderScreenTest;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.RawIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera2.PhoneCamera;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.filelist.FileMapView;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The camera home's main actions on the picked phone camera: the shoot button records, or in
 * photo mode takes a picture, and the snapshot button grabs a preview frame; each reaches the
 * camera and its result comes back to the page (button state, sounds, files, messages).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class LiveCaptureTest {
    /**
     * Set by openWithPhone and unregistered by tearDown.
     */
    private PhoneCamera phone;
    /**
     * DCIM names present before the test; tearDown deletes anything else it finds in the folder.
     */
    private List<String> before;

    @After
    public void tearDown() {
        CameraDevice.unregister(phone, false);
        // the captures land in the app's DCIM folder, which later tests list
        for (File f : new File(AppContext.dcimDir).listFiles())
            if (!before.contains(f.getName())) delete(f);
    }

    private static void delete(File f) {
        // Depth first: a folder's contents go before the folder, because File.delete does nothing
        // to a non-empty directory.
        if (f.isDirectory()) for (File c : f.listFiles()) delete(c);
        f.delete();
    }

    private LiveFragment openWithPhone() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0, facing back, is the camera Robolectric reports to the phone camera.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        // The folder is made before it is listed: list returns null for a missing folder, and
        // Arrays.asList would then throw.
        new File(AppContext.dcimDir).mkdirs();
        before = Arrays.asList(new File(AppContext.dcimDir).list());
        final LiveFragment live = (LiveFragment) CameraHomeTest.top(activity);
        phone = new PhoneCamera("Phone camera");
        ConnectionDialog.startConnect(activity, phone);
        // The wait ends once the connect has finished and the live page's cameras hold this phone.
        PageHost.idleUntil(() -> live.cameras.contains(phone));
        return live;
    }

    @Test
    public void shootButtonRecordsAndSnapshotReportsItsResult() throws Exception {
        final LiveFragment live = openWithPhone();
        final ImageView action = live.getView().findViewById(IdRes.img_action);
        // Video is the starting mode, so the first press starts a recording.
        assertEquals(CameraDevice.CameraMode.MODE_VIDEO, live.currentMode);
        // the phone's preview fills the page under the panels; the buttons take taps where they show
        PageHost.frame();
        View preview = preview(live.getView().findViewById(IdRes.group_layout));
        assertTrue(preview.isShown() && preview.getWidth() == 1080 && preview.getHeight() > 600);

        PageHost.touch(action);
        // the sound plays once the camera answered; the button is enabled again after it
        PageHost.idleUntil(() -> played(live, RawIds.mc_rec_start));
        PageHost.idleUntil(action::isEnabled);
        assertTrue(phone.isRecording());
        // getCreatedFromResId shows which resource the button is drawing: the recording icon after
        // the start, the record icon after the stop.
        assertEquals(DrawableIds.mc_live_btn_video_recording, shadowOf(action.getDrawable()).getCreatedFromResId());

        PageHost.touch(action);
        PageHost.idleUntil(() -> played(live, RawIds.mc_rec_stop));
        PageHost.idleUntil(action::isEnabled);
        assertFalse(phone.isRecording());
        assertEquals(DrawableIds.mc_live_btn_video_record, shadowOf(action.getDrawable()).getCreatedFromResId());
        // A MOV_ file in DCIM shows that the stopped recording was saved.
        assertTrue(new File(AppContext.dcimDir).list((d, n) -> n.startsWith("MOV_")).length > 0);

        // No toast at all may appear during the record-and-stop round.
        assertNull("no error was shown", ShadowToast.getLatestToast());

        // the snapshot grabs a preview frame; the JVM draws none, so the page says it failed
        PageHost.touch(live.getView().findViewById(IdRes.img_snapshot));
        PageHost.idleUntil(() -> live.getString(StringRes.fn_msg_capture_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The shutter sound never plays, because the frame grab failed first.
        assertFalse(shadowOf(live.soundPool).wasResourcePlayed(RawIds.mc_shutter));
    }

    /** Whether the page played the sound; it plays from the camera's thread, and the shadow's record of played sounds is no concurrent list. */
    private static boolean played(LiveFragment live, int sound) {
        try {
            return shadowOf(live.soundPool).wasResourcePlayed(sound);
        } catch (java.util.ConcurrentModificationException e) {
            return false; // a sound was being recorded as it was read: ask again
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // the 1080x1920 screen the panel's pixel sizes are made for
    public void photosTakenInPhotoModeShowOnTheFolderMapAtTheirFix() throws Exception {
        final LiveFragment live = openWithPhone();
        // the phone has a fix while it takes the photos
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix is dated now and set on the shadow LocationManager before any photo is taken, so
        // both shots happen while the phone has it.
        fix.setLatitude(24.15);
        fix.setLongitude(120.67);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) live.getActivity().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        PageHost.frame();
        PageHost.touch(live.getView().findViewById(IdRes.img_mode));
        assertTrue("the mode button opens the quick settings", live.quickSettingLayout.isShown());
        PageHost.frame();
        // tap finds the grid cell by its title text and returns false when no cell shows it, which
        // fails the assert.
        assertTrue(tap(live.quickSettingLayout, live.getString(StringRes.fn_title_photo_mode)));
        PageHost.idleUntil(() -> live.currentMode == CameraDevice.CameraMode.MODE_PHOTO);
        assertFalse(live.quickSettingLayout.isShown());
        final ImageView action = live.getView().findViewById(IdRes.img_action);
        assertEquals(DrawableIds.mc_live_btn_photo_capture, shadowOf(action.getDrawable()).getCreatedFromResId());

        // in photo mode the shoot button takes a picture; two of them
        for (int n = 1; n <= 2; n++) {
            // count is a final copy of n for the lambda; each wait ends when exactly that many
            // JPG_ files exist.
            final int count = n;
            PageHost.touch(action);
            PageHost.idleUntil(() -> new File(AppContext.dcimDir).list((d, f) -> f.startsWith("JPG_")).length == count);
            PageHost.idleUntil(action::isEnabled);
            // More than a second of real time passes before the next shot, so the two photos are
            // taken in different seconds.
            Thread.sleep(1100);
        }
        assertNull("no error was shown", ShadowToast.getLatestToast());

        // the folder button opens the phone's folder; its map, picked in the bar's popup, centres on the photos
        PageHost.touch(live.getView().findViewById(IdRes.img_folder));
        PageHost.frame();
        // img_right2 in the folder page's bar opens a popup; its map mode entry is then clicked by
        // its title.
        PageHost.touch(live.getActivity().findViewById(IdRes.img_right2));
        PageHost.click(shadowOf(live.getActivity().getApplication()).getLatestPopupWindow().getContentView(),
                live.getString(StringRes.fn_title_map_mode));
        // The FileMapView is found in whichever page is on top after the folder button.
        final FileMapView files = FolderScreenTest.find(CameraHomeTest.top(live.getActivity()).getView(), FileMapView.class);
        PageHost.idleUntil(files::isMapReady);
        LatLng centre = FolderScreenTest.find(files, TextureMapView.class).getMap().getCameraPosition().target;
        // A tolerance of 0.02 degrees lets the map's centre sit near, not exactly on, the fix.
        assertEquals(24.15, centre.latitude, 0.02);
        assertEquals(120.67, centre.longitude, 0.02);
    }

    /** The phone camera's preview surface below root. */
    private static View preview(View root) {
        // Depth first, so the first TextureView met under root is taken as the preview; the result
        // is null when there is none.
        if (root instanceof TextureView) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = preview(((ViewGroup) root).getChildAt(i));
                if (v != null) return v;
            }
        return null;
    }

    /** Taps the grid cell that shows text. */
    private static boolean tap(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            return v.performClick();
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
