/*
 * Lays out a SelectableListAdapter's items as a grid by giving an inner ListView one entry per
 * row. RowAdapter groups item indices so that each selectable item gets a full-width row of its
 * own and the other items are packed numColumns to a row. It then builds each row as a horizontal
 * LinearLayout of the wrapped adapter's views. The rows list maps list positions to item indices,
 * and the scroll, selection and visible-position methods and the scroll pass-through translate
 * between the two. On each scroll the nearest full-width row at or above the top is bound again
 * into a header view laid over the list, and that header is pushed up as the next full-width row
 * arrives.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alrivel.doweing.util.TouchDirectionTracker;

import java.util.ArrayList;

/**
 * FNGridView
 * <p>
 * A cell merging GridView. Full-row cell that fully spans the grid and is selectable will be
 * retained as-is during merging, non-selectable cells are merged accordingly by the column number.
 * Here the original ListView is used with an adapter that returns a container item for each row.
 */
public class FNGridView extends FrameLayout implements AbsListView.OnScrollListener {
    /**
     * Shared by every instance, so all grids use the same id for their inner ListView; the list's
     * state is therefore kept in the grid's own saved state, not under this id.
     */
    private static final int listViewId = TouchDirectionTracker.generateViewId();

    /**
     * Each entry holds, in order, the wrapped adapter's item indices shown in one list row; it is
     * rebuilt only in RowAdapter.notifyDataSetChanged.
     */
    private ArrayList<ArrayList<Integer>> rows;
    private RowAdapter rowAdapter;
    private SelectableListAdapter adapter;
    /**
     * Resetting stickyPosition to -1 makes the next updateStickyHeader call bind the header again,
     * so the header shows the changed data.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            stickyPosition = -1;
            if (rowAdapter != null) {
                rowAdapter.notifyDataSetChanged();
            }
            super.onChanged();
        }
    };

    private ListView listView;
    /**
     * Pools of detached cell views keyed by the wrapped adapter's view type; notifyDataSetChanged
     * must create a list for every type before getView looks one up.
     */
    private SparseArray<ArrayList<View>> recycledViews;
    private View headerView;
    /**
     * Row position currently bound into headerView, or -1 when none is bound.
     */
    private int stickyPosition;
    private boolean stickyVisible;
    private boolean headerScrolled;
    /**
     * True until the first header bind is posted; no code sets it back, so only that first bind is
     * deferred.
     */
    private boolean postReady;

    private int numColumns;
    /**
     * Cell height as a multiple of cell width; with ratio 1.5 a 100-pixel-wide cell is 150 pixels
     * tall.
     */
    private float sideRatio;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private AbsListView.OnScrollListener scrollListener;

    /**
     * Records the view type of each child of a row view, index-aligned with the children, so each
     * child returns to the right pool when the row is reused.
     */
    private class RowTag {
        int[] viewTypes;
    }

    private class RowAdapter extends SelectableListAdapter {
        /**
         * Parallel to rows: true for a row holding a single selectable item that spans the full
         * width.
         */
        private ArrayList<Boolean> fullRowFlags;
        public RowAdapter() {
            fullRowFlags = new ArrayList<>();
        }

        /**
         * Takes a row position, not an item index.
         */
        @Override
        public boolean isItemSelectable(int position) {
            return fullRowFlags.get(position);
        }

        @Override
        public int getCount() {
            if (adapter == null) {
                return 0;
            }
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            if (adapter == null) {
                return null;
            }
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            if (adapter == null) {
                return 0;
            }
            return adapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (adapter == null) {
                return null;
            }

            // When given, convertView is a row LinearLayout made by an earlier call and carries a
            // RowTag; a new row starts with no recorded types.
            LinearLayout rowView = (LinearLayout) convertView;
            RowTag rowTag;
            if (rowView == null) {
                rowTag = new RowTag();
                rowView = new LinearLayout(getContext());
                rowTag.viewTypes = new int[0];
                rowView.setTag(rowTag);
            } else {
                rowTag = (RowTag) rowView.getTag();
            }

            // Recycle current views
            for (int i = 0; i < rowView.getChildCount(); ++i) {
                // Every current child goes back to the pool of its recorded type before the row is
                // filled again.
                recycledViews.get(rowTag.viewTypes[i]).add(rowView.getChildAt(i));
            }
            // The children must be detached here, because a view that still has a parent cannot be
            // added to another row.
            rowView.removeAllViews();

            // Set up row view
            ArrayList<Integer> rowIndices = rows.get(position);
            rowTag.viewTypes = new int[rowIndices.size()];
            for (int i = 0; i < rowIndices.size(); ++i) {
                int itemIndex = rowIndices.get(i);
                int type = adapter.getItemViewType(itemIndex);
                rowTag.viewTypes[i] = type;

                ArrayList<View> recycled = recycledViews.get(type);
                View item;
                // Reuses the first pooled view of the same type and otherwise asks the adapter for
                // a new one.
                if (recycled.size() > 0) {
                    item = adapter.getView(itemIndex, recycled.remove(0), rowView);
                } else {
                    item = adapter.getView(itemIndex, null, rowView);
                }
                // The list only sees whole rows, so the enabled state is applied to each cell
                // here.
                item.setEnabled(adapter.isEnabled(itemIndex));
                rowView.addView(item);

                // A full-width row stretches its single cell. Grid cells are getWidth() /
                // numColumns wide and that width times sideRatio tall; for example, 1080 pixels
                // over 3 columns at ratio 1 gives 360 × 360.
                if (this.isItemSelectable(position)) {
                    item.setLayoutParams(
                            new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                } else {
                    int width = getWidth() / numColumns;
                    item.setLayoutParams(
                            new LinearLayout.LayoutParams(width, (int) (width * sideRatio)));
                }

                // Listeners report the wrapped adapter's item index with the inner ListView as
                // parent; getItemId here resolves to RowAdapter.getItemId, which forwards that
                // index.
                if (itemClickListener != null) {
                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemClickListener.onItemClick(listView,
                                                          v,
                                                          itemIndex,
                                                          getItemId(itemIndex));
                        }
                    });
                }

