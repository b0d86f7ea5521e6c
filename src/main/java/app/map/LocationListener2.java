/*
 * Callback interface that receives a latitude, a longitude and a GpsRecord with each location
 * update.
 */
package app.map;

import app.data.GpsRecord;

public interface LocationListener2 {
    void onLocationUpdate(double lat, double lng, GpsRecord gpsRecord);
}
