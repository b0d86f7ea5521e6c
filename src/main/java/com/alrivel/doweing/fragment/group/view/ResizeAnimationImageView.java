/*
 * Draws an image view that can optionally paint a filled, possibly rounded background, then draws
 * its image shrunk inside an inset border and clipped to the same corner radius. The view animates
 * its layout size between a minimum and a maximum size read from XML attributes or set through the
 * setters. animateTo builds a ResizeAnimation that rewrites the layout params on each frame, and
 * getCurrentMode tells which bound the current size matches.
 */
package com.alrivel.doweing.fragment.group.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.Styleables;

public class ResizeAnimationImageView extends AppCompatImageView {
    /**
     * Static, so each construction overwrites the value for all instances; it is only the fallback
     * fill color when no color attribute is given.
     */
    private static int defaultColor;
    private float cornerRadius;
    private float inset;
    private int fillColor;
    private float maxWidth;
    private float maxHeight;
    private float minWidth;
    private float minHeight;
    private boolean showBackground;
    private Paint paint;
    private long animationDuration;

    public ResizeAnimationImageView(Context context) {
        this(context, null);
    }

    public ResizeAnimationImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResizeAnimationImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * Reads attributes by position in the Styleables array, so those indexes must stay in line
     * with that array's order; the TypedArray is recycled even if a read throws.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        defaultColor = getResources().getColor(R.color.dw_white);
        TypedArray t = context.getTheme().obtainStyledAttributes(attrs, Styleables.ResizeAnimationImageView, 0, 0);
        try {
            maxWidth = t.getDimension(4, 0);
            maxHeight = t.getDimension(3, 0);
            minWidth = t.getDimension(6, 0);
            minHeight = t.getDimension(5, 0);
            cornerRadius = t.getDimension(8, 0);
            showBackground = t.getBoolean(1, false);
            inset = t.getDimension(2, 28.8f);
            fillColor = t.getColor(0, defaultColor);
            animationDuration = t.getInt(7, 350);
        } finally {
            t.recycle();
        }
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
    }

    /**
     * Returns whether a background was painted, because draw only applies the inset when it was; a
     * radius of zero or less fills the whole canvas with a flat color.
     */
    private boolean drawBackground(Canvas canvas) {
        if (showBackground) {
            if (cornerRadius > 0) {
                Path rrPath = new Path();
                RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
                rrPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
                canvas.drawPath(rrPath, paint);
            } else {
                canvas.drawColor(fillColor);
            }
        }
        return showBackground;
    }

    private void clipToRoundRect(Canvas canvas) {
        if (cornerRadius > 0) {
            Path rrPath = new Path();
            RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
            rrPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(rrPath);
        }
    }

    /**
     * EXPAND animates from the min to the max size and SHRINK from max to min, whatever the
     * current size; NONE starts nothing.
     */
    public void animateTo(Mode mode) {
        Animation mAnimation;
        if (mode == Mode.EXPAND) {
            mAnimation = new ResizeAnimation(this, minWidth, minHeight, maxWidth, maxHeight, animationDuration);
        } else if (mode == Mode.SHRINK) {
            mAnimation = new ResizeAnimation(this, maxWidth, maxHeight, minWidth, minHeight, animationDuration);
        } else {
            return;
        }
        startAnimation(mAnimation);
    }

    /**
     * With a background, content is moved in by the inset and scaled to fit: width 200 and inset
     * 20 give a scale of 1 - 40/200 = 0.8, so the image spans 20 to 180.
     */
    @Override
    public void draw(Canvas canvas) {
        if (drawBackground(canvas)) {
            canvas.translate(inset, inset);
            canvas.scale(1 - 2 * inset / this.getWidth(), 1 - 2 * inset / this.getHeight());
        }
        // Clipping comes after the translate and scale, so the rounded clip uses the shrunken
        // coordinates.
        clipToRoundRect(canvas);
        super.draw(canvas);
    }

    /**
     * Exact comparison with the stored bounds, so any size between them, or one that differs by a
     * fraction, reports NONE.
     */
    public Mode getCurrentMode() {
        if (getWidth() == this.maxWidth && getHeight() == this.maxHeight) {
            return Mode.EXPAND;
        }
        if (getWidth() == this.minWidth && getHeight() == this.minHeight) {
            return Mode.SHRINK;
        }
        return Mode.NONE;
    }

    public void setMaxResizeHeight(float height) {
        this.maxHeight = height;
    }

    public void setMaxResizeWidth(float width) {
        this.maxWidth = width;
    }

    public void setMinResizeHeight(float height) {
        this.minHeight = height;
    }

    public void setMinResizeWidth(float width) {
        this.minWidth = width;
    }

    public enum Mode {
        NONE, EXPAND, SHRINK
    }

    public class ResizeAnimation extends Animation {
        private View view;
        private float endHeight;
        private float endWidth;
        private float startHeight;
        private float startWidth;

        public ResizeAnimation(View v, float startWidth, float startHeight, float endWidth, float endHeight, long duration) {
            this.endHeight = endHeight;
            this.endWidth = endWidth;
            this.startHeight = startHeight;
            this.startWidth = startWidth;
            this.view = v;
            setDuration(duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float height = (endHeight - startHeight) * interpolatedTime + startHeight;
            float width = (endWidth - startWidth) * interpolatedTime + startWidth;
            ViewGroup.LayoutParams p = view.getLayoutParams();
            p.height = (int) height;
            p.width = (int) width;
            view.requestLayout();
        }
    }
}
