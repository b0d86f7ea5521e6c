/*
 * Exercises LaunchActivity under Robolectric: the permission request and its retry-or-exit dialog,
 * the dash-cam button that routes by whether the connected SSID matches DEFAULT_CAM_SSID, the
 * Wi-Fi and default-camera buttons, the social button, the double-back exit and the notification
 * launch. Every test initialises PreferenceStore first. Tests that need the activity past its
 * permission request grant the whole set beforehand. connectTo fakes the connected network before
 * the activity reads it. Started activities come off the shadow queue in order, so tests clear the
 * queue wherever an earlier start would mask the one being checked.
 */
package com.alrivel.doweing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alrivel.doweing.widget.WifiConnectDialog;

import app.device.net.WifiHelper;
import com.zenlavik.nv.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.TimeUnit;

/**
 * The launcher: permissions (retry or exit), the dash-cam button's SSID routing and the social
 * button.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * The full set the launcher asks for; the denied test checks that the request has exactly this
     * many entries, so a permission added to the activity must be added here too.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private Application app;

    @Before
    public void setUp() {
        // Runs before each test so that preference reads and writes below go through the current
        // application.
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
    }

    /**
     * Makes ssid the connected Wi-Fi for both WifiManager and ConnectivityManager, which holds a
     * single connected TYPE_WIFI network after clearAllNetworks. WifiInfo reports SSIDs wrapped in
     * double quotes, so CAM-7 is set as "CAM-7" with quotes, and the saved value CAM-7 shows the
     * activity strips them.
     */
    private void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        // the SSID is read through the process-wide WifiHelper, which keeps its first WifiManager
        shadowOf(WifiHelper.getInstance(app).getWifiManager()).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Grants the permissions before building so the activity goes straight past its request; setup
     * runs create through resume.
     */
    private LaunchActivity startGranted() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    @Test
    public void deniedPermissionsOfferRetryOrExit() {
        // Built without grants, so the activity requests every permission as it starts.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        assertEquals(PERMISSIONS.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // The result for request code 0 brings up a dialog that back or an outside tap cannot
        // dismiss. Its positive button asks again, and the idle lets that run before the new
        // request is checked.
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[PERMISSIONS.length]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        // A second result, answered with the negative button this time, finishes the activity.
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[PERMISSIONS.length]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dashCamButtonRoutesBySavedSsid() throws Exception {
        // no saved camera: Wi-Fi settings for result 2, then the connected SSID becomes the default
        LaunchActivity activity = startGranted();
        // With nothing saved, the button opens Wi-Fi settings for result code 2, and that code
        // routes the returning result to the save-and-continue path.
        activity.findViewById(R.id.rl_cardv).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.intent.getAction());
        assertEquals(2, started.requestCode);
        // The network is switched before the result comes back, because the activity reads the
        // connected SSID when the result arrives and saves it.
        connectTo("CAM-7");
        shadowOf(activity).receiveResult(started.intent, 0, null);
        assertEquals("CAM-7", PreferenceStore.getStringPref("DEFAULT_CAM_SSID", null));
        assertEquals(com.zenlavik.fnmulticam.MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // saved camera connected: straight to the camera home
        activity.findViewById(R.id.rl_cardv).performClick();
        // The SSID now matches the saved one, so the click starts the camera home directly without
        // going through settings.
        assertEquals(com.zenlavik.fnmulticam.MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // saved camera but another network: the connect dialog waits for the camera's Wi-Fi
        connectTo("HomeNet");
        // Cleared so that an earlier start cannot be mistaken for one made by this click.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.rl_cardv).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WifiConnectDialog);
        // The dialog starts nothing while it waits for the network.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // the camera's network is not configured on the phone: the connect task says so
        StoreFixture.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof WifiConnectDialog));
        // Once idleUntil has seen the connect dialog replaced, the dialog now on top shows
        // cardv_select_camera_error in the platform message view.
        assertEquals(activity.getString(R.string.cardv_select_camera_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void wifiButtonsOpenSettingsAndDefaultCamOnlySaves() {
        LaunchActivity activity = startGranted();
        activity.findViewById(R.id.rl_wifi_select).performClick();
        // The Wi-Fi button uses a plain start, not a start for result.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.ll_default_cam).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 marks the default-camera path. Its result saves the SSID but, unlike code
        // 2, starts nothing, which the null check after clearing the queue proves.
        assertEquals(1, started.requestCode);
        connectTo("CAM-2");
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).receiveResult(started.intent, 0, null);
        assertEquals("CAM-2", PreferenceStore.getStringPref("DEFAULT_CAM_SSID", null));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void socialButtonCarriesLaunchExtrasOnlyOnce() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Intent launch = new Intent(app, LaunchActivity.class).putExtra("type", "message.created");
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        // The launch intent's type extra is forwarded on the first click only; the second click's
        // intent lacks it, so the extra is consumed once.
        activity.findViewById(R.id.ll_social).performClick();
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("message.created", first.getStringExtra("type"));
        activity.findViewById(R.id.ll_social).performClick();
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("type"));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        LaunchActivity activity = startGranted();
        // The first press only arms the exit. After 2100 ms, past the two-second window, the next
        // press re-arms instead of exiting, and an immediate third press finishes.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationLaunchSkipsTheSplash() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Intent launch = new Intent(app, LaunchActivity.class).putExtra("foreground_service", true);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        // Idling for zero milliseconds runs only the tasks already due, so MainActivity is started
        // without waiting out the splash.
        ShadowLooper.idleMainLooper(0, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
