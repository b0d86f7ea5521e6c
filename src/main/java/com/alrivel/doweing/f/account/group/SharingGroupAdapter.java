/*
 * Lists location-sharing groups, each row showing a cover photo, a name and the time left until
 * the group's end time. holderItems maps each row holder to the group it last bound; because the
 * holder is the key, rebinding a recycled row replaces its entry rather than adding one.
 * refreshCountdowns walks that map to update only the duration text of rows already built, without
 * a full rebind, while getView sets all three views.
 */
package com.alrivel.doweing.f.account.group;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.SelectableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SharingGroupAdapter extends SelectableListAdapter {
    private Context context;
    private ArrayList<SharingItem> items;
    private ResponsiveScaler screenAdapter;
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    /**
     * SharingViewHolder overrides neither equals nor hashCode, so keys compare by identity and
     * each inflated row has at most one entry.
     */
    private HashMap<SharingViewHolder, GroupLocation> holderItems = new HashMap<>();

    public SharingGroupAdapter(Context context, ArrayList<SharingItem> items, ResponsiveScaler screenAdapter) {
        this.context = context;
        this.items = items;
        this.screenAdapter = screenAdapter;
    }

    /**
     * Reads the clock once so every row is measured against the same instant.
     */
    public void refreshCountdowns() {
        long now = System.currentTimeMillis();

        for (Map.Entry<SharingViewHolder, GroupLocation> e : holderItems.entrySet()) {
            SharingViewHolder viewHolder = e.getKey();
            GroupLocation gl = e.getValue();

            // The value passed is getEndTime() minus the current time in milliseconds. For
            // example, 1,000,060,000 minus 1,000,000,000 gives 60,000.
            viewHolder.durationView.setText(TimeFormatter.formatDuration(gl.getEndTime() - now));
        }
    }

    @Override
    public boolean isItemSelectable(int position) {
        // No row in this list is selectable.
        return false;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public SharingItem getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SharingViewHolder viewHolder;
        View rowView;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            viewHolder = new SharingViewHolder();
            rowView = inflater.inflate(R.layout.adapter_sharing_group_item, parent, false);
            screenAdapter.scaleTree(rowView);

            viewHolder.avatarView = rowView.findViewById(R.id.img_avatar);
            viewHolder.nameView = rowView.findViewById(R.id.txt_name);
            viewHolder.durationView = rowView.findViewById(R.id.txt_length);

            viewHolder.avatarView.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (SharingViewHolder)convertView.getTag();
            rowView = convertView;
        }

        final SharingItem item = getItem(position);
        GroupLocation gl = item.item;

        // Records the binding before drawing so refreshCountdowns later updates this row with the
        // group it now shows.
        holderItems.put(viewHolder, gl);

        //if file does not exist, set default profile photo
        Picture coverphoto = gl.getCoverPhoto();
        if (!(coverphoto != null && imageLoader.displayFile(coverphoto, viewHolder.avatarView)))
            viewHolder.avatarView.setImageResource(R.drawable.group_avatar_guest);

        viewHolder.nameView.setText(gl.getNameOrEmpty());

        long now = System.currentTimeMillis();
        // Same remaining-time formula as refreshCountdowns, computed at bind time.
        viewHolder.durationView.setText(TimeFormatter.formatDuration(gl.getEndTime() - now));

        return rowView;
    }

    private class SharingViewHolder {
        FNCropImageView avatarView;
        TextView nameView;
        TextView durationView;
    }
}
