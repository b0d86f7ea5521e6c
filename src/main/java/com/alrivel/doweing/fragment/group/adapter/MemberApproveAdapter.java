/*
 * RecyclerView adapter for a list of people awaiting approval plus label rows, built from
 * ApproveItem entries. getItemViewType returns the item type's ordinal and onCreateViewHolder maps
 * it back through ItemType.values(), inflating and scaling one layout per type. onBindViewHolder
 * fills member rows (avatar, name, region, gender icon) and wires their more, accept and hide
 * buttons, and wires label rows' arrow and container, all to the ApproveListener. The list is held
 * by reference; setItems replaces it and redraws every row.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class MemberApproveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row callbacks; member actions receive the position and item captured at bind time, while the
     * label callback takes no arguments because a label row carries no data.
     */
    public interface ApproveListener {
        void onAccept(int position, ApproveItem item);

        void onHide(int position, ApproveItem item);

        void onLabelClick();

        void onMore(int position, ApproveItem item);
    }

    private ResponsiveScaler styler;
    private Context context;
    private ArrayList<ApproveItem> items;
    /**
     * Shared singleton that loads avatars; its displayFile result decides whether the guest image
     * is shown instead.
     */
    private ImageLoaderManager avatarLoader = ImageLoaderManager.getInstance();
    private ApproveListener listener;

    public MemberApproveAdapter(Context context, ArrayList<ApproveItem> items,
                                ResponsiveScaler styler, ApproveListener listener) {
        this.context = context;
        this.items = items;
        this.styler = styler;
        this.listener = listener;
    }

    public void setItems(ArrayList<ApproveItem> items) {
        this.items = items;
        // Redraws every row instead of reporting individual changes, so no per-item change
        // animations run.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With ItemType declared as TYPE_MEMBER, TYPE_LABEL this yields 0 for members and 1 for
        // labels; reordering the enum changes the numbers but keeps this and onCreateViewHolder
        // consistent.
        return items.get(position).type.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ApproveItem item = items.get(position);

        switch (item.type) {
            case TYPE_MEMBER:
                ApproveMemberViewHolder mHolder = (ApproveMemberViewHolder) holder;
                // The guest avatar is used when the item has no picture or displayFile returns
                // false; the null check short-circuits, so displayFile is never called with a null
                // key.
                if (item.avatarKey == null ||
                        !avatarLoader.displayFile(item.avatarKey, mHolder.avatar)) {
                    mHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                }
                mHolder.title.setText(item.name);
                mHolder.region.setText(item.region);
                if (item.gender != null) {
                    // Only the exact string "M" picks the male icon; any other non-null value,
                    // such as "F" or "m", shows the female icon.
                    int icon = item.gender.equals("M") ?
                            R.drawable.icon_gender_male : R.drawable.icon_gender_female;
                    mHolder.gender.setImageResource(icon);
                }
                // Handlers are set again on each bind so a recycled holder reports the current
                // row; position and item are the values captured at this bind.
                mHolder.more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onMore(position, item);
                    }
                });
                mHolder.accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onAccept(position, item);
                    }
                });
                mHolder.hide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onHide(position, item);
                    }
                });
                break;
            case TYPE_LABEL:
                ApproveLabelViewHolder lHolder = (ApproveLabelViewHolder) holder;
                // Arrow and container both report the same label click, so a tap anywhere on the
                // label row has one effect.
                lHolder.arrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onLabelClick();
                    }
                });
                lHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onLabelClick();
                    }
                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inverse of getItemViewType; a viewType outside the enum range would throw
        // ArrayIndexOutOfBoundsException.
        ApproveItem.ItemType type = ApproveItem.ItemType.values()[viewType];
        View itemView;

        switch (type) {
            case TYPE_MEMBER:
                itemView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_group_member_approve_list_item, parent, false);
                // Scaling runs once per inflated view, before the holder looks up its child views.
                styler.scaleTree(itemView);
                return new ApproveMemberViewHolder(itemView);
            case TYPE_LABEL:
                itemView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_group_member_approve_list_label_item, parent, false);
                styler.scaleTree(itemView);
                return new ApproveLabelViewHolder(itemView);
        }
        return null;
    }

    private class ApproveLabelViewHolder extends RecyclerView.ViewHolder {
        ImageView arrow;
        RelativeLayout container;

        ApproveLabelViewHolder(View itemView) {
            super(itemView);
            TextView title = itemView.findViewById(R.id.txt_contact_title);
            arrow = itemView.findViewById(R.id.img_next);
            container = itemView.findViewById(R.id.rl_title);
        }
    }

    private class ApproveMemberViewHolder extends RecyclerView.ViewHolder {
        FNCropImageView avatar;
        TextView title;
        TextView region;
        ImageView gender;
        ImageView more;
        TextView accept;
        TextView hide;

        ApproveMemberViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.img_avater);
            gender = itemView.findViewById(R.id.img_gender);
            more = itemView.findViewById(R.id.img_more);
            title = itemView.findViewById(R.id.txt_contact_title);
            region = itemView.findViewById(R.id.txt_region);
            accept = itemView.findViewById(R.id.txt_accept);
            hide = itemView.findViewById(R.id.txt_hide);
            // Centered circle crop set once when the holder is created; later binds only change
            // the image.
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }
}
