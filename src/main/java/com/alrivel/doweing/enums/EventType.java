/*
 * Pairs event constants with dotted string values and maps strings back to them. fromValue scans
 * values() in declaration order and falls back to UNDEFINE, so it never returns null.
 */
package com.alrivel.doweing.enums;

import java.util.Objects;

public enum EventType {
    TEXT("text"),
    PICTURE_SEND("picture.sent"),
    AUDIO_SEND("audio.sent"),
    VIDEO_SEND("video.sent"),
    POINT_CREATED("point.created"),
    ROUTE_CREATED("route.created"),
    DRAWING_CREATED("drawing.created"),
    POST_CREATED("post.created"),
    POINT_SHARED("point.shared"),
    ROUTE_SHARED("route.shared"),
    DRAWING_SHARED("drawing.shared"),
    POST_SHARED("post.shared"),
    /**
     * Its null value lets a null lookup match here, because Objects.equals(null, null) is true.
     */
    UNDEFINE(null);

    String value;

    EventType(String value) {
        this.value = value;
    }

    /**
     * Matching is exact and case-sensitive: "post.shared" gives POST_SHARED, while "Post.Shared"
     * gives UNDEFINE.
     */
    public static EventType fromValue(String typeValue) {
        for (EventType item : values()) {
            if (Objects.equals(item.getValue(), typeValue)) {
                return item;
            }
        }

        return UNDEFINE;
    }

    public String getValue() {
        return value;
    }
}
