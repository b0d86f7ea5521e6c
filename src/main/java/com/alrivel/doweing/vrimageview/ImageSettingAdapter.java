/*
 * Binds a flat list of ImageSettingItem entries to grid cells. Each entry is either a header shown
 * as a title row, or an option shown with an icon, text and selected state. Cells are recycled
 * through a ViewHolder kept in the view's tag. Headers are reported as disabled, so only option
 * cells accept clicks.
 */
package com.alrivel.doweing.vrimageview;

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

public class ImageSettingAdapter extends SelectableListAdapter
{
    private Context context;
    private ArrayList<ImageSettingItem> items;
    /**
     * Built with fixed reference arguments and applied once to each newly inflated cell, so
     * recycled cells are not scaled a second time.
     */
    private ResponsiveScaler layoutHelper;

    public ImageSettingAdapter(Context context, ArrayList<ImageSettingItem> items)
    {
        layoutHelper = new ResponsiveScaler(context, 1080, 1920, 0);

        this.context = context;
        this.items = items;
    }

    /**
     * Returns true for header entries. isEnabled negates it, so a header position is disabled and
     * an option position is enabled.
     */
    @Override
    public boolean isItemSelectable(int position)
    {
        ImageSettingItem item = items.get(position);
        return item.isHeader;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder vh = null;
        View v = convertView;
        // Inflation, scaling and view lookup happen only when there is no recycled view; otherwise
        // the holder stored in the tag supplies the same child views.
        if (v == null)
        {
            vh = new ViewHolder();
            v = LayoutInflater.from(context).inflate(R.layout.adapter_settinggriditem, null);
            layoutHelper.scaleTree(v);
            vh.titleLayout = (LinearLayout) v.findViewById(R.id.ll_title);
            vh.itemLayout = (RelativeLayout) v.findViewById(R.id.rl_item);
            vh.titleText = (TextView) v.findViewById(R.id.txt_title);
            vh.itemText = (TextView) v.findViewById(R.id.txt_item);
            vh.itemImage = (ImageView) v.findViewById(R.id.img_item);

            v.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) v.getTag();
        }

        // Each branch sets the visibility of both layouts, because a recycled cell may have shown
        // the other kind of entry before.
        ImageSettingItem item = items.get(position);
        if (item.isHeader)
        {
            vh.itemLayout.setVisibility(View.GONE);
            vh.titleText.setText(item.title);
            vh.titleLayout.setVisibility(View.VISIBLE);

        }
        else
        {
            vh.titleLayout.setVisibility(View.GONE);
            // A zero icon or null text leaves in place whatever the recycled cell last showed.
            if (item.iconRes != 0)
                vh.itemImage.setImageResource(item.iconRes);
            if (item.text != null)
                vh.itemText.setText(item.text);
            // Highlighted only when the item is both selectable and selected; header entries never
            // reach this line.
            vh.itemLayout.setSelected((item.isSelectable && item.selected) ? true : false);
            vh.itemLayout.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Is this element enabled?
     *
     * @see android.widget.ListAdapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {
        // Headers therefore ignore clicks, and ImageSettingLayout also rejects them by checking
        // isSelectable.
        return !isItemSelectable(position);
    }

    /**
     * Caches the child views so findViewById runs once per inflated cell.
     */
    private class ViewHolder {
        public RelativeLayout itemLayout;
        public LinearLayout titleLayout;
        public TextView itemText;
        public TextView titleText;
        public ImageView itemImage;
    }
}
