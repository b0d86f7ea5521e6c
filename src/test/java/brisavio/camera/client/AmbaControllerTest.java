package brisavio.camera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import com.zenlavik.fnmulticam.filelist.FolderLaunchFragment;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraHandler;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraView;
import com.zenlavik.fnmulticam.setting.SettingFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import hosts.camera.AmbaCamera;
import hosts.camera.BehindGate;

/**
 * An Amba camera behind the licence gate: the app connects to its stand-in, shows it on the
 * connection and live pages, records and shoots on it, changes a setting, lists, downloads and
 * deletes its files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class AmbaControllerTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private AmbaCamera stand;

    @After
    public void tearDown() {
        if (stand != null) stand.stop();
    }

    @Test
    public void cameraJobs() throws Exception {
        File dcim = new File(card.getRoot(), "DCIM");
        dcim.mkdirs();
        Files.write(new File(dcim, "CLIP_0001.MP4").toPath(), "first clip".getBytes());
        Files.write(new File(dcim, "CLIP_0002.MP4").toPath(), "second clip".getBytes());
        stand = new AmbaCamera("127.0.0.1", card.getRoot());
        stand.start();
        PreferenceHelper.putBoolean2("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        final LiveFragment live = (LiveFragment) CameraHomeTest.top(activity);
        final RemoteCameraHandler amba = BehindGate.connect(activity, "AMBA-CAM", "127.0.0.1", new AmbaController());
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return find(live.getView(), RemoteCameraView.class) != null;
        });

        // record: the camera's state follows the shoot button, the clip lands on its card
        ready(live, amba);
        live.getView().findViewById(IdRes.img_action).performClick();
        PageHost.idleUntil(() -> "record".equals(stand.settings.get("app_status")) && amba.isRecording());
        ready(live, amba);
        live.getView().findViewById(IdRes.img_action).performClick();
        PageHost.idleUntil(() -> "idle".equals(stand.settings.get("app_status")) && !amba.isRecording());
        assertEquals(1, dcim.list((d, n) -> n.startsWith("MOV")).length);

        // a setting changed from the setting page reads back changed
        String title = activity.getString(StringRes.fn_title_camera_video_resolution);
        ready(live, amba);
        SettingFragment.show(amba, true);
        PageHost.frame();
        View settings = CameraHomeTest.top(activity).getView();
        PageHost.tapRow(PageHost.list(settings, title), title);
        PageHost.frame();
        PageHost.tapRow(PageHost.list(PageHost.dialog(), "1280x720 60P 16:9"), "1280x720 60P 16:9");
        PageHost.click(PageHost.dialog(), activity.getString(StringRes.fn_btn_ok));
        PageHost.idleUntil(() -> "1280x720 60P 16:9".equals(stand.settings.get("video_resolution")));
        SettingFragment.show(amba, true);
        PageHost.frame();
        assertTrue(PageHost.texts(CameraHomeTest.top(activity).getView()).contains("1280x720 60P 16:9"));
        LiveFragment.showLiveFragment(true);
        PageHost.frame();
        final LiveFragment again = (LiveFragment) CameraHomeTest.top(activity);

        // photo mode from the quick settings, then the shoot button takes a picture on the camera
        ready(again, amba);
        again.getView().findViewById(IdRes.img_mode).performClick();
        PageHost.frame();
        tap(again.getView(), again.getString(StringRes.fn_title_photo_mode));
        PageHost.idleUntil(() -> "photo".equals(stand.settings.get("app_mode")));
        ready(again, amba);
        again.getView().findViewById(IdRes.img_action).performClick();
        PageHost.idleUntil(() -> dcim.list((d, n) -> n.startsWith("PIC")).length == 1);

        // its file list shows the card's files; one comes down whole to the phone, one is deleted
        ready(again, amba);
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
            return PageHost.texts(CameraHomeTest.top(activity).getView()).contains("AMBA-CAM");
        });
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
