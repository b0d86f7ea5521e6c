/*
 * Builds an immutable notification from JSON text in either of two shapes. A wrapped shape,
 * detected by a "message" key, spreads the data over a message object, an acting-user object and a
 * group object. Otherwise one flat object carries user_id and group_id itself. Both branches read
 * the same message fields with the same null handling, so field handling should be kept in step in
 * both.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtil;

public class Notification2 {
    
    public final long id;
    public final long userId;
    public final long groupId;
    public final String type;
    public final String content;
    public final String resourceType;
    public final Long resourceId;
    public final String url;
    public final boolean isAnnouncement;
    public final long createdAt;
    public final long updatedAt;
    public final Long deletedAt;
    
    public Notification2(String s) throws ParseException, JSONException {
        JSONObject json = new JSONObject(s);
        
        if (json.has("message")) {
            // wrapped form: the message, the acting user and the group come as separate objects
            JSONObject messageJson = json.getJSONObject("message");
            // The acting user is the first key present in the order creator, updater, deleter,
            // sharer. Each failed test reassigns posterKey before checking, so after the chain it
            // names the key that matched; for example, with both "updater" and "sharer" present,
            // updater is used.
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
                // When none of the four keys is present no user id can be read, so parsing fails
                // here.
                throw new JSONException("can not find creator/updater/deleter/sharer");
            }
            
            JSONObject userJson = json.getJSONObject(posterKey);
            JSONObject groupJson = json.getJSONObject("group");
    
            this.id = messageJson.getLong("id");
            // In the wrapped shape the user and group ids come from the nested objects' own "id"
            // keys, not from user_id and group_id.
            this.userId = userJson.getLong("id");
            this.groupId = groupJson.getLong("id");
            this.isAnnouncement = messageJson.getBoolean("is_announcement");
            
            Object obj;
            // get throws JSONException when a key is absent, so every field read this way must be
            // present; JSON null is mapped to Java null by comparing with JSONObject.NULL.
            obj = messageJson.get("type");
            this.type = obj != JSONObject.NULL ? obj.toString() : null;
            obj = messageJson.get("content");
            this.content = obj != JSONObject.NULL ? obj.toString() : null;
            obj = messageJson.get("resource_type");
            this.resourceType = obj != JSONObject.NULL ? obj.toString() : null;
            obj = messageJson.get("resource_id");
            // The id goes through its text form, so 42 becomes 42L, while a non-integer value such
            // as 4.5 throws NumberFormatException.
            this.resourceId = obj != JSONObject.NULL ? Long.valueOf(obj.toString()) : null;
            obj = messageJson.get("filename");
            String filename = obj != JSONObject.NULL ? obj.toString() : null;
            obj = messageJson.get("url");
            this.url = obj != JSONObject.NULL ? obj.toString() : null;
            obj = messageJson.get("created_at");
            // DateUtil.parse reads timestamps with the pattern yyyy-MM-dd HH:mm:ss; a JSON null
            // gives 0L rather than null because the field is a primitive long.
            this.createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = messageJson.get("updated_at");
            this.updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            this.deletedAt = null;
        } else {
            this.id = json.getLong("id");
            this.userId = json.getLong("user_id");
            this.groupId = json.getLong("group_id");
            this.isAnnouncement = json.getBoolean("is_announcement");
            
            Object obj;
            obj = json.get("type");
            this.type = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("content");
            this.content = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("resource_type");
            this.resourceType = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("resource_id");
            this.resourceId = obj != JSONObject.NULL ? Long.valueOf(obj.toString()) : null;
            obj = json.get("filename");
            String filename = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("url");
            this.url = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("created_at");
            this.createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = json.get("updated_at");
            this.updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            this.deletedAt = null;
        }
        
    }
    
}
