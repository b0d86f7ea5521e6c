/*
 * Lists groups for sharing, with each row showing a round avatar, the group's name and
 * description, and a select icon that toggles on tap. Selection lives in each SharingMemberItem's
 * selected flag, which the icon click flips. The adapter then redraws only that icon and tells the
 * optional SharingSelectListener. getItems hands back the same list, so a caller can read the
 * flags. Rows are inflated once, scaled by a ResponsiveScaler the adapter builds itself, and
 * cached in a holder through the view tag.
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

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.SelectableListAdapter;

import java.util.ArrayList;

public class SharingMemberAdapter extends SelectableListAdapter {

    private Context context;
    private ResponsiveScaler scaler;
    private ImageLoaderManager imageHelper = ImageLoaderManager.getInstance();
    private final ArrayList<SharingMemberItem> items;

    private SharingSelectListener actionListener;

    public SharingMemberAdapter(Context context, ArrayList<SharingMemberItem> items, SharingSelectListener listener) {
        // The scaler is created here from fixed arguments rather than passed in by the caller.
        this.scaler = new ResponsiveScaler(context, 1080, 1920, 0);
        this.context = context;
        this.items = items;
        this.actionListener = listener;
    }

    /**
     * Returns the live list, not a copy, so the selected flags read from it reflect every toggle.
     */
    public ArrayList<SharingMemberItem> getItems() {
        return items;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return false;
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SharingViewHolder holder;
        final SharingMemberItem item = items.get(position);
        if (convertView == null) {
            holder = new SharingViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_group_sharing_list_item, parent, false);
            scaler.scaleTree(convertView);

            holder.title = (TextView) convertView.findViewById(R.id.txt_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.txt_subtitle);
            holder.avatar = (FNCropImageView) convertView.findViewById(R.id.img_avatar);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.img_select);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_item);

            holder.avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);

            convertView.setTag(holder);
        } else {
            holder = (SharingViewHolder) convertView.getTag();
        }

        // The container is always made visible, even for entries without a member.
        holder.container.setVisibility(View.VISIBLE);

        Group member = item.member;
        // Only entries with a member get their avatar, texts and select icon set; entries built
        // from a SelectState alone leave those views as the reused row had them.
        if (member != null) {
            Picture photo = member.getCoverPhoto();
            // Falls back to the guest image when there is no cover photo or displayFile returns
            // false.
            if (photo == null || !imageHelper.displayFile(photo, holder.avatar)) {
                holder.avatar.setImageResource(R.drawable.group_avatar_guest);
            }

            holder.title.setText(member.getNameOrEmpty());

            holder.subtitle.setText(member.getDescription());

            // The icon shows the stored flag, so a reused row shows this item's selection rather
            // than the previous item's.
            holder.selectIcon.setImageResource(item.selected ? R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
            holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle changes the shared item directly and redraws only this icon; no
                    // row other than this one shows the flag, so no full refresh is made.
                    item.selected = !item.selected;
                    holder.selectIcon.setImageResource(item.selected ? R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                    // A null listener is allowed; the flag still flips and the icon still changes.
                    if (actionListener != null) {
                        actionListener.onItemSelected(item);
                    }
                }
            });
        }

        return convertView;
    }


    private class SharingViewHolder {
        private TextView title;
        private TextView subtitle;
        private FNCropImageView avatar;
        private ImageView selectIcon;
        private RelativeLayout container;
    }


    public interface SharingSelectListener {

        void onItemSelected(SharingMemberItem item);
    }
}
