/*
 * Callbacks for taps on the map and for drags detected by MapWidget.
 */
package com.zenlavik.map.widget.impl;

public interface MapViewListener {

    void onMapClicked();

    void onMapDragged();
}
