/*
 * One expansion fraction from 0 to 1 drives everything. onMeasure scales the measured height by
 * it, setExpansion stores it along with the state and requests a new layout, and setExpanded
 * either jumps to 0 or 1 or runs a ValueAnimator from the current fraction to the target. Each
 * animation frame calls setExpansion, so listeners get every intermediate value. Only one animator
 * exists at a time; a new request cancels the old one.
 */
package com.alrivel.doweing.widget.ExpandableLayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * A layout that folds its content vertically: collapsed it takes no height, expanded its full
 * height, and in between it shows the expansion fraction, animated. Listeners are told the
 * fraction and the state (0 collapsed, 1 collapsing, 2 expanding, 3 expanded).
 */
public class ExpandableLayout extends FrameLayout {

    public static final int COLLAPSED = 0;
    public static final int COLLAPSING = 1;
    public static final int EXPANDING = 2;
    public static final int EXPANDED = 3;

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }

    /**
     * Animation length in milliseconds, read when an animation starts, so a change does not affect
     * one already running.
     */
    private int duration = 300;
    /**
     * Fraction of the full height shown: 0 shows nothing and 1 shows all of it.
     */
    private float expansion = 0f;
    private int state = COLLAPSED;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The children are measured at full size first, then the layout reports only the visible
        // share. A 200 px content at 0.5 measures 100 px high.
        int height = Math.round(getMeasuredHeight() * expansion);
        setMeasuredDimension(getMeasuredWidth(), height);
        // The view is GONE only when it is fully collapsed and settled, not while a collapse is
        // still running.
        setVisibility(expansion == 0f && state == COLLAPSED ? GONE : VISIBLE);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        // The states in motion count toward their target, so an expand request during an expansion
        // is ignored, while a collapse request reverses it.
        return state == EXPANDING || state == EXPANDED;
    }

    public int getState() {
        return state;
    }

    public float getExpansion() {
        return expansion;
    }

    public void setExpanded(boolean expand) {
        setExpanded(expand, true);
    }

    public void setExpanded(boolean expand, boolean animate) {
        // A request in the direction already set does nothing, even when animate differs.
        if (expand == isExpanded())
            return;
        float target = expand ? 1f : 0f;
        if (animator != null) {
            // Stops the running animation before starting a new one, so two animators never write
            // the fraction at once.
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            setExpansion(target, expand ? EXPANDED : COLLAPSED);
            return;
        }
        final int running = expand ? EXPANDING : COLLAPSING;
        final int done = expand ? EXPANDED : COLLAPSED;
        // The state is set before the animator starts, so isExpanded reports the new direction
        // right away.
        state = running;
        // Starts from the current fraction, so reversing midway continues from there. Collapsing
        // from 0.4 animates 0.4 to 0 over the full duration.
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setInterpolator(interpolator);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Only the last frame, with fraction 1, reports the settled state; every earlier
                // frame reports the moving state.
                setExpansion(value, animation.getAnimatedFraction() >= 1f ? done : running);
            }
        });
        animator.start();
    }

    /**
     * The single place that changes expansion. It updates visibility, forces a new measure and
     * tells the listener, in that order.
     */
    private void setExpansion(float expansion, int state) {
        this.expansion = expansion;
        this.state = state;
        setVisibility(expansion == 0f && state == COLLAPSED ? GONE : VISIBLE);
        requestLayout();
        if (listener != null)
            listener.onExpansionUpdate(expansion, state);
    }
}
