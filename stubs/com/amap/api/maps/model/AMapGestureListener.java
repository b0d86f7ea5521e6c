// Stand-in for com.amap.api.maps.model.AMapGestureListener of the AMap 3D map SDK (not served here).
package com.amap.api.maps.model;

/** Raw touch gestures on the map. */
public interface AMapGestureListener {
    void onDoubleTap(float x, float y);

    void onSingleTap(float x, float y);

    void onFling(float velocityX, float velocityY);

    void onScroll(float distanceX, float distanceY);

    void onLongPress(float x, float y);

    void onDown(float x, float y);

    void onUp(float x, float y);

    void onMapStable();
}
