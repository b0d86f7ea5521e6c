/*
 * Converts a date string into epoch milliseconds, and a count of seconds into an HH:mm:ss clock
 * string.
 */
package com.zenlavik.fnmulticam.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Parses in the default locale and time zone. Text that can't be parsed returns 0, the same
     * value as the epoch instant itself.
     */
    public static Long parseDate(String input, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = null;
        try {
            date = sdf.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date != null)
            return date.getTime();
        return Long.valueOf(0);
    }

    /**
     * The argument is in seconds and is multiplied by 1000. UTC avoids an offset, and HH wraps at
     * 24 hours: 90061 seconds gives "01:01:01".
     */
    public static String formatDuration(long millisecond) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(tz);
        return formatter.format(new Date(millisecond * 1000L));
    }
}
