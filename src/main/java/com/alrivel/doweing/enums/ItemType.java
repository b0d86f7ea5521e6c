/*
 * Pairs four item kinds with lower-case string values. fromValue matches them exactly and returns
 * UNDEFINE for unknown or null input, so it never returns null.
 */
package com.alrivel.doweing.enums;

import java.util.Objects;

public enum ItemType {

    POINT("point"),
    ROUTE("route"),
    DRAWING("drawing"),
    POST("post"),
    UNDEFINE(null);

    String value;

    ItemType(String value) {
        this.value = value;
    }

    public static ItemType fromValue(String typeValue) {
        for (ItemType item : values()) {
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
