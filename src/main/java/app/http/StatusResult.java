/*
 * Pairs a success flag with a message, and the constructor sets both, replacing the field
 * defaults.
 */
package app.http;

public class StatusResult {
    public StatusResult(boolean success, String message)
    {
        this.success = success;
        this.message = message;
    }
    public boolean	success		= false;
    public String message = "";
}
