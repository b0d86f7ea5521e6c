package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.filelist.FolderLaunchFragment;
import com.zenlavik.fnmulticam.fragment.preview.FileItem;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewGroupLayout;
import com.zenlavik.fnmulticam.fragment.preview.PreviewGroupLayout.ViewMode;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.map.widget.SpeedDashboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import app.data.GpsDatabase;

/** The preview: opened from the folder list, it shows the GPS fix recorded when a photo was taken, pages on to a video and plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class PreviewScreenTest {

    @Test
    public void pagesThroughFilesAndShowsThePhotosTrack() throws Exception {
        File dir = new File(AppContext.dcimDir);
        dir.mkdirs();
        long now = System.currentTimeMillis() / 1000 * 1000;
        File video = new File(dir, "RIDE_0101.mp4");
        video.createNewFile();
        video.setLastModified(now - 3_600_000);
        File photo = new File(dir, "VIEW_0102.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        photo.setLastModified(now);
        // the track service recorded a fix two seconds before the photo, at 10 m/s
        GpsDatabase.getInstance(RuntimeEnvironment.getApplication()).insertRecord(121.56, 25.03, 0f, 10f, now - 2000, null);
        PreferenceHelper.putBoolean2("first_enter", false);
        MainActivity activity = CameraHomeTest.start();

        FolderLaunchFragment.open(activity, false, true);
        PageHost.frame();
        View folder = CameraHomeTest.top(activity).getView();
        // the "all" tab, so the preview pages through the video too
        folder.findViewById(IdRes.img_all).performClick();
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return PageHost.texts(folder).contains("VIEW_0102.jpg");
        });
        PageHost.tapRow(PageHost.list(folder, "VIEW_0102.jpg"), "VIEW_0102.jpg");
        PageHost.frame();
        PreviewFragment preview = (PreviewFragment) CameraHomeTest.top(activity);
        View page = preview.getView();
        assertTrue(PageHost.texts(activity.findViewById(IdRes.actionbar)).contains("VIEW_0102.jpg"));

        // the thumbnail job loads the photo's position from the track: map, place and speed appear
        PreviewGroupLayout group = page.findViewById(IdRes.group_layout);
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return ((TextView) page.findViewById(IdRes.loc_info)).getText().length() > 0;
        });
        assertEquals("25.030000, 121.560000", ((TextView) page.findViewById(IdRes.loc_info)).getText().toString());
        assertEquals(ViewMode.MAP_MINI, group.getMapViewMode());
        assertEquals(View.VISIBLE, page.findViewById(IdRes.img_map).getVisibility());
        SpeedDashboard dashboard = page.findViewById(IdRes.speed_dashboard);
        assertEquals(View.VISIBLE, dashboard.getVisibility());
        assertEquals(36f, dashboard.getSpeedKmh(), 0.01f);

        // a tap on the video's row in the file list below the pager pages on to it; it has no track
        ListView files = PageHost.list(group.getListView(), "");
        for (int i = 0; i < files.getChildCount(); i++) {
            FileItem row = (FileItem) files.getItemAtPosition(files.getFirstVisiblePosition() + i);
            if (!row.isHeader && row.media.name.equals("RIDE_0101.mp4"))
                files.performItemClick(files.getChildAt(i), files.getFirstVisiblePosition() + i, 0);
        }
        // the pager glides to it; the frames drawn run its scroll to the end
        Canvas canvas = new Canvas(Bitmap.createBitmap(group.getWidth(), group.getHeight(), Bitmap.Config.ARGB_8888));
        PageHost.idleUntil(() -> {
            PageHost.frame();
            group.draw(canvas);
            return group.getMapViewMode() == ViewMode.MAP_HIDE;
        });
        assertTrue(PageHost.texts(activity.findViewById(IdRes.actionbar)).contains("RIDE_0101.mp4"));
        assertEquals(View.GONE, page.findViewById(IdRes.img_map).getVisibility());
        assertEquals(View.GONE, dashboard.getVisibility());
        // the map the user saw is kept for the next file with a track
        assertEquals(ViewMode.MAP_MINI, group.getLatestMapViewMode());

        // play: the page's player starts the file and holds the pager while it plays
        FNPlayerView player = shown(group.getViewPager(), FNPlayerView.class);
        player.findViewById(IdRes.img_play).performClick();
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return !group.getViewPager().isCanSelect();
        });
        assertTrue(player.isPlaying2());
    }

    private static <T extends View> T shown(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T v = shown(((android.view.ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        return null;
    }
}
