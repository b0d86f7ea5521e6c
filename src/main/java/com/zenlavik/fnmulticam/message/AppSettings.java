/*
 * Keeps one process-wide map of app-level setting items, keyed by string and built once when the
 * singleton is first created. Initial values come from stored preferences, FileManager state, map
 * settings or fixed values. The static applySetting looks at an item's key, writes the new value
 * through PreferenceHelper or FileManager, and can log and report a status code. The
 * file_cache_clear item carries a CacheClearCallback, which recomputes the displayed cache size on
 * a background thread.
 */
package com.zenlavik.fnmulticam.message;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.AppInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.map.MapSettings;
import app.device.net.Logger;
import app.map.DeviceSupport;

import java.io.File;
import java.util.HashMap;

public class AppSettings {

    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static AppSettings instance;
    /**
     * Each entry's map key matches the key string passed to its SettingItem. Values are strings,
     * and option lists are semicolon-separated.
     */
    public HashMap<String, SettingItem> settings = new HashMap<String, SettingItem>();

    /**
     * The class lock makes threads that race on the first call construct only one instance.
     */
    public static AppSettings getInstance() {
        synchronized (AppSettings.class) {
            if (instance == null) {
                instance = new AppSettings();
            }
        }
        return instance;
    }

    private AppSettings() {
        // Several preference keys differ from their setting keys, such as auto_connect_setting
        // here and vr_settings for vr_glass. applySetting must use the same preference keys for a
        // change to show up on the next load.
        settings.put("auto_reconnect", new SettingItem(SettingItem.SettingType.TYPE_APP, "auto_reconnect", "" + PreferenceHelper.getString("auto_connect_setting", "off"), "on;off;", SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true));

        // When nothing is stored, this defaults to the ordinal of MODE_360_VR.
        settings.put("vr_fisheyes", new SettingItem(SettingItem.SettingType.TYPE_APP, "vr_fisheyes", "" + PreferenceHelper.getInt("vr_fisheyes_mode", PreferenceHelper.CameraMode.MODE_360_VR.ordinal()), "0;1;2;3;4", SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true));
        settings.put("vr_direction", new SettingItem(SettingItem.SettingType.TYPE_APP, "vr_direction", "" + PreferenceHelper.getInt("vr_direction", 0), "0;1;2", SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true));
        settings.put("vr_glass", new SettingItem(SettingItem.SettingType.TYPE_APP, "vr_glass", "" + PreferenceHelper.getInt("vr_settings", 0), "0;1", SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true));
        settings.put("vr_control", new SettingItem(SettingItem.SettingType.TYPE_APP, "vr_control", "" + PreferenceHelper.getInt("vr_control", 0), "0;1;2", SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true));

        // Stores the sort type's ordinal, and applySetting converts it back with
        // SortType.values()[index]. Reordering that enum would therefore change what stored
        // numbers mean.
        settings.put("file_sort", new SettingItem(SettingItem.SettingType.TYPE_APP, "file_sort", "" + FileManager.getInstance().getSortType().ordinal(), "0;1;", SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true));

        // When cacheDir is null, the size shown is "0" and the callback holds a null file.
        File cacheFile = null;
        if (AppContext.cacheDir != null)
            cacheFile = new File(AppContext.cacheDir);
        settings.put("file_cache_clear", new SettingItem(SettingItem.SettingType.TYPE_APP, "file_cache_clear", cacheFile != null ? "" + FileManager.getInstance().calculateSize(cacheFile) : "0", null, SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true, new CacheClearCallback(this, cacheFile)));

        MapSettings mapSettings = MapSettings.getInstance(AppContext.getAppContext());
        // For example, a stored type 1 with only type 0 supported becomes 0. If neither 0 nor 1 is
        // supported, the value becomes 2 without any support check.
        int type = mapSettings.get(MapSettings.SettingKey.MAP_TYPE, 0);
        // fall back to the first supported map type
        if (!DeviceSupport.isMapTypeSupported(type))
            type = DeviceSupport.isMapTypeSupported(0) ? 0 : (DeviceSupport.isMapTypeSupported(1) ? 1 : 2);
        int speedUnit = mapSettings.get(MapSettings.SettingKey.SPEED_UNIT, 0);
        // Only types 0 and 1 can appear in the options, so type 2 is never offered as a choice.
        String options = "";
        boolean hasOffLineMap = false;
        if (DeviceSupport.isMapTypeSupported(0)) {
            options += "0;";
        }
        if (DeviceSupport.isMapTypeSupported(1)) {
            options += "1;";
            // The offlinemap entry below is added only when type 1 is supported.
            hasOffLineMap = true;
        }
        // When neither type is supported, map_setting is left out, so callers must handle a
        // missing key.
        if (!options.equals("")) {
            settings.put("map_setting", new SettingItem(SettingItem.SettingType.TYPE_APP, "map_setting", "" + type, options, SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true));
        }
        settings.put("speed_unit", new SettingItem(SettingItem.SettingType.TYPE_APP, "speed_unit", "" + speedUnit, "0;1", SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true));

        if (hasOffLineMap)
            settings.put("offlinemap", new SettingItem(SettingItem.SettingType.TYPE_APP, "offlinemap", null, "", SettingItem.SettingPermission.PERMISSION_READONLY, true, false));

        settings.put("app_version", new SettingItem(SettingItem.SettingType.TYPE_APP, "app_version", AppInfo.version, null, SettingItem.SettingPermission.PERMISSION_READONLY, false, true));
        settings.put("app_about", new SettingItem(SettingItem.SettingType.TYPE_APP, "app_about", null, "", SettingItem.SettingPermission.PERMISSION_READONLY, true, false));
        settings.put("app_disclaimer", new SettingItem(SettingItem.SettingType.TYPE_APP, "app_disclaimer", null, "", SettingItem.SettingPermission.PERMISSION_READONLY, true, false));


        settings.put("fw_ota", new SettingItem(SettingItem.SettingType.TYPE_APP, "fw_ota", null, "", SettingItem.SettingPermission.PERMISSION_READONLY, true, false));
        settings.put("app_ota", new SettingItem(SettingItem.SettingType.TYPE_APP, "app_ota", null, "", SettingItem.SettingPermission.PERMISSION_READONLY, true, false));

        // The string concatenation turns a null preference value into "null" instead of null.
        String v = "" + PreferenceHelper.getString("live_rtmp_enable", "off");
        settings.put("app_live_rtmp", new SettingItem(SettingItem.SettingType.TYPE_APP, "app_live_rtmp", v, "on;off;", SettingItem.SettingPermission.PERMISSION_SETTABLE, true, true));
    }


