/*
 * Pairs five visibility levels with lower-case strings. The scan is exact and case-sensitive, so
 * "secret" gives SECRET, while "SECRET" or null gives UNDEFINE.
 */
package com.alrivel.doweing.enums;

import java.util.Objects;

public enum Visibility {

    OPEN("open"),
    CLOSED("closed"),
    SECRET("secret"),
    CHANNEL("channel"),
    PERSONAL("personal"),
    UNDEFINE(null);

    String value;

    Visibility(String value) {
        this.value = value;
    }

    public static Visibility fromValue(String typeValue) {
        for (Visibility item : values()) {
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
