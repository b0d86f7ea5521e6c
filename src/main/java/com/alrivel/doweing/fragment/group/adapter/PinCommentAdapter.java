/*
 * RecyclerView adapter that shows pin comments, one row per CommentEntry, with the author's avatar
 * and name, a relative time and the text. Rows share one layout, inflated from the parent's
 * context and scaled by ResponsiveScaler. The list is held by reference and there is no setter, so
 * the owner must notify the adapter after changing it.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class PinCommentAdapter extends RecyclerView.Adapter<PinCommentAdapter.CommentViewHolder> {
    private ArrayList<CommentEntry> items;
    private ImageLoaderManager avatarLoader = ImageLoaderManager.getInstance();

    private ResponsiveScaler styler;

    public PinCommentAdapter(ResponsiveScaler styler, ArrayList<CommentEntry> items) {
        this.styler = styler;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        UserItem member = items.get(position).getMember();
        CommentItem item = items.get(position).getComment();
        // Both branches set avatar and name, so a recycled row never keeps a previous author; a
        // null member shows the guest avatar and an empty name.
        if (member != null) {
            Picture picture = member.getPicture();
            // Falls back to the guest avatar when the member has no picture or the loader reports
            // failure.
            if (picture == null ||
                    !avatarLoader.displayFile(picture, holder.avatar)) {
                holder.avatar.setImageResource(R.drawable.group_avatar_guest);
            }
            holder.name.setText(member.getDisplayName());
        } else {
            holder.avatar.setImageResource(R.drawable.group_avatar_guest);
            holder.name.setText("");
        }
        // The color is resolved from the row's own context on every bind, so the adapter needs no
        // stored Context.
        holder.mainLayout.setBackgroundColor(
                holder.itemView.getContext().getResources().getColor(R.color.dw_gray7));
        // The relative time is that of the comment's last update (its updated_at).
        holder.time.setText(TimeFormatter.formatRelativeTime(holder.itemView.getContext(),
                item.getUpdatedTime()));
        holder.content.setText(item.getContent());
        // The more button is hidden but keeps its layout space (INVISIBLE, not GONE), and its
        // click handler does nothing.
        holder.more.setVisibility(View.INVISIBLE);
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context because this adapter holds no Context of its own.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_group_pin_sliding_up_item4, parent, false);
        styler.scaleTree(itemView);
        return new CommentViewHolder(itemView);
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLayout;
        FNCropImageView avatar;
        TextView name;
        TextView time;
        TextView content;
        ImageView more;

        public CommentViewHolder(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.main_layout);
            avatar = itemView.findViewById(R.id.img_comment_avatar);
            name = itemView.findViewById(R.id.txt_member_name);
            time = itemView.findViewById(R.id.txt_comment_time);
            content = itemView.findViewById(R.id.txt_comment_content);
            more = itemView.findViewById(R.id.img_more);
            // Centered circle crop set once when the holder is created.
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }
}
