package hosts.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraHandler;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraView;
import com.zenlavik.fnmulticam.setting.SettingFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import app.wifi.Connector;

/**
 * Test side: the camera jobs as a user runs them on a Wi-Fi camera behind the licence gate, from
 * the app's pages. The card (a folder the stand-in serves) starts with DCIM/CLIP_0001.MP4 and
 * DCIM/CLIP_0002.MP4; the stand-in is asked only what it keeps (record state, the setting).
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
        Files.write(new File(dcim, "CLIP_0001.MP4").toPath(), "first clip".getBytes());
        Files.write(new File(dcim, "CLIP_0002.MP4").toPath(), "second clip".getBytes());
        return dcim;
    }

    /**
     * Connects the camera, shows it on the live page, records and stops (a clip on the card),
     * changes the setting titled title to option on the setting page and reads it back there,
     * takes a photo in photo mode (a picture on the card), downloads CLIP_0001.MP4 whole and deletes
     * CLIP_0002.MP4 from its file list, and finds it on the connection page; then lets it go.
     */
    public static void run(String ssid, Connector connector, File dcim, Camera stand, String title, String option) throws Exception {
        PreferenceHelper.putBoolean2("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        final LiveFragment live = (LiveFragment) CameraHomeTest.top(activity);
        final RemoteCameraHandler camera = BehindGate.connect(activity, ssid, "127.0.0.1", connector);
        try {
            PageHost.idleUntil(() -> {
                PageHost.frame();
                return find(live.getView(), RemoteCameraView.class) != null;
            });
            int clips = dcim.list().length;

            // record: the camera's state follows the shoot button, the clip lands on its card
            ready(live, camera);
            live.getView().findViewById(IdRes.img_action).performClick();
            PageHost.idleUntil(() -> stand.recording() && camera.isRecording());
            ready(live, camera);
            live.getView().findViewById(IdRes.img_action).performClick();
            PageHost.idleUntil(() -> !stand.recording() && !camera.isRecording());
            PageHost.idleUntil(() -> dcim.list().length == clips + 1);

            // a setting changed from the setting page reads back changed
            ready(live, camera);
            SettingFragment.show(camera, true);
            PageHost.frame();
            View settings = CameraHomeTest.top(activity).getView();
            PageHost.tapRow(PageHost.list(settings, title), title);
            PageHost.frame();
            PageHost.tapRow(PageHost.list(PageHost.dialog(), option), option);
            PageHost.click(PageHost.dialog(), activity.getString(StringRes.fn_btn_ok));
            PageHost.idleUntil(stand::changed);
            SettingFragment.show(camera, true);
            PageHost.frame();
            assertTrue(PageHost.texts(CameraHomeTest.top(activity).getView()).contains(option));
            LiveFragment.showLiveFragment(true);
            PageHost.frame();
            final LiveFragment again = (LiveFragment) CameraHomeTest.top(activity);

            // photo mode from the quick settings, then the shoot button takes a picture on the camera
            ready(again, camera);
            again.getView().findViewById(IdRes.img_mode).performClick();
            PageHost.frame();
            tap(again.getView(), again.getString(StringRes.fn_title_photo_mode));
            ready(again, camera);
            again.getView().findViewById(IdRes.img_action).performClick();
            PageHost.idleUntil(() -> dcim.list().length == clips + 2);

            // its file list shows the card's files; one comes down whole to the phone, one is deleted
            ready(again, camera);
            again.getView().findViewById(IdRes.img_folder).performClick();
            PageHost.frame();
            final View folder = CameraHomeTest.top(activity).getView();
            folder.findViewById(IdRes.img_all).performClick();
            PageHost.idleUntil(() -> {
                PageHost.frame();
                return PageHost.list(folder, "CLIP_0001.MP4") != null && PageHost.list(folder, "CLIP_0002.MP4") != null;
            });
            select(PageHost.list(folder, "CLIP_0001.MP4"), "CLIP_0001.MP4");
            folder.findViewById(IdRes.img_left).performClick();
            PageHost.frame();
            PageHost.click(PageHost.dialog(), activity.getString(StringRes.fn_btn_download));
            File saved = new File(AppContext.dcimDir, "CLIP_0001.MP4");
            PageHost.idleUntil(saved::exists);
            assertEquals("first clip", new String(Files.readAllBytes(saved.toPath())));
            select(PageHost.list(folder, "CLIP_0002.MP4"), "CLIP_0002.MP4");
            folder.findViewById(IdRes.img_right).performClick();
            PageHost.click(PageHost.dialog(), activity.getString(StringRes.fn_btn_delete));
            PageHost.idleUntil(() -> !new File(dcim, "CLIP_0002.MP4").exists());
            PageHost.idleUntil(() -> {
                PageHost.frame();
                return PageHost.list(folder, "CLIP_0002.MP4") == null;
            });

            // the connection page lists it
            ConnectionFragment.show(true);
            PageHost.idleUntil(() -> {
                PageHost.frame();
                return PageHost.texts(CameraHomeTest.top(activity).getView()).contains(ssid);
            });
        } finally {
            // the camera leaves the app (and the list later tests see)
            camera.stopCapture(false);
        }
    }

    /** Lets the live page run (its preview starts playing) until the camera takes commands again. */
    private static void ready(LiveFragment live, RemoteCameraHandler camera) throws Exception {
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return !camera.isLocked() && live.getView().findViewById(IdRes.img_action).isEnabled();
        });
    }

    /** Long-presses the row that shows name, which starts selection with it checked. */
    private static void select(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (PageHost.texts(list.getChildAt(i)).contains(name))
                list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
        PageHost.frame();
    }

    /** Taps the shown view with text, or the nearest parent that takes clicks. */
    private static boolean tap(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            v.performClick();
            PageHost.idle();
            return true;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static View find(View root, Class<?> type) {
        if (type.isInstance(root) && root.isShown()) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        return null;
    }
}
