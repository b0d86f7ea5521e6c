package com.zenlavik.analysis.FNCalendar.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Immutable day value; month is zero-based as in Calendar, so CalendarDay.of(5, 0, 2020) is 5
 * January. Equality compares only day, month and year.
 */
public final class CalendarDay implements Serializable {
    private final int day;
    private final int month;
    private final int year;
    /**
     * Transient caches are rebuilt lazily after deserialization, so only day, month and year are
     * stored.
     */
    private transient Calendar calendar;
    private transient Date date;
    /**
     * @param day   the day to use
     * @param month the month to use
     * @param year  the year to use
     * @deprecated Use {@link #of(int, int, int)}
     */
    @Deprecated
    public CalendarDay(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    /**
     * Create a new instance
     *
     * @param day   the day to use
     * @param month the month to use
     * @param year  the year to use
     */
    public static CalendarDay of(int day, int month, int year) {
        return new CalendarDay(day, month, year);
    }

    /**
     * Create a new instance from the day of the given calendar.
     *
     * @param calendar calendar set to the day to use
     */
    public static CalendarDay from(Calendar calendar) {
        // A null calendar yields null rather than throwing.
        if (calendar == null) return null;

        return of(
                CalendarUtils.getDayOfMonth(calendar),
                CalendarUtils.getMonth(calendar),
                CalendarUtils.getYear(calendar)
        );
    }

    /**
     * Get the internal calendar, created on first use
     *
     * @return the calendar for this instance
     */
    public Calendar getCalendar() {
        if (calendar == null) {
            // today() returns a fresh calendar with the time fields cleared; applyTo then
            // overwrites the date.
            calendar = CalendarUtils.today();
            applyTo(calendar);
        }
        return calendar;
    }

    /**
     * Applies the data in this object to a different calendar, clearing it and only setting
     * year, day, and month
     */
    public void applyTo(Calendar calendar) {
        // Clearing first drops hour, minute and second, so two instances for the same day give the
        // same Date.
        calendar.clear();
        calendar.set(year, month, day);
    }

    /**
     * Get the internal date, created on first use
     *
     * @return the date for this instance
     */
    public Date getDate() {
        if (date == null) {
            // Built from the cached calendar, so later changes to that calendar are not reflected
            // once the date is cached.
            date = getCalendar().getTime();
        }
        return date;
    }

    /**
     * @return the year of this instance
     */
    public int getYear() {
        return year;
    }

    /**
     * @return the month of this instance
     */
    public int getMonth() {
        return month;
    }

    /**
     * @return the day of this instance
     */
    public int getDay() {
        return day;
    }

    /**
     * hashCode uses the same fields as equals, so equal instances hash alike in hash-based
     * collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CalendarDay other = (CalendarDay) o;

        return day == other.day &&
                month == other.month &&
                year == other.year;
    }

    @Override
    public int hashCode() {
        return (year * 12 + month) * 31 + day;
    }

    @Override
    public String toString() {
        return "CalendarDay [" + day + "-" + month + "-" + year + "]";
    }
}
