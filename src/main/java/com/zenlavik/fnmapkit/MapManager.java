/*
 * Process-wide singleton that records which map backends can run once init creates it: Google when
 * Play services report success, Gaode when its map class is on the classpath. The first available
 * one, Google before Gaode, becomes the detected default. getDefaultModule lets a choice stored in
 * the FNMapConfig preferences override that default when the stored backend is available, and
 * FNMapView reads it to pick its provider. getRequiredPermissions lists the runtime permissions
 * that are still missing.
 */
package com.zenlavik.fnmapkit;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * Map manager(地图管理器)
 * Manage various types of map access
 */
public class MapManager {
    private static MapManager instance;

    private SharedPreferences preferences;
    private boolean googleAvailable;
    private boolean gaodeAvailable;

    /**
     * Starts as MAP_NONE so the checks below can tell whether an earlier check already chose a
     * default.
     */
    private MapType defaultModule = MapType.MAP_NONE;

    /**
     * Conduct a check based on available modules.
     * And if default module is none, it will be changed to: 1) google 2) gaode.
     * @attention 初始化地图管理单例
     */
    private MapManager(Context context) {
        preferences = context.getSharedPreferences("FNMapConfig", Context.MODE_PRIVATE);

        // Check Google map
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            googleAvailable = true;
            if (defaultModule == MapType.MAP_NONE) {
                defaultModule = MapType.MAP_GOOGLE;
            }
        } else {
            googleAvailable = false;
        }

        // Check Gaode map
        try {
            // Only probes for the class; a ClassNotFoundException means the Gaode library is not
            // packaged.
            Class.forName("com.amap.api.maps.AMap");

            gaodeAvailable = true;
            if (defaultModule == MapType.MAP_NONE) {
                defaultModule = MapType.MAP_GAODE;
            }
        } catch (ClassNotFoundException e) {
            gaodeAvailable = false;
        }

        BearingController.init(context);
    }

    /**
     * Initialize the map management singleton
     */
    public static void init(Context context) {
        // The lock makes concurrent first calls create a single instance; later calls are ignored,
        // even with another context.
        synchronized (MapManager.class) {
            if (instance == null) {
                // Using the application context keeps the singleton from holding an Activity.
                instance = new MapManager(context.getApplicationContext());
            }
        }
    }

    /**
     * Get the global instance.
     */
    public static MapManager getInstance() {
        if (instance == null) {
            // Thrown on every call before init, including from FNMapView.onCreate when no map type
            // is set.
            throw new RuntimeException("please called FNMapManager.init(Context) first");
        }
        return instance;
    }

    /**
     * Get the default map module
     */
    public MapType getDefaultModule() {
        // The stored ordinal indexes MapType, and when nothing is stored the detected default is
        // used. E.g. a stored 1 (MAP_GAODE) with only Google available returns MAP_GOOGLE; with no
        // backend available, MAP_NONE comes back.
        MapType type = MapType.values()[preferences.getInt("defaultModule", defaultModule.ordinal())];
        return getAvailableModules().contains(type) ? type : defaultModule;
    }

    /**
     * 获取所需权限/Get the required permissions that are not granted yet
     */
    public String[] getRequiredPermissions(Context context) {
        // Only permissions not yet granted are listed, in a fixed order; if all are granted the
        // array is empty.
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return permissions.toArray(new String[0]);
    }

    /**
     * Get the available module
     */
    public ArrayList<MapType> getAvailableModules() {
        // A new list on each call, with Google first, so callers can change it without touching
        // this manager.
        ArrayList<MapType> array = new ArrayList<>();
        if (googleAvailable) {
            array.add(MapType.MAP_GOOGLE);
        }
        if (gaodeAvailable) {
            array.add(MapType.MAP_GAODE);
        }
        return array;
    }
}
