/*
 * Reads one user's position report from JSON text with user id, latitude, longitude and speed, all
 * required numeric keys; speed is read as a double and narrowed to float.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLocation {
    
    public final long userId;
    public final double lat;
    public final double lng;
    public final float speed;
    
    public UserLocation(String s) throws JSONException {
        JSONObject json = new JSONObject(s);
        this.userId = json.getLong("user_id");
        this.lat = json.getDouble("lat");
        this.lng = json.getDouble("lng");
        this.speed = (float)json.getDouble("speed");
    }
}
