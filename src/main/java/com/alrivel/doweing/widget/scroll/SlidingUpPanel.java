/*
 * Keeps a single current PanelState and turns it into view positions: every setter that affects
 * placement (state, panel height, anchor point, parallax offset) and every size change calls
 * applyOffset, which sets translationY on the children instead of laying them out again.
 * setPanelState is the only place where the state changes, visibility flips and listeners are
 * told; the drag listener only works out the next state and hands it there. The panel starts
 * HIDDEN and GONE, so it shows nothing until a caller picks another state.
 */
package com.alrivel.doweing.widget.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A panel that slides up from the bottom of its parent over the content behind it. The last child
 * is the sliding view; children before it are laid out as usual. The panel rests in one of four
 * states: hidden, collapsed (only the panel height shows), anchored (the anchor point of the
 * height shows) or expanded. Dragging the drag view up or down moves it one state further.
 */
public class SlidingUpPanel extends FrameLayout {

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING
    }

    /**
     * Told about every state change of the panel and the slide offset that comes with it
     * (0 collapsed, 1 expanded).
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    /**
     * Kept in insertion order without duplicates; addPanelSlideListener drops null and listeners
     * already present.
     */
    private final ArrayList<PanelSlideListener> listeners = new ArrayList<>();
    /**
     * Starts HIDDEN to agree with the GONE visibility set in the constructor.
     */
    private PanelState panelState = PanelState.HIDDEN;
    /**
     * Pixels of the sliding child that show while COLLAPSED; with 0 a collapsed panel sits wholly
     * below the bottom edge.
     */
    private int panelHeight = 0;
    private int parallaxOffset = 0;
    /**
     * Fraction of this view's height the sliding child covers while ANCHORED; setAnchorPoint keeps
     * it in (0, 1].
     */
    private float anchorPoint = 0.5f;
    private View dragView;
    private View scrollableView;
    /**
     * Screen Y of the last ACTION_DOWN on the drag view, which ACTION_UP compares against.
     */
    private float downY;
    /**
     * Platform touch slop in pixels; vertical moves no longer than this count as taps.
     */
    private final int touchSlop;

    public SlidingUpPanel(Context context) {
        this(context, null);
    }

    public SlidingUpPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setVisibility(GONE);
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelState(PanelState state) {
        // Null, DRAGGING and the current state are ignored, so listeners only hear real changes
        // between the four resting states.
        if (state == null || state == PanelState.DRAGGING || state == panelState) {
            return;
        }
        PanelState previous = panelState;
        panelState = state;
        // Only HIDDEN makes the panel GONE; COLLAPSED with a panelHeight of 0 stays VISIBLE
        // although none of the sliding child shows.
        setVisibility(state == PanelState.HIDDEN ? GONE : VISIBLE);
        // Offsets are applied before the listeners run, so a listener reading translations sees
        // the new position.
        applyOffset();
        // Iterates over a copy so a listener may add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (PanelSlideListener listener : new ArrayList<>(listeners)) {
            // Each listener gets the new state's slide offset first, then the state change; for
            // example ANCHORED with anchor 0.5 reports 0.5, then (previous, ANCHORED).
            listener.onPanelSlide(this, getSlideOffset());
            listener.onPanelStateChanged(this, previous, state);
        }
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public void setPanelHeight(int height) {
        panelHeight = height;
        applyOffset();
    }

    public float getAnchorPoint() {
        return anchorPoint;
    }

    public void setAnchorPoint(float anchorPoint) {
        // Values outside (0, 1], including 0 and negatives, are ignored and the old anchor stays.
        if (anchorPoint > 0 && anchorPoint <= 1) {
            this.anchorPoint = anchorPoint;
            applyOffset();
        }
    }

    public int getParallaxOffset() {
        return parallaxOffset;
    }

    /**
     * How far (in pixels) the content behind the panel moves up while the panel is open.
     */
    public void setParallaxOffset(int offset) {
        parallaxOffset = offset;
        applyOffset();
    }

    public void setDragView(View view) {
        if (dragView != null) {
            dragView.setOnTouchListener(null);
        }
        dragView = view;
        if (dragView != null) {
            dragView.setOnTouchListener(dragTouchListener);
        }
    }

    public View getScrollableView() {
        return scrollableView;
    }

    public void setScrollableView(View view) {
        scrollableView = view;
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePanelSlideListener(PanelSlideListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The translations depend on getHeight(), so they are recomputed whenever the size
        // changes, such as after the first layout when the height goes from 0 to its real value.
        applyOffset();
    }

    /**
     * Maps the state to the value listeners receive: EXPANDED 1, ANCHORED the anchor point, HIDDEN
     * -1, and COLLAPSED or DRAGGING 0.
     */
    private float getSlideOffset() {
        switch (panelState) {
            case EXPANDED:
                return 1f;
            case ANCHORED:
                return anchorPoint;
            case HIDDEN:
                return -1f;
            default:
                return 0f;
        }
    }

    /**
     * Moves the sliding (last) child so that the part of it the state asks for shows at the
     * bottom, and the other children up by the parallax offset while the panel is open.
     */
    private void applyOffset() {
        int count = getChildCount();
        // With no children nothing is moved, which covers setters called before any child is
        // added.
        if (count == 0) {
            return;
        }
        int height = getHeight();
        // The last child is always the one that slides, so adding a child after it changes which
        // view moves.
        View slideView = getChildAt(count - 1);
        float top;
        switch (panelState) {
            case EXPANDED:
                top = 0;
                break;
            case ANCHORED:
                // Example: height 1000 and anchor 0.5 give a top of 500, so the sliding child
                // fills the lower half.
                top = height * (1 - anchorPoint);
                break;
            case COLLAPSED:
                // Example: height 1000 and panelHeight 120 give a top of 880, leaving 120 px of
                // the sliding child in view.
                top = height - panelHeight;
                break;
            default:
                // HIDDEN and DRAGGING push the sliding child down by the full height, just below
                // the bottom edge.
                top = height;
                break;
        }
        // Clamped at 0 so a panelHeight larger than the view never moves the sliding child above
        // the top edge.
        slideView.setTranslationY(Math.max(0, top));
        // Content children shift up only while ANCHORED, EXPANDED or DRAGGING; a parallax of 80
        // gives them translationY -80.
        float shift = panelState == PanelState.HIDDEN || panelState == PanelState.COLLAPSED ? 0 : -parallaxOffset;
        // Every child except the last is treated as content.
        for (int i = 0; i < count - 1; i++) {
            getChildAt(i).setTranslationY(shift);
        }
    }

    /**
     * A drag up opens the panel one step (collapsed, anchored, expanded); a drag down closes it
     * one step (expanded, anchored, collapsed). Shorter moves count as taps.
     */
    private final OnTouchListener dragTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Screen Y is stored so ACTION_UP can measure the whole vertical move;
                    // returning true keeps the rest of the gesture coming to this listener.
                    downY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    float dy = event.getRawY() - downY;
                    // Example: with a slop of 16 px, a move of 10 px up goes to performClick,
                    // while 40 px up changes the state.
                    if (Math.abs(dy) <= touchSlop) {
                        return v.performClick();
                    }
                    // A negative dy means the finger moved up. One gesture moves only one step
                    // however long the drag, and from HIDDEN both steps return HIDDEN, so nothing
                    // changes.
                    setPanelState(dy < 0 ? stepUp(panelState) : stepDown(panelState));
                    return true;
                default:
                    // Moves and cancels are consumed without effect; the panel changes only on
                    // release.
                    return true;
            }
        }
    };

    /**
     * Next state upward; EXPANDED stays EXPANDED, and HIDDEN or DRAGGING come back unchanged,
     * which setPanelState then ignores.
     */
    private static PanelState stepUp(PanelState state) {
        switch (state) {
            case COLLAPSED:
                return PanelState.ANCHORED;
            case ANCHORED:
            case EXPANDED:
                return PanelState.EXPANDED;
            default:
                return state;
        }
    }

    /**
     * Next state downward; it never goes below COLLAPSED, so a drag cannot hide the panel.
     */
    private static PanelState stepDown(PanelState state) {
        switch (state) {
            case EXPANDED:
                return PanelState.ANCHORED;
            case ANCHORED:
            case COLLAPSED:
                return PanelState.COLLAPSED;
            default:
                return state;
        }
    }
}
