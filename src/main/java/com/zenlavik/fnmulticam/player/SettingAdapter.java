/*
 * Adapts a list of SettingItem rows to the settings grid, drawing header rows as a title strip and
 * other rows as an icon with a label whose selected state mirrors the item. Rows are inflated
 * once, passed through ViewScaler.scaleViewTree and reused through a tagged ViewHolder. Headers
 * are reported as disabled so the list does not treat them as clickable.
 */
package com.zenlavik.fnmulticam.player;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.net.ViewScaler;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.widget.BaseListAdapter;

import java.util.ArrayList;

public class SettingAdapter extends BaseListAdapter {
    private ViewScaler imageLoader;
    private ArrayList<SettingItem> items;
    private Activity activity;

    public SettingAdapter(Activity activity, ArrayList<SettingItem> items) {
        this.imageLoader = new ViewScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        // Keeps the caller's list itself rather than a copy, so changes the caller makes show up
        // on the next getView.
        this.items = items;
    }

    @Override
    public boolean isHeader(int position) {
        return items.get(position).header;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View _convertView;

        // A new row is inflated and scaled once, and its child views are looked up and cached in
        // its tag; a recycled row just reads that holder back and skips findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            _convertView = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_settinggriditem, null);

            this.imageLoader.scaleViewTree(_convertView);
            holder.titleLayout = (LinearLayout) _convertView.findViewById(IdRes.ll_title);
            holder.itemLayout = (RelativeLayout) _convertView.findViewById(IdRes.rl_item);
            holder.titleView = (TextView) _convertView.findViewById(IdRes.txt_title);
            holder.itemView = (TextView) _convertView.findViewById(IdRes.txt_item);
            holder.iconView = (ImageView) _convertView.findViewById(IdRes.img_item);

            _convertView.setTag(holder);
        } else {
            _convertView = convertView;
            holder = (ViewHolder) _convertView.getTag();
        }

        SettingItem item = items.get(position);

        // Both branches set the visibility of both layouts, because a recycled row may last have
        // shown the other kind.
        if (item.header) {
            holder.itemLayout.setVisibility(View.GONE);
            holder.titleView.setText(item.title);
            holder.titleLayout.setVisibility(View.VISIBLE);

        } else {
            holder.titleLayout.setVisibility(View.GONE);

            if (item.iconRes != 0) {
                holder.iconView.setImageResource(item.iconRes);
            }

            if (item.label != null) {
                holder.itemView.setText(item.label);
            }

            // Only selectable items can show as selected, so the flag is ignored for any other
            // row.
            holder.itemLayout.setSelected(item.selectable && item.selected);
            holder.itemLayout.setVisibility(View.VISIBLE);
        }

        return _convertView;
    }

    private class ViewHolder {
        public LinearLayout titleLayout;
        public RelativeLayout itemLayout;
        public TextView titleView;
        public TextView itemView;
        public ImageView iconView;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }
}
