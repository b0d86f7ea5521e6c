/*
 * Clips the text view's drawing to a shape whose geometry is stored as fractions of the view's
 * measured size. cropToCircle records the circle's ratios and winding direction and builds the
 * path at once. onMeasure rebuilds the path from each new measured size. draw clips the canvas to
 * that path, or to everything outside it once setDifference(true) is called, and then lets the
 * normal text drawing run.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * FNCropTextView
 * <p>
 * Clip to a specific shape when rendering content.
 */
public class FNCropTextView extends AppCompatTextView {

    private enum CropShape {
        NONE,
        CIRCLE,
        ROUND,
    }

    /**
     * Chooses the branch of updatePath that builds the clip path; while it is NONE the path stays
     * empty and draw applies no clipping.
     */
    private CropShape shape;
    private Path path = new Path();
    /**
     * When true, draw keeps only the area outside the path instead of the area inside it.
     */
    private boolean difference = false;

    // Circle
    private Path.Direction direction;
    /**
     * The centre ratios are fractions of the measured width and height, so 0.5 means the middle of
     * that axis.
     */
    private float centerXRatio;
    private float centerYRatio;
    /**
     * Fraction of the smaller of the two measured dimensions, so the circle keeps its size
     * relative to the short side.
     */
    private float radius;

    // Round Rect
    private float rectLeft;
    private float rectRight;
    private float rectTop;
    private float rectBottom;
    private float cornerRadiusX;
    private float cornerRadiusY;

    public FNCropTextView(Context context) {
        super(context);
        this.shape = CropShape.NONE;
    }

    public FNCropTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.shape = CropShape.NONE;
    }

    public FNCropTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.shape = CropShape.NONE;
    }

    /**
     * Rebuilds the path from scratch; any shape without a case here, NONE included, leaves it
     * empty after the reset.
     */
    private void updatePath(int width, int height) {
        this.path.reset();
        switch (this.shape) {
            case CIRCLE:
                // Example: width 200, height 100, centre ratios 0.5 and radius 0.5 give a circle
                // centred at (100, 50) with radius 50, taken from the smaller height.
                this.path.addCircle(width * centerXRatio, height * centerYRatio,
                                    width < height ? width * radius : height * radius,
                                    direction);
                break;

            case ROUND:
                // Each edge is scaled by its own axis, and the corner radii scale by width and
                // height separately, so the rounding stretches with the view.
                this.path.addRoundRect(new RectF(width * rectLeft, height * rectTop,
                                                 width * rectRight, height * rectBottom),
                                       width * cornerRadiusX, height * cornerRadiusY,
                                       direction);
                break;
        }
    }

    public void cropToCircle(float centerX, float centerY, float radius, Path.Direction dir) {
        this.shape = CropShape.CIRCLE;
        this.centerXRatio = centerX;
        this.centerYRatio = centerY;
        this.radius = radius;
        this.direction = dir;
        // Called before layout, the measured size is 0, giving an empty path until onMeasure
        // supplies the measured dimensions.
        updatePath(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        // Clipping happens before super.draw, so the background and the text are both limited to
        // the shape.
        if (this.shape != CropShape.NONE) {
            if (difference) {
                canvas.clipPath(this.path, Region.Op.DIFFERENCE);
            } else {
                canvas.clipPath(this.path);
            }
        }
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The path is rebuilt from the measured size under any measure spec.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The measured size decides the final pixel geometry, so a shape set before layout gets
        // its real size here.
        updatePath(width, height);
    }

    public void setDifference(boolean difference) {
        // Only stores the flag and does not invalidate, so the change shows up on the next draw.
        this.difference = difference;
    }
}
