/*
 * Reads a file's url and filename from a JSON object, where a JSON null gives a Java null.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfo
{
    public final String url;
    public final String filename;


    public FileInfo(String json) throws JSONException
    {
        JSONObject json_object = new JSONObject(json);

        // mime must be present, like filename and url, because an absent key makes get throw
        // JSONException.
        Object obj = json_object.get("mime");
        String mime = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("filename");
        filename = obj != JSONObject.NULL ? obj.toString() : null;
        obj = json_object.get("url");
        url = obj != JSONObject.NULL ? obj.toString() : null;
    }
}
