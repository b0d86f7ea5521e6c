/*
 * Opens the file browser on a started MainActivity and checks what it shows. With no camera, the
 * app's DCIM folder lists its media, newest first. A tap on a file opens the preview, and the
 * action bar's popup switches between list, grid and map. With two AitCamera servers connected
 * through BehindGate, the folder button opens a chooser whose rows lead to each camera's own
 * files. Lists fill in after the page opens, so the tests poll with PageHost.idleUntil and find
 * lists by their content.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.filelist.FileMapView;
import com.zenlavik.fnmulticam.filelist.FolderFragment;
import com.zenlavik.fnmulticam.filelist.FolderLaunchFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import app.wifi.RequestHandler;
import hosts.camera.AitCamera;
import hosts.camera.BehindGate;

/**
 * The file browser: with no camera the app's DCIM folder opens and lists its media, newest first;
 * a file opens in the preview; the bar's popup switches list, grid and map. With two cameras the
 * chooser opens first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class FolderScreenTest {

    @Test
    public void appFolderListsItsMedia() throws Exception {
        // The files go into the app's DCIM folder before start, so the first listing already sees
        // them.
        File dir = new File(AppContext.dcimDir);
        dir.mkdirs();
        long now = System.currentTimeMillis();
        File older = new File(dir, "TRIP_0001.mp4");
        older.createNewFile();
        // TRIP is dated a minute back and SNAP keeps its creation time, so SNAP is the newer.
        older.setLastModified(now - 60_000);
        new File(dir, "SNAP_0002.jpg").createNewFile();
        new File(dir, "notes.txt").createNewFile();
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();

        FolderLaunchFragment.open(activity, false, true);
        PageHost.frame();
        final FolderFragment page = (FolderFragment) CameraHomeTest.top(activity);
        assertNotNull(page);
        // the pages open on the tab last used anywhere in the app; "all" shows every file
        PageHost.touch(page.getView().findViewById(IdRes.img_all));
        PageHost.idleUntil(() -> {
            PageHost.frame();
            ListView list = findList(page.getView());
            // the two media files, the newer first; the text file is left out (the editor's
            // folder, where its fonts are, is listed too)
            return list != null && !PageHost.texts(list).contains("notes.txt")
                    && PageHost.texts(list).indexOf("SNAP_0002.jpg") < PageHost.texts(list).indexOf("TRIP_0001.mp4");
        });
        // a tap on a file opens it in the preview pager
        PageHost.tapRow(findList(page.getView()), "SNAP_0002.jpg");
        PageHost.frame();
        assertTrue(CameraHomeTest.top(activity) instanceof PreviewFragment);
    }

    @Rule
    public TemporaryFolder cards = new TemporaryFolder();

    /** Two Wi-Fi cameras behind the licence gate: the folder button opens the chooser, whose camera rows open each camera's own files. */
    @Test
    public void twoCamerasOpenTheChooser() throws Exception {
        AitCamera first = card("A", "FRONT_0001.MP4", "127.0.0.1");
        AitCamera second = card("B", "REAR_0001.MP4", "127.0.0.2");
        CameraDevice a = null, b = null;
        try {
            PreferenceHelper.putBoolean("first_enter", false);
            MainActivity activity = CameraHomeTest.start();
            a = BehindGate.connect(activity, "CAM-A", "127.0.0.1", new RequestHandler());
            b = BehindGate.connect(activity, "CAM-B", "127.0.0.2", new RequestHandler());

            BehindGate.tapFolder(activity, a, b);
            // Each pass taps one camera's row and comes back to the chooser with back, so the next
            // pass starts from the chooser again.
            for (String camera : new String[] {"CAM-A", "CAM-B"}) {
                View chooser = CameraHomeTest.top(activity).getView();
                // The chooser's list is found by a row it always shows, CAM-A, whichever camera
                // this pass tests.
                ListView rows = PageHost.list(chooser, "CAM-A");
                String shown = PageHost.texts(rows);
                assertTrue(shown.contains(activity.getString(StringRes.fn_title_phone_app_folder)));
                assertTrue(shown.contains(activity.getString(StringRes.fn_title_phone_folder)));
                assertTrue(shown.contains("CAM-B"));
                PageHost.tapRow(rows, camera);
                // listed waits until the camera's own file shows. The other camera's file must be
                // absent from that page.
                View files = BehindGate.listed(activity, camera.equals("CAM-A") ? "FRONT_0001.MP4" : "REAR_0001.MP4");
                assertNull(PageHost.list(files, camera.equals("CAM-A") ? "REAR_0001.MP4" : "FRONT_0001.MP4"));
                // back returns to the chooser
                activity.onBackPressed();
                PageHost.frame();
            }
        } finally {
            BehindGate.release(a, b);
            first.stop();
            second.stop();
        }
    }

    private AitCamera card(String name, String file, String address) throws Exception {
        // The card is a folder holding DCIM with one file whose bytes are its own name. The camera
        // serves the card root, the parent of DCIM.
        File dcim = new File(cards.newFolder(name), "DCIM");
        dcim.mkdirs();
        Files.write(new File(dcim, file).toPath(), file.getBytes());
        return (AitCamera) new AitCamera(address, dcim.getParentFile()).start();
    }

    @Test
    public void modePopupSwitchesListGridAndMap() throws Exception {
        new File(AppContext.dcimDir).mkdirs();
        new File(AppContext.dcimDir, "SNAP_0003.jpg").createNewFile();
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        // the live page's folder button: with no camera the app's folder opens
        CameraHomeTest.top(activity).getView().findViewById(IdRes.img_folder).performClick();
        PageHost.frame();
        FolderFragment page = (FolderFragment) CameraHomeTest.top(activity);

        // the bar's mode icon opens the popup; a row picks the mode
        for (int mode : new int[]{StringRes.fn_title_grid_mode, StringRes.fn_title_list_mode, StringRes.fn_title_map_mode}) {
            PageHost.touch(activity.findViewById(IdRes.img_right2));
            PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            PageHost.click(popup.getContentView(), activity.getString(mode));
            assertFalse(popup.isShowing());
        }
        FileMapView map = find(page.getView(), FileMapView.class);
        assertTrue(map.isShown());
        // The map gets ready only after it is shown, so the test waits for it.
        PageHost.idleUntil(map::isMapReady);
    }

    /** The first view below root of the type. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, the parent before its children in index order; gives null when no view
        // matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        return null;
    }

    private static ListView findList(View root) {
        // the list of the "all" page: it shows the video and the photo
        if (root instanceof ListView && root.isShown() && PageHost.texts(root).contains("TRIP_0001.mp4")
                && PageHost.texts(root).contains("SNAP_0002.jpg")) return (ListView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) root).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }
}
