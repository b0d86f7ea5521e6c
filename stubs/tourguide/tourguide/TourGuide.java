/*
 * Holds the tour's settings from chained calls; in custom-click mode the overlay's listener
 * receives the target's clicks until cleanUp restores them.
 */
package tourguide.tourguide;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the TourGuide library's {@code TourGuide} (a fork with click modes): it keeps the
 * tour's technique, tooltip, overlay and target view; it draws nothing, and the overlay's click
 * listener is handed the target view's clicks while the tour is on (the target takes touches only
 * then, unless it took them before).
 */
public class TourGuide {

    /** How the user moves on from a tour step. */
    public enum Technique {
        CLICK
    }

    private final Activity activity;
    private Technique technique;
    private ToolTip toolTip;
    private Overlay overlay;
    private View target;
    private boolean targetClickable;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        this.technique = technique;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide playOn(View target) {
        this.target = target;
        targetClickable = target.isClickable();
        if (overlay != null && overlay.clickMode == Overlay.ClickMode.CUSTOM_CLICK && overlay.clickListener != null) {
            target.setOnClickListener(overlay.clickListener);
        }
        return this;
    }

    public void cleanUp() {
        if (target != null && overlay != null && overlay.clickMode == Overlay.ClickMode.CUSTOM_CLICK) {
            target.setOnClickListener(null);
            target.setClickable(targetClickable);
        }
        target = null;
    }
}
