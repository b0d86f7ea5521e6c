/*
 * Drives the folder screen on the app's own DCIM folder. selectOnly empties the folder and creates
 * one empty file. It starts MainActivity through CameraHomeTest, opens FolderFragment on the "all"
 * tab, and long-presses the file's row until the control bar ll_ctrl shows. Every test must call
 * selectOnly first, because it sets activity and page. The delete test confirms in a dialog and
 * waits for the file and its row to disappear. The share test swaps in ScannerShadow, so that
 * scanning hands back content URIs, and inspects the chooser intent that is started.
 */
package com.zenlavik.fnmulticam.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The folder screen's actions on the app's own folder: a long press starts selection, the right
 * button deletes the checked files after the user confirms, the left one shares them through a chooser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class FileActionsTest {
    /**
     * Set by selectOnly.
     */
    private MainActivity activity;
    private FolderFragment page;

    /** Opens the app folder holding name alone, on the "all" tab, and long-presses that file. */
    private void selectOnly(String name) throws Exception {
        File dir = new File(AppContext.dcimDir);
        // Removes files left by earlier tests, so the list holds only the new file; mkdirs then
        // recreates the folder.
        FileManager.getInstance().deleteRecursive(dir);
        dir.mkdirs();
        new File(dir, name).createNewFile();
        PreferenceHelper.putBoolean("first_enter", false);
        activity = CameraHomeTest.start();
        FolderLaunchFragment.open(activity, false, true);
        PageHost.frame();
        page = (FolderFragment) CameraHomeTest.top(activity);
        page.getView().findViewById(IdRes.img_all).performClick();
        // Each poll lays the list out again, and the wait lasts until the list has two rows; the
        // file is at position 1, which the long press targets.
        PageHost.idleUntil(() -> {
            PageHost.frame();
            ListView list = findList(page.getView(), name);
            return list != null && list.getCount() == 2;
        });
        ListView list = findList(page.getView(), name);
        // The listener is called directly; the preceding frame is what gives getChildAt(1) a
        // laid-out row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        PageHost.frame();
        assertEquals(View.VISIBLE, page.getView().findViewById(IdRes.ll_ctrl).getVisibility());
    }

    @Test
    public void deleteRemovesTheCheckedFileAfterConfirming() throws Exception {
        selectOnly("TRIP_0001.mp4");
        page.getView().findViewById(IdRes.img_right).performClick();
        PageHost.click(PageHost.dialog(), activity.getString(StringRes.fn_btn_delete));
        File file = new File(AppContext.dcimDir, "TRIP_0001.mp4");
        // Waits until the file is gone from disk and no shown list contains its name.
        PageHost.idleUntil(() -> !file.exists() && findList(page.getView(), "TRIP_0001.mp4") == null);
        assertFalse(file.exists());
        // Selection ends after the delete, which hides the control bar again.
        assertEquals(View.GONE, page.getView().findViewById(IdRes.ll_ctrl).getVisibility());
    }

    /** The system's media scanner, which Robolectric leaves silent: it hands back each path's content URI. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerShadow {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener callback) {
            // The path's index numbers each URI, so the first path gets the one ending in 0, which
            // the share test expects.
            for (int i = 0; i < paths.length; i++)
                callback.onScanCompleted(paths[i], Uri.parse("content://media/external/images/media/" + i));
        }
    }

    @Test
    @Config(shadows = ScannerShadow.class)
    public void shareOffersTheCheckedFileInAChooser() throws Exception {
        selectOnly("SNAP_0002.jpg");
        // the app asked for its permissions on start; only what follows the tap counts
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        page.getView().findViewById(IdRes.img_left).performClick();
        // peek waits without consuming, so the chooser is still there for the next call.
        PageHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("content://media/external/images/media/0"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing leaves the file in place.
        assertTrue(new File(AppContext.dcimDir, "SNAP_0002.jpg").exists());
    }

    private static ListView findList(View root, String text) {
        // Matches only a shown ListView whose text includes text, searching depth-first.
        if (root instanceof ListView && root.isShown() && PageHost.texts(root).contains(text)) return (ListView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) root).getChildAt(i), text);
                if (l != null) return l;
            }
        return null;
    }
}
