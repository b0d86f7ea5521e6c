/*
 * Drives the photo and video editor end to end under Robolectric. Each test opens it through the
 * static openEditor entry with clips built here, moves between modes by clicking ids and sending
 * synthetic touches, then checks the static item lists that EditingFragment keeps across
 * instances. Photo clips come from a PNG written into a temporary folder. Video and music clips
 * come from empty files whose duration and size are first registered with the shadow metadata
 * retriever and the shadow media player. Because those lists are static, setUp empties each of
 * them before every test, and tearDown closes the host page.
 */
package com.zenlavik.fnmulticam.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.alrivel.fnediting.EditingType;
import com.alrivel.fnediting.clip.Clip;
import com.alrivel.fnediting.clip.DrawClip;
import com.alrivel.fnediting.clip.ImageSource;
import com.alrivel.fnediting.clip.TrimmedVideo;
import com.alrivel.fnediting.clip.VideoClip;
import com.alrivel.fnediting.drawing.DrawingView;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.editing.function.HorizontalRangeSeekBar2;
import com.zenlavik.fnmulticam.fragment.editing.player.VideoMediaPlayer;
import com.zenlavik.fnmulticam.fragment.editing.view.text.ColorBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * EditingFragment opened through FragmentNavigator: a video is muted and trimmed, a music track is
 * cut, a text and a drawn line are added to a photo, and each project is saved, which runs up to the FFmpeg call (the native library is
 * not there).
 */
@RunWith(RobolectricTestRunner.class)
public class EditingFragmentTest {
    /**
     * Gives each test a fresh directory, so the fixed file names used below (photo.png, clip.mp4,
     * song.m4a) can be created again in every test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PageHost host;
    /**
     * Filled by drawLine(true) from the colour bar and the thickness bar after the stroke, and
     * compared with the stored line by keepsDrawnLineWithItsColourAndThickness.
     */
    private int color;
    private int width;

