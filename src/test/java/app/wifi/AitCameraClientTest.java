package app.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraHandler;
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

import hosts.camera.AitCamera;
import hosts.camera.BehindGate;
import hosts.camera.CameraJobs;

/**
 * An AIT camera behind the licence gate (AitCameraClient through RequestHandler): the app connects
 * to its stand-in from the connection dialog, shows it on the connection and live pages, records
 * on it, changes its white balance from the setting page, takes a photo in photo mode, lists its card, downloads one file whole
 * (the transfer events reach the page through NetworkManager) and deletes another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class AitCameraClientTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private AitCamera camera;
    private RemoteCameraHandler ait;

    @After
    public void tearDown() {
        // The handler is released before the server stops; the camera is stopped only if it was
        // created.
        BehindGate.release(ait);
        if (camera != null) camera.stop();
    }

    @Test
    public void cameraJobsBehindTheGate() throws Exception {
        File dcim = new File(card.getRoot(), "DCIM");
        dcim.mkdirs();
        // Ten bytes of known text, so the download comparison proves the whole file arrived.
        Files.write(new File(dcim, "TRIP_0001.MP4").toPath(), "0123456789".getBytes());
        camera = (AitCamera) new AitCamera("127.0.0.1", card.getRoot()).start();
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        ait = BehindGate.connect(activity, "AIT-CAM", "127.0.0.1", new RequestHandler());
        BehindGate.onConnectionPage(activity, "AIT-CAM");
        View live = BehindGate.onLivePage(activity, "1920x1080 30P");

        // record, then stop: the camera writes the clip
        CameraJobs.ready(live, ait);
        live.findViewById(IdRes.img_action).performClick();
        // Camera.Preview.MJPEG.status.record must read Recording after the first click and Standby
        // after the second.
        PageHost.idleUntil(() -> "Recording".equals(camera.get("Camera.Preview.MJPEG.status.record")));
        CameraJobs.ready(live, ait);
        live.findViewById(IdRes.img_action).performClick();
        PageHost.idleUntil(() -> "Standby".equals(camera.get("Camera.Preview.MJPEG.status.record")));
        // Stopping must leave exactly one MOV_ clip on the card.
        PageHost.idleUntil(() -> dcim.list((d, n) -> n.startsWith("MOV_")).length == 1);

        BehindGate.changeSetting(activity, ait, "Camera wb", "Auto", "Daylight");
        // The Daylight choice on the setting page is stored by the camera as
        // Camera.Menu.AWB=Daylight.
        PageHost.idleUntil(() -> "Daylight".equals(camera.get("Camera.Menu.AWB")));
        // A second call with null title and null new value, given Daylight as the label now shown.
        BehindGate.changeSetting(activity, ait, null, "Daylight", null);

        // The card had no IMG_ file before, so one there means the photo was taken.
        CameraJobs.photo(activity, ait, "1920x1080 30P", () -> dcim.list((d, n) -> n.startsWith("IMG_")).length == 1);

        // The exact name and prefixes the list must show: the seeded clip, the recorded MOV_ clip
        // and the IMG_ photo.
        View folder = BehindGate.openFiles(activity, "TRIP_0001.MP4", "MOV_", "IMG_");
        BehindGate.download(activity, folder, "TRIP_0001.MP4");
        assertEquals("0123456789", new String(Files.readAllBytes(new File(AppContext.dcimDir, "TRIP_0001.MP4").toPath())));
        // Deletes the recorded clip by its MOV_ prefix, so afterwards no MOV_ file may remain.
        BehindGate.delete(activity, folder, "MOV_");
        assertTrue(dcim.list((d, n) -> n.startsWith("MOV_")).length == 0);
    }
}
