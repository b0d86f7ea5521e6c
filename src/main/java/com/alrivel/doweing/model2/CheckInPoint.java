/*
 * Represents a check-in point whose range and start and end times are stored as JSON inside the
 * Trip record's params string. buildParams produces that string, and bind parses it back into the
 * three fields, falling back to fixed defaults when parsing fails. The getters only expose what
 * bind last stored.
 */
package com.alrivel.doweing.model2;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.alrivel.doweing.model3.Trip;
import com.alrivel.doweing.util.Logger;

/**
 * Check-in point whose range and time window are stored as a JSON string in the record's params
 * field.
 */
public class CheckInPoint extends PointModel {

    private static final String TAG = "e";
    /**
     * Selectable range values. The fallback of 300 used by bind is one of them.
     */
    public static final int[] RANGE_OPTIONS = new int[]{50,100,200,300,400,500,600,700,800,900,1000};

    private int range;
    private String startTime;
    private String endTime;

    CheckInPoint(Trip newRecord) {
        super(newRecord);
    }

    /**
     * Null times are written as JSON null, which bind reads back as empty strings.
     */
    public static String buildParams(int range, String startTime, String endTime) {
        JSONObject json = new JSONObject();
        try {

            json.put("range", range);
            // Example: buildParams(100, "09:00", null) gives an object with range 100, start_time
            // "09:00" and end_time null.
            json.put("start_time", startTime != null ? startTime : JSONObject.NULL);
            json.put("end_time", endTime != null ? endTime : JSONObject.NULL);
        }
        catch (JSONException e) {
            Logger.warn(TAG, "params parse fail", e);
        }
        return json.toString();
    }

    @Override
    void bind(Trip model, Object[] props) {
        super.bind(model, props);
        try {
            String params = model.getParams();
            if (params == null) {
                throw new JSONException("params == null");
            }
            // Any failure here jumps to the catch, including a null params string or a missing
            // key. A partly read record therefore never keeps its parsed range.
            JSONObject f = new JSONObject(params);
            range = f.getInt("range");
            Object sT = f.get("start_time");
            startTime = (sT != JSONObject.NULL ? sT.toString() : "");
            Object eT = f.get("end_time");
            endTime = (eT != JSONObject.NULL ? eT.toString() : "");
        }
        catch (JSONException e) {
            Logger.warn(TAG, "params parse fail", e);
            // Every field falls back at once: range becomes 300 and both times become the same
            // empty strings that a JSON null time yields.
            range = 300;
            startTime = "";
            endTime = "";
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "point(checkIn)[id: %d, userId: %d, groupId: %d, title: %s, isOwn: %b]", getId(), getUserId(), getGroupId(), getTitle(), isOwn());
    }

    public String getEndTime() {
        return endTime;
    }

    public int getRange() {
        return range;
    }

    public String getStartTime() {
        return startTime;
    }
}
