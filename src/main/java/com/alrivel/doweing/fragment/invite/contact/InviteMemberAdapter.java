/*
 * Feeds a RecyclerView with contact rows for inviting members, a "more" row and section labels,
 * all read from a list of ListItem. Each item's ItemType ordinal serves as the view type, so
 * onCreateViewHolder turns that number back into the enum to pick a layout and holder. Every new
 * row is scaled with the shared ResponsiveScaler. Binding fills the avatar and texts of member
 * rows and routes taps on the invite icon and on the "more" text to the Listener. setItems swaps
 * in a whole new list and redraws every row.
 */
package com.alrivel.doweing.fragment.invite.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class InviteMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The list passed to the constructor or to setItems; item counts, view types and binding all
     * read from it.
     */
    private ArrayList<ListItem> items;
    private ResponsiveScaler viewHelper;
    private Listener listener;

    /**
     * Shared loader used for avatars that come from a Picture rather than from a photo URI.
     */
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    public InviteMemberAdapter(Context context, ArrayList<ListItem> items, ResponsiveScaler viewHelper, Listener listener) {
        this.context = context;
        this.items = items;
        this.viewHelper = viewHelper;
        this.listener = listener;
    }

    /**
     * Opens the URI through the content resolver and decodes it with default options. The stream
     * is closed in finally even when decoding throws. Returns null when the data cannot be
     * decoded, and throws when the stream cannot be opened.
     */
    private Bitmap loadBitmap(String uriString) throws IOException{
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = context.getContentResolver()
                    .openInputStream(Uri.parse(uriString));
            bitmap = BitmapFactory.decodeResourceStream(context.getResources(), null, in, null, null);

            // The size is logged only when decoding produced a bitmap.
            if (bitmap != null)
                Logger.debug("Contacts photo",
                        String.format("Bitmap: %d x %d",
                                bitmap.getWidth(),
                                bitmap.getHeight()));
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return bitmap;
    }

    /**
     * Replaces the list reference and redraws every row; no per-item changes are computed.
     */
    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is the view type. onCreateViewHolder maps it back with values(), so
        // both methods rely on the same ItemType order.
        return items.get(position).type.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // For example, TYPE_LABEL has ordinal 2, so a view type of 2 inflates the label layout and
        // returns a LabelViewHolder.
        switch (ListItem.ItemType.values()[viewType]) {
            case TYPE_MEMBER:
                view = LayoutInflater.from(context).inflate(R.layout.adapter_group_invite_member_list_item, parent, false);
                this.viewHelper.scaleTree(view);
                return new MemberViewHolder(view);
            case TYPE_MORE:
                view = LayoutInflater.from(context).inflate(R.layout.adapter_group_invite_member_more_item, parent, false);
                this.viewHelper.scaleTree(view);
                return new MoreViewHolder(view);
            case TYPE_LABEL:
                view = LayoutInflater.from(context).inflate(R.layout.adapter_group_invite_member_list_label_item, parent, false);
                this.viewHelper.scaleTree(view);
                return new LabelViewHolder(view);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // position is captured at bind time, and it is this value that onMemberClick reports.
        final ListItem item = items.get(position);
        switch (item.type) {
            case TYPE_MEMBER:
                MemberViewHolder memberHolder = (MemberViewHolder) holder;
                Picture contact = item.contact;
                // Avatar source priority: an explicit photo URI, then the Picture through the
                // image loader, then the guest drawable. A recycled holder is always given a new
                // image on each of these paths.
                if (item.photoUri != null) {
                    try {
                        Bitmap img = loadBitmap(item.photoUri);
                        memberHolder.avatar.setImageBitmap(img);
                    } catch (Exception e) {
                        e.printStackTrace();
                        memberHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    }
                } else if(contact != null && imageLoader.displayFile(contact, memberHolder.avatar) ) {
                    // the image loader has set the avatar
                } else {
                    memberHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                }

                memberHolder.nameText.setText(item.name);
                // The subtitle falls back from primary to secondary to the person's display name.
                // Otherwise it is cleared, so a recycled row shows no old text; for items built by
                // createMember, the job title comes before the company name.
                if (item.primarySubtitle != null) {
                    memberHolder.subtitleText.setText(item.primarySubtitle);
                } else if (item.secondarySubtitle != null) {
                    memberHolder.subtitleText.setText(item.secondarySubtitle);
                } else if (item.person != null) {
                    memberHolder.subtitleText.setText(item.person.getDisplayName());
                } else {
                    memberHolder.subtitleText.setText(null);
                }
                // A new listener is set on every bind so a recycled row reports its current item;
                // with a null listener the tap does nothing.
                memberHolder.inviteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onMemberClick(position, item);
                    }
                });
                break;
            case TYPE_MORE:
                MoreViewHolder moreHolder = (MoreViewHolder) holder;
                moreHolder.moreText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onMoreClick();
                    }
                });
                break;
            case TYPE_LABEL:
                LabelViewHolder labelHolder = (LabelViewHolder) holder;
                labelHolder.title.setText(item.label);
                break;
        }
    }

    /**
     * Holds the member row views; the avatar is cropped to a circle once, when the holder is
     * created.
     */
    private class MemberViewHolder extends RecyclerView.ViewHolder {

        FNCropImageView avatar;
        ImageView inviteIcon;
        TextView nameText;
        TextView subtitleText;

        MemberViewHolder(View itemView) {
            super(itemView);
            avatar = (FNCropImageView) itemView.findViewById(R.id.img_avater);
            inviteIcon = (ImageView) itemView.findViewById(R.id.img_invite);
            nameText = (TextView) itemView.findViewById(R.id.txt_contact_title);
            subtitleText = (TextView) itemView.findViewById(R.id.txt_contact_subtitle);

            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    private class MoreViewHolder extends RecyclerView.ViewHolder {

        TextView moreText;

        MoreViewHolder(View itemView) {
            super(itemView);
            moreText = (TextView) itemView.findViewById(R.id.txt_more_friends);
        }
    }

    /**
     * Uses the txt_contact_title id for the label text.
     */
    private class LabelViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        LabelViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.txt_contact_title);
        }
    }

    /**
     * Callbacks for taps on a member's invite icon and on the "more" row.
     */
    public interface Listener {
        void onMemberClick(int position, ListItem person);
        void onMoreClick();
    }
}
