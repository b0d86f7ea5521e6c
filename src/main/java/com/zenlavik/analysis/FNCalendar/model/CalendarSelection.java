/*
 * Holds one selected year, month and day in static fields shared across the whole process.
 */
package com.zenlavik.analysis.FNCalendar.model;

public class CalendarSelection {
    public static int selectedYear;
    public static int selectedMonth;
    public static int selectedDay;
}
