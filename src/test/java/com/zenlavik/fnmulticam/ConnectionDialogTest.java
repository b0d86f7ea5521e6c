/*
 * Runs ConnectionDialog on a PhoneCamera inside a bare PageHost and waits until the camera
 * appears, selected, in CameraDevice's shared list with no dialog left on screen. The camera is
 * unregistered at the end because that list outlives the test.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera2.PhoneCamera;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Connecting a picked camera: the progress dialog connects it, lists its files, selects and registers it, then closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ConnectionDialogTest {

    @Test
    public void pickedCameraIsConnectedAndRegistered() throws Exception {
        PageHost host = new PageHost();
        final PhoneCamera phone = new PhoneCamera("Phone camera");
        // Starting from a list without the camera shows that it is the dialog that registers it.
        assertFalse(CameraDevice.copyCameraList().contains(phone));

        ConnectionDialog.startConnect(host.activity, phone);
        assertTrue("the connecting dialog shows", MessageDialog.hasShowingDialog());
        // The connection finishes off the main thread, so the test polls until it sees both the
        // list entry and the closed dialog.
        PageHost.idleUntil(() -> CameraDevice.copyCameraList().contains(phone) && !MessageDialog.hasShowingDialog());
        assertTrue(phone.isSelected);
        CameraDevice.unregister(phone, false);
        host.close();
    }
}
