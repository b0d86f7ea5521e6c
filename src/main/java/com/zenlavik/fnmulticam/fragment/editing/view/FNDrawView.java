/*
 * Shows image, text and shape overlays as child views of a frame and lets the user drag, scale,
 * rotate and delete the selected image or text by touch. Each overlay sits in an EditingPanels
 * entry, with EdgeBounds, in one of three lists. Insert, update and select methods set
 * selectedImageIndex or selectedTextIndex and the shared size, offset and matrix fields, which the
 * one touch listener then reads. A gesture copies the item's matrix on ACTION_DOWN, rebuilds
 * currentMatrix from that copy on each ACTION_MOVE, recomputes the corners and padded bounds, and
 * reports rotation, scale, translation, removal and double taps to OnDrawViewListener. Text edits
 * re-measure the text after a 300 ms delay before its corners are rebuilt.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.editor.EditingFragment;
import com.zenlavik.fnmulticam.fragment.editing.view.image.ImageOverlayView;
import com.zenlavik.fnmulticam.fragment.editing.view.sticker.StickerView;
import com.zenlavik.fnmulticam.fragment.editing.view.text.TextStickerView;
import com.alrivel.fnediting.clip.DrawClip;
import com.alrivel.fnediting.clip.ImageClip;
import com.alrivel.fnediting.clip.TextClip;
import app.device.net.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class FNDrawView extends FrameLayout {

    /**
     * The overlays most recently inserted, updated or pressed. The touch handler reads their
     * corner points for the handle tests, and ACTION_DOWN reassigns them from the selected entry
     * before each test.
     */
    private StickerView imageView;
    private TextStickerView textView;
    private ImageOverlayView shapeView;

    private OnDrawViewListener listener;
    /**
     * Index into imageItems of the item the touch handler edits, or -1 for none. The handler tests
     * the text index first, so an image is edited only while selectedTextIndex is -1.
     */
    private int selectedImageIndex = -1;
    private int selectedTextIndex = -1;

    /**
     * savedMatrix holds a copy of the item's matrix taken at ACTION_DOWN. Every ACTION_MOVE
     * restarts from it, so a gesture applies one total change from the start point rather than
     * adding up per-event deltas. currentMatrix is the matrix being built and handed to the panel.
     */
    private Matrix currentMatrix = new Matrix(), savedMatrix = new Matrix();

    /**
     * 0 means no gesture (after a delete), 1 a drag, 2 a scale-and-rotate from the bottom-right
     * handle. ACTION_DOWN sets it.
     */
    private int mode;
    /**
     * touchStart is where the gesture began. pivot, startDistance and startAngle are set only when
     * the scale handle is pressed: they hold the item's centre, the distance from the centre to
     * the bottom-right corner, and the angle between touchStart and the centre.
     */
    private PointF touchStart = new PointF(), pivot;
    private float startDistance, startAngle;
    //size of rectangle view
    private int itemWidth, itemHeight;
    // x or y position of rectangle view
    private float offsetX, offsetY, originX, originY;

    public FNDrawView(Context context) {
        super(context);
    }

    public FNDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Add Image View
     */
    public void addImageAndRefresh(ImageClip clip) {
        // insertImage selects the new item, so the refresh that follows rebuilds its corners from
        // the scaled and rotated matrix instead of the plain rectangle insertImage stores.
        insertImage(clip);
        refreshSelectedImage();
    }

    public void updateImageAndRefresh(ImageClip clip) {
        // updateImage writes into the entry at selectedImageIndex, so an image must be selected
        // before calling. The refresh then derives the corners from the new matrix.
        updateImage(clip);
        refreshSelectedImage();
    }

    /**
     * Add Text View
     */
    public void addTextAndRefresh(TextClip clip) {
        // insertText selects the new text, so the refresh rebuilds its corners and bounds from the
        // matrix.
        insertText(clip);
        refreshSelectedText();
    }

    public void updateTextAndRefresh(TextClip clip) {
        // Requires a selected text. The refresh recomputes the corners from the matrix updateText
        // has just built.
        updateText(clip);
        refreshSelectedText();
    }

    // image, shape and text items
    private List<EditingPanels> imageItems = new ArrayList<>();
    /**
     * shapeItems holds drawn overlays that get no touch listener and no matrix. They are only
     * added, shown, hidden and removed.
     */
    private List<EditingPanels> shapeItems = new ArrayList<>();
    private List<EditingPanels> textItems = new ArrayList<>();
    // time of taps and tap Count
    private WeakHashMap<View, Long> lastTapTimes = new WeakHashMap<View, Long>();
    private int tapCount = 0;

    /**
     * One listener serves every image and text overlay. It acts on the item at the selected index
     * and does not use v.
     */
    private View.OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float eventX = event.getX();
            float eventY = event.getY();
            // Coordinates are truncated to whole pixels, so touchStart, the deltas and the handle
            // tests all work on integer positions.
            eventX = (int) eventX;
            eventY = (int) eventY;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchStart.set(eventX, eventY);

                    if (selectedTextIndex != -1) {
                        // A selected entry without a text panel consumes the event and starts no
                        // gesture.
                        if (textItems.get(selectedTextIndex).getTextPanel() == null)
                            return true;

                        textView = textItems.get(selectedTextIndex).getTextPanel();

                        currentMatrix = textItems.get(selectedTextIndex).getTextPanel().getMatrix();
                        // The starting matrix is copied so each move can restart from it.
                        savedMatrix.set(currentMatrix);
                        mode = 1;

                        // A press within 1000 ms of the previous press on the same view raises
                        // tapCount. At 2 the listener gets the text index and the map is cleared,
                        // so a third quick press starts a new count. Example: presses at 0 ms and
                        // 600 ms fire a double tap, while presses at 0 ms and 1200 ms only set
                        // tapCount back to 1.
                        Long tapTime = lastTapTimes.get(textView);
                        long tapTimeNew = SystemClock.uptimeMillis();
                        lastTapTimes.put(textView, tapTimeNew);

                        if (tapTime != null && tapTimeNew - tapTime < 1000) {
                            tapCount++;
                            if (tapCount >= 2) {
                                tapCount = 0;
                                lastTapTimes.clear();
                                if (listener != null) {
                                    listener.onItemDoubleTapped(selectedTextIndex);
                                }
                            }
                        } else {
                            tapCount = 1;
                        }

                        // Both handles are 100 by 100 squares centred on a corner: bottom-right
                        // scales and rotates, top-left deletes. Example: bottomRight (300,200)
                        // gives x 250 to 350 and y 150 to 250, with Rect.contains excluding the
                        // right and bottom edges. The scale test runs first, so where the squares
                        // overlap on a small item the press scales.
                        Rect scaleHandle = new Rect((int) textView.bottomRight.x - 50, (int) textView.bottomRight.y - 50, (int) textView.bottomRight.x + 50, (int) textView.bottomRight.y + 50);
                        Rect deleteHandle = new Rect((int) textView.topLeft.x - 50, (int) textView.topLeft.y - 50, (int) textView.topLeft.x + 50, (int) textView.topLeft.y + 50);

                        if (scaleHandle.contains((int) eventX, (int) eventY)) {
                            // Example: topLeft (100,100) and bottomRight (300,200) give pivot
                            // (200,150) and startDistance about 111.8. Each later move's scale is
                            // the finger's distance to pivot divided by this value.
                            pivot = midpoint(textView.topLeft, textView.bottomRight);
                            startDistance = distanceBetween(pivot, textView.bottomRight);
                            startAngle = angleBetween(pivot, touchStart);
                            mode = 2;
                        } else if (deleteHandle.contains((int) eventX, (int) eventY)) {
                            mode = 0;
                            // mode 0 keeps the following ACTION_MOVE from updating the item. The
                            // removed item's slot is no longer selected.
                            removeText(selectedTextIndex);
                            selectedTextIndex = -1;
                        }
                    } else if (selectedImageIndex != -1) {
                        // Image presses run the same handle tests as text but never count taps, so
                        // onItemDoubleTapped fires only for text.
                        if (imageItems.get(selectedImageIndex).getShapePanel() == null)
                            return true;
                        imageView = imageItems.get(selectedImageIndex).getShapePanel();

                        currentMatrix = imageItems.get(selectedImageIndex).getShapePanel().getMatrix();
                        savedMatrix.set(currentMatrix);
                        mode = 1;

                        Rect scaleHandle = new Rect((int) imageView.bottomRight.x - 50, (int) imageView.bottomRight.y - 50, (int) imageView.bottomRight.x + 50, (int) imageView.bottomRight.y + 50);
                        Rect deleteHandle = new Rect((int) imageView.topLeft.x - 50, (int) imageView.topLeft.y - 50, (int) imageView.topLeft.x + 50, (int) imageView.topLeft.y + 50);

                        if (scaleHandle.contains((int) eventX, (int) eventY)) {
                            pivot = midpoint(imageView.topLeft, imageView.bottomRight);
                            startDistance = distanceBetween(pivot, imageView.bottomRight);
                            startAngle = angleBetween(pivot, touchStart);
                            mode = 2;
                        } else if (deleteHandle.contains((int) eventX, (int) eventY)) {
                            mode = 0;
                            removeImage(selectedImageIndex);
                            selectedImageIndex = -1;
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (selectedTextIndex != -1) {
                        if (mode == 1) {
                            // The drag updates only while the finger stays inside the screen minus
                            // a 50 px side margin and a 100 px top and bottom margin. Outside that
                            // area the matrix keeps its last in-range value. Example: with
                            // screenWidth 1080, x must be from 51 to 1029.
                            if (eventX < AppContext.screenWidth - 50 && eventX > 50 && eventY > 100 && eventY < AppContext.screenHeight - 100) {
                                // Resetting to the starting matrix before translating makes the
                                // offset the total distance from touchStart, not the sum of every
                                // move.
                                currentMatrix.set(savedMatrix);
                                float dx = eventX - touchStart.x;
                                float dy = eventY - touchStart.y;
                                currentMatrix.postTranslate(dx, dy);
                            }
                        } else if (mode == 2) {
                            PointF current = new PointF(eventX, eventY);
                            // Nothing changes until the finger is more than 10 px from touchStart,
                            // so merely pressing the handle does not jump the item.
                            float distance = distanceBetween(touchStart, current);
                            // angleBetween gives the direction between the finger and pivot, and
                            // its change since startAngle is the rotation. Example: pivot
                            // (200,150) and start (300,150) give 180°. A finger at (200,250) gives
                            // -90°, so angle is -270, the same turn as +90 on screen.
                            float angle = angleBetween(pivot, current) - startAngle;
                            if (distance > 10f) {
                                float dis = distanceBetween(pivot, current);
                                // Scale and rotation both pivot on the item's centre and are
                                // applied to the saved matrix. Example: startDistance 50 and a
                                // finger now 100 from pivot give scale 2.
                                float scale = dis / startDistance;

                                currentMatrix.set(savedMatrix);
                                currentMatrix.postScale(scale, scale, pivot.x, pivot.y);
                                currentMatrix.postRotate(angle, pivot.x, pivot.y);
                            }
                        }
                        if (listener != null) {
                            float[] values = new float[9];
                            currentMatrix.getValues(values);

                            // Rotation is read back from the matrix. With rotation r and scale s,
                            // MSKEW_X is -s·sin r and MSCALE_X is s·cos r, so atan2 yields -r,
                            // rounded to whole degrees, and (360 minus it) % 360 maps it into 0 to
                            // 359. Example: r = 30 gives -30, then 390 % 360 = 30, while r = -30
                            // gives 330.
                            float degrees = (float) Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI));
                            degrees = (360 - degrees) % 360;
                            listener.onRotationChanged(degrees);

                            // The uniform scale is the length of the first column (s·cos r, s·sin
                            // r), which equals s at any rotation. Example: scale 2 at 90° has
                            // MSCALE_X 0 and MSKEW_Y 2, giving 2.
                            float scaleX = values[Matrix.MSCALE_X];
                            float scaleY = values[Matrix.MSKEW_Y];
                            float scale = (float) Math.sqrt(scaleX * scaleX + scaleY * scaleY);
                            listener.onScaleChanged(scale);

                            Logger.info("FNDrawView", currentMatrix.toString());
                        }

                        // The corners and bounds are recomputed only while a drag or resize is
                        // active. A delete sets mode 0.
                        if (mode != 0 && textItems.get(selectedTextIndex).getTextPanel() != null) {
                            textView = textItems.get(selectedTextIndex).getTextPanel();
                            updateTextItem(currentMatrix, textView);
                        }
                    } else if (selectedImageIndex != -1) {
                        if (mode == 1) {
                            if (eventX < AppContext.screenWidth - 50 && eventX > 50 && eventY > 100 && eventY < AppContext.screenHeight - 100) {
                                currentMatrix.set(savedMatrix);
                                float dx = eventX - touchStart.x;
                                float dy = eventY - touchStart.y;
                                currentMatrix.postTranslate(dx, dy);
                            }
                        } else if (mode == 2) {
                            PointF current = new PointF(eventX, eventY);
                            float distance = distanceBetween(touchStart, current);
                            float angle = angleBetween(pivot, current) - startAngle;
                            if (distance > 10f) {
                                float dis = distanceBetween(pivot, current);
                                float scale = dis / startDistance;
                                currentMatrix.set(savedMatrix);
                                currentMatrix.postScale(scale, scale, pivot.x, pivot.y);
                                currentMatrix.postRotate(angle, pivot.x, pivot.y);
                            }
                        }
                        if (listener != null) {
                            float[] values = new float[9];
                            currentMatrix.getValues(values);

                            float degrees = (float) Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI));
                            degrees = (360 - degrees) % 360;
                            listener.onRotationChanged(degrees);

                            float scaleX = values[Matrix.MSCALE_X];
                            float scaleY = values[Matrix.MSKEW_Y];
                            float scale = (float) Math.sqrt(scaleX * scaleX + scaleY * scaleY);
                            listener.onScaleChanged(scale);
                        }

                        if (mode != 0 && selectedImageIndex != -1 && imageItems.get(selectedImageIndex).getShapePanel() != null) {
                            imageView = imageItems.get(selectedImageIndex).getShapePanel();
                            updateImageItem(currentMatrix, imageView);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Only a completed drag is reported. The release point's distance from
                    // touchStart is added to the running offset, which insert, update and select
                    // reset. Example: offset (100,200), a press at (50,50) and a release at
                    // (80,40) report (130,190). Scale-and-rotate gestures report no translation.
                    if (mode == 1 && (selectedTextIndex != -1 || selectedImageIndex != -1)) {
                        float dx = eventX - touchStart.x;
                        float dy = eventY - touchStart.y;
                        offsetX += dx;
                        offsetY += dy;
                        if (listener != null) {
                            listener.onTranslationChanged(offsetX, offsetY);
                        }

                    }
                }
                break;
            }
            return true;
        }
    };

    /**
     * midpoint of 2 points
     */
    private PointF midpoint(PointF one, PointF two) {
        PointF mid = new PointF();
        mid.set((one.x + two.x) / 2, (one.y + two.y) / 2);
        return mid;
    }

    /**
     * Update Image View position when view move
     */
    private void updateImageItem(Matrix matrix, StickerView view) {
        // Corners are the item's local rectangle from (0,0) to (width,height) mapped through the
        // matrix. m[0], m[1] and m[2] are scale-x, skew-x and translate-x; m[3], m[4] and m[5] are
        // skew-y, scale-y and translate-y.
        float[] m = new float[9];
        matrix.getValues(m);

        // itemWidth and itemHeight are shared fields, so they must hold the selected item's size.
        // Insert, update, select and the delayed text re-measure set them before this runs.
        int width = itemWidth;
        int height = itemHeight;

        view.topLeft.set(m[2],
                m[5]);
        view.topRight.set(
                m[0] * width + m[2],
                m[3] * width + m[5]);
        view.bottomLeft.set(
                m[1] * height + m[2],
                m[4] * height + m[5]);
        view.bottomRight.set(
                (m[0] * width) + (m[1] * height) + m[2],
                (m[3] * width) + (m[4] * height) + m[5]);

        // Bounds are the axis-aligned box around the four corners, widened by 30 px on each side.
        // Example: translation (10,20), no scale or rotation, size 100 by 50: corners span x 10 to
        // 110 and y 20 to 70, giving bounds left -20, top -10, right 140, bottom 100.
        float minX = Math.min(view.bottomRight.x, Math.min(view.bottomLeft.x, Math.min(view.topLeft.x, view.topRight.x))) - 30;
        float maxX = Math.max(view.bottomRight.x, Math.max(view.bottomLeft.x, Math.max(view.topLeft.x, view.topRight.x))) + 30;
        float minY = Math.min(view.bottomRight.y, Math.min(view.bottomLeft.y, Math.min(view.topLeft.y, view.topRight.y))) - 30;
        float maxY = Math.max(view.bottomRight.y, Math.max(view.bottomLeft.y, Math.max(view.topLeft.y, view.topRight.y))) + 30;

        // The entry updated is the one at selectedImageIndex, not one looked up from view, so
        // callers pass that entry's panel.
        imageItems.get(selectedImageIndex).getBounds().setLeft(minX);
        imageItems.get(selectedImageIndex).getBounds().setTop(minY);
        imageItems.get(selectedImageIndex).getBounds().setRight(maxX);
        imageItems.get(selectedImageIndex).getBounds().setBottom(maxY);

        imageItems.get(selectedImageIndex).getShapePanel().setMatrix(matrix);
    }

    /**
     * Update Text View position when view move
     */
    private void updateTextItem(Matrix matrix, TextStickerView view) {
        // Same mapping and 30 px padded bounds as updateImageItem, written into the entry at
        // selectedTextIndex.
        float[] m = new float[9];
        matrix.getValues(m);

        int width = itemWidth;
        int height = itemHeight;

        view.topLeft.set(m[2],
                m[5]);
        view.topRight.set(
                m[0] * width + m[2],
                m[3] * width + m[5]);
        view.bottomLeft.set(
                m[1] * height + m[2],
                m[4] * height + m[5]);
        view.bottomRight.set(
                (m[0] * width) + (m[1] * height) + m[2],
                (m[3] * width) + (m[4] * height) + m[5]);

        float minX = Math.min(view.bottomRight.x, Math.min(view.bottomLeft.x, Math.min(view.topLeft.x, view.topRight.x))) - 30;
        float maxX = Math.max(view.bottomRight.x, Math.max(view.bottomLeft.x, Math.max(view.topLeft.x, view.topRight.x))) + 30;
        float minY = Math.min(view.bottomRight.y, Math.min(view.bottomLeft.y, Math.min(view.topLeft.y, view.topRight.y))) - 30;
        float maxY = Math.max(view.bottomRight.y, Math.max(view.bottomLeft.y, Math.max(view.topLeft.y, view.topRight.y))) + 30;

        textItems.get(selectedTextIndex).getBounds().setLeft(minX);
        textItems.get(selectedTextIndex).getBounds().setTop(minY);
        textItems.get(selectedTextIndex).getBounds().setRight(maxX);
        textItems.get(selectedTextIndex).getBounds().setBottom(maxY);

        textItems.get(selectedTextIndex).getTextPanel().setMatrix(matrix);
    }

    /**
     * calculate angle in degrees between 2 points
     */
    private float angleBetween(PointF point1, PointF point2) {
        // Returns the direction from point2 to point1 in degrees, from -180 to 180, with y growing
        // downward as on screen.
        double dx = point1.x - point2.x;
        double dy = point1.y - point2.y;
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * reapply the selected image's matrix and update its corners and bounds
     */
    private void refreshSelectedImage() {
        if (selectedImageIndex != -1) {
            // Reading the panel's matrix makes the corners follow the matrix actually set, not the
            // unrotated rectangle stored at insert time.
            currentMatrix = imageItems.get(selectedImageIndex).getShapePanel().getMatrix();
            savedMatrix.set(currentMatrix);
            updateImageItem(currentMatrix, imageItems.get(selectedImageIndex).getShapePanel());
        }
    }

    /**
     * Calculate distance between 2 point
     */
    private float distanceBetween(PointF point1, PointF point2) {
        return (float) Math.sqrt(((point1.x - point2.x) * (point1.x - point2.x))
                + ((point1.y - point2.y) * (point1.y - point2.y)));
    }

    private void refreshSelectedText() {
        // Text counterpart of refreshSelectedImage. It also runs 300 ms after a text or typeface
        // change, using the newly measured size.
        if (selectedTextIndex != -1) {
            currentMatrix = textItems.get(selectedTextIndex).getTextPanel().getMatrix();
            savedMatrix.set(currentMatrix);
            updateTextItem(currentMatrix, textItems.get(selectedTextIndex).getTextPanel());
        }
    }

    /**
     * @param clip: add ImageClip data to FNDrawView
     */
    private void insertImage(ImageClip clip) {
        // The order of steps matters: the view is added, then the shared size, origin and offset
        // fields are set, then the matrix is built from them, and finally the entry is appended
        // and selected.
        imageView = new StickerView(getContext());
        imageView.addImage((ImageView) clip.createView(getContext()), clip.getWidth(), clip.getHeight());
        addView(imageView);

        itemWidth = clip.getWidth(); // width of image file
        itemHeight = clip.getHeight();// height of image file
        //locations of image views
        originX = clip.getPositionX();
        originY = clip.getPositionY();
        offsetX = originX;
        offsetY = originY;
        //build matrix of ImageView
        currentMatrix = new Matrix();
        currentMatrix.reset();
        // The matrix first moves the item to its position, then scales and rotates it about the
        // item's centre, so scaling grows it evenly around that centre. Example: position
        // (100,200), size 200 by 100, scale 2: the centre is (200,250), the top-left lands at
        // (0,150) and the bottom-right at (400,350).
        currentMatrix.postTranslate(originX, originY);
        currentMatrix.postScale(clip.getScale(), clip.getScale(),
                originX + clip.getWidth() / 2.0f,
                originY + clip.getHeight() / 2.0f);
        currentMatrix.postRotate(clip.getRotate(),
                originX + clip.getWidth() / 2.0f,
                originY + clip.getHeight() / 2.0f);

        //set concatenated matrix
        imageView.setMatrix(currentMatrix);
        //set current locations of four corners of the image
        imageView.topLeft.set(originX, originY);
        imageView.topRight.set(originX + itemWidth, originY);
        imageView.bottomLeft.set(originX, originY + itemHeight);
        imageView.bottomRight.set(
                originX + itemWidth,
                originY + itemHeight);
        // limited bounds of image view
        EdgeBounds bounds = new EdgeBounds();
        // Unpadded and unscaled here. updateImageItem later replaces these with the matrix-based
        // box plus 30 px.
        bounds.setLeft(originX);
        bounds.setTop(originY);
        bounds.setRight(originX + itemWidth);
        bounds.setBottom(originY + itemHeight);

        EditingPanels item = new EditingPanels();
        item.setShapePanel(imageView);
        item.setBounds(bounds);
        imageItems.add(item);

        imageView.setOnTouchListener(touchListener);

        // A newly inserted image becomes the selected image, and no text stays selected, as the
        // touch handler checks the text first. refreshSelectedImage in addImageAndRefresh relies
        // on this.
        selectedImageIndex = imageItems.size() - 1;
        selectedTextIndex = -1;
    }

    private void insertText(TextClip clip) {
        // Same steps as insertImage for a text overlay, except that the image selection is left as
        // it was.
        textView = new TextStickerView(getContext());
        textView.addTextView((TextView) clip.createView(getContext()), clip.getWidth(), clip.getHeight());
        addView(textView);

        itemWidth = clip.getWidth();
        itemHeight = clip.getHeight();
        originX = clip.getPositionX();
        originY = clip.getPositionY();
        offsetX = originX;
        offsetY = originY;
        currentMatrix = new Matrix();
        currentMatrix.reset();
        currentMatrix.postTranslate(originX, originY);
        currentMatrix.postScale(clip.getScale(), clip.getScale(),
                originX + clip.getWidth() / 2.0f,
                originY + clip.getHeight() / 2.0f);
        currentMatrix.postRotate(clip.getRotate(),
                originX + clip.getWidth() / 2.0f,
                originY + clip.getHeight() / 2.0f);

        textView.setMatrix(currentMatrix);
        textView.topLeft.set(originX, originY);
        textView.topRight.set(originX + itemWidth, originY);
        textView.bottomLeft.set(originX, originY + itemHeight);
        textView.bottomRight.set(originX + itemWidth, originY + itemHeight);

        EdgeBounds bounds = new EdgeBounds();
        bounds.setLeft(originX);
        bounds.setTop(originY);
        bounds.setRight(originX + itemWidth);
        bounds.setBottom(originY + itemHeight);

        EditingPanels item = new EditingPanels();
        item.setTextPanel(textView);
        item.setBounds(bounds);
        textItems.add(item);

        textView.setOnTouchListener(touchListener);
        selectedTextIndex = textItems.size() - 1;
    }

    private void updateImage(ImageClip clip) {
        // Requires a selected image. The view and EdgeBounds of the entry at selectedImageIndex
        // are reused and overwritten, and the matrix is rebuilt from the clip as insertImage
        // builds it, replacing any earlier touch edits.
        imageView = imageItems.get(selectedImageIndex).getShapePanel();

        itemWidth = clip.getWidth();
        itemHeight = clip.getHeight();
        originX = clip.getPositionX();
        originY = clip.getPositionY();
        offsetX = originX;
        offsetY = originY;
        currentMatrix = new Matrix();
        currentMatrix.reset();
        currentMatrix.postTranslate(originX, originY);
        currentMatrix.postScale(clip.getScale(), clip.getScale(),
                originX + clip.getWidth() / 2.0f,
                originY + clip.getHeight() / 2.0f);
        currentMatrix.postRotate(clip.getRotate(),
                originX + clip.getWidth() / 2.0f,
                originY + clip.getHeight() / 2.0f);
        imageView.setMatrix(currentMatrix);

        imageView.topLeft.set(originX, originY);
        imageView.topRight.set(originX + itemWidth, originY);
        imageView.bottomLeft.set(originX, originY + itemHeight);
        imageView.bottomRight.set(originX + itemWidth, originY + itemHeight);

        EdgeBounds bounds = imageItems.get(selectedImageIndex).getBounds();
        bounds.setLeft(originX);
        bounds.setTop(originY);
        bounds.setRight(originX + itemWidth);
        bounds.setBottom(originY + itemHeight);

        EditingPanels item = imageItems.get(selectedImageIndex);
        item.setShapePanel(imageView);
        item.setBounds(bounds);
    }

    private void updateText(TextClip clip) {
        // Requires a selected text. Text, color and typeface are pushed to the existing view
        // before the matrix, corners and bounds are rebuilt from the clip as in insertText.
        textView = textItems.get(selectedTextIndex).getTextPanel();

        textView.setText(clip.getText());
        textView.setTextColor(clip.getTextColor());
        textView.setTextTypeface(clip.getTypeface());

        itemWidth = clip.getWidth();
        itemHeight = clip.getHeight();
        originX = clip.getPositionX();
        originY = clip.getPositionY();
        offsetX = originX;
        offsetY = originY;
        currentMatrix = new Matrix();
        currentMatrix.reset();
        currentMatrix.postTranslate(originX, originY);
        currentMatrix.postScale(clip.getScale(), clip.getScale(),
                originX + clip.getWidth() / 2.0f,
                originY + clip.getHeight() / 2.0f);
        currentMatrix.postRotate(clip.getRotate(),
                originX + clip.getWidth() / 2.0f,
                originY + clip.getHeight() / 2.0f);

        textView.setMatrix(currentMatrix);

        textView.topLeft.set(originX, originY);
        textView.topRight.set(originX + itemWidth, originY);
        textView.bottomLeft.set(originX, originY + itemHeight);
        textView.bottomRight.set(originX + itemWidth, originY + itemHeight);

        EdgeBounds bounds = textItems.get(selectedTextIndex).getBounds();
        bounds.setLeft(originX);
        bounds.setTop(originY);
        bounds.setRight(originX + itemWidth);
        bounds.setBottom(originY + itemHeight);

        EditingPanels item = textItems.get(selectedTextIndex);
        item.setTextPanel(textView);
        item.setBounds(bounds);
    }

    /**
     * Clear all item lists
     */
    public void clearAll() {
        // Only the lists are cleared and nothing stays selected. The child views stay attached.
        imageItems.clear();
        textItems.clear();
        shapeItems.clear();
        selectedImageIndex = -1;
        selectedTextIndex = -1;
    }

    public void removeShape(int index) {
        // An entry without a panel stays in the list and no listener call is made. Removing shifts
        // later entries down by one, so positions held elsewhere for this list change.
        if (shapeItems.get(index).getColorPanel() != null) {
            removeView(shapeItems.get(index).getColorPanel());
            shapeItems.remove(index);
            if (listener != null) {
                listener.onItemRemoved(index);
            }
        }
    }

    /**
     * Shape overlays are placed by position only: no matrix, touch listener or selection is set,
     * though the shared size and origin fields are overwritten.
     */
    public void addShape(DrawClip shape) {
        shapeView = new ImageOverlayView(getContext());
        shapeView.addBitmap(shape.getBitmap(), shape.getWidth(), shape.getHeight());
        addView(shapeView);

        itemWidth = shape.getWidth();
        itemHeight = shape.getHeight();
        originX = shape.getPositionX();
        originY = shape.getPositionY();

        EdgeBounds bounds = new EdgeBounds();
        bounds.setLeft(originX);
        bounds.setTop(originY);
        bounds.setRight(originX + itemWidth);
        bounds.setBottom(originY + itemHeight);

        EditingPanels item = new EditingPanels();
        item.setColorPanel(shapeView);
        item.setBounds(bounds);
        shapeItems.add(item);
        imageItems.size();
    }

    public void setShapeVisible(boolean visible, int index) {
        // An index outside shapeItems makes the list lookup throw IndexOutOfBoundsException.
        shapeItems.get(index).getColorPanel().setVisible(visible);
    }

    public void removeImage(int index) {
        // The selected index is not changed here; the touch delete path sets it to -1 itself. The
        // listener receives only the position, with nothing saying which of the three lists it
        // came from.
        if (imageItems.get(index).getShapePanel() != null) {
            removeView(imageItems.get(index).getShapePanel());
            imageItems.remove(index);
            if (listener != null) {
                listener.onItemRemoved(index);
            }
        }
    }

    public void setImageVisible(boolean visible, int index) {
        imageItems.get(index).getShapePanel().setVisible(visible);
    }

    public void removeText(int index) {
        // Same as removeImage, for textItems.
        if (textItems.get(index).getTextPanel() != null) {
            removeView(textItems.get(index).getTextPanel());
            textItems.remove(index);
            if (listener != null) {
                listener.onItemRemoved(index);
            }
        }
    }

    public void setTextVisible(boolean visible, int index) {
        textItems.get(index).getTextPanel().setVisible(visible);
    }

    public void selectImage(int index) {
        // Both selections are cleared first, so an out-of-range index or an entry without a panel
        // leaves nothing selected. The matching panel is marked selected and every other panel
        // with a view is unmarked.
        selectedImageIndex = -1;
        selectedTextIndex = -1;
        for (int i = 0; i < imageItems.size(); i++) {
            EditingPanels item = imageItems.get(i);
            if (item.getShapePanel() != null) {
                if (i == index) {
                    selectedImageIndex = i;

                    // Offset and size come from EditingFragment.imageItems at the same index, so
                    // that list and imageItems must stay in the same order and length.
                    offsetX = EditingFragment.imageItems.get(selectedImageIndex).getPositionX();
                    offsetY = EditingFragment.imageItems.get(selectedImageIndex).getPositionY();
                    itemWidth = EditingFragment.imageItems.get(selectedImageIndex).getWidth();
                    itemHeight = EditingFragment.imageItems.get(selectedImageIndex).getHeight();
                    item.getShapePanel().setSelect(true);
                } else {
                    item.getShapePanel().setSelect(false);
                }
            }
        }

    }

    public void selectText(int index) {
        // Clears both selections as selectImage does, and reads offset and size from
        // EditingFragment.textItems at the same index.
        selectedImageIndex = -1;
        selectedTextIndex = -1;
        for (int i = 0; i < textItems.size(); i++) {
            EditingPanels item = textItems.get(i);
            if (item.getTextPanel() != null) {
                if (i == index) {
                    selectedTextIndex = i;

                    offsetX = EditingFragment.textItems.get(selectedTextIndex).getPositionX();
                    offsetY = EditingFragment.textItems.get(selectedTextIndex).getPositionY();
                    itemWidth = EditingFragment.textItems.get(selectedTextIndex).getWidth();
                    itemHeight = EditingFragment.textItems.get(selectedTextIndex).getHeight();
                    item.getTextPanel().setSelect(true);
                } else {
                    item.getTextPanel().setSelect(false);
                }
            }
        }
    }

    /**
     * set the listener for item changes
     */
    public void setOnDrawViewListener(OnDrawViewListener listener) {
        this.listener = listener;
    }

    public void setText(String text) {
        // Requires a selected text; with index -1 the list lookup throws.
        if (textItems.get(selectedTextIndex).getTextPanel() != null) {
            textItems.get(selectedTextIndex).getTextPanel().setText(text);
            // Measuring waits 300 ms so the text view has laid out its new text. After that the
            // size is read and the corners and bounds are recomputed. The selected index is read
            // again when this runs, so a selection change in the meantime updates a different
            // item, and none when no text is selected then.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (selectedTextIndex == -1)
                                return;
                            itemWidth = textItems.get(selectedTextIndex).getTextPanel().getTextViewWidth();
                            itemHeight = textItems.get(selectedTextIndex).getTextPanel().getTextViewHeight();
                            refreshSelectedText();
                        }
                    }, 300);
        }
    }

    public void setTextColor(int color) {
        // Unlike setText and setTextTypeface, this schedules no re-measure of the text.
        if (textItems.get(selectedTextIndex).getTextPanel() != null) {
            textItems.get(selectedTextIndex).getTextPanel().setTextColor(color);
        }
    }

    public void setTextTypeface(Typeface typeface) {
        if (textItems.get(selectedTextIndex).getTextPanel() != null) {
            // A new typeface can change the measured text size, so the same 300 ms re-measure as
            // in setText follows.
            textItems.get(selectedTextIndex).getTextPanel().setTextTypeface(typeface);
            // new Handler() binds to the calling thread's looper, so this must be called from a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (selectedTextIndex == -1)
                                return;
                            itemWidth = textItems.get(selectedTextIndex).getTextPanel().getTextViewWidth();
                            itemHeight = textItems.get(selectedTextIndex).getTextPanel().getTextViewHeight();
                            refreshSelectedText();
                        }
                    }, 300);
        }
    }

    /**
     * onRotationChanged and onScaleChanged fire on each ACTION_MOVE of the selected item,
     * onTranslationChanged once per finished drag, and onItemDoubleTapped only for text.
     */
    public interface OnDrawViewListener {
        /**
         * position is the item's index in whichever list held it before the removal.
         */
        void onItemRemoved(int position);

        /**
         * Running totals of the item's position: the clip or selection position plus every
         * completed drag.
         */
        void onTranslationChanged(float offsetX, float offsetY);

        /**
         * Whole degrees from 0 to 359, read back from the matrix.
         */
        void onRotationChanged(float degrees);

        /**
         * Uniform scale factor relative to the item's unscaled size.
         */
        void onScaleChanged(float scale);

        void onItemDoubleTapped(int pos);
    }
}
