/*
 * Lists DatedNote entries as toggleable filter labels in a RecyclerView. Each entry's selected
 * flag decides whether its label is shown at all, and its visible flag decides between the pressed
 * and plain style. A tap flips the visible flag on the shared item, restyles only that row and
 * hands the whole current list to the FilterChangeListener. setItems swaps the list and rebinds
 * everything.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class MediaSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<DatedNote> items;
    private ResponsiveScaler scaler;
    private FilterChangeListener listener;

    public MediaSearchAdapter(ArrayList<DatedNote> items, ResponsiveScaler scaler, FilterChangeListener listener) {
        this.items = items;
        this.scaler = scaler;
        this.listener = listener;
    }

    /**
     * @param item   item to change
     * @param holder holder to change
     */
    private void toggleItem(DatedNote item, MediaSearchViewHolder holder) {
        // The styles set here match onBindViewHolder for the same flag, so a later rebind keeps
        // the look the toggle produced.
        if(!item.isVisible()){
            item.setVisible(true);
            //title to selected
            holder.title.setBackgroundResource(R.drawable.filter_shape_border_pressed);
            holder.title.setTextColor(holder.title.getResources().getColor(R.color.dw_white));
            // Without a listener the toggle changes only the item and the row, and nothing is told
            // about it.
            if (listener == null) {
                return;
            }
        } else {
            item.setVisible(false);
            holder.title.setBackgroundResource(R.drawable.filter_shape_border);
            holder.title.setTextColor(holder.title.getResources().getColor(R.color.dw_primary));

            if (listener == null) {
                return;
            }
        }

        // The listener gets the full list, not the toggled entry, so it has to read each entry's
        // visible flag itself.
        listener.onFilterChanged(items);
    }

    /**
     * Stores the given list reference rather than a copy, so later toggles change the caller's
     * entries; all rows are rebound.
     */
    public void setItems(ArrayList<DatedNote> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DatedNote item = items.get(position);
        final MediaSearchViewHolder viewHolder = (MediaSearchViewHolder) holder;
        viewHolder.title.setText(item.getText());
        if (item.isVisible()) {
            viewHolder.title.setBackgroundResource(R.drawable.filter_shape_border_pressed);
            viewHolder.title.setTextColor(viewHolder.title.getResources().getColor(R.color.dw_white));
        } else {
            viewHolder.title.setBackgroundResource(R.drawable.filter_shape_border);
            viewHolder.title.setTextColor(viewHolder.title.getResources().getColor(R.color.dw_primary));
        }
        // Unselected entries still take a position, but their label is GONE, so getItemCount also
        // counts hidden rows.
        viewHolder.title.setVisibility(item.isSelected()?View.VISIBLE:View.GONE);
        // The listener is set on every bind so the click acts on the item now at this position.
        viewHolder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleItem(item, viewHolder);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_search_list_item, parent, false);
        scaler.scaleTree(convertView);
        return new MediaSearchViewHolder(convertView);
    }

    private class MediaSearchViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        MediaSearchViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.txt_filter);
        }
    }

    public interface FilterChangeListener {

        void onFilterChanged(ArrayList<DatedNote> filters);
    }
}
