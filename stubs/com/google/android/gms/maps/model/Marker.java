// Stand-in for com.google.android.gms.maps.model.Marker of Google Play services maps (not served here).
package com.google.android.gms.maps.model;

/** A marker kept by the stand-in map; remove() takes it off that map. */
public final class Marker {
    private final Runnable onRemove;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title, snippet;
    private float zIndex;
    private boolean visible, infoWindowShown;

    /**
     * Only some options are kept: alpha, rotation, anchor, flat and draggable are dropped.
     */
    public Marker(MarkerOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        position = options.position;
        icon = options.icon;
        title = options.title;
        snippet = options.snippet;
        zIndex = options.zIndex;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /**
     * The body is empty, so the anchor is ignored, while the Maps SDK moves the image relative to
     * the position.
     */
    public void setAnchor(float u, float v) {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        onRemove.run();
    }
}
