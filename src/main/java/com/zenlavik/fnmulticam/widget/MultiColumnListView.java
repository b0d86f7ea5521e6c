/*
 * Shows a flat adapter's items as a grid inside one ListView. GroupedAdapter packs item positions
 * into rows of up to numColumns, stored in rowGroups, and gives each header item a full-width row
 * of its own. Each row is a horizontal LinearLayout holding the wrapped adapter's views. The
 * public position methods convert between row indexes and item positions through rowGroups. Each
 * scroll pins the header row covering the top as an overlay, which the next header pushes up.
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenlavik.fnmulticam.util.SwipeDetector;

import java.util.ArrayList;

public class MultiColumnListView extends FrameLayout
        implements OnScrollListener {

    private BaseListAdapter adapter;
    private GroupedAdapter columnAdapter;
    private ListView listView;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private OnScrollListener scrollListener;
    private static final int listViewId = SwipeDetector.newViewId();
    private View headerView;
    /**
     * Row index of the header currently pinned, or -1. A data change resets it, so the overlay is
     * rebuilt on the next scroll.
     */
    private int stickyPosition = -1;
    private boolean stickyShown = false;
    private boolean headerScrolled = false;
    /**
     * Only the first header build goes through post(); see postOnce.
     */
    private boolean postReady = true;
    private int numColumns = 1;
    /**
     * Maps each row index to the item positions in that row. GroupedAdapter.notifyDataSetChanged
     * rebuilds it, and it stays empty until an adapter is set.
     */
    private ArrayList<ArrayList<Integer>> rowGroups = new ArrayList<>();
    private float sideRatio = 1f;

    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            stickyPosition = -1;
            if (columnAdapter != null)
                columnAdapter.notifyDataSetChanged();
            super.onChanged();
        }
    };

    public MultiColumnListView(Context context) {
        super(context);
        initListView(context, null, 0);
    }

    /**
     * Works on row indexes. It skips when at most one row is on screen, which also keeps
     * firstVisibleItem + 1 in range for isHeader and guarantees a row at getChildAt(1).
     */
    private void updateStickyHeader(int firstVisibleItem, int visibleItemCount) {
        if (columnAdapter == null || visibleItemCount <= 1)
            return;
        // Search backwards for the header row that covers the first visible row
        int focusPosition = firstVisibleItem + 1;
        int nextStickyPosition = -1, nextItemPosition = -1;
        // Walking up from the row below the top, a header below the top row is noted as
        // nextItemPosition and passed over. The first header at or above the top ends the walk and
        // becomes the pinned one; if there is none, focusPosition ends at -1. With headers at rows
        // 0 and 5 and firstVisibleItem 4, row 5 is noted and row 0 is pinned.
        while (focusPosition >= 0) {
            if (columnAdapter.isHeader(focusPosition)) {
                if (nextItemPosition != -1 || firstVisibleItem >= focusPosition)
                    break;
                nextItemPosition = focusPosition;
            }
            --focusPosition;
        }
        nextStickyPosition = focusPosition;
        if (nextStickyPosition != -1) {
            if (!stickyShown || stickyPosition != nextStickyPosition) {
                stickyPosition = nextStickyPosition;
                stickyShown = true;
                final int headerPosition = nextStickyPosition;
                postOnce(new Runnable() {
                    public void run() {
                        if (columnAdapter == null) return;
                        // headerView is passed back as convertView, so the same overlay view is
                        // reused. It is added only once, after the ListView, so it draws on top of
                        // it.
                        boolean createView = headerView == null;
                        headerView = columnAdapter.getView(headerPosition, headerView, null);
                        if (headerView != null) {
                            headerView.setLayoutParams(new FrameLayout.LayoutParams(
                                    AbsListView.LayoutParams.MATCH_PARENT,
                                    AbsListView.LayoutParams.WRAP_CONTENT));
                            headerView.setVisibility(VISIBLE);
                            if (createView)
                                addView(headerView);
                        }
                    }
                });
            }
            if (headerView == null)
                return;
            // When the next header is the second visible row, the pinned header's content scrolls
            // up by the amount that row overlaps it. With a header 60 high and the row's top at
            // 20, it scrolls to 40, so the new header appears to push the old one out.
            if (nextItemPosition - 1 == firstVisibleItem) {
                int listTransY = listView.getChildAt(1).getTop();
                int headerViewH = headerView.getHeight();
                if (listTransY < headerViewH) {
                    headerScrolled = true;
                    headerView.scrollTo(0, headerViewH - listTransY);
                    return;
                }
            }
            if (headerScrolled) {
                headerScrolled = false;
                headerView.scrollTo(0, 0);
            }
        } else if (stickyShown) {
            stickyShown = false;
            if (headerView != null)
                headerView.setVisibility(GONE);
        }
    }

    private void initListView(Context context, AttributeSet attrs, int defStyle) {
        listView = new ListView(context, attrs, defStyle);
        listView.setId(listViewId);
        stickyShown = false;
        listView.setOnScrollListener(this);
        addView(listView);
    }

    /**
     * The first call defers the action to the message queue; every later call runs it immediately
     * on the caller's thread.
     */
    private void postOnce(Runnable action) {
        if (postReady) {
            postReady = false;
            post(action);
        } else
            action.run();
    }

    /**
     * index counts cells among the rows now on screen and skips GONE placeholder cells, so it is
     * relative to the first visible row, not an adapter position. Returns null past the last cell.
     */
    public View getChildViewAt(int index) {
        for (int i = 0, count = listView.getChildCount(), innerIndex = 0; i < count; ++i) {
            LinearLayout currentRow = (LinearLayout) listView.getChildAt(i);
            for (int j = 0, rowChildCount = currentRow.getChildCount(); j < rowChildCount; ++j) {
                View child = currentRow.getChildAt(j);
                if (child.getVisibility() != GONE && innerIndex++ == index)
                    return child;
            }
        }
        return null;
    }

    public ListAdapter getAdapter() {
        return listView.getAdapter();
    }

    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public int getFirstVisiblePosition() {
        // Maps the top row to its first item; without groups, the row index is returned as is.
        return rowGroups.size() > 0 ? rowGroups.get(listView.getFirstVisiblePosition()).get(0) : listView.getFirstVisiblePosition();
    }

    public int getLastVisiblePosition() {
        int lastVisiblePosition = listView.getLastVisiblePosition();
        // Maps the bottom row to its last item; a value of -1 for no rows passes through
        // unchanged.
        if (lastVisiblePosition > -1 && rowGroups.size() > 0) {
            ArrayList<Integer> subGroup = rowGroups.get(lastVisiblePosition);
            lastVisiblePosition = subGroup.get(subGroup.size() - 1);
        }
        return lastVisiblePosition;
    }

    public int getListChildCount() {
        int count = 0;
        for (int i = 0; i < listView.getChildCount(); ++i) {
            LinearLayout row = (LinearLayout) listView.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); ++j)
                if (row.getChildAt(j).getVisibility() != GONE)
                    ++count;
        }
        return count;
    }

    public int getNumColumns() {
        return this.numColumns;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The saved state is a Bundle holding the parent's state and the inner ListView's
            // state; any other Parcelable goes straight to the parent.
            listView.onRestoreInstanceState(bundle.getParcelable("listState"));
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putParcelable("listState", listView.onSaveInstanceState());
        return bundle;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            // Converts row figures into item figures for the outer listener. With rows [0,1,2],
            // header [3] and [4,5,6], a scroll showing all three rows reports first item 0 and 7
            // visible items, with the total taken from the wrapped adapter.
            int totalVisibleItemCount = 0,
                    columnFirstVisibleItem =
                            rowGroups.size() > 0 ?
                                    rowGroups.get(listView.getFirstVisiblePosition()).get(0) :
                                    firstVisibleItem;
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; ++i)
                totalVisibleItemCount += rowGroups.get(i).size();
            scrollListener.onScroll(view, columnFirstVisibleItem, totalVisibleItemCount, getCount());
        }
        updateStickyHeader(firstVisibleItem, visibleItemCount);
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null)
            scrollListener.onScrollStateChanged(view, scrollState);
    }

    public void setAdapter(BaseListAdapter listAdapter) {
        // Unregisters from the previous adapter so its changes no longer regroup this view.
        if (adapter != null)
            adapter.unregisterDataSetObserver(dataObserver);
        adapter = listAdapter;
        if (adapter != null) {
            columnAdapter = new GroupedAdapter();
            listView.setAdapter(columnAdapter);
            // Builds rowGroups after the ListView has the adapter and tells the ListView to read
            // them.
            columnAdapter.notifyDataSetChanged();
            adapter.registerDataSetObserver(dataObserver);
        } else {
            columnAdapter = null;
            listView.setAdapter(null);
        }
    }

    public void setCacheColorHint(int hint) {
        listView.setCacheColorHint(hint);
    }

    public void setDividerHeight(int divider) {
        listView.setDividerHeight(divider);
    }

    public void setNumColumns(int columns) {
        if (columns < 1) return;
        numColumns = columns;
        if (columnAdapter != null)
            columnAdapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        itemClickListener = l;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
        itemLongClickListener = l;
    }

    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    public void setSelection(int i) {
        // Searches the rows linearly for the one holding item i; if no row holds it, i is passed
        // on as a row index.
        for (int x = 0; x < rowGroups.size(); ++x)
            if (rowGroups.get(x).contains(i)) {
                listView.setSelection(x);
                return;
            }
        listView.setSelection(i);
    }

    public void setSelector(int resID) {
        listView.setSelector(resID);
    }

    public void setSideRatio(float i) {
        if (i <= 0f) return;
        sideRatio = i;
        if (columnAdapter != null)
            columnAdapter.notifyDataSetChanged();
    }

    private class GroupedAdapter extends BaseListAdapter {

        /**
         * Runs parallel to rowGroups: true where that row is a single header item.
         */
        private ArrayList<Boolean> fullWidthFlags = new ArrayList<>();

        @Override
        public boolean isHeader(int index) {
            return fullWidthFlags.get(index);
        }

        public int getCount() {
            return adapter == null ? 0 : rowGroups.size();
        }

        public Object getItem(int position) {
            return adapter == null ? null : adapter.getItem(position);
        }

        public long getItemId(int position) {
            return adapter == null ? 0L : adapter.getItemId(position);
        }

        public View getView(final int position, View convertView, ViewGroup container) {
            if (adapter == null) return null;
            LinearLayout layout = (LinearLayout) convertView;
            if (layout == null)
                layout = new LinearLayout(getContext());
            ArrayList<Integer> subGroup = rowGroups.get(position);
            // Loops over at least the existing cell count, so cells beyond this row's items are
            // set GONE instead of being removed, keeping them for reuse by a later, fuller row.
            for (int i = 0, maxCount = Math.max(numColumns, layout.getChildCount()); i < maxCount; ++i) {
                if (i < subGroup.size()) {
                    final int itemPosition = subGroup.get(i);
                    View target;
                    if (layout.getChildCount() > i) {
                        // The existing cell is offered as convertView. The result replaces it at
                        // the same index, since the wrapped adapter may return a different view.
                        target = adapter.getView(itemPosition, layout.getChildAt(i), null);
                        target.setEnabled(adapter.isEnabled(itemPosition));
                        target.setVisibility(VISIBLE);
                        layout.removeViewAt(i);
                        layout.addView(target, i);
                    } else {
                        target = adapter.getView(itemPosition, null, null);
                        target.setEnabled(adapter.isEnabled(itemPosition));
                        layout.addView(target);
                    }
                    if (isHeader(position))
                        target.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    else {
                        // Each grid cell gets an equal share of this view's width. At 1080 pixels
                        // wide, 3 columns and ratio 1.5, cells are 360 by 540.
                        int targetWidth = getWidth() / numColumns;
                        target.setLayoutParams(new LinearLayout.LayoutParams(targetWidth, (int) (targetWidth * sideRatio)));
                    }
                    // Listeners report the wrapped adapter's item position, with the inner
                    // ListView as the parent view.
                    if (itemClickListener != null)
                        target.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                itemClickListener.onItemClick(
                                        listView, v, itemPosition, getItemId(itemPosition));
                            }
                        });
                    if (itemLongClickListener != null)
                        target.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return itemLongClickListener.onItemLongClick(
                                        listView, v, itemPosition, getItemId(itemPosition));
                            }
                        });
                } else if (i < layout.getChildCount())
                    layout.getChildAt(i).setVisibility(GONE);
            }
            return layout;
        }

        @Override
        public void notifyDataSetChanged() {
            if (adapter != null) {
                rowGroups.clear();
                fullWidthFlags.clear();
                // A header first closes any partial row, then takes a row alone; other items fill
                // rows up to numColumns. With 3 columns and headers at items 0 and 5 among items 0
                // to 6, the rows become [0], [1,2,3], [4], [5], [6], with flags true, false,
                // false, true, false.
                ArrayList<Integer> subGroup = new ArrayList<>();
                for (int i = 0; i < adapter.getCount(); ++i)
                    if (adapter.isHeader(i)) {
                        if (subGroup.size() > 0) {
                            rowGroups.add(subGroup);
                            fullWidthFlags.add(false);
                            subGroup = new ArrayList<>();
                        }
                        subGroup.add(i);
                        rowGroups.add(subGroup);
                        fullWidthFlags.add(true);
                        subGroup = new ArrayList<>();
                    } else {
                        if (subGroup.size() == numColumns - 1) {
                            subGroup.add(i);
                            rowGroups.add(subGroup);
                            fullWidthFlags.add(false);
                            subGroup = new ArrayList<>();
                        } else
                            subGroup.add(i);
                    }
                if (subGroup.size() > 0) {
                    rowGroups.add(subGroup);
                    fullWidthFlags.add(false);
                }
            }
            // Called after regrouping so the ListView reads the new row count; with no adapter,
            // the old rows remain.
            super.notifyDataSetChanged();
        }
    }
}