    /**
     * Returns true only when the write for the item's branch succeeds; a null value gives false.
     * Numeric values go through Integer.parseInt, so non-numeric text throws
     * NumberFormatException.
     */
    public static boolean applySetting(SettingItem item, String value, boolean reportStatus) {
        boolean ret = false;
        if (item.key.equals("file_sort")) {
            // A number outside the SortType range throws ArrayIndexOutOfBoundsException instead of
            // returning false.
            if (value != null && FileManager.getInstance().setSortType(FileManager.SortType.values()[Integer.parseInt(value)])) {
                ret = true;
            }
        } else if (item.key.equals("file_cache_clear")) {
            File file = new File(AppContext.cacheDir);
            // A cache directory that does not exist counts as success, and the passed value is
            // ignored.
            if (!file.exists() || FileManager.getInstance().deleteRecursive(file)) {
                ret = true;
            }
        } else if (item.key.equals("vr_fisheyes")) {
            if (value != null && PreferenceHelper.putInt("vr_fisheyes_mode", Integer.parseInt(value))) {
                ret = true;
            }
        } else if (item.key.equals("vr_direction")) {
            if (value != null && PreferenceHelper.putInt("vr_direction", Integer.parseInt(value))) {
                ret = true;
            }
        } else if (item.key.equals("vr_glass")) {
            if (value != null && PreferenceHelper.putInt("vr_settings", Integer.parseInt(value))) {
                ret = true;
            }
        } else if (item.key.equals("vr_control")) {
            if (value != null && PreferenceHelper.putInt("vr_control", Integer.parseInt(value))) {
                ret = true;
            }
        } else if (item.key.equals("auto_reconnect")) {
            if (value != null && PreferenceHelper.putString("auto_connect_setting", value)) {
                ret = true;
                // This is the only branch that also updates the item's own value; the other
                // branches change only storage.
                item.setValue(value);
            }
        } else {
            // Every other key counts as failure, including map_setting, speed_unit and
            // app_live_rtmp.
            ret = false;
        }
        // When reportStatus is false, nothing is logged or reported. Otherwise it reports code 1
        // on success and -100 on failure.
        if (reportStatus) {
            if (ret) {
                Logger.debug("AppInfo", "set " + item.key + ": " + value + " ==> success");
                ErrorMessages.reportError(1, 0);
            } else {
                Logger.debug("AppInfo", "set " + item.key + ": " + value + "  ==> fail");
                ErrorMessages.reportError(-100, 0);
            }
        }
        return ret;
    }

}
