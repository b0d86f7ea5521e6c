/*
 * Wraps a Google Maps GroundOverlay as a MapOverlay, exposing removal and equality.
 */
package com.zenlavik.fnmapkit.google;

import com.zenlavik.fnmapkit.model.MapOverlay;
import com.google.android.gms.maps.model.GroundOverlay;

/**
 * GoogleGroundOverlay Class
 */
public class GoogleGroundOverlay extends MapOverlay {

    private GroundOverlay overlay;

    GoogleGroundOverlay(GroundOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void remove() {
        overlay.remove();
    }

    /**
     * Equality and hashCode both defer to the wrapped overlay, so wrappers of the same overlay are
     * equal and hash alike, as HashMap and HashSet require.
     */
    @Override
    public boolean equals(Object target) {
        return (target instanceof GoogleGroundOverlay && overlay.equals(((GoogleGroundOverlay) target).overlay));
    }

    @Override
    public int hashCode() {
        return overlay.hashCode();
    }
}
