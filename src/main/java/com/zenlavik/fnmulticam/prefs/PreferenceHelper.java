/*
 * Static access to two SharedPreferences stores: the app's default preferences and a private store
 * named "GPS_DATABASE". init must run before any other method, because both store fields stay null
 * until it assigns them. The typed put methods write with commit and return whether the write
 * succeeded. The P2P domain and uid methods write with apply and return nothing. Those methods
 * read the stored set as a new HashSet, change the copy, and write the whole set back under its
 * key.
 */
package com.zenlavik.fnmulticam.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unused")
public class PreferenceHelper {

    public enum LensMode{
        MODE_NORMAL,
        MODE_SINGLE_FISHEYES,
        MODE_HALF_DEWARP,
        MODE_BALL,
        MODE_FULL_DEWARP,
        MODE_DUAL_FISHEYES
    }

    public enum CameraMode{
        MODE_NORMAL,
        MODE_360_VR,
        MODE_SEGMENTATION_4IN1,
        MODE_BALL,
        MODE_ASTEROID
    }

    public enum ControlMode{
        CONTROL_TOUCH,
        CONTROL_MOTION_WITH_TOUCH,
        CONTROL_MOTION

    }

    public enum SettingsPosition{
        SETTINGS_UPPER,
        SETTINGS_BOTTOM,
        SETTINGS_FRONT
    }

    public enum SettingsType{
        SETTINGS_NORMAL,
        SETTINGS_VR
    }

    /**
     * Both fields are assigned only by init and shared by every static method below.
     */
    private static SharedPreferences defaultPrefs;
    private static SharedPreferences gpsPrefs;

    public static void init(Context context) {
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        gpsPrefs = context.getSharedPreferences("GPS_DATABASE", Context.MODE_PRIVATE);
        // reset the GPS store when its rule version differs
        String rule = getGpsString("gps_version", "");
        if (!rule.equals("gps_rule_1.0")) {
            // Clearing comes before writing the marker, so the marker survives; in the reverse
            // order the clear would erase it.
            clearGps();
            putGpsString("gps_version", "gps_rule_1.0");
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return defaultPrefs.getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return defaultPrefs.getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return defaultPrefs.getInt(key, defValue);
    }

    public static String getGpsString(String key, String defValue) {
        return gpsPrefs.getString(key, defValue);
    }

    public static boolean putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously and returns false if the write fails, so callers get a real
        // success flag.
        return editor.commit();
    }

    public static boolean putString(String key, String value) {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static boolean putInt(String key, int value) {
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static boolean putGpsString(String key, String value) {
        SharedPreferences.Editor editor = gpsPrefs.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static boolean removeGpsKey(String key) {
        SharedPreferences.Editor editor = gpsPrefs.edit();
        // Removing a key that is not stored still commits and returns the commit result.
        return editor.remove(key).commit();
    }

    public static boolean clearGps() {
        SharedPreferences.Editor editor = gpsPrefs.edit();
        return editor.clear().commit();
    }

    public static String getLiveRtmpEnable() {
        // The flag is stored as a string, and the getter returns "" when it was never set.
        return defaultPrefs.getString("live_rtmp_enable", "");
    }

    public static boolean setLiveRtmpEnable(String value) {
        // A null value is rejected without touching the store and returns false, the same result
        // as a failed commit.
        if (value == null) {
            return false;
        } else {
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putString("live_rtmp_enable", value);
            return editor.commit();
        }
    }

    public static String getLiveRtmpLink() {
        return defaultPrefs.getString("live_rtmp_link", "");
    }

    public static boolean setLiveRtmpLink(String value) {
        if (value == null) {
            return false;
        } else {
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putString("live_rtmp_link", value);
            return editor.commit();
        }
    }

    public static String getP2pDomain() {
        // The null default lets addP2pDomain detect that no default domain has been chosen yet.
        return defaultPrefs.getString("p2p_domain_otus", null);
    }

    public static HashSet<String> getP2pDomainList() {
        // Android requires that the set returned by getStringSet is not modified, so it is copied
        // into a new HashSet that callers may change freely.
        Set<String> set = defaultPrefs.getStringSet("p2p_domain_otus_list", new HashSet<String>());
        return new HashSet<>(set);
    }

    public static void addP2pDomain(String domain, boolean isDefault) {
        if (domain == null) {
            return;
        }
        SharedPreferences.Editor editor = defaultPrefs.edit();
        HashSet<String> domainSet = PreferenceHelper.getP2pDomainList();
        // A domain that is already listed causes no list write, so repeated adds keep the set
        // unchanged.
        if (!domainSet.contains(domain)) {
            domainSet.add(domain);
            editor.putStringSet("p2p_domain_otus_list", domainSet);
        }

        // The first domain ever added becomes the default even when isDefault is false. For
        // example, adding "a" with false to an empty store sets the list to {"a"} and the default
        // to "a"; adding "b" with false afterwards leaves the default at "a".
        if (isDefault || getP2pDomain() == null) {
            editor.putString("p2p_domain_otus", domain);
        }
        editor.apply();
    }

    public static void addP2pUid(String uid, String hardwareModel, String ip, String cmdPort, String filePort) {
        if (uid == null || hardwareModel == null) {
            return;
        }
        String userData = uid + "|" + hardwareModel + "|" + ip + "|" + cmdPort + "|" + filePort;

        Set<String> s = PreferenceHelper.getP2pUidSet();
        // The loop iterates over a copy so that removing entries from s does not disturb the
        // iteration.
        Set<String> tmpSet = new HashSet<>(s);
        for (String item : tmpSet) {
            // Entries match by prefix, so adding uid "X1" also drops a stored entry beginning with
            // "X12".
            if (item.startsWith(uid)) {
                s.remove(item);
            }
        }

        s.add(userData);
        defaultPrefs.edit().putStringSet("p2p_uid", s).apply();
    }

    public static void removeP2pUid(String uid) {

        // If no entry matches, the unchanged set is still written back.
        Set<String> s = PreferenceHelper.getP2pUidSet();
        Set<String> tmpSet = new HashSet<>(s);
        for (String item : tmpSet) {
            if (item.startsWith(uid)) {
                s.remove(item);
            }
        }
        defaultPrefs.edit().putStringSet("p2p_uid", s).apply();
    }

    public static HashSet<String> getP2pUidSet() {
        Set<String> s = defaultPrefs.getStringSet("p2p_uid", new HashSet<String>());
        return new HashSet<>(s);
    }
}
