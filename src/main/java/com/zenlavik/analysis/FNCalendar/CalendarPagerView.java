/*
 * Builds and lays out a month grid: populate adds seven weekday header TextViews, then one
 * CalendarDayView per day of calendarDay's month, and onMeasure and onLayout place them by child
 * order, with headers across the top and days in seven columns starting at firstDayOffset. The
 * dayViews list holds only the day views and is what updateSelection, updateIndicators and
 * hideIndicators walk. Clicks on any day go through one shared DayClickListener. populate runs
 * once, from the constructor, so later changes to calendarDay do not rebuild the children.
 */
package com.zenlavik.analysis.FNCalendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavik.analysis.FNCalendar.listener.CalendarEventSource;
import com.zenlavik.analysis.FNCalendar.listener.OnDateSelectedListener;
import com.zenlavik.analysis.FNCalendar.model.CalendarDay;
import com.zenlavik.analysis.FNCalendar.model.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Displays one month of days below a row of weekday headers.
 */
@SuppressLint("ViewConstructor")
public class CalendarPagerView extends ViewGroup {
    final DisplayMetrics metrics = getResources().getDisplayMetrics();
    final OnClickListener dayClickListener = new DayClickListener();
    private final boolean mondayFirst;
    /**
     * The month shown; its year and getMonth value feed populate and updateIndicators.
     */
    private CalendarDay calendarDay;
    /**
     * Day views only, in day-of-month order; headers are children but are not in this list.
     */
    private ArrayList<CalendarDayView> dayViews;
    /**
     * Zero-based column of the first day of the month, used by onLayout as the starting column.
     */
    private int firstDayOffset;
    private OnDateSelectedListener listener;
    private CalendarEventSource events;

    public CalendarPagerView(final Context context,
                             final CalendarDay month,
                             final boolean firstDayOfWeekIsMonday,
                             final CalendarEventSource events,
                             final OnDateSelectedListener listener,
                             final int clickMethod) {
        super(context);
        this.calendarDay = month;
        this.listener = listener;
        this.events = events;
        this.mondayFirst = firstDayOfWeekIsMonday;
        // populate needs mondayFirst and calendarDay, so it must come after they are assigned.
        populate();
    }

    /**
     * Hides every day's indicator regardless of the event source, unlike updateIndicators, which
     * changes nothing when there are no events.
     */
    public void hideIndicators() {
        for (final CalendarDayView dayView : dayViews) {
            dayView.setIndicatorVisibility(false);
        }
    }


    private void addDayView(final CalendarDay day) {
        final CalendarDayView view = new CalendarDayView(getContext(), day);
        view.setOnClickListener(dayClickListener);
        dayViews.add(view);
        addView(view);
    }

    private void addWeekdayHeaders() {
        // With mondayFirst the labels requested are 7, 1, 2, 3, 4, 5, 6; otherwise 1 to 7 in
        // order.
        for (int i = 1; i <= 7; i++) {
            int dayOfWeek = i;
            if (mondayFirst) {
                if (i == 1) {
                    dayOfWeek = 7;
                } else {
                    dayOfWeek = i - 1;
                }
            } else {
                dayOfWeek = i;
            }

            TextView headerView = new TextView(getContext());
            try{
                CalendarUtils.DayOfWeekLabel dayOfWeekLabel = new CalendarUtils.DayOfWeekLabel(dayOfWeek);
                headerView.setText(dayOfWeekLabel.getLabel(getContext()));
            }catch(Exception e){
                e.printStackTrace();
            }

            headerView.setGravity(Gravity.CENTER);
            headerView.setTypeface(null, Typeface.BOLD);
            headerView.setTextColor(Color.parseColor("#737373"));
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            headerView.setAllCaps(true);
            addView(headerView);
        }
    }

    private void populate() {
        dayViews = new ArrayList<>();
        final int firstDayOfMonth = CalendarUtils.getAdjustedDayOfWeek(calendarDay.getCalendar(), mondayFirst);
        // For example, an adjusted value of 3 puts day 1 in the third column, index 2.
        firstDayOffset = firstDayOfMonth - 1;

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Headers are added before the day views, so child indexes 0 to 6 are the headers.
        addWeekdayHeaders();

        final int daysInMonth = CalendarUtils.getDaysInMonth(calendarDay.getCalendar());
        for (int i = 1; i <= daysInMonth; i++) {
            final Calendar dayCalendar = Calendar.getInstance();
            // Calendar.set takes year, month, day of month; the month is 0-based, as in
            // java.util.Calendar.
            dayCalendar.set(calendarDay.getYear(), calendarDay.getMonth(), i);
            addDayView(CalendarDay.from(dayCalendar));
        }

        updateIndicators();
    }

