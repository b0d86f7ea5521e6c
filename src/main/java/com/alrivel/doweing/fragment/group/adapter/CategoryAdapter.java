/*
 * Shows ChannelCategory entries as RecyclerView rows and highlights the selected ones. A selected
 * row gets the primary text colour and a visible check icon. A click on a row's title selects that
 * category and clears the flag on every other entry, matched with equals. It then redraws all rows
 * and passes the category to the listener. The adapter keeps the caller's list reference and
 * changes its entries in place, so the caller sees the new selection flags.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the caller; setSelected calls in the click handler change these objects
     * directly.
     */
    private ArrayList<ChannelCategory> categories;

    /**
     * Run over each newly inflated row in onCreateViewHolder, before the holder looks up its child
     * views.
     */
    private ResponsiveScaler decorator;

    private OnCategoryClickListener listener;

    public static interface OnCategoryClickListener {
        void onCategoryClick(ChannelCategory model);
    }

    public CategoryAdapter(ArrayList<ChannelCategory> categories, ResponsiveScaler decorator, OnCategoryClickListener listener) {
        this.categories = categories;
        this.decorator = decorator;
        this.listener = listener;
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        ImageView selectedIcon;

        CategoryViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            selectedIcon = (ImageView) itemView.findViewById(R.id.img_selected);
        }
    }

    /**
     * Both branches set both colour and icon, because a recycled holder still shows the state of
     * the row it held before.
     */
    private void bindCategory(final ChannelCategory category, CategoryViewHolder holder) {
        holder.titleText.setText(category.getTitle());
        if (category.isSelected()) {
            holder.titleText.setTextColor(holder.titleText.getResources().getColor(R.color.dw_primary));
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.titleText.setTextColor(holder.titleText.getResources().getColor(R.color.dw_gray4));
            holder.selectedIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ChannelCategory category = categories.get(position);
        CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
        bindCategory(category, categoryHolder);

        // Only the title text is clickable, not the whole row. A new listener is set on every bind
        // so that it captures this position's category.
        categoryHolder.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every entry is recomputed, so the old selection is cleared without storing its
                // index. Example: list [A(selected), B] and a click on B gives A false, B true.
                for( ChannelCategory item : categories ){
                    item.setSelected(item.equals(category));
                }
                // A full refresh is used because any row's colour or icon may have changed.
                CategoryAdapter.this.notifyDataSetChanged();
                // There is no null check here, so the constructor must be given a listener. It is
                // called after the flags are updated, so it sees the new selection.
                listener.onCategoryClick(category);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView can add the row itself, while the parent's layout
        // params are still applied.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_category_item, parent, false);
        decorator.scaleTree(itemView);
        return new CategoryViewHolder(itemView);
    }
}
