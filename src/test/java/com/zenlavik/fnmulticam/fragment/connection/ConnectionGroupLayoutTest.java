/*
 * Checks ConnectionGroupLayout's ordering: three phone cameras added one after another must come
 * back from getCameraList in the same order, one entry each. A PageHost supplies the activity the
 * layout is built on and is closed at the end.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import static org.junit.Assert.assertEquals;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera2.PhoneCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The live view group lays its cameras out in the order they were added, one slot each. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ConnectionGroupLayoutTest {

    @Test
    public void threeCamerasTakeThreeSlots() {
        PageHost host = new PageHost();
        // Built directly on the host's activity with no fragment around it, so only the layout's
        // own camera list is under test.
        ConnectionGroupLayout group = new ConnectionGroupLayout(host.activity);
        CameraDevice a = new PhoneCamera("A"), b = new PhoneCamera("B"), c = new PhoneCamera("C");
        group.addCamera(a, ColorRes.mc_connection_default_preview_bg);
        group.addCamera(b, ColorRes.mc_connection_default_preview_bg);
        group.addCamera(c, ColorRes.mc_connection_default_preview_bg);
        assertEquals(Arrays.asList(a, b, c), group.getCameraList());
        host.close();
    }
}
