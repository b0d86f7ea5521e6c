/*
 * Parses a comment from JSON, either as flat fields or wrapped as a comment object plus a user
 * object. Both shapes fill the same fields. Timestamps use the pattern yyyy-MM-dd HH:mm:ss; null
 * created and updated times become 0, and a null deleted time stays null.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtil;

public class Comment
{
    public final long id;
    public final long userId;
    public final String commentableType;
    public final long commentableId;
    public final String content;
    public final long createdAt;
    public final long updatedAt;
    public final Long deletedAt;

    public Comment(String json) throws ParseException, JSONException
    {
        JSONObject json_object = new JSONObject(json);
        if (!json_object.has("comment")) {
            id = json_object.getLong("id");
            userId = json_object.getLong("user_id");
            Object obj = json_object.get("commentable_type");
            commentableType = obj != JSONObject.NULL ? obj.toString() : null;
            // commentable_id is read with getLong, so it must be present and numeric even when
            // commentable_type is null.
            commentableId = json_object.getLong("commentable_id");
            obj = json_object.get("content");
            content = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json_object.get("created_at");
            createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
            obj = json_object.get("updated_at");
            updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
            obj = json_object.get("deleted_at");
            deletedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : null;
        } else {
            JSONObject json_object_comment = json_object.getJSONObject("comment");
            // The user key is chosen in a fixed order: creator, updater, deleter, sharer. With
            // both updater and sharer present, userId comes from updater; if none is present, the
            // constructor throws JSONException.
            String userKey;
            if (json_object.has("creator")) {
                userKey = "creator";
            } else if (json_object.has("updater")) {
                userKey = "updater";
            } else if (json_object.has("deleter")) {
                userKey = "deleter";
            } else if (json_object.has("sharer")) {
                userKey = "sharer";
            } else {
                throw new JSONException("can not find creator/updater/deleter/sharer");
            }
            JSONObject json_object_user = json_object.getJSONObject(userKey);
            id = json_object_comment.getLong("id");
            // In the wrapped shape userId is the chosen user object's id; the comment object's own
            // fields are not consulted for it.
            userId = json_object_user.getLong("id");
            Object obj = json_object_comment.get("commentable_type");
            commentableType = obj != JSONObject.NULL ? obj.toString() : null;
            commentableId = json_object_comment.getLong("commentable_id");
            obj = json_object_comment.get("content");
            content = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json_object_comment.get("created_at");
            createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
            obj = json_object_comment.get("updated_at");
            updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
            obj = json_object_comment.get("deleted_at");
            deletedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : null;
        }
    }
}
