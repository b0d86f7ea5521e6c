// Stand-in for com.google.android.gms.maps.model.GroundOverlay of Google Play services maps (not served here).
package com.google.android.gms.maps.model;

/** A ground overlay kept by the stand-in map. */
public final class GroundOverlay {
    private final Runnable onRemove;
    private boolean visible;

    public GroundOverlay(GroundOverlayOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        visible = options.visible;
    }

    /**
     * Only stored here, and nothing reads it back.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        onRemove.run();
    }
}
