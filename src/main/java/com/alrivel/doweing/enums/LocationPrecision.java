/*
 * Declares three plain precision constants with no string value or lookup.
 */
package com.alrivel.doweing.enums;

public enum LocationPrecision {
    PRECISE,
    BLUR,
    FIXED;
}
