/*
 * A load-more list footer that wraps an inflated footer view and swaps a hint text for a progress
 * indicator as the caller moves it between three integer states. The caller drives it: setState
 * changes what is shown, collapse and expand change the inner view's height, and the bottom-margin
 * accessors read or write that view's margin. Setting the current state again does nothing.
 */
package com.alrivel.doweing.widget.FNHeaderListView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;

public class FooterLayout extends LinearLayout {

    private View footerView;
    private View progressBar;
    private TextView hintText;

    // 0: normal, 1: ready, 2: loading
    private int state;

    private Animation rotateUpAnimation;
    private Animation rotateDownAnimation;

    public FooterLayout(Context context) {
        super(context);
        state = 0;
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with a null root drops the layout's own root parameters, so the next line
        // supplies full-width, wrap-content parameters before the view is added.
        footerView = LayoutInflater.from(context).inflate(R.layout.fn_list_view_footer, null);
        footerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(footerView);

        progressBar = footerView.findViewById(R.id.footer_progressbar);
        hintText = (TextView) footerView.findViewById(R.id.footer_hint_text);

        // Each animation turns the view half a turn about its own centre in 180 ms; fill-after
        // keeps the final angle once it ends.
        rotateUpAnimation = new RotateAnimation(0f, 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnimation.setDuration(180);
        rotateUpAnimation.setFillAfter(true);

        rotateDownAnimation = new RotateAnimation(180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnimation.setDuration(180);
        rotateDownAnimation.setFillAfter(true);
    }

    public void collapse() {
        // The cast holds because initViews gave footerView LinearLayout parameters.
        LayoutParams layoutParams = (LayoutParams) footerView.getLayoutParams();
        // A height of zero hides the footer while it stays in the list; expand restores it to its
        // content height.
        layoutParams.height = 0;
        footerView.setLayoutParams(layoutParams);
    }

    public void expand() {
        LayoutParams layoutParams = (LayoutParams) footerView.getLayoutParams();
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        footerView.setLayoutParams(layoutParams);
    }

    /**
     * Reads the inner view's margin, not this layout's, so it is zero until setBottomMargin stores
     * something else.
     */
    public int getBottomMargin() {
        LayoutParams layoutParams = (LayoutParams) footerView.getLayoutParams();
        return layoutParams.bottomMargin;
    }

    public void setBottomMargin(int bottomMargin) {
        // Negative values are ignored rather than clamped, so passing -5 leaves the previous
        // margin in place.
        if (bottomMargin < 0)
            return;

        LayoutParams layoutParams = (LayoutParams) footerView.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        footerView.setLayoutParams(layoutParams);
    }

    public void setState(int state) {
        if (state == this.state)
            return;

        // INVISIBLE rather than GONE keeps the hidden view's space, so the footer's height does
        // not jump between states.
        if (state == 2) {
            progressBar.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.INVISIBLE);
        }
        else {
            hintText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        switch (state) {
            case 1:
                if (this.state != 1) {
                    hintText.setText(R.string.list_view_footer_hint_load_ready);
                }
                break;
            case 0:
                hintText.setText(R.string.list_view_footer_hint_load_normal);
                break;
            // The hint is hidden while loading, so its text is left unchanged.
            case 2:
                break;
        }

        this.state = state;
    }
}
