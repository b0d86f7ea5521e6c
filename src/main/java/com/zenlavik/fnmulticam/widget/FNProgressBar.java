/*
 * Shows a full-size overlay with a centered spinner on a colored background, hidden until show()
 * is called. Both show() and hide() post their work to the main thread, and they only fade and
 * switch visibility when the state actually changes, so repeated calls do not replay the
 * animation.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zenlavik.fnmulticam.AnimIds;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorIds;

public class FNProgressBar extends FrameLayout {

    private LinearLayout container;

    public FNProgressBar(Context context) {
        super(context);
        setup(context, ColorIds.black);
    }

    public FNProgressBar(Context context, int color) {
        super(context);
        setup(context, color);
    }

    public FNProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, ColorIds.black);
    }

    /**
     * Builds the overlay once per instance. The container fills this layout, uses the given color
     * resource as its background, and starts GONE so nothing covers the screen until show().
     */
    private void setup(Context context, int color) {
        container = new LinearLayout(context);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        container.setBackgroundResource(color);
        container.setGravity(Gravity.CENTER);
        container.setVisibility(GONE);
        ProgressBar loading = new ProgressBar(context);
        // The spinner is 80 by 80 raw pixels, so its size on screen varies with screen density.
        loading.setLayoutParams(new LinearLayout.LayoutParams(80, 80));
        container.addView(loading);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(container);
    }

    public void hide() {
        if (container == null) return;
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Checking the current visibility stops a second hide() from starting another
                // fade-out on an overlay that is already hidden; show() uses the same check.
                if(container.getVisibility() != GONE) {
                    container.startAnimation(AnimationUtils.loadAnimation(getContext(), AnimIds.mc_loading_alpha_out));
                    container.setVisibility(GONE);
                }

            }
        });
    }

    public void show() {
        if (container == null) return;
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(container.getVisibility() != VISIBLE) {
                    container.startAnimation(AnimationUtils.loadAnimation(getContext(), AnimIds.mc_loading_alpha_in));
                    container.setVisibility(VISIBLE);
                }
            }
        });
    }
}
