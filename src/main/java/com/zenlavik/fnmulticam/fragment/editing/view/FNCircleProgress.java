/*
 * Draws a percentage as a filled circle with the number centered on it and an arc that grows
 * clockwise from the top, over a background color from ColorIds. setProgress stores the value and
 * asks for a redraw.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenlavik.fnmulticam.ColorIds;

public class FNCircleProgress extends View {
	private Paint basePaint;
	private Paint progressPaint;
	private Paint textPaint;
	private int progress;

	public FNCircleProgress(Context context) {
		super(context);
		initPaints();
		setBackgroundColor(getResources().getColor(
				ColorIds.mc_circle_progress_bg));
	}

	public FNCircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
		setBackgroundColor(getResources().getColor(
				ColorIds.mc_circle_progress_bg));
	}

	public FNCircleProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
		setBackgroundColor(getResources().getColor(
				ColorIds.mc_circle_progress_bg));
	}

	private void initPaints() {
		basePaint = new Paint();
		basePaint.setColor(getResources().getColor(
				ColorIds.mc_circle_progress_base));
		basePaint.setStyle(Paint.Style.FILL);
		basePaint.setStrokeWidth(100);
		basePaint.setAntiAlias(true);

		progressPaint = new Paint();
		progressPaint.setColor(getResources().getColor(
				ColorIds.mc_circle_progress));
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(50);
		progressPaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setColor(getResources().getColor(
				ColorIds.mc_circle_progress_text));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(100);
		textPaint.setAntiAlias(true);
	}

	/**
	 * The radius comes from the width alone: in a 400-wide view x is 200 and the radius 150, and
	 * the oval is inset by 25, so the 50px stroke spans 100 to 150 from the center, inside the
	 * filled circle.
	 */
	private void drawProgress(Canvas canvas) {
		int x = getWidth() / 2;
		int y = getHeight() / 2;
		int gap = 50;
		int radius = x - gap;
		canvas.drawCircle(x, y, radius, basePaint);
		String text = progress + "%";
		// The text is centered horizontally by half its measured width, and y is its baseline, so
		// the digits sit just above the center.
		canvas.drawText(text, x - textPaint.measureText(text) / 2, y, textPaint);
		RectF oval = new RectF(x - radius + gap / 2, y - radius + gap / 2, x
				+ radius - gap / 2, y + radius - gap / 2);
		// Starting at -90 degrees puts zero at the top; the sweep uses integer math, so progress
		// 33 gives 118 degrees and 100 a full circle.
		canvas.drawArc(oval, -90, 360 * progress / 100, false, progressPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawProgress(canvas);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}
}
