/*
 * Builds an immutable picture record from JSON text. When a "picture" key exists, the picture
 * fields come from that object and the owning point id comes from a sibling "point" object.
 * Otherwise one flat object supplies every field, including point_id. Both branches map JSON null
 * the same way.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtil;

public class Picture {
    
    public final long id;
    public final long pointId;
    public final String filename;
    public final String url;
    public final long createdAt;
    public final long updatedAt;
    public final Long deletedAt;
    
    public Picture(String s) throws ParseException, JSONException {
        JSONObject json = new JSONObject(s);
        
        if (json.has("picture")) {
            JSONObject pictureJson = json.getJSONObject("picture");
            // In the wrapped shape both "picture" and "point" must be objects; if either is
            // missing, JSONException is thrown.
            JSONObject pointJson = json.getJSONObject("point");
            
            this.id = pictureJson.getLong("id");
            this.pointId = pointJson.getLong("id");
            
            Object obj;
            // Every key read with get must exist, even if its value is JSON null; a missing key
            // throws JSONException.
            obj = pictureJson.get("filename");
            this.filename = obj != JSONObject.NULL ? obj.toString() : null;
            obj = pictureJson.get("url");
            this.url = obj != JSONObject.NULL ? obj.toString() : null;
            obj = pictureJson.get("created_at");
            // A null created_at or updated_at becomes 0L because those fields are primitive,
            // whereas a null deleted_at stays null in the boxed Long.
            this.createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = pictureJson.get("updated_at");
            this.updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = pictureJson.get("deleted_at");
            this.deletedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : null;
        } else {
            this.id = json.getLong("id");
            this.pointId = json.getLong("point_id");
            
            Object obj;
            obj = json.get("filename");
            this.filename = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("url");
            this.url = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("created_at");
            this.createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = json.get("updated_at");
            this.updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = json.get("deleted_at");
            this.deletedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : null;
        }
    }
}
