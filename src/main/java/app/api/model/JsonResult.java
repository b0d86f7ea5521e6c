/*
 * Wraps a response body parsed as a JSON object; text that is not an object throws JSONException.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResult
{
    public final JSONObject json;

    public JsonResult(String json) throws JSONException
    {
        this.json = new JSONObject(json);
    }
}
