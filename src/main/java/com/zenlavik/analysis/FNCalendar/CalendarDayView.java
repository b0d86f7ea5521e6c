/*
 * Draws everything itself in onDraw from three inputs: the CalendarDay's number, the View selected
 * flag and indicatorVisible. Both setters call invalidate, so a change redraws straight away. The
 * two paints are made once and reused on every draw, and the text paint's colour is set again on
 * each draw according to selection. All sizes come from the view's own width and height, so the
 * tile scales with whatever cell the pager gives it.
 */
package com.zenlavik.analysis.FNCalendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.zenlavik.analysis.FNCalendar.model.CalendarDay;

/**
 * One day tile of CalendarPagerView: the day number, a filled circle when selected and a small dot
 * below the number when the day has events. It is not a TextView, since the pager lays TextViews
 * out as weekday headers.
 */
@SuppressLint("ViewConstructor")
public class CalendarDayView extends View {
    private final CalendarDay day;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean indicatorVisible;

    public CalendarDayView(Context context, CalendarDay day) {
        super(context);
        this.day = day;
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 14 sp converted to pixels with the display metrics, so the number follows the user's
        // font scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        markPaint.setColor(Color.parseColor("#2196F3"));
    }

    public CalendarDay getDay() {
        return day;
    }

    public void setIndicatorVisibility(boolean visible) {
        indicatorVisible = visible;
        invalidate();
    }

    public boolean isIndicatorVisible() {
        return indicatorVisible;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (isSelected()) {
            // The radius is 90% of the smaller half-side; a 100x80 tile gets a circle of radius
            // 36.
            canvas.drawCircle(cx, cy, Math.min(cx, cy) * 0.9f, markPaint);
        }
        textPaint.setColor(isSelected() ? Color.WHITE : Color.parseColor("#333333"));
        // Subtracting half of descent plus ascent, where ascent is negative, centres the glyphs
        // vertically on cy.
        canvas.drawText(String.valueOf(day.getDay()), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        if (indicatorVisible) {
            // The dot sits 20% of the smaller half-side above the bottom with a radius of 10%, so
            // a 100x80 tile puts it at y 72 with radius 4, in the same paint as the selection
            // circle.
            canvas.drawCircle(cx, getHeight() - Math.min(cx, cy) * 0.2f, Math.min(cx, cy) * 0.1f, markPaint);
        }
    }
}
