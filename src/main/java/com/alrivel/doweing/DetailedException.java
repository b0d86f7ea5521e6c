/*
 * Unchecked exception whose message reads "method: errorMessage", so callers need not declare it.
 */
package com.alrivel.doweing;

public class DetailedException extends RuntimeException
{
    public DetailedException(String method, String errorMessage) {
        super(method + ": " + errorMessage);
    }
}
