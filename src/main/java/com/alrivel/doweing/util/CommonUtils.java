/*
 * Stateless static helpers: byte-size text, string joining, the device locale, blank-field checks
 * on text inputs, list-to-array conversion and a connectivity check.
 */
package com.alrivel.doweing.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CommonUtils {
    /**
     * Picks the largest 1024-based unit the size reaches and prints two decimals with no space
     * before the unit; e.g. 1536 gives 1536 / 1024 = 1.5, printed "1.50KB", and 512 gives
     * "512.00Bytes". Only zero gets the "0 Byte" text.
     */
    public static String formatSize(long size) {
        String humanReadableSize;
        DecimalFormat decimalFormat = new DecimalFormat("#.00");

        if (size == 0) {
            humanReadableSize = "0 Byte";
        } else if (size < 1024L) {
            humanReadableSize = decimalFormat.format((double) size) + "Bytes";
        } else if (size < 1048576L) {
            humanReadableSize = decimalFormat.format((double) size / 1024.0D) + "KB";
        } else if (size < 1073741824L) {
            humanReadableSize = decimalFormat.format((double) size / 1048576.0D) + "MB";
        } else {
            humanReadableSize = decimalFormat.format((double) size / 1073741824.0D) + "GB";
        }

        return humanReadableSize;
    }

    /**
     * Appends each kept text followed by the separator, skipping null, empty and trimmed-equal
     * entries, then cuts from the last separator occurrence, which is the trailing one. Example:
     * ["a", "", "b"] with ", " builds "a, b, " and returns "a, b".
     */
    public static String joinStrings(ArrayList<String> texts, String separator, String trimmed) {
        if (trimmed == null) {
            trimmed = "";
        }

        StringBuilder builder = new StringBuilder();
        for (String text : texts) {
            if (text == null) {
                continue;
            }

            if (text.isEmpty()) {
                continue;
            }

            if (text.equals(trimmed)) {
                continue;
            }

            builder.append(text);
            builder.append(separator);
        }

        // When nothing was appended, lastIndexOf gives -1, so the builder stays as it is and the
        // result is an empty string.
        int last = builder.lastIndexOf(separator);
        if (last > 0) {
            builder.delete(last, builder.length());
        }

        return builder.toString();
    }

    public static Locale getLocale(Context context) {
        Locale locale;
        Configuration config;
        int sdkVersion = Build.VERSION.SDK_INT;

        config = context.getResources().getConfiguration();

        // From API 24 the configuration holds a locale list, and its first entry is the top
        // preference; older releases only have the single locale field.
        if (24 <= sdkVersion) {
            locale = config.getLocales().get(0);
        } else {
            locale = config.locale;
        }

        return locale;
    }

    /**
     * Stops at the first input whose trimmed text is empty, so whitespace-only input counts as
     * empty; with no inputs the result is false.
     */
    public static boolean hasEmptyField(EditText... editTexts) {
        boolean isEmpty = false;
        for (EditText editText : editTexts) {
            String text = editText.getText().toString().trim();

            if (text == null || text.isEmpty()) {
                isEmpty = true;
                break;
            }
        }

        return isEmpty;
    }

    /**
     * An empty list yields null, not a zero-length array.
     */
    public static long[] toLongArray(ArrayList<Long> arrayList) {
        if (arrayList.size() == 0) {
            return null;
        } else {
            long[] longs = new long[arrayList.size()];
            for (int i = 0; i < arrayList.size(); i++) {
                longs[i] = arrayList.get(i);
            }
            return longs;
        }
    }

    /**
     * Check if network connected
     * @param context context
     * @return true if network connected
     */
    public static boolean isNetworkConnected(Context context) {
        boolean bIsConnect = false;
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr != null) {
                NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    bIsConnect = true;
                }
            }
        } catch (Exception e) {
            // Any failure while querying the system service is reported as disconnected instead of
            // being thrown.
            bIsConnect = false;
            e.printStackTrace();
        }
        return bIsConnect;
    }
}
