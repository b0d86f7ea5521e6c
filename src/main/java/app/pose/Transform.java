/*
 * Immutable set of placement values, filled through a fluent Builder so callers name only the
 * values they change.
 */
package app.pose;

/**
 * Placement that a PoseProvider builds: an id, an x/y/z offset, a scale, a rotation in degrees and
 * an alpha. Built with Transform.builder(); unset values are 0, except scale and alpha (1).
 */
public class Transform {
    public final int id;
    public final float x;
    public final float y;
    public final float z;
    public final float scale;
    public final float rotation;
    public final float alpha;

    /**
     * Copies every value, so changing or reusing the builder after build() does not alter this
     * Transform.
     */
    private Transform(Builder b) {
        id = b.id;
        x = b.x;
        y = b.y;
        z = b.z;
        scale = b.scale;
        rotation = b.rotation;
        alpha = b.alpha;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Collects the values of one Transform. */
    public static class Builder {
        private int id;
        private float x;
        private float y;
        private float z;
        /**
         * For example, builder().setX(2).build() gives id 0, x 2, y 0, z 0, scale 1, rotation 0
         * and alpha 1.
         */
        private float scale = 1;
        private float rotation;
        private float alpha = 1;

        /**
         * Each setter returns this for chaining; a value set twice keeps the last one.
         */
        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setX(float x) {
            this.x = x;
            return this;
        }

        public Builder setY(float y) {
            this.y = y;
            return this;
        }

        public Builder setZ(float z) {
            this.z = z;
            return this;
        }

        public Builder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder setRotation(float rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setAlpha(float alpha) {
            this.alpha = alpha;
            return this;
        }

        /**
         * May be called more than once; each call makes a new, independent Transform from the
         * current values.
         */
        public Transform build() {
            return new Transform(this);
        }
    }
}
