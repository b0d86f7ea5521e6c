/*
 * Holds an immutable camera position. A nested builder either starts empty or copies an existing
 * state, changes selected fields, and makes a new state.
 */
package com.zenlavik.fnmapkit.model;

/**
 * Where the map camera looks: target, zoom level, tilt and bearing in degrees.
 */
public final class CameraState {
    public final LatLng2 target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Defaults to target (0, 0), with zoom, tilt and bearing all 0.
     */
    public CameraState() {
        this(new LatLng2(0, 0), 0, 0, 0);
    }

    public CameraState(LatLng2 target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    /**
     * Builds a camera state, starting empty or from another state.
     */
    public static class CameraPositionBuilder {
        private LatLng2 target;
        private float zoom;
        private float tilt;
        private float bearing;

        /**
         * Starts with a null target and all numbers at zero. Calling build() before target(...)
         * gives a CameraState whose target is null.
         */
        public CameraPositionBuilder() {
        }

        /**
         * Copies each field, so a caller can change a few and keep the rest. The source state has
         * final fields and is never modified.
         */
        public CameraPositionBuilder(CameraState state) {
            target = state.target;
            zoom = state.zoom;
            tilt = state.tilt;
            bearing = state.bearing;
        }

        public CameraPositionBuilder target(LatLng2 target) {
            this.target = target;
            return this;
        }

        public CameraPositionBuilder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPositionBuilder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public CameraPositionBuilder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        /**
         * The setX methods are aliases of the plain-named ones and return the same builder for
         * chaining.
         */
        public CameraPositionBuilder setTarget(LatLng2 target) {
            return target(target);
        }

        public CameraPositionBuilder setZoom(float zoom) {
            return zoom(zoom);
        }

        public CameraPositionBuilder setTilt(float tilt) {
            return tilt(tilt);
        }

        public CameraPositionBuilder setBearing(float bearing) {
            return bearing(bearing);
        }

        /**
         * Each call makes a fresh state from the current fields, so one builder can produce
         * several states in turn.
         */
        public CameraState build() {
            return new CameraState(target, zoom, tilt, bearing);
        }
    }
}
