/*
 * Creates ImageDescriptors, either by wrapping a given bitmap or by rendering a view into a new
 * ARGB_8888 bitmap at the view's own measured size.
 */
package com.zenlavik.fnmapkit.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Makes marker and overlay images from a bitmap or from a view drawn at its measured size.
 */
public final class BitmapDescriptorFactory2 {

    public static ImageDescriptor fromBitmap(Bitmap bitmap) {
        return new ImageDescriptor(bitmap);
    }

    public static ImageDescriptor fromView(View view) {
        // Measuring with an unspecified spec lets the view take the size it wants. Layout must
        // come before draw so the view and its children have positions.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Width and height are raised to at least 1 because createBitmap rejects zero sizes. A
        // view that measures empty therefore yields a 1×1 fully transparent bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new ImageDescriptor(bitmap);
    }
}
