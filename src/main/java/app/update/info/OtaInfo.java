/*
 * Holds the name, version, file name, download link and creation time of one update read from a
 * parsed JSON object. loadJson clears every field first, so a null object leaves all five empty
 * and returns false.
 */
package app.update.info;

import android.util.Log;

import app.json.ParsedJsonObject;

public class OtaInfo {

    public String name = new String("");
    public String version = new String("");
    public String filename = new String("");
    public String downloadUrl = new String("");
    public String createdAt = new String("");

    public void clear() {
        name = "";
        version = "";
        filename = "";
        downloadUrl = "";
        createdAt = "";
    }

    public boolean loadJson(ParsedJsonObject json) {
        clear();
        if (json == null) {
            Log.w("Ota", " No JSON information");
            return false;
        }
        try {
            // "id", "description" and "updated_at" are read but not kept
            json.getStringOrEmpty("id");
            name = json.getStringOrEmpty("name");
            version = json.getStringOrEmpty("version");
            json.getStringOrEmpty("description");
            filename = json.getStringOrEmpty("filename");
            // The JSON value is appended to a fixed base URL with no separator added.
            downloadUrl = "https://testapi.updates.example/v2.1" + json.getStringOrEmpty("download_url");
            createdAt = json.getStringOrEmpty("created_at");
            json.getStringOrEmpty("updated_at");
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
