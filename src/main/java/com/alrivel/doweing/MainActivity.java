/*
 * Hosts the fragment screens in a full-screen portrait window scaled by ResponsiveScaler. onCreate
 * sets up the singleton FragmentNavigator with the action bar, drawer and nav view, then opens
 * TeachFragment while the "teach_page" preference is true (its default), else MainTabFragment for
 * the stored user, or LaunchFragment when there is none. Back presses and permission results go to
 * the navigator. A ConnectionReceiver registered in onCreate and unregistered in onDestroy toggles
 * the action bar's no-network indicator. onDestroy also releases the audio and speech singletons
 * and stops two notification services.
 */
package com.alrivel.doweing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.channel.MainTabFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.LaunchFragment;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.model2.SocialEnvironment;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.RealmObserver;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.tracking.SpeechManager;
import com.alrivel.doweing.notification.AudioGuideNotificationService;
import com.alrivel.doweing.notification.NotificationHelper;
import com.alrivel.doweing.notification.SpeedCamNotificationService;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MainActivity extends androidx.fragment.app.FragmentActivity {

    /**
     * Static, so isForeground can be called without an instance. It is true between onResume and
     * onPause.
     */
    private static boolean resumed = false;
    /**
     * Becomes true only at the end of onCreate, so onDestroy unregisters the connection receiver
     * only after it was registered.
     */
    private boolean created = false;
    private SpeechManager speechManager = SpeechManager.getInstance();
    private AudioPlayer audioPlayer = AudioPlayer.getInstance();
    private SpeedCamManager speedCamManager = SpeedCamManager.getInstance();
    private NotificationHelper notificationManager = NotificationHelper.getInstance();
    private SocialEnvironment session = SocialEnvironment.getInstance();

    private ConnectionReceiver connectionReceiver;

    // 判斷是否點選到 EditText 占據的範圍以外
    private boolean isTouchOutsideEditText(View v, MotionEvent event) {
        // Only a focused EditText counts. A null or other focused view returns false, so
        // dispatchTouchEvent never touches a missing focus. For example, an EditText at (100,200)
        // sized 300x80 treats a touch at raw x 450 as outside.
        if (v instanceof EditText) {
            int[] location = {0, 0};
            v.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];

            return event.getRawX() < left || event.getRawX() > (left+v.getWidth()) ||
                    event.getRawY() < top || event.getRawY() > (top+v.getHeight());
        }
        return false;
    }

    /**
     * Concealed speed cams are cleared when the stored timestamp is 0 or falls on another calendar
     * day, since different days give different yyyyMMdd strings. This method reads the preference
     * but never writes it.
     */
    private void checkDailyConceal() {
        long lastUse = PreferenceStore.getLongPref("conceal_check_in_date", 0);
        long now = System.currentTimeMillis();

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        if (lastUse == 0 || !(format.format(lastUse).equals(format.format(now))) )
            speedCamManager.clearConcealed();
    }

    public static boolean isForeground() {
        return resumed;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 點選到 EditText 以外的範圍時清除 Focus
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                FragmentNavigator.getInstance().dispatchHideKeyboard();
                v.setFocusableInTouchMode(false);
                v.clearFocus();
                v.setFocusableInTouchMode(true);
            }
        }
        // Every event still goes to super, so the touch that clears focus also reaches its target.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // The navigator gets the back press first; the default behaviour runs only when it
        // declines.
        if (FragmentNavigator.getInstance().handleBackPress())
            return;

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ResponsiveScaler screenScaler = new ResponsiveScaler(this, 1080, 1920, 0);
        screenScaler.scaleTree(findViewById(R.id.drawerLayout));

        FNActionBar actionBar = (FNActionBar) findViewById(R.id.actionbar);
        actionBar.setMainLayout(findViewById(R.id.fl_main));

        DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
        View navMenu = findViewById(R.id.nav_view);
        // Stale concealed entries are cleared before the navigator and the first fragment are set
        // up.
        checkDailyConceal();

        FragmentNavigator navigator = FragmentNavigator.getInstance();
        navigator.init(this, actionBar, drawerLayout, navMenu);

        speechManager.init(this);
        notificationManager.initialize(this);

        boolean teachPage = PreferenceStore.getBooleanPref("teach_page", true);
        if (teachPage)
            com.alrivel.doweing.ui.teach.TeachFragment.show(true);
        else {
            UserItem user = session.getEnvironment();
            if (user != null)
                MainTabFragment.newInstance(true, user, true);
            else
                LaunchFragment.show(true);
        }

        connectionReceiver = new ConnectionReceiver();
        connectionReceiver.setListener(new ConnectionReceiver.ConnectionListener() {
            @Override
            public void onConnectionChecked(boolean connected) {
                actionBar.setNoNetworkVisible(!connected);
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, filter);

        created = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        RealmObserver.releaseAll();

        // RealmObserver.releaseAll and the receiver cleanup run after super.onDestroy.
        if (created)
            unregisterReceiver(connectionReceiver);

        SoundPool soundPool = speedCamManager.getSoundPool();
        soundPool.autoPause();
        speechManager.release();
        audioPlayer.release();
        SpeedCamNotificationService.stop(this);
        stopService(new Intent(this, AudioGuideNotificationService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // All permission results are forwarded to the navigator without calling super.
        FragmentNavigator.getInstance().dispatchRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    // instance state is not saved
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
    }
}
