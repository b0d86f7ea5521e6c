/*
 * Carries a REST call's outcome in three public final fields; the constructor does not tie success
 * to which of data or error is set, so callers check success first.
 */
package app.device;

import app.api.model.ApiError;

/**
 * Outcome of a REST call: a success flag, the data on success and the error otherwise; all fields
 * are final and fixed at construction.
 */
public class ApiResult<T> {
    final public boolean  success;
    final public T        data;
    final public ApiError error;

    public ApiResult(boolean success, T data, ApiError error){
        this.success = success;
        this.data    = data;
        this.error   = error;
    }

    @Override
    public String toString() {
        return "[result: " + success + ", data: " + data + ", error: " + error + "]";
    }
}
