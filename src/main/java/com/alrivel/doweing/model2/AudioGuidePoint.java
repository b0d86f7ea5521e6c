/*
 * Reads and writes an audio guide point's settings, a JSON object with range, resource_type and
 * tts_content, on top of the point fields that PointModel handles. buildParams produces that JSON,
 * bind parses it back and falls back to defaults, and getResourceTypeName turns a resource type
 * into a display string.
 */
package com.alrivel.doweing.model2;

import android.content.Context;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model3.Trip;
import com.alrivel.doweing.util.Logger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audio guide point whose settings are stored as a JSON string in the point record's params field.
 */
public class AudioGuidePoint extends PointModel {
    private static final String TAG = "b";
    /**
     * Selectable trigger ranges; bind falls back to 10, the first entry.
     */
    public static final int[] RANGES = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500};
    /**
     * These are the three values getResourceTypeName maps to strings; any other value gets an
     * empty name.
     */
    public static final String[] RESOURCE_TYPES = {"audio_file", "audio_records", "text_to_speech"};

    private int range;
    private String resourceType;
    private String ttsContent;

    /**
     * tts_content is written as JSON null rather than left out. bind reads the key with get, which
     * throws for a missing key and would reset all three fields.
     */
    public static String buildParams(int range, String resourceType, String ttsContent) {
        JSONObject params = new JSONObject();
        try {
            params.put("range", range);
            params.put("resource_type", resourceType);
            params.put("tts_content", (ttsContent == null) ? JSONObject.NULL : ttsContent);
        } catch (JSONException error) {
            Logger.warn(TAG, "params parse fail", error);
        }
        return params.toString();
    }

    /**
     * A null resourceType throws NullPointerException from the string switch.
     */
    public static String getResourceTypeName(Context ctx, String resourceType) {
        int resId;
        switch (resourceType) {
            case "audio_file":
                resId = R.string.point_audio_guide_resource_type_item1;
                break;
            case "audio_records":
                resId = R.string.point_audio_guide_resource_type_item2;
                break;
            case "text_to_speech":
                resId = R.string.point_audio_guide_resource_type_item3;
                break;
            default:
                return "";
        }
        return ctx.getString(resId);
    }

    @Override
    void bind(Trip realmPoint, Object[] args) {
        // The point fields are bound first; the parsing below sets only the three audio fields.
        super.bind(realmPoint, args);
        try {
            String status = realmPoint.getParams();
            // Throwing here sends a missing params value to the same defaults as malformed JSON.
            if (status == null) throw new JSONException("params == null");
            JSONObject params = new JSONObject(status);
            // A missing range, resource_type or tts_content key throws. All three fields then fall
            // back together, not just the missing one.
            this.range = params.getInt("range");
            Object value = params.get("resource_type");
            // An explicit JSON null becomes audio_file, the same default the catch block uses.
            this.resourceType = (value != JSONObject.NULL) ? value.toString() : "audio_file";
            value = params.get("tts_content");
            this.ttsContent = (value != JSONObject.NULL) ? value.toString() : null;
        } catch (JSONException error) {
            Logger.warn(TAG, "params parse fail", error);
            this.range = 10;
            this.resourceType = "audio_file";
            this.ttsContent = null;
        }
    }

    AudioGuidePoint(Trip realmPoint) {
        super(realmPoint);
    }

    public int getRange() {
        return range;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getTtsContent() {
        return ttsContent;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH,
                "point(audioGuide)[id: %d, userId: %d, groupId: %d, title: %s, isOwn: %b]",
                getId(),
                getUserId(),
                getGroupId(),
                getTitle(),
                isOwn()
        );
    }
}
