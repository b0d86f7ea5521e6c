package com.alrivel.doweing.widget;

import android.widget.BaseAdapter;

public abstract class SelectableListAdapter extends BaseAdapter {

    /**
     * Whether an item is selectable in the ListView
     * @param position Position of the item in adapter
     * @return True when selectable, otherwise not.
     */
    public abstract boolean isItemSelectable(int position);
}
