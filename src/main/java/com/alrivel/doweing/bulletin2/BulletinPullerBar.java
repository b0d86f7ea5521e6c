/*
 * Horizontal bar built in code: one single-line title that ellipsizes at the end, and a click
 * handler on the whole bar that forwards to the listener. setMinimize only hides or shows the
 * title, so the bar keeps its padding and background.
 */
package com.alrivel.doweing.bulletin2;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bulletin bar under the action bar of the group map: it shows the title of the latest
 * bulletin and opens the bulletin list when tapped. Minimized, it shrinks to a small tab without
 * the title.
 */
public class BulletinPullerBar extends LinearLayout {

    /**
     * Told when the bar is tapped.
     */
    public interface PullerClickListener {
        void onClick(View view);
    }

    private final TextView titleView;
    private boolean minimized = false;
    private PullerClickListener listener;

    public BulletinPullerBar(Context context) {
        this(context, null);
    }

    public BulletinPullerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Color.parseColor reads eight hex digits as ARGB, so the first pair sets the alpha.
        setBackgroundColor(Color.parseColor("#EEFFF3C4"));
        // 8 dp to pixels, truncated: a density of 2.625 gives 21 px on each side.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take whatever width is left.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps with no listener set are ignored.
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void setListener(PullerClickListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public boolean isMinimized() {
        return minimized;
    }

    public void setMinimize(boolean minimize) {
        minimized = minimize;
        // GONE, unlike INVISIBLE, drops the title from layout, so the bar shrinks; no listener is
        // told.
        titleView.setVisibility(minimize ? GONE : VISIBLE);
    }
}
