/*
 * Binds a list of GroupListItem rows into list views, showing each group's name, cover image,
 * preview or pending text, latest-post time, pin badge, subscribe state and type badge. getView
 * inflates and scales the row layout only when no view is recycled, caches its child views in a
 * ChannelViewHolder stored as the view's tag, and then rebinds the row's fields from the item at
 * that position. Taps on the subscribe and cancel controls go to the ChannelActionListener passed
 * to the constructor. The adapter keeps the caller's list rather than a copy, so getCount and
 * getView read its current contents.
 */
package com.alrivel.doweing.ui.adapter;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.f.account.group.GroupListItem;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.SelectableListAdapter;

import java.util.ArrayList;

public class ChannelListAdapter extends SelectableListAdapter {
    private Context context;
    /**
     * Kept by reference; every position passed to the adapter methods indexes straight into this
     * list.
     */
    private final ArrayList<GroupListItem> channels;
    private ImageLoaderManager imageLoader;
    private ChannelActionListener listener;
    private ResponsiveScaler scaler;

    public ChannelListAdapter(Context context, ArrayList<GroupListItem> objects, ChannelActionListener listener) {
        imageLoader = ImageLoaderManager.getInstance();
        // A scaler with a 1080 by 1920 reference size, applied to each newly inflated row in
        // getView.
        scaler = new ResponsiveScaler(context, 1080, 1920, 0);
        this.context = context;
        this.channels = objects;
        this.listener = listener;
    }

