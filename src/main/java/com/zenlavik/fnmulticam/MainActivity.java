/*
 * Single activity that hosts the fragment-based camera screens. onCreate scales the layout from a
 * 1080x1920 design, wires the action bar into FragmentNavigator, refreshes the local camera,
 * registers the scanner receiver and shows the launch fragment. Back presses and permission
 * results go to FragmentNavigator first. The static callback lets a host add views to a top layout
 * once it is ready. onDestroy unregisters scanning and stops capture on every listed camera, each
 * on its own thread.
 */
package com.zenlavik.fnmulticam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.zenlavik.nv.camera.R;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.LaunchFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import java.util.Iterator;

import app.device.net.ViewScaler;
import app.transfer.RemoteDiscovery;

public class MainActivity extends FragmentActivity {
    /**
     * Camera to reconnect to when an activity started with request code 0 or 2 returns.
     */
    public CameraDevice project = null;
    public static MainActivity instance;

    /**
     * Read only in onCreate, so it must be set before the activity is created to take effect.
     */
    public static MainActivity.Callback callback;

    public static void setCallback(MainActivity.Callback callback) {
        MainActivity.callback = callback;
    }

    synchronized public void refresh() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2:
            // Request codes 0 and 2 both reconnect to project if one is set, whatever resultCode
            // is.
            case 0:
                if (project != null)
                    ConnectionDialog.startConnect(this, project);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // FragmentNavigator handles back first; the default handling runs only when it returns
        // false.
        if (FragmentNavigator.handleBack()) return;

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // instance points at the most recently created activity and is not cleared in onDestroy.
        instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mc_layout_main);

        ViewScaler viewScaler = new ViewScaler(this, 1080, 1920, 0);
        viewScaler.scaleViewTree(findViewById(R.id.layout_main));

        // Create global action bar.
        FNActionBar actionBar = (FNActionBar) findViewById(R.id.actionbar);
        actionBar.setMainLayout(findViewById(R.id.fl_main));
        FragmentNavigator.init(this, actionBar);

        CameraDevice.refreshLocalCamera();
        CameraScanner.getInstance().registerReceiver();
        refresh();
        LiveFragment.pendingAutoConnect = true;
        LaunchFragment.show(true);

        // The top layout is made visible only when a callback is present, just before it is handed
        // to the callback.
        if (callback != null) {
            FrameLayout layout = (FrameLayout) findViewById(R.id.rl_top_layout);
            layout.setVisibility(View.VISIBLE);
            callback.onLayoutReady(this, layout);
        }
    }

    @Override
    protected void onDestroy() {
        CameraScanner.getInstance().unregisterReceiver();
        RemoteDiscovery.getInstance(this).onIdle();

        // Each stopCapture(false) runs on a new thread, so onDestroy does not wait for any camera
        // to stop.
        Iterator<CameraDevice> i = CameraDevice.copyCameraList().iterator();
        while (i.hasNext()) {
            final CameraDevice camera = i.next();
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    camera.stopCapture(false);
                }
            })).start();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The screen stays on only while the activity is in the foreground: onResume sets the flag
        // and onPause clears it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        FragmentNavigator.broadcastPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Do nothing here to ignore Android state management.
    }

    /**
     * Implemented by a host that adds its own views; onLayoutReady receives the top FrameLayout
     * after it has been made visible.
     */
    public interface Callback {
        void onLayoutReady(Activity activity, FrameLayout layout);
    }
}
