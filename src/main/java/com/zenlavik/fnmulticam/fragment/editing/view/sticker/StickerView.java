/*
 * Draws a transformable sticker: a frame layout holding one image view, plus a selection frame and
 * two corner icons drawn from four public corner points that callers keep in view coordinates. The
 * stored matrix is set through setMatrix and returned by getMatrix. It is concatenated onto the
 * canvas at the end of onDraw, so the frame and icons are drawn untransformed. setSelect toggles
 * whether the frame and icons appear and redraws at once.
 */
package com.zenlavik.fnmulticam.fragment.editing.view.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;

public class StickerView extends FrameLayout {
    private Bitmap deleteIcon = null;           // 刪除圖示
    private Bitmap turnIcon = null;             // 翻轉圖示

    private Paint borderPaint;                  // 外框線條畫筆
    private int deleteIconRadius;               // 圖示半徑

    public PointF topLeft = new PointF();       // 貼圖左上座標
    public PointF topRight = new PointF();      // 貼圖右上座標
    public PointF bottomLeft = new PointF();    // 貼圖左下座標
    public PointF bottomRight = new PointF();   // 貼圖右下座標

    private Matrix matrix = new Matrix();       // 當前矩陣
    private boolean selected = false;           // 是否選取

    public StickerView(Context context) {
        super(context);

        initResources();
        // FrameLayout skips onDraw by default; without this the frame and icons would never be
        // drawn.
        setWillNotDraw(false);
    }

    /**
     * 初始化資源
     */
    private void initResources() {
        // 初始化邊框畫筆
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(ColorIds.mc_text_image_border));
        borderPaint.setStrokeWidth(5f);

        if (deleteIcon == null) {
            deleteIcon = BitmapFactory.decodeResource(getResources(), DrawableIds.mc_editing_sticker_delete);
            // Both icons are scaled to 96 by 96, so the radius computed below is 48 and each icon
            // is centred on its corner point.
            deleteIcon = Bitmap.createScaledBitmap(deleteIcon, 96, 96, true);
        }

        if (turnIcon == null) {
            turnIcon = BitmapFactory.decodeResource(getResources(), DrawableIds.mc_editing_sticker_turn);
            turnIcon = Bitmap.createScaledBitmap(turnIcon, 96, 96, true);
        }

        deleteIconRadius = deleteIcon.getHeight() / 2;
    }

    public void addImage(ImageView imageView, int width, int height) {
        imageView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        addView(imageView);
    }

    /**
     * Overrides the platform transform getter, so callers get the sticker matrix rather than the
     * view's own transformation.
     */
    @Override
    public Matrix getMatrix() {
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 繪製框線
        if (selected) {
            // The four edges join the corner points in order, so the frame follows any rotation or
            // skew the caller has already applied to them.
            canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, borderPaint);
            canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y, borderPaint);
            canvas.drawLine(topLeft.x, topLeft.y, bottomLeft.x, bottomLeft.y, borderPaint);
            canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, borderPaint);

            // Example: topLeft at (100, 200) puts the delete icon's top-left at (52, 152),
            // centring the 96-pixel icon on the corner.
            canvas.drawBitmap(deleteIcon, topLeft.x - deleteIconRadius, topLeft.y - deleteIconRadius, borderPaint);
            canvas.drawBitmap(turnIcon, bottomRight.x - deleteIconRadius, bottomRight.y - deleteIconRadius, borderPaint);
        }
        canvas.concat(matrix);
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        // new Handler() binds to the calling thread's looper, so setMatrix must run on a thread
        // that has one; the redraw happens on a later pass of that loop.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                postInvalidate();
            }
        });
    }

     public void setSelect(boolean isSelected) {
        selected = isSelected;
        invalidate();
    }

    public void setVisible(boolean isVisible) {
        setVisibility(isVisible ? VISIBLE : GONE);
    }
}
