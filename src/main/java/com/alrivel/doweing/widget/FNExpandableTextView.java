/*
 * Shows a text block limited to three lines, with a toggle row that expands it to its full line
 * count and collapses it again. The layout is inflated into this LinearLayout. Clicks on the
 * toggle row flip expandState through expand and collapse, which change the description's
 * maxLines, optionally with an animation, and swap the toggle's icon and label. setText resets the
 * view to collapsed and, after the new text is laid out, shows the toggle area only when the text
 * runs past three lines.
 */
package com.alrivel.doweing.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;

public class FNExpandableTextView extends LinearLayout implements View.OnClickListener {
    private TextView descriptionView;
    private TextView toggleText;
    private LinearLayout expandFunctionLayout;
    private LinearLayout toggleLayout;
    private ImageView toggleIcon;
    /**
     * 0 means collapsed and 1 means expanded; onClick reads it to choose the next direction.
     */
    private int expandState;

    public FNExpandableTextView(Context context) {
        this(context, null);
    }

    public FNExpandableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FNExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        expandState = 0;
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // Passing this as the root attaches the inflated views to this LinearLayout, so the
        // lookups below find them inside it.
        View root = inflate(context, R.layout.view_expandable_textview, this);

        descriptionView = root.findViewById(R.id.tv_description);
        toggleText = root.findViewById(R.id.tv_expand_collapse);

        expandFunctionLayout = root.findViewById(R.id.ll_expand_function);
        toggleLayout = root.findViewById(R.id.ll_expand_collapse);
        toggleIcon = root.findViewById(R.id.iv_expand_collapse);

        // Stays hidden until setText finds that the text needs more than three lines.
        expandFunctionLayout.setVisibility(View.GONE);

        // Three lines is the collapsed height used throughout this class.
        descriptionView.setMaxLines(3);
        toggleLayout.setOnClickListener(this);
    }

    public void collapse(boolean animate) {
        expandState = 0;
        if (animate) {
            // Ten milliseconds per line beyond three; for example, 13 lines give (13 - 3) * 10 =
            // 100 ms.
            int duration = (descriptionView.getLineCount() - 3) * 10;
            // With a single target value, ObjectAnimator starts from the view's current maxLines
            // and steps it through setMaxLines.
            ObjectAnimator.ofInt(descriptionView, "maxLines", 3).setDuration(duration).start();
        } else {
            descriptionView.setMaxLines(3);
        }

        toggleIcon.setImageResource(R.drawable.ic_basic_down_hl_normal);
        toggleText.setText(R.string.point_btn_read_more);
    }

    public void expand(boolean animate) {
        expandState = 1;
        if (animate) {
            int duration = (descriptionView.getLineCount() - 3) * 10;
            // Animating up to the full line count lets every line show.
            ObjectAnimator.ofInt(descriptionView, "maxLines",
                                 descriptionView.getLineCount()).setDuration(duration).start();
        } else {
            descriptionView.setMaxLines(descriptionView.getLineCount());
        }

        toggleIcon.setImageResource(R.drawable.ic_basic_up_hl_normal);
        toggleText.setText(R.string.point_btn_collapse);
    }

    @Override
    public void onClick(View v) {
        // Only the toggle row registers this listener, and the id check keeps other views from
        // flipping the state.
        if (v.getId() == R.id.ll_expand_collapse) {
            if (expandState == 0) {
                expand(true);
            } else if (expandState == 1) {
                collapse(true);
            }
        }
    }

    public void setText(CharSequence text) {
        // Collapsing first puts maxLines and the toggle label back to three lines and read-more
        // before the new text arrives.
        collapse(false);
        descriptionView.setText(text);
        // The line count is only known after the new text has been laid out, so the check runs in
        // a posted runnable.
        descriptionView.post(new Runnable() {
            @Override
            public void run() {
                expandFunctionLayout.setVisibility(
                        descriptionView.getLineCount() <= 3 ? View.GONE : View.VISIBLE);
            }
        });
    }
}
