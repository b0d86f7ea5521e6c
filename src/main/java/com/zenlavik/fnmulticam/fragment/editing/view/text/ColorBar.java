/*
 * Paints a horizontal multi-stop colour gradient and reports the colour under the finger to a
 * listener while the user presses or drags. onMeasure records the bar's size, drawGradient paints
 * the stops evenly across that width, and getCurrentColor rebuilds the same colour in software by
 * linear interpolation between the two stops around touchX. The reported colour therefore tracks
 * what is painted. The listener must be set before the first down or move touch arrives.
 */
package com.zenlavik.fnmulticam.fragment.editing.view.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenlavik.fnmulticam.DimenRes;

public class ColorBar extends View {
    /**
     * Nine opaque stops give eight equal segments; a touch at the far right edge returns the last
     * stop.
     */
    private static final int[] gradientColors = {
            0xffff0000,
            0xffffff00,
            0xff00ff00,
            0xff00ffff,
            0xff0000ff,
            0xffff00ff,
            0xffff0000,
            0xffffffff,
            0xff000000
    };

    private int height;
    private int width;
    private int left;
    private int top;

    private OnColorChangeListener colorChangeListener;
    private int touchX = 0;
    /**
     * Fallback returned when getCurrentColor throws; it is the first stop.
     */
    private int defaultColor = gradientColors[0];

    public ColorBar(Context context) {
        super(context);
        invalidate();
    }

    public ColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        invalidate();
    }

    public ColorBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        invalidate();
    }

    private int interpolate(int start, int end, int gradientSize, int colorIndex) {
        // Integer linear blend whose division truncates: start 0, end 255, size 100 and index 50
        // give 127.
        return start + (end - start) * colorIndex / gradientSize;
    }

    private void drawGradient(Canvas canvas) {
        Paint paint = new Paint();
        // Null positions spread the stops evenly, matching the equal segments getCurrentColor
        // assumes; CLAMP repeats the end colours outside the bar.
        paint.setShader(new LinearGradient(left, top + height, left + width, top + height, gradientColors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(new Rect(left, top, left + width, top + height), paint);
    }

    public int getCurrentColor() {
        try {
            // Example: width 800 gives 100-pixel segments, so touchX 250 falls in segment 2 at
            // offset 50, halfway between stops 2 and 3. A width below 8 makes this 0, the division
            // throws and defaultColor is returned.
            int segmentColorSize = width / (gradientColors.length - 1);

            int segmentIndex = touchX / segmentColorSize;
            int colorIndex = touchX % segmentColorSize;

            // After clamping, touchX can equal width, which yields segment 8, past the last pair,
            // so the last stop is returned directly.
            if (segmentIndex >= (gradientColors.length - 1))
                return gradientColors[gradientColors.length - 1];
            else {
                int fromColor = gradientColors[segmentIndex];
                int toColor = gradientColors[segmentIndex + 1];

                int a = interpolate(Color.alpha(fromColor), Color.alpha(toColor), segmentColorSize, colorIndex);
                int r = interpolate(Color.red(fromColor), Color.red(toColor), segmentColorSize, colorIndex);
                int g = interpolate(Color.green(fromColor), Color.green(toColor), segmentColorSize, colorIndex);
                int b = interpolate(Color.blue(fromColor), Color.blue(toColor), segmentColorSize, colorIndex);

                return Color.argb(a, r, g, b);
            }
        } catch (Exception ex) {
            return defaultColor;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawGradient(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredWidth = getPaddingLeft() + getPaddingRight();
        // Only padding is requested for width, so the final width comes mostly from the parent's
        // measure spec.
        int width = resolveSizeAndState(desiredWidth, widthMeasureSpec, 1);
        int desiredHeight = getPaddingBottom() + getPaddingTop() +
                getContext().getResources().getDimensionPixelOffset(DimenRes.mc_editing_color_bar_height);
        int height = resolveSizeAndState(desiredHeight, heightMeasureSpec, 1);
        setMeasuredDimension(width, height);
        this.width = width;
        this.height = height;
        // left is never assigned and stays 0, so the gradient starts at the view's left edge.
        this.top = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = (int) event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // On down and move, clamps touchX to 0..width and then notifies; any other action
                // returns early without notifying.
                if (touchX > 0 && touchX < width)
                    break;
                else {
                    if (touchX <= 0)
                        touchX = 0;
                    else if (touchX >= width)
                        touchX = width;
                    break;
                }
            default:
                return true;
        }
        colorChangeListener.onColorChanged(getCurrentColor());
        return true;
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        colorChangeListener = listener;
    }

    public interface OnColorChangeListener {
        void onColorChanged(int color);
    }
}
