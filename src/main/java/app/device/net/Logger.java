/*
 * Static logging front end that writes messages, prefixed with their tag, to the Android log under
 * one fixed tag. When a listener is set, it also passes the same tag and message on to that
 * listener, and nothing happens while enabled is false.
 */
package app.device.net;

import android.util.Log;

public class Logger
{
	public static boolean enabled = false;
	private static LogListener listener = null;

	/**
	 * Verbose and trace calls are always dropped, even when enabled is true.
	 */
	public static void verbose(String tag, String msg)
	{
	}

	public static void debug(String tag, String msg)
	{
		if (enabled)
		{
			Log.d("Vistacam", tag + ": " + msg);
			if (listener != null)
				listener.debug(tag, msg);
		}
	}

	public static void error(String tag, String msg)
	{
		if (enabled)
		{
			Log.e("Vistacam", tag + ": " + msg);
			if (listener != null)
				listener.error(tag, msg);
		}
	}

	/**
	 * The stack trace is joined onto the message, so a listener receives one combined string.
	 */
	public static void error(String tag, String msg, Throwable tr)
	{
		error(tag, msg + ": " + Log.getStackTraceString(tr));
	}
	public static void debug(String tag, String msg, Throwable tr)
	{
		debug(tag, msg + ": " + Log.getStackTraceString(tr));
	}
	/**
	 * log is an alias for debug, with or without a Throwable.
	 */
	public static void log(String tag, String msg)
	{
		debug(tag, msg);
	}
	public static void log(String tag, String msg, Throwable tr)
	{
		debug(tag, msg + ": " + Log.getStackTraceString(tr));
	}
	public static void info(String tag, String msg)
	{
		if (enabled)
		{
			Log.i("Vistacam", tag + ": " + msg);
			if (listener != null)
				listener.info(tag, msg);
		}
	}

	public static void trace(String tag, String msg)
	{
	}

	public static void warn(String tag, String msg)
	{
		if (enabled)
		{
			Log.w("Vistacam", tag + ": " + msg);
			if (listener != null)
				listener.warn(tag, msg);
		}
	}

	/**
	 * Receives a copy of each debug, error, info and warn message, but only after the enabled
	 * check has passed.
	 */
	public interface LogListener
	{
		void debug (String tag, String msg);
		void error (String tag, String msg);
		void info (String tag, String msg);
		void warn (String tag, String msg);
	}
}
