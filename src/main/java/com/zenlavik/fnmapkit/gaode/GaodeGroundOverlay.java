/*
 * Wraps an AMap GroundOverlay as a MapOverlay. remove delegates to it, and equality and hash code
 * defer to the wrapped overlay, so two wrappers around one overlay compare equal.
 */
package com.zenlavik.fnmapkit.gaode;

import com.amap.api.maps.model.GroundOverlay;
import com.zenlavik.fnmapkit.model.MapOverlay;

public class GaodeGroundOverlay extends MapOverlay {
	private GroundOverlay overlay;

	GaodeGroundOverlay(GroundOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public void remove() {
		overlay.remove();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GaodeGroundOverlay && overlay.equals(((GaodeGroundOverlay) o).overlay);
	}

	@Override
	public int hashCode() {
		return overlay.hashCode();
	}
}
