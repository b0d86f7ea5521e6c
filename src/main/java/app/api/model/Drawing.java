/*
 * Parses a drawing from JSON, either flat or wrapped with drawing, group and user objects, into
 * ids, an image url and three corner coordinates. Both shapes read the same drawing fields; in the
 * wrapped shape the user and group ids come from their own objects. A null created or updated time
 * becomes 0, and a null deleted time stays null.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtil;

public class Drawing
{
    public final long id;
    public final long userId;
    public final long groupId;
    /**
     * Null when parent_id is JSON null.
     */
    public final Long parentId;
    public final String url;
    /**
     * Only the top-left, top-right and bottom-left corners are kept, each as a LatLng2 built from
     * lat and then lng.
     */
    public final LatLng2 topLeft;
    public final LatLng2 topRight;
    public final LatLng2 bottomLeft;
    public final long createdAt;
    public final long updatedAt;
    public final Long deletedAt;

    public final boolean complete;

    public Drawing(String json) throws ParseException, JSONException
    {
        JSONObject json_object = new JSONObject(json);
        if (!json_object.has("drawing")) {
            id = json_object.getLong("id");
            userId = json_object.getLong("user_id");
            groupId = json_object.getLong("group_id");
            Object obj = json_object.get("parent_id");
            // parent_id is converted through its string form, so 42 and "42" both give 42. A
            // non-integer value such as 4.5 makes Long.parseLong throw NumberFormatException,
            // which the constructor does not declare.
            parentId = obj != JSONObject.NULL ? Long.parseLong(obj.toString()) : null;
            obj = json_object.get("filename");
            String filename = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json_object.get("url");
            url = obj != JSONObject.NULL ? obj.toString() : null;
            // Each corner needs both its lat and lng keys; getDouble throws JSONException when
            // either is missing or not numeric.
            topLeft = new LatLng2(json_object.getDouble("tl_lat"), json_object.getDouble("tl_lng"));
            topRight = new LatLng2(json_object.getDouble("tr_lat"), json_object.getDouble("tr_lng"));
            bottomLeft = new LatLng2(json_object.getDouble("bl_lat"), json_object.getDouble("bl_lng"));
            obj = json_object.get("created_at");
            createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
            obj = json_object.get("updated_at");
            updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
            obj = json_object.get("deleted_at");
            deletedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : null;
        } else {
            JSONObject json_object_drawing = json_object.getJSONObject("drawing");
            String userKey;
            // Same user-key order as Comment: creator, then updater, deleter and sharer. If none
            // is present, the constructor throws JSONException.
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
            JSONObject json_object_group = json_object.getJSONObject("group");
            id = json_object_drawing.getLong("id");
            userId = json_object_user.getLong("id");
            groupId = json_object_group.getLong("id");
            Object obj = json_object_drawing.get("parent_id");
            parentId = obj != JSONObject.NULL ? Long.parseLong(obj.toString()) : null;
            obj = json_object_drawing.get("filename");
            String filename = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json_object_drawing.get("url");
            url = obj != JSONObject.NULL ? obj.toString() : null;
            topLeft = new LatLng2(json_object_drawing.getDouble("tl_lat"), json_object_drawing.getDouble("tl_lng"));
            topRight = new LatLng2(json_object_drawing.getDouble("tr_lat"), json_object_drawing.getDouble("tr_lng"));
            bottomLeft = new LatLng2(json_object_drawing.getDouble("bl_lat"), json_object_drawing.getDouble("bl_lng"));
            obj = json_object_drawing.get("created_at");
            createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
            obj = json_object_drawing.get("updated_at");
            updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
            obj = json_object_drawing.get("deleted_at");
            deletedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : null;
        }

        // complete is true for every Drawing this constructor returns, since any failure above
        // throws instead.
        complete = true;
    }
}
