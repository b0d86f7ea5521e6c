/*
 * Turns a list of SettingItem rows into views for a MultiColumnListView, drawing each row either
 * as a section header or as an icon-and-label choice. A layout is inflated only when no recycled
 * view is supplied; it is then passed once through a ViewScaler, and its child views are cached in
 * a ViewHolder stored as the view's tag. Header rows are reported disabled, so only choice rows
 * respond to clicks.
 */
package com.zenlavik.fnmulticam.vrimageview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.widget.BaseListAdapter;
import app.device.net.ViewScaler;

import java.util.ArrayList;

public class SettingGridAdapter extends BaseListAdapter{
    private Activity activity;
    /**
     * Holds the caller's list object itself, not a copy; count, items and rows all read from it.
     */
    private ArrayList<SettingItem> items;
    private ViewScaler helper;

    private class ViewHolder {
        public RelativeLayout itemLayout;
        public LinearLayout titleLayout;
        public TextView itemText;
        public TextView titleText;
        public ImageView itemImage;
    }

    public SettingGridAdapter(Activity activity, ArrayList<SettingItem> items) {
        this.helper = new ViewScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position doubles as its id.
        return position;
    }

    @Override
    public boolean isHeader(int position) {
        return this.items.get(position).isTitle;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be selected or clicked in the grid.
        if (isHeader(position)) {
            return false;
        }
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(this.activity).inflate(LayoutRes.mc_adapter_settinggriditem, null);
            // Scaling happens only on first inflation; recycled views keep their scaled sizes.
            this.helper.scaleViewTree(view);
            viewHolder.titleLayout = (LinearLayout) view.findViewById(IdRes.ll_title);
            viewHolder.itemLayout = (RelativeLayout) view.findViewById(IdRes.rl_item);
            viewHolder.titleText = (TextView) view.findViewById(IdRes.txt_title);
            viewHolder.itemText = (TextView) view.findViewById(IdRes.txt_item);
            viewHolder.itemImage = (ImageView) view.findViewById(IdRes.img_item);
            view.setTag(viewHolder);
        } else {
            // Reuses the holder stored on the tag when the view was first inflated.
            viewHolder = (ViewHolder) view.getTag();
        }
        SettingItem item = this.items.get(position);

        // Both branches set the visibility of both sections, because a recycled view may last have
        // shown the other kind of row.
        if (item.isTitle) {
            viewHolder.itemLayout.setVisibility(View.GONE);
            viewHolder.titleText.setText(item.titleText);
            viewHolder.titleLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.titleLayout.setVisibility(View.GONE);
            // An iconRes of 0 or a null label leaves the existing image or text as it is.
            if (item.iconRes != 0) {
                viewHolder.itemImage.setImageResource(item.iconRes);
            }
            if (item.label != null) {
                viewHolder.itemText.setText(item.label);
            }
            // The selected look appears only on rows that are both clickable and marked selected.
            viewHolder.itemLayout.setSelected(item.clickable && item.selected);
            viewHolder.itemLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
