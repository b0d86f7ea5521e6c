/*
 * Shows a dialog the user cannot cancel, with a spinner and a status line, while the device joins
 * the Wi-Fi network named ssid. show() displays SCANNING and registers a receiver for
 * supplicant-state and connectivity broadcasts. The receiver passes each change to updateState.
 * When a connected Wi-Fi network reports a matching SSID, the dialog dismisses and runs
 * onConnected. dismiss() unregisters the receiver, and receiverRegistered tracks this between the
 * two calls.
 */
package com.alrivel.doweing.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.device.net.WifiHelper;

public class WifiConnectDialog extends AlertDialog {
    /**
     * Used as the dialog title and compared by exact equals with the SSID from WifiHelper.
     */
    private final String ssid;
    private final Runnable onConnected;
    private ConnectivityManager connectivityManager;
    private WifiHelper wifiHelper;
    private ResponsiveScaler scaler;
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Stops dismiss() from unregistering a receiver that was never registered, for example when it
     * runs before show() or runs twice, because Android throws IllegalArgumentException in that
     * case.
     */
    private boolean receiverRegistered;

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                // Wi-Fi supplicant state change broadcast
                SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // COMPLETED is skipped here because only the connectivity broadcast decides
                // success, as it is the one that can check the SSID. Every other supplicant state
                // only updates the text.
                if (supplicantState != SupplicantState.COMPLETED) {
                    updateState(supplicantState, null);
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Android connectivity change broadcast
                String connectedSsid = getConnectedSsid();
                // A null result means no Wi-Fi network is connected yet, so the status stays
                // unchanged.
                if (connectedSsid != null) {
                    updateState(SupplicantState.COMPLETED, connectedSsid);
                }
            }
        }
    };

    public WifiConnectDialog(Context context, String ssid, Runnable onConnected) {
        super(context);
        this.ssid = ssid;
        this.onConnected = onConnected;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiHelper = WifiHelper.getInstance(context);
        scaler = new ResponsiveScaler(context, 1080, 1920, 0);

        setTitle(ssid);

        {
            // Build the progress/status view shown in the dialog.
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);

            progressBar = new ProgressBar(context);
            layout.addView(progressBar);

            statusText = new TextView(context);
            statusText.setTextColor(Color.BLACK);
            layout.addView(statusText);

            scaler.scaleTree(layout);
            // The custom view gets 50 px of spacing above it and none on the other sides.
            setView(layout, 0, 50, 0, 0);
        }

        // Force users to wait until Wi-Fi connect completion.
        setCancelable(false);
    }

    /**
     * A non-null connectedSsid means Wi-Fi is connected, and the SSID then decides success or
     * failure. A null value only reflects the supplicant progress.
     */
    private void updateState(SupplicantState supplicantState, String connectedSsid) {
        if (connectedSsid != null) {
            // Connected state
            if (ssid.equals(connectedSsid)) {
                // The Wi-Fi SSID is equal to the specified one. Dismiss.
                dismiss();
                if (onConnected != null) {
                    onConnected.run();
                }
            } else {
                // The Wi-Fi SSID is not equal to the specified one. Update the status view.
                progressBar.setVisibility(View.GONE);
                statusText.setText(NetworkInfo.DetailedState.FAILED.toString());
            }
        } else {
            // Update the status view.
            statusText.setText(WifiInfo.getDetailedStateOf(supplicantState).toString());
        }
    }

    /**
     * Returns the SSID from WifiHelper as soon as any network is a connected Wi-Fi network. It
     * returns null when there is no ConnectivityManager or no such network.
     */
    private String getConnectedSsid() {
        if (connectivityManager == null) {
            return null;
        }

        Network[] networks = connectivityManager.getAllNetworks();
        if (networks == null) {
            return null;
        }

        for (Network network : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.isConnected()
                    && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // There are Wi-Fi connected, return the SSID.
                return wifiHelper.getSsid();
            }
        }

        return null;
    }

    @Override
    public void dismiss() {
        // The receiver is registered in show(), so it is only unregistered while registered.
        if (receiverRegistered) {
            // The flag is cleared before unregistering, so a repeated dismiss() skips
            // unregisterReceiver.
            receiverRegistered = false;
            getContext().unregisterReceiver(networkReceiver);
        }
        super.dismiss();
    }

    @Override
    public void show() {
        // Update the status view.
        statusText.setText(NetworkInfo.DetailedState.SCANNING.toString());

        // Show the dialog.
        super.show();

        // Register Wi-Fi connect completion receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registration happens after super.show(), so any match found by the receiver dismisses a
        // dialog that is already on screen.
        getContext().registerReceiver(networkReceiver, intentFilter);
        receiverRegistered = true;
    }
}
