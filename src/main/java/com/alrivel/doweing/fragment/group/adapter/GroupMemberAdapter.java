/*
 * A list adapter that turns GroupListItem rows into views. Header rows show only a title strip.
 * Member rows show an avatar, name, optional distance, a role badge and a "more" button. Views are
 * reused through a holder kept in each view's tag, so every bind path sets the visibilities it
 * relies on. Whether the "more" button is shown depends on the viewer's role in the group given to
 * setGroup. Its clicks are passed, with the position and member, to the listener set through
 * setListener.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.SelectableListAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class GroupMemberAdapter extends SelectableListAdapter {

    private Context context;

    private ArrayList<GroupListItem> items;

    private ResponsiveScaler decorator;

    private OnMemberMoreClickListener listener;

    /**
     * A shared loader instance used to put member pictures into avatar views.
     */
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    /**
     * Supplies the viewer's role for bindPermission. It stays null until setGroup is called.
     */
    private GroupLocation group;

    public static interface OnMemberMoreClickListener {
        void onMemberMoreClick(GroupMemberAdapter sender, View view, int position, UserLocation model);
    }

    public GroupMemberAdapter(Context context, ArrayList<GroupListItem> items, ResponsiveScaler decorator) {
        this.context = context;
        this.items = items;
        this.decorator = decorator;
    }

    public void setListener(OnMemberMoreClickListener listener) {
        this.listener = listener;
    }

    public void onGroupChanged(UserItem me) {
    }

    private class GroupMemberViewHolder {
        LinearLayout titleLayout;
        LinearLayout contentLayout;
        TextView titleText;
        TextView nameText;
        TextView distanceText;
        TextView roleText;
        FNCropImageView avatarView;
        ImageView moreButton;
        ImageView roleIcon;
    }

    public void setGroup(GroupLocation group) {
        this.group = group;
    }

    /**
     * Headers report selectable through isItemSelectable, so this makes them disabled, while
     * member rows stay enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        return !isItemSelectable(position);
    }

    @Override
    public boolean isItemSelectable(int position) {
        // True only for header rows.
        return items.get(position).header;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public GroupListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GroupMemberViewHolder holder = null;
        // On first use the row is inflated and its child views are looked up once. Later binds
        // read the cached holder back from the tag.
        if (convertView == null) {
            holder = new GroupMemberViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_group_member_list_item, null);
            decorator.scaleTree(convertView);

            holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.ll_title);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.ll_view);
            holder.titleText = (TextView) convertView.findViewById(R.id.txt_title);
            holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
            holder.distanceText = (TextView) convertView
                    .findViewById(R.id.txt_distance);
            holder.avatarView = (FNCropImageView) convertView.findViewById(R.id.img_avater);
            holder.moreButton = (ImageView) convertView
                    .findViewById(R.id.img_group_member_more);
            holder.roleIcon = (ImageView) convertView.findViewById(R.id.img_role);
            holder.roleText = (TextView) convertView.findViewById(R.id.txt_role);
            // The circle crop is set once per inflated view and stays with it through reuse.
            holder.avatarView.setCircleCrop(0.500000F, 0.500000F, 0.500000F, Path.Direction.CW);

            convertView.setTag(holder);
        } else {
            holder = (GroupMemberViewHolder) convertView.getTag();
        }
        final GroupListItem item = getItem(position);
        // A header row hides the member content and shows only the title strip.
        if (item.header) {
            holder.contentLayout.setVisibility(View.GONE);
            holder.titleText.setText(item.title);
            holder.titleLayout.setVisibility(View.VISIBLE);
        } else if (item.member != null) {
            holder.titleLayout.setVisibility(View.GONE);
            Picture picture = item.member.getPicture();
            // The guest avatar is used when the member has no picture or displayFile returns
            // false. This covers the old image a reused view would otherwise keep.
            boolean attached = (picture != null && imageLoader.displayFile(picture, holder.avatarView));
            if (!attached)
                holder.avatarView.setImageResource(R.drawable.group_avatar_guest);

            // Online members are drawn at full opacity with an optional distance. Offline members
            // are dimmed to 0.4 and show no distance.
            if (item.online) {
                holder.avatarView.setAlpha(1.0f);
                String name = item.member.getName();
                holder.nameText.setText(name);
                // A negative distance hides the distance field. Below 1000 the value is shown in
                // metres, otherwise in kilometres. Example: 850 gives "850.0 m" and 2345 gives
                // "2.3 km". The decimal separator follows the default locale.
                if (item.distance >= 0) {
                    String distance = (item.distance < 1000) ? String.format(Locale.getDefault(), "%.1f m", item.distance)
                            : String.format(Locale.getDefault(), "%.1f km", item.distance / 1000.0f);
                    holder.distanceText.setText(distance);
                    holder.distanceText.setVisibility(View.VISIBLE);
                } else {
                    holder.nameText.setText(name);
                    holder.distanceText.setVisibility(View.GONE);
                }
            } else {
                holder.avatarView.setAlpha(0.4f);
                String name = item.member.getName();
                holder.nameText.setText(name);
                holder.distanceText.setVisibility(View.GONE);
            }
            // Owners and administrators get an icon and a label. Any other role hides both, so a
            // reused view does not keep a stale badge.
            if (item.member.getRole() == MemberRole2.OWNER) {
                holder.roleIcon.setVisibility(View.VISIBLE);
                holder.roleIcon.setImageResource(R.drawable.ic_permission_owner_normal);
                holder.roleText.setVisibility(View.VISIBLE);
                holder.roleText.setText(R.string.title_owner);
            } else if (item.member.getRole() == MemberRole2.ADMINISTRATOR) {
                holder.roleIcon.setVisibility(View.VISIBLE);
                holder.roleIcon.setImageResource(R.drawable.ic_permission_admin_normal);
                holder.roleText.setVisibility(View.VISIBLE);
                holder.roleText.setText(R.string.title_admin);
            } else {
                holder.roleIcon.setVisibility(View.GONE);
                holder.roleText.setVisibility(View.GONE);
            }
            // Shown after filling. The title strip was already hidden when this branch began.
            holder.contentLayout.setVisibility(View.VISIBLE);
            // A new listener on each bind captures this row's position and member. The listener
            // field is null-checked because setListener is optional.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMemberMoreClick(GroupMemberAdapter.this, v, position, item.member);
                    }
                }
            });
            // Runs last, so the role check decides the button's visibility after the rest of the
            // row is bound.
            bindPermission(holder, item.member);
        }
        return convertView;
    }

    // The more button is offered only to owners and administrators.
    private void bindPermission(GroupMemberViewHolder holder, UserLocation model) {
        // With no group set, the button keeps the visibility from the layout or from the view's
        // previous bind.
        if (group == null)
            return;
        MemberRole2 role = group.getRole();
        // The viewer's role must be owner or administrator, and the row must not be the viewer's
        // own entry. Example: an administrator sees the button on other members' rows but not on
        // their own.
        boolean showMoreButton = (role == MemberRole2.OWNER
                || role == MemberRole2.ADMINISTRATOR) && !model.isOwn();
        holder.moreButton.setVisibility(showMoreButton ? View.VISIBLE : View.GONE);
    }
}
