package app.camera.jieli;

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
import hosts.camera.JieliCamera;

/**
 * A JieLi camera behind the licence gate, through the JieLi SDK stand-in: the app connects to the
 * camera's stand-in, shows it on the connection and live pages, records and shoots on it, changes
 * a setting, lists, downloads and deletes its files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class SsdpConnectorTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private JieliCamera stand;

    @After
    public void tearDown() {
        // stand is null if the test failed before creating it.
        if (stand != null) stand.stop();
    }

    @Test
    public void cameraJobs() throws Exception {
        // Builds the card layout under the temporary root and returns its DCIM folder.
        File dcim = CameraJobs.card(card.getRoot());
        stand = new JieliCamera("127.0.0.1", card.getRoot());
        stand.start();
        CameraJobs.run("JIELI-CAM", new SsdpConnector(), dcim, new CameraJobs.Camera() {
            // Recording counts while VIDEO_CTRL holds status "1". The change counts once LIGHT_FRE
            // holds fre "1", after Camera light frequency is switched from 50Hz to 60Hz.
            public boolean recording() { return "1".equals(stand.settings.get("VIDEO_CTRL").get("status")); }
            public boolean changed() { return "1".equals(stand.settings.get("LIGHT_FRE").get("fre")); }
        }, "7.8 GB", "Camera light frequency", "50Hz", "60Hz");
    }
}
