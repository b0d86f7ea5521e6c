/*
 * Holds one username and converts it to and from JSON: fromJson builds an instance from a string
 * through parseJson, and toJson writes the same single "username" key back out.
 */
package com.alrivel.doweing.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    protected static final String TAG = "b";

    private String username = "";

    public static UserInfo fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            UserInfo info = new UserInfo();
            // parseJson's boolean is ignored here, so an object lacking "username" still yields an
            // instance with an empty username; only text that fails to parse gives null.
            info.parseJson(jsonObject);
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clear() {
        username = "";
    }

    public void setUsername(String username){
        this.username=username;
    }
    public boolean parseJson(JSONObject obj) {
        // Clearing first means a failed parse leaves the username empty rather than keeping a
        // stale value.
        clear();

        if (obj == null) {
            Log.w(TAG, " No JSON information");
            return false;
        }

        try {
            username = obj.getString("username");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // A failure here is only printed, and the object is still serialized.
            jsonObject.put("username", username);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public String getUsername() {
        return username;
    }
}
