/*
 * Lets the user draw freehand straight into the bitmap held by a DrawClip. Touch events build a
 * Path, and each accepted move paints that path into the bitmap through a private Canvas; onDraw
 * only copies the bitmap to the screen. The same Paint is switched between a pen built from the
 * DrawClip's settings and an eraser that wipes pixels, and clearDrawing empties the whole bitmap.
 */
package com.alrivel.fnediting.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alrivel.fnediting.clip.DrawClip;

public class DrawingView extends View {

    private DrawClip settings;
    private Path path = new Path();
    private Paint linePaint;
    private float lastX;
    private float lastY;
    private Canvas drawCanvas;
    /**
     * Set by any move event, even one too short to extend the stroke, and cleared only by
     * clearDrawing.
     */
    private boolean drawn = false;

    public DrawingView(final Context context, final DrawClip settings) {
        super(context);
        this.settings = settings;
        initDrawing();
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    private void startStroke(final float x, final float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * Moves under 4 px on both axes are ignored and lastX/lastY stay put. For example, from
     * (10,10) a move to (12,13) adds nothing, while a move to (16,10) curves to the midpoint
     * (13,10), lines to (16,10) and repaints the whole path into the bitmap.
     */
    private void extendStroke(final float x, final float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        if (dx >= 4 || dy >= 4) {
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            path.lineTo(lastX, lastY);
            drawCanvas.drawPath(path, linePaint);
        }
    }

    /**
     * Canvas.setBitmap needs a mutable bitmap, and every stroke painted here changes the
     * DrawClip's bitmap itself.
     */
    private void initDrawing() {
        //Get drawing area setup for interaction
        drawCanvas = new Canvas();
        //prepare for drawing and setup paint stroke properties
        drawCanvas.setBitmap(settings.getBitmap());
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(settings.getDrawLineColor());
        linePaint.setStrokeWidth(settings.getDrawLineThickness());
    }

    private void resetPath() {
        path.reset();
    }

    public void clearDrawing() {
        drawn = false;
        Paint clearStroke = new Paint();
        clearStroke.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR mode sets every pixel of the bitmap to transparent, whatever the paint's color.
        drawCanvas.drawPaint(clearStroke);
        clearStroke.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        invalidate();
    }

    public void setEraserMode() {
        linePaint.reset();
        linePaint.setColor(Color.TRANSPARENT);
        linePaint.setAntiAlias(false);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(30);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setAlpha(0);
        // With DST_IN the bitmap keeps only as much alpha as the paint has, so this zero-alpha
        // paint erases the pixels under a 30 px round stroke.
        linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));


    }

    /**
     * Rebuilds the pen from the DrawClip, so a color or thickness set through setDrawLineColor or
     * setDrawLineThickness is lost.
     */
    public void setPenMode() {
        linePaint.reset();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(settings.getDrawLineColor());
        linePaint.setStrokeWidth(settings.getDrawLineThickness());
    }

    public boolean isDrawn(){
        return drawn;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The path itself is never drawn on screen, so a stroke shows only once extendStroke has
        // painted it into the bitmap.
        canvas.drawBitmap(settings.getBitmap(), 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent gestureEvent) {
        float pointX = gestureEvent.getX();
        float pointY = gestureEvent.getY();
        // the encoded event type.
        switch (gestureEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(pointX, pointY);
                break;
            case MotionEvent.ACTION_MOVE:
                extendStroke(pointX, pointY);
                drawn = true;
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger only drops the path, because the stroke is already in the
                // bitmap.
                resetPath();
                break;
            // Other actions, such as cancel or a second finger's pointer events, are consumed
            // without a redraw.
            default:
                return true;
        }

        invalidate();
        return true;
    }

    public void setDrawLineColor(int Color) {
        linePaint.setColor(Color);
    }

    public void setDrawLineThickness(int Thickness) {
        linePaint.setStrokeWidth(Thickness);
    }
}
