package tourguide.tourguide;

import android.view.View;

/** Stand-in for TourGuide's {@code Overlay}: the dimmed layer's hole radius and click handling. */
public class Overlay {

    /** Who handles clicks on the highlighted view: the app's own listener. */
    public enum ClickMode {
        CUSTOM_CLICK
    }

    int holeRadius;
    boolean disableClick;
    ClickMode clickMode;
    View.OnClickListener clickListener;

    public Overlay setHoleRadius(int holeRadius) {
        // Only stored: nothing is drawn, unlike TourGuide's dimmed layer with a hole.
        this.holeRadius = holeRadius;
        return this;
    }

    public Overlay disableClick(boolean disableClick, ClickMode clickMode) {
        this.disableClick = disableClick;
        this.clickMode = clickMode;
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }
}
