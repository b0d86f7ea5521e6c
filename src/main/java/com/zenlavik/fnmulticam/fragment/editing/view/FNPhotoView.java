package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.device.net.Logger;

import com.alrivel.fnediting.clip.ImageSource;

/**
 * Holds one ImageView sized to the photo's aspect ratio, fitted each time the layout changes.
 */
public class FNPhotoView extends FrameLayout {

	public interface OnFitSizeListener {

		void onFitSizeChanged(int w, int h);
	}

	private ImageView imageView;
	private Context context;
	private int mediaWidth;
	private int mediaHeight;
	private OnFitSizeListener sizeListener;

	public FNPhotoView(Context context) {
		super(context);
		this.context = context;
	}

	public FNPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public FNPhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Photos fit the width, or the height when they are taller for their width than the view.
	 * Example: 3000x4000 in a 1080x800 view gives ratio 0.2, so 600x800.
	 */
	private void fitImageSize() {

		int width, height;

		if (mediaWidth > mediaHeight) {
			if (mediaHeight * getWidth() > mediaWidth * getHeight()) {
				float ratio = (float) getHeight() / (float) mediaHeight;
				width = (int) (ratio * (float) mediaWidth);
				height = (int) (ratio * (float) mediaHeight);
			} else {
				float ratio = (float) getWidth() / (float) mediaWidth;
				width = (int) (ratio * (float) mediaWidth);
				height = (int) (ratio * (float) mediaHeight);
			}
		} else {
			if (mediaHeight * getWidth() > mediaWidth * getHeight()) {
				float ratio = (float) getHeight() / (float) mediaHeight;
				width = (int) (ratio * (float) mediaWidth);
				height = (int) (ratio * (float) mediaHeight);
			} else {
				float ratio = (float) getWidth() / (float) mediaWidth;
				width = (int) (ratio * (float) mediaWidth);
				height = (int) (ratio * (float) mediaHeight);
			}
		}
		Logger.debug("FNPhotoView", "fitSurface Width : " + width);
		Logger.debug("FNPhotoView", "fitSurface Height : " + height);

		if (imageView != null)
			imageView.setLayoutParams(new FrameLayout.LayoutParams(width,
					height, Gravity.CENTER));

		if (sizeListener != null)
			sizeListener.onFitSizeChanged(width, height);

	}

	/**
	 * Each call adds a new ImageView without removing the previous one. The size is fitted on the
	 * next layout change or, when the view is laid out already (its bounds stay), in a posted call.
	 */
	public void setPhoto(ImageSource imageSource) {
		imageView = new ImageView(context);
		imageView.setImageBitmap(imageSource.getBitmap2());
		mediaWidth = imageSource.getWidth();
		mediaHeight = imageSource.getHeight();
		addView(imageView);

		if (isLaidOut())
			post(this::fitImageSize);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Skipping unchanged layouts avoids repeating setLayoutParams, which would request another
		// layout.
		if (changed)
			fitImageSize();
	}

	public void setOnPhotoViewListener(OnFitSizeListener sizeListener) {
		this.sizeListener = sizeListener;

	}

}
