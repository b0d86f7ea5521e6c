/*
 * Adapter for a list that mixes section title rows with group rows, both backed by GroupListItem
 * and drawn from one row layout. getView inflates a row once, keeps its child views in a
 * GroupViewHolder stored as the row's tag, and on each bind sets the visibility of every part,
 * because a recycled row may have shown a title or a different group before. For group rows the
 * member role picks the extra controls: INVITEE shows accept and reject, EXPECTANT shows cancel
 * and a waiting-for-review status. Switch changes and button taps go to the GroupActionListener
 * with the group the row held when it was bound.
 */
package com.alrivel.doweing.f.account.group;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.FNSwitch;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.SelectableListAdapter;

import java.util.ArrayList;

public class GroupListAdapter extends SelectableListAdapter {
    private Context context;
    private GroupActionListener listener;
    /**
     * The caller's list itself, not a copy; getCount, getItem and getView all index it directly by
     * position.
     */
    private final ArrayList<GroupListItem> items;
    private ResponsiveScaler screenAdapter;
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    /**
     * Callbacks for row controls; each receives the group bound to the row at draw time, and
     * onLocationChanged also gets the switch and its new checked state.
     */
    public interface GroupActionListener {
        public void onLocationChanged(GroupLocation gl, FNSwitch view, boolean checked);
        public void onAccept(Group group);
        public void onReject(Group group);
        public void onCancel(Group group);
    }

    public GroupListAdapter(Context context, ArrayList<GroupListItem> items, GroupActionListener listener) {
        // Scales every inflated row against a 1080 by 1920 reference layout.
        this.screenAdapter = new ResponsiveScaler(context, 1080, 1920, 0);
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return items.get(position).isTitle;
    }

    // Title rows are not clickable
    @Override
    public boolean isEnabled(int position) {
        return !isItemSelectable(position);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the current order of items, not the groups
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder;
        View rowView;

        final GroupListItem listItem = this.items.get(position);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            viewHolder = new GroupViewHolder();
            rowView = inflater.inflate(R.layout.adapter_group_list_item, parent, false);
            screenAdapter.scaleTree(rowView);

            viewHolder.nameView = rowView.findViewById(R.id.txt_name);
            viewHolder.membersView = rowView.findViewById(R.id.txt_members_num);
            viewHolder.msgCountView = rowView.findViewById(R.id.txt_msg_count);
            viewHolder.avatarView = rowView.findViewById(R.id.img_avatar);
            viewHolder.alertDisableIcon = rowView.findViewById(R.id.img_alert_disable);
            viewHolder.locationSwitch = rowView.findViewById(R.id.sw_location);

            viewHolder.timeView = rowView.findViewById(R.id.txt_group_time);
            viewHolder.itemRow = rowView.findViewById(R.id.rl_item);
            viewHolder.titleView= rowView.findViewById(R.id.txt_title);
            viewHolder.titleRow= rowView.findViewById(R.id.rl_title);
            viewHolder.acceptRejectRow = rowView.findViewById(R.id.ll_accpet_reject);
            viewHolder.acceptRejectMarginTop = rowView.findViewById(R.id.ll_accpet_reject_margin_top);
            viewHolder.acceptRejectLineBottom = rowView.findViewById(R.id.ll_accpet_reject_line_bottom);
            viewHolder.lineBottom = rowView.findViewById(R.id.ll_line_bottom);
            viewHolder.acceptView= rowView.findViewById(R.id.txt_accept);
            viewHolder.rejectView= rowView.findViewById(R.id.txt_reject);
            viewHolder.cancelView= rowView.findViewById(R.id.txt_cancel);
            viewHolder.shareRow = rowView.findViewById(R.id.ll_share);
            viewHolder.groupTypeRow = rowView.findViewById(R.id.rl_group_type);
            viewHolder.groupTypeView = rowView.findViewById(R.id.txt_group_type);
            viewHolder.groupTypeBgView = rowView.findViewById(R.id.txt_group_type_bg);
            // Both crops are set once at inflation and carry over each time the row is recycled.
            viewHolder.avatarView.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
            viewHolder.msgCountView.cropToCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);

