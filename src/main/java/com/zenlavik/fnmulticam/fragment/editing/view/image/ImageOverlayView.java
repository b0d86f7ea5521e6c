/*
 * Stacks each added bitmap in its own new image view inside a frame layout, and shows or removes
 * the whole overlay from layout at once.
 */
package com.zenlavik.fnmulticam.fragment.editing.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ImageOverlayView extends FrameLayout {
    public ImageOverlayView(Context context) {
        super(context);
    }

    public void addBitmap(Bitmap bitmap, int textWidth, int textHeight) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bitmap);
        addView(imageView);
    }

    public void setVisible(boolean isVisible) {
        // GONE, not INVISIBLE, so the hidden overlay also gives up its layout space.
        setVisibility(isVisible ? VISIBLE : GONE);
    }
}