                if (itemLongClickListener != null) {
                    item.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return itemLongClickListener.onItemLongClick(listView,
                                                                         v,
                                                                         itemIndex,
                                                                         getItemId(itemIndex));
                        }
                    });
                }
            }

            return rowView;
        }

        @Override
        public void notifyDataSetChanged() {
            if (adapter != null) {
                recycledViews.clear();
                rows.clear();
                fullRowFlags.clear();
                // Set up recycled views
                for (int i = 0; i < adapter.getViewTypeCount(); ++i) {
                    recycledViews.put(i, new ArrayList<View>());
                }

                // Generate row item data scheme with indices
                ArrayList<Integer> currentRow = new ArrayList<>();
                for (int i = 0; i < adapter.getCount(); ++i) {
                    if (adapter.isItemSelectable(i)) {
                        // A selectable item first closes any partly filled grid row, so the grid
                        // cells before it never share its row.
                        if (currentRow.size() > 0) {
                            rows.add(currentRow);
                            fullRowFlags.add(false);
                            currentRow = new ArrayList<>();
                        }

                        // Always a new row dedicated to this view.
                        currentRow.add(i);
                        rows.add(currentRow);
                        fullRowFlags.add(true);
                        currentRow = new ArrayList<>();
                    } else {
                        // A row is complete when this item fills its last free column; with one
                        // column every item gets its own row.
                        if (currentRow.size() == numColumns - 1) {
                            // Add current item to row and reset.
                            currentRow.add(i);
                            rows.add(currentRow);
                            fullRowFlags.add(false);
                            currentRow = new ArrayList<>();
                        } else {
                            currentRow.add(i);
                        }
                    }
                }
                // A trailing partial row is kept. Example with 3 columns and item 2 selectable
                // among items 0–5: rows become [0,1], [2], [3,4,5].
                if (currentRow.size() > 0) {
                    rows.add(currentRow);
                    fullRowFlags.add(false);
                }
            }

            // The inner ListView is notified only after rows and flags match the adapter again.
            super.notifyDataSetChanged();
        }
    }

    /**
     * firstVisibleItem and visibleItemCount are row positions from the ListView's scroll callback.
     */
    private void updateStickyHeader(final int firstVisibleItem, int visibleItemCount) {
        // Needing at least two visible rows also keeps firstVisibleItem + 1 inside the row list
        // for the scan below.
        if (rowAdapter == null || visibleItemCount <= 1) {
            return;
        }

        // Update sticky row
        int headerIndex = -1;
        int nextHeaderIndex = -1;
        // Scans upward from the row just under the top. A full-width row below the top becomes
        // nextHeaderIndex, and the first one at or above the top becomes headerIndex. For example,
        // top row 4 with full-width rows 2 and 5 gives next 5 and header 2.
        for (int i = firstVisibleItem + 1; i >= 0; --i) {
            if (rowAdapter.isItemSelectable(i)) {
                // Sticky header information
                if (nextHeaderIndex == -1 && firstVisibleItem < i) {
                    nextHeaderIndex = i;
                } else {
                    headerIndex = i;
                    break;
                }
            }
        }
        if (headerIndex != -1) {
            // The header is bound again only when it was hidden or a different row now applies.
            if (!stickyVisible || stickyPosition != headerIndex) {
                stickyPosition = headerIndex;
                final int headerPosition = stickyPosition;
                stickyVisible = true;
                // The bind goes through postOrRun, so it may run after this method returns while
                // the push logic below uses the current headerView.
                postOrRun(new Runnable() {
                    @Override
                    public void run() {
                        if (rowAdapter == null) {
                            return;
                        }

                        boolean isNewView = headerView == null;
                        // The header is built by the same RowAdapter.getView, reusing headerView
                        // as convertView, so its cells pass through the shared pools like any list
                        // row.
                        headerView = rowAdapter.getView(headerPosition, headerView, null);
                        if (headerView != null) {
                            headerView.setLayoutParams(
                                    new LayoutParams(LayoutParams.MATCH_PARENT,
                                                     LayoutParams.WRAP_CONTENT));
                            headerView.setVisibility(VISIBLE);
                            if (isNewView) {
                                // Added once, after the list, so the FrameLayout draws it on top
                                // of the list.
                                addView(headerView);
                            }
                        }
                    }
                });
            }

            // Sticky header pushing ability
            if (headerView != null) {
                // See if it needs pushing
                if (nextHeaderIndex - 1 == firstVisibleItem) {
                    View firstView = listView.getChildAt(1);
                    if (firstView.getTop() < headerView.getHeight()) {
                        headerScrolled = true;
                        // Shifts the header's content up by the overlap; for example, header
                        // height 80 and next row top 50 give scrollTo(0, 30).
                        headerView.scrollTo(0, headerView.getHeight() - firstView.getTop());
                        return;
                    }
                }
                // Once the next row no longer overlaps, the header's offset is cleared once.
                if (headerScrolled) {
                    headerScrolled = false;
                    headerView.scrollTo(0, 0);
                }
            }
        } else if (stickyVisible) {
            // No longer need sticky header
            stickyVisible = false;

            // Hide if any
            if (headerView != null) {
                // The view is hidden rather than removed, so a later bind reuses it and makes it
                // visible again.
                headerView.setVisibility(GONE);
            }
        }
    }

    /**
     * Every constructor sets the same defaults before creating the inner list: one column, square
     * cells and no sticky header.
     */
    public FNGridView(Context context) {
        super(context);
        rows = new ArrayList<>();
        recycledViews = new SparseArray<>();

        // Initialization
        stickyPosition = -1;
        stickyVisible = false;
        headerScrolled = false;
        postReady = true;
        numColumns = 1;
        sideRatio = 1;

        // Initializes listview
        initListView(context, null, 0);
    }

    public FNGridView(Context context,
                      AttributeSet attrs) {
        super(context, attrs);

        // Initialization
        rows = new ArrayList<>();
        recycledViews = new SparseArray<>();
        stickyPosition = -1;
        stickyVisible = false;
        headerScrolled = false;
        postReady = true;
        numColumns = 1;
        sideRatio = 1;

        // Initializes listview
        initListView(context, attrs, 0);
    }

    public FNGridView(Context context,
                      AttributeSet attrs,
                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Initialization
        rows = new ArrayList<>();
        recycledViews = new SparseArray<>();
        stickyPosition = -1;
        stickyVisible = false;
        headerScrolled = false;
        postReady = true;
        numColumns = 1;
        sideRatio = 1;

        // Initializes listview
        initListView(context, attrs, defStyleAttr);
    }

    /**
     * Initialize the ListView in the FNGridView
     */
    private void initListView(Context context,
                              AttributeSet attrs,
                              int defStyleAttr) {
        // Assign a helper ListView
        listView = new ListView(context, attrs, defStyleAttr);
        // attrs and defStyleAttr are passed to the inner ListView, so list attributes declared on
        // this view apply to it.
        listView.setId(listViewId);
        // onSaveInstanceState stores the list's state under "listState" instead.
        listView.setSaveEnabled(false);
        stickyVisible = false;
        listView.setOnScrollListener(this);

        addView(listView);
    }

    // Posts the first runnable, runs the later ones right away
    private void postOrRun(Runnable runnable) {
        if (postReady) {
            postReady = false;
            post(runnable);
        } else {
            runnable.run();
        }
    }

    // --------------------------------- Public methods ----------------------------------

    public void smoothScrollToPosition(int position) {
        // Maps an item index to the row containing it; for rows [0,1], [2], [3,4,5], position 4
        // scrolls to row 2. When no row holds the index, the raw value is used.
        for (int i = 0; i < rows.size(); ++i) {
            if (rows.get(i).contains(position)) {
                listView.smoothScrollToPosition(i);
                return;
            }
        }
        listView.smoothScrollToPosition(position);
    }

    public ListAdapter getAdapter() {
        return listView.getAdapter();
    }

    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    // Returns the correct first visible position accounting for merged grid items
    public int getFirstVisiblePosition() {
        // Yields the first item index in the top visible row.
        return rows.size() > 0
               ? rows.get(listView.getFirstVisiblePosition()).get(0)
               : listView.getFirstVisiblePosition();
    }

    // Returns the correct last visible position accounting for merged grid items
    public int getLastVisiblePosition() {
        int lastItemIndex = listView.getLastVisiblePosition();
        // Yields the last item index in the last visible row; -1, meaning nothing is visible,
        // passes through unchanged.
        if (lastItemIndex > -1 && rows.size() > 0) {
            ArrayList<Integer> row = rows.get(lastItemIndex);
            lastItemIndex = row.get(row.size() - 1);
        }
        return lastItemIndex;
    }

    // Returns the class adjusted counted child count, different from ListView#getChildCount
    public int getListChildCount() {
        int count = 0;
        for (int i = 0; i < listView.getChildCount(); ++i) {
            // Counts the cells inside the attached row views; the sticky header is not a child of
            // the list and is not counted.
            count += ((LinearLayout) listView.getChildAt(i)).getChildCount();
        }
        return count;
    }

    public int getNumColumns() {
        return numColumns;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle written by onSaveInstanceState is unpacked; any other Parcelable goes
        // straight to super.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            // The offset for the very top re-scrolls position 0; the list's state restores the
            // rest.
            int viewTop = bundle.getInt("viewTop", 0);
            if (viewTop != 0) {
                listView.setSelectionFromTop(0, viewTop);
            }
            // The list's own state is restored after the top offset has been applied.
            listView.onRestoreInstanceState(bundle.getParcelable("listState"));
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable("superState", superState);
        state.putParcelable("listState", listView.onSaveInstanceState());
        // viewTop is saved only while row 0 is at the top; for example, a first row at top -30
        // with padding 0 stores -30.
        if (listView.getFirstVisiblePosition() == 0 && listView.getChildCount() > 0) {
            state.putInt("viewTop", listView.getChildAt(0).getTop() - listView.getPaddingTop());
        }
        return state;
    }

    // ----------------------------- OnScrollListener pass through --------------------------

    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount) {
        if (scrollListener != null) {
            // Converts row positions to item terms. For visible rows [0,1], [2], [3,4,5] the
            // listener sees first item 0, 6 visible items and the wrapped adapter's total.
            int adjFirstVisible =
                    rows.size() > 0 ? rows.get(listView.getFirstVisiblePosition()).get(0)
                                    : firstVisibleItem;
            int adjCount = 0;
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; ++i) {
                adjCount += rows.get(i).size();
            }
            scrollListener.onScroll(view, adjFirstVisible, adjCount, getCount());
        }

        // Runs whether or not a listener is set.
        updateStickyHeader(firstVisibleItem, visibleItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    // ---------------------------------------- Setters -------------------------------------

    public void setAdapter(SelectableListAdapter adapter) {
        // Unregistering keeps changes in the old adapter from rebuilding this grid.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }

        this.adapter = adapter;
        if (adapter != null) {
            // A fresh RowAdapter is created for each adapter; notifyDataSetChanged then builds
            // rows for the new data and refreshes the list.
            rowAdapter = new RowAdapter();
            listView.setAdapter(rowAdapter);
            rowAdapter.notifyDataSetChanged();

            // The observer is registered after the first build, so later changes in the adapter
            // rebuild the rows.
            adapter.registerDataSetObserver(dataObserver);
        } else {
            rowAdapter = null;
            listView.setAdapter(null);
        }
    }

    public void setCacheColorHint(int color) {
        listView.setCacheColorHint(color);
    }

    public void setDividerHeight(int dividerHeight) {
        listView.setDividerHeight(dividerHeight);
    }

    public void setNumColumns(int columns) {
        // Values below 1 are ignored; a valid count regroups every row.
        if (columns < 1) {
            return;
        }

        numColumns = columns;
        if (rowAdapter != null) {
            rowAdapter.notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Listeners are attached when cells are bound, so rows already built keep their previous
        // listeners until getView runs for them again.
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setSelection(int position) {
        // Uses the same item-to-row mapping as smoothScrollToPosition, with the same raw-value
        // fallback.
        for (int i = 0; i < rows.size(); ++i) {
            if (rows.get(i).contains(position)) {
                listView.setSelection(i);
                return;
            }
        }
        listView.setSelection(position);
    }

    public void setSelector(int selector) {
        listView.setSelector(selector);
    }

    public void setSideRatio(float ratio) {
        // Non-positive ratios are ignored; a valid ratio rebuilds the rows so the cells are
        // resized.
        if (ratio <= 0) {
            return;
        }

        sideRatio = ratio;
        if (rowAdapter != null) {
            rowAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The inner list is set to the same visibility as this view.
        listView.setVisibility(visibility);
    }
}
