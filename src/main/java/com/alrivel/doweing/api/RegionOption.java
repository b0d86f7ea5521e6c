/*
 * Immutable in the same way: label and code are set once in the constructor and returned
 * unchanged, so two options with equal text are still distinct objects.
 */
package com.alrivel.doweing.api;

/**
 * One region (locale) choice of the user profile form: the text shown and the code sent to the server.
 */
public class RegionOption {
    private final String label;
    private final String code;

    public RegionOption(String label, String code) {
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
