/*
 * Collects the settings of one ground overlay through chained calls, each of which returns this. A
 * provider then reads the settings through the getters when it draws the overlay.
 */
package com.zenlavik.fnmapkit.model;

/**
 * Options of a ground overlay: an image laid on the map either at a position with a width and
 * height in metres, or stretched over bounds.
 */
public final class GroundOverlayConfig {
    /**
     * Null until image(...) is called; nothing in this class checks that an image was set.
     */
    private ImageDescriptor image;
    private LatLng2 position;
    /**
     * Set independently of position. Both may be set at once, and this class does not choose
     * between them.
     */
    private LatLngBounds2 bounds;
    private float width;
    private float height;
    /**
     * The anchor defaults to 0.5, 0.5, the centre of the image, given as fractions of its width
     * and height.
     */
    private float anchorU = 0.5f;
    private float anchorV = 0.5f;
    private float bearing;
    /**
     * Transparency and z-index default to 0, and visible defaults to true.
     */
    private float transparency;
    private float zIndex;
    private boolean visible = true;

    public GroundOverlayConfig image(ImageDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayConfig anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public GroundOverlayConfig bearing(float bearing) {
        this.bearing = bearing;
        return this;
    }

    /**
     * Position, width and height are set together, so a placement never gets a position without a
     * size. Width and height are stored as given, with no check for zero or negative values.
     */
    public GroundOverlayConfig position(LatLng2 position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * The setX methods only forward to the plain-named ones, so both styles leave the same state.
     */
    public GroundOverlayConfig setImage(ImageDescriptor image) {
        return image(image);
    }

    public GroundOverlayConfig setAnchor(float u, float v) {
        return anchor(u, v);
    }

    public GroundOverlayConfig setBearing(float bearing) {
        return bearing(bearing);
    }

    public GroundOverlayConfig setPosition(LatLng2 position, float width, float height) {
        return position(position, width, height);
    }

    public GroundOverlayConfig setBounds(LatLngBounds2 bounds) {
        this.bounds = bounds;
        return this;
    }

    public ImageDescriptor getImage() {
        return image;
    }

    public LatLng2 getPosition() {
        return position;
    }

    public LatLngBounds2 getBounds() {
        return bounds;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getBearing() {
        return bearing;
    }

    public float getTransparency() {
        return transparency;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }
}
