/*
 * Pairs role constants with lower-case strings. fromValue does an exact, case-sensitive match and
 * returns EMPTY, whose value is null, for unknown or null input.
 */
package com.alrivel.doweing.enums;

import java.util.Objects;

public enum MemberRole2 {
    OWNER("owner"),
    ADMINISTRATOR("administrator"),
    MEMBER("member"),
    INVITEE("invitee"),
    EXPECTANT("expectant"),
    EMPTY(null);

    String value;

    MemberRole2(String value) {
        this.value = value;
    }

    /**
     * For example, "invitee" gives INVITEE, while "Invitee" gives EMPTY.
     */
    public static MemberRole2 fromValue(String typeValue) {
        for (MemberRole2 item : values()) {
            if (Objects.equals(item.getValue(), typeValue)) {
                return item;
            }
        }

        return EMPTY;
    }

    public String getValue() {
        return value;
    }
}
