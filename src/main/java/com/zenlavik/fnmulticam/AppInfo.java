/*
 * Holds the app version string and the debug flag that AppContext reads at startup.
 */
package com.zenlavik.fnmulticam;

public class AppInfo {
    public static String version = "0.0";
    public static boolean debugEnabled = false;
}
