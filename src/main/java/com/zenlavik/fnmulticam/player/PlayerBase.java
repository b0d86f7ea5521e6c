/*
 * Declares the contract every video player engine implements: readiness and playback queries,
 * seeking, parameter setting, frame capture, and Activity-bound calls that switch overlay,
 * display, screen, 360 layout, split and control modes. An engine builds its view through
 * createView, which also takes the PlayerListener it uses to report playback events back to the
 * caller. The index constants expose PreferenceHelper enum ordinals as plain ints, the same form
 * PreferenceHelper stores those choices in with putInt.
 */
package com.zenlavik.fnmulticam.player;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import app.pose.MotionInput;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;

public abstract class PlayerBase {
    /**
     * Each value is the ordinal of a PreferenceHelper enum constant, taken when the class loads,
     * so it follows that enum's declaration order; reordering the constants there changes these
     * numbers and the meaning of any int already stored under them.
     */
    public static final int SETTINGS_UPPER_INDEX = PreferenceHelper.SettingsPosition.SETTINGS_UPPER.ordinal();
    public static final int SETTINGS_BOTTOM_INDEX = PreferenceHelper.SettingsPosition.SETTINGS_BOTTOM.ordinal();
    public static final int SETTINGS_FRONT_INDEX = PreferenceHelper.SettingsPosition.SETTINGS_FRONT.ordinal();
    public static final int SETTINGS_NORMAL_INDEX = PreferenceHelper.SettingsType.SETTINGS_NORMAL.ordinal();
    public static final int SETTINGS_VR_INDEX = PreferenceHelper.SettingsType.SETTINGS_VR.ordinal();
    public static final int MODE_NORMAL_INDEX = PreferenceHelper.CameraMode.MODE_NORMAL.ordinal();
    public static final int MODE_360_VR_INDEX = PreferenceHelper.CameraMode.MODE_360_VR.ordinal();
    public static final int MODE_BALL_INDEX = PreferenceHelper.CameraMode.MODE_BALL.ordinal();
    public static final int DEWARP_NORMAL_INDEX = PreferenceHelper.LensMode.MODE_NORMAL.ordinal();
    public static final int DEWARP_SINGLE_FISHEYES_INDEX = PreferenceHelper.LensMode.MODE_SINGLE_FISHEYES.ordinal();
    public static final int DEWARP_HALF_INDEX = PreferenceHelper.LensMode.MODE_HALF_DEWARP.ordinal();
    public static final int DEWARP_FULL_INDEX = PreferenceHelper.LensMode.MODE_FULL_DEWARP.ordinal();

    /**
     * Playback states an engine can report; the base class itself keeps no status field.
     */
    public enum PlayerStatus {
        STATUS_PREPARE,
        STATUS_PLAYING,
        STATUS_PAUSE,
        STATUS_STOP
    }

    /**
     * Callbacks handed to an engine through createView, which it fires to report completion, stop,
     * pause, errors, time and progress to the view's owner.
     */
    public interface PlayerListener {
        void onComplete();

        void onStop();

        void onPause();

        void onError();

        void onTimeUpdate(long currentMs, long totalMs);

        void onProgress(int progress);
    }

    public abstract boolean isReady();

    public abstract void setParameter(String key, String value);

    public abstract void seekTo(long time);

    public abstract boolean isPlaying();

    /**
     * Returns the current frame as raw bytes; the format, and whether null may come back, are left
     * to each engine.
     */
    public abstract byte[] captureFrame();

    public abstract boolean enableOverlay(Activity activity);

    public abstract boolean setOverlayMode(Activity activity, int mode);

    public abstract boolean setDisplayMode(Activity activity, int tiltMode, int mode);

    public abstract boolean setScreenMode(Activity activity, int mode);

    /**
     * set 360 video option
     */
    public abstract boolean setLayout(Activity activity, int type, int mode);

    public abstract boolean enableSplit(Activity activity, int position, int mode);

    public abstract boolean setMuted(boolean muted);

    public abstract boolean isLandscape(Activity activity);

    /**
     * Start and stop are overridden only by the engines that have them; no caller goes through
     * this class for them.
     */
    public void start() {
    }

    public void stop() {
    }

    public abstract View createView(Context context, PlayerListener listener);

    public abstract void pause();


    public abstract void onDestroy();

    public abstract void release();

    public abstract boolean setVrListener(MotionInput.PlayerEvent playerEvent);

    public abstract boolean checkPermission(Activity activity, int tiltMode, int playerViewMode);

    public abstract boolean hideControls(Activity activity, int tichMode, int mode);

    public abstract boolean showControls(Activity activity, int tiltMode, int mode);
}
