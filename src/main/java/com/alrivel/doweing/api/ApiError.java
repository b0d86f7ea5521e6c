package com.alrivel.doweing.api;

import android.content.Context;

import com.zenlavik.nv.camera.R;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable view of one failed API call: a numeric code, plus an optional message and raw JSON
 * body.
 */
public class ApiError {
    /** The API server error code. */
    public final int code;

    /** The API server error message. */
    public final String message;

    /** The JSON object returned from the server. **/
    public final JSONObject json;

    private ApiError(int code, String message, JSONObject json) {
        this.code = code;
        this.message = message;
        this.json = json;
    }

    /**
     * Builds an error with no message or JSON, so getErrorMessage falls back to the bare code
     * string unless the code has a fixed case.
     */
    public static ApiError ofCode(int code) {
        return new ApiError(code, null, null);
    }

    /**
     * A null response yields null rather than an ApiError, so callers must check the result.
     */
    public static ApiError fromResponse(app.api.model.ApiError error) {
        if (error == null) {
            return null;
        }

        return new ApiError(error.code, error.message, error.json);
    }

    /**
     * Get the error message for the code.
     *
     * @param context Context used to look up string resources.
     *
     * @return The error message.
     */
    public String getErrorMessage(Context context) {
        // Fixed messages append the code in parentheses, e.g. -2004 gives "Group was not found in
        // the database.(-2004)".
        switch (code) {
            /* User not found */
            case -3001:
                return "User not found." + "(" + code + ")";

            /* User(s) not found */
            case -2003:
                return "User was not found in the database." + "(" + code + ")";

            /* Group(s) not found */
            case -2004:
                return "Group was not found in the database." + "(" + code + ")";

            /* Point(s) not found */
            case -2005:
                return "Point was not found in the database." + "(" + code + ")";

            /* Route(s) not found */
            case -2006:
                return "Route was not found in the database." + "(" + code + ")";

            /* Drawing(s) not found */
            case -2007:
                return "Drawing was not found in the database." + "(" + code + ")";

            /* Post(s) not found */
            case -2008:
                return "Post was not found in the database." + "(" + code + ")";

            /* Picture(s) not found */
            case -2009:
                return "Picture was not found in the database." + "(" + code + ")";

            /* Audio(s) not found */
            case -2010:
                return "Audio was not found in the database." + "(" + code + ")";

            /* Video(s) not found */
            case -2011:
                return "Video was not found in the database." + "(" + code + ")";

            /* Comment(s) not found */
            case -2012:
                return "Comment was not found in the database." + "(" + code + ")";

            /* Picture can not be compressed */
            case -2013:
                return "Picture can not be compressed." + "(" + code + ")";

            /* Validation errors: falls through to the generic message if none match */
            case 2000:
                // Any missing level of error.validation_errors, or no "validation.unique" entry,
                // leaves this case without a return, so it falls through to default.
                if (json != null) {
                    JSONObject error = json.optJSONObject("error");
                    if (error != null) {
                        JSONObject validationErrors = error.optJSONObject("validation_errors");
                        if (validationErrors != null) {
                            JSONArray array = validationErrors.optJSONArray("username");
                            if (array != null) {
                                for (int i = 0; i < array.length(); ++i) {
                                    // A non-string or missing entry reads as "" and never matches.
                                    if (array.optString(i, "").equals("validation.unique")) {
                                        return context.getString(R.string.username_taken_message);
                                    }
                                }
                            }
                            // Username is checked first, so when both fields report
                            // "validation.unique" only the username message is returned.
                            array = validationErrors.optJSONArray("email");
                            if (array != null) {
                                for (int i = 0; i < array.length(); ++i) {
                                    if (array.optString(i, "").equals("validation.unique")) {
                                        return context.getString(R.string.email_taken_message);
                                    }
                                }
                            }
                        }
                    }
                }
            // With no message the result is only the code, e.g. "2000"; with one it is
            // "message(2000)".
            default:
                return message != null ? message + "(" + code + ")" : String.valueOf(code);
        }
    }

    @Override
    public String toString() {
        return "[code: " + code + ", message: " + message + ", json: " + json + "]";
    }
}
