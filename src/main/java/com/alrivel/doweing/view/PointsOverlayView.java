/*
 * The reader pushes an array of points through setPoints, which triggers a redraw. The draw method
 * then paints one filled yellow circle per point on top of the normal view drawing.
 */
package com.alrivel.doweing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Marks the finder points of the last QR code the reader saw, as dots over the camera preview.
 */
public class PointsOverlayView extends View {

    /**
     * Points are drawn exactly as given, so they must already be in this view's coordinates. Null
     * means nothing is drawn.
     */
    private PointF[] points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PointsOverlayView(Context context) {
        this(context, null);
    }

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setPoints(PointF[] points) {
        this.points = points;
        // Schedules a redraw, so each new array replaces the old dots on the next frame.
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (points == null)
            return;
        for (PointF point : points)
            canvas.drawCircle(point.x, point.y, 10, paint);
    }
}
