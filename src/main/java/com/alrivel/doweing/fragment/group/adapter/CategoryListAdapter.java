/*
 * Shows ChannelCategory entries as a RecyclerView list in which the selected entries show a check
 * icon. The title colour is never changed. The whole row container is the click target. A click
 * marks the clicked category selected and all others unselected, using equals, refreshes every row
 * and reports the category to the listener. setCategories can replace the backing list, and later
 * clicks then change the new list's entries.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class CategoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Its entries are changed in place by the click handler, and the list is swapped by
     * setCategories.
     */
    private ArrayList<ChannelCategory> categories;

    private ResponsiveScaler decorator;

    private OnCategoryListClickListener listener;

    public static interface OnCategoryListClickListener {
        void onCategoryClick(ChannelCategory model);
    }

    public CategoryListAdapter(ArrayList<ChannelCategory> categories, ResponsiveScaler decorator, OnCategoryListClickListener listener) {
        this.categories = categories;
        this.decorator = decorator;
        this.listener = listener;
    }

    private class CategoryListViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        ImageView selectedIcon;
        /**
         * The row's root layout, found by its id. This is the view that receives clicks.
         */
        LinearLayout container;

        CategoryListViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            selectedIcon = (ImageView) itemView.findViewById(R.id.img_selected);
            container = (LinearLayout) itemView.findViewById(R.id.adapter_group_category_item);
        }
    }

    /**
     * Only icon visibility follows the selected flag. Both branches set it so that recycled rows
     * do not keep an old check mark.
     */
    private void bindCategory(final ChannelCategory category, CategoryListViewHolder holder) {
        holder.titleText.setText(category.getTitle());
        if (category.isSelected()) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the reference and redraws everything. getItemCount and the click loop read the new
     * list from then on.
     */
    public void setCategories(ArrayList<ChannelCategory> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ChannelCategory category = categories.get(position);
        CategoryListViewHolder categoryHolder = (CategoryListViewHolder) holder;
        bindCategory(category, categoryHolder);
        // A fresh listener on each bind captures the category at this position, so recycled
        // containers report the right entry.
        categoryHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection is rebuilt across the whole list. Example: with [A, B(selected), C], a
                // click on C leaves only C true.
                for (ChannelCategory item : categories) {
                    item.setSelected(item.equals(category));
                }
                // Every row is rebound because the previously selected row needs its icon hidden.
                CategoryListAdapter.this.notifyDataSetChanged();
                // This call is not null-checked, so a listener must be supplied. It runs after the
                // flags change.
                listener.onCategoryClick(category);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, so RecyclerView controls when the row joins the parent.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_category_list_item, parent, false);
        decorator.scaleTree(itemView);
        return new CategoryListViewHolder(itemView);
    }
}
