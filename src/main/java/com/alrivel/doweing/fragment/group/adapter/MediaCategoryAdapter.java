/*
 * Shows one RecyclerView row per media category, with a label and icon drawn in a pressed or plain
 * style. The adapter keeps no selection of its own: bindCategory asks
 * MediaCategoryListener.isSelected on every bind. A tap calls onCategoryClick and then
 * notifyDataSetChanged, so every row is rebound and asks the listener again. The listener must
 * therefore be non-null and must update its selection inside onCategoryClick for the new style to
 * appear. Rows are inflated and scaled once in onCreateViewHolder.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class MediaCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<MediaCategory> categories;
    private ResponsiveScaler scaler;
    private MediaCategoryListener listener;

    public MediaCategoryAdapter(ArrayList<MediaCategory> categories, ResponsiveScaler scaler, MediaCategoryListener listener) {
        this.categories = categories;
        this.scaler = scaler;
        this.listener = listener;
    }

    /**
     * Clears the label and icon first, so a reused holder never keeps the previous category's
     * content when the type matches no case below. It then picks style and resources from the
     * listener's answer. For example, a selected TYPE_PHOTO gets the pressed background, white
     * text and the selected photo icon, while an unselected one gets the plain background, gray
     * text and the plain icon.
     */
    private void bindCategory(MediaCategory item, MediaCategoryViewHolder holder) {
        // image and title
        holder.name.setText("");
        holder.icon.setImageDrawable(null);
        if (listener.isSelected(item)) {
            // set text with background and text color
            holder.media.setBackgroundResource(R.drawable.shadow_shape_pressed_bg);
            holder.name.setTextColor(holder.name.getResources().getColor(R.color.dw_white));

            // TYPE_PROMOTE has no case, so such a row shows no label or icon.
            switch (item.type) {
                case TYPE_PHOTO:
                    holder.name.setText(R.string.group_filter_show_photo);
                    holder.icon.setImageResource(R.drawable.icon_my_favorite_listbar_photo_selected);
                    break;
                case TYPE_PIN:
                    holder.name.setText(R.string.title_chat_tool_box_pin);
                    holder.icon.setImageResource(R.drawable.icon_my_favorite_listbar_pin_selected);
                    break;
                case TYPE_POST:
                    holder.name.setText(R.string.point_post_title);
                    holder.icon.setImageResource(R.drawable.icon_my_favorite_listbar_post_selected);
                    break;
                case TYPE_DRAWING:
                    holder.name.setText(R.string.group_filter_show_drawing);
                    holder.icon.setImageResource(R.drawable.icon_my_favorite_listbar_drawlines_selected);
                    break;
                case TYPE_ROUTE:
                    holder.name.setText(R.string.point_route_title);
                    holder.icon.setImageResource(R.drawable.icon_my_favorite_listbar_routes_selected);
                    break;
            }
        } else {
            // set image and text color
            holder.media.setBackgroundResource(R.drawable.shadow_shape_bg);
            holder.name.setTextColor(holder.name.getResources().getColor(R.color.dw_gray3));

            // Mirrors the selected switch with the unselected icons, so any new type needs a case
            // in both switches.
            switch (item.type) {
                case TYPE_PHOTO:
                    holder.name.setText(R.string.group_filter_show_photo);
                    holder.icon.setImageResource(R.drawable.icon_my_favorite_listbar_photo);
                    break;
                case TYPE_PIN:
                    holder.name.setText(R.string.title_chat_tool_box_pin);
                    holder.icon.setImageResource(R.drawable.icon_my_favorite_listbar_pin);
                    break;
                case TYPE_POST:
                    holder.name.setText(R.string.point_post_title);
                    holder.icon.setImageResource(R.drawable.icon_my_favorite_listbar_post);
                    break;
                case TYPE_DRAWING:
                    holder.name.setText(R.string.group_filter_show_drawing);
                    holder.icon.setImageResource(R.drawable.icon_my_favorite_listbar_drawlines);
                    break;
                case TYPE_ROUTE:
                    holder.name.setText(R.string.point_route_title);
                    holder.icon.setImageResource(R.drawable.icon_my_favorite_listbar_routes);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The click listener below is replaced on each bind and captures this position's category,
        // so a recycled holder always reports the category it currently shows.
        final MediaCategory item = categories.get(position);
        MediaCategoryViewHolder viewHolder = (MediaCategoryViewHolder) holder;
        bindCategory(item, viewHolder);

        viewHolder.media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCategoryClick(item);
                // Rebinds every row rather than just this one, because the listener decides
                // isSelected for every category, so one click may change the style of any row.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflation uses the parent's context and the new row is scaled once here; binding later
        // changes only its content.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_category_item, parent, false);
        scaler.scaleTree(convertView);
        return new MediaCategoryViewHolder(convertView);
    }

    private class MediaCategoryViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageView icon;
        RelativeLayout media;

        MediaCategoryViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.txt_name);
            icon = (ImageView) itemView.findViewById(R.id.img_icon);
            media = (RelativeLayout) itemView.findViewById(R.id.rl_media);
        }
    }

    /**
     * Owns the selection: isSelected is queried for each row at bind time, and onCategoryClick is
     * called before the full refresh.
     */
    public interface MediaCategoryListener {

        void onCategoryClick(MediaCategory category);

        boolean isSelected(MediaCategory category);
    }
}
