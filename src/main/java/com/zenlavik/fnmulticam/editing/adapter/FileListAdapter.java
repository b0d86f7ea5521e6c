/*
 * Shows a list of TrimmedVideo clips followed by one extra "add" cell, so the row count is always
 * the clip count plus one. getView inflates a row or reuses a recycled one through its holder,
 * then draws it as a clip cell or as the add cell. A clip cell shows the thumbnail and duration,
 * and shows the mask and delete button only at selectedIndex. The add cell is hidden when exactly
 * one clip exists. Row taps go to onAddClick or onItemClick depending on position, delete taps go
 * to onDeleteClick, and setSelectedIndex stores the index and redraws the rows.
 */
package com.zenlavik.fnmulticam.editing.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.alrivel.fnediting.clip.TrimmedVideo;
import com.alrivel.fnediting.util.TimeFormatUtils;
import app.device.net.ViewScaler;

import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
    /**
     * Starts at 0, so the first clip is drawn as selected before any call to setSelectedIndex.
     */
    private int selectedIndex = 0;
    /**
     * The caller's list is kept by reference, so changes to it appear once notifyDataSetChanged
     * runs.
     */
    private ArrayList<TrimmedVideo> items;
    private Activity activity;
    private ViewScaler scaler;
    private FileActionListener listener;

    public FileListAdapter(Activity activity, ArrayList<TrimmedVideo> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setSelectedIndex(int position) {
        // notifyDataSetChanged makes every visible row bind again, which moves the mask and delete
        // button to the new index.
        this.selectedIndex = position;

        notifyDataSetChanged();
    }

    public void setListener(FileActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // With 3 clips this returns 4: positions 0 to 2 are clips and position 3 is the add cell.
        return items.size()+1;
    }

    @Override
    public Object getItem(int position) {
        // Only valid for clip positions; the add cell's position equals items.size() and has no
        // element behind it.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final FileHolder holder;
        if (convertView == null) {
            holder = new FileHolder();
            scaler = new ViewScaler(activity, 1080, 1920, 0);
            // Only newly inflated rows pass through scaleViewTree; recycled rows come back already
            // scaled and are found again through the holder tag.
            convertView = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_editing_filelistitem, null);

            scaler.scaleViewTree(convertView);

            holder.root = (RelativeLayout) convertView.findViewById(IdRes.file_list_adapter_ll);
            holder.content = (RelativeLayout) convertView.findViewById(IdRes.file_list_adapter_content_ll);
            holder.mask = (RelativeLayout) convertView.findViewById(IdRes.file_list_adapter_mask);
            holder.time = (TextView) convertView.findViewById(IdRes.file_list_adapter_time);
            holder.addButton = (ImageView) convertView.findViewById(IdRes.file_list_adapter_add);
            holder.deleteButton = (ImageView) convertView.findViewById(IdRes.file_list_adapter_delete);

            convertView.setTag(holder);
        } else {
            holder = (FileHolder) convertView.getTag();
        }

        // True exactly when position < items.size(); both branches set visibilities explicitly
        // because a recycled row may last have been drawn as the other kind of cell.
        if (position + 1 != getCount()) {
            holder.root.setVisibility(View.VISIBLE);
            holder.content.setVisibility(View.VISIBLE);
            holder.mask.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            holder.time.setVisibility(View.VISIBLE);
            // The text is built from the clip's end and start times, each passed through
            // divideWithScale with 1000f and scale 1, then subtracted and formatted.
            holder.time.setText(TimeFormatUtils.formatTime(TimeFormatUtils.subtract(TimeFormatUtils.divideWithScale(items.get(position).getEndTime(), 1000f, 1), TimeFormatUtils.divideWithScale(items.get(position).getStartTime(), 1000f, 1))));
            holder.addButton.setVisibility(View.VISIBLE);
            holder.addButton.setImageBitmap(items.get(position).getBitmap());
            holder.deleteButton.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
        } else {
            // With one clip the count is 2, and the add cell at position 1 is collapsed, so no add
            // tile appears next to a single clip.
            if (items.size() == 1) {
                holder.root.setVisibility(View.GONE);
                holder.content.setVisibility(View.GONE);
                holder.mask.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
                // When the cell is visible again, the other branches make addButton visible
                // and set its image.
                holder.addButton.setVisibility(View.GONE);
            } else {
                holder.root.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.VISIBLE);
                holder.mask.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.VISIBLE);
                // The add cell reuses addButton to show the plus drawable in place of a clip
                // bitmap.
                holder.addButton.setImageResource(DrawableIds.mc_editing_add);
            }
            // The add cell never offers delete, in either sub-case.
            holder.deleteButton.setVisibility(View.GONE);
        }
        // Listeners are set again on every bind because each one captures this call's final
        // position; a recycled row would otherwise report the position it was first built for.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matches only the add cell, e.g. position 3 with 3 clips.
                if (position > items.size() - 1) {
                    if (FileListAdapter.this.listener != null)
                        FileListAdapter.this.listener.onAddClick(position);
                } else {
                    if (FileListAdapter.this.listener != null)
                        FileListAdapter.this.listener.onItemClick(position);
                }
            }
        });
        // Delete is visible only on the selected clip row, so this reports the selected position.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FileListAdapter.this.listener != null)
                    FileListAdapter.this.listener.onDeleteClick(position);
            }
        });
        return convertView;
    }

    private class FileHolder {
        public RelativeLayout root, content;
        public RelativeLayout mask;
        public TextView time;
        public ImageView addButton;
        public ImageView deleteButton;
    }

    /**
     * Positions are adapter positions; onAddClick gets the add cell's position, which equals
     * items.size() at the time the row was bound.
     */
    public interface FileActionListener {
        void onItemClick(int position);
        void onDeleteClick(int position);
        void onAddClick(int position);
    }
}
