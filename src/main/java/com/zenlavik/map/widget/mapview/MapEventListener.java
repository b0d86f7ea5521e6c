/*
 * Callbacks for map clicks and popup clicks, each with the latitude and longitude.
 */
package com.zenlavik.map.widget.mapview;

/**
 * 響應地圖上的監聽
 */
public interface MapEventListener {
    void onMapClick(double lat, double lng);
    void onPopupClick(MapPopupWindow popWindow, double lat, double lng);
}
