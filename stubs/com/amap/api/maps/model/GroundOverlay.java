// Stand-in for com.amap.api.maps.model.GroundOverlay of the AMap 3D map SDK (not served here).
package com.amap.api.maps.model;

/** A ground overlay kept by the stand-in map. */
public final class GroundOverlay {
    private final Runnable onRemove;
    private final LatLng position;
    private final LatLngBounds bounds;
    private boolean visible;

    public GroundOverlay(GroundOverlayOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        position = options.position;
        bounds = options.bounds;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position != null ? position : bounds.getCenter();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        onRemove.run();
    }
}
