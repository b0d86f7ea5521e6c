// Stand-in for com.amap.api.maps.LocationSource of the AMap 3D map SDK (not served here).
package com.amap.api.maps;

import android.location.Location;

/** Feeds my-location fixes to the map. */
public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
