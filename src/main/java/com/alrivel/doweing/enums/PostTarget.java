/*
 * Pairs POINT and POST with lower-case strings. fromValue returns the exact match or UNDEFINE, so
 * null or unknown input never yields null.
 */
package com.alrivel.doweing.enums;

import java.util.Objects;

public enum PostTarget {

    POINT("point"),
    POST("post"),
    UNDEFINE(null);

    String value;

    PostTarget(String value) {
        this.value = value;
    }

    public static PostTarget fromValue(String typeValue) {
        for (PostTarget item : values()) {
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
