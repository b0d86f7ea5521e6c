/*
 * Gathers the settings of one marker, which a provider reads through the getters when it adds the
 * marker. Every field has a usable default, so only the position usually needs to be set.
 */
package com.zenlavik.fnmapkit.model;

/**
 * Options of a marker to add: position, icon, anchors, info-window place and look. Builder-style
 * methods and setters both return this.
 */
public final class MarkerConfig {
    private LatLng2 position;
    private ImageDescriptor icon;
    private String title;
    private String snippet;
    /**
     * An alpha of 1 means fully opaque.
     */
    private float alpha = 1f;
    /**
     * The default anchor (0.5, 1) puts the bottom centre of the icon on the position; anchors are
     * fractions of the icon's width and height.
     */
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    /**
     * By default the info window is anchored at (0.5, 0), the top centre of the icon.
     */
    private float infoWindowAnchorU = 0.5f;
    private float infoWindowAnchorV = 0f;
    /**
     * Offsets start at 0, so the info window sits exactly at its anchor until setInfoWindowOffset
     * is called.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Rotation and z-index start at 0.
     */
    private float rotation;
    private float zIndex;
    /**
     * draggable, flat and open start false, and visible starts true.
     */
    private boolean draggable;
    private boolean flat;
    private boolean visible = true;
    private boolean open;

    public MarkerConfig position(LatLng2 position) {
        this.position = position;
        return this;
    }

    public MarkerConfig icon(ImageDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Both anchor fractions change together, and values outside 0 to 1 are stored without a check.
     */
    public MarkerConfig anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    /**
     * Title and snippet stay null unless they are set.
     */
    public MarkerConfig title(String title) {
        this.title = title;
        return this;
    }

    public MarkerConfig snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerConfig zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerConfig rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerConfig visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * The setX forms forward to the plain-named methods, so both styles give the same result and
     * can be mixed in one chain.
     */
    public MarkerConfig setPosition(LatLng2 position) {
        return position(position);
    }

    public MarkerConfig setIcon(ImageDescriptor icon) {
        return icon(icon);
    }

    public MarkerConfig setAnchor(float u, float v) {
        return anchor(u, v);
    }

    public MarkerConfig setZIndex(float zIndex) {
        return zIndex(zIndex);
    }

    public MarkerConfig setFlat(boolean flat) {
        this.flat = flat;
        return this;
    }

    /**
     * Pixel shift of the info-window view from its place above the marker.
     */
    public MarkerConfig setInfoWindowOffset(int offsetX, int offsetY) {
        // Values are pixels and may be negative, which moves the view left or up.
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        return this;
    }

    public LatLng2 getPosition() {
        return position;
    }

    public ImageDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getInfoWindowAnchorU() {
        return infoWindowAnchorU;
    }

    public float getInfoWindowAnchorV() {
        return infoWindowAnchorV;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public float getRotation() {
        return rotation;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isOpen() {
        return open;
    }
}
