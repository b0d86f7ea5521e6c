/*
 * Backs a list of filter rows from a caller-owned list of FilterItem, where each entry is drawn
 * either as a section header showing its title or as an option row showing a subtitle and an icon.
 * Rows are inflated once, scaled by the shared ResponsiveScaler and cached with a view holder in
 * the view tag, so later calls reuse them. Tapping an option's icon flips that item's expanded
 * flag and swaps the icon between its enabled and disabled image. Because the flag lives in the
 * FilterItem, it survives row reuse. Header rows are reported as disabled.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.SelectableListAdapter;

import java.util.ArrayList;

public class FilterAdapter extends SelectableListAdapter {

    private Context context;
    private ResponsiveScaler scaler;
    private ArrayList<FilterItem> filters;

    public FilterAdapter(Context context, ArrayList<FilterItem> filters, ResponsiveScaler scaler) {
        super();
        this.context = context;
        this.filters = filters;
        this.scaler = scaler;
    }

    /**
     * Returns true for header entries; isEnabled below negates this, so headers are not clickable
     * list entries while option rows are.
     */
    @Override
    public boolean isItemSelectable(int position) {
        return filters.get(position).header;
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public FilterItem getItem(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterViewHolder holder;
        // A null convertView means there is no row to reuse, so this inflates one, scales it once
        // and caches its child views in a holder so that reused rows skip findViewById.
        if (convertView == null) {
            holder = new FilterViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_group_filter_item, parent, false);
            scaler.scaleTree(convertView);

            holder.header = (LinearLayout) convertView.findViewById(R.id.ll_title);
            holder.item = (RelativeLayout)convertView.findViewById(R.id.rl_item);
            holder.title = (TextView) convertView.findViewById(R.id.txt_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.txt_item);
            holder.icon = (ImageView) convertView.findViewById(R.id.img_item);
            convertView.setTag(holder);
        } else {
            holder = (FilterViewHolder) convertView.getTag();
        }

        final FilterItem item = getItem(position);
        //set title
        if (item.header) {
            // Both branches set the visibility of both the header block and the item block,
            // because a reused view may come from the other kind of row.
            holder.item.setVisibility(View.GONE);
            holder.title.setText(item.title);
            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
            // The icon follows the stored expanded flag, so a reused row shows the state of the
            // item now at this position.
            holder.icon.setImageResource(item.isExpanded()?item.enabledIcon:item.disabledIcon);
            holder.subtitle.setText(item.subtitle);

            // A new listener is set on each bind so a reused row's icon acts on the current item;
            // the click changes only this row's image and does not notify the adapter.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.setExpanded(!item.isExpanded());

                    holder.icon.setImageResource(item.isExpanded()?item.enabledIcon:item.disabledIcon);
                }
            });

            holder.item.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isItemSelectable(position);
    }

    /**
     * Caches the child views of one inflated row; header and title serve header rows, while item,
     * subtitle and icon serve option rows.
     */
    private class FilterViewHolder {
        LinearLayout header;
        RelativeLayout item;
        TextView title;
        TextView subtitle;
        ImageView icon;

    }
}
