/*
 * Clips an ImageView to a circle or a rounded rectangle whose geometry is given as fractions of
 * the view's size. The setters store the shape and ratios and rebuild clipPath right away.
 * onMeasure rebuilds it on every measure pass with the current size. draw clips the canvas before
 * the image and background are drawn. When difference is set, the shape is cut out of the view
 * instead of kept.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FNCropImageView extends AppCompatImageView {
    
    /**
     * NONE, the starting value, means draw skips clipping completely.
     */
    private enum CropShape {
        NONE,
        CIRCLE,
        ROUND
    }
    
    private Path clipPath = new Path();
    private CropShape shape = CropShape.NONE;
    private Path.Direction direction;
    /**
     * When true, the area inside the shape is removed and the area around it is drawn.
     */
    private boolean difference = false;
    /**
     * Each ratio is multiplied by the view's width or height in updateClipPath.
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

    public FNCropImageView(Context context) {
        super(context);
    }

    public FNCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Example: a circle with ratios (0.5, 0.5, 0.5) on a 200x100 view is centred at (100,50) with
     * radius 50, because the radius uses the shorter side.
     */
    private void updateClipPath(int width, int height) {
        clipPath.reset();

        switch(shape) {
            case NONE:
                break;
            case CIRCLE:
                clipPath.addCircle(centerXRatio * width, centerYRatio * height, width < height ? width * radiusRatio : height * radiusRatio, direction);
                break;
            case ROUND:
                // The corner radii scale separately: cornerXRatio by width and cornerYRatio by
                // height. On a 200x100 view, 0.05 gives radii of 10 and 5.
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

        // Before the first measure both sizes are 0, so the path stays empty until onMeasure
        // rebuilds it.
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
        if(shape != CropShape.NONE) {
            if(difference)
                canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
            else
                canvas.clipPath(clipPath);
        }
        // Clipping happens before super.draw, so it applies to the background as well as the
        // image.
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        // Rebuilt from the spec size for exact sizes, otherwise from the measured size.
        if (wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            // With exact specs, the requested size is used as the clip size.
            updateClipPath(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        } else {
            updateClipPath(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Does not rebuild the path or call invalidate, so the change appears at the next draw.
     */
    public void setDifference(boolean difference) {
        this.difference = difference;
    }
}
