package brisavio.camera.client;

import com.zenlavik.fnmulticam.AppContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import hosts.camera.AmbaCamera;
import hosts.camera.CameraJobs;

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
    /**
     * Kept in a field so tearDown can stop it; it stays null if construction failed.
     */
    private AmbaCamera stand;

    @After
    public void tearDown() {
        if (stand != null) stand.stop();
    }

    @Test
    public void cameraJobs() throws Exception {
        // CameraJobs.card builds the DCIM folder inside the temporary root before the server is
        // pointed at that root.
        File dcim = CameraJobs.card(card.getRoot());
        stand = new AmbaCamera("127.0.0.1", card.getRoot());
        stand.start();
        CameraJobs.run("AMBA-CAM", new AmbaController(), dcim, new CameraJobs.Camera() {
            // The scenario polls these to see the server's own settings map reflect a started
            // recording and the change to the last resolution argument.
            public boolean recording() { return "record".equals(stand.settings.get("app_status")); }
            public boolean changed() { return "1280x720 60P 16:9".equals(stand.settings.get("video_resolution")); }
        }, " GB", "Camera video resolution", "1920x1080 30P 16:9", "1280x720 60P 16:9");
    }
}
