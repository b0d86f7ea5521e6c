package com.zenlavik.fnmulticam.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.map.DeviceSupport;

/**
 * Provide a static setting manager for location map library
 */
public class MapSettings {

    /**
     * Key for map settings
     */
    public enum SettingKey {
        /**
         * Key for map type
         */
        MAP_TYPE,

        /**
         * Key for GPS source
         */
        GPS_SOURCE,

        /**
         * Key for speed unit
         */
        SPEED_UNIT,

        /**
         * Key for position shift
         */
        POSITION_SHIFT,

        /**
         * Key for off-line map
         */
        OFFLINE_MAP_PROMPT
    }

    /**
     * Process-wide singleton created lazily by getInstance; the preferences field is static and is
     * reassigned by every constructor call.
     */
    private static MapSettings instance;
    private static Object instanceLock = new Object();
    private static SharedPreferences preferences;

    private DeviceSupport settings;

    /**
     * Constructor for map settings
     * @param context {@link Context} instance
     */
    public MapSettings(Context context) {
        // The application context is used so the static preferences do not hold on to an Activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        settings = DeviceSupport.create(preferences, context);
    }

    /**
     * Get instance of map settings
     * @param context {@link Context} instance
     * @return {@link MapSettings} instance
     */
    public static MapSettings getInstance(Context context) {
        // Double-checked lock: only the first caller's context is used, and later contexts are
        // ignored.
        if(instance == null) {
            synchronized (instanceLock) {
                if(instance == null) {
                    instance = new MapSettings(context);
                }
            }
        }

        return instance;
    }

    private DeviceSupport.SettingKey toPreferenceKey(SettingKey key)
    {
        // Stays null for any key not listed below; put() skips a null key, but get() still passes
        // it on.
        DeviceSupport.SettingKey prefKey = null;
        switch(key) {
            case MAP_TYPE:
                prefKey = DeviceSupport.SettingKey.MAP_TYPE;
                break;
            case GPS_SOURCE:
                prefKey = DeviceSupport.SettingKey.GPS_SOURCE;
                break;
            case SPEED_UNIT:
                prefKey = DeviceSupport.SettingKey.SPEED_UNIT;
                break;
            case POSITION_SHIFT:
                prefKey = DeviceSupport.SettingKey.POSITION_SHIFT;
                break;
            case OFFLINE_MAP_PROMPT:
                prefKey = DeviceSupport.SettingKey.OFFLINE_MAP_PROMPT;
                break;
        }

        return prefKey;
    }

    /**
     * Get the value stored for input key in preferences
     * @param key key to query
     * @param defaultValue default value if not found
     * @param <T> generic type of returned value
     * @return returned value of matching key
     */
    public <T> T get(SettingKey key, T defaultValue) {
        DeviceSupport.SettingKey prefKey = toPreferenceKey(key);
        Object obj = settings.get(prefKey);

        // defaultValue must not be null, since its runtime class decides whether the stored value
        // is accepted.
        Class<?> cls = defaultValue.getClass();
        // A stored value of a different type is ignored, so get(key, 0) on a stored Long returns
        // the default 0.
        if(obj != null && cls.isInstance(obj)) {
            return (T)obj;
        }

        return defaultValue;
    }

    /**
     * Put a setting
     * @param key key to put
     * @param value value to put
     */
    public void put(SettingKey key, Object value) {
        DeviceSupport.SettingKey prefKey = toPreferenceKey(key);
        // Keys with no DeviceSupport mapping are silently dropped.
        if(prefKey != null) {
            settings.set(prefKey, value);
        }
    }
}
