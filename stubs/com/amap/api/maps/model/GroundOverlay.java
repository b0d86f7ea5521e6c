// Stand-in for com.amap.api.maps.model.GroundOverlay of the AMap 3D map SDK (not served here).
package com.amap.api.maps.model;

/** A ground overlay kept by the stand-in map. */
public final class GroundOverlay {
    private final Runnable onRemove;
    private boolean visible;

    public GroundOverlay(GroundOverlayOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        visible = options.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        onRemove.run();
    }
}
