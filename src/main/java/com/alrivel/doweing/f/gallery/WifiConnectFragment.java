/*
 * Fragment with protected helpers for reaching the live camera over Wi‑Fi. connectDefaultCamera
 * reads the stored camera SSID and opens the live camera directly if the device is already
 * associated with it. Otherwise it shows a progress dialog and runs a background task. The task
 * turns Wi‑Fi on if needed and joins the matching saved network. If none matches, the dialog is
 * dismissed and an alert offers the system Wi‑Fi settings. progressDialog is shared between this
 * flow and onRemoteImportFinished, which closes it.
 */
package com.alrivel.doweing.f.gallery;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.device.net.WifiHelper;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.camera.CameraLiveFragment;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.WifiConnectDialog;

import java.util.concurrent.Executors;

public class WifiConnectFragment extends BaseFragment {
    private WifiHelper wifiHelper;
    /**
     * Only one connect dialog is tracked; showProgress replaces it, and the failure path and
     * onRemoteImportFinished dismiss it.
     */
    private WifiConnectDialog progressDialog;

    /**
     * Dismisses any dialog still showing first so dialogs don't stack. The runnable handed to the
     * dialog opens the live camera, and the Cancel button is given no listener of its own.
     */
    private void showProgress(String ssid) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = new WifiConnectDialog(requireContext(), ssid, new Runnable() {
            @Override
            public void run() {
                CameraLiveFragment.showAsTarget(WifiConnectFragment.this, 4);
            }
        });
        progressDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                getString(R.string.confirm_cancel),
                (DialogInterface.OnClickListener) null);

        progressDialog.show();
    }

    @SuppressLint("StaticFieldLeak")
    private void connectToCamera(@NonNull final String ssid) {
        // The dialog appears on the main thread before the task starts; the SSID reaches the task
        // as its single parameter.
        showProgress(ssid);

        AsyncTask<String, Void, Boolean> job = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                final String ssid = strings[0];

                // When Wi‑Fi is off, it is switched on and the task waits a fixed second before
                // listing networks; an interrupt is only logged.
                if (!wifiHelper.isWifiEnabled()) {
                    wifiHelper.setWifiEnabled(true);
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignored) {
                        ignored.printStackTrace();
                    }
                }
                // Saved configurations hold the SSID wrapped in double quotes, so the plain name
                // is quoted before comparing. The first match is joined, and true means the
                // connect request was issued, not that association finished.
                for (WifiConfiguration config : wifiHelper.getConfiguredNetworks()) {
                    if (config.SSID.equals("\"" + ssid + "\"")) {
                        wifiHelper.connectToNetwork(config.networkId);
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean connected) {
                // The fragment may have been detached while the task ran, and requireContext would
                // then throw, so nothing is shown.
                if (!isAdded()) {
                    return;
                }

                // On success nothing happens here; the progress dialog stays open until something
                // else, such as onRemoteImportFinished, closes it.
                if (!connected) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    AlertDialog diag = new AlertDialog.Builder(requireContext())
                            .setTitle(R.string.alert_reminder_title)
                            .setMessage(R.string.cardv_select_camera_error)
                            .setPositiveButton(R.string.cardv_wifi_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                                }
                            })
                            .setNegativeButton(R.string.confirm_cancel, null)
                            .create();
                    diag.show();
                }
            }
        };
        // A new cached thread pool is created on each call instead of AsyncTask's default serial
        // executor.
        job.executeOnExecutor(Executors.newCachedThreadPool(), ssid);
    }

    /**
     * Returns the helper's SSID when the supplicant state is COMPLETED, otherwise null.
     */
    @Nullable
    private String getConnectedSsid() {
        WifiInfo info = wifiHelper.getWifiManager().getConnectionInfo();
        // Counts as connected only once the supplicant reports COMPLETED; while scanning or
        // authenticating, this returns null.
        if (info.getSupplicantState() == SupplicantState.COMPLETED) {
            return wifiHelper.getSsid();
        }
        return null;
    }

    /**
     * Get default camera's SSID.
     * @return The default camera's SSID, or null if none is stored.
     */
    protected String getDefaultSsid() {
        return PreferenceStore.getStringPref("DEFAULT_CAM_SSID", null);
    }

    protected void connectDefaultCamera() {
        // Reads the same preference key as getDefaultSsid. With no stored SSID, nothing happens. A
        // null from getConnectedSsid never equals the stored name, so it leads to a connect
        // attempt.
        String ssid = PreferenceStore.getStringPref("DEFAULT_CAM_SSID", null);
        if (ssid != null) {
            if (ssid.equals(getConnectedSsid())) {
                // Already connected to the AP, go to the camera.
                CameraLiveFragment.showAsTarget(this, 4);
            } else {
                // Need to connect first before doing anything.
                connectToCamera(ssid);
            }
        }
    }

    /**
     * Called when the camera screen opened for an import returns; the connect dialog, if still
     * showing, is closed.
     */
    protected void onRemoteImportFinished() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here so wifiHelper exists before any connect or SSID check runs.
        wifiHelper = WifiHelper.getInstance(requireContext());
    }

    protected void showWifiUnreachableDialog() {
        FNAlertDialog dialog = new FNAlertDialog(requireContext());
        dialog.setTitleText(getString(R.string.alert_reminder_title));
        dialog.setContentText(getString(R.string.cardv_camera_network_unreachable));
        // Back and outside touches don't close it, so the user must pick Cancel or the Wi‑Fi
        // settings button, which dismisses the dialog before opening settings.
        dialog.setCancelable(false);
        dialog.setCancelText(getString(R.string.confirm_cancel));
        dialog.setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(FNAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
            }
        });
        dialog.setConfirmText(getString(R.string.cardv_wifi_settings));
        dialog.setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(FNAlertDialog sDialog) {
                sDialog.dismiss();
                Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                requireContext().startActivity(i);
            }
        });
        dialog.show();
    }
}
