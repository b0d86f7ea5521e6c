/*
 * Models an error as a numeric code, an optional message and a JSON object that is never null.
 * fromJson reads a server body in one of two shapes: an error object holding code and message, or
 * an error string with error_description, which is mapped to codes 100 to 105. ofMessage builds
 * local errors with code 10000. Both paths end in the private constructor, which keeps the raw
 * body as json when it parses and otherwise builds one from the code and message.
 */
package app.api.model;

import app.device.net.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError
{
    private static final String TAG = "f";
    public final int code;
    public final String message;
    public final JSONObject json;

    private ApiError(int code, String message)
    {
        this(code, message, null);
    }

    /**
     * If json_string is null or fails to parse, json becomes an object with error set to the code
     * and message set to the message. With a null message, put drops that key, leaving only error.
     */
    private ApiError(int code, String message, String json_string)
    {
        this.code = code;
        this.message = message;
        JSONObject json_object = null;
        if (json_string != null) {
            try {
                json_object = new JSONObject(json_string);
            } catch (JSONException e) {
                Logger.error(TAG, "error parse fail", e);
            }
        }
        if (json_object == null) {
            json_object = new JSONObject();
            try {
                json_object.put("error", code);
                json_object.put("message", message);
            } catch (JSONException e) {
                Logger.error(TAG, "error parse fail", e);
            }
        }
        this.json = json_object;
    }

    public static ApiError ofMessage(String message)
    {
        return new ApiError(10000, message);
    }

    /**
     * Returns null when the body is valid JSON but has no error key, so callers must handle null
     * as well as an ApiError. Null or empty input gives code 10001 with a fixed message. Text that
     * is not a JSON object gives 10001 with the raw text as the message.
     */
    public static ApiError fromJson(String json_string)
    {
        ApiError error = null;
        if (json_string != null && !json_string.equals("")) {
            try {
                JSONObject json = new JSONObject(json_string);
                if (json.has("error")) {
                    int code = -1;
                    String message = null;
                    try {
                        JSONObject json_error = json.getJSONObject("error");
                        code = json_error.getInt("code");
                        Object obj = json_error.get("message");
                        message = obj != JSONObject.NULL ? obj.toString() : null;
                    } catch (JSONException e) {
                        // Reached when error is not an object or lacks code or message. Example:
                        // error invalid_grant with error_description bad maps to tmpCode 2 and
                        // then to code 103. An unlisted string such as x keeps tmpCode at -1 and
                        // falls through to code 100.
                        String s = json.getString("error");
                        int tmpCode = -1;
                        switch (s) {
                            case "invalid_request":
                                tmpCode = 0;
                                break;
                            case "invalid_client":
                                tmpCode = 1;
                                break;
                            case "invalid_grant":
                                tmpCode = 2;
                                break;
                            case "unauthorized_client":
                                tmpCode = 3;
                                break;
                            case "unsupported_grant_type":
                                tmpCode = 4;
                                break;

                        }
                        switch (tmpCode) {
                            case 0:
                                code = 101;
                                break;
                            case 1:
                                code = 102;
                                break;
                            case 2:
                                code = 103;
                                break;
                            case 3:
                                code = 104;
                                break;
                            case 4:
                                code = 105;
                                break;

                            default:
                                code = 100;
                                break;
                        }

                        // If error_description is absent, get throws, and the outer catch replaces
                        // the whole result with code 10001 and the raw body as the message.
                        Object obj = json.get("error_description");
                        message = obj != JSONObject.NULL ? obj.toString() : null;
                    }
                    error = new ApiError(code, message, json_string);
                }
            } catch (JSONException e) {
                error = new ApiError(10001, json_string);
            }
        } else {
            error = new ApiError(10001, "Server error is empty.");
        }
        return error;
    }

    @Override
    public String toString()
    {
        return "[json: " + json.toString() + "]";
    }
}
