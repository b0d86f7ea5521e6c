/*
 * Builds an immutable map point from JSON text in one of two shapes. A wrapped shape, detected by
 * a "point" key, holds the point next to an acting-user object and a group object, and it may
 * leave out description and params; isComplete records whether both were present. The flat shape
 * requires every field and always sets isComplete to true. It may also carry nested pages of
 * pictures, audios, videos and comments, each parsed through PagedList with an item parser that
 * calls the matching constructor. The wrapped shape leaves all four pages null.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtil;

public class Point2 {
    
    public final long id;
    public final long userId;
    public final long groupId;
    public final Long parentId;
    public final String type;
    public final String title;
    public final String description;
    public final String emoji;
    public final LatLng2 location;
    public final String params;
    public final long createdAt;
    public final long updatedAt;
    public final Long deletedAt;
    public final boolean isComplete;
    public final PagedList<Picture> pictures;
    public final PagedList<AudioRecord> audios;
    public final PagedList<Attachment> videos;
    public final PagedList<Comment> comments;
    
    public Point2(String s) throws ParseException, JSONException {
        JSONObject json = new JSONObject(s);
        
        if (json.has("point")) {
            // wrapped form: the point, the acting user and the group come as separate objects
            JSONObject pointJson = json.getJSONObject("point");
            // posterKey ends as the first key present among creator, updater, deleter and sharer,
            // because each else-if assigns it before testing; an object with only "deleter", for
            // example, yields posterKey "deleter".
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
                // Without any of the four keys there is no user id, so the whole point fails to
                // parse.
                throw new JSONException("can not find creator/updater/deleter/sharer");
            }
            
            JSONObject userJson = json.getJSONObject(posterKey);
            JSONObject groupJson = json.getJSONObject("group");
            
            this.id = pointJson.getLong("id");
            this.userId = userJson.getLong("id");
            this.groupId = groupJson.getLong("id");
            
            Object obj;
            obj = pointJson.get("parent_id");
            // parent_id is required but may be JSON null; a value like 17 becomes 17L through its
            // text, and non-integer text throws NumberFormatException.
            this.parentId = obj != JSONObject.NULL ? Long.parseLong(obj.toString()) : null;
            obj = pointJson.get("type");
            this.type = obj != JSONObject.NULL ? obj.toString() : null;
            obj = pointJson.get("title");
            this.title = obj != JSONObject.NULL ? obj.toString() : null;
            // Unlike the other fields, description and params may be absent here: a missing key
            // and a JSON null both give null.
            obj = pointJson.has("description") && pointJson.get("description") != JSONObject.NULL ? pointJson.get("description") : null;
            this.description = obj != null ? obj.toString() : null;
            obj = pointJson.get("emoji");
            this.emoji = obj != JSONObject.NULL ? obj.toString() : null;
            // The position is read from the point object's own lat and lng keys, so that object
            // must carry both as numbers.
            this.location = new LatLng2(pointJson);
            obj = pointJson.has("params") && pointJson.get("params") != JSONObject.NULL ? pointJson.get("params") : null;
            this.params = obj != null ? obj.toString() : null;
            obj = pointJson.get("created_at");
            this.createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = pointJson.get("updated_at");
            this.updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = pointJson.get("deleted_at");
            this.deletedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : null;
            // isComplete depends only on the keys existing, so description: null with params: null
            // still counts as complete, while omitting either key makes it false.
            this.isComplete = pointJson.has("description") && pointJson.has("params");
            this.pictures = null;
            this.audios = null;
            this.videos = null;
            this.comments = null;
        } else {
            this.id = json.getLong("id");
            this.userId = json.getLong("user_id");
            this.groupId = json.getLong("group_id");
            
            Object obj;
            obj = json.get("parent_id");
            this.parentId = obj != JSONObject.NULL ? Long.parseLong(obj.toString()) : null;
            obj = json.get("type");
            this.type = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("title");
            this.title = obj != JSONObject.NULL ? obj.toString() : null;
            // Here description and params are read with get, so a flat object lacking either key
            // throws JSONException instead of yielding null.
            obj = json.get("description");
            this.description = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("emoji");
            this.emoji = obj != JSONObject.NULL ? obj.toString() : null;
            // The position is parsed again from the whole input text, so lat and lng must sit at
            // the top level of the flat object.
            this.location = new LatLng2(s);
            obj = json.get("params");
            this.params = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json.get("created_at");
            this.createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = json.get("updated_at");
            this.updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0L;
            obj = json.get("deleted_at");
            this.deletedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : null;
            this.isComplete = true;
            // Each nested page is optional. If the key is absent or JSON null, the field is null.
            this.pictures = json.has("pictures") && json.get("pictures") != JSONObject.NULL ? new PagedList<>(json.get("pictures").toString(), new PagedList.ItemParser<Picture>() {
                @Override
                public Picture parse(String s) throws ParseException, JSONException {
                    return new Picture(s);
                }
            }) : null;
    
            // Audios and videos follow the same pattern, with AudioRecord and Attachment parsing
            // their items.
            this.audios = json.has("audios") && json.get("audios") != JSONObject.NULL ? new PagedList<>(json.get("audios").toString(), new PagedList.ItemParser<AudioRecord>() {
                @Override
                public AudioRecord parse(String s) throws ParseException, JSONException {
                    return new AudioRecord(s);
                }
            }) : null;
    
            this.videos = json.has("videos") && json.get("videos") != JSONObject.NULL ? new PagedList<>(json.get("videos").toString(), new PagedList.ItemParser<Attachment>() {
                @Override
                public Attachment parse(String s) throws ParseException, JSONException {
                    return new Attachment(s);
                }
            }) : null;
    
            this.comments = json.has("comments") && json.get("comments") != JSONObject.NULL ? new PagedList<>(json.get("comments").toString(), new PagedList.ItemParser<Comment>() {
                @Override
                public Comment parse(String s) throws ParseException, JSONException {
                    return new Comment(s);
                }
            }) : null;
        }
        
    }
    
}
