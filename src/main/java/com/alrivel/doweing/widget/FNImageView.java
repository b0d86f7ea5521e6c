/*
 * Three matrices make up the drawing. baseMatrix fits the drawable centred inside the view and is
 * rebuilt on a size or image change; zoomMatrix collects the user's pinch and pan; drawMatrix is
 * base followed by zoom and is handed to the image view. Gestures are read only while scalable is
 * set, and a new image or setScalable(false) clears the zoom.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of the media preview: the image is fitted to the view and, once made scalable,
 * can be zoomed (pinch, 1x to 4x), panned while zoomed and reset with a double tap.
 */
public class FNImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;

    /**
     * Base is rebuilt by fitImage, zoom is changed only by gestures and resets, and draw is
     * rebuilt from both by applyMatrix.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * The zoom factor relative to the fitted image, kept between 1 and MAX_SCALE by onScale.
     */
    private float zoom = 1f;
    private boolean scalable = false;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public FNImageView(Context context) {
        this(context, null);
    }

    public FNImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The factor is clamped by recomputing it from the clamped target. At zoom 3.5, a
                // pinch of 1.5 gives target min(4, 5.25) = 4 and an applied factor of 4 / 3.5 ≈
                // 1.14.
                float target = Math.max(1f, Math.min(MAX_SCALE, zoom * factor));
                factor = target / zoom;
                zoom = target;
                // At zoom 1 the whole zoom matrix is cleared, so any pan offset is dropped along
                // with the scale.
                if (zoom <= 1f)
                    zoomMatrix.reset();
                else
                    zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Returning false when not zoomed leaves the scroll unhandled, so a drag does not
                // move a fitted image.
                if (zoom <= 1f)
                    return false;
                // The scroll distance points opposite to the finger's motion, so the sign is
                // flipped to make the image follow the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }
        });
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
        // Turning scaling off also drops any current zoom; turning it on keeps the current state.
        if (!scalable)
            resetZoom();
    }

    public boolean isScalable() {
        return scalable;
    }

    public void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (zoomMatrix == null)
            return; // called from the super constructor
        // A new image always starts fitted, with no zoom or pan left over from the previous one.
        zoom = 1f;
        zoomMatrix.reset();
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not scalable means default image view handling, and the parent may intercept as usual.
        if (!scalable)
            return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Let the pager have horizontal swipes while the image is not zoomed.
        getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        // Consumes every event while scalable, so the gesture detectors see the whole stream.
        return true;
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        // Without a drawable, a laid-out size or an intrinsic size, base stays the identity and
        // the image draws at its own pixel size.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // Centre-inside fit. For a 1080 x 1920 view and a 2000 x 1000 image, scale = min(0.54,
            // 1.92) = 0.54, which draws 1080 x 540, shifted (0, 690) to centre it vertically.
            float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2f,
                    (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        // Zoom is applied after base, in view coordinates. That is why the detector's focus point
        // and the scroll distances, both in view pixels, can be used on zoomMatrix as they are.
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }
}
