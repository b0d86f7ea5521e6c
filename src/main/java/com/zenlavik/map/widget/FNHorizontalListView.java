/*
 * Lays out every item of a ListAdapter in one row, left to right, and lets the user drag the row
 * sideways. Any data change or new adapter rebuilds all child views from scratch. onLayout places
 * the children starting at -scrollOffset. onTouchEvent either moves that offset within the content
 * width or, when the finger did not travel, turns the release into an item click on the child
 * under it.
 */
package com.zenlavik.map.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of adapter views side by side that can be dragged sideways; a tap on an item reports an
 * item click.
 */
public class FNHorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * Pixels the row is shifted left, kept by onTouchEvent between 0 and the content width minus
     * the view width.
     */
    private int scrollOffset;
    private float downX, lastX;
    /**
     * Becomes true once the current gesture has moved more than 10 px from where it went down,
     * then stays true until the next ACTION_DOWN, so the release is not taken as a tap.
     */
    public boolean scrolling;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public FNHorizontalListView(Context context) {
        super(context);
    }

    public FNHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer is unregistered from the old adapter first, so that adapter's changes no
        // longer rebuild this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollOffset = 0;
        rebuild();
    }

    private void rebuild() {
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // No convert view is passed, so every rebuild creates a fresh view per item, and
                // all items become children at once.
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // By default an item is as wide as it wants and as tall as the row.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, i, params, true);
            }
        }
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = bottom - top;
        int x = -scrollOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The width is unbounded so each child takes its natural width, and the height is
            // forced to the row height.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // Example: widths 200, 300 and 400 with scrollOffset 100 put the children at x -100,
            // 100 and 400.
            child.layout(x, 0, x + child.getMeasuredWidth(), height);
            x += child.getMeasuredWidth();
        }
    }

    private int contentWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            // Uses the widths measured in the last onLayout, so the total is only current after a
            // layout pass.
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                scrolling = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > 10) {
                    scrolling = true;
                }
                if (scrolling) {
                    int max = Math.max(0, contentWidth() - getWidth());
                    // Dragging left makes lastX - x positive and increases the offset. Example:
                    // content 900 px and view 600 px give a max of 300, so an offset of 280
                    // dragged 50 px left clamps to 300.
                    scrollOffset = Math.max(0, Math.min(max, scrollOffset + (int) (lastX - event.getX())));
                    requestLayout();
                }
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (!scrolling) {
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        // Children occupy half-open [left, right) spans, so a tap on a shared edge
                        // goes to the right-hand child.
                        if (event.getX() >= child.getLeft() && event.getX() < child.getRight()) {
                            performItemClick(child, i, adapter.getItemId(i));
                            break;
                        }
                    }
                }
                return true;
        }
        // Other actions, ACTION_CANCEL among them, go to the base class, and scrolling is left as
        // it was.
        return super.onTouchEvent(event);
    }
}
