/*
 * Shows a text sticker: a frame layout holding one TextView, which addTextView must supply before
 * any other method touches the text. Each text, colour or typeface change re-measures the text as
 * its widest line by laid-out line height. It then gives the TextView layout params of exactly
 * that size. Callers keep the four public corner points in view coordinates for the selection
 * frame and icons. The matrix from setMatrix is concatenated after these are drawn, leaving the
 * frame and icons untransformed.
 */
package com.zenlavik.fnmulticam.fragment.editing.view.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Layout;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;

public class TextStickerView extends FrameLayout {
    private Bitmap deleteIcon = null;           // 刪除圖示
    private Bitmap turnIcon = null;             // 翻轉圖示

    private TextView textView;                  // 文字
    private Paint borderPaint;                  // 外框線條畫筆
    private int iconRadius;                     // 圖示半徑
    private int textWidth;                      // 文字寬度
    private int textHeight;                     // 文字高度

    public PointF topLeft = new PointF();       // 文字色塊左上座標
    public PointF topRight = new PointF();      // 文字色塊右上座標
    public PointF bottomLeft = new PointF();    // 文字色塊左下座標
    public PointF bottomRight = new PointF();   // 文字色塊右下座標

    private Matrix matrix = new Matrix();       // 當前矩陣
    private boolean selected = false;           // 是否選取

    public TextStickerView(Context context) {
        super(context);
        initResources();
        // Needed because FrameLayout skips onDraw by default, which would hide the frame and
        // icons.
        setWillNotDraw(false);
    }

    /**
     * Sums each character's advance, rounding each up, so three 10.2-pixel glyphs measure 33
     * rather than 30; null or empty text measures 0.
     */
    private int measureTextWidth(Paint paint, String text) {
        if (text == null || text.length() <= 0) {
            return 0;
        }
        int len = text.length();
        float[] widths = new float[len];
        paint.getTextWidths(text, widths);
        int textWidth = 0;
        for (int j = 0; j < len; j++) {
            textWidth += (int) Math.ceil(widths[j]);
        }
        return textWidth;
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
            deleteIcon = Bitmap.createScaledBitmap(deleteIcon, 96, 96, true);
        }

        if (turnIcon == null) {
            turnIcon = BitmapFactory.decodeResource(getResources(), DrawableIds.mc_editing_sticker_turn);
            turnIcon = Bitmap.createScaledBitmap(turnIcon, 96, 96, true);
        }

        // Icons are 96 pixels square, so the radius is 48 and each icon is centred on its corner
        // point.
        iconRadius = deleteIcon.getHeight() / 2;
    }

    /**
     * 更新文字大小
     */
    private void updateTextSize() {
        // Both reads use the TextView's current text and paint; callers apply the resulting size
        // as new layout params afterwards.
        textWidth = getTextViewWidth();
        textHeight = getTextViewHeight();
    }

    /**
     * 增加文字
     *
     * @param textView    文字
     * @param textWidth   文字寬度
     * @param textHeight  文字高度
     */
    public void addTextView(TextView textView, int textWidth, int textHeight) {
        this.textView = textView;
        this.textView.setLayoutParams(new LayoutParams(textWidth, textHeight));
        addView(this.textView);
    }

    @Override
    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * 獲得文字高度
     */
    public int getTextViewHeight() {
        Layout layout = textView.getLayout();
        if (null != layout) {
            // The top of the line just past the last line is the bottom of the text, i.e. its
            // total height; compound padding is added so the box holds the whole TextView content.
            int desired = layout.getLineTop(textView.getLineCount());
            int padding = textView.getCompoundPaddingTop() + textView.getCompoundPaddingBottom();
            desired += padding;
            return desired;
        } else {
            // Before a layout exists the view's current height is used, which is 0 if it has not
            // been laid out yet.
            return textView.getHeight();
        }
    }

    /**
     * 獲得文字寬度
     */
    public int getTextViewWidth() {
        String contents = textView.getText().toString();
        // split keeps trailing empty strings, so any text, even only line breaks, yields at least
        // one line and lines[0] always exists.
        String[] lines = contents.split("\n", -1);
        Rect bounds = new Rect();
        Paint paint = textView.getPaint(); // 畫筆
        paint.getTextBounds(lines[0], 0, lines[0].length(), bounds);

        // Keeps the widest line by summed glyph widths; for "ab\ncdef" the second line sets the
        // width.
        int width = measureTextWidth(paint, lines[0]);
        for (int i = 0; i < lines.length; i++) {
            int w = measureTextWidth(paint, lines[i]);
            if (w >= width) {
                width = w;
            }
        }
        return width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (selected) {
            canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, borderPaint);
            canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y, borderPaint);
            canvas.drawLine(topLeft.x, topLeft.y, bottomLeft.x, bottomLeft.y, borderPaint);
            canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, borderPaint);

            canvas.drawBitmap(deleteIcon, topLeft.x - iconRadius, topLeft.y - iconRadius, borderPaint);
            canvas.drawBitmap(turnIcon, bottomRight.x - iconRadius, bottomRight.y - iconRadius, borderPaint);
        }
        // Concatenated last, after the frame and icons are drawn, so those stay in untransformed
        // view coordinates.
        canvas.concat(matrix);
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        // 重繪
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

    /**
     * Like the colour and typeface setters below, resizes the TextView to the newly measured text
     * so the sticker box follows its content.
     */
    public void setText(String text) {
        textView.setText(text);
        updateTextSize();
        LayoutParams lp;
        lp = new LayoutParams(textWidth, textHeight);
        textView.setLayoutParams(lp);
        invalidate();
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
        updateTextSize();
        LayoutParams lp;
        lp = new LayoutParams(textWidth, textHeight);
        textView.setLayoutParams(lp);
        invalidate();
    }

    public void setTextTypeface(Typeface typeface) {
        // A new typeface changes glyph widths, so the size is remeasured before the new layout
        // params are applied.
        textView.setTypeface(typeface);
        updateTextSize();
        LayoutParams lp;
        lp = new LayoutParams(textWidth, textHeight);
        textView.setLayoutParams(lp);
        invalidate();
    }

    public void setVisible(boolean isVisible) {
        setVisibility(isVisible ? VISIBLE : GONE);
    }
}
