package com.alrivel.doweing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenlavik.nv.camera.R;

public class FNUnreadImageView extends AppCompatImageView {

    private static int primaryColor;
    private Paint paint;
    private float radius, centerX, centerY;
    private int color;
    private boolean hideUnread;

    public FNUnreadImageView(Context context) {
        this(context, null);
    }

    public FNUnreadImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FNUnreadImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        primaryColor = getResources().getColor(R.color.dw_primary);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.FNUnreadImageView, 0, 0);

        try {
            color = a.getColor(R.styleable.FNUnreadImageView_dotColor, primaryColor);
            radius= a.getDimensionPixelSize(R.styleable.FNUnreadImageView_dotRadius, -1);
            centerX = a.getDimensionPixelSize(R.styleable.FNUnreadImageView_dotPosX, -1);
            centerY = a.getDimensionPixelSize(R.styleable.FNUnreadImageView_dotPosY, -1);
            hideUnread = a.getBoolean(R.styleable.FNUnreadImageView_dotHidden, false);
        } finally {
            a.recycle();
        }

        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        if (radius < 0) {
            radius= getWidth() * 0.075f;
        }

        if (centerX < 0) {
            centerX= getWidth() * 0.675f;
        }

        if (centerY < 0) {
            centerY = getHeight() * 0.175f;
        }

        // The dot goes over the view's own background and image.
        super.draw(canvas);

        if (!hideUnread) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }

    public void setUnreadHide(boolean hide) {
        hideUnread = hide;
        invalidate();
    }
}
