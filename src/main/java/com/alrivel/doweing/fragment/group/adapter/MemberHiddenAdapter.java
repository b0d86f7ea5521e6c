/*
 * RecyclerView adapter listing hidden members from ApproveItem entries, with one unhide action per
 * member row. It maps view types through the item type's ordinal like MemberApproveAdapter and
 * inflates the same label layout, but collapses each label row by setting its container to GONE.
 * Member rows show an avatar with a guest fallback and the name, and report unhide taps to the
 * HiddenListener.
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

public class MemberHiddenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Single callback; with a null listener the unhide button does nothing.
     */
    public interface HiddenListener {
        void onUnhide(int position, ApproveItem item);
    }

    private ResponsiveScaler styler;
    private Context context;
    private ArrayList<ApproveItem> items;
    private ImageLoaderManager avatarLoader = ImageLoaderManager.getInstance();
    private HiddenListener listener;

    public MemberHiddenAdapter(Context context, ArrayList<ApproveItem> items,
                               ResponsiveScaler styler, HiddenListener listener) {
        this.context = context;
        this.items = items;
        this.styler = styler;
        this.listener = listener;
    }

    /**
     * Replaces the list reference and redraws every row; the list is not copied, so outside
     * changes to it appear after the next notify.
     */
    public void setItems(ArrayList<ApproveItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ApproveItem item = items.get(position);

        switch (item.type) {
            case TYPE_MEMBER:
                HiddenMemberViewHolder mHolder = (HiddenMemberViewHolder) holder;
                // The guest avatar is used when there is no picture or the loader returns false.
                if (item.avatarKey == null ||
                        !avatarLoader.displayFile(item.avatarKey, mHolder.avatar)) {
                    mHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                }
                mHolder.title.setText(item.name);
                mHolder.unhide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onUnhide(position, item);
                    }
                });
                break;
            case TYPE_LABEL:
                ((HiddenLabelViewHolder) holder).container.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps the ordinal from getItemViewType back to ItemType; both constants are handled, so
        // the trailing null is reached only for a type added to the enum later.
        ApproveItem.ItemType type = ApproveItem.ItemType.values()[viewType];
        View itemView;

        switch (type) {
            case TYPE_MEMBER:
                itemView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_group_member_hidden_list_item, parent, false);
                styler.scaleTree(itemView);
                return new HiddenMemberViewHolder(itemView);
            case TYPE_LABEL:
                itemView = LayoutInflater.from(context)
                        .inflate(R.layout.adapter_group_member_approve_list_label_item, parent, false);
                styler.scaleTree(itemView);
                return new HiddenLabelViewHolder(itemView);
        }
        return null;
    }

    private class HiddenLabelViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;

        HiddenLabelViewHolder(View itemView) {
            super(itemView);
            TextView title = itemView.findViewById(R.id.txt_contact_title);
            ImageView arrow = itemView.findViewById(R.id.img_next);
            container = itemView.findViewById(R.id.rl_title);
        }
    }

    private class HiddenMemberViewHolder extends RecyclerView.ViewHolder {
        FNCropImageView avatar;
        TextView title;
        TextView unhide;

        HiddenMemberViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.img_avater);
            title = itemView.findViewById(R.id.txt_contact_title);
            unhide = itemView.findViewById(R.id.txt_unhide);
            // Centered circle crop set once per holder; binds only swap the image.
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }
}
