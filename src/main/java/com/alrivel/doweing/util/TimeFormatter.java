/*
 * Static date and time helpers on SimpleDateFormat, each call making its own formatter. Units and
 * zones differ: formatUtcTime and formatMinuteSecond take seconds in UTC, the others take
 * milliseconds, and formatRelativeTime builds localized elapsed-time text from string resources.
 */
package com.alrivel.doweing.util;

import android.content.Context;

import com.zenlavik.nv.camera.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormatter {
    /**
     * Parses in the default time zone and returns 0 on failure, so a failed parse reads as the
     * epoch.
     */
    public static Long parseToMillis(String dateString, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        Date date = null;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date != null ? date.getTime() : 0;
    }

    /**
     * Takes seconds and formats in UTC so no zone offset is added; hours wrap daily, e.g. 3725
     * gives "01:02:05" and 90000 gives "01:00:00".
     */
    public static String formatUtcTime(long time) {
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm:ss");
        outputFormat.setTimeZone(tz);

        return outputFormat.format((new Date(time * 1000)));
    }

    public static String formatMillis(long millis, String format) {
        SimpleDateFormat outputFormat = new SimpleDateFormat(format);
        return outputFormat.format((new Date(millis)));
    }

    /**
     * Takes epoch milliseconds and returns "??" for a future time. Units use 30-day months and
     * 365-day years, largest first, and only the year, month and N-days texts get the "ago"
     * wrapper. Example: 40 days gives month = 1, year = 0, so the result is the singular month
     * text inside the ago text.
     */
    public static String formatRelativeTime(Context context, long time) {
        final long milliSecond = 1000;
        final long minSecond = 60;
        final long hourMinute = 60;
        final long dayHour = 24;
        final long monthDay = 30;
        final long yearDay = 365;

        long curr = System.currentTimeMillis();
        long diff = curr - time;

        if (diff < 0) {
            return "??";
        }

        // Integer division truncates each unit, so 47 hours gives day = 1.
        long second = diff / milliSecond;
        long minute = second / minSecond;
        long hour = minute / hourMinute;
        long day = hour / dayHour;
        long month = day / monthDay;
        long year = day / yearDay;

        String result = "??";
        boolean hasAgo = true;

        if (year > 0) {
            if (year == 1) {
                result = context.getString(R.string.unit_year);
            } else {
                result = context.getString(R.string.unit_years).replace("${NUM}", String.valueOf(year));
            }
        } else if (month > 0) {
            if (month == 1) {
                result = context.getString(R.string.unit_month);
            } else {
                result = context.getString(R.string.unit_months).replace("${NUM}", String.valueOf(month));
            }
        } else if (day > 0) {
            // A time on the calendar date of exactly 24 hours before now reads as yesterday
            // without "ago"; otherwise the truncated day count goes into the days text, which can
            // therefore say 1.
            Date dateTime = new Date(time);
            Date currDate = new Date(curr - 24 * 60 * 60 * 1000);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String timeString = formatter.format(dateTime);
            String currDateString = formatter.format(currDate);

            if (timeString.equals(currDateString)) {
                result = context.getString(R.string.unit_yesterday);
                hasAgo = false;
            } else {
                result = context.getString(R.string.unit_days).replace("${NUM}", String.valueOf(day));
            }
        } else {
            if (second >= 0) {
                Date dateTime = new Date(time);
                Date currDate = new Date(curr);

                SimpleDateFormat dayFormatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

                // Under 24 hours: less than a minute is "just now", a time on today's date shows
                // its own HH:mm, and one on an earlier date shows yesterday. Example: 90 minutes
                // before 10:00 shows "08:30".
                if (minute < 1) {
                    result = context.getString(R.string.unit_just_now);
                } else {
                    String timeString = dayFormatter.format(dateTime);
                    String currDateString = dayFormatter.format(currDate);

                    if (timeString.equals(currDateString)) {
                        result = timeFormatter.format(dateTime);
                    } else {
                        result = context.getString(R.string.unit_yesterday);
                    }
                }
            }

            hasAgo = false;
        }

        if (hasAgo) {
            // The resource text carries ${ElapsedTime}, replaced by the unit text chosen above.
            return context.getString(R.string.unit_ago).replace("${ElapsedTime}", result);
        }

        return result;
    }

    public static String formatNow(String format) {
        Date now = new Date();
        return formatDate(now, format);
    }

    public static String formatDate(Date date, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    /**
     * Takes seconds in UTC and drops whole hours, so 3725 gives "02:05".
     */
    public static String formatMinuteSecond(long time) {
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat outputFormat = new SimpleDateFormat("mm:ss");
        outputFormat.setTimeZone(tz);

        return outputFormat.format((new Date(time * 1000)));
    }

    /**
     * Unlike formatUtcTime and formatMinuteSecond, this takes milliseconds.
     */
    public static String formatUtc(long time, String format) {
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat outputFormat = new SimpleDateFormat(format);
        outputFormat.setTimeZone(tz);

        return outputFormat.format((new Date(time)));
    }

    /**
     * Returns null on a parse failure, unlike parseToMillis, which returns 0.
     */
    public static Date parseUtc(String dateString, String format) {
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat parser = new SimpleDateFormat(format);
        parser.setTimeZone(tz);

        Date date = null;
        try {
            date = parser.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Takes milliseconds, truncated to whole seconds; under an hour it prints m:ss, otherwise
     * h:mm:ss, e.g. 125000 gives "2:05" and 3725000 gives "1:02:05".
     */
    public static String formatDuration(long duration) {
        int second = (int) (duration / 1000);
        String durationFormatted = second < 60 * 60 ?
                String.format(Locale.getDefault(), "%d:%02d", second / 60, second % 60) :
                String.format(Locale.getDefault(), "%d:%02d:%02d", second / 3600, second %3600/60, second%60);

        return durationFormatted;
    }
}
