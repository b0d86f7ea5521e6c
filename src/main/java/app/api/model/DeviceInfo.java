/*
 * Parses a device record from a JSON object. Construction succeeds only when id and user_id are
 * numeric and every other key read below is present, whether null or not.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtil;

public class DeviceInfo
{
    public DeviceInfo(String json) throws ParseException, JSONException
    {
        // Any missing key throws JSONException. A non-null created_at or updated_at that DateUtil
        // can't parse with yyyy-MM-dd HH:mm:ss throws ParseException.
        JSONObject json_object = new JSONObject(json);
        long id = json_object.getLong("id");
        long user_id = json_object.getLong("user_id");
        Object obj = json_object.get("manufacturer");
        String manufacturer = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("model");
        String model = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("platform");
        String platform = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("platformVer");
        String platformVer = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("fcmToken");
        String fcmToken = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("created_at");
        long created_at = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
        obj = json_object.get("updated_at");
        long updated_at = obj != JSONObject.NULL ? DateUtil.parse("yyyy-MM-dd HH:mm:ss", obj.toString()) : 0;
    }
}
