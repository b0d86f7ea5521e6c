/*
 * Supplies the days that carry events and whether their indicators should be shown.
 */
package com.zenlavik.analysis.FNCalendar.listener;

import com.zenlavik.analysis.FNCalendar.model.CalendarDay;

import java.util.ArrayList;

public interface CalendarEventSource {
    ArrayList<CalendarDay> getEvents();
    boolean getIndicatorsVisible();
}
