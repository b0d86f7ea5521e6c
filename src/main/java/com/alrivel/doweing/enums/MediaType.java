/*
 * Declares four plain media constants with no string value or lookup.
 */
package com.alrivel.doweing.enums;

public enum MediaType {
    PICTURE,
    AUDIO,
    VIDEO,
    FILE,
}
