/*
 * Static helpers that read date fields from a java.util.Calendar, reset calendars to the start of
 * their day, renumber weekdays for a Monday-first layout and give one-letter weekday labels.
 */
package com.zenlavik.analysis.FNCalendar.model;

import android.content.Context;

import java.util.Calendar;

public class CalendarUtils {
    public static int getDayOfMonth(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int getMonth(Calendar calendar) {
        return calendar.get(Calendar.MONTH);
    }

    public static int getYear(Calendar calendar) {
        return calendar.get(Calendar.YEAR);
    }

    /**
     * With sundayFirst, the Calendar numbering is returned unchanged; otherwise Monday becomes 1
     * and Sunday 7, e.g. WEDNESDAY (4) becomes 3 and SUNDAY (1) becomes 7.
     */
    public static int adjustDayOfWeek(int dayOfWeek, boolean sundayFirst) {
        if (sundayFirst) return dayOfWeek;
        return dayOfWeek == Calendar.SUNDAY ? 7 : dayOfWeek - 1;
    }

    public static int getAdjustedDayOfWeek(Calendar calendar, boolean sundayFirst) {
        return adjustDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK), sundayFirst);
    }

    public static int getDaysInMonth(Calendar calendar) {
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static Calendar today() {
        Calendar cal = Calendar.getInstance();
        // Copying the calendar onto itself clears the time fields, so the result is midnight of
        // the current day in the default time zone.
        copyDate(cal, cal);
        return cal;
    }

    public static void copyDate(Calendar source, Calendar destination) {
        // The fields are read into locals before clear(), which lets source and destination be the
        // same object, as today() does.
        int year = getYear(source);
        int month = getMonth(source);
        int day = getDayOfMonth(source);

        destination.clear();
        destination.set(year, month, day);
    }

    public static class DayOfWeekLabel {

        private Integer dayOfWeek = null;
        public DayOfWeekLabel(Integer dayOfWeek) throws Exception {
            // Accepts only 1 to 7, the range from Calendar.SUNDAY to Calendar.SATURDAY.
            if (dayOfWeek < Calendar.SUNDAY || dayOfWeek > Calendar.SATURDAY) {
                throw new Exception("Day must be between 1 and 7");
            }

            this.dayOfWeek = dayOfWeek;
        }

        public String getLabel(Context context) {
            String getDay = "getDay";
            // Maps 1 to M, 2 and 4 to T, 3 to W, 5 to F, and 6 and 7 to S.
            switch(dayOfWeek) {
                case 1:
                    getDay = "M";
                    break;
                case 3:
                    getDay = "W";
                    break;
                case 5:
                    getDay = "F";
                    break;
                case 7:
                case 6:
                    getDay = "S";
                    break;
                case 2:
                case 4:
                    getDay = "T";
                    break;
            }
            return getDay;
        }

    }
}
