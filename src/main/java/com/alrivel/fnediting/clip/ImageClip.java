/*
 * Still-image clip that decodes its image from a file path at construction and shows it in an
 * ImageView. createView falls back to the app's assets for android_asset paths, then scales the
 * bitmap to the clip's width and height before handing it to the view. Position, rotation and
 * scale are only stored here; nothing in this class applies them to the view or bitmap. setWidth
 * and setHeight also only store values, which take effect at the next createView.
 */
package com.alrivel.fnediting.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class ImageClip extends Clip {
    private Bitmap bitmap;
    private float positionX;
    private float positionY;
    private float rotate;
    private float scale;
    private int width;
    private int height;
    private ImageView imageView;
    private String input;

    public ImageClip(String input, int startTime, int endTime, int width, int height) {
        this.startTime = startTime;
        this.endTime = endTime;

        positionX = 0.0f;
        positionY = 0.0f;
        rotate = 0.0f;
        scale = 1.0f;

        this.width = width;
        this.height = height;

        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and createView
        // then shows no image.
        bitmap = BitmapFactory.decodeFile(input);
        this.input = input;
    }

    private void resizeBitmap(int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        // Scale factors are target size over current size, e.g. an 800x600 image with width 400
        // and height 300 gives 0.5 and 0.5; the filtered copy replaces bitmap.
        float scaleWidth = (float) newWidth / bitmap.getWidth();
        float scaleHeight = (float) newHeight / bitmap.getHeight();

        matrix.reset();
        matrix.postScale(scaleWidth, scaleHeight);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Each call builds a new ImageView. Because bitmap is replaced by its resized copy, a second
     * call resizes that copy, not the decoded original.
     */
    public View createView(Context context) {
        imageView = new ImageView(context);

        // Bundled stickers come as file:///android_asset/ paths, which decodeFile cannot open.
        if (bitmap == null && input != null && input.startsWith("file:///android_asset/")) {
            try (InputStream in = context.getAssets().open(input.substring("file:///android_asset/".length()))) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // resizeBitmap divides by the bitmap's size, so it is only called when a bitmap was
        // decoded.
        if (bitmap != null) {
            resizeBitmap(width, height);
        }
        imageView.setImageBitmap(bitmap);

        return imageView;
    }

    public void setPositionX(float posX) {
        this.positionX = posX;
    }

    public void setPositionY(float posY) {
        this.positionY = posY;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Only stored; the bitmap is rescaled to this height on the next createView.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Only stored; the bitmap is rescaled to this width on the next createView.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public float getRotate() {
        return rotate;
    }

    public float getScale() {
        return scale;
    }

    public int getWidth() {
        return width;
    }

    public String toString() {
        String string = "";

        string = "StartTime : " + String.valueOf(startTime);
        string += "\nEndTime : " + String.valueOf(endTime);
        string += "\nPositionX : " + String.valueOf(positionX);
        string += "\nPositionY : " + String.valueOf(positionY);
        string += "\nRotate : " + String.valueOf(rotate);
        string += "\nScale : " + String.valueOf(scale);
        string += "\nWidth : " + String.valueOf(width);
        string += "\nHeight : " + String.valueOf(height);

        return string;
    }
}
