/*
 * Declares three plain status constants with no string value or lookup.
 */
package com.alrivel.doweing.enums;

public enum SendStatus {

    SUCCESS,
    FAIL,
    SENDING

}
