/*
 * Keeps the app's map and GPS settings in a static EnumMap and records whether Google Play
 * services and AMap can be used. create() must run first: it stores the context, probes both
 * providers only when preferences are given, and picks a constructor. With preferences, each
 * setting is read from SharedPreferences, and the MAP_TYPE default depends on which provider is
 * available. Without them, defaults come from defaultValue plus two overrides, and save() writes
 * nothing. set() updates one key and then writes every setting back.
 */
package app.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.EnumMap;
import java.util.EnumSet;

public class DeviceSupport {

    public enum SettingKey {
        MAP_TYPE,
        GOOGLE_MAP_MODE,
        GAODE_MAP_MODE,
        GPS_SOURCE,
        SPEED_UNIT,
        POSITION_SHIFT,
        OFFLINE_MAP_PROMPT,
    }

    public static float defaultZoom = 10;

    private static boolean googlePlayAvailable, amapAvailable;

    /**
     * Static, so each constructor call replaces the map that every instance then reads.
     */
    private static EnumMap<SettingKey, Object> settings;

    private static Context appContext;

    private SharedPreferences preferences; // null when created without preferences

    private DeviceSupport() {
        settings = new EnumMap<SettingKey, Object>(SettingKey.class);
        for (SettingKey key : EnumSet.allOf(SettingKey.class)) {
            settings.put(key, defaultValue(key));
        }
        // defaultValue returns an int for every key, so these two are replaced with Booleans to
        // match the boolean casts in save() and the boolean reads in the other constructor.
        settings.put(SettingKey.POSITION_SHIFT, false);
        settings.put(SettingKey.OFFLINE_MAP_PROMPT, true);
    }

    private DeviceSupport(SharedPreferences preferences) {
        settings = new EnumMap<SettingKey, Object>(SettingKey.class);
        this.preferences = preferences;

        // Default is 0 when Google is available, else 1 when AMap is, else 2; a stored map_type
        // value overrides any of them.
        settings.put(SettingKey.MAP_TYPE, isGoogleAvailable() ? preferences.getInt("map_type", 0) :
                isAmapAvailable() ? preferences.getInt("map_type", 1) :
                        preferences.getInt("map_type", 2));

        settings.put(SettingKey.GOOGLE_MAP_MODE, preferences.getInt("google_map_mode", 0));
        settings.put(SettingKey.GAODE_MAP_MODE, preferences.getInt("gaode_map_mode", 0));

        settings.put(SettingKey.GPS_SOURCE, preferences.getInt("gps_source", 1));
        settings.put(SettingKey.SPEED_UNIT, preferences.getInt("speed_unit", 0));
        settings.put(SettingKey.POSITION_SHIFT, preferences.getBoolean("position_shift", false));
        settings.put(SettingKey.OFFLINE_MAP_PROMPT, preferences.getBoolean("offline_prompt", true));
    }

    public static DeviceSupport create(SharedPreferences preferences, Context context) {
        appContext = context;
        // Returns before probing, so googlePlayAvailable and amapAvailable keep their earlier
        // values, which are false if create has never probed.
        if (preferences == null)
            return new DeviceSupport();

        googlePlayAvailable = isGooglePlayServices();

        try {
            // Availability is judged only by whether this class can be loaded by name;
            // ClassNotFoundException marks AMap as absent.
            Class.forName("com.amap.api.maps.AMap");
            amapAvailable = true;
        } catch (ClassNotFoundException e) {
            amapAvailable = false;
        }

        return new DeviceSupport(preferences);
    }

    private static boolean isGooglePlayServices() {
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        // Reads appContext, so create must assign it before this call.
        int api = gApi.isGooglePlayServicesAvailable(appContext);
        // 0 means Google Play services are available
        return api == 0;
    }

    public static boolean isMapTypeSupported(int mapType) {
        // map type 0 is Google, 1 is AMap
        switch (mapType) {

            case 0:
                return isGoogleAvailable();

            case 1:
                return isAmapAvailable();

            default:
                // Any other value, including the 2 that MAP_TYPE falls back to, is reported as
                // unsupported.
                return false;
        }
    }

    private int defaultValue(SettingKey key) {

        switch (key) {

            case GAODE_MAP_MODE:
                return 0;

            case GOOGLE_MAP_MODE:
                return 0;

            case GPS_SOURCE:
                return 1;

            case SPEED_UNIT:
                return 0;

            case POSITION_SHIFT:
                return 0;

            case OFFLINE_MAP_PROMPT:
                return 0;
        }

        return 0;
    }


    public static boolean isAmapAvailable() {
        return amapAvailable;
    }

    public static boolean isGoogleAvailable() {
        return googlePlayAvailable;
    }

    private synchronized void save() {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            // The casts unbox, so set() must store an Integer under the five int keys and a
            // Boolean under the two boolean keys, or this throws.
            editor.putInt("gps_source", (int) settings.get(SettingKey.GPS_SOURCE));
            editor.putInt("map_type", (int) settings.get(SettingKey.MAP_TYPE));
            editor.putInt("google_map_mode", (int) settings.get(SettingKey.GOOGLE_MAP_MODE));
            editor.putInt("gaode_map_mode", (int) settings.get(SettingKey.GAODE_MAP_MODE));
            editor.putInt("speed_unit", (int) settings.get(SettingKey.SPEED_UNIT));
            editor.putBoolean("offline_prompt", (boolean) settings.get(SettingKey.OFFLINE_MAP_PROMPT));
            editor.putBoolean("position_shift", (boolean) settings.get(SettingKey.POSITION_SHIFT));

            // apply() writes to disk in the background and reports no failure to the caller.
            editor.apply();
        }
    }

    public Object get(SettingKey key) {
        return settings.get(key);
    }

    /**
     * Each call rewrites all seven stored settings, not just the changed key.
     */
    public void set(SettingKey key, Object map) {
        settings.put(key, map);
        save();
    }

}
