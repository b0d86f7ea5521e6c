/*
 * Overlays a dimmed mask with a round hole on a scalable FNImageView child. On clip(), it renders
 * that child into a bitmap and cuts out the centered square that bounds the hole. Drawing and
 * clipping both size the window through windowSize(), so the hole on screen and the cut always
 * match.
 */
package com.alrivel.doweing.fragment.cropping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alrivel.doweing.widget.FNImageView;

/**
 * The avatar cropper: a zoomable, movable image under a dimmed mask with a round window; clip()
 * returns the square of the image behind the window.
 */
public class ClipImageLayout extends FrameLayout {

    private final FNImageView imageView;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();

    public ClipImageLayout(Context context) {
        this(context, null);
    }

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup starts with the no-draw flag set; clearing it keeps the layout's own drawing
        // from being skipped.
        setWillNotDraw(false);
        imageView = new FNImageView(context);
        imageView.setScalable(true);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Black at alpha 160 of 255 dims the image outside the window while still showing it.
        maskPaint.setColor(Color.argb(160, 0, 0, 0));
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /** Side of the square window: the smaller view side less a margin on each side. */
    private int windowSize() {
        // Keeps 80% of the smaller side, a 10% margin each way: 1000 x 800 gives 800 * 4 / 5 =
        // 640. The floor of 1 keeps the size positive before layout, while width and height are
        // still 0.
        return Math.max(1, Math.min(getWidth(), getHeight()) * 4 / 5);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the mask lands on top of the image.
        super.dispatchDraw(canvas);
        float size = windowSize();
        maskPath.reset();
        // With even-odd filling, the circle inside the rectangle is covered twice and stays
        // unfilled, which leaves the round hole.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        maskPath.addCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, Path.Direction.CW);
        canvas.drawPath(maskPath, maskPaint);
    }

    /**
     * The image as it appears in the window, as a square bitmap.
     */
    public Bitmap clip() {
        int size = windowSize();
        // Captures the image view at its current zoom and offset. The floor of 1 matters because
        // Bitmap.createBitmap rejects a zero width or height.
        Bitmap whole = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        imageView.draw(new Canvas(whole));
        // Cuts the centered square: for 1000 x 800 and size 640, it starts at x = (1000 - 640) / 2
        // = 180 and y = (800 - 640) / 2 = 80.
        Bitmap square = Bitmap.createBitmap(whole, (whole.getWidth() - Math.min(size, whole.getWidth())) / 2,
                (whole.getHeight() - Math.min(size, whole.getHeight())) / 2,
                Math.min(size, whole.getWidth()), Math.min(size, whole.getHeight()));
        // createBitmap may hand back the source itself when the cut covers all of it, and
        // recycling it then would destroy the result.
        if (square != whole)
            whole.recycle();
        return square;
    }
}
