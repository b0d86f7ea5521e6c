/*
 * Holds one immutable latitude/longitude pair, built directly or read from the "lat" and "lng"
 * keys of JSON text or of a parsed JSON object.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LatLng2 {
    
    public final double lat;
    public final double lng;
    
    public LatLng2(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
    
    public LatLng2(String s) throws JSONException {
        JSONObject json = new JSONObject(s);
        this.lat = json.getDouble("lat");
        this.lng = json.getDouble("lng");
    }
    
    /**
     * Accepts any object whose own top-level lat and lng keys are numeric.
     */
    public LatLng2(JSONObject json) throws JSONException {
        this.lat = json.getDouble("lat");
        this.lng = json.getDouble("lng");
    }
}