    /**
     * The editor's item lists are static, so items added by an earlier test would otherwise change
     * this test's size and contains checks.
     */
    @Before
    public void setUp() {
        host = new PageHost();
        EditingFragment.videoItems.clear();
        EditingFragment.photoItems.clear();
        EditingFragment.textItems.clear();
        EditingFragment.imageItems.clear();
        EditingFragment.drawLineItems.clear();
        EditingFragment.audioItems.clear();
        EditingFragment.allItems.clear();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private ArrayList<Clip> photo() throws Exception {
        return photo("photo.png");
    }

    /**
     * Writes a blank 640x360 ARGB PNG and loads it as the single image clip the editor opens; the
     * frame-fitting assertions below divide by these same 640 and 360.
     */
    private ArrayList<Clip> photo(String name) throws Exception {
        File file = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ArrayList<Clip> clips = new ArrayList<>();
        clips.add(new ImageSource().loadImage(file.getAbsolutePath()));
        return clips;
    }

    /**
     * Resolves a string resource through the hosting activity; the tests pass these labels to
     * PageHost.click to press dialog buttons.
     */
    private String string(int id) {
        return host.activity.getString(id);
    }

    @Test
    public void addsTextToPhotoAndExportsIt() throws Exception {
        // Opens a photo project directly in its photo-editing status; host.top then hands back the
        // EditingFragment at the top of the host.
        EditingFragment.openEditor(photo(), EditingType.PHOTO_EDITING, EditingFragment.EditingStatus.STATUS_PHOTO_EDITING, true);
        host.top(EditingFragment.class);

        host.activity.findViewById(IdRes.mc_function_photo_text).performClick();
        // Lets a frame pass so the text mode's layout has run before the frame and its child are
        // measured.
        PageHost.frame();
        // The photo, laid in again for the text mode, is fitted to the frame's width (640x360).
        ViewGroup frame = host.activity.findViewById(IdRes.edit_fragment_fnpv);
        // The float cast keeps the division from truncating first: a frame 1080 px wide gives 1080
        // / 640 * 360 = 607.5, cut to 607, whereas integer division would give 1 * 360.
        assertEquals((int) ((float) frame.getWidth() / 640 * 360), frame.getChildAt(0).getHeight());
        // The text grid holds only its add cell.
        host.activity.findViewById(IdRes.file_list_adapter_ll).performClick();
        ((EditText) PageHost.dialog().findViewById(IdRes.ed_text)).setText("Hello");
        // Confirming the dialog is what creates the text item; the assertions below read the
        // static lists right away, without idling.
        PageHost.click(PageHost.dialog(), string(StringRes.fn_dialog_text_add_change_btn_ok));

        // The text is in textItems and also in allItems, the list that in the other tests also
        // receives drawn lines and music.
        assertEquals(1, EditingFragment.textItems.size());
        assertEquals("Hello", EditingFragment.textItems.get(0).getText());
        assertTrue(EditingFragment.allItems.contains(EditingFragment.textItems.get(0)));

        // Back to the photo mode, then save.
        host.actionBar.findViewById(IdRes.img_left1).performClick();
        // Idles so the switch back to the photo mode completes before its save icon is pressed.
        PageHost.idle();
        host.actionBar.findViewById(IdRes.image_icon1).performClick();
        PageHost.click(PageHost.dialog(), string(StringRes.fn_dialog_save_btn_ok));

        // File.length() returns 0 while the file does not exist, so this wait covers both the
        // overlay PNG being created and it being written.
        final File overlay = new File(AppContext.editingDir + "overlayTmp" + File.separator + "0.png");
        PageHost.idleUntil(() -> overlay.length() > 0);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xxhdpi")
    public void fitsThePhotoInsideAWideFrame() throws Exception {
        EditingFragment.openEditor(photo(), EditingType.PHOTO_EDITING, EditingFragment.EditingStatus.STATUS_PHOTO_EDITING, true);
        host.top(EditingFragment.class);
        PageHost.frame();

        // On a phone held sideways the frame is wider for its height than the 640x360 photo, so
        // the photo takes the frame's height.
        ViewGroup frame = host.activity.findViewById(IdRes.edit_fragment_fnpv);
        // Cross-multiplying compares the aspect ratios without float division: the frame is wider
        // than 640:360 exactly when width * 360 > height * 640; the message shows the measured
        // size if that premise fails.
        assertTrue(frame.getWidth() + "x" + frame.getHeight(), frame.getWidth() * 360 > frame.getHeight() * 640);
        // Here the child matches the frame's height, not the width-based height checked in
        // addsTextToPhotoAndExportsIt.
        assertEquals(frame.getHeight(), frame.getChildAt(0).getHeight());
    }

    /** Taps the middle of the overlay layer twice, as a double tap on the text laid there. */
    private static void doubleTap(View layer) {
        // The last child is the overlay drawn on top, so the touches go straight to it rather than
        // through the layer's hit testing; the coordinates are the centre of that child in its own
        // space.
        View top = ((ViewGroup) layer).getChildAt(((ViewGroup) layer).getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, top.getWidth() / 2f, top.getHeight() / 2f, 0));
            top.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, top.getWidth() / 2f, top.getHeight() / 2f, 0));
        }
        // Idles so the dialog the double tap opens is up before the caller looks it up.
        PageHost.idle();
    }

    @Test
    public void leavesTheTextModeRightAfterAnEdit() throws Exception {
        EditingFragment.openEditor(photo(), EditingType.PHOTO_EDITING, EditingFragment.EditingStatus.STATUS_PHOTO_EDITING, true);
        EditingFragment page = host.top(EditingFragment.class);
        host.activity.findViewById(IdRes.mc_function_photo_text).performClick();
        PageHost.frame();
        host.activity.findViewById(IdRes.file_list_adapter_ll).performClick();
        ((EditText) PageHost.dialog().findViewById(IdRes.ed_text)).setText("Hello");
        PageHost.click(PageHost.dialog(), string(StringRes.fn_dialog_text_add_change_btn_ok));
        PageHost.frame();

        // The text is changed, then the mode is left before the changed text is measured.
        doubleTap(page.getView().findViewById(IdRes.edit_fragment_draw_view));
        ((EditText) PageHost.dialog().findViewById(IdRes.ed_text)).setText("Hello there");
        PageHost.click(PageHost.dialog(), string(StringRes.fn_dialog_text_add_change_btn_ok));
        host.actionBar.findViewById(IdRes.img_left1).performClick();
        // Advances the paused main looper's clock by 500 ms so delayed tasks within that window
        // run before the check, which expects the item still to read Hello.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals("Hello", EditingFragment.textItems.get(0).getText());
    }

    private ArrayList<Clip> video(int durationMs) throws Exception {
        return media("clip.mp4", durationMs, false);
    }

    /**
     * The file itself is empty, so duration, zero rotation and a 1280x720 size are registered with
     * the shadow retriever, and the duration with the shadow player, before loading; music wraps
     * the path in a TrimmedVideo, anything else in a VideoClip.
     */
    private ArrayList<Clip> media(String name, int durationMs, boolean music) throws Exception {
        String path = tmp.newFile(name).getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // MediaInfo takes the duration and a preparation delay, here 0 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ArrayList<Clip> clips = new ArrayList<>();
        clips.add(music ? new TrimmedVideo().loadVideo(path) : new VideoClip().loadVideo(path));
        return clips;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, v -> true);
    }

    /**
     * Depth-first, parent before children: returns the first view that is an instance of type
     * (subclasses included) and passes which, or null when none does.
     */
    private static <T extends View> T find(View root, Class<T> type, Predicate<View> which) {
        if (type.isInstance(root) && which.test(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type, which);
                if (v != null)
                    return v;
            }
        return null;
    }

    /**
     * A horizontal gesture along the view's middle row in its own coordinates: down at fromX,
     * moves through the midpoint and then to toX, up at toX, 10 ms apart, then an idle so the
     * view's resulting state settles.
     */
    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, y, 0));
        PageHost.idle();
    }

    @Test
    public void opensTheMusicModeRightAfterATextEdit() throws Exception {
        // A 12 s video in preview status; this is the video text mode (mc_function_text), not the
        // photo text id.
        EditingFragment.openEditor(video(12000), EditingType.VIDEO_EDITING, EditingFragment.EditingStatus.STATUS_PREVIEW, true);
        EditingFragment page = host.top(EditingFragment.class);
        host.activity.findViewById(IdRes.mc_function_text).performClick();
        PageHost.frame();
        host.activity.findViewById(IdRes.file_list_adapter_ll).performClick();
        ((EditText) PageHost.dialog().findViewById(IdRes.ed_text)).setText("Hello");
        PageHost.click(PageHost.dialog(), string(StringRes.fn_dialog_text_add_change_btn_ok));
        PageHost.frame();

        // The text is changed, then back in the preview the music mode, which lays no overlays,
        // is opened before the changed text is measured.
        doubleTap(page.getView().findViewById(IdRes.edit_fragment_draw_view));
        ((EditText) PageHost.dialog().findViewById(IdRes.ed_text)).setText("Hello there");
        PageHost.click(PageHost.dialog(), string(StringRes.fn_dialog_text_add_change_btn_ok));
        host.actionBar.findViewById(IdRes.img_left1).performClick();
        // The music mode is opened right after leaving the text mode, with no idle in between.
        host.activity.findViewById(IdRes.mc_function_music).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The single text item must survive both mode changes, so a duplicated or lost item
        // changes the size.
        assertEquals(1, EditingFragment.textItems.size());
    }

    @Test
    public void mutesAndTrimsVideoAndExportsIt() throws Exception {
        EditingFragment.openEditor(video(12000), EditingType.VIDEO_EDITING, EditingFragment.EditingStatus.STATUS_PREVIEW, true);
        final EditingFragment page = host.top(EditingFragment.class);

        // Opens the trim mode, which holds both the mute button and the trim bar.
        host.activity.findViewById(IdRes.mc_function_editing).performClick();
        PageHost.frame();
        host.activity.findViewById(IdRes.mc_function_mute).performClick();
        // The end thumb of the trim bar is dragged back by half the bar.
        HorizontalRangeSeekBar2 trim = find(page.getView(), HorizontalRangeSeekBar2.class);
        // Starting 10 px inside the right edge grabs the end thumb; on a 1000 px bar it moves from
        // 990 to 500, about half of the 12000 ms clip.
        drag(trim, trim.getWidth() - 10, trim.getWidth() / 2f);
        // The check icon confirms the trim mode; the mute flag and the range are read from
        // videoItems right after.
        host.actionBar.findViewById(IdRes.image_icon1).performClick();
        PageHost.idle();

        VideoClip clip = EditingFragment.videoItems.get(0);
        assertTrue(clip.isMute());
        assertEquals(0, clip.getStartTime());
        // Half of 12000 ms is 6000 ms; accepting 5000 up to, but not including, 12000 allows slack
        // in how the bar maps pixels to time while still proving the end moved.
        assertTrue("trimmed end " + clip.getEndTime(), clip.getEndTime() >= 5000 && clip.getEndTime() < 12000);

        // Back to the preview, whose save icon opens the save dialog.
        host.actionBar.findViewById(IdRes.img_left1).performClick();
        PageHost.idle();
        host.actionBar.findViewById(IdRes.image_icon1).performClick();
        PageHost.click(PageHost.dialog(), string(StringRes.fn_dialog_save_btn_ok));

        final View progress = page.getView().findViewById(IdRes.edit_fragment_progress);
        // The progress view turning visible is as far as this test follows the export.
        PageHost.idleUntil(() -> progress.getVisibility() == View.VISIBLE);
    }

    /**
     * Opens a new line in the draw mode of a photo; when asked, picks a colour and a thickness on
     * their bars and draws a stroke; then confirms it.
     */
    private void drawLine(boolean stroke) throws Exception {
        EditingFragment.openEditor(photo(), EditingType.PHOTO_EDITING, EditingFragment.EditingStatus.STATUS_PHOTO_EDITING, true);
        EditingFragment page = host.top(EditingFragment.class);
        PageHost.frame();
        // Opens the draw-line mode, whose add cell starts a new line.
        host.activity.findViewById(IdRes.mc_function_photo_draw_line).performClick();
        PageHost.frame();
        host.activity.findViewById(IdRes.file_list_adapter_ll).performClick();
        PageHost.frame();
        if (stroke) {
            ColorBar colors = find(page.getView(), ColorBar.class);
            // Drags across the colour bar from 10 px to 60% of its width; the colour it lands on
            // is read back afterwards rather than predicted.
            drag(colors, 10, colors.getWidth() * 0.6f);
            // Searched from the root view rather than the page, and only among shown SeekBars, so
            // the visible thickness bar is found wherever it sits.
            SeekBar thickness = find(colors.getRootView(), SeekBar.class, View::isShown);
            drag(thickness, 10, thickness.getWidth() * 0.8f);
            DrawingView canvas = find(page.getView(), DrawingView.class);
            // Draws one stroke across the drawing view, from 10 px to 10 px short of its right
            // edge.
            drag(canvas, 10, canvas.getWidth() - 10f);
            // Colour and thickness are taken from the bars after the stroke, so the test compares
            // the stored line with what the bars ended on.
            color = colors.getCurrentColor();
            width = thickness.getProgress();
        }
        host.actionBar.findViewById(IdRes.image_icon1).performClick();
        PageHost.idle();
    }

    @Test
    public void keepsDrawnLineWithItsColourAndThickness() throws Exception {
        drawLine(true);

        assertEquals(1, EditingFragment.drawLineItems.size());
        DrawClip line = EditingFragment.drawLineItems.get(0);
        assertTrue(EditingFragment.allItems.contains(line));
        // Checked first so the equality below cannot pass on an untouched zero thickness.
        assertTrue("thickness " + width, width > 0);
        assertEquals(color, line.getDrawLineColor());
        assertEquals(width, line.getDrawLineThickness());
    }

    @Test
    public void dropsLineWithNothingDrawn() throws Exception {
        drawLine(false);

        // With no stroke, confirming keeps no line, and allItems holds a single item.
        assertEquals(0, EditingFragment.drawLineItems.size());
        assertEquals(1, EditingFragment.allItems.size());
    }

    @Test
    public void cutsMusicTrack() throws Exception {
        // A picked or recorded track comes back into the music mode of the project, selected.
        ArrayList<Clip> clips = video(12000);
        clips.addAll(media("song.m4a", 20000, true));
        // Opens straight in the audio status with a 12 s video and a 20 s track.
        EditingFragment.openEditor(clips, EditingType.VIDEO_EDITING, EditingFragment.EditingStatus.STATUS_AUDIO, true);
        EditingFragment page = host.top(EditingFragment.class);
        PageHost.frame();

        // The start thumb of the trim bar is dragged forward by a third of the bar.
        HorizontalRangeSeekBar2 trim = find(page.getView(), HorizontalRangeSeekBar2.class);
        // From 10 px the start thumb moves to a third of the width, e.g. 10 to 333 on a 1000 px
        // bar, about 6.7 s into the 20 s track.
        drag(trim, 10, trim.getWidth() / 3f);
        host.actionBar.findViewById(IdRes.image_icon1).performClick();
        PageHost.idle();

        TrimmedVideo music = EditingFragment.audioItems.get(0);
        // The start must lie strictly inside the track, while the end stays at the full 20000 ms.
        assertTrue("cut start " + music.getStartTime(), music.getStartTime() > 0 && music.getStartTime() < 20000);
        assertEquals(20000, music.getEndTime());
        assertTrue(EditingFragment.allItems.contains(music));
    }

    @Test
    public void releasesThePlayersOfTheModeLeft() throws Exception {
        EditingFragment.openEditor(video(12000), EditingType.VIDEO_EDITING, EditingFragment.EditingStatus.STATUS_PREVIEW, true);
        EditingFragment page = host.top(EditingFragment.class);
        PageHost.frame();
        // Reads the private mediaPlayer field of the preview's VideoMediaPlayer by reflection, so
        // its shadow state can be checked after the mode changes.
        MediaPlayer preview = ReflectionHelpers.getField(find(page.getView(), VideoMediaPlayer.class), "mediaPlayer");

        // The trim mode lays in a player of its own.
        host.activity.findViewById(IdRes.mc_function_editing).performClick();
        PageHost.frame();
        // END is the state a MediaPlayer enters on release(), so the preview's player must have
        // been released when the trim mode came in.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
    }
}
