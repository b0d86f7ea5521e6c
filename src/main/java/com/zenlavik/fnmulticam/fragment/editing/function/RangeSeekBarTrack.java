/*
 * Keeps one horizontal LinearLayout strip inside the scroll view and rebuilds it from the adapter
 * whenever the adapter, its data, the counts or the view size change. Each cell is
 * width/visibleCount px wide, and there are max(totalCount, adapter count) cells, with blank ones
 * standing in for frames not yet supplied. The listener hears every scroll change, whether from a
 * finger or from scrollToX. getStartX and getEndX give the visible window in strip pixels.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Scrollable strip of frames under the trim bar's thumbs. visibleCount cells fill the width and
 * totalCount cells make up the whole track; every scroll is reported with its x offset in px.
 */
public class RangeSeekBarTrack extends HorizontalScrollView {
    private LinearLayout strip;
    private BaseAdapter adapter;
    private OnRangeSeekBarTrackListener listener;
    /**
     * Never below 1, which keeps fillStrip from dividing by zero.
     */
    private int visibleCount = 1;
    /**
     * Number of cells the whole track should span; 0 means just the adapter's items.
     */
    private int totalCount = 0;

    /**
     * Rebuilds the strip whenever the adapter calls notifyDataSetChanged.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillStrip();
        }
    };

    public RangeSeekBarTrack(Context context) {
        super(context);
        // The track lies under the thumb bar and fills the same area.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(BaseAdapter adapter) {
        // Drops the observer from the old adapter so that adapter's later changes stop rebuilding
        // this strip.
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        // A null adapter leaves the strip empty.
        fillStrip();
    }

    public void setOnHorizontalRangeSeekBarListViewListener(OnRangeSeekBarTrackListener listener) {
        this.listener = listener;
    }

    public void setVisibleCount(int visibleCount) {
        this.visibleCount = Math.max(1, visibleCount);
        fillStrip();
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
        fillStrip();
    }

    public int getStartX() {
        return getScrollX();
    }

    public int getEndX() {
        // Right edge of the visible window; for example, scrolled 300 px on a 600 px wide view
        // gives 300 to 900.
        return getScrollX() + getWidth();
    }

    public boolean isScrolledToStart() {
        return getScrollX() <= 0;
    }

    public boolean isScrolledToEnd() {
        // Also true when the strip is narrower than the view and cannot scroll at all.
        return !canScrollHorizontally(1);
    }

    public void scrollToX(int x) {
        scrollTo(x, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cell widths depend on getWidth, which is 0 before the first layout. Posting rebuilds
        // with the new width after the current layout pass instead of adding views in the middle
        // of it.
        post(new Runnable() {
            @Override
            public void run() {
                fillStrip();
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null)
            listener.onTrackChanged(this, l, t);
    }

    private void fillStrip() {
        strip.removeAllViews();
        if (adapter == null)
            return;
        int cellWidth = getWidth() / visibleCount;
        // Example: width 600 and visibleCount 6 give 100 px cells. totalCount 20 with 8 frames
        // gives 8 frame cells and 12 blank ones, a 2000 px strip that can scroll 1400 px.
        int count = Math.max(totalCount, adapter.getCount());
        for (int i = 0; i < count; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            if (i < adapter.getCount()) {
                // convertView is always null, so every rebuild asks the adapter for new views.
                strip.addView(adapter.getView(i, null, strip), lp);
            } else {
                // Blank cell that keeps the strip at its full length until a frame arrives for
                // this place.
                strip.addView(new LinearLayout(getContext()), lp);
            }
        }
    }
}
