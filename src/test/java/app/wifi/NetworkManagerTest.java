/*
 * Drives camera control through TransferManager on a Robolectric application and checks that the
 * licence gate blocks every connect attempt. ServerCheck.checkAppAccess reporting false is the
 * precondition for every error code that follows. A refused connect leaves no transport, so later
 * commands fail with -3 instead of returning data.
 */
package app.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.net.ServerCheck;
import app.transfer.TransferManager;

/**
 * Camera control as the app starts it: TransferManager forwards to NetworkManager, whose connect
 * runs behind the licence gate. The manifest's API key does not pass it, so every camera is
 * refused with -2 (not this device) and no transport is taken.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    @Test
    public void connectIsRefusedByTheLicenceGate() {
        Application app = RuntimeEnvironment.getApplication();
        // TransferManager is initialised with the application before any instance is built,
        // matching the app's start order.
        TransferManager.init(app);
        TransferManager camera = new TransferManager();

        // Checked first, because the -2 answers below hold only while this gate stays closed.
        assertFalse(ServerCheck.checkAppAccess());
        assertEquals(-2, camera.upload("CAM-", null, false, -1).get("errorCode"));
        // the manager is idle again: a second attempt is not refused as busy (-13)
        assertEquals(-2, camera.getByNameFlag("ble:00:11:22:33:44:55", false).get("errorCode"));
        // without a transport every command answers -3
        assertEquals(-3, camera.getByName("video_resolution").get("errorCode"));
        assertEquals(-3, camera.getDefaultStatus().get("errorCode"));
        assertFalse(camera.isNameActive("record"));
    }
}
