/*
 * Text clip that renders its string into bitmaps through an off-screen TextView. createView builds
 * and measures the view from the stored text, size, color and typeface, then rasterizes it once
 * into the bitmap field. getBitmap redraws the view into a fresh bitmap on every call. The setters
 * only change stored fields, so they reach the view and bitmap only through a later createView.
 * getWidth and getHeight report the rasterized bitmap's size rather than the constructor's width
 * and height, and they need createView to have run.
 */
package com.alrivel.fnediting.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextClip extends Clip {
    private Bitmap bitmap;
    private float positionX;
    private float positionY;
    private float rotate;
    private float scale;
    private int width;
    private int height;
    private String text;
    private int textSize;
    private int textColor;
    private Typeface typeface;
    private TextView textView;

    public TextClip(String text, int startTime, int endTime, int textSize, int textColor, Typeface typeface, int width, int height) {
        this.startTime = startTime;
        this.endTime = endTime;

        positionX = 0.0f;
        positionY = 0.0f;
        rotate = 0.0f;
        scale = 1.0f;

        this.width = width;
        this.height = height;

        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.typeface = typeface;
    }

    private void rasterize(){
        // The bitmap takes its size from the measure call in createView, so it fits the text;
        // layout gives the view those bounds before draw paints it onto the canvas.
        bitmap = Bitmap.createBitmap(textView.getMeasuredWidth(), textView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        textView.layout(0,0,textView.getMeasuredWidth(), textView.getMeasuredHeight());
        textView.draw(canvas);
    }

    public View createView(Context context) {
        textView = new TextView(context);
        textView.setText(text);
        // TextView.setTextSize takes the value in scaled pixels (sp).
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        textView.setTypeface(typeface);
        textView.setBackgroundColor(Color.TRANSPARENT);
        // Must come before rasterize, which reads the measured width and height.
        textView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        rasterize();

        return textView;
    }

    public void setPositionX(float posX) {
        this.positionX = posX;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPositionY(float posY) {
        this.positionY = posY;
    }

    public Bitmap getBitmap() {
        // Re-measures and draws into a new bitmap on each call, so the result follows the view's
        // current state, while the bitmap field from createView is left unchanged; textView is
        // null until createView runs.
        textView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Bitmap bitmap = Bitmap.createBitmap(textView.getMeasuredWidth(), textView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
        textView.draw(canvas);

        return bitmap;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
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

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public String toString() {
        String string = "";

        string += "StartTime : " + String.valueOf(startTime);
        string += "\nEndTime : " + String.valueOf(endTime);
        string += "\nPositionX : " + String.valueOf(positionX);
        string += "\nPositionY : " + String.valueOf(positionY);
        string += "\nRotate : " + String.valueOf(rotate);
        // These lines show the constructor's width and height, which can differ from what getWidth
        // and getHeight return.
        string += "\nWidth : " + String.valueOf(width);
        string += "\nHeight : " + String.valueOf(height);
        string += "\nText : " + text;
        string += "\nTextSize : " + String.valueOf(textSize);
        string += "\nTextColor : " + String.valueOf(textColor);
        string += "\nTypeface : " + typeface;

        return string;
    }
}
