/*
 * Groups an EdgeBounds and three overlay views of the editing screen so they can be passed around
 * as one object. Each setter replaces the stored reference and each getter returns it, so every
 * field is null until it is set.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import com.zenlavik.fnmulticam.fragment.editing.view.image.ImageOverlayView;
import com.zenlavik.fnmulticam.fragment.editing.view.sticker.StickerView;
import com.zenlavik.fnmulticam.fragment.editing.view.text.TextStickerView;

public class EditingPanels {

	private EdgeBounds bounds;
	private ImageOverlayView colorPanel;
	private StickerView shapePanel;
	private TextStickerView textPanel;

	public ImageOverlayView getColorPanel() {
		return colorPanel;
	}

	public void setBounds(EdgeBounds bounds) {
		this.bounds = bounds;
	}

	public void setColorPanel(ImageOverlayView colorPanel) {
		this.colorPanel = colorPanel;
	}

	public void setShapePanel(StickerView shapePanel) {
		this.shapePanel = shapePanel;
	}

	public void setTextPanel(TextStickerView textPanel) {
		this.textPanel = textPanel;
	}

	public StickerView getShapePanel() {
		return shapePanel;
	}

	public TextStickerView getTextPanel() {
		return textPanel;
	}

	public EdgeBounds getBounds() {
		return bounds;
	}

}
