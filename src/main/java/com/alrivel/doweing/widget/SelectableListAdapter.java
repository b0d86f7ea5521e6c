/*
 * An abstract list adapter whose subclasses decide selectability per position. Every row that is
 * not selectable is reported as a header.
 */
package com.alrivel.doweing.widget;

import com.zenlavik.fnmulticam.widget.BaseListAdapter;

public abstract class SelectableListAdapter extends BaseListAdapter {

    /**
     * Whether an item is selectable in the ListView
     * @param position Position of the item in adapter
     * @return True when selectable, otherwise not.
     */
    public abstract boolean isItemSelectable(int position);

    /**
     * FNListView pins the rows that are not selectable (the section titles) as sticky headers.
     */
    @Override
    public boolean isHeader(int position) {
        return !isItemSelectable(position);
    }
}
