/*
 * An ImageView whose measured size asks only for its padding and whose background color can be
 * changed through setImageBackgroundColor.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColorBarPreview extends ImageView {

	public ColorBarPreview(Context context) {
		super(context);
	}

	public ColorBarPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorBarPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// resolveSizeAndState takes the spec size under EXACTLY and otherwise the padding sum
		// capped by the spec, so wrap_content shrinks the view to its padding; the size from super
		// is overwritten.
		int w = resolveSizeAndState(
				getPaddingLeft() + getPaddingRight() , widthMeasureSpec, 1);
		int h = resolveSizeAndState(
				getPaddingBottom() + getPaddingTop() , heightMeasureSpec,
				1);
		setMeasuredDimension(w, h);
	}
	public void setImageBackgroundColor(int color) {
		setBackgroundColor(color);
		invalidate();
	}
}
