/*
 * Draws an analogue speedometer with a 240-degree arc, a needle whose angle follows the speed, and
 * the speed as whole km/h. setSpeed converts metres per second to km/h, stores the value and
 * invalidates. onDraw then sizes the dial to the smaller side of the view and centres it.
 */
package com.zenlavik.map.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round speedometer over the live or played-back video: a 240 degree dial up to 200 km/h with a
 * needle and the speed in km/h below it.
 */
public class SpeedDashboard extends View {
    private static final float MAX_KMH = 200f;
    /**
     * Canvas angles run clockwise from the 3 o'clock direction because y grows downward. The arc
     * therefore starts at lower left (150) and ends at lower right (390, i.e. 30).
     */
    private static final float START_ANGLE = 150f;
    private static final float SWEEP = 240f;

    private final Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private float kmh;

    public SpeedDashboard(Context context) {
        this(context, null);
    }

    public SpeedDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dialPaint.setStyle(Paint.Style.STROKE);
        dialPaint.setStrokeWidth(6 * density);
        dialPaint.setColor(Color.argb(160, 255, 255, 255));
        needlePaint.setStrokeWidth(3 * density);
        needlePaint.setColor(Color.rgb(255, 87, 34));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * density);
    }

    /**
     * @param speed in m/s, as GPS fixes give it
     */
    public void setSpeed(float speed) {
        kmh = Math.max(0, speed * 3.6f);
        invalidate();
    }

    public float getSpeedKmh() {
        return kmh;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float inset = dialPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Inset by the stroke width so the thick stroke, which straddles the arc line, stays
        // inside the view.
        arc.set(cx - size / 2 + inset, cy - size / 2 + inset, cx + size / 2 - inset, cy + size / 2 - inset);
        canvas.drawArc(arc, START_ANGLE, SWEEP, false, dialPaint);

        // Speeds above MAX_KMH pin the needle at the end of the arc, while the text still shows
        // the real value. Example: 100 km/h gives 150 + 240 * 0.5 = 270 degrees, straight up.
        double angle = Math.toRadians(START_ANGLE + SWEEP * Math.min(kmh, MAX_KMH) / MAX_KMH);
        // The needle reaches 80 percent of the arc radius.
        float length = arc.width() / 2 * 0.8f;
        canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * length, cy + (float) Math.sin(angle) * length, needlePaint);
        // The text sits a third of the dial height below the centre, under the needle hub.
        canvas.drawText(Math.round(kmh) + " km/h", cx, cy + arc.height() / 3, textPaint);
    }
}
