package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import app.device.net.WifiHelper;
import app.wifi.NetworkManager;

/**
 * Discovery as the camera home screen starts it: the first listener starts the scan rounds, and
 * the camera at the Wi-Fi gateway is reported with its MAC and SSID.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDiscoveryTest {

    @Test
    public void reportsTheCameraAtTheWifiGateway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // NetworkManager.init runs before WifiHelper and RemoteDiscovery are asked for instances.
        NetworkManager.init(app);
        // the discovery singleton reads Wi-Fi through WifiHelper's manager
        WifiManager wifi = WifiHelper.getInstance(app).getWifiManager();
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, little-endian as Android stores it
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Given in lower case; the report must upper-case it.
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        // Android returns SSIDs wrapped in double quotes, and discovery must strip them.
        shadowOf(info).setSSID("\"CAM-1234\"");
        shadowOf(wifi).setConnectionInfo(info);

        final ArrayList<HashMap<String, String>> found = new ArrayList<>();
        DeviceListener listener = new DeviceListener() {
            @Override
            public void onDevicesFound(ArrayList<HashMap<String, String>> devices) {
                // Each report replaces the previous list, so found holds only the latest round.
                found.clear();
                found.addAll(devices);
            }
        };
        RemoteDiscovery discovery = RemoteDiscovery.getInstance(app);
        discovery.addListener(listener);
        // Up to 400 rounds of idling plus a 20 ms sleep, ending at the first non-empty report.
        for (int i = 0; i < 400 && found.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Removed before the asserts so that later rounds cannot change found.
        discovery.removeListener(listener);

        assertEquals(1, found.size());
        HashMap<String, String> camera = found.get(0);
        assertEquals("127.0.0.1", camera.get("IP"));
        assertEquals("AA:BB:CC:DD:EE:FF", camera.get("MAC"));
        assertEquals("CAM-1234", camera.get("SSID"));
        assertNotNull(camera.get("PROTOCOL"));
    }
}
