/*
 * Minimal static logger that writes messages, prefixed with the caller, under one fixed tag. It
 * logs only while its own enabled flag is true, and that flag is separate from Logger.enabled.
 */
package app.logging;

import android.util.Log;

public class AppLog
{
    public static boolean enabled = false;

    public static void debug(String caller, String msg)
    {
        if (enabled)
            Log.d("Vistacam Player", caller + ": " + msg);
    }

    public static void error(String caller, String msg)
    {
        if (enabled)
            Log.e("Vistacam Player", caller + ": " + msg);
    }

    public static void info(String caller, String msg)
    {
        if (enabled)
            Log.i("Vistacam Player", caller + ": " + msg);
    }
}
