/*
 * Builds one CalendarPagerView month page with an event source holding a single day and a listener
 * that collects picked dates, then inspects its day views directly. It checks the number of days,
 * which day carries an event dot, that updateSelection marks exactly one day, and that a click on
 * a day passes that date to the listener.
 */
package com.zenlavik.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenlavik.analysis.FNCalendar.CalendarDayView;
import com.zenlavik.analysis.FNCalendar.CalendarPagerView;
import com.zenlavik.analysis.FNCalendar.listener.CalendarEventSource;
import com.zenlavik.analysis.FNCalendar.listener.OnDateSelectedListener;
import com.zenlavik.analysis.FNCalendar.model.CalendarDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** One month page of the calendar: its days, event dots and the picked day. */
@RunWith(RobolectricTestRunner.class)
public class CalendarPagerViewTest {

    @Test
    public void monthPageShowsEventsAndPicksADay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ArrayList<CalendarDay> events = new ArrayList<>();
        // Calendar.MARCH is 2, so this key's month 3 and the page's Calendar.MARCH name the same
        // month.
        events.add(CalendarDay.of(14, 3, 2026)); // event keys use 1-based months
        final List<Date> picked = new ArrayList<>();
        CalendarPagerView page = new CalendarPagerView(activity, CalendarDay.of(1, Calendar.MARCH, 2026), true,
                new CalendarEventSource() {
                    @Override
                    public ArrayList<CalendarDay> getEvents() {
                        return events;
                    }

                    @Override
                    public boolean getIndicatorsVisible() {
                        return true;
                    }
                },
                new OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(Date day) {
                        picked.add(day);
                    }
                }, 0);

        List<CalendarDayView> days = new ArrayList<>();
        // Children that are not CalendarDayView are skipped.
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof CalendarDayView) {
                days.add((CalendarDayView) page.getChildAt(i));
            }
        }
        // 31 day views for a 31-day month, in day order, so index 13 is the 14th and index 14 is
        // the 15th.
        assertEquals(31, days.size());
        CalendarDayView fourteenth = days.get(13);
        assertEquals(CalendarDay.of(14, Calendar.MARCH, 2026), fourteenth.getDay());
        assertTrue(fourteenth.isIndicatorVisible());
        assertFalse(days.get(14).isIndicatorVisible());

        // updateSelection takes the 0-based month, as the page does; the loop then expects the
        // 20th alone to be selected.
        page.updateSelection(2026, Calendar.MARCH, 20);
        for (CalendarDayView day : days) {
            assertEquals(day.getDay().getDay() == 20, day.isSelected());
        }

        // A click on a day view reports its date to the listener as a java.util.Date.
        fourteenth.performClick();
        Calendar cal = Calendar.getInstance();
        cal.setTime(picked.get(0));
        assertEquals(14, cal.get(Calendar.DAY_OF_MONTH));
        assertEquals(2026, cal.get(Calendar.YEAR));
    }
}
