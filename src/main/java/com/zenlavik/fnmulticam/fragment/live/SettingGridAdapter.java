/*
 * Binds a list of SettingItem entries to rows of one shared layout, where each entry shows either
 * as a header row or as an item row with an icon, text and selection state. getView inflates and
 * scales a row only when no recycled view is offered. It caches the row's child views in a
 * ViewHolder stored as the view's tag, then switches the header and item parts on or off for the
 * entry at that position. Header positions are reported as disabled.
 */
package com.zenlavik.fnmulticam.fragment.live;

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

public class SettingGridAdapter extends BaseListAdapter {

    private Activity activity;
    private ArrayList<SettingItem> items;
    private ViewScaler resolutionScaler;

    public SettingGridAdapter(Activity activity, ArrayList<SettingItem> items) {
        this.resolutionScaler = new ViewScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public boolean isHeader(int position) {
        // Throws if position is outside the list, so callers must pass positions below getCount().
        return this.items.get(position).isHeader;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg) {
        return items.get(arg);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list is reordered or changed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;


        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_settinggriditem,null);
            // Scaling runs only on a freshly inflated row and before the child lookups, so a
            // recycled view is never scaled a second time.
            resolutionScaler.scaleViewTree(view);
            holder.titleRow = (LinearLayout) view.findViewById(IdRes.ll_title);
            holder.itemRow = (RelativeLayout) view.findViewById(IdRes.rl_item);
            holder.titleText = (TextView) view.findViewById(IdRes.txt_title);
            holder.itemText = (TextView) view.findViewById(IdRes.txt_item);
            holder.itemIcon = (ImageView) view.findViewById(IdRes.img_item);

            view.setTag(holder);
        }  else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        SettingItem item = items.get(position);

        // Every row holds both parts, and the unused one is set to GONE because a recycled view
        // may come from the other kind of entry.
        if(item.isHeader){
            holder.itemRow.setVisibility(View.GONE);
            holder.titleText.setText(item.headerText);
            holder.titleRow.setVisibility(View.VISIBLE);
        }else{
            holder.titleRow.setVisibility(View.GONE);

            // An iconRes of 0 or a null title leaves that view untouched, so a recycled row keeps
            // showing what it held before.
            if (item.iconRes != 0) {
                holder.itemIcon.setImageResource(item.iconRes);
            }
            if (item.title != null) {
                holder.itemText.setText(item.title);
            }

            // Only entries built as selectable can appear selected, so an action entry stays
            // unselected even if its selected flag is true.
            holder.itemRow.setSelected(item.selectable && item.selected);
            holder.itemRow.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Header positions are disabled, so the list does not treat them as clickable items.
     */
    @Override
    public boolean isEnabled(int position) {return !isHeader(position);}

    private class ViewHolder{
        public LinearLayout titleRow;
        public RelativeLayout itemRow;
        public TextView titleText;
        public TextView itemText;
        public ImageView itemIcon;
    }
}
