/*
 * Speed camera point whose type, range, altitude, direction and speed limit live in a Trip's JSON
 * params string. toJsonParams writes that string and bind reads it back, falling back to fixed
 * defaults when it is missing or incomplete. The static arrays list the choices on offer,
 * getLocalizedLabel maps type and altitude keys to resource text, and parseDirectionAngles turns a
 * direction into a pair of angles.
 */
package com.alrivel.doweing.model2;

import android.content.Context;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model3.Trip;
import com.alrivel.doweing.util.Logger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedCamPoint extends PointModel {

    private static final String TAG = "k0";

    public static final String[] TYPE_VALUES = new String[] {"fixed", "mobile"};
    public static final int[] RANGE_VALUES = new int[] {300, 400, 500, 600, 700, 800, 900, 1000,
            1100, 1200, 1300, 1400, 1500};
    public static final String[] ALTITUDE_VALUES = new String[] {"none", "plane_road",
            "elevated_road"};
    public static final int[] SPEED_LIMIT_VALUES = new int[] {40, 50, 60, 70, 80, 90, 100, 110, 120,
            130, 140, 150, 160, 170, 180};

    private String cameraType;
    private int range;
    private String altitude;
    private String direction;
    private int speedLimit;

    /**
     * Any key outside TYPE_VALUES and ALTITUDE_VALUES gives an empty string; "none" uses the
     * generic unselected label.
     */
    public static String getLocalizedLabel(Context context, String typeOrAltitude) {
        switch (typeOrAltitude) {
            case "fixed":
                return context.getString(R.string.point_speed_cam_type_fixed_item);
            case "mobile":
                return context.getString(R.string.point_speed_cam_type_mobile_item);
            case "none":
                return context.getString(R.string.point_unselected_item);
            case "plane_road":
                return context.getString(R.string.point_speed_cam_altitude_plane_road_item);
            case "elevated_road":
                return context.getString(R.string.point_speed_cam_altitude_elevated_road_item);
            default:
                return "";
        }
    }

    public static String toJsonParams(String type, int range, String altitude,
                                      String direction, int speedLimit) {
        // A JSONException is only logged, so the returned string may lack every key put after the
        // failure.
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
            obj.put("range", range);
            // Null altitude or direction is stored as JSON null, and bind reads it back
            // as "none".
            obj.put("altitude", altitude != null ? altitude : JSONObject.NULL);
            obj.put("direction", direction != null ? direction : JSONObject.NULL);
            obj.put("speed_limit", speedLimit);
        } catch (JSONException e) {
            Logger.warn(TAG, "params parse fail", e);
        }
        return obj.toString();
    }

    /**
     * "none" gives {0, 360}; a whole-number bearing such as "90" gives start 90 - 15 + 180 = 255
     * and 30, so a 30-wide span from start is centred on 270, the opposite bearing. A non-integer
     * such as "12.5" fails Integer.valueOf and keeps {0, 360}.
     */
    public static float[] parseDirectionAngles(String direction) {
        float start = 0;
        float end = 360;
        try {
            if (!direction.equals("none")) {
                float angle = Integer.valueOf(direction);
                start = angle - 15 + 180;
                end = 30;
            }
        } catch (NumberFormatException e) {
            Logger.warn(TAG, "direction parse fail", e);
        }
        return new float[] { start, end };
    }

    SpeedCamPoint(Trip trip) {
        super(trip);
    }

    @Override
    void bind(Trip trip, Object[] args) {
        super.bind(trip, args);

        try {
            // Speed camera settings are stored as JSON params
            String status = trip.getParams();
            // A null params string is turned into a JSONException so it takes the same default
            // path as malformed JSON.
            if (status == null)
                throw new JSONException("params == null");

            JSONObject json = new JSONObject(status);
            // json.get throws for a missing key, so one absent field sends the whole object to the
            // defaults; a JSON null type, altitude or direction becomes "none".
            Object type = json.get("type");
            cameraType = (type != JSONObject.NULL) ? type.toString() : "none";
            range = json.getInt("range");
            Object altitude = json.get("altitude");
            this.altitude = (altitude != JSONObject.NULL) ? altitude.toString() : "none";
            Object direction = json.get("direction");
            this.direction = (direction != JSONObject.NULL) ? direction.toString() : "none";
            speedLimit = json.getInt("speed_limit");
        } catch (JSONException e) {
            Logger.warn(TAG, "params parse fail", e);

            // Every field is reset here, including ones read before the failure, so a partly valid
            // string never leaves a mix of parsed and default values.
            cameraType = "fixed";
            range = 300;
            altitude = "none";
            direction = "none";
            speedLimit = 120;
        }
    }

    public String getAltitude() {
        return altitude;
    }

    public String getDirection() {
        return direction;
    }

    public int getRange() {
        return range;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public String getCameraType() {
        return cameraType;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "point(speedCam)[id: %d, userId: %d, " +
                        "groupId: %d, title: %s, isOwn: %b]",
                getId(), getUserId(), getGroupId(), getTitle(), isOwn());
    }
}
