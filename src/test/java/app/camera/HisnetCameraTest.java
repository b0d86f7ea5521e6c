package app.camera;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.net.CgiParser;
import app.device.net.CgiTag;
import app.wifi.NetworkManager;

/**
 * A camera transport called directly, past the licence gate: it answers only inside its
 * connector's connect (-7 otherwise), and the CGI replies of the HiSilicon family parse as the
 * transports read them.
 */
@RunWith(RobolectricTestRunner.class)
public class HisnetCameraTest {

    @Test
    public void transportConnectsOnlyInsideItsConnector() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkManager.init(app);
        assertEquals(-7, new HisnetCamera(app).connect("127.0.0.1", null, false, 100).get("errorCode"));
        assertEquals(-7, new CameraClient(app).connect("127.0.0.1", null, false, 100).get("errorCode"));
        // a connector outside NetworkManager.connect refuses too
        assertEquals(-7, new ChainedConnector().handle(app, "127.0.0.1", null, null, false, 100).get("errorCode"));
    }

    @Test
    public void cgiRepliesParse() {
        ArrayList<CgiTag> vars = CgiParser.parseVariables("var model=\"HS-1\";\r\nfw=\"1.2\"\r\nbad request\r\n");
        assertEquals("FNCgiErrorMsg", vars.get(0).tag);
        assertEquals("model", vars.get(1).tag);
        assertEquals("HS-1", vars.get(1).value);
        assertEquals("1.2", vars.get(2).value);

        ArrayList<CgiTag> pairs = CgiParser.parseResponse("0\nOK\nvalue=3\nempty=\n");
        assertEquals("FNCgiErrorCode", pairs.get(0).tag);
        assertEquals("0", pairs.get(0).value);
        assertEquals("3", pairs.get(1).value);
        assertEquals("", pairs.get(2).value);
    }
}
