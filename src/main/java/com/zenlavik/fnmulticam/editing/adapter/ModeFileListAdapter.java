/*
 * Shows a list of DrawClip items followed by an add cell; unlike FileListAdapter, that add cell is
 * shown whatever the clip count. The EditingType given at construction decides whether clip rows
 * show a duration: VIDEO_EDITING shows it and PHOTO_EDITING hides it. Selection, row taps and
 * delete taps work as in FileListAdapter, through ModeFileActionListener: rows at positions below
 * items.size() report onItemClick, the last row reports onAddClick, and setSelectedIndex redraws
 * so the mask and delete button follow the new index.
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
import com.alrivel.fnediting.EditingType;
import com.alrivel.fnediting.clip.DrawClip;
import com.alrivel.fnediting.util.TimeFormatUtils;
import app.device.net.ViewScaler;

import java.util.ArrayList;

public class ModeFileListAdapter extends BaseAdapter {
    /**
     * Fixed at construction; there is no setter.
     */
    private EditingType mode;
    /**
     * Defaults to 0, so the first clip starts out selected.
     */
    private int selectedIndex = 0;
    private ArrayList<DrawClip> items;
    private Activity activity;
    private ViewScaler scaler;
    private ModeFileListAdapter.ModeFileActionListener listener;


    public ModeFileListAdapter(Activity activity, ArrayList<DrawClip> items, EditingType mode) {
        this.activity = activity;
        this.items = items;
        this.mode = mode;

    }

    public void setSelectedIndex(int position) {
        this.selectedIndex = position;
        // Every visible row binds again, so the mask and delete button move to the new index.
        notifyDataSetChanged();
    }

    public void setListener(ModeFileListAdapter.ModeFileActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // With 2 clips this returns 3, and position 2 is the add cell.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Valid only for clip positions, not for the add cell at items.size().
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ModeFileListAdapter.ModeFileHolder holder;
        if (convertView == null) {
            holder = new ModeFileListAdapter.ModeFileHolder();
            scaler = new ViewScaler(activity, 1080, 1920, 0);
            convertView = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_editing_filelistitem, null);

            // Only fresh rows are scaled; recycled ones come back through the holder tag already
            // scaled.
            scaler.scaleViewTree(convertView);

            holder.root = (RelativeLayout) convertView.findViewById(IdRes.file_list_adapter_ll);
            holder.content = (RelativeLayout) convertView.findViewById(IdRes.file_list_adapter_content_ll);
            holder.mask = (RelativeLayout) convertView.findViewById(IdRes.file_list_adapter_mask);
            holder.time = (TextView) convertView.findViewById(IdRes.file_list_adapter_time);
            holder.addButton = (ImageView) convertView.findViewById(IdRes.file_list_adapter_add);
            holder.deleteButton = (ImageView) convertView.findViewById(IdRes.file_list_adapter_delete);

                convertView.setTag(holder);
        } else {
            holder = (ModeFileListAdapter.ModeFileHolder) convertView.getTag();
        }

        // Clip rows are positions below items.size(); the add cell is the single last position.
        if (position + 1 != getCount()) {
            holder.root.setVisibility(View.VISIBLE);
            holder.content.setVisibility(View.VISIBLE);
            holder.mask.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);

            // For any other mode neither branch runs, and the time view keeps whatever visibility
            // the recycled row last had.
            if(mode == EditingType.VIDEO_EDITING) {
                holder.time.setVisibility(View.VISIBLE);
                // The duration is the end time minus the start time, each first passed through
                // divideWithScale with 1000f and scale 1, then formatted.
                holder.time.setText(TimeFormatUtils.formatTime(TimeFormatUtils.subtract(TimeFormatUtils.divideWithScale(items.get(position).getEndTime(), 1000f, 1), TimeFormatUtils.divideWithScale(items.get(position).getStartTime(), 1000f, 1))));
            } else if(mode == EditingType.PHOTO_EDITING) {
                holder.time.setVisibility(View.GONE);
            }

            holder.addButton.setImageBitmap(items.get(position).getBitmap());
            // CENTER_INSIDE keeps the whole clip bitmap inside the button's bounds.
            holder.addButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.deleteButton.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
        } else {
            // The add cell stays visible even when there is only one clip, so adding is always
            // offered.
            holder.root.setVisibility(View.VISIBLE);
            holder.content.setVisibility(View.VISIBLE);
            holder.mask.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);
            // The add cell does not reset the scale type, so a recycled row keeps CENTER_INSIDE
            // for the plus drawable.
            holder.addButton.setImageResource(DrawableIds.mc_editing_add);
            holder.deleteButton.setVisibility(View.GONE);
        }
        // Listeners are attached on each bind so that they capture the position this row now
        // represents.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the add cell satisfies this, since its position equals items.size().
                if (position > items.size() - 1) {
                    if (ModeFileListAdapter.this.listener != null)
                        ModeFileListAdapter.this.listener.onAddClick(position);
                } else {
                    if (ModeFileListAdapter.this.listener != null)
                        ModeFileListAdapter.this.listener.onItemClick(position);
                }
            }
        });
        // Delete is visible only on the selected clip row, so this reports selectedIndex.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ModeFileListAdapter.this.listener != null)
                    ModeFileListAdapter.this.listener.onDeleteClick(position);
            }
        });
        return convertView;
    }

    private class ModeFileHolder {
        public RelativeLayout root, content;
        public RelativeLayout mask;
        public TextView time;
        public ImageView addButton;
        public ImageView deleteButton;
    }

    /**
     * Callbacks receive adapter positions; onAddClick receives items.size().
     */
    public interface ModeFileActionListener {
        void onItemClick(int position);
        void onDeleteClick(int position);
        void onAddClick(int position);
    }

}
