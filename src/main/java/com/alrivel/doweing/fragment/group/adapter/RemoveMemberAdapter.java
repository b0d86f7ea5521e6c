/*
 * Lists group members for removal, one reused row per member, in two display modes. In normal mode
 * each row shows a remove label that reports onItemRemoveClicked. A long press switches to remove
 * mode, which swaps the label for a check icon whose taps flip the member's selected flag and
 * report onMemberToggled. Mode and list changes call notifyDataSetChanged, so getView rebuilds
 * each visible row. The selected flags live on the SelectableMember objects, so they survive
 * redraws and are shared with whoever holds the list.
 */
package com.alrivel.doweing.fragment.group.adapter;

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
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.fragment.GroupRemoveMembersFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.SelectableListAdapter;

import java.util.ArrayList;

public class RemoveMemberAdapter extends SelectableListAdapter {

    private ImageLoaderManager imageUtil = ImageLoaderManager.getInstance();

    private Context context;
    private ArrayList<GroupRemoveMembersFragment.SelectableMember> members;
    private ResponsiveScaler scaler;
    private OnMemberActionListener listener;

    /**
     * Starts false; in this class only setRemoveMode changes it, either from a caller or from a
     * row's long press.
     */
    private boolean removeMode = false;

    public RemoveMemberAdapter(Context context, ArrayList<GroupRemoveMembersFragment.SelectableMember> members, OnMemberActionListener listener) {
        // Built here with fixed arguments and applied to each newly inflated row.
        scaler = new ResponsiveScaler(context, 1080, 1920, 0);
        this.context = context;
        this.members = members;
        this.listener = listener;
    }

    /**
     * Replaces the list reference, not its contents, then redraws; selection state comes with the
     * new objects.
     */
    public void setMembers(ArrayList<GroupRemoveMembersFragment.SelectableMember> members) {
        this.members = members;
        this.notifyDataSetChanged();
    }

    public void setRemoveMode(boolean removeMode) {
        this.removeMode = removeMode;
        this.notifyDataSetChanged();
    }

    public boolean isRemoveMode() {
        return removeMode;
    }

    @Override
    public boolean isItemSelectable(int position) {
        // Always false, so isEnabled always returns true and every row stays enabled.
        return false;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GroupRemoveMembersFragment.SelectableMember member = members.get(position);
        RemoveMemberHolder finalHolder = null;
        RemoveMemberHolder holder = null;
        // Only when there is no view to reuse is a row inflated, scaled and given a holder in its
        // tag; reused views return that holder from getTag.
        if (convertView == null) {
            holder = new RemoveMemberHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_group_remove_member_item, parent, false);
            scaler.scaleTree(convertView);

            holder.nameText = convertView.findViewById(R.id.txt_name);
            holder.removeText = convertView.findViewById(R.id.txt_remove);
            holder.avatar = convertView.findViewById(R.id.img_avatar);
            holder.checkIcon = convertView.findViewById(R.id.img_remove_check);
            holder.titleLayout = convertView.findViewById(R.id.ll_title);
            holder.itemLayout = convertView.findViewById(R.id.rl_item);
            holder.titleText = convertView.findViewById(R.id.txt_title);

            holder.avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);

            convertView.setTag(holder);
        } else {
            holder = (RemoveMemberHolder) convertView.getTag();
        }

        // The title part is always hidden and the mode-dependent views are set on every call, so a
        // reused row matches the current mode.
        holder.titleLayout.setVisibility(View.GONE);
        holder.itemLayout.setVisibility(View.VISIBLE);
        holder.checkIcon.setVisibility(removeMode ? View.VISIBLE : View.GONE);
        holder.removeText.setVisibility(removeMode ? View.GONE : View.VISIBLE);

        // Name and avatar are set only when member.member is non-null; the avatar falls back to
        // the guest drawable when there is no picture or displayImage returns false.
        if (member.member != null) {
            holder.nameText.setText(member.member.getDisplayName());
            Picture picture = member.member.getPicture();
            if (picture != null) {
                if (!imageUtil.displayImage(picture, holder.avatar)) {
                    holder.avatar.setImageResource(R.drawable.group_avatar_guest);
                }
            } else {
                holder.avatar.setImageResource(R.drawable.group_avatar_guest);
            }
        }

        // the icon's tag holds the drawable currently shown
        if (member.selected) {
            holder.checkIcon.setImageResource(R.drawable.icon_checked_remove_member);
            holder.checkIcon.setTag(R.drawable.icon_checked_remove_member);
        } else {
            holder.checkIcon.setImageResource(R.drawable.icon_check_remove_member);
            holder.checkIcon.setTag(R.drawable.icon_check_remove_member);
        }

        finalHolder = holder;
        // holder is assigned in both branches above, so it is not effectively final; this copy
        // lets the anonymous listener capture it.
        final RemoveMemberHolder finalHolder1 = finalHolder;
        holder.checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle decides from the icon's tag, not from member.selected; e.g. a tag
                // holding the checked drawable flips to unchecked and sets selected to false
                // before the listener gets the new value.
                if (finalHolder1.checkIcon.getTag().equals(R.drawable.icon_checked_remove_member)) {
                    finalHolder1.checkIcon.setImageResource(R.drawable.icon_check_remove_member);
                    finalHolder1.checkIcon.setTag(R.drawable.icon_check_remove_member);
                    member.selected = false;
                } else {
                    finalHolder1.checkIcon.setImageResource(R.drawable.icon_checked_remove_member);
                    finalHolder1.checkIcon.setTag(R.drawable.icon_checked_remove_member);
                    member.selected = true;
                }
                if (RemoveMemberAdapter.this.listener != null) {
                    RemoveMemberAdapter.this.listener.onMemberToggled(position, member.member, member.selected);
                }
            }
        });
        // Entering remove mode redraws every row via notifyDataSetChanged; returning false reports
        // the long press as not consumed.
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setRemoveMode(true);
                if (RemoveMemberAdapter.this.listener != null) {
                    RemoveMemberAdapter.this.listener.onItemLongPressed(position);
                }
                return false;
            }
        });

        // All three listeners are replaced on every getView, so position and member refer to the
        // row's current item.
        holder.removeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RemoveMemberAdapter.this.listener != null) {
                    RemoveMemberAdapter.this.listener.onItemRemoveClicked(position);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isItemSelectable(position);
    }

    /**
     * Child views of one row, kept in the row's tag so reuse avoids repeated findViewById calls.
     */
    private class RemoveMemberHolder {
        private LinearLayout titleLayout;
        private RelativeLayout itemLayout;
        private FNCropImageView avatar;
        private ImageView checkIcon;
        private TextView titleText;
        private TextView nameText;
        private TextView removeText;
    }

    /**
     * Each callback receives the list position current when the row was last drawn.
     */
    public interface OnMemberActionListener {
        void onItemLongPressed(int position);

        void onMemberToggled(int position, UserLocation member, boolean selected);

        void onItemRemoveClicked(int position);
    }
}
