/*
 * Adds one abstract question to BaseAdapter, whether a row position is a header, which every
 * subclass must answer for each position below getCount.
 */
package com.zenlavik.fnmulticam.widget;

import android.widget.BaseAdapter;

/**
 * List adapter of the camera screens whose rows are either headers or items; FNListView and
 * MultiColumnListView ask isHeader to lay header rows out across the full width.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    public abstract boolean isHeader(int position);
}