    /**
     * month must use the same convention as CalendarDay.getMonth; each view is set selected or
     * not, so at most one day of this month stays selected.
     */
    public void updateSelection(int year, int month, int day) {
        for (final CalendarDayView dayView : dayViews) {
            CalendarDay viewDay = dayView.getDay();
            dayView.setSelected(viewDay.getYear() == year && viewDay.getMonth() == month && viewDay.getDay() == day);
        }
    }

    public void updateIndicators() {
        CalendarEventSource events = this.events;
        if (events != null && events.getIndicatorsVisible() && events.getEvents() != null && events.getEvents().size() > 0) {
            Iterator<CalendarDayView> it = dayViews.iterator();
            // Converts the month to 1-based for CalendarDay.of, so month index 0 becomes 1 before
            // the comparison with the event days.
            int month = calendarDay.getMonth() + 1;
            while (it.hasNext()) {
                CalendarDayView dayView = it.next();
                CalendarDay itDay = CalendarDay.of(dayView.getDay().getDay(), month, dayView.getDay().getYear());
                boolean isEnabled = false;
                // Every event is checked for every day with no early exit, so the cost is days
                // times events; any one match turns the indicator on.
                for (int i = 0; i < events.getEvents().size(); ++i) {
                    if (events.getEvents().get(i).equals(itDay)) {
                        isEnabled = true;
                    }
                }

                dayView.setIndicatorVisibility(isEnabled);
            }
        }
    }

    public CalendarDay getCalendarDay() {
        return calendarDay;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();
        // Tiles start 8dp from the left edge, matching the 8dp left padding taken out of the width
        // in onMeasure.
        final int leftAlign = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);

        int dayOfWeek = firstDayOffset;
        int header = 0;
        int verticalOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        for (int n = 0; n < count; n++) {
            final View child = getChildAt(n);

            final int width = child.getMeasuredWidth();
            final int height = child.getMeasuredHeight();

            if(child instanceof TextView){
                int widthOffset = leftAlign;
                widthOffset += (width * header);
                int childLeft = widthOffset;
                // Headers sit at the top edge, one tile width apart, in child order.
                child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), 0 + child.getMeasuredHeight());
                header++;
            }else if(child instanceof CalendarDayView){
                int widthOffset = leftAlign;
                widthOffset += width * dayOfWeek;
                int childLeft = widthOffset;
                // Day rows start one tile height plus 8dp below the top; every child is measured
                // to the same 30dp, headers included.
                int childTop = 0 + verticalOffset + height;
                child.layout(childLeft,
                        childTop,
                        childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
                dayOfWeek++;
                // After the seventh column the next day wraps to column 0 one row lower; with an
                // offset of 5, day 1 sits in column 5, day 2 in column 6 and day 3 starts the next
                // row.
                if (dayOfWeek >= 7) {
                    dayOfWeek = 0;
                    verticalOffset += height;
                }
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Tile widths are derived from the given width, so an unbounded width cannot be laid out.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            throw new IllegalStateException("CalendarPagerView should never be left to decide it's size");
        }

        final int leftAlign = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        final int rightAlign = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        int unwantedPadding = leftAlign + rightAlign;
        // Worked example: 1080px wide at density 3 gives 16dp as 48px and (1080 - 48) / 7 = 147px
        // per tile, the remainder dropped.
        final int tileWidth = (width - unwantedPadding) / 7;

        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        int headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);

        // Height is 20dp plus seven 30dp rows, 230dp, whatever the height spec asks.
        setMeasuredDimension(width, headerHeight + 7 * height);
        int count = getChildCount();
        for (int n = 0; n < count; n++) {
            final View child = getChildAt(n);
            // Headers and days alike get exactly one tile width and 30dp.
            child.measure(MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    public void setCalendarDay(CalendarDay calendarDay) {
        // Only the field changes; existing day views and firstDayOffset keep what populate built.
        this.calendarDay = calendarDay;
    }

    class DayClickListener implements OnClickListener{
        @Override
        public void onClick(View v) {
            if(v instanceof CalendarDayView){
                CalendarDayView dayView = (CalendarDayView) v;
                CalendarDay day = dayView.getDay();
                if (day != null) {
                    // Only the clicked view is marked selected here; other views keep their state
                    // until updateSelection runs.
                    v.setSelected(true);
                    if (listener != null) {
                        listener.onDateSelected(day.getDate());
                    }
                }
            }
        }
    }
}