    @Override
    public boolean isItemSelectable(int position) {
        // Returns true for rows whose isTitle flag is set; isEnabled negates this, so those rows
        // are disabled for clicks and all other rows are enabled.
        return channels.get(position).isTitle;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so a row's id changes when items are inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(int positon, View convertView, ViewGroup parent) {
        ChannelViewHolder holder;
        final GroupListItem item = channels.get(positon);

        // Inflation, scaling and view lookups run only for a fresh view, so each inflated view is
        // scaled once; a recycled view already carries its holder in the tag.
        if (convertView == null) {
            holder = new ChannelViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_channel_list_item, parent, false);
            scaler.scaleTree(convertView);

            holder.nameView = (TextView) convertView.findViewById(R.id.txt_name);
            holder.membersCountView = (TextView) convertView.findViewById(R.id.txt_members_num);
            holder.msgCountView = (FNCropTextView) convertView.findViewById(R.id.txt_msg_count);
            holder.avatarView = (FNCropImageView) convertView.findViewById(R.id.img_avatar);
            holder.alertDisableIcon = (ImageView) convertView.findViewById(R.id.img_alert_disable);
            holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.img_subscribe);
            holder.timeView = (TextView) convertView.findViewById(R.id.txt_channel_time);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item);
            holder.titleView = (TextView) convertView.findViewById(R.id.txt_title);
            holder.cancelView = (TextView) convertView.findViewById(R.id.txt_cancel);

            holder.groupTypeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_group_type);
            holder.groupTypeView = (TextView) convertView.findViewById(R.id.txt_group_type);
            holder.groupTypeBgView = (TextView) convertView.findViewById(R.id.txt_group_type_bg);

            // The crop shapes depend only on the view, not on the item, so they are set once when
            // the holder is built.
            holder.avatarView.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
            holder.msgCountView.cropToCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);

            convertView.setTag(holder);

        } else {
            holder = (ChannelViewHolder) convertView.getTag();
        }

        // Each bind sets visibility for both outcomes of every choice below because a recycled row
        // still shows the state of the item it last displayed.
        holder.itemLayout.setVisibility(View.VISIBLE);

        final Group group = item.group;
        if (group != null) {
            // A role of EXPECTANT marks the member as pending: the members line shows the
            // waiting-for-review text, the subscribe icon is hidden and the cancel control is
            // shown.
            final boolean isPending = group.getRole() == MemberRole2.EXPECTANT;

            holder.nameView.setText(group.getNameOrEmpty());

            Picture image = group.getCoverPhoto();
            // The placeholder avatar covers two cases: the group has no cover photo, or the loader
            // returns false when asked to display it.
            if (image == null || !imageLoader.displayFile(image, holder.avatarView)) {
                holder.avatarView.setImageResource(R.drawable.group_avatar_guest);
            }

            if (group.isPinned()) {
                holder.msgCountView.setVisibility(View.VISIBLE);
            } else {
                holder.msgCountView.setVisibility(View.GONE);
            }

            holder.membersCountView.setText(isPending ? holder.membersCountView.getResources().getString(R.string.status_waiting_for_review) : group.getPreviewText(holder.membersCountView.getContext()));
            holder.membersCountView.setVisibility(item.hideMembers ? View.GONE : View.VISIBLE);
            if (group.getLatestPostId() != null) {
                holder.timeView.setVisibility(View.VISIBLE);
                // getLatestPostId holds the latest post's created time, shown as a relative time.
                holder.timeView.setText(TimeFormatter.formatRelativeTime(context, group.getLatestPostId().longValue()));
            } else {
                holder.timeView.setVisibility(View.GONE);
            }

            //If it is mine, don't display the subscribe button
            holder.subscribeIcon.setVisibility(!item.group.isOwner() && !isPending ? View.VISIBLE : View.GONE);
            holder.cancelView.setVisibility(isPending ? View.VISIBLE : View.GONE);
            // Any role other than EMPTY counts as subscribed, both for this icon and for the flag
            // sent when the icon is tapped.
            holder.subscribeIcon.setImageResource(group.getRole() != MemberRole2.EMPTY ? R.drawable.icon_com_subscribed : R.drawable.icon_com_subscribe);

            //setup type bar
            switch (item.group.getType()) {
                case OPEN:
                    holder.groupTypeLayout.setVisibility(View.VISIBLE);
                    holder.groupTypeView.setTextColor(holder.groupTypeView.getResources().getColor(R.color.dw_primary));
                    holder.groupTypeView.setText(R.string.group_type_public_title);
                    holder.groupTypeBgView.setBackgroundResource(R.drawable.open_closed_group_bg);
                    break;
                case CLOSED:
                    holder.groupTypeLayout.setVisibility(View.VISIBLE);
                    holder.groupTypeView.setTextColor(holder.groupTypeView.getResources().getColor(R.color.dw_primary));
                    holder.groupTypeView.setText(R.string.group_type_closed_title);
                    holder.groupTypeBgView.setBackgroundResource(R.drawable.open_closed_group_bg);
                    break;
                case CHANNEL:
                    holder.groupTypeLayout.setVisibility(View.VISIBLE);
                    holder.groupTypeView.setTextColor(holder.groupTypeView.getResources().getColor(R.color.dw_danger));
                    holder.groupTypeView.setText(R.string.channel_official_title);
                    holder.groupTypeBgView.setBackgroundResource(R.drawable.security_group_bg);
                    break;
                case SECRET:
                    holder.groupTypeLayout.setVisibility(View.VISIBLE);
                    holder.groupTypeView.setTextColor(holder.groupTypeView.getResources().getColor(R.color.dw_danger));
                    holder.groupTypeView.setText(R.string.group_type_private_title);
                    holder.groupTypeBgView.setBackgroundResource(R.drawable.security_group_bg);
                    break;
                default:
                    holder.groupTypeLayout.setVisibility(View.GONE);
                    break;
            }

            // The listeners are set again on every bind so that a recycled row reports the group
            // it now shows. The subscribed flag is read from the role at tap time, and the cast
            // requires the group to be a GroupLocation.
            holder.subscribeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onChannelSubscribe((GroupLocation) group, group.getRole() != MemberRole2.EMPTY);
                    }
                }
            });

            holder.cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onChannelCancel((GroupLocation) group);
                    }
                }
            });

            // no subscribe button for channel 75
            if (group.getId() == 75L) {
                // This runs after the visibility was set above, so it overrides it; INVISIBLE
                // keeps the icon's space in the layout, whereas GONE would remove it.
                holder.subscribeIcon.setVisibility(View.INVISIBLE);
            }

            // The alert-disable icon appears only for groups whose isPublic returns true.
            holder.alertDisableIcon.setVisibility(group.isPublic() ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isItemSelectable(position);
    }

    /**
     * Holds the row's child views so that getView looks them up once per inflated layout instead
     * of on every bind.
     */
    private class ChannelViewHolder {
        private TextView nameView;
        private TextView membersCountView;
        private TextView timeView;
        FNCropTextView msgCountView;
        private FNCropImageView avatarView;
        private ImageView alertDisableIcon;
        private ImageView subscribeIcon;
        private RelativeLayout itemLayout;
        private TextView titleView;
        private TextView cancelView;

        private RelativeLayout groupTypeLayout;
        private TextView groupTypeView;
        private TextView groupTypeBgView;
    }

    /**
     * Receives taps on a row's controls; the adapter calls it only when a non-null listener was
     * given.
     */
    public interface ChannelActionListener {
        void onChannelSubscribe(GroupLocation item, boolean isSubscribed);

        void onChannelCancel(GroupLocation item);
    }
}
