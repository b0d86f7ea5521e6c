/*
 * Turns a list of ThumbItem into one TextView per cell. The cell shows the frame bitmap as its
 * background when one is present, and otherwise the time label in white on dark grey. The list is
 * held by reference, so changing it and then calling notifyDataSetChanged updates the cells.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Frames of the trim bar's track: each cell shows the frame bitmap, or its time label while the
 * bitmap is not there.
 */
public class ThumbAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ThumbItem> thumbs;

    public ThumbAdapter(Context context, ArrayList<ThumbItem> thumbs) {
        this.context = context;
        this.thumbs = thumbs;
    }

    @Override
    public int getCount() {
        return thumbs.size();
    }

    @Override
    public Object getItem(int position) {
        return thumbs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A TextView passed back in is reused; any other convertView, or null, gets a new one.
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        ThumbItem item = thumbs.get(position);
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(Color.WHITE);
        if (item.bitmap != null) {
            // Clears any label a reused cell may still show from its earlier no-bitmap state.
            cell.setText(null);
            cell.setBackground(new BitmapDrawable(context.getResources(), item.bitmap));
        } else {
            cell.setText(item.time);
            cell.setBackgroundColor(Color.DKGRAY);
        }
        return cell;
    }
}
