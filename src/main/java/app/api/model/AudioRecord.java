/*
 * Parses an audio record from JSON in one of two shapes: flat fields, or an object holding audio
 * and point sub-objects. Timestamps go through DateUtil with the pattern yyyy-MM-dd HH:mm:ss. A
 * JSON null created or updated time becomes 0, while a null deleted time stays null.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtil;

public class AudioRecord
{
    public final long id;
    public final String filename;
    public final String url;
    public final long pointId;
    public final long createdAt;
    public final long updatedAt;
    public final Long deletedAt;

    public AudioRecord(String json) throws ParseException, JSONException
    {
        JSONObject json_object = new JSONObject(json);
        // The presence of an audio key alone selects the wrapped shape. Every key read below must
        // then exist, or get and getLong throw JSONException.
        if (!json_object.has("audio")) {
            id = json_object.getLong("id");
            pointId = json_object.getLong("point_id");
            Object obj = json_object.get("filename");
            filename = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json_object.get("url");
            url = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json_object.get("created_at");
            createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
            obj = json_object.get("updated_at");
            updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
            obj = json_object.get("deleted_at");
            deletedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : null;
        } else {
            JSONObject json_object_audio = json_object.getJSONObject("audio");
            JSONObject json_object_point = json_object.getJSONObject("point");
            id = json_object_audio.getLong("id");
            // In the wrapped shape the point id comes from the point object's own id, not from a
            // point_id field.
            pointId = json_object_point.getLong("id");
            Object obj = json_object_audio.get("filename");
            filename = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json_object_audio.get("url");
            url = obj != JSONObject.NULL ? obj.toString() : null;
            obj = json_object_audio.get("created_at");
            createdAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
            obj = json_object_audio.get("updated_at");
            updatedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
            obj = json_object_audio.get("deleted_at");
            deletedAt = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : null;
        }
    }
}
