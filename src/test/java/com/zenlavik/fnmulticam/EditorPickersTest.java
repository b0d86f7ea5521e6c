/*
 * Runs the editor's pickers end to end in a MainActivity started by CameraHomeTest.start. Each
 * test opens an EditingFragment or RecorderFragment, taps through pages with the PageHost helpers,
 * and checks what lands in EditingFragment's static item lists or what the media shadows report.
 * Media files are empty or blank files in AppContext.dcimDir, with durations and sizes registered
 * on ShadowMediaMetadataRetriever and ShadowMediaPlayer. The recorder tests reach the page's
 * AudioRecorder and AudioPlayer through reflection to prove that leaving the page releases them,
 * and one test swaps in a MediaRecorder shadow whose setAudioSource fails. The last test connects
 * two AitCamera hosts to reach the folder chooser.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.NumberPicker;

import com.alrivel.fnediting.EditingType;
import com.alrivel.fnediting.clip.Clip;
import com.alrivel.fnediting.clip.ImageSource;
import com.alrivel.fnediting.clip.VideoClip;
import com.zenlavik.fnmulticam.editor.ChooseImageFragment;
import com.zenlavik.fnmulticam.editor.EditingFragment;
import com.zenlavik.fnmulticam.editor.EditingLaunchFragment;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.editor.RecorderFragment;
import com.zenlavik.fnmulticam.fragment.editing.player.AudioPlayer;
import com.zenlavik.fnmulticam.fragment.editing.player.AudioRecorder;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import app.wifi.RequestHandler;
import hosts.camera.AitCamera;
import hosts.camera.BehindGate;

/** The editor's pickers as the editing pages open them: each typeface of the text tool's wheel, an image through ChooseImageFragment and the phone's folder, a music track through the folder's record row and RecorderFragment, videos through the folder chooser's phone folder row, the launch page and the phone's folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class EditorPickersTest {

    /**
     * A fresh activity is started in setUp for every test.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // The item lists are static on EditingFragment and keep their contents between tests, so
        // they are emptied before the activity starts; the size checks then count only the current
        // test's items.
        for (ArrayList<?> items : new ArrayList[]{EditingFragment.videoItems, EditingFragment.photoItems, EditingFragment.textItems,
                EditingFragment.imageItems, EditingFragment.drawLineItems, EditingFragment.audioItems, EditingFragment.allItems})
            items.clear();
        // Stored before CameraHomeTest.start, so the value is in place when the activity launches.
        PreferenceHelper.putBoolean("first_enter", false);
        activity = CameraHomeTest.start();
    }

    /**
     * Writes a blank 64x64 JPEG at quality 90 into AppContext.dcimDir, creating the folder if
     * needed, so the phone's folder pages can list it.
     */
    private static File jpg(String name) throws Exception {
        File file = new File(AppContext.dcimDir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Taps the row that names the file, once the folder page lists it. */
    private void tapRow(String name) throws Exception {
        View main = activity.findViewById(IdRes.fl_main);
        // Each poll draws a frame first so the list can lay out its rows; the row is looked up
        // again for the tap because the reference found inside the lambda is not kept.
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return PageHost.list(main, name) != null;
        });
        PageHost.tapRow(PageHost.list(main, name), name);
    }

    /**
     * Opens the editor on the given clips, then taps the function bar button and the function's
     * add cell, drawing a frame after each step so that the next view exists before it is looked
     * up.
     */
    private void openEditor(ArrayList<Clip> clips, EditingType type, EditingFragment.EditingStatus status, int function) {
        EditingFragment.openEditor(clips, type, status, true);
        PageHost.frame();
        activity.findViewById(function).performClick();
        PageHost.frame();
        // the add cell of the function's grid
        activity.findViewById(IdRes.file_list_adapter_ll).performClick();
        PageHost.frame();
    }

    @Test
    public void imagePickedOnThePhoneComesIntoANewEditorPage() throws Exception {
        // The base photo is loaded as an ImageSource clip; sticker.jpg is only written so that the
        // phone's folder lists it.
        ArrayList<Clip> photo = new ArrayList<>();
        photo.add(new ImageSource().loadImage(jpg("base.jpg").getPath()));
        jpg("sticker.jpg");
        openEditor(photo, EditingType.PHOTO_EDITING, EditingFragment.EditingStatus.STATUS_PHOTO_EDITING, IdRes.mc_function_photo_image);
        // the last cell, after the bundled stickers, picks from the phone's folder
        cell(-1).performClick();
        // After the row is tapped, img_right1 confirms the pick and the editor page comes back on
        // top.
        tapRow("sticker.jpg");
        activity.findViewById(IdRes.img_right1).performClick();
        PageHost.frame();

        // The confirmed pick leaves an EditingFragment on top, and its image list must hold
        // exactly the picked image.
        EditingFragment page = (EditingFragment) CameraHomeTest.top(activity);
        assertEquals(1, EditingFragment.imageItems.size());
        assertTrue(EditingFragment.imageItems.get(0).getBitmap() != null);
        // The image grid shown is the new page's own: the picked image and the add cell.
        GridView grid = page.getView().findViewById(IdRes.function_information_gridview);
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(grid.isAttachedToWindow());
    }

    /** A cell of the image picker's grid: the bundled stickers, then the folder cell (-1). */
    private View cell(int index) {
        ChooseImageFragment choose = (ChooseImageFragment) CameraHomeTest.top(activity);
        GridView grid = choose.getView().findViewById(IdRes.header_grid_view);
        PageHost.frame();
        // A negative index counts from the end, so -1 maps to getChildCount() - 1, the folder
        // cell; the frame before it lets the grid lay out its cells.
        return grid.getChildAt(index < 0 ? grid.getChildCount() + index : index).findViewById(IdRes.add_image);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real typefaces: the editor reads its font files
    public void editorOpensWithItsFontsAndAStickerComesIntoThePhoto() throws Exception {
        // from the camera home: the folder button, the photo's row, the preview menu's editing entrance
        jpg("base.jpg");
        CameraHomeTest.top(activity).getView().findViewById(IdRes.img_folder).performClick();
        PageHost.frame();
        CameraHomeTest.top(activity).getView().findViewById(IdRes.img_all).performClick();
        tapRow("base.jpg");
        PageHost.frame();
        activity.findViewById(IdRes.actionbar).findViewById(IdRes.img_right1).performClick();
        // The right action button opens a popup menu, whose editing entrance is chosen by its
        // label text.
        PageHost.click(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), activity.getString(StringRes.fn_editing_entrance));
        // The editor arrives only after the click has returned, so the test waits for it to be on
        // top.
        PageHost.idleUntil(() -> CameraHomeTest.top(activity) instanceof EditingFragment);
        PageHost.frame();
        // the text function, its add cell and the dialog's OK; then each name of the typeface picker, confirmed
        activity.findViewById(IdRes.mc_function_photo_text).performClick();
        PageHost.frame();
        activity.findViewById(IdRes.file_list_adapter_ll).performClick();
        // OK in the text dialog adds one text item, the textItems.get(0) whose typeface is read in
        // the loop.
        PageHost.click(PageHost.dialog(), activity.getString(StringRes.fn_dialog_text_add_change_btn_ok));
        Typeface[] picked = new Typeface[5];
        for (int i = 1; i <= 5; i++) {
            activity.findViewById(IdRes.mc_function_text_typeface).performClick();
            PageHost.frame();
            NumberPicker picker = activity.findViewById(IdRes.function_information_typeface_picker);
            // value = i % 5 runs 1, 2, 3, 4, 0. This assumes the wheel reopens at the last
            // confirmed name and that each tap moves it one name on, so the fifth tap wraps from 4
            // back to 0 and all five names are chosen.
            int value = i % 5;
            tapBelowMiddle(picker);
            // the wheel turns as the screen draws its frames
            Bitmap screen = Bitmap.createBitmap(picker.getRootView().getWidth(), picker.getRootView().getHeight(), Bitmap.Config.ARGB_8888);
            PageHost.idleUntil(() -> {
                PageHost.frame();
                picker.getRootView().draw(new Canvas(screen));
                return picker.getValue() == value;
            });
            // image_icon1 confirms the wheel. The typeface is stored at index value, so picked
            // ends up in wheel order whatever the loop order.
            activity.findViewById(IdRes.actionbar).findViewById(IdRes.image_icon1).performClick();
            PageHost.frame();
            picked[value] = EditingFragment.textItems.get(0).getTypeface();
        }
        // The first three wheel names map to the system serif, sans-serif and monospace typefaces.
        assertEquals(Arrays.asList(Typeface.SERIF, Typeface.SANS_SERIF, Typeface.MONOSPACE), Arrays.asList(picked).subList(0, 3));
        // Fonts loaded from files cannot be compared by identity, so each is compared by measured
        // width against a typeface created from the same file, with no tolerance.
        for (int i = 3; i < 5; i++)
            assertEquals("the font of its file", width(Typeface.createFromFile(AppContext.fontDir + (i == 3 ? "orange.ttf" : "Helveticamazing.ttf"))), width(picked[i]), 0);
        // All five must be distinct, and the two file fonts must measure differently, which would
        // fail if one had fallen back to the other.
        assertTrue(new HashSet<>(Arrays.asList(picked)).size() == 5 && width(picked[3]) != width(picked[4]));
        // the text re-measures itself 300 ms after a typeface change; that runs before the text is left
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        activity.findViewById(IdRes.actionbar).findViewById(IdRes.img_left1).performClick();
        PageHost.frame();
        // the stickers function, then its add cell
        activity.findViewById(IdRes.mc_function_photo_image).performClick();
        PageHost.frame();
        activity.findViewById(IdRes.file_list_adapter_ll).performClick();
        PageHost.frame();
        // The font file must exist in AppContext.fontDir and must not be empty.
        assertTrue(new File(AppContext.fontDir, "orange.ttf").length() > 0);
        GridView grid = ((ChooseImageFragment) CameraHomeTest.top(activity)).getView().findViewById(IdRes.header_grid_view);
        assertEquals("four stickers and the folder cell", 5, grid.getAdapter().getCount());

        // Tapping the first sticker adds it straight to the photo and returns to the editor.
        cell(0).performClick();
        PageHost.frame();
        assertTrue(CameraHomeTest.top(activity) instanceof EditingFragment);
        assertEquals(1, EditingFragment.imageItems.size());
        assertTrue(EditingFragment.imageItems.get(0).getBitmap() != null);
    }

    /** A finger's tap on the wheel's lower row, which turns it one name on. */
    private static void tapBelowMiddle(View v) {
        long t = SystemClock.uptimeMillis();
        // The touch point is centred across the view and 5/6 of the way down, on the lower row;
        // down and up at the same spot 20 ms apart make a tap, not a drag.
        float x = v.getWidth() / 2f, y = v.getHeight() * 5 / 6f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Returns the pixel width of a fixed string at text size 100, which the font assertions above
     * use to tell typefaces apart.
     */
    private static float width(Typeface typeface) {
        Paint paint = new Paint();
        paint.setTextSize(100);
        paint.setTypeface(typeface);
        return paint.measureText("HELVETICAMAZING orange 0123");
    }

    @Test
    public void musicRecordedFromThePickerComesIntoTheProject() throws Exception {
        // The microphone permission is granted up front, so recording can start without a request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File video = new File(AppContext.dcimDir, "clip.mp4");
        video.createNewFile();
        // The empty clip gets a 12000 ms duration, rotation 0 and a 1280x720 size from the shadow,
        // registered before loadVideo reads the file.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // Every MediaPlayer source reports a duration of 4000 ms from here on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ArrayList<Clip> clips = new ArrayList<>();
        clips.add(new VideoClip().loadVideo(video.getPath()));
        openEditor(clips, EditingType.VIDEO_EDITING, EditingFragment.EditingStatus.STATUS_PREVIEW, IdRes.mc_function_music);
        // the music page of the picker starts with the record row
        tapRow(activity.getString(StringRes.fn_function_bar_music_record_record_title));
        // Tapping the record row must have opened the recorder as the top page.
        RecorderFragment recorderPage = (RecorderFragment) CameraHomeTest.top(activity);

        View record = recorderPage.getView().findViewById(IdRes.btn_record_stop);
        // The first click starts recording and the second stops it.
        record.performClick();
        record.performClick();
        // RecorderFragment's field named recorder is read through reflection to learn where the
        // recording was written.
        Field recorder = RecorderFragment.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        String path = ((AudioRecorder) recorder.get(recorderPage)).getOutputPath();
        // The recording's path is given a 4000 ms duration, so the audio item built from it ends
        // at 4000.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // img_right1 takes the recording into the project, and idling lets the editor page come
        // back.
        activity.findViewById(IdRes.img_right1).performClick();
        PageHost.idle();

        assertTrue(CameraHomeTest.top(activity) instanceof EditingFragment);
        assertEquals(1, EditingFragment.audioItems.size());
        assertEquals(path, EditingFragment.audioItems.get(0).getPath());
        assertEquals(4000, EditingFragment.audioItems.get(0).getEndTime());
    }

    @Test
    public void leavingTheRecorderWhileRecordingReleasesTheMicrophone() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The recorder page is opened directly, with no editor page below it.
        RecorderFragment.newInstance(EditingType.VIDEO_EDITING, EditingFragment.EditingStatus.STATUS_AUDIO, false);
        PageHost.frame();
        RecorderFragment recorderPage = (RecorderFragment) CameraHomeTest.top(activity);
        // A single click, so the recording is still running when the page is left.
        recorderPage.getView().findViewById(IdRes.btn_record_stop).performClick();
        Field recorder = RecorderFragment.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        // RecorderFragment and AudioRecorder each have a field named recorder: the outer one holds
        // the AudioRecorder, and the inner one the MediaRecorder whose state is checked.
        Field mic = AudioRecorder.class.getDeclaredField("recorder");
        mic.setAccessible(true);
        MediaRecorder media = (MediaRecorder) mic.get(recorder.get(recorderPage));
        // back, with the recording still running
        activity.findViewById(IdRes.img_left1).performClick();
        PageHost.idle();

        // Leaving while recording must move the MediaRecorder to the released state.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(media).getState());
    }

    /** A microphone that another app holds, as Android reports it. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * For the test that lists this shadow in its Config, every call to
         * MediaRecorder.setAudioSource throws.
         */
        @Implementation
        @Override
        protected void setAudioSource(int source) {
            throw new RuntimeException("setAudioSource failed.");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aRecordingThatCannotStartKeepsTheRecordButton() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecorderFragment.newInstance(EditingType.VIDEO_EDITING, EditingFragment.EditingStatus.STATUS_AUDIO, false);
        PageHost.frame();
        Button record = CameraHomeTest.top(activity).getView().findViewById(IdRes.btn_record_stop);
        record.performClick();

        // When the start fails, the button must keep its record title.
        assertEquals(activity.getString(StringRes.fn_function_bar_music_record_record_title), record.getText().toString());
    }

    @Test
    public void leavingTheRecorderAfterARecordingReleasesItsPlayer() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The recorded file reports a 4000 ms duration to the player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        RecorderFragment.newInstance(EditingType.VIDEO_EDITING, EditingFragment.EditingStatus.STATUS_AUDIO, false);
        PageHost.frame();
        RecorderFragment recorderPage = (RecorderFragment) CameraHomeTest.top(activity);
        View record = recorderPage.getView().findViewById(IdRes.btn_record_stop);
        record.performClick();
        record.performClick();
        // player holds an AudioPlayer, whose mediaPlayer field is the MediaPlayer checked after
        // leaving.
        Field player = RecorderFragment.class.getDeclaredField("player");
        player.setAccessible(true);
        Field media = AudioPlayer.class.getDeclaredField("mediaPlayer");
        media.setAccessible(true);
        MediaPlayer playback = (MediaPlayer) media.get(player.get(recorderPage));
        // back, with the recording made and not taken
        activity.findViewById(IdRes.img_left1).performClick();
        PageHost.idle();

        // END is the shadow's state for a MediaPlayer that has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playback).getState());
    }

    /**
     * Creates an empty video in AppContext.dcimDir with the given duration, rotation 0 and a
     * 1280x720 size registered on the shadow, so the pickers can list and load it.
     */
    private static File mp4(String name, int durationMs) throws Exception {
        File video = new File(AppContext.dcimDir, name);
        video.getParentFile().mkdirs();
        video.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        return video;
    }

    /**
     * The two camera hosts get their own storage folders here, removed after the test.
     */
    @Rule
    public TemporaryFolder cards = new TemporaryFolder();

    @Test
    public void twoVideosPickedOnThePhoneOpenInTheEditor() throws Exception {
        mp4("first.mp4", 12000);
        mp4("second.mp4", 8000);
        // Both picked videos play back as 8000 ms long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        // Each AitCamera serves its own folder on a separate loopback address; start returns the
        // host, hence the casts.
        AitCamera first = (AitCamera) new AitCamera("127.0.0.1", cards.newFolder("A")).start();
        AitCamera second = (AitCamera) new AitCamera("127.0.0.2", cards.newFolder("B")).start();
        // a and b start as null, so the finally block can still run when a connect throws.
        CameraDevice a = null, b = null;
        try {
            // with two Wi-Fi cameras the folder button opens the chooser; its phone folder row opens
            // the editing launch page, whose video row opens the phone's folder
            a = BehindGate.connect(activity, "CAM-A", "127.0.0.1", new RequestHandler());
            b = BehindGate.connect(activity, "CAM-B", "127.0.0.2", new RequestHandler());
            BehindGate.tapFolder(activity, a, b);
            tapRow(activity.getString(StringRes.fn_title_phone_folder));
            assertTrue(CameraHomeTest.top(activity) instanceof EditingLaunchFragment);
            tapRow(activity.getString(StringRes.fn_editing_launch_video_title));
            // Tapping both rows selects the two videos; img_right1 then opens the editor with
            // them.
            tapRow("first.mp4");
            tapRow("second.mp4");
            activity.findViewById(IdRes.img_right1).performClick();
            PageHost.frame();

            assertTrue(CameraHomeTest.top(activity) instanceof EditingFragment);
            // Both picked videos must arrive as video items.
            assertEquals(2, EditingFragment.videoItems.size());
        } finally {
            // The camera connections are released before their hosts are stopped.
            BehindGate.release(a, b);
            first.stop();
            second.stop();
        }
    }
}
