/*
 * Shows WifiConnectDialog with a target SSID and a Runnable that counts entries, then fakes two
 * Wi-Fi connections through Robolectric shadows: one to another network, then one to the target.
 * connectTo sets the reported SSID and a connected Wi-Fi network, broadcasts the connectivity
 * change and runs the main looper, so the dialog has reacted before the assertions run.
 */
package com.alrivel.doweing.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.view.ContextThemeWrapper;

import com.zenlavik.nv.camera.R;

import app.device.net.WifiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The launcher's camera connect dialog closes and enters the camera home only once the phone
 * reports Wi-Fi connected to the camera's own SSID.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectDialogTest {

    private void connectTo(Application app, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Android reports a readable SSID wrapped in double quotes, while the dialog is given the
        // bare name, so the match has to work across the quotes.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        // The dialog reads the SSID through the process-wide WifiHelper, which keeps the WifiManager of
        // the application it was first created with.
        shadowOf(WifiHelper.getInstance(app).getWifiManager()).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Clearing first leaves one network in the list on the second call, so only the latest
        // connection is reported.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void entersOnlyOnTheCameraSsid() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous Runnable raise a counter that the test reads.
        final int[] entered = {0};
        WifiConnectDialog dialog = new WifiConnectDialog(new ContextThemeWrapper(app, R.style.AppTheme), "CAM-1",
                new Runnable() {
                    @Override
                    public void run() {
                        entered[0]++;
                    }
                });
        dialog.show();

        connectTo(app, "HomeNet");
        assertTrue(dialog.isShowing());
        assertEquals(0, entered[0]);

        connectTo(app, "CAM-1");
        assertFalse(dialog.isShowing());
        // The Runnable ran exactly once: the HomeNet broadcast did not trigger it and the matching
        // network did.
        assertEquals(1, entered[0]);
    }
}
