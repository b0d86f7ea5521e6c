/*
 * Pairs PoiType constants with strings. NORMAL is stored as "poi", so fromValue("poi") yields
 * NORMAL, while fromValue("normal") falls through to UNDEFINE.
 */
package com.alrivel.doweing.enums;

import java.util.Objects;

public enum PoiType{
    NORMAL("poi"),
    SPEED_CAM("speed_cam"),
    AUDIO_GUIDE("audio_guide"),
    CHECK_IN("check_in"),
    UNDEFINE(null);

    String value;

    PoiType(String value) {
        this.value = value;
    }

    public static PoiType fromValue(String typeValue) {
        for (PoiType item : values()) {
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
