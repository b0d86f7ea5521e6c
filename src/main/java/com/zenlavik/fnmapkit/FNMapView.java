/*
 * Frame layout that hosts one map backend, chosen when onCreate runs, and forwards lifecycle calls
 * to it. onCreate builds the provider at once but initializes and publishes it in a runnable
 * posted to the main-looper handler, so map stays null until that runnable runs. Calls made before
 * then are deferred: lifecycle runnables are posted behind the initializer, and the load listener
 * is held until the initializer applies it. In the layout editor a gray placeholder label takes
 * the map's place.
 */
package com.zenlavik.fnmapkit;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.gaode.GaodeMap;
import com.zenlavik.fnmapkit.google.GoogleMapView;

public class FNMapView extends FrameLayout {
    private static final String TAG = FNMapView.class.getSimpleName();

    /**
     * Main-looper handler; its messages run in posting order, which places deferred lifecycle
     * calls after the initializer that onCreate posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private MapProvider map;
    private MapReadyCallback mapLoadedListener;
    private MapType mapType;

    public FNMapView(Context context) {
        this(context, null);
    }

    public FNMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FNMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if(isInEditMode()) {
            TextView textView = new TextView(context);
            textView.setBackgroundColor(Color.GRAY);
            textView.setGravity(Gravity.CENTER);
            textView.setText(FNMapView.class.getName());
            addView(textView);
        }
    }

    public void onResume() {
        final Runnable exec = new Runnable() {
            @Override
            public void run() {
                // Checked again because the runnable may run when no provider was ever set, e.g.
                // after MAP_NONE or when onCreate was never called.
                if (map != null) {
                    map.onResume();
                }
            }
        };

        if (map != null) {
            exec.run();
        } else {
            // Posted rather than dropped; if onCreate was called earlier, its initializer is ahead
            // in the queue and runs first.
            handler.post(exec);
        }
    }

    /**
     * 创建地图对象/Create map objects
     */
    public void onCreate(final Bundle savedInstanceState) {
        if (isInEditMode()) {
            return;
        }

        // MapManager.getInstance throws unless MapManager.init ran first.
        final MapType selected = this.mapType == null ? MapManager.getInstance().getDefaultModule() : this.mapType;
        final MapProvider provider;
        switch (selected) {
            case MAP_GOOGLE:
                provider = new GoogleMapView();
                break;
            case MAP_GAODE:
                provider = new GaodeMap();
                break;
            case MAP_NONE:
            default:
                // map stays null, so later lifecycle calls do nothing.
                Log.i(TAG, "no any map supported");
                return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // 初始化地图/Initialize the map
                provider.initialize(FNMapView.this.getContext(), FNMapView.this, savedInstanceState);
                // Assigned only after initialize returns, so lifecycle calls never reach a
                // provider that is still being set up.
                map = provider;

                if (mapLoadedListener != null) {
                    provider.setOnMapLoadedListener(mapLoadedListener);
                }
            }
        });
    }

    /**
     * Set map ready callback
     * @param listener callback
     */
    public void setOnMapLoadedListener(MapReadyCallback listener) {
        // keep listener
        if (map == null) {
            // Held until the initializer applies it; another call before then replaces it.
            mapLoadedListener = listener;
        }
        // callback ready
        else {
            mapLoadedListener = null;
            map.setOnMapLoadedListener(listener);
        }
    }

    public void onPause() {
        Runnable exec = new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    map.onPause();
                }
            }
        };

        if (map != null) {
            exec.run();
        } else {
            handler.post(exec);
        }
    }

    public void onDestroy() {
        Runnable exec = new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    map.onDestroy();
                }
            }
        };

        if (map != null) {
            exec.run();
        } else {
            handler.post(exec);
        }
    }
}
