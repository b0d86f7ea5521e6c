/*
 * Freehand drawing clip that keeps an ARGB_8888 bitmap sized to its width and height, and forwards
 * pen, eraser, color, thickness and clear commands to the DrawingView built by createView.
 * drawingView stays null until createView runs, so the forwarding methods and hasDrawing need it
 * to have been called first. Changing width or height replaces the bitmap with a scaled copy of
 * its current content.
 */
package com.alrivel.fnediting.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import com.alrivel.fnediting.drawing.DrawingView;

public class DrawClip extends Clip {
    private Bitmap bitmap;
    private DrawingView drawingView;
    private float positionX;
    private float positionY;
    private int width;
    private int height;
    private int drawLineColor;
    private int drawLineThickness;

    public DrawClip(int startTime, int endTime, int drawLineColor, int drawLineThickness, int width, int height) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.positionX = 0.0f;
        this.positionY = 0.0f;
        this.width = width;
        this.height = height;
        this.drawLineColor = drawLineColor;
        this.drawLineThickness = drawLineThickness;
        // The blank bitmap exists from construction, so getBitmap returns a bitmap even before any
        // view is made; a width or height of zero or less makes createBitmap throw
        // IllegalArgumentException.
        bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
    }

    private void resizeBitmap(int drawWidth, int drawHeight) {
        Matrix matrix = new Matrix();
        // Scale factors are target size over current bitmap size, e.g. a 200x100 bitmap resized to
        // 400x100 gives 2.0 and 1.0; the filtered copy then replaces the field.
        float scaleWidth = (float) drawWidth / bitmap.getWidth();
        float scaleHeight = (float) drawHeight / bitmap.getHeight();

        matrix.reset();
        matrix.postScale(scaleWidth, scaleHeight);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public View createView(Context context) {
        drawingView = new DrawingView(context, this);
        return drawingView;
    }

    public void setPositionX(float posX) {
        this.positionX = posX;
    }

    public void setPositionY(float posY) {
        this.positionY = posY;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setDrawLineColor(int drawLineColor) {
        // The view is updated before the field, and this needs drawingView, which only createView
        // sets.
        drawingView.setDrawLineColor(drawLineColor);
        this.drawLineColor = drawLineColor;
    }

    public void clearDrawing() {
        drawingView.clearDrawing();
    }

    public void setDrawLineThickness(int drawLineThickness) {
        drawingView.setDrawLineThickness(drawLineThickness);
        this.drawLineThickness = drawLineThickness;
    }

    public void setEraserMode() {
        drawingView.setEraserMode();
    }

    public void setHeight(int height) {
        this.height = height;
        // The existing drawing is stretched to the new size rather than cleared; setting width and
        // then height rescales twice.
        resizeBitmap(this.width, this.height);
    }

    public void setPenMode() {
        drawingView.setPenMode();
    }

    public void setWidth(int width) {
        this.width = width;
        resizeBitmap(this.width, this.height);
    }

    public int getDrawLineColor() {
        return drawLineColor;
    }

    public int getDrawLineThickness() {
        return drawLineThickness;
    }

    public int getHeight() {
        return height;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Needs createView to have run, since the answer comes from the DrawingView.
     */
    public boolean hasDrawing() {
        return drawingView.isDrawn();
    }

    /**
     * Multi-line key and value dump of timing, position, size and pen settings; the bitmap itself
     * is not included.
     */
    public String toString() {
        String string = "";

        string += "StartTime : " + String.valueOf(startTime);
        string += "\nEndTime : " + String.valueOf(endTime);
        string += "\nPositionX : " + String.valueOf(positionX);
        string += "\nPositionY : " + String.valueOf(positionY);
        string += "\nWidth : " + String.valueOf(width);
        string += "\nHeight : " + String.valueOf(height);
        string += "\nDrawLineColor : " + String.valueOf(drawLineColor);
        string += "\nDrawLineThickness : " + String.valueOf(drawLineThickness);

        return string;
    }
}
