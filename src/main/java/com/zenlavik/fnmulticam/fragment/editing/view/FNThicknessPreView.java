/*
 * Previews a line thickness as a horizontal bar in a chosen color, centered vertically and inset
 * 5px from each side. defaultPaint only adds its 60px stroke width to the height the view asks
 * for, while thicknessPaint holds the bar's color and height.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class FNThicknessPreView extends View {

	private Paint defaultPaint;
	private Paint thicknessPaint;
	/**
	 * Copied from the last onMeasure, so drawing uses the measured size rather than the laid-out
	 * size.
	 */
	private int viewHeight, viewWidth;

	public FNThicknessPreView(Context context) {
		super(context);
		initPaint();
	}

	public FNThicknessPreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public FNThicknessPreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		defaultPaint = new Paint();
		defaultPaint.setAntiAlias(true);
		defaultPaint.setColor(0xFFFFFFFF);
		defaultPaint.setStrokeWidth(60);
		thicknessPaint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke width serves as the bar's height: a 60px-tall view with thickness 10 draws
		// from y 25 to 35. Until setColor is called, the bar uses Paint's default black.
		canvas.drawRect(5, viewHeight/2-thicknessPaint.getStrokeWidth()/2, viewWidth-5, viewHeight/2+thicknessPaint.getStrokeWidth()/2, thicknessPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = resolveSizeAndState(getPaddingLeft() + getPaddingRight(), widthMeasureSpec, 1);
		int h = resolveSizeAndState(getPaddingBottom() + getPaddingTop() + (int)defaultPaint.getStrokeWidth(), heightMeasureSpec, 1);
		setMeasuredDimension(w, h);
		viewWidth = w;
		viewHeight = h;
	}

	public void setColor(int color) {
		thicknessPaint.setColor(color);
		invalidate();
	}

	public void setThickness(int thickness) {
		thicknessPaint.setStrokeWidth(thickness);
		invalidate();
	}

}
