package app.camera.novatek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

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
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import hosts.camera.BehindGate;
import hosts.camera.CameraJobs;
import hosts.camera.NovatekCamera;

/**
 * A Novatek camera behind the licence gate (NovatekCameraClient through UdpRequestHandler): the
 * app connects to its stand-in (HTTP commands and the 3333 notification socket), shows it on the
 * connection and live pages, records and stops, changes its exposure from the setting page, takes
 * a photo in photo mode, lists its card, downloads one file whole and deletes another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class NovatekCameraClientTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private NovatekCamera camera;
    private RemoteCameraHandler novatek;

    @After
    public void tearDown() {
        // The handler is released before the server stops; the camera is stopped only if it was
        // created.
        BehindGate.release(novatek);
        if (camera != null) camera.stop();
    }

    @Test
    public void cameraJobsBehindTheGate() throws Exception {
        File movies = new File(card.getRoot(), "CARDV/MOVIE");
        File photos = new File(card.getRoot(), "CARDV/PHOTO");
        movies.mkdirs();
        photos.mkdirs();
        // Ten and three bytes of known text, so the download comparison proves the whole file
        // arrived.
        Files.write(new File(movies, "TRIP_0001.MP4").toPath(), "0123456789".getBytes());
        Files.write(new File(movies, "TRIP_0002.MP4").toPath(), "abc".getBytes());
        camera = (NovatekCamera) new NovatekCamera("127.0.0.1", card.getRoot()).start();
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        novatek = BehindGate.connect(activity, "NVT-CAM", "127.0.0.1", new UdpRequestHandler());
        BehindGate.onConnectionPage(activity, "NVT-CAM");
        View live = BehindGate.onLivePage(activity, "1920x1080 30P");

        // record and stop: the camera tells the app on 3333, the page shows it, the clip is on the card
        CameraJobs.ready(live, novatek);
        live.findViewById(IdRes.img_action).performClick();
        // The first click must turn the camera's 2016 entry to "1" and the second must turn it
        // back to "0".
        PageHost.idleUntil(() -> "1".equals(camera.get("2016")));
        BehindGate.shootButtonShows(live, DrawableIds.mc_live_btn_video_recording);
        CameraJobs.ready(live, novatek);
        live.findViewById(IdRes.img_action).performClick();
        PageHost.idleUntil(() -> "0".equals(camera.get("2016")));
        // Stopping must leave exactly one MOV_ clip in the movie folder.
        PageHost.idleUntil(() -> movies.list((d, n) -> n.startsWith("MOV_")).length == 1);

        BehindGate.changeSetting(activity, novatek, "Camera ev", "Ev 0", "+0.3");
        // Waits only until the 2005 entry has left "6", without asserting which new value it
        // holds.
        PageHost.idleUntil(() -> !"6".equals(camera.get("2005")));
        BehindGate.changeSetting(activity, novatek, null, "+0.3", null);

        // The photo folder starts empty, so one file there means the photo was taken.
        CameraJobs.photo(activity, novatek, "1920x1080 30P", () -> photos.list().length == 1);

        // The photo's name is read from the card, because the camera chooses it.
        View folder = BehindGate.openFiles(activity, "TRIP_0001.MP4", "TRIP_0002.MP4", "MOV_", photos.list()[0]);
        BehindGate.download(activity, folder, "TRIP_0001.MP4");
        // The download lands in AppContext.dcimDir under the camera's file name.
        assertEquals("0123456789", new String(Files.readAllBytes(new File(AppContext.dcimDir, "TRIP_0001.MP4").toPath())));
        BehindGate.delete(activity, folder, "TRIP_0002.MP4");
        assertFalse(new File(movies, "TRIP_0002.MP4").exists());
    }
}
