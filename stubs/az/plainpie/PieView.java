package az.plainpie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the plain-pie library's PieView (az.plainpie), which no registry serves: a view that
 * draws the share percentage/maxPercentage as a filled pie slice, with the percentage as text.
 */
public class PieView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float percentage;
    private float maxPercentage = 100;
    private int backgroundColor = Color.GRAY;
    private int fillColor = Color.WHITE;
    private float textSize = 0;

    public PieView(Context context) {
        super(context);
    }

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
        invalidate();
    }

    public float getPercentage() {
        return percentage;
    }

    public void setMaxPercentage(float maxPercentage) {
        this.maxPercentage = maxPercentage;
        invalidate();
    }

    public void setPercentageBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    /** A size of 0 hides the percentage text. */
    public void setPercentageTextSize(float size) {
        textSize = size;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.set(0, 0, getWidth(), getHeight());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawOval(bounds, paint);
        paint.setColor(fillColor);
        float sweep = maxPercentage <= 0 ? 0 : 360f * Math.min(percentage, maxPercentage) / maxPercentage;
        canvas.drawArc(bounds, -90, sweep, true, paint);
        if (textSize > 0) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(Math.round(percentage) + "%", bounds.centerX(), bounds.centerY() + textSize / 3, paint);
        }
    }
}
