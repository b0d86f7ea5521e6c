/*
 * Converts date text to epoch milliseconds and back, building a new SimpleDateFormat per call with
 * Locale.US and the device's default time zone.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date text of the REST models: parses a date string of the given pattern into epoch milliseconds
 * and formats milliseconds back.
 */
public class DateUtil {

    public static long parse(String format, String text) throws ParseException {
        // Throws ParseException when the start of the text does not match the pattern.
        return new SimpleDateFormat(format, Locale.US).parse(text).getTime();
    }

    public static String format(String format, long time) {
        return new SimpleDateFormat(format, Locale.US).format(new Date(time));
    }
}
