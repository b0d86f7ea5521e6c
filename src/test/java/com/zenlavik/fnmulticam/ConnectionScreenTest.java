package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera2.PhoneCamera;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionGroupLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The connection page lists the connected cameras and puts the picked ones into the live view group. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ConnectionScreenTest {

    @Test
    public void pickedConnectedCameraJoinsTheGroup() throws Exception {
        PageHost host = new PageHost();
        PhoneCamera phone = new PhoneCamera("Phone camera");
        phone.isSelected = true;
        CameraDevice.register(phone, false);

        ConnectionFragment.show(true);
        PageHost.frame();
        final ConnectionFragment page = host.top(ConnectionFragment.class);
        assertNotNull(page);
        ConnectionGroupLayout group = page.getView().findViewById(IdRes.group_layout);
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return PageHost.texts(page.getView()).contains("Phone camera");
        });
        assertTrue(group.getCameraList().contains(phone));
        CameraDevice.unregister(phone, false);
        host.close();
    }
}
