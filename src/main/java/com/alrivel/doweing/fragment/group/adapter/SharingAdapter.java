/*
 * Lists share targets in a RecyclerView as avatar-and-title tiles, with a check mark on selected
 * tiles. A tile whose state is TYPE_ENABLE or TYPE_DISABLE shows the multiple-groups title and a
 * state-specific icon. Other tiles with a group show its cover photo and name. Tapping a TYPE_NONE
 * tile toggles its selected flag and check mark in place, without rebinding. Every tap, toggled or
 * not, is then passed to the optional listener with the bound position.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class SharingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * Replaced by setItems. Tap handlers change the selected flag of these objects directly.
     */
    private ArrayList<SharingMemberItem> items;

    private ResponsiveScaler decorator;

    private OnSharingItemClickListener listener;

    /**
     * A shared loader instance used to put group cover photos into avatar views.
     */
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    public static interface OnSharingItemClickListener {
        void onSharingItemClick(int position, SharingMemberItem item);
    }

    public SharingAdapter(Context context, ArrayList<SharingMemberItem> items, ResponsiveScaler decorator, OnSharingItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.decorator = decorator;
        this.listener = listener;
    }

    private class SharingViewHolder extends RecyclerView.ViewHolder {
        FNCropImageView avatar;
        ImageView selected;
        TextView title;

        SharingViewHolder(View itemView) {
            super(itemView);
            avatar = (FNCropImageView) itemView.findViewById(R.id.img_avatar);
            title = (TextView) itemView.findViewById(R.id.txt_title);
            selected = (ImageView) itemView.findViewById(R.id.img_selected);
            // Each holder sets up the circle crop once, when it is created.
            avatar.setCircleCrop(0.500000F, 0.500000F, 0.500000F, Path.Direction.CW);
        }
    }

    /**
     * Swaps the list and rebinds every tile, so check marks follow the new items' flags.
     */
    public void setItems(ArrayList<SharingMemberItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final SharingMemberItem item = items.get(position);
        final SharingViewHolder sharingHolder = (SharingViewHolder) holder;
        // The two multiple-groups states share one title and differ only in their icon.
        if (item.state.equals(SharingMemberItem.SelectState.TYPE_ENABLE)) {
            sharingHolder.title.setText(sharingHolder.title.getResources().getString(R.string.title_multiple_groups));
            sharingHolder.avatar.setImageResource(R.drawable.btn_actionsheet_multiple_group_choose_normal);
        } else if (item.state.equals(SharingMemberItem.SelectState.TYPE_DISABLE)) {
            sharingHolder.title.setText(sharingHolder.title.getResources().getString(R.string.title_multiple_groups));
            sharingHolder.avatar.setImageResource(R.drawable.btn_actionsheet_multiple_group_choose_disable);
        } else if (item.member != null) {
            final Group group = item.member;
            Picture picture = group.getCoverPhoto();
            // With no cover photo, or when displayFile returns false, the guest avatar replaces
            // any image left from a reused tile.
            boolean attached = picture != null && imageLoader.displayFile(picture, sharingHolder.avatar);
            if (!attached) {
                sharingHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
            }
            sharingHolder.title.setText(group.getNameOrEmpty());
        }
        // Set on every bind so that a reused holder shows this item's own selection.
        sharingHolder.selected.setVisibility(item.selected ? View.VISIBLE : View.GONE);

        sharingHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only TYPE_NONE tiles toggle. The icon is set from the old flag before the flag
                // is flipped. Example: selected false shows the check and then stores true.
                if (item.state.equals(SharingMemberItem.SelectState.TYPE_NONE)) {
                    sharingHolder.selected.setVisibility(item.selected ? View.GONE : View.VISIBLE);
                    item.selected = !item.selected;
                }
                // Called after any toggle, so the listener reads the updated flag.
                if (listener != null) {
                    listener.onSharingItemClick(position, item);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the adapter's context rather than the parent's, and attachToRoot is false.
        final View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_group_sharing_item, parent, false);
        decorator.scaleTree(itemView);
        return new SharingViewHolder(itemView);
    }

}
