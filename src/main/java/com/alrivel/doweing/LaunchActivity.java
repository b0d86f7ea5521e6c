/*
 * Shows a logo splash, asks for a fixed set of runtime permissions, then offers four entry points:
 * system Wi-Fi settings, a camera entry that joins a stored network before opening the
 * multi-camera activity, choosing that stored network, and opening MainActivity. The stored SSID
 * lives in PreferenceStore under "DEFAULT_CAM_SSID". onActivityResult writes it after the user
 * returns from Wi-Fi settings, and the click handler and refreshSsidViews read it. onResume
 * refreshes the SSID labels and registers wifiReceiver, and onPause unregisters it, so broadcasts
 * are handled only while this screen is in front. connectToCamera looks up the network on a
 * background thread and may leave a network id in pendingNetworkId, which the receiver connects
 * once Wi-Fi reports enabled.
 */
package com.alrivel.doweing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.util.TouchDirectionTracker;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.WifiConnectDialog;
import app.device.net.WifiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class LaunchActivity extends Activity {

    private WifiHelper wifiHelper;
    private ConnectivityManager connectivityManager;
    /**
     * Built in onCreate with the 1080 and 1920 arguments and reused by startMultiCamHome to scale
     * views added to another activity's container.
     */
    private ResponsiveScaler screenScaler;

    private RelativeLayout wifiSelectLayout;
    private RelativeLayout cardvLayout;
    private RelativeLayout logoLayout;
    private LinearLayout defaultCamLayout;
    private LinearLayout socialLayout;

    private TextView currentSsidText;
    private TextView defaultSsidText;
    private ImageView logoImage;

    /**
     * Set by refreshSsidViews to whether getConnectedSsid returned non-null; the receiver compares
     * it with fresh state to skip refreshes that would change nothing.
     */
    private boolean wifiConnected = false;
    /**
     * -1 means nothing is pending. The connectToCamera task sets it when Wi-Fi is still off after
     * enabling, and the receiver connects and resets it on WIFI_STATE_ENABLED.
     */
    private int pendingNetworkId = -1;
    /**
     * Only the latest dialog is kept; showConnectDialog dismisses a visible one before creating
     * another, and a failed lookup dismisses it.
     */
    private WifiConnectDialog connectDialog;
    /**
     * The first back press sets this, and a delayed task clears it after 2000 ms.
     */
    private boolean backPressedOnce = false;
    /**
     * Only the first openMainActivity call forwards the launch intent's extras; after it, this is
     * false.
     */
    private boolean firstLaunch = true;

    /**
     * One listener is shared by the four layouts wired in onCreate and branches on the clicked
     * view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_wifi_select:
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    break;

                // With a stored SSID equal to the current one, multi-cam opens at once; with a
                // different one it connects first, e.g. stored "CamA" while on "Home" calls
                // connectToCamera("CamA"). With none stored, Wi-Fi settings open under request
                // code 2, so onActivityResult saves the SSID and then opens multi-cam.
                case R.id.rl_cardv:
                    String ssid = PreferenceStore.getStringPref("DEFAULT_CAM_SSID", null);
                    if (ssid != null) {
                        if (ssid.equals(getConnectedSsid()))
                            startMultiCamHome();
                        else
                            connectToCamera(ssid);
                    } else
                        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 2);
                    break;

                case R.id.ll_default_cam:
                    // Request code 1 makes onActivityResult save the connected SSID as the default
                    // without opening multi-cam.
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1);
                    break;

                case R.id.ll_social:
                    openMainActivity();
                    break;
            }
        }
    };

    /**
     * Decides whether a broadcast warrants refreshSsidViews; most broadcasts return early.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ssid;

            String action = intent.getAction();
            if (action == null)
                return;

            switch (action) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    // When Wi-Fi turns on, a pending network from connectToCamera is connected
                    // here, and the method returns without refreshing the labels.
                    if (state == WifiManager.WIFI_STATE_ENABLED) {
                        if (pendingNetworkId != -1) {
                            wifiHelper.connectToNetwork(pendingNetworkId);
                            pendingNetworkId = -1;
                        }
                        return;
                    }

                    // Other Wi-Fi states (disabling, disabled, unknown) refresh only if the labels
                    // still show a connection.
                    if (!wifiConnected)
                        return;
                    break;

                case ConnectivityManager.CONNECTIVITY_ACTION:
                    ssid = getConnectedSsid();
                    // A refresh happens only when the connected state differs from wifiConnected.
                    // For example, wifiConnected true with ssid null refreshes. A switch from one
                    // SSID to another returns here because both values are non-null.
                    if ((wifiConnected == true && ssid != null) || (wifiConnected == false && ssid == null))
                        return;
                    break;

                default:
                    return;
            }

            refreshSsidViews();
        }

    };

    private void startMultiCamHome() {
        // The callback is registered before the multi-cam activity starts, so it is in place when
        // that activity reports its layout ready. It adds a draggable home button at the bottom
        // end of that activity's container, and tapping the button finishes that activity.
        com.zenlavik.fnmulticam.MainActivity.setCallback(new com.zenlavik.fnmulticam.MainActivity.Callback() {
            @Override
            public void onLayoutReady(final Activity activity, FrameLayout mainContainer) {
                // A drag moves the layout and a tap clicks it: ACTION_DOWN stores the offset from
                // the raw touch point, ACTION_MOVE translates only after the tracker reports
                // movement, and ACTION_UP without movement calls performClick.
                LinearLayout layout = new LinearLayout(activity) {
                    private float downX, downY;
                    private TouchDirectionTracker tracker;

                    @Override
                    public boolean onTouchEvent(MotionEvent event) {
                        float x = event.getRawX();
                        float y = event.getRawY();

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // A new tracker for each gesture resets the movement state. MOVE
                                // and UP use the tracker created on DOWN.
                                tracker = new TouchDirectionTracker(getContext());
                                tracker.onTouchEvent(event);
                                // Subtracting the current translation stops the view from jumping
                                // when a drag starts. If it is already at translationX 30 and the
                                // press lands at raw x 600, downX is 570, so a move to 610 gives
                                // translationX 40.
                                downX = x - getTranslationX();
                                downY = y - getTranslationY();
                                break;

                            case MotionEvent.ACTION_MOVE:
                                tracker.onTouchEvent(event);
                                if (tracker.hasMoved()) {
                                    setTranslationX(x - downX);
                                    setTranslationY(y - downY);
                                }
                                break;

                            case MotionEvent.ACTION_UP:
                                if (!tracker.hasMoved())
                                    performClick();
                                break;
                        }
                        // Returning true for every action keeps the rest of the gesture going to
                        // this layout.
                        return true;
                    }

                    @Override
                    public boolean performClick() {
                        return super.performClick();
                    }
                };
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER_HORIZONTAL);

                ImageView image = new ImageView(activity);
                image.setImageResource(R.drawable.px1_home);
                // These sizes, the 40.32 px text and the 45 and 90 margins are raw pixel values
                // set before scaleTree runs on the whole container.
                layout.addView(image, new LinearLayout.LayoutParams(115, 115));

                TextView title = new TextView(activity);
                title.setTextColor(0xff285b90);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40.32f);
                title.setText(R.string.title_home);
                layout.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                mainContainer.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

                // Margins are set after addView because a newly built view has no layout params
                // until it is added. The cast relies on the FrameLayout params created there.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                params.setMarginEnd(45);
                params.bottomMargin = 90;
                layout.setLayoutParams(params);

                screenScaler.scaleTree(mainContainer);
            }
        });
        startActivity(new Intent(this, com.zenlavik.fnmulticam.MainActivity.class));
    }

    /**
     * Replaces any visible connect dialog. The Runnable given to WifiConnectDialog and the
     * negative button both call startMultiCamHome; the positive button has no listener and only
     * closes the dialog.
     */
    private void showConnectDialog(final String ssid) {
        if (connectDialog != null && connectDialog.isShowing())
            connectDialog.dismiss();

        connectDialog = new WifiConnectDialog(this, ssid, new Runnable() {
            @Override
            public void run() {
                startMultiCamHome();
            }
        });
        connectDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cardv_enter_directly), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startMultiCamHome();
            }
        });
        connectDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm_cancel), (DialogInterface.OnClickListener) null);
        connectDialog.show();
    }

    /**
     * Checks nine permissions in a fixed order and returns those not granted. An empty array means
     * all are granted, which onCreate and onRequestPermissionsResult take as the signal to
     * continue to the splash timer.
     */
    private String[] getMissingPermissions(Context context) {
        List<String> missingList = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            missingList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            missingList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // permissions for connection
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            missingList.add(Manifest.permission.INTERNET);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            missingList.add(Manifest.permission.ACCESS_NETWORK_STATE);

        // permissions for wifi
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
            missingList.add(Manifest.permission.ACCESS_WIFI_STATE);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
            missingList.add(Manifest.permission.CHANGE_WIFI_STATE);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            missingList.add(Manifest.permission.READ_PHONE_STATE);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            missingList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            missingList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        return missingList.toArray(new String[0]);
    }

    private void openMainActivity() {
        // On the first call, extras such as the notification fields that hideSplashDelayed checks
        // are copied into the MainActivity intent. Later calls, such as tapping the social entry,
        // start it without them.
        Intent intent = getIntent();
        Intent launch = new Intent(this, com.alrivel.doweing.MainActivity.class);

        // carry intent to MainActivity on clean launch
        if (firstLaunch && intent != null)
            launch.putExtras(intent);

        firstLaunch = false;
        startActivity(launch);
    }

    @SuppressLint("StaticFieldLeak")
    private void connectToCamera(final String ssid) {
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                String ssid = params[0];

                // If Wi-Fi is off, it is switched on and the task waits 1000 ms before reading
                // configured networks. An interrupted sleep is printed and the lookup goes on.
                if (!wifiHelper.isWifiEnabled()) {
                    wifiHelper.setWifiEnabled(true);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                List<WifiConfiguration> configList = wifiHelper.getConfiguredNetworks();
                for (WifiConfiguration config : configList) {
                    // Configured SSIDs are stored in quotes, so "CamA" matches the entry
                    // "\"CamA\"". If Wi-Fi is still off, the id is parked in pendingNetworkId for
                    // the receiver. The result is true whenever a match exists, even when the
                    // connection is only pending.
                    if (config.SSID.equals("\"" + ssid + "\"")) {
                        if (wifiHelper.isWifiEnabled())
                            wifiHelper.connectToNetwork(config.networkId);
                        else
                            pendingNetworkId = config.networkId;
                        return true;
                    }
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The activity may be gone by the time the lookup ends, so no dialog is built on a
                // destroyed activity. A true result does nothing here, and the connect dialog
                // stays open.
                if (isDestroyed()) return;

                // No configured network matched. The connect dialog is replaced by an alert
                // offering Wi-Fi settings, entering multi-cam anyway, or cancelling.
                if (!success) {
                    if (connectDialog != null && connectDialog.isShowing())
                        connectDialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                    builder.setTitle(ssid);
                    builder.setMessage(R.string.cardv_select_camera_error);
                    builder.setPositiveButton(R.string.cardv_wifi_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    });
                    builder.setNeutralButton(R.string.cardv_enter_directly, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startMultiCamHome();
                        }
                    });
                    builder.setNegativeButton(R.string.confirm_cancel, null);
                    builder.show();
                }
            }
        };

        showConnectDialog(ssid);
        task.executeOnExecutor(Executors.newCachedThreadPool(), ssid);
    }

    /**
     * Returns wifiHelper.getSsid() as soon as any network is a connected Wi-Fi network. It returns
     * null when the manager or the network array is null or no Wi-Fi network is connected.
     */
    private String getConnectedSsid() {
        if (connectivityManager == null)
            return null;

        Network[] networks = connectivityManager.getAllNetworks();
        if (networks == null)
            return null;

        for (Network network : networks) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI)
                return wifiHelper.getSsid();
        }
        return null;
    }

    /**
     * Updates wifiConnected along with the labels. The default SSID gets the "correct" color only
     * when it equals the connected SSID; for example, stored "CamA" with no connection gets the
     * invalid color, because equals(null) is false.
     */
    private void refreshSsidViews() {
        String defaultSsid = PreferenceStore.getStringPref("DEFAULT_CAM_SSID", null);
        String connectedSsid = getConnectedSsid();

        wifiConnected = connectedSsid != null;
        if (connectedSsid != null)
            currentSsidText.setText(connectedSsid);
        else
            currentSsidText.setText(R.string.cardv_no_wifi_connection_title);

        if (defaultSsid != null) {
            defaultSsidText.setText(defaultSsid);
            int colorId = (defaultSsid.equals(connectedSsid)) ? R.color.cardv_launch_ssid_correct : R.color.cardv_launch_ssid_invalid;
            defaultSsidText.setTextColor(getResources().getColor(colorId));
        } else {
            defaultSsidText.setText(R.string.cardv_not_set);
            defaultSsidText.setTextColor(getResources().getColor(R.color.cardv_launch_ssid_invalid));
        }
    }

    private void hideSplashDelayed() {
        // The splash is skipped (0 ms delay instead of 1500) and MainActivity opened when the
        // extras carry a "type" of "user.invited" with group and inviter, or "message.created" or
        // "comment.created" with group and user, or when foreground_service is true.
        boolean openMain = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String action = bundle.getString("type");
            openMain = action != null &&
                    (
                            (action.equals("user.invited") && bundle.containsKey("group") && bundle.containsKey("inviter")) ||
                                    (action.equals("message.created") && bundle.containsKey("group") && bundle.containsKey("user")) ||
                                    (action.equals("comment.created") && bundle.containsKey("group") && bundle.containsKey("user"))
                    );

            if (bundle.getBoolean("foreground_service", false))
                openMain = true;
        }

        // The anonymous Runnable can only capture an effectively final variable, so the computed
        // flag is copied.
        final boolean openMainCopy = openMain;
        logoLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed task may run after the activity is destroyed. Otherwise it locks
                // portrait, hides the logo and, if requested, opens MainActivity with the launch
                // extras.
                if (isDestroyed()) return;

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                logoLayout.setVisibility(View.GONE);
                if (openMainCopy)
                    openMainActivity();
            }
        }, openMain ? 0 : 1500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes store the SSID connected on return as the default, and code 2 also
        // opens multi-cam. If the user comes back without Wi-Fi, nothing is stored or opened.
        switch (requestCode) {
            case 1:
            case 2:
                String ssid = getConnectedSsid();
                if (ssid != null) {
                    PreferenceStore.setStringPref("DEFAULT_CAM_SSID", ssid);
                    refreshSsidViews();
                    if (requestCode == 2)
                        startMultiCamHome();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving takes a second press within 2000 ms of the first. The toast explains this, and
        // MyApplication.runDelayed clears the flag afterwards.
        if (backPressedOnce)
            super.onBackPressed();
        else {
            backPressedOnce = true;
            MyApplication.showToast(R.string.msg_back_again, Toast.LENGTH_SHORT);
            MyApplication.runDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Matches the logo drawable to the orientation after a configuration change, as onCreate
        // does at startup.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        logoImage.setImageResource(portrait ? R.drawable.logo : R.drawable.logo_land);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        wifiHelper = WifiHelper.getInstance(this);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        screenScaler = new ResponsiveScaler(this, 1080, 1920, 0);
        screenScaler.scaleTree(findViewById(R.id.activity_launch));

        wifiSelectLayout = (RelativeLayout) findViewById(R.id.rl_wifi_select);
        cardvLayout = (RelativeLayout) findViewById(R.id.rl_cardv);
        logoLayout = (RelativeLayout) findViewById(R.id.rl_logo);
        defaultCamLayout = (LinearLayout) findViewById(R.id.ll_default_cam);
        socialLayout = (LinearLayout) findViewById(R.id.ll_social);
        currentSsidText = (TextView) findViewById(R.id.txt_current_ssid);
        defaultSsidText = (TextView) findViewById(R.id.txt_default_ssid);
        logoImage = (ImageView) findViewById(R.id.img_logo);

        wifiSelectLayout.setOnClickListener(clickListener);
        cardvLayout.setOnClickListener(clickListener);
        defaultCamLayout.setOnClickListener(clickListener);
        socialLayout.setOnClickListener(clickListener);

        // inJustDecodeBounds reads only the image sizes. The same options object is reused, so the
        // second decode overwrites outWidth and outHeight.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(getResources(), R.drawable.logo, options);
        // A square image counts as both portrait and landscape. For example, logo 400x800 and
        // logo_land 400x800 make only the portrait check true, which locks portrait; if both
        // checks are true, the orientation stays unspecified.
        boolean isPortraitResource = options.outHeight >= options.outWidth;
        BitmapFactory.decodeResource(getResources(), R.drawable.logo_land, options);
        boolean isLandscapeResource = options.outHeight <= options.outWidth;

        // lock orientation accordingly if only one resource orientation is provided
        if (isPortraitResource && !isLandscapeResource)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (!isPortraitResource && isLandscapeResource)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        logoImage.setImageResource(portrait ? R.drawable.logo : R.drawable.logo_land);
        logoLayout.setVisibility(View.VISIBLE);

        // The splash timer starts only once every listed permission is granted; otherwise the
        // request result continues the flow in onRequestPermissionsResult.
        String[] missingPerms = getMissingPermissions(this);
        if (missingPerms.length != 0)
            ActivityCompat.requestPermissions(this, missingPerms, 0);
        else
            hideSplashDelayed();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so the receiver is never registered twice.
        unregisterReceiver(wifiReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // grantResults is ignored, and the permissions are checked again. While any is missing, a
        // non-cancelable dialog lets the user ask again or close the activity.
        final String[] missingPerms = getMissingPermissions(this);
        if (missingPerms.length != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_permission_denied);
            builder.setMessage(R.string.dialog_msg_permission_denied);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(LaunchActivity.this, missingPerms, 0);
                }
            });
            builder.setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        } else
            hideSplashDelayed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The labels and wifiConnected are refreshed before registering, so the receiver's
        // comparisons start from the current connection state.
        refreshSsidViews();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, filter);
    }
}
