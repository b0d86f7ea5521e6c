// Stand-in for com.google.android.gms.maps.MapView of Google Play services maps (not served here):
// a plain view holding a GoogleMap that keeps markers, lines, overlays and the camera; no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** A view showing a GoogleMap; a tap on it is a map click. */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float downX, downY;
    private boolean loaded;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These lifecycle methods do nothing and no state is saved, while the real MapView needs each
     * one forwarded.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** Hands the map over on the main thread, as the real view does once it is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
                if (!loaded) {
                    loaded = true;
                    map.dispatchLoaded();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps that move under 10 px are handled, with no drag, pinch or long press, so the
        // camera never moves by gesture and REASON_GESTURE never occurs.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
                    map.dispatchClick(new Point((int) event.getX(), (int) event.getY()));
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
