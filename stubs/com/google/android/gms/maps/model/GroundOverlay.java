// Stand-in for com.google.android.gms.maps.model.GroundOverlay of Google Play services maps (not served here).
package com.google.android.gms.maps.model;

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
