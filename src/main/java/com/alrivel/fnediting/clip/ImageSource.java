/*
 * Holds a decoded image with its path and pixel size. loadImage returns this on success and null
 * when the path is null or cannot be decoded. The image is exposed through getBitmap2, so the
 * inherited getBitmap still returns null.
 */
package com.alrivel.fnediting.clip;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageSource extends Clip {
    private Bitmap bitmap;
    private String path;
    private int width;
    private int height;

    public ImageSource loadImage(String input) {
        if (input != null) {
            path = input;
            bitmap = BitmapFactory.decodeFile(path);
            // path is assigned before decoding, so after a failed decode it still holds the
            // rejected path.
            if (bitmap == null)
                return null;
            width = bitmap.getWidth();
            height = bitmap.getHeight();

            return this;
        } else
            return null;
    }

    public Bitmap getBitmap2() {
        return bitmap;
    }

    public int getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }
}
