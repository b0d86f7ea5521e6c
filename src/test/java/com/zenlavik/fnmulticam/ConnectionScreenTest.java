package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera2.PhoneCamera;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionGroupLayout;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.widget.FNSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import hosts.camera.BehindGate;

/**
 * The connection page lists the connected cameras and puts the picked ones into the live view
 * group; a row's switch takes a camera out and back in; a remembered camera that is not found
 * can be deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ConnectionScreenTest {

    private static ConnectionFragment open(PageHost host, final String shows) throws Exception {
        // the page reads the remembered cameras when it starts the scanner, that is when no one
        // else listens; a camera home started by an earlier test looks for a camera for a second
        CameraHomeTest.lookupsOver();
        // nor is the phone on a camera's Wi-Fi, which earlier classes leave in WifiHelper's manager
        BehindGate.release();
        ConnectionFragment.show(true);
        PageHost.frame();
        final ConnectionFragment page = host.top(ConnectionFragment.class);
        assertNotNull(page);
        PageHost.idleUntil(() -> {
            PageHost.frame();
            return PageHost.texts(page.getView()).contains(shows);
        });
        return page;
    }

    /** The row of the camera list that shows text. */
    private static View row(View page, String text) {
        ListView list = PageHost.list(page, text);
        for (int i = 0; i < list.getChildCount(); i++)
            if (PageHost.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the switch and lets its thumb slide to the other end. */
    private static void flip(FNSwitch sw) {
        PageHost.touch(sw);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void switchTakesACameraOutOfTheGroupAndBack() throws Exception {
        PageHost host = new PageHost();
        PhoneCamera phone = new PhoneCamera("Phone camera");
        phone.isSelected = true;
        CameraDevice.register(phone, false);
        ConnectionFragment page = open(host, "Phone camera");
        ConnectionGroupLayout group = page.getView().findViewById(IdRes.group_layout);
        assertTrue(group.getCameraList().contains(phone));

        FNSwitch sw = row(page.getView(), "Phone camera").findViewById(IdRes.sw);
        assertTrue(sw.isChecked());
        flip(sw);
        assertFalse(sw.isChecked());
        assertFalse(phone.isSelected);
        assertFalse(group.getCameraList().contains(phone));
        flip(sw);
        assertTrue(sw.isChecked());
        assertTrue(phone.isSelected);
        assertTrue(group.getCameraList().contains(phone));
        CameraDevice.unregister(phone, false);
        host.close();
    }

    @Test
    public void rememberedCameraNotFoundIsDeleted() throws Exception {
        PageHost host = new PageHost();
        PreferenceHelper.putString2("cameraInfoCache", "CAM-7,00:11:22:33:44:77,CAM-7;");
        ConnectionFragment page = open(host, "CAM-7");

        PageHost.touch(row(page.getView(), "CAM-7").findViewById(IdRes.img_delete));
        PageHost.frame();
        assertFalse(PageHost.texts(page.getView()).contains("CAM-7"));
        assertFalse(PreferenceHelper.getString("cameraInfoCache", "").contains("CAM-7"));
        host.close();
    }
}
