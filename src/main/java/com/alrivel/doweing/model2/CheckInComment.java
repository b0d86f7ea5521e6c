/*
 * Models a comment that marks a check-in, whose params JSON carries type "check_in" and a method
 * string. buildCheckInParams writes that JSON, isCheckIn tests for it, and bind reads the method
 * back out.
 */
package com.alrivel.doweing.model2;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.alrivel.doweing.model3.Profile2;
import com.alrivel.doweing.util.Logger;

public class CheckInComment extends CommentItem {

    private static final String TAG = "d";

    /**
     * "manual" is also what bind falls back to when the method value is an explicit JSON null.
     */
    public static final String[] METHODS = {"manual", "auto"};

    private String method;

    /**
     * For example, buildCheckInParams("auto") gives an object with type "check_in" and method
     * "auto"; a JSONException is only logged, and whatever was already put is still returned.
     */
    public static String buildCheckInParams(String method) {
        JSONObject params = new JSONObject();

        try {
            params.put("type", "check_in");
            params.put("method", method);
        }
        catch (JSONException e) {
            Logger.warn(TAG, "params parse fail", e);
        }

        return params.toString();
    }

    public static boolean isCheckIn(JSONObject params) {
        // optString with a "" default makes a missing type yield false rather than throw.
        return (params.optString("type", "")).equals("check_in");
    }

    CheckInComment(Profile2 user, JSONObject params) {
        super(user, params);
    }

    @Override
    void bind(Profile2 user, Object[] fields) {
        super.bind(user, fields);

        JSONObject params = (JSONObject)fields[0];
        try {
            Object o = params.get("method");
            // A missing "method" key makes get throw; that is logged and method keeps its earlier
            // value.
            method = (o != JSONObject.NULL) ? o.toString() : "manual";
        }
        catch (JSONException e) {
            Logger.warn(TAG, "params parse fail", e);
        }
    }

    public String getMethod() {
        return method;
    }

    @Override
    public String toString() {
        String str = null;

        // POST labels the target id postId, POINT labels it pointId, and any other type omits it.
        switch (getType()) {
            case POST :
                str = String.format(Locale.ENGLISH, "comment(checkIn)[id: %d, userId: %d, postId: %d, content: %s, isOwn: %b]",
                        getCommentId(), getUserId(), getTargetId(), getContent(), isOwn());
                break;

            case POINT :  // 景點打卡
                str = String.format(Locale.ENGLISH, "comment(checkIn)[id: %d, userId: %d, pointId: %d, content: %s, isOwn: %b]",
                        getCommentId(), getUserId(), getTargetId(), getContent(), isOwn());
                break;

            default: // 一般打卡
                str = String.format(Locale.ENGLISH, "comment(checkIn)[id: %d, userId: %d, content: %s, isOwn: %b]",
                        getCommentId(), getUserId(), getContent(), isOwn());
                break;
        }

        return str;
    }
}
