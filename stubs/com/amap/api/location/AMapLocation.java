// Stand-in for com.amap.api.location.AMapLocation of the AMap location SDK (not served here).
package com.amap.api.location;

import android.location.Location;

/** A location fix as the AMap SDK hands it around. */
public class AMapLocation extends Location {

    public AMapLocation(Location location) {
        super(location);
    }
}
