/*
 * Wraps a ListView inside a FrameLayout to keep a sticky section header pinned at the top. On
 * every scroll it asks the BaseListAdapter which position is the current header. It builds that
 * header view through the adapter, overlays it on the list and pushes it up as the next header
 * arrives. Scroll events are forwarded to an optional outside listener first. The list's state is
 * saved and restored inside a Bundle together with the frame's own state, and a data-set observer
 * forgets the pinned position so the header is rebuilt after data changes.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenlavik.fnmulticam.util.SwipeDetector;

public class FNListView extends FrameLayout implements
        AbsListView.OnScrollListener {
    /**
     * Generated once when the class loads, so every instance gives its inner ListView the same id.
     */
    private static final int listViewId;

    static {
        listViewId = SwipeDetector.newViewId();
    }

    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Resetting makes the next scroll see a different position and rebuild the header view
            // from the new data.
            stickyPosition = -1;
            super.onChanged();
        }
    };

    private BaseListAdapter adapter;
    private ListView listView;
    private AbsListView.OnScrollListener scrollListener;
    private View stickyHeader;
    /**
     * Adapter position of the pinned header, or -1 when none has been built since the last data
     * change.
     */
    private int stickyPosition = -1;
    private boolean headerShown = false;
    /**
     * True while the pinned header is shifted up by the push effect, so the shift can be undone
     * once the next header moves away.
     */
    private boolean headerScrolled = false;
    /**
     * Only the first header build is posted; nothing in this class sets this back to true, so
     * later builds run at once.
     */
    private boolean canPost = true;

    // constructor
    public FNListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initListView(context, attrs, defStyle);
    }

    public FNListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListView(context, attrs, 0);
    }

    public FNListView(Context context) {
        super(context);
        initListView(context, null, 0);
    }

    private void updateStickyHeader(int firstVisibleItem, int visibleItemCount) {
        // Returns with zero or one visible row; the push step below reads the second visible
        // child.
        if (adapter == null || visibleItemCount <= 1)
            return;

        int curHeaderPos = -1;
        int nextHeaderPos = -1;

        // find the header at or above the first visible item and the one just below it
        for (int i = firstVisibleItem + 1; i >= 0; i--) {
            // Scanning starts one row below the first visible one. With headers at 2 and 5 and
            // firstVisibleItem 4, position 5 becomes nextHeaderPos and 2 becomes curHeaderPos. If
            // the only header found is firstVisibleItem + 1, curHeaderPos stays -1 and the pinned
            // header is hidden.
            if (adapter.isHeader(i)) {
                if (nextHeaderPos != -1 ||
                        firstVisibleItem >= i) {
                    curHeaderPos = i;
                    break;
                }
                nextHeaderPos = i;
            }
        }

        if (curHeaderPos != -1) {
            // The header view is fetched again only when the pinned position changes or after the
            // header was hidden.
            if (!headerShown || stickyPosition != curHeaderPos) {
                stickyPosition = curHeaderPos;
                headerShown = true;

                final int position = curHeaderPos;
                postOrRun(new Runnable() {
                    public void run() {
                        if (adapter == null)
                            return;

                        // The previous header view is passed as convertView so the adapter can
                        // refill it. It is added to the frame only once, drawn on top of the list.
                        boolean shouldAdd = stickyHeader == null;
                        stickyHeader = adapter.getView(position, stickyHeader, null);
                        if (stickyHeader != null) {
                            stickyHeader.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            stickyHeader.setVisibility(View.VISIBLE);
                            if (shouldAdd)
                                addView(stickyHeader);
                        }
                    }
                });
            }

            if (stickyHeader != null) {
                // This holds when the next header is the second visible row. For example, a header
                // height of 60 with that row's top at 40 scrolls the pinned content up by 20, so
                // it looks pushed by the incoming header.
                if (nextHeaderPos - 1 == firstVisibleItem) {
                    // push the sticky header up as the next header approaches
                    int headerTop = listView.getChildAt(1).getTop();
                    int height = stickyHeader.getHeight();

                    if (headerTop < height) {
                        headerScrolled = true;

                        stickyHeader.scrollTo(0, height - headerTop);
                        return;
                    }
                }

                // Once the next header no longer overlaps, the earlier shift is undone.
                if (headerScrolled) {
                    headerScrolled = false;
                    stickyHeader.scrollTo(0, 0);
                }
            }
        } else if (headerShown) {
            headerShown = false;

            if (stickyHeader != null)
                stickyHeader.setVisibility(View.GONE);
        }
    }

    private void initListView(Context context, AttributeSet attrs, int defStyle) {
        // The inner ListView gets the same attributes and style as this frame, and this frame
        // listens to its scrolling.
        listView = new ListView(context, attrs, defStyle);
        listView.setId(listViewId);
        headerShown = false;
        listView.setOnScrollListener(this);
        addView(listView);
    }

    private void postOrRun(Runnable r) {
        // The first header build is deferred to the view's message queue; later builds run inside
        // the scroll callback.
        if (canPost) {
            canPost = false;
            post(r);
        } else {
            r.run();
        }
    }

    public View getListChildAt(int position) {
        return listView.getChildAt(position);
    }

    public void scrollToPosition(int position) {
        listView.smoothScrollToPosition(position);
    }

    public ListAdapter getAdapter() {
        return listView.getAdapter();
    }

    public int getCount() {
        return listView.getCount();
    }

    public int getFirstVisiblePosition() {
        return listView.getFirstVisiblePosition();
    }

    public int getLastVisiblePosition() {
        return listView.getLastVisiblePosition();
    }

    public int getListChildCount() {
        return listView.getChildCount();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Accepts only the Bundle written by onSaveInstanceState; any other state goes straight to
        // the superclass.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            listView.onRestoreInstanceState(bundle
                    .getParcelable("listState"));
            state = bundle.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putParcelable("listState",
                listView.onSaveInstanceState());
        return bundle;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // The listener set through setOnScrollListener sees every event before the sticky header
        // is updated.
        if (scrollListener != null)
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);

        updateStickyHeader(firstVisibleItem, visibleItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null)
            scrollListener.onScrollStateChanged(view, scrollState);
    }

    /**
     * Moves the data observer from the old adapter to the new one, so only the current adapter can
     * reset stickyPosition; null just clears the list.
     */
    public void setAdapter(BaseListAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(dataObserver);
        listView.setAdapter(this.adapter = adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
    }

    public void setCacheColorHint(int color) {
        listView.setCacheColorHint(color);
    }

    public void setDividerHeight(int height) {
        listView.setDividerHeight(height);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        listView.setOnItemLongClickListener(listener);
    }

    /**
     * Stores the listener here rather than on the ListView, whose scroll listener must stay this
     * frame.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setSelection(int position) {
        listView.setSelection(position);
    }

    public void setSelector(int resId) {
        listView.setSelector(resId);
    }
}
