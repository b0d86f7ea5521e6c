/*
 * Static logging front end that writes nothing until the public enabled flag is set to true, as it
 * starts false. Each message is prefixed with the caller's source name and sent to
 * android.util.Log under one fixed tag.
 */
package com.alrivel.doweing.util;

import android.util.Log;

@SuppressWarnings("unused")
public class Logger {
	public static boolean enabled;
    private static final String tag = "c";

    public static void debug(String source, String msg) {
		if (enabled) {
			Log.d(tag, source + ": " + msg);
		}
	}

	public static void debug(String source, String msg, Throwable t) {
		if (enabled) {
			Log.d(tag, source + ": " + msg, t);
		}
	}

	public static void info(String source, String msg) {
		if (enabled) {
			Log.i(tag, source + ": " + msg);
		}
	}

	public static void warn(String source, String msg) {
		if (enabled) {
			Log.w(tag, source + ": " + msg);
		}
	}

	public static void warn(String source, String msg, Throwable t) {
		if (enabled) {
			Log.w(tag, source + ": " + msg, t);
		}
	}

	public static void error(String source, String msg) {
		if (enabled) {
			Log.e(tag, source + ": " + msg);
		}
	}
}
