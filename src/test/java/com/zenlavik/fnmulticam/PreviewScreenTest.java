/*
 * Runs the preview through MainActivity with real files in AppContext.dcimDir: the folder page
 * lists them, a tapped row opens PreviewFragment, and its PreviewGroupLayout pages between files.
 * The first test seeds a GPS record near the photo's time and follows the map, place and speed
 * panels. It then pages to a video written as a bare movie header, plays it, seeks, and runs it to
 * its end on the looper's clock. The second test takes a photo full screen, opens its display
 * modes, and opens the editor from the action bar's menu. Both wait with idleUntil, because lists
 * and thumbnails load off the main thread.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlavik.fnmulticam.editor.EditingFragment;
import com.zenlavik.fnmulticam.filelist.FolderLaunchFragment;
import com.zenlavik.fnmulticam.fragment.preview.FileItem;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewGroupLayout;
import com.zenlavik.fnmulticam.fragment.preview.PreviewGroupLayout.ViewMode;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.vrimageview.FNVRImageView;
import com.zenlavik.map.widget.SpeedDashboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;

import app.data.GpsDatabase;

/** The preview: opened from the folder list, it shows the GPS fix recorded when a photo was taken, pages on to a video and plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class PreviewScreenTest {

    @Test
    public void pagesThroughFilesAndShowsThePhotosTrack() throws Exception {
        File dir = new File(AppContext.dcimDir);
        dir.mkdirs();
        // Drops the milliseconds, so modification times set below stay equal to these values on
        // file systems that keep whole seconds.
        long now = System.currentTimeMillis() / 1000 * 1000;
        File video = new File(dir, "RIDE_0101.mp4");
        writeMovieHeader(video, 12);
        // An hour older than the photo, far from the only fix, so the video has no track.
        video.setLastModified(now - 3_600_000);
        File photo = new File(dir, "VIEW_0102.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        photo.setLastModified(now);
        // the track service recorded a fix two seconds before the photo, at 10 m/s
        GpsDatabase.getInstance(RuntimeEnvironment.getApplication()).insertRecord(121.56, 25.03, 0f, 10f, now - 2000, null);
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();

        FolderLaunchFragment.open(activity, false, true);
        PageHost.frame();
        // The top page after one frame is the folder list, holding the tabs and the list.
        View folder = CameraHomeTest.top(activity).getView();
        // the "all" tab, so the preview pages through the video too
        folder.findViewById(IdRes.img_all).performClick();
        // Each round also runs a frame, so rows the adapter received are laid out before their
        // text is read.
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return PageHost.texts(folder).contains("VIEW_0102.jpg");
        });
        // list finds the ListView whose rows show the name, and tapRow gives that row an item
        // click.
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
        // 10 m/s times 3.6 is 36 km/h, checked to within 0.01.
        assertEquals(36f, dashboard.getSpeedKmh(), 0.01f);

        // a tap on the video's row in the file list below the pager pages on to it; it has no track
        ListView files = PageHost.list(group.getListView(), "");
        for (int i = 0; i < files.getChildCount(); i++) {
            // Rows come from the adapter by absolute position; header rows carry no media, so
            // isHeader is tested before the name.
            FileItem row = (FileItem) files.getItemAtPosition(files.getFirstVisiblePosition() + i);
            if (!row.isHeader && row.media.name.equals("RIDE_0101.mp4"))
                files.performItemClick(files.getChildAt(i), files.getFirstVisiblePosition() + i, 0);
        }
        // the pager glides to it; the frames drawn run its scroll to the end
        Canvas canvas = new Canvas(Bitmap.createBitmap(group.getWidth(), group.getHeight(), Bitmap.Config.ARGB_8888));
        PageHost.idleUntil(() -> {
            PageHost.frame();
            group.draw(canvas);
            // MAP_HIDE shows the pager has settled on the video, which has no fix.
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
            // The pager refuses selection while a file plays, so the flag turning false marks the
            // start of playback.
            return !group.getViewPager().isCanSelect();
        });
        assertTrue(player.isPlaying());
        // the player knows the file's length from its header; a seek moves the time, the end completes it
        TextView length = player.findViewById(IdRes.txt_length);
        TextView time = player.findViewById(IdRes.txt_time);
        PageHost.idleUntil(() -> {
            PageHost.frame();
            // A duration of 12000 at timescale 1000 is 12 s, shown as "00:12" once the header is
            // read.
            return length.getText().toString().equals("00:12");
        });
        SeekBar seek = player.findViewById(IdRes.sb);
        seek.setProgress(8);
        // Calls the listener as a finger lifting off the bar at 8, since setProgress alone is no
        // user seek.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // After a seek to 8 s, 1.1 s of looper time plays on to 9 s.
        assertEquals("00:09", time.getText().toString());
        // Four more seconds pass the 12 s end, so playback has completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(player.isPlaying());
    }

    /** An MP4 holding only its movie header (mvhd), which gives its length. */
    private static void writeMovieHeader(File file, int seconds) throws Exception {
        // 116 bytes: an 8-byte moov header around a 108-byte mvhd box. allocate zero-fills, so
        // every field not written stays zero.
        ByteBuffer box = ByteBuffer.allocate(116);
        box.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes());
        // Version and flags, two zero times, then the timescale of 1000 units a second and the
        // duration in those units; the two values after fill the rate and volume fields.
        box.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000).putInt(0x10000).putShort((short) 0x100);
        Files.write(file.toPath(), box.array());
    }

    /**
     * A phone photo from the camera home: its preview shows it with no panel over it, full screen
     * fills the page and its settings button, shown with the controller, opens the display modes;
     * the preview menu's editing entrance opens the editor on it, where back leaves a sub-mode, then
     * asks to discard.
     */
    @Test
    public void photoGoesFullScreenAndOpensTheEditor() throws Exception {
        File dir = new File(AppContext.dcimDir);
        dir.mkdirs();
        File photo = new File(dir, "VIEW_0201.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        FolderLaunchFragment.open(activity, false, true);
        PageHost.frame();
        View folder = CameraHomeTest.top(activity).getView();
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return PageHost.texts(folder).contains("VIEW_0201.jpg");
        });
        PageHost.tapRow(PageHost.list(folder, "VIEW_0201.jpg"), "VIEW_0201.jpg");
        PageHost.frame();
        PreviewFragment preview = (PreviewFragment) CameraHomeTest.top(activity);
        PreviewGroupLayout group = preview.getView().findViewById(IdRes.group_layout);
        FNVRImageView image = shown(group.getViewPager(), FNVRImageView.class);
        View modes = image.findViewById(IdRes.vr_image_setting);
        // The display modes start hidden.
        assertFalse(modes.isShown());

        // img_scale goes full screen; two frames let the layout the click sets off settle before
        // sizes are read.
        image.findViewById(IdRes.img_scale).performClick();
        PageHost.frame();
        PageHost.frame();
        // Full screen means taller than three quarters of the window: with an 800 px decor view
        // the photo must exceed 600 px. The message reports the height seen.
        assertTrue("photo " + image.getHeight(), image.getHeight() > activity.getWindow().getDecorView().getHeight() * 3 / 4);
        View settings = image.findViewById(IdRes.img_settings);
        assertTrue(settings.isShown());
        settings.performClick();
        PageHost.frame();
        assertTrue(modes.isShown());

        // the action bar's menu: Delete and the editing entrance
        activity.findViewById(IdRes.actionbar).findViewById(IdRes.img_right1).performClick();
        PageHost.idle();
        // The popup's content view wraps one group whose children are the menu entries.
        ViewGroup menu = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        assertTrue(PageHost.texts(menu).contains(activity.getString(StringRes.fn_btn_delete)));
        for (int i = 0; i < menu.getChildCount(); i++)
            if (PageHost.texts(menu.getChildAt(i)).contains(activity.getString(StringRes.fn_editing_entrance)))
                menu.getChildAt(i).performClick();
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return CameraHomeTest.top(activity) instanceof EditingFragment;
        });
        // The editor's static list receives the previewed photo's path.
        assertEquals(photo.getPath(), EditingFragment.photoItems.get(0).getPath());

        // back from the sticker chooser returns to the photo's functions, back from there asks to discard
        View stickers = activity.findViewById(IdRes.mc_function_photo_image);
        stickers.performClick();
        PageHost.frame();
        // Choosing stickers hides the function strip; the first back restores it, and the second
        // asks to discard.
        assertFalse(stickers.isShown());
        activity.onBackPressed();
        PageHost.frame();
        assertTrue(stickers.isShown());
        activity.onBackPressed();
        PageHost.idle();
        assertTrue(PageHost.texts(PageHost.dialog()).contains(activity.getString(StringRes.fn_dialog_give_up_operation_title)));
    }

    private static <T extends View> T shown(View root, Class<T> type) {
        // Returns the first instance, depth first, whose view and ancestors are all visible, or
        // null, so pages set invisible are skipped.
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T v = shown(((android.view.ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        return null;
    }
}
