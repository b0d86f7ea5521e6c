/*
 * A pull-to-refresh list header whose inner container starts at zero height and is revealed as the
 * caller raises it through setVisibleHeight. setState moves between normal, ready and loading: it
 * flips an arrow with rotation animations between normal and ready, and shows a progress indicator
 * with a loading hint in state 2. getVisibleHeight reports the container's height as of the last
 * layout pass, so it can lag a value just passed to setVisibleHeight.
 */
package com.alrivel.doweing.widget.FNHeaderListView;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;

public class HeaderLayout extends LinearLayout {

    private LinearLayout headerContainer;
    private ImageView arrow;
    private TextView hintText;
    private ProgressBar progressBar;

    // 0: normal, 1: ready, 2: loading
    private int state;
    private boolean loading;

    private Animation rotateUpAnimation;
    private Animation rotateDownAnimation;

    public HeaderLayout(Context context) {
        super(context);
        state = 0;
        initViews(context);
    }

    private void initViews(Context context) {
        // A zero height keeps the header hidden until setVisibleHeight grows it.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        headerContainer = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.fn_list_view_header, null);
        addView(headerContainer, layoutParams);

        // Bottom gravity keeps the content against the list edge, so it appears from the bottom as
        // the height increases.
        setGravity(Gravity.BOTTOM);
        // These lookups search this layout's children, which now include the inflated container.
        arrow = (ImageView)findViewById(R.id.header_arrow);
        hintText = (TextView)findViewById(R.id.header_hint_text);
        progressBar = (ProgressBar)findViewById(R.id.header_progressbar);

        // Turns the arrow half a turn counterclockwise; fill-after keeps it flipped, and
        // rotateDownAnimation below brings it back from -180 to 0.
        rotateUpAnimation = new RotateAnimation(0f, -180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnimation.setDuration(180);
        rotateUpAnimation.setFillAfter(true);

        rotateDownAnimation = new RotateAnimation(-180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnimation.setDuration(180);
        rotateDownAnimation.setFillAfter(true);
    }

    public int getVisibleHeight() {
        return headerContainer.getHeight();
    }

    public void setState(int state) {
        // Returns without any change only when the requested state is the current one and loading
        // is true.
        if (state == this.state && loading) {
            loading = true;
            return;
        }

        if (state == 2) {
            // Clearing first drops a kept fill-after rotation, so the arrow shows upright when it
            // next becomes visible.
            arrow.clearAnimation();
            arrow.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            arrow.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        switch (state) {
            case 0:
                // From ready the arrow rotates back down; from loading it only loses any leftover
                // rotation.
                if (this.state == 1) {
                    arrow.startAnimation(rotateDownAnimation);
                }
                if (this.state == 2) {
                    arrow.clearAnimation();
                }
                hintText.setText(R.string.list_view_header_hint_refresh_normal);
                break;
            case 1:
                // Entering ready from normal or loading resets the arrow and flips it up;
                // clearAnimation makes the rotation start from 0 degrees.
                if (this.state != 1) {
                    arrow.clearAnimation();
                    arrow.startAnimation(rotateUpAnimation);
                    hintText.setText(R.string.list_view_header_hint_refresh_ready);
                }
                break;
            case 2:
                hintText.setText(R.string.list_view_header_hint_refresh_loading);
                break;
        }

        this.state = state;

    }

    public void setVisibleHeight(int height) {
        // Negative heights clamp to zero, so -30 fully collapses the header instead of being
        // rejected.
        if (height < 0) {
            height = 0;
        }

        LayoutParams lp = (LayoutParams) headerContainer.getLayoutParams();
        lp.height = height;
        headerContainer.setLayoutParams(lp);
    }
}
