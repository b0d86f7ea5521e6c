/*
 * Immutable pair: both values are fixed at construction and the getters return them exactly as
 * passed, null included; there is no equals or hashCode.
 */
package com.alrivel.doweing.api;

/**
 * One gender choice of the user profile form: the text shown and the code sent to the server.
 */
public class GenderOption {
    private final String label;
    private final String code;

    public GenderOption(String label, String code) {
        this.label = label;
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }
}
