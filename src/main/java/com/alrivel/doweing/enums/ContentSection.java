/*
 * Declares ten plain constants with no attached string or lookup method.
 */
package com.alrivel.doweing.enums;

public enum ContentSection {
    TITLE,
    BODY,
    POINT,
    ROUTE,
    DRAWING,
    PICTURE,
    AUDIO,
    VIDEO,
    ARRAY,
    ERROR;
}
