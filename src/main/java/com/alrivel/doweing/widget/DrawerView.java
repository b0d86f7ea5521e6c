/*
 * Lets the user draw or erase with a finger on an offscreen ARGB bitmap, which onDraw copies onto
 * the view, and records each finished stroke as a copied path and paint for undo and redo. Touch
 * events build a quadratic-smoothed path that is drawn into the bitmap on every move. On release,
 * saveStroke stores a snapshot of it. Undo and redo move strokes between two lists, and redraw
 * replays the strokes that remain. A listener is told when undo/redo availability changes and when
 * drawing first starts, and it maps each touch position to a LatLng2; saveToFile writes these into
 * a text file next to a PNG of the bitmap.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DrawerView extends AppCompatImageView {

    /**
     * DRAW paints in the pen colour. ERASER makes setMode give the paint a CLEAR transfer mode, so
     * its strokes turn bitmap pixels transparent.
     */
    public enum DrawMode {
        DRAW,
        ERASER
    }

    public interface DrawingListener {
        void onStateChanged(boolean canRedo, boolean canUndo);
        void onDrawingStarted(DrawerView view);
        /**
         * Called with the touch coordinates truncated to int on each down and on each move that
         * draws. The result is appended to points; a null result would be written the same way as
         * a stroke separator.
         */
        LatLng2 samplePoint(int x, int y);
    }

    /**
     * A recorded stroke, replayed by redraw. Each one owns a Paint copy, so later colour, width or
     * mode changes do not affect strokes already saved.
     */
    private static abstract class Stroke {
        Paint paint;
        abstract void draw(Canvas canvas);
    }

    private static class PathStroke extends Stroke {
        Path path;

        private PathStroke() {
        }

        void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Touch handling stays off until setDrawable(true); until then events go to the normal
     * ImageView handling.
     */
    private boolean drawable = false;
    private boolean moved = false;
    /**
     * Created on the first ACTION_MOVE at the view's size at that moment. Until then, undo, redo
     * and clear have no pixels to touch.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * The stroke in progress. It is created on the first ACTION_DOWN and then reset, never nulled,
     * on each ACTION_UP, so one Path object is reused.
     */
    private Path path;
    private Paint paint;
    private Xfermode eraseXfermode;

    private float penSize;
    private float eraserSize;

    /**
     * The previous touch point, used as the quadratic control point for the next segment.
     */
    private float lastX, lastY;
    /**
     * strokes holds at most 20 entries (saveStroke drops the oldest). undoneStrokes is a stack
     * that redo pops from its end.
     */
    private List<Stroke> strokes;
    private List<Stroke> undoneStrokes;
    /**
     * True while at least one stroke is recorded. In ERASER mode it stops erasing on an empty
     * canvas.
     */
    private boolean hasContent;
    private DrawMode mode = DrawMode.DRAW;
    private DrawingListener listener;
    /**
     * Samples for every stroke, with a null added after each ACTION_UP. It is cleared only when
     * path is first created, so it keeps growing across strokes, undo and clear.
     */
    private ArrayList<LatLng2> points = new ArrayList<LatLng2>();

    public DrawerView(Context context) {
        this(context, null);
    }

    public DrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDrawingCacheEnabled(true);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setFilterBitmap(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Default widths: 10 px for the pen and 40 px for the eraser. The paint carries only one
        // of them, depending on the mode.
        penSize = 10;
        eraserSize = 40;

        paint.setStrokeWidth(penSize);
        paint.setColor(getResources().getColor(R.color.dw_gray1));
        eraseXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    }

    /**
     * Must run after layout, because Bitmap.createBitmap rejects a zero width or height.
     */
    private void initBitmap() {
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    /**
     * Wipes the bitmap to transparent and replays the strokes in order, so eraser strokes clear
     * what earlier strokes drew. Does nothing before the bitmap exists.
     */
    private void redraw() {
        if(strokes != null && bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
            for(Stroke stroke : strokes)
                stroke.draw(canvas);
            invalidate();
        }
    }

    /**
     * Once 20 strokes are held, the oldest is removed. After the next redraw, its pixels are gone
     * from the bitmap too.
     */
    private void saveStroke() {
        if(strokes == null)
            strokes = new ArrayList<Stroke>(20);
        else if(strokes.size() == 20)
            strokes.remove(0);
        // Both objects are copied because path is reset on ACTION_UP and paint is changed by the
        // setters.
        Path cached = new Path(path);
        Paint newPaint = new Paint(paint);
        PathStroke stroke = new PathStroke();
        stroke.path = cached;
        stroke.paint = newPaint;
        strokes.add(stroke);
        // A new stroke makes any undone strokes unreachable, as in usual undo history.
        if(undoneStrokes != null)
            undoneStrokes.clear();
        hasContent = true;

        if(listener != null)
            listener.onStateChanged(canRedo(), canUndo());
    }

    /**
     * The base name joins the six coordinates of p1, p2 and p3 with "_", changes every "." to "x"
     * (latitude 12.5 becomes "12x5"), and adds a local timestamp. Returns null when there is no
     * bitmap, the folder cannot be created, an existing file cannot be deleted, or an IOException
     * occurs.
     */
    public File saveToFile(Context context, String path, LatLng2 p1, LatLng2 p2, LatLng2 p3) {
        FileOutputStream fos=null;
        File file;
        try {
            file = new File(path + "/" + String.valueOf(p1.latitude).replaceAll("\\.", "x") + "_" + String.valueOf(p1.longitude).replaceAll("\\.", "x") +
            "_" +String.valueOf(p2.latitude).replaceAll("\\.", "x") + "_" + String.valueOf(p2.longitude).replaceAll("\\.", "x") +
            "_" +String.valueOf(p3.latitude).replaceAll("\\.", "x") + "_" + String.valueOf(p3.longitude).replaceAll("\\.", "x") +
                    "_" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + ".dw");
            if(bitmap != null && (file.getParentFile().exists() || file.getParentFile().mkdirs()) && (!file.exists() || file.delete())) {
                fos = new FileOutputStream(file);
                // PNG is lossless, so Android ignores the quality value of 100 for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

                // Asks the media scanner to index the new file so other apps can see it.
                Intent media = new Intent();
                media.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                media.setData(Uri.fromFile(file));
                context.sendBroadcast(media);

                // Companion text file with the sampled points; "null" separates strokes
                File logFile = new File(path + "/" + String.valueOf(p1.latitude).replaceAll("\\.", "x") + "_" + String.valueOf(p1.longitude).replaceAll("\\.", "x") +
                        "_" +String.valueOf(p2.latitude).replaceAll("\\.", "x") + "_" + String.valueOf(p2.longitude).replaceAll("\\.", "x") +
                        "_" +String.valueOf(p3.latitude).replaceAll("\\.", "x") + "_" + String.valueOf(p3.longitude).replaceAll("\\.", "x") +
                        "_" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + ".dwt");
                // The timestamp is formatted again here rather than reused from the .dw name.
                FileWriter fw = new FileWriter(logFile);

                // Each sample is written as "latitude,longitude" using the doubles' default string
                // form, one per line.
                for(LatLng2 p: points) {
                    if(p != null) {
                        fw.write(String.format("%s,%s\n", p.latitude, p.longitude));
                    }
                    else
                        fw.write("null\n");
                }

                fw.close();
            }
            else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // Runs on every exit, including the early return null, so the PNG stream is always
            // closed.
            if(fos!=null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    public boolean canRedo() {
        return undoneStrokes != null && undoneStrokes.size() > 0;
    }

    public boolean canUndo() {
        return strokes != null && strokes.size() > 0;
    }

    /**
     * Has an effect only once the bitmap exists. It empties both stroke lists, so neither undo nor
     * redo is available afterwards.
     */
    public void clear() {
        if(bitmap != null) {
            if(strokes != null)
                strokes.clear();
            if(undoneStrokes != null)
                undoneStrokes.clear();
            hasContent = false;
            bitmap.eraseColor(Color.TRANSPARENT);
            invalidate();

            if(listener != null)
                listener.onStateChanged(canRedo(), canUndo());
        }
    }

    /**
     * Moves the most recently undone stroke back to the end of strokes and rebuilds the bitmap
     * from all strokes.
     */
    public void redo() {
        int s = undoneStrokes == null ? 0 : undoneStrokes.size();
        if(s > 0) {
            Stroke stroke = undoneStrokes.remove(s - 1);
            strokes.add(stroke);
            hasContent = true;
            redraw();

            if(listener != null)
                listener.onStateChanged(canRedo(), canUndo());
        }
    }

    /**
     * Moves the newest stroke onto the redo stack. When s is 1 the canvas becomes empty, so
     * hasContent is cleared before the replay.
     */
    public void undo() {
        int s = strokes == null ? 0 : strokes.size();
        if(s > 0) {
            Stroke stroke = strokes.remove(s - 1);
            if(undoneStrokes == null)
                undoneStrokes = new ArrayList<Stroke>(20);
            if(s == 1)
                hasContent = false;
            undoneStrokes.add(stroke);
            redraw();

            if(listener != null)
                listener.onStateChanged(canRedo(), canUndo());
        }
    }

    public DrawMode getMode() {
        return mode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so only the stroke bitmap is shown, at its natural size from
        // the top-left corner.
        if(bitmap != null)
            canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!drawable)
            return super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();

        // ACTION_MASK removes the pointer index. Extra-finger actions such as ACTION_POINTER_DOWN
        // match no case but are still consumed.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                // path is null only before the first touch, so this is the only place where points
                // is cleared.
                if(path == null) {
                    path = new Path();
                    points.clear();
                }
                path.moveTo(x, y);

                if(listener != null)
                    points.add(listener.samplePoint((int)lastX, (int)lastY));
                break;
            case MotionEvent.ACTION_UP:
                // In DRAW mode every release saves a stroke, even a tap with no movement. In
                // ERASER mode a stroke is saved only if there was content to erase.
                if(mode == DrawMode.DRAW || hasContent)
                    saveStroke();

                // Resetting the path keeps the next stroke from joining this one. The null entry
                // marks the end of the stroke in points.
                path.reset();
                points.add(null);
                break;
            case MotionEvent.ACTION_MOVE:
                // moved is never set back to false, so onDrawingStarted fires only once for each
                // view instance.
                if(!moved) {
                    moved = true;
                    if(listener != null)
                        listener.onDrawingStarted(this);
                }
                // Curves toward the midpoint, using the previous point as control. Example: last
                // (10,10) and now (20,30) give quadTo(10,10,15,20).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                if(bitmap == null)
                    initBitmap();
                // Erasing an empty canvas draws nothing and leaves lastX, lastY and points as they
                // were.
                if(mode == DrawMode.ERASER && !hasContent)
                    return true;
                // The whole path so far is drawn again on every move, straight into the bitmap.
                canvas.drawPath(path, paint);
                invalidate();
                lastX = x;
                lastY = y;
                if(listener != null)
                    points.add(listener.samplePoint((int)lastX, (int)lastY));
                break;
        }
        return true;
    }

    public void setDrawable(boolean drawable) {
        this.drawable = drawable;
    }

    public void setEraserSize(float eraserSize) {
        this.eraserSize = eraserSize;
    }

    /**
     * Width is read from penSize or eraserSize only here, so new sizes from setPenRawSize or
     * setEraserSize take effect at the next mode switch.
     */
    public void setMode(DrawMode drawMode) {
        if(drawMode != this.mode) {
            this.mode = drawMode;
            if(mode == DrawMode.DRAW) {
                paint.setXfermode(null);
                paint.setStrokeWidth(penSize);
            }
            else {
                paint.setXfermode(eraseXfermode);
                paint.setStrokeWidth(eraserSize);
            }
        }
    }

    public void setOnDrawingListener(DrawingListener listener) {
        this.listener = listener;
    }

    /**
     * setPenColor calls Paint.setColor, which also sets alpha from the colour. To keep a custom
     * alpha, call this after setting the colour.
     */
    public void setPenAlpha(int penAlpha) {
        paint.setAlpha(penAlpha);
    }

    public void setPenColor(int penColor) {
        paint.setColor(penColor);
    }

    public void setPenRawSize(float penRawSize) {
        this.penSize = penRawSize;
    }
}