            // Storing the holder in the tag lets later binds skip the findViewById calls.
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder)convertView.getTag();
            rowView = convertView;
        }

        // Title rows hide the item part, the switch and every separator, leaving only the title
        // text.
        if (listItem.isTitle) {
            viewHolder.itemRow.setVisibility(View.GONE);
            viewHolder.locationSwitch.setVisibility(View.GONE);
            viewHolder.titleView.setText(listItem.title);
            viewHolder.titleRow.setVisibility(View.VISIBLE);
            viewHolder.acceptRejectLineBottom.setVisibility(View.GONE);
            viewHolder.lineBottom.setVisibility(View.GONE);
            viewHolder.acceptRejectMarginTop.setVisibility(View.GONE);
        }
        else {
            final Group group = listItem.group;
            if (group != null) {
                // Only these two roles change the row; any other role gets the plain layout with
                // the bottom line and the share row.
                boolean isInvitee = (group.getRole() == MemberRole2.INVITEE);
                boolean isRequest = (group.getRole() == MemberRole2.EXPECTANT);
                viewHolder.titleRow.setVisibility(View.GONE);
                viewHolder.itemRow.setVisibility(View.VISIBLE);

                // The location switch exists only for GroupLocation groups and stays hidden for
                // invitees; groups of any other class hide it.
                if (listItem.group instanceof GroupLocation) {
                    // The listener from a recycled row is cleared before the switch state is set,
                    // so it cannot report a change for the group this holder showed before.
                    viewHolder.locationSwitch.setOnCheckedChangeListener(null);
                    viewHolder.locationSwitch.setChecked(((GroupLocation)listItem.group).isEnabled());
                    viewHolder.locationSwitch.setVisibility(isInvitee ? View.GONE : View.VISIBLE);
                    viewHolder.locationSwitch.setOnCheckedChangeListener(new FNSwitch.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final FNSwitch view, final boolean checked) {
                            if (listener != null) {
                                listener.onLocationChanged((GroupLocation)listItem.group, view, checked);
                            }
                        }
                    });
                }
                else {
                    viewHolder.locationSwitch.setVisibility(View.GONE);
                }

                viewHolder.nameView.setText(group.getNameOrEmpty());

                //if file does not exist, set default profile photo
                Picture coverphoto = group.getCoverPhoto();
                if (!(coverphoto != null && imageLoader.displayFile(coverphoto, viewHolder.avatarView)))
                    viewHolder.avatarView.setImageResource(R.drawable.group_avatar_guest);

                // The count badge is shown for pinned groups and hidden otherwise; no text is
                // written into it here.
                if (group.isPinned()) {
                    viewHolder.msgCountView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.msgCountView.setVisibility(View.GONE);
                }

                // The time line appears only when getLatestPostId is non-null, and its text comes
                // from formatRelativeTime.
                if (group.getLatestPostId()!= null) {
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    viewHolder.timeView.setText(TimeFormatter.formatRelativeTime(context, group.getLatestPostId()));
                } else {
                    viewHolder.timeView.setVisibility(View.GONE);
                }
                // Requests show the waiting-for-review text instead of the preview; hideMembers
                // then hides this line whatever it holds.
                viewHolder.membersView.setText(isRequest ? viewHolder.membersView.getResources().getString(R.string.status_waiting_for_review) : group.getPreviewText(viewHolder.membersView.getContext()));
                viewHolder.membersView.setVisibility(listItem.hideMembers ? View.GONE : View.VISIBLE);

                // The alert-disabled icon is shown for public groups and hidden for the rest.
                viewHolder.alertDisableIcon.setVisibility(group.isPublic() ? View.VISIBLE : View.GONE);

                // Role example: an INVITEE row shows accept/reject, top margin and lower separator
                // and hides the plain bottom line; an EXPECTANT row hides accept/reject and share
                // and shows cancel, margin and separator; any other role shows only the bottom
                // line and share row.
                viewHolder.acceptRejectRow.setVisibility(isInvitee ? View.VISIBLE : View.GONE);
                viewHolder.cancelView.setVisibility(isRequest ? View.VISIBLE : View.GONE);

                viewHolder.acceptRejectMarginTop.setVisibility(isInvitee || isRequest ? View.VISIBLE : View.GONE);
                viewHolder.acceptRejectLineBottom.setVisibility(isInvitee || isRequest ? View.VISIBLE : View.GONE);
                viewHolder.lineBottom.setVisibility(isInvitee || isRequest ? View.GONE : View.VISIBLE);
                viewHolder.shareRow.setVisibility(isRequest ? View.GONE : View.VISIBLE);
                // The reject label reads as cancel-application for requests and as plain cancel
                // otherwise.
                viewHolder.rejectView.setText(isRequest ? R.string.confirm_cancel_application : R.string.confirm_cancel);

                // OPEN and CLOSED badges use the primary colour and one background, SECRET and
                // CHANNEL the danger colour and another; any other type hides the badge.
                switch (group.getType()) {
                    case OPEN:
                        viewHolder.groupTypeRow.setVisibility(View.VISIBLE);
                        viewHolder.groupTypeView.setTextColor(viewHolder.groupTypeView.getResources().getColor(R.color.dw_primary));
                        viewHolder.groupTypeView.setText(R.string.group_type_public_title);
                        viewHolder.groupTypeBgView.setBackgroundResource(R.drawable.open_closed_group_bg);
                        break;
                    case CLOSED:
                        viewHolder.groupTypeRow.setVisibility(View.VISIBLE);
                        viewHolder.groupTypeView.setTextColor(viewHolder.groupTypeView.getResources().getColor(R.color.dw_primary));
                        viewHolder.groupTypeView.setText(R.string.group_type_closed_title);
                        viewHolder.groupTypeBgView.setBackgroundResource(R.drawable.open_closed_group_bg);
                        break;
                    case SECRET:
                        viewHolder.groupTypeRow.setVisibility(View.VISIBLE);
                        viewHolder.groupTypeView.setTextColor(viewHolder.groupTypeView.getResources().getColor(R.color.dw_danger));
                        viewHolder.groupTypeView.setText(R.string.group_type_private_title);
                        viewHolder.groupTypeBgView.setBackgroundResource(R.drawable.security_group_bg);
                        break;
                    case CHANNEL:
                        viewHolder.groupTypeRow.setVisibility(View.VISIBLE);
                        viewHolder.groupTypeView.setTextColor(viewHolder.groupTypeView.getResources().getColor(R.color.dw_danger));
                        viewHolder.groupTypeView.setText(R.string.channel_official_title);
                        viewHolder.groupTypeBgView.setBackgroundResource(R.drawable.security_group_bg);
                        break;

                    default:
                        viewHolder.groupTypeRow.setVisibility(View.GONE);
                        break;
                }

                // Listeners are replaced on every bind so a tap reports the group shown now, not
                // one a recycled row held before; with a null listener taps do nothing.
                viewHolder.acceptView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAccept(group);
                        }
                    }
                });

                viewHolder.rejectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onReject(group);
                        }
                    }
                });

                viewHolder.cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCancel(group);
                        }
                    }
                });

            }
            else {
                // A non-title row without a group only drops the switch listener, so an old one
                // cannot fire for this position.
                viewHolder.locationSwitch.setOnCheckedChangeListener(null);
            }


        }
        return rowView;
    }

    /**
     * Child views of one row, looked up once at inflation and reused on every bind.
     */
    private class GroupViewHolder {
        private TextView nameView;
        private TextView timeView;
        private TextView membersView;
        FNCropTextView msgCountView;

        private FNCropImageView avatarView;

        private FNSwitch locationSwitch;
        private ImageView alertDisableIcon;

        private RelativeLayout titleRow;
        private TextView titleView;
        private RelativeLayout itemRow;
        private LinearLayout acceptRejectRow;
        private LinearLayout acceptRejectMarginTop;
        private LinearLayout acceptRejectLineBottom;
        private LinearLayout lineBottom;
        private TextView acceptView;
        private TextView rejectView;
        private TextView cancelView;
        private LinearLayout shareRow;
        private RelativeLayout groupTypeRow;
        private TextView groupTypeView;
        private TextView groupTypeBgView;
    }
}
