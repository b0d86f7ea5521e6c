/*
 * Converts between millisecond timestamps and date-time strings with SimpleDateFormat, using the
 * default time zone except where input is parsed as UTC. Parse failures are printed and give 0 or
 * null instead of throwing.
 */
package com.alrivel.fnmp4parser.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
    /**
     * Integer division truncates toward zero, so a gap of 2500 ms gives 2 and one of -2500 ms
     * gives -2.
     */
    public static long calculationSecondGap(long current_time, long compared_time) {
        return (compared_time - current_time) / 1000;
    }

    /**
     * The string is read in the default time zone; an unparsable value returns 0.
     */
    public static long conversionTimeToUnix(String record_time) {
        SimpleDateFormat startSdf;
        long recordunix = 0;
        long recordTime = 0;
        // SimpleDateFormat is lenient by default, so out-of-range fields such as a month of 13
        // roll over into the next unit instead of failing.
        startSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            recordTime = startSdf.parse(record_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        recordunix = recordTime;
        return recordunix;
    }

    /**
     * Formats in the default time zone, so the same timestamp prints differently on machines set
     * to different zones.
     */
    public static String conversionUnixToTime(long gps_unix) {
        Date date = new Date(gps_unix);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String gpsdata = simpleDateFormat.format(date);
        return gpsdata;
    }

    /**
     * Expects fourteen digits with no separators, read in the default time zone; on failure
     * returns 0.
     */
    public static long convertDateTimeToUnix(String mSecondTime){
        long start = 0;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            start = df.parse(mSecondTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return start;
    }

    public static String utcToDate(String date) {
        String outputDateStr = null;
        String inputDateStr = date;

        // The ddMMyy text is taken as midnight UTC and printed in the local zone, so in zones
        // behind UTC the result is the previous calendar day.
        SimpleDateFormat inputFormat = new SimpleDateFormat("ddMMyy");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // convert dateTime to localtime
            Date inputDate = inputFormat.parse(inputDateStr);
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
            outputFormat.setTimeZone(TimeZone.getDefault());
            outputDateStr = outputFormat.format(inputDate);

        } catch (ParseException p_e) {
            p_e.printStackTrace();
        }
        // Stays null when the input does not parse.
        return outputDateStr;
    }

    public static String utcToTime(String time) {
        String outputTimeStr = null;
        String inputTimeStr = time;

        // With only a time of day given, the parsed Date falls on the epoch's first day, so the
        // default zone's offset on that day shifts the result; in a zone two hours ahead, 123000
        // becomes 14:30:00.
        SimpleDateFormat inputFormat = new SimpleDateFormat("HHmmss");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // convert dateTime to localtime
            Date inputDate = inputFormat.parse(inputTimeStr);
            SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm:ss");
            outputFormat.setTimeZone(TimeZone.getDefault());
            outputTimeStr = outputFormat.format(inputDate);

        } catch (ParseException p_e) {
            p_e.printStackTrace();
        }
        return outputTimeStr;
    }

}
