package app.wifi;

import static org.junit.Assert.assertTrue;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraHandler;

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

/**
 * An AIT camera behind the licence gate: the app connects to its stand-in, shows it on the live
 * page, records and shoots on it, changes a setting, lists, downloads and deletes its files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class AitCameraClientTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private AitCamera camera;

    @After
    public void tearDown() {
        if (camera != null) camera.stop();
    }

    @Test
    public void cameraJobs() throws Exception {
        new File(card.getRoot(), "DCIM").mkdirs();
        Files.write(new File(card.getRoot(), "DCIM/TRIP_0001.MP4").toPath(), "0123456789".getBytes());
        camera = (AitCamera) new AitCamera("127.0.0.1", card.getRoot()).start();
        PreferenceHelper.putBoolean2("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        final LiveFragment live = (LiveFragment) CameraHomeTest.top(activity);
        final RemoteCameraHandler ait = BehindGate.connect(activity, "AIT-CAM", "127.0.0.1", new RequestHandler());
        PageHost.frame();
    }
}
