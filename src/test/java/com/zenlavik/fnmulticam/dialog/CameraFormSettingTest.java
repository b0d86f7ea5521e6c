/*
 * Opens SettingDialog forms for camera items, with a CameraSettingTest.Phone as the camera, which
 * records each command as "key=value". An item's summary carries the limits the form enforces, and
 * its hint lists the characters it accepts. OK stays disabled until the text fits those limits.
 * Commands go out asynchronously after OK, so the tests poll the recorded list, and for Wi-Fi they
 * also poll the phone's configured networks through WifiHelper. pick drives the list-style dialogs
 * by row.
 */
package com.zenlavik.fnmulticam.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import app.device.net.WifiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Camera settings typed into a form: the camera's limits gate OK, and OK sends the text to the camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class CameraFormSettingTest {

    @Test
    public void cameraWifiIsCheckedSentAndRememberedByThePhone() throws Exception {
        PageHost host = new PageHost();
        CameraSettingTest.Phone phone = new CameraSettingTest.Phone();
        SettingItem wifi = CameraSettingTest.item("wifi", "");
        // With this summary, "short" (5 characters) is below the 8 that the part after the bar
        // sets for the password, and "long-enough" (11) fits.
        wifi.summary = "1-32|8-63";
        new SettingDialog(host.activity, wifi, phone).show();
        // Lets the dialog build its form before its fields are looked up.
        PageHost.idle();
        View form = PageHost.dialog();
        ((EditText) form.findViewById(IdRes.ed_ssid)).setText("Cam-01");
        ((EditText) form.findViewById(IdRes.ed_password)).setText("short");
        // a password shorter than the camera allows keeps OK off
        assertFalse(CameraSettingTest.okButton(host).isEnabled());
        ((EditText) form.findViewById(IdRes.ed_password)).setText("long-enough");
        assertTrue(CameraSettingTest.okButton(host).isEnabled());
        CameraSettingTest.ok(host);
        PageHost.idleUntil(() -> !phone.sent.isEmpty());
        // The command value is the SSID and the password joined by a bar.
        assertEquals("wifi=Cam-01|long-enough", phone.sent.get(0));
        // the phone keeps the camera's new network, to join it again later
        WifiHelper wifiHelper = WifiHelper.getInstance(host.activity);
        // WifiConfiguration keeps SSIDs in double quotes, hence the quoted comparison.
        PageHost.idleUntil(() -> wifiHelper.getConfiguredNetworks().stream().anyMatch(c -> "\"Cam-01\"".equals(c.SSID)));
        host.close();
    }

    @Test
    public void cameraWifiWithoutPasswordIsSentAndRemembered() throws Exception {
        PageHost host = new PageHost();
        CameraSettingTest.Phone phone = new CameraSettingTest.Phone();
        // no password range: the camera takes an open network
        new SettingDialog(host.activity, CameraSettingTest.item("wifi", ""), phone).show();
        PageHost.idle();
        ((EditText) PageHost.dialog().findViewById(IdRes.ed_ssid)).setText("Cam-02");
        CameraSettingTest.ok(host);
        PageHost.idleUntil(() -> !phone.sent.isEmpty());
        // An empty password still leaves the trailing bar in the value.
        assertEquals("wifi=Cam-02|", phone.sent.get(0));
        WifiHelper wifiHelper = WifiHelper.getInstance(host.activity);
        PageHost.idleUntil(() -> wifiHelper.getConfiguredNetworks().stream().anyMatch(c -> "\"Cam-02\"".equals(c.SSID)));
        host.close();
    }

    @Test
    public void driverIdKeepsAllowedCharactersWithinItsLength() throws Exception {
        PageHost host = new PageHost();
        CameraSettingTest.Phone phone = new CameraSettingTest.Phone();
        SettingItem driver = CameraSettingTest.item("driverid", "");
        // Length range 4-16: "AB12" (4 characters) passes, while the filtered "AB1" (3) does not.
        driver.summary = "4-16";
        // The hint acts as the set of allowed characters, and other characters are filtered out as
        // they are typed.
        driver.hint = "ABC0123456789";
        new SettingDialog(host.activity, driver, phone).show();
        PageHost.idle();
        EditText field = PageHost.dialog().findViewById(IdRes.ed);
        field.setText("AB-1");
        // The hyphen is dropped, which leaves 3 characters, one short of the minimum, so OK stays
        // off.
        assertEquals("AB1", field.getText().toString());
        assertFalse(CameraSettingTest.okButton(host).isEnabled());
        field.setText("AB12");
        assertTrue(CameraSettingTest.okButton(host).isEnabled());
        CameraSettingTest.ok(host);
        PageHost.idleUntil(() -> !phone.sent.isEmpty());
        // Comparing the whole list also checks that exactly one command was sent.
        assertEquals("[driverid=AB12]", phone.sent.toString());
        host.close();
    }

    @Test
    public void p2pOffIsSentAndOnAsksHowToConnect() throws Exception {
        PageHost host = new PageHost();
        CameraSettingTest.Phone phone = new CameraSettingTest.Phone();
        // With the options "on;off;", row 0 is on and row 1 is off, as the sent "p2p_enable=off"
        // after picking row 1 shows.
        SettingItem p2p = new SettingItem(SettingItem.SettingType.TYPE_CAMERA, "p2p_enable", "on", "on;off;",
                SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true);
        pick(host, p2p, phone, 1);
        // The off command is sent, and the dialog then shows the change-to-Wi-Fi message.
        PageHost.idleUntil(() -> PageHost.dialog() != null && PageHost.texts(PageHost.dialog()).contains(host.activity.getString(StringRes.fn_msg_change_to_wifi)));
        assertEquals("[p2p_enable=off]", phone.sent.toString());

        // turning it on first asks whether the camera joins a Wi-Fi network or the phone's hotspot
        p2p.value = "off";
        pick(host, p2p, phone, 0);
        PageHost.idleUntil(() -> PageHost.dialog() != null && PageHost.texts(PageHost.dialog()).contains(host.activity.getString(StringRes.fn_item_mobile_hotspot)));
        // The connection-choice dialog keeps OK disabled until a choice is made, so no second
        // command goes out.
        assertFalse(CameraSettingTest.okButton(host).isEnabled());
        assertEquals(1, phone.sent.size());
        host.close();
    }

    /**
     * The frame lays out the list so that getChildAt(row) returns a real row view, before the
     * click and OK.
     */
    private static void pick(PageHost host, SettingItem item, CameraSettingTest.Phone phone, int row) {
        new SettingDialog(host.activity, item, phone).show();
        PageHost.frame();
        ListView list = PageHost.list(PageHost.dialog(), "");
        list.performItemClick(list.getChildAt(row), row, 0);
        CameraSettingTest.ok(host);
    }
}
