package otus.control;

import com.zenlavik.fnmulticam.AppContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import hosts.camera.CameraJobs;
import hosts.camera.OtusCamera;

/**
 * An Otus camera behind the licence gate: the app connects to its stand-in, shows it on the
 * connection and live pages, records and shoots on it, changes a setting, lists, downloads and
 * deletes its files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class AvailabilityCheckerTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private OtusCamera stand;

    @After
    public void tearDown() {
        if (stand != null) stand.stop();
    }

    @Test
    public void cameraJobs() throws Exception {
        File dcim = CameraJobs.card(card.getRoot());
        stand = new OtusCamera("127.0.0.1", card.getRoot());
        stand.start();
        CameraJobs.run("OTUS-CAM", new AvailabilityChecker(), dcim, new CameraJobs.Camera() {
            public boolean recording() { return stand.recording; }
            public boolean changed() { return stand.ev == 10; }
        }, " GB", "Camera video ev", "0.0", "+1.0");
    }
}
