/*
 * Builds Transform values for numbered poses: each nested subclass fills a fresh Transform builder
 * with a fixed id, position, scale or alpha, and a rotation. Every subclass reads and writes one
 * static mode field, so a setMode call through any pose instance changes what all later build
 * calls return, in every pose class. Tilting poses rotate by a fixed angle only when mode equals 2
 * and use 0 otherwise. Only Pose202 to Pose205 read weaponId, where the value 1 adds an offset.
 * Callers must set mode before calling build for a tilt to show.
 */
package app.pose;

public abstract class PoseProvider {
    /**
     * Static, so there is one value for all subclasses and instances. It starts at 0, which gives
     * no tilt, and the build methods only ever compare it with 2.
     */
    private static int mode = 0;

    /**
     * Each implementation creates a new builder per call, so every returned Transform is a
     * separate object; weaponId may be ignored.
     */
    public abstract Transform build(int weaponId);

    public static class Pose201 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            // With mode 2 this gives -80; with any other mode, including the starting 0, it gives
            // 0.
            float rotation = mode == 2 ? -80 : 0;
            return Transform.builder()
                .setId(201)
                .setX(18).setY(18)
                .setScale(1)
                .setRotation(rotation)
                .build();
        }

        /**
         * Writes the shared static field, so it also switches the tilt of every other pose class,
         * not only this instance.
         */
        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose202 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            float rotation = mode == 2 ? -50 : 0;
            // The builder is held in a variable so that the weaponId check can add offsets before
            // the chain finishes.
            Transform.Builder builder = Transform.builder().setId(202);
            // variant 1 is shifted on x and z
            if (weaponId == 1) {
                // For any weaponId other than 1, x and z are not set by this method.
                builder.setX(-2).setZ(-2);
            }
            return builder
                .setScale(1)
                .setRotation(rotation)
                .build();
        }

        /**
         * Same shared field as every other setMode, so calling it here affects Pose201 and the
         * rest too.
         */
        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose203 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            // Example: mode 2 gives -27 here, a smaller tilt in the same direction as Pose202's
            // -50.
            float rotation = mode == 2 ? -27 : 0;
            Transform.Builder builder = Transform.builder().setId(203);
            // variant 1 is shifted on x and z
            if (weaponId == 1) {
                builder.setX(-2).setZ(-2);
            }
            return builder
                .setScale(1)
                .setRotation(rotation)
                .build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose204 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            // Unlike Pose202 and Pose203, this tilt is positive, so with mode 2 it turns the other
            // way by 50.
            float rotation = mode == 2 ? 50 : 0;
            Transform.Builder builder = Transform.builder().setId(204);
            // variant 1 is shifted on x and z
            if (weaponId == 1) {
                builder.setX(-2).setZ(-2);
            }
            return builder
                .setScale(1)
                .setRotation(rotation)
                .build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose205 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            // Positive like Pose204 but smaller: 27 when mode is 2, otherwise 0.
            float rotation = mode == 2 ? 27 : 0;
            Transform.Builder builder = Transform.builder().setId(205);
            // variant 1 is shifted on x and z
            if (weaponId == 1) {
                builder.setX(-2).setZ(-2);
            }
            return builder
                .setScale(1)
                .setRotation(rotation)
                .build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose218 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            // Same -10 tilt as Pose227; the two differ only in their id.
            float rotation = mode == 2 ? -10 : 0;
            return Transform.builder()
                .setId(218)
                .setX(18).setY(18)
                .setScale(1)
                .setRotation(rotation)
                .build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose227 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            float rotation = mode == 2 ? -10 : 0;
            return Transform.builder()
                .setId(227)
                .setX(18).setY(18)
                .setScale(1)
                .setRotation(rotation)
                .build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose226 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            // Rotation is fixed at 0, so this pose ignores mode, although its setMode still
            // changes the field for the other classes.
            return Transform.builder()
                .setId(226)
                .setX(18).setY(18)
                .setScale(1)
                .setRotation(0)
                .build();
        }

        /**
         * Has no effect on this class's own output, only on the poses that read mode.
         */
        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose228 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            float rotation = mode == 2 ? -80 : 0;
            return Transform.builder()
                .setId(228)
                .setX(18).setY(18)
                .setScale(1)
                .setRotation(rotation)
                .build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose223 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            // Pose223 and Pose224 share the -50 tilt and the 18 position, and differ only in id.
            float rotation = mode == 2 ? -50 : 0;
            return Transform.builder()
                .setId(223)
                .setX(18).setY(18)
                .setScale(1)
                .setRotation(rotation)
                .build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose224 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            float rotation = mode == 2 ? -50 : 0;
            return Transform.builder()
                .setId(224)
                .setX(18).setY(18)
                .setScale(1)
                .setRotation(rotation)
                .build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose225 extends PoseProvider {

        @Override
        public Transform build(int weaponId) {
            // Unlike its neighbors, this one sets no scale, uses a larger 26 position and a
            // partial alpha of .6f; with mode 2 it tilts by positive 40.
            float rotation = mode == 2 ? 40 : 0;
            return Transform.builder()
                .setId(225)
                .setX(26).setY(26)
                .setAlpha(.6f)
                .setRotation(rotation)
                .build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose214SmallTilt60 extends PoseProvider {

        @Override
        public Transform build(int weaponId) {
            // The four tilting 214 poses differ only in position, 22 or 45, and tilt, -60 or -20
            // when mode is 2.
            float rotation = mode == 2 ? -60 : 0;
            return Transform.builder().setId(214).setX(22).setY(22).setRotation(rotation).build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose214SmallTilt20 extends PoseProvider {

        @Override
        public Transform build(int weaponId) {
            float rotation = mode == 2 ? -20 : 0;
            return Transform.builder().setId(214).setX(22).setY(22).setRotation(rotation).build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose214Tilt20 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            float rotation = mode == 2 ? -20 : 0;
            // Same -20 tilt as Pose214SmallTilt20 but at the larger 45 position.
            return Transform.builder().setId(214).setX(45).setY(45).setRotation(rotation).build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose214Tilt60 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            float rotation = mode == 2 ? -60 : 0;
            return Transform.builder().setId(214).setX(45).setY(45).setRotation(rotation).build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose214Small extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            // No rotation is set, so this 214 pose ignores mode.
            return Transform.builder().setId(214).setX(22).setY(22).build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose18Small extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            // No id is set, and this class declares no setMode, so the shared mode cannot be
            // changed through it and its build does not read mode.
            return Transform.builder().setX(18).setY(18).setScale(1).build();
        }
    }

    public static class Pose215 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            // Only the id is set; position, scale and rotation are left to the builder.
            return Transform.builder().setId(215).build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose215Spin extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            // Same id as Pose215, with x and y set to 45; neither class reads mode.
            return Transform.builder().setId(215).setX(45).setY(45).build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }

    public static class Pose210 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            // Sets only the id, like Pose215 and Pose216, so the result does not depend on mode or
            // weaponId.
            return Transform.builder().setId(210).build();
        }

        public void setMode(int newMode) {
            // Kept so that the shared mode can also be set through this type, even though its own
            // build ignores it.
            mode = newMode;
        }
    }

    public static class Pose216 extends PoseProvider {
        @Override
        public Transform build(int weaponId) {
            // Sets only the id, so the output is the same for every mode and weaponId.
            return Transform.builder().setId(216).build();
        }

        public void setMode(int newMode) {
            mode = newMode;
        }
    }
}
