/*
 * Drives the gallery picker's dash-cam tile under Robolectric while the phone is on another Wi-Fi
 * network, setting WifiManager and ConnectivityManager state through shadows. The wifi helper sets
 * the connection info the app reads, and tapDashCam stores the camera SSID preference and opens
 * the gallery until the tile can be clicked. Each test then follows one branch. With a saved
 * configuration for that SSID, the connect dialog appears and the camera screen opens after a
 * connectivity broadcast. With no saved configuration, a plain alert with the select-camera error
 * appears instead.
 */
package com.alrivel.doweing.f.gallery;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.camera.CameraLiveFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.widget.WifiConnectDialog;
import com.zenlavik.nv.camera.R;

import app.device.net.WifiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The picker's dash-cam tile away from the camera's Wi-Fi: a saved camera network is joined behind
 * the connect dialog, and the camera screen opens once the phone is on it; an unsaved one sends
 * the user to the Wi-Fi settings instead.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectFragmentTest {

    /**
     * Builds the connection info the app sees. The SSID is wrapped in double quotes, as WifiInfo
     * reports it, and COMPLETED supplicant state marks the association as finished. Calling it
     * again replaces the earlier info, which is how the first test moves the phone from HomeNet to
     * CAM-1.
     */
    private static WifiManager wifi(SocialHost host, String ssid) {
        WifiManager manager = WifiHelper.getInstance(host.activity).getWifiManager();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(manager).setConnectionInfo(info);
        return manager;
    }

    private static void tapDashCam(SocialHost host) throws Exception {
        // The preference names CAM-1 as the camera network, so it must match the quoted SSID of
        // the saved configuration and the SSID set later by wifi.
        PreferenceStore.setStringPref("DEFAULT_CAM_SSID", "CAM-1");
        GalleryFragment.start(host.caller, 1, 0x12, GalleryFragment.LayoutType.GRID);
        idleUntil(() -> host.activity.findViewById(R.id.rv_gallery) != null);
        RecyclerView list = host.activity.findViewById(R.id.rv_gallery);
        // Waits until position 1, the tile clicked below, has a bound view holder and the gallery
        // has loaded; clicking earlier would find no holder and throw.
        idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null && GalleryFragmentTest.loaded());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.main_layout).performClick();
    }

    @Test
    public void savedCameraNetworkIsJoinedThenTheCameraOpens() throws Exception {
        SocialHost host = new SocialHost();
        WifiManager manager = wifi(host, "HomeNet");
        WifiConfiguration camera = new WifiConfiguration();
        camera.SSID = "\"CAM-1\"";
        // addNetwork on the shadow manager returns the id that the later wait compares with
        // getNetworkId.
        int cameraId = manager.addNetwork(camera);

        tapDashCam(host);
        // The connect dialog must be the latest dialog and showing before the join is checked.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WifiConnectDialog);
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing());
        // the app asks the phone to join the saved camera network
        idleUntil(() -> manager.getConnectionInfo().getNetworkId() == cameraId);

        // the phone reports the camera's network
        wifi(host, "CAM-1");
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing first leaves one connected Wi-Fi network as the only network the app can find
        // when it handles the broadcast.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity change is delivered by this broadcast, and after it the wait expects
        // the camera screen to be open.
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> FragmentNavigator.getInstance().findFragment(CameraLiveFragment.class) != null);

        CameraLiveFragment live = (CameraLiveFragment) FragmentNavigator.getInstance().findFragment(CameraLiveFragment.class);
        // The camera screen is tied back to the gallery as its target fragment, with request code
        // 4.
        assertSame(GalleryFragment.class, live.getTargetFragment().getClass());
        assertEquals(4, live.getTargetRequestCode());
    }

    @Test
    public void unsavedCameraNetworkSendsToWifiSettings() throws Exception {
        SocialHost host = new SocialHost();
        wifi(host, "HomeNet");
        // Removing every saved configuration leaves none that matches CAM-1, so the join path
        // cannot be taken.
        for (WifiConfiguration saved : WifiHelper.getInstance(host.activity).getConfiguredNetworks())
            WifiHelper.getInstance(host.activity).getWifiManager().removeNetwork(saved.networkId);

        tapDashCam(host);
        // The second clause keeps the wait from accepting the connect dialog, so it ends only on
        // the error alert.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof WifiConnectDialog));
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.activity.getString(R.string.cardv_select_camera_error),
                ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
    }
}
