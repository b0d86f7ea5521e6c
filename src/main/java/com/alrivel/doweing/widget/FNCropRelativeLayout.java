/*
 * Clips a RelativeLayout to a circle or a rounded rectangle sized as fractions of its own
 * dimensions, or cuts that shape out when difference is set. setCircleCrop and setRoundRectCrop
 * store the shape and ratios and rebuild clipPath immediately. onMeasure rebuilds it on every
 * measure pass, and draw applies it before the layout draws itself.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FNCropRelativeLayout extends RelativeLayout {
    
    /**
     * NONE, the starting value, means no clipping is applied.
     */
    private enum CropShape {
        NONE,
        CIRCLE,
        ROUND
    }
    
    /**
     * Rebuilt with the current size by updateClipPath. draw reads it as it is.
     */
    private Path clipPath = new Path();
    private CropShape shape = CropShape.NONE;
    private Path.Direction direction;
    /**
     * When true, the area inside the shape is hidden and the area outside it is drawn.
     */
    private boolean difference = false;
    /**
     * Each ratio is multiplied by the layout's width or height when the path is built.
     */
    private float centerXRatio;
    private float centerYRatio;
    private float radiusRatio;
    private float leftRatio;
    private float topRatio;
    private float rightRatio;
    private float bottomRatio;
    private float cornerXRatio;
    private float cornerYRatio;

    public FNCropRelativeLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public FNCropRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public FNCropRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    /**
     * Example: round-rect ratios (0.1, 0.1, 0.9, 0.9) with corners (0.05, 0.05) on a 200x100
     * layout give the rectangle (20,10,180,90) with corner radii 10 and 5.
     */
    private void updateClipPath(int width, int height) {
        clipPath.reset();

        switch(shape) {
            case NONE:
                break;
            case CIRCLE:
                // The radius is radiusRatio times the shorter side: 0.5 on 200x100 gives 50,
                // centred at (100,50) for centre ratios of 0.5.
                clipPath.addCircle(centerXRatio * width, centerYRatio * height, width < height ? width * radiusRatio : height * radiusRatio, direction);
                break;
            case ROUND:
                clipPath.addRoundRect(new RectF(leftRatio * width, topRatio * height, rightRatio * width, bottomRatio * height), width * cornerXRatio, height * cornerYRatio, direction);
                break;
        }
    }

    public void setRoundRectCrop(float leftRatio, float topRatio, float rightRatio, float bottomRatio
            , float cornerXRatio, float cornerYRatio, Path.Direction direction) {
        this.shape = CropShape.ROUND;
        this.leftRatio = leftRatio;
        this.topRatio = topRatio;
        this.rightRatio = rightRatio;
        this.bottomRatio = bottomRatio;
        this.cornerXRatio = cornerXRatio;
        this.cornerYRatio = cornerYRatio;
        this.direction = direction;

        // Before the first measure the sizes are 0, which leaves an empty path until onMeasure
        // runs.
        updateClipPath(getMeasuredWidth(), getMeasuredHeight());
    }

    public void setCircleCrop(float centerXRatio, float centerYRatio, float radiusRatio, Path.Direction direction) {
        this.shape = CropShape.CIRCLE;
        this.centerXRatio = centerXRatio;
        this.centerYRatio = centerYRatio;
        this.radiusRatio = radiusRatio;
        this.direction = direction;

        updateClipPath(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        // Clipping here, before super.draw, also clips every child. The constructors clear
        // willNotDraw, so this runs for a layout with no background too.
        if(shape != CropShape.NONE) {
            // Region.Op.DIFFERENCE keeps everything outside the path. The single-argument clipPath
            // keeps everything inside it.
            if(difference)
                canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
            else
                canvas.clipPath(clipPath);
        }
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        // Rebuilt from the spec size for exact sizes, otherwise from the measured size.
        if (wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            // With exact specs, the requested size is used. Otherwise the size just measured is
            // used.
            updateClipPath(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        } else {
            updateClipPath(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Neither rebuilds the path nor calls invalidate, so the change appears at the next draw.
     */
    public void setDifference(boolean difference) {
        this.difference = difference;
    }
}
