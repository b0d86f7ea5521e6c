/*
 * Static wrapper over the app's default SharedPreferences, with typed getters and setters, plus
 * enums for control, display, dewarp and settings options. Every setter commits synchronously and
 * returns whether the write succeeded. Getters return the given default when the key is absent.
 */
package com.alrivel.doweing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class PreferenceStore {

    /**
     * Null until initialize runs, so any getter or setter called earlier throws
     * NullPointerException.
     */
    private static SharedPreferences prefs;

    public static void initialize(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }


    public static boolean setBooleanPref(String key, boolean value) {
        // commit writes to disk on the calling thread before returning; for example,
        // setBooleanPref("k", true) returns true once the value is persisted and false if the
        // write failed.
        return prefs.edit().putBoolean(key, value).commit();
    }

    public static boolean getBooleanPref(String key, boolean defaultValue) {
        // If a key holds a value of another type, these getters throw ClassCastException rather
        // than return the default.
        return prefs.getBoolean(key, defaultValue);
    }

    public static boolean setIntPref(String key, int value) {
        return prefs.edit().putInt(key, value).commit();
    }

    public static int getIntPref(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static boolean setLongPref(String key, long value) {
        return prefs.edit().putLong(key, value).commit();
    }

    public static long getLongPref(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public static boolean setStringPref(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    public static String getStringPref(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static boolean setStringSetPref(String key, Set<String> value) {
        return prefs.edit().putStringSet(key, value).commit();
    }

    /**
     * The returned set must not be modified in place; copy it, change the copy, and store that
     * with setStringSetPref.
     */
    public static Set<String> getStringSetPref(String key, Set<String> defaultValue) {
        return prefs.getStringSet(key, defaultValue);
    }


    public enum ControlMode {
        CONTROL_TOUCH,
        CONTROL_MOTION_WITH_TOUCH,
        CONTROL_MOTION
    }

    public enum DisplayMode {
        MODE_NORMAL,
        MODE_360_VR,
        MODE_BALL,
        MODE_SEGMENTATION_4IN1,
        MODE_ASTEROID
    }

    public enum DewarpMode {
        MODE_NORMAL,
        MODE_SINGLE_FISHEYES,
        MODE_HALF_DEWARP,
        MODE_BALL,
        MODE_FULL_DEWARP,
        MODE_DUAL_FISHEYES
    }

    public enum SettingsProfile {
        SETTINGS_NORMAL,
        SETTINGS_VR
    }
    public enum SettingsPosition {
        SETTINGS_BOTTOM,
        SETTINGS_UPPER,
        SETTINGS_FRONT
    }
}
