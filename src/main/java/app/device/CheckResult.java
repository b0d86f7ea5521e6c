/*
 * Carries a final success flag and ApiError, which toString shows as "[result: true, error: ...]".
 */
package app.device;

import app.api.model.ApiError;

public class CheckResult {
    final public boolean  success;
    final public ApiError error;

    public CheckResult(boolean result, ApiError error){
        this.success = result;
        this.error   = error;
    }

    @Override
    public String toString() {
        return "[result: " + success + ", error: " + error + "]";
    }
}
