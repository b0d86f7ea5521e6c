package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenlavik.fnmulticam.filelist.FolderFragment;
import com.zenlavik.fnmulticam.filelist.FolderLaunchFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The file browser: with no camera the app's DCIM folder opens and lists its media, newest first under a date header; a file opens in the preview. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class FolderScreenTest {

    @Test
    public void appFolderListsItsMedia() throws Exception {
        File dir = new File(AppContext.dcimDir);
        dir.mkdirs();
        long now = System.currentTimeMillis();
        File older = new File(dir, "TRIP_0001.mp4");
        older.createNewFile();
        older.setLastModified(now - 60_000);
        new File(dir, "SNAP_0002.jpg").createNewFile();
        new File(dir, "notes.txt").createNewFile();
        PreferenceHelper.putBoolean2("first_enter", false);
        MainActivity activity = CameraHomeTest.start();

        FolderLaunchFragment.open(activity, false, true);
        PageHost.frame();
        final FolderFragment page = (FolderFragment) CameraHomeTest.top(activity);
        assertNotNull(page);
        // the pages open on the tab last used anywhere in the app; "all" shows every file
        page.getView().findViewById(IdRes.img_all).performClick();
        PageHost.idleUntil(() -> {
            PageHost.frame();
            ListView list = findList(page.getView());
            // a date header and the two media files; the text file is left out
            return list != null && list.getCount() == 3
                    && PageHost.texts(list.getChildAt(1)).contains("SNAP_0002.jpg");
        });
        // a tap on a file opens it in the preview pager
        ListView list = findList(page.getView());
        list.performItemClick(list.getChildAt(1), list.getFirstVisiblePosition() + 1, 0);
        PageHost.frame();
        assertTrue(CameraHomeTest.top(activity) instanceof PreviewFragment);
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
