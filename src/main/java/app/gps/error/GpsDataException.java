/*
 * Checked exception that carries only a message string.
 */
package app.gps.error;

public class GpsDataException extends Exception {
    public GpsDataException(String message) {
        super(message);
    }
}
