/*
 * Sends info and debug messages to the Android log under one tag, prefixed with the sender, while
 * enabled is true.
 */
package app.log;

import android.util.Log;

public class Logger {
    public static boolean enabled = true;
    public static void logInfo(String sender, String s) {
        if (enabled)
            Log.i("AppTrace",sender + ": " + s);
    }
    public static void logDebug(String sender, String s) {
        if (enabled)
            Log.d("AppTrace",sender + ": " + s);
    }
}
