package com.jieli.lib.dv.control.json.bean;

import androidx.collection.ArrayMap;

/**
 * Stand-in for the JieLi DV SDK's notification (not served by any registry): a topic, its
 * parameters and an error type (0 = none).
 */
public class NotifyInfo {
    private final String topic;
    private final ArrayMap<String, String> params;
    private final int errorType;

    public NotifyInfo(String topic, ArrayMap<String, String> params, int errorType) {
        this.topic = topic;
        this.params = params;
        this.errorType = errorType;
    }

    public String getTopic() {
        return topic;
    }

    public ArrayMap<String, String> getParams() {
        return params;
    }

    public int getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "NotifyInfo{topic=" + topic + ", params=" + params + ", errorType=" + errorType + "}";
    }
}
