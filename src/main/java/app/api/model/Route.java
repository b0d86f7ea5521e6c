/*
 * Builds an immutable route, a titled list of LatLng2 coordinates, from JSON text in one of two
 * shapes. A "route" key selects the wrapped shape, where the route object sits beside an
 * acting-user object and a group object and may omit description and coordinates; isComplete
 * records whether both keys were present. Otherwise a flat object must hold every field, including
 * the coordinates array, and isComplete is always true.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtil;

public class Route {
    
    public final long id;
    public final long userId;
    public final long groupId;
    public final Long parentId;
    public final String title;
    public final String description;
    public final Integer trackingDuration;
    public final String color;
    public final LatLng2[] coordinates;
    public final long createdAt;
    public final long updatedAt;
    public final Long deletedAt;
    public final boolean isComplete;
    
    public Route(String s) throws ParseException, JSONException {
        JSONObject json = new JSONObject(s);
        
        if (json.has("route")) {
            // wrapped form: the route, the acting user and the group come as separate objects
            JSONObject routeJson = json.getJSONObject("route");
            // After the chain, posterKey holds the first present key of creator, updater, deleter
            // and sharer, because each else-if assigns it before testing; updater plus sharer, for
            // example, selects updater.
            String posterKey = "creator";
            if (json.has(posterKey)) {
                // noop
            } else if (json.has(posterKey = "updater")) {
                // noop
            } else if (json.has(posterKey = "deleter")) {
                // noop
            } else if (json.has(posterKey = "sharer")) {
                // noop
            } else {
                // When none of the four keys is present there is no user id, so parsing stops
                // here.
                throw new JSONException("can not find creator/updater/deleter/sharer");
            }
            
            JSONObject userJson = json.getJSONObject(posterKey);
            JSONObject groupJson = json.getJSONObject("group");
            
            this.id = routeJson.getLong("id");
            this.userId = userJson.getLong("id");
            this.groupId = groupJson.getLong("id");
            
            Object obj;
            obj = routeJson.get("parent_id");
            // parent_id must exist but may be JSON null; otherwise its text must be a whole
            // number, so 9 gives 9L and 9.5 throws NumberFormatException.
            this.parentId = obj != JSONObject.NULL ? Long.parseLong(obj.toString()) : null;
            obj = routeJson.get("title");
            this.title = obj != JSONObject.NULL ? obj.toString() : null;
            obj = routeJson.has("description") && routeJson.get("description") != JSONObject.NULL ? routeJson.get("description") : null;
            this.description = obj != null ? obj.toString() : null;
            obj = routeJson.get("tracking_duration");
            // tracking_duration follows the same rule as an Integer: a JSON null stays null, and
            // text that is not integral or lies outside the int range throws
            // NumberFormatException.
            this.trackingDuration = obj != JSONObject.NULL ? Integer.parseInt(obj.toString()) : null;
            obj = routeJson.get("color");
            this.color = obj != JSONObject.NULL ? obj.toString() : null;
            // A missing coordinates key leaves the array null here, which differs from a present
            // key with no points, which gives an empty array.
            if (routeJson.has("coordinates")) {
                JSONArray coordinatesJson = routeJson.getJSONArray("coordinates");
                this.coordinates = new LatLng2[coordinatesJson.length()];
                for (int i = 0; i < coordinatesJson.length(); i++) {
                    // Each array element is read as text and parsed by LatLng2, so every element
                    // needs numeric lat and lng keys; the array keeps the JSON order.
                    this.coordinates[i] = new LatLng2(coordinatesJson.getString(i));
                }
            } else {
                this.coordinates = null;
            }
            obj = routeJson.get("created_at");
            this.createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = routeJson.get("updated_at");
            this.updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = routeJson.get("deleted_at");
            this.deletedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : null;
            // isComplete looks only at the keys, so "description": null still counts, while a
            // missing coordinates key makes it false.
            this.isComplete = routeJson.has("description") && routeJson.has("coordinates");
        } else {
            this.id = json.getLong("id");
            this.userId = json.getLong("user_id");
            this.groupId = json.getLong("group_id");
            
            Object obj;
            obj = json.get("parent_id");
            this.parentId = obj != JSONObject.NULL ? Long.parseLong(obj.toString()) : null;
            obj = json.get("title");
            this.title = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("description");
            this.description = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("tracking_duration");
            this.trackingDuration = obj != JSONObject.NULL ? Integer.parseInt(obj.toString()) : null;
            obj = json.get("color");
            this.color = obj != JSONObject.NULL ? obj.toString() : null;
            // In the flat shape coordinates is required: getJSONArray throws JSONException when it
            // is absent or not an array, and an empty array gives a zero-length LatLng2 array.
            JSONArray coordinatesJson = json.getJSONArray("coordinates");
            this.coordinates = new LatLng2[coordinatesJson.length()];
            for (int i = 0; i < coordinatesJson.length(); i++) {
                this.coordinates[i] = new LatLng2(coordinatesJson.getString(i));
            }
            obj = json.get("created_at");
            this.createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = json.get("updated_at");
            this.updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = json.get("deleted_at");
            this.deletedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : null;
            this.isComplete = true;
        }
        
    }
    
}
