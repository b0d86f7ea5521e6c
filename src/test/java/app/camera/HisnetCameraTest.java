package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraHandler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.device.net.CgiParser;
import app.device.net.CgiTag;
import app.wifi.NetworkManager;
import hosts.camera.BehindGate;
import hosts.camera.CameraJobs;
import hosts.camera.HisiliconCamera;

/**
 * A HiSilicon camera behind the licence gate (HisnetCamera through ChainedConnector): the app
 * connects to its stand-in, shows it on the connection and live pages, records on it, changes its
 * video resolution from the setting page, takes a photo in photo mode, lists its card, downloads one file whole and deletes
 * another. Outside a connector's connect a transport refuses (-7), and the
 * CGI replies of the family parse as the transports read them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class HisnetCameraTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private HisiliconCamera camera;
    private RemoteCameraHandler hisilicon;

    @After
    public void tearDown() {
        // The handler is released before the camera server stops; the camera is stopped only if it
        // was created.
        BehindGate.release(hisilicon);
        if (camera != null) camera.stop();
    }

    @Test
    public void cameraJobsBehindTheGate() throws Exception {
        File dir = new File(card.getRoot(), "sd/DCIM/100HSCAM");
        dir.mkdirs();
        // Ten and three bytes of known text, so the later comparison proves the download copied
        // the whole file.
        Files.write(new File(dir, "TRIP_0001.MP4").toPath(), "0123456789".getBytes());
        Files.write(new File(dir, "TRIP_0002.MP4").toPath(), "abc".getBytes());
        camera = (HisiliconCamera) new HisiliconCamera("127.0.0.1", card.getRoot()).start();
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        // Returns the handler that the later ready, changeSetting, photo and release calls all
        // take.
        hisilicon = BehindGate.connect(activity, "HS-CAM", "127.0.0.1", new ChainedConnector());
        BehindGate.onConnectionPage(activity, "HS-CAM");
        View live = BehindGate.onLivePage(activity, "1080P 30fps");

        // Called before each shoot-button click. The first click must bring the camera's state to
        // a running suffix and the second back to idle.
        CameraJobs.ready(live, hisilicon);
        live.findViewById(IdRes.img_action).performClick();
        PageHost.idleUntil(() -> camera.state().endsWith("running"));
        BehindGate.shootButtonShows(live, DrawableIds.mc_live_btn_video_recording);
        CameraJobs.ready(live, hisilicon);
        live.findViewById(IdRes.img_action).performClick();
        PageHost.idleUntil(() -> camera.state().endsWith("idle"));
        // Stopping must leave exactly one new clip whose name starts with MOV_, beside the two
        // seeded files.
        PageHost.idleUntil(() -> dir.list((d, n) -> n.startsWith("MOV_")).length == 1);

        BehindGate.changeSetting(activity, hisilicon, "Camera video resolution", "1080P 30fps", "720P 30fps");
        // The UI label 720P 30fps is stored by the camera as NORM_REC-MEDIAMODE=720P30.
        PageHost.idleUntil(() -> "720P30".equals(camera.param("NORM_REC-MEDIAMODE")));
        // A second call with null title and null new value, given 720P 30fps as the label now
        // shown.
        BehindGate.changeSetting(activity, hisilicon, null, "720P 30fps", null);

        // Passes the resolution label the live page should show, and a check that exactly one .JPG
        // has appeared on the card.
        CameraJobs.photo(activity, hisilicon, "720P 30fps", () -> dir.list((d, n) -> n.endsWith(".JPG")).length == 1);

        // The exact names and name fragments the file list must show: both seeded clips, the
        // recorded MOV_ clip and the .JPG photo.
        View folder = BehindGate.openFiles(activity, "TRIP_0001.MP4", "TRIP_0002.MP4", "MOV_", ".JPG");
        BehindGate.download(activity, folder, "TRIP_0001.MP4");
        // The download lands in AppContext.dcimDir under its camera file name.
        assertEquals("0123456789", new String(Files.readAllBytes(new File(AppContext.dcimDir, "TRIP_0001.MP4").toPath())));
        BehindGate.delete(activity, folder, "TRIP_0002.MP4");
        assertFalse(new File(dir, "TRIP_0002.MP4").exists());
    }

    @Test
    public void transportConnectsOnlyInsideItsConnector() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkManager.init(app);
        // Each transport reports errorCode -7 when called directly rather than from within a
        // connector's connect.
        assertEquals(-7, new HisnetCamera(app).connect("127.0.0.1", null, false, 100).get("errorCode"));
        assertEquals(-7, new CameraClient(app).connect("127.0.0.1", null, false, 100).get("errorCode"));
        // a connector outside NetworkManager.connect refuses too
        assertEquals(-7, new ChainedConnector().handle(app, "127.0.0.1", null, null, false, 100).get("errorCode"));
    }

    @Test
    public void cgiRepliesParse() {
        // The "var " prefix and the quotes are stripped. A line without '=' becomes an
        // FNCgiErrorMsg entry placed first, ahead of the variables that came before it.
        ArrayList<CgiTag> vars = CgiParser.parseVariables("var model=\"HS-1\";\r\nfw=\"1.2\"\r\nbad request\r\n");
        assertEquals("FNCgiErrorMsg", vars.get(0).tag);
        assertEquals("model", vars.get(1).tag);
        assertEquals("HS-1", vars.get(1).value);
        assertEquals("1.2", vars.get(2).value);

        // The first line becomes FNCgiErrorCode. The OK line yields no entry, since value=3 sits
        // at index 1. empty= gives an empty string.
        ArrayList<CgiTag> pairs = CgiParser.parseResponse("0\nOK\nvalue=3\nempty=\n");
        assertEquals("FNCgiErrorCode", pairs.get(0).tag);
        assertEquals("0", pairs.get(0).value);
        assertEquals("3", pairs.get(1).value);
        assertEquals("", pairs.get(2).value);
    }
}
