package tourguide.tourguide;

/** Stand-in for TourGuide's {@code ToolTip}: the hint text and where it sits by the target. */
public class ToolTip {

    private final boolean shadow;
    private String description;
    private int gravity;

    public ToolTip(boolean shadow) {
        this.shadow = shadow;
    }

    public ToolTip setDescription(String description) {
        // Only kept: TourGuide shows this text, this stub shows nothing.
        this.description = description;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }
}
