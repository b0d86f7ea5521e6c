package com.zenlavik.map.cluster.gaode.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.map.res.IdRes;
import app.map.LayoutRes;

/**
 * Wrapper class and helper methods to create a {@link ViewGroup}, render it
 * to a {@link Bitmap}, and return that {@link Bitmap}.
 */
public class BubbleIconGenerator {
    private final Context context;

    private ViewGroup bubbleView;
    private RotationLayout rotationLayout;
    private TextView textView;

    /**
     * Quarter turns with the RotationLayout encoding. Values 1 and 3 swap the bitmap's width and
     * height.
     */
    private int rotation;

    public BubbleIconGenerator(Context context) {
        this.context = context;
    }

    /**
     * Inflates lazily on first use. The layout's first child must be a RotationLayout. textView
     * stays null if no child has the text id.
     */
    private void ensureViewInflated() {
        if (bubbleView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            bubbleView = (ViewGroup) inflater.inflate(LayoutRes.mc_text_bubble, null);
            rotationLayout = (RotationLayout) bubbleView.getChildAt(0);
            textView = (TextView) rotationLayout.findViewById(IdRes.text);
        }
    }

    private ViewGroup getBubbleView() {
        ensureViewInflated();
        return bubbleView;
    }

    /**
     * Calculates measurements and lays out the view. Uses the draw method to
     * write the view to a bitmap.
     *
     * @return A Bitmap of the generated view
     */
    public Bitmap makeBitmap() {
        ViewGroup view = getBubbleView();

        // Measure with an unspecified size
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(measureSpec, measureSpec);
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        // Layout must follow measure so draw() has valid bounds.
        view.layout(0, 0, measuredWidth, measuredHeight);

        int width = measuredWidth;
        int height = measuredHeight;
        // For example, an 80x40 bubble at one quarter turn gives a 40x80 bitmap.
        if (rotation == 1 || rotation == 3) {
            width = measuredHeight;
            height = measuredWidth;
        }

        // Every call allocates a new bitmap, which the caller owns.
        Bitmap r = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Areas outside the bubble's background shape stay transparent in the icon.
        r.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(r);
        if (rotation != 0) {
            if (rotation == 1) {
                // Translating by width and then rotating 90 about the origin maps (x, y) to (width
                // - y, x), which keeps the content inside the bitmap.
                canvas.translate(width, 0);
                canvas.rotate(90);
            } else if (rotation == 2) {
                canvas.rotate(180, width / 2, height / 2);
            } else {
                canvas.translate(0, height);
                canvas.rotate(270);
            }
        }
        view.draw(canvas);

        return r;
    }

    /**
     * Shortcut method to set the text and create a Bitmap of the view.
     *
     * @param text the String to display, null will clear display
     * @return the Bitmap for the icon image
     */
    public Bitmap makeTextBitmap(String text) {
        ensureViewInflated();
        // When textView is null the text is ignored, but a bitmap is still produced.
        if (textView != null)
            textView.setText(text);
        return makeBitmap();
    }

    /**
     * Sets the custom or built in style as the style of the text in the view
     *
     * @param textAppearance the themed text appearance used for the text in the view
     */
    public void setTextAppearance(int textAppearance) {
        applyTextAppearance(context, textAppearance);
    }

    /**
     * Sets the custom or built in style as the style of the text in the view
     *
     * @param context        the context used to set the text in the view
     * @param textAppearance the themed text appearance used for the text in the view
     */
    public void applyTextAppearance(Context context, int textAppearance) {
        ensureViewInflated();
        if (textView != null)
            textView.setTextAppearance(context, textAppearance);
    }

    /**
     * Sets the Drawable for use as the background shape for the view.
     *
     * @param background the drawable to use for the background shape
     */
    public void setBubbleBackground(Drawable background) {
        // Takes padding from the drawable so content sits inside the bubble shape. A null
        // background resets padding to zero.
        getBubbleView().setBackgroundDrawable(background);
        if (background != null) {
            Rect rect = new Rect();
            background.getPadding(rect);
            getBubbleView().setPadding(rect.left, rect.top, rect.right, rect.bottom);
        } else {
            getBubbleView().setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Sets a custom view as the content view for the View
     * being rendered to a {@link Bitmap}.
     *
     * @param resource the view to set as content view
     */
    public void setContentView(View resource) {
        ensureViewInflated();
        // Removes the previous content so the rotation layout holds only this view.
        rotationLayout.removeAllViews();
        rotationLayout.addView(resource);

        View textView = rotationLayout.findViewById(IdRes.text);
        // Re-resolves the text target from the new content. It is null if the content has no
        // TextView with the text id.
        this.textView = textView instanceof TextView ? (TextView) textView : null;
    }

}
