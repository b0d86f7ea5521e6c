/*
 * Plays one full session on a connected Wi-Fi camera from a Robolectric test. run starts the main
 * activity and connects through BehindGate. It then records, changes a setting, switches to photo
 * mode and shoots, and finally downloads and deletes a clip. Each step is checked in the app and
 * also through the Camera callbacks or the card folder. The count of card files taken at the start
 * is the baseline for new clips and pictures. ready is awaited before every shoot-button press,
 * since it waits for the camera to unlock and the button to be enabled.
 */
package hosts.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import app.wifi.Connector;

/**
 * Test side: the camera jobs as a user runs them on a Wi-Fi camera behind the licence gate, from
 * the app's pages (through BehindGate's page steps). The card (a folder the stand-in serves)
 * starts with DCIM/CLIP_0001.MP4 and DCIM/CLIP_0002.MP4; the stand-in is asked only what it keeps
 * (record state, the setting).
 */
public class CameraJobs {
    /** What the stand-in says: is it recording, and has the setting taken the new value. */
    public interface Camera {
        boolean recording();
        boolean changed();
    }

    /** Fills the card with the two clips. */
    public static File card(File root) throws Exception {
        File dcim = new File(root, "DCIM");
        dcim.mkdirs();
        // Files.write truncates any existing file, so the card always starts with exactly these
        // two contents whatever an earlier run left behind.
        Files.write(new File(dcim, "CLIP_0001.MP4").toPath(), "first clip".getBytes());
        Files.write(new File(dcim, "CLIP_0002.MP4").toPath(), "second clip".getBytes());
        return dcim;
    }

    /**
     * Connects the camera and finds it on the connection page and on the live page (which shows
     * live, what the camera reports there), records and stops (a clip on the card), changes the
     * setting titled title from value to option on the setting page and reads it back there, takes
     * a photo in photo mode (a picture on the card), downloads CLIP_0001.MP4 whole and deletes
     * CLIP_0002.MP4 from its file list; then lets it go.
     */
    public static void run(String ssid, Connector connector, File dcim, Camera stand, String live,
                           String title, String value, String option) throws Exception {
        // The preference is written before the activity starts, so the start sees false.
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        final RemoteCameraHandler camera = BehindGate.connect(activity, ssid, "127.0.0.1", connector);
        try {
            BehindGate.onConnectionPage(activity, ssid);
            View page = BehindGate.onLivePage(activity, live);
            // Counted once: a recorded clip must bring the card to clips + 1 and the photo to
            // clips + 2, so 2, 3 and 4 files with a fresh card.
            int clips = dcim.list().length;

            // record: the camera's state follows the shoot button, the clip lands on its card
            ready(page, camera);
            page.findViewById(IdRes.img_action).performClick();
            // The camera and the app's camera object must both report recording before the second
            // press.
            PageHost.idleUntil(() -> stand.recording() && camera.isRecording());
            ready(page, camera);
            page.findViewById(IdRes.img_action).performClick();
            PageHost.idleUntil(() -> !stand.recording() && !camera.isRecording());
            // The clip is awaited separately, as it can reach the card after recording has
            // stopped.
            PageHost.idleUntil(() -> dcim.list().length == clips + 1);

            // a setting changed from the setting page reads back changed
            BehindGate.changeSetting(activity, camera, title, value, option);
            PageHost.idleUntil(stand::changed);
            // With no row, changeSetting only opens the page and requires option to be shown
            // there, which reads the new value back.
            BehindGate.changeSetting(activity, camera, null, option, null);

            // photo mode from the quick settings, then the shoot button takes a picture on the camera
            photo(activity, camera, live, () -> dcim.list().length == clips + 2);

            // its file list shows the card's files (all of them: rows are selected by position, so
            // a file listed late would move the selection); one comes down whole to the phone, one
            // is deleted
            View folder = BehindGate.openFiles(activity, dcim.list());
            BehindGate.download(activity, folder, "CLIP_0001.MP4");
            // Byte-for-byte: the phone's copy must hold the same text that card wrote.
            assertEquals("first clip", new String(Files.readAllBytes(new File(AppContext.dcimDir, "CLIP_0001.MP4").toPath())));
            BehindGate.delete(activity, folder, "CLIP_0002.MP4");
            // The deletion is checked on the card folder itself, beyond the row vanishing that
            // delete waits for.
            assertFalse(new File(dcim, "CLIP_0002.MP4").exists());
        } finally {
            // Runs even when a step fails, so this camera and the Wi-Fi state do not carry into
            // the next test.
            BehindGate.release(camera);
        }
    }

    /**
     * Chooses photo mode from the live page's quick settings (the page shows live) and takes a
     * picture with the shoot button; waits until taken holds (the picture is on the card) and the
     * camera takes commands again.
     */
    public static void photo(Activity activity, RemoteCameraHandler camera, String live, Callable<Boolean> taken) throws Exception {
        View page = BehindGate.onLivePage(activity, live);
        // the shoot button takes a picture once the page is in photo mode and the camera has switched
        Field mode = LiveFragment.class.getDeclaredField("currentMode");
        mode.setAccessible(true);
        Fragment top = CameraHomeTest.top((FragmentActivity) activity);
        // The camera side counts as switched if it reports no mode setting at all or reports
        // photo; without a mode setting, the page's mode decides alone.
        Callable<Boolean> photoMode = () -> String.valueOf(mode.get(top)).startsWith("MODE_PHOTO")
                && (camera.state.settings.get("mode") == null || "photo".equals(camera.state.settings.get("mode").value));
        // the page refuses the mode (a "busy" message) while a command of the app's own is in
        // flight, such as its battery poll; a user picks it again
        for (long end = System.currentTimeMillis() + 30000; !photoMode.call(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("photo mode not taken in time");
            ready(page, camera);
            page.findViewById(IdRes.img_mode).performClick();
            PageHost.frame();
            // The mode is chosen by clicking the photo-mode title's localized text on the page.
            PageHost.click(page, activity.getString(StringRes.fn_title_photo_mode));
            for (long retry = System.currentTimeMillis() + 3000; System.currentTimeMillis() < retry && !photoMode.call(); Thread.sleep(20))
                PageHost.frame();
        }
        ready(page, camera);
        page.findViewById(IdRes.img_action).performClick();
        PageHost.idleUntil(taken);
        // Waiting again after the picture hands the caller a camera that takes commands.
        ready(page, camera);
    }

    /** Lets the live page run (its preview starts playing) until the camera takes commands again. */
    public static void ready(View live, RemoteCameraHandler camera) throws Exception {
        PageHost.idleUntil(() -> {
            PageHost.frame();
            // Both must hold: the camera unlocked and the shoot button enabled.
            return !camera.isLocked() && live.findViewById(IdRes.img_action).isEnabled();
        });
    }
}
