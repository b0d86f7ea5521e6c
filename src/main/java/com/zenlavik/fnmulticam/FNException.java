package com.zenlavik.fnmulticam;

/**
 * Unchecked exception whose message joins type and message as "type: message".
 */
public class FNException extends RuntimeException {
    public FNException(String type, String message) {
        super(type + ": " + message);
    }
}
