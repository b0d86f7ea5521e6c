// Stand-in for com.amap.api.maps.TextureMapView of the AMap 3D map SDK (not served here):
// a plain view holding an AMap that keeps markers, lines, overlays and the camera; no tiles.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A view showing an AMap; touches go to its gesture listener, a tap is a map click and a press
 * held past the long-press timeout a map long click.
 */
public class TextureMapView extends FrameLayout {
    private final AMap map = new AMap(this);
    private float downX, downY;

    public TextureMapView(Context context) {
        super(context);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The map reports itself loaded on the main thread once created. */
    public void onCreate(Bundle savedInstanceState) {
        post(new Runnable() {
            @Override
            public void run() {
                map.dispatchLoaded();
            }
        });
    }

    /**
     * These lifecycle calls do nothing in this stub, while in the real view they resume, pause and
     * free the map and save its state to the bundle.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public AMap getMap() {
        return map;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                map.dispatchDown(downX, downY);
                return true;
            case MotionEvent.ACTION_UP:
                map.dispatchUp(event.getX(), event.getY());
                if (Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
                    Point point = new Point((int) event.getX(), (int) event.getY());
                    if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                        map.dispatchLongClick(point);
                    } else {
                        map.dispatchClick(point);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
