/*
 * Fills a grid of group members from a caller-owned list of GridMemberItem. Each cell shows a
 * round-cropped avatar, the name and, for the current user only, a distance. Cells are inflated
 * once, scaled, circle-cropped and cached in a holder through the view tag. The current user's
 * cell is fully opaque while other cells are drawn at 0.4 alpha, and no cell is reported as
 * selectable.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.SelectableListAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class MemberGridAdapter extends SelectableListAdapter {

    private Context context;
    private ResponsiveScaler scaler;
    private ImageLoaderManager imageHelper = ImageLoaderManager.getInstance();
    private ArrayList<GridMemberItem> members;

    public MemberGridAdapter(Context context, ArrayList<GridMemberItem> members, ResponsiveScaler scaler) {
        super();
        this.context = context;
        this.members = members;
        this.scaler = scaler;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return false;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public GridMemberItem getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberGridViewHolder holder;
        if (convertView == null) {
            holder = new MemberGridViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_group_member_grid_item, parent, false);
            scaler.scaleTree(convertView);
            holder.avatar = (FNCropImageView) convertView.findViewById(R.id.img_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.txt_name);
            holder.distance = (TextView) convertView.findViewById(R.id.txt_distance);
            // The crop is set only once, at inflation, because it stays on the view when the view
            // is reused.
            holder.avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
            convertView.setTag(holder);
        } else {
            holder = (MemberGridViewHolder) convertView.getTag();
        }

        GridMemberItem item = getItem(position);
        Picture avatar = item.member.getPicture();
        // Falls back to the guest avatar when the member has no picture or
        // ImageLoaderManager.displayFile returns false, so a reused cell does not keep the
        // previous member's image in those cases.
        if (avatar == null || !imageHelper.displayFile(avatar, holder.avatar)) {
            holder.avatar.setImageResource(R.drawable.group_avatar_guest);
        }

        if (item.isSelf) {
            // Alpha is set in both branches because a cell can be reused between the current user
            // and another member.
            holder.avatar.setAlpha(1.0f);
            holder.name.setText(item.member.getName());
            // A negative distance hides the label. Below 1000 the distance is shown in metres with
            // one decimal, otherwise in kilometres: 850 gives "850.0 m" and 2500 gives "2.5 km".
            // The decimal separator follows the default locale.
            if (item.distance >= 0) {
                String distance;
                if (item.distance < 1000f) {
                    distance = String.format(Locale.getDefault(), "%.1f m", item.distance);
                } else {
                    distance = String.format(Locale.getDefault(), "%.1f km", item.distance/1000f);
                }
                holder.distance.setText(distance);
                holder.distance.setVisibility(View.VISIBLE);
                // This early return skips the hide below; every other path ends with the distance
                // label gone.
                return convertView;
            }
        } else {
            holder.avatar.setAlpha(0.4f);
            holder.name.setText(item.member.getName());
        }
        holder.distance.setVisibility(View.GONE);
        return convertView;
    }

    private class MemberGridViewHolder {
        FNCropImageView avatar;
        TextView name;
        TextView distance;
    }
}
