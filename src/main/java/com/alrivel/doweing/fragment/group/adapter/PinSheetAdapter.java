/*
 * Shows a list of PinItem rows in a RecyclerView, picking a layout per row from the item's type.
 * onCreateViewHolder inflates a layout for each type and passes it to scaler.scaleTree, except for
 * the main and check-in rows, whose views the Listener builds. The payload-aware onBindViewHolder
 * then fills the holder and wires clicks back to the same Listener. The caller keeps the items
 * list, so edits to it need the usual RecyclerView notify calls. A check-status row can be redrawn
 * in its busy state by notifying it with the payload 1.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CheckInComment;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.model2.VideoItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNCropRelativeLayout;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.List;

public class PinSheetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each bind sets its own fallback image whenever displayImage returns false.
     */
    private ImageLoaderManager imageUtil = ImageLoaderManager.getInstance();

    /**
     * Held by reference, not copied: the caller's list stays the data source, so its edits appear
     * after a notify call.
     */
    private ArrayList<PinItem> items;
    private ResponsiveScaler scaler;
    private Listener listener;

    /**
     * Listener may be null for clicks, which each check it, but then a main or check-in layout row
     * throws when created.
     */
    public PinSheetAdapter(ArrayList<PinItem> clusterItems, ResponsiveScaler scaler, Listener listener) {
        this.items = clusterItems;
        this.scaler = scaler;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        PinItem info = items.get(position);
        // The enum ordinal is the view type and onCreateViewHolder maps it back with
        // values()[viewType]; e.g. TYPE_COMMENT is ordinal 3 and returns to TYPE_COMMENT.
        return info.type.ordinal();
    }

    /**
     * RecyclerView binds through the three-argument overload, which this class overrides, so all
     * binding happens there and this one stays empty.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        final PinItem item = items.get(position);
        // Main and check-in layout rows have no case, so their listener-built views are left
        // exactly as built.
        switch (item.type) {
            case TYPE_MEDIA:
                final MediaHolder mediaHolder = (MediaHolder) holder;
                final CachedFile media = item.media;

                // When displayImage returns false the thumbnail is cleared to null, so a recycled
                // holder does not keep the previous item's picture.
                if (!imageUtil.displayImage(media, mediaHolder.thumb)) {
                    mediaHolder.thumb.setImageBitmap(null);
                }

                // Only a VideoItem whose getCategoryId() is non-null shows the badge, with that
                // value passed to TimeFormatter.formatDuration; every other case hides it with
                // GONE.
                if (media instanceof VideoItem) {
                    Integer duration = ((VideoItem) media).getCategoryId();
                    if (duration != null) {
                        mediaHolder.durationText.setText(TimeFormatter.formatDuration(duration.intValue()));
                        mediaHolder.durationLayout.setVisibility(View.VISIBLE);
                    } else {
                        mediaHolder.durationLayout.setVisibility(View.GONE);
                    }
                } else {
                    mediaHolder.durationLayout.setVisibility(View.GONE);
                }

                mediaHolder.cropLayout.setVisibility(View.VISIBLE);
                // A new listener is set on each bind so it captures this item's media, not the
                // media of the row the holder showed before.
                mediaHolder.cropLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onMediaClicked(media);
                        }
                    }
                });
                break;
            case TYPE_ADD_COMMENT:
                final AddCommentHolder addHolder = (AddCommentHolder) holder;
                UserLocation author = item.author;
                // The guest avatar is used when there is no author, no picture, or displayImage
                // returns false; the same three-way fallback repeats for comment and check-status
                // rows.
                if (author != null) {
                    Picture picture = author.getPicture();
                    if (picture != null) {
                        if (!imageUtil.displayImage(picture, addHolder.avatar)) {
                            addHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                        }
                    } else {
                        addHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    }
                } else {
                    addHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                }

                addHolder.mainLayout.setBackgroundResource(R.drawable.popup_top_corners_bg);

                addHolder.sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The input is cleared only when the listener accepts the text by
                        // returning true; with false or no listener the typed text stays in the
                        // field.
                        if (listener != null && listener.onCommentSubmitted(addHolder.commentInput.getText().toString())) {
                            addHolder.commentInput.setText("");
                        }
                    }
                });
                break;
            case TYPE_COMMENT:
                CommentHolder commentHolder = (CommentHolder) holder;
                author = item.author;
                CommentItem comment = item.comment;
                if (author != null) {
                    Picture picture = author.getPicture();
                    if (picture != null) {
                        if (!imageUtil.displayImage(picture, commentHolder.avatar)) {
                            commentHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                        }
                    } else {
                        commentHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    }
                    commentHolder.memberName.setText(author.getDisplayName());
                } else {
                    commentHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    // Name is reset to empty when there is no author, so a recycled row does not
                    // show an older name.
                    commentHolder.memberName.setText("");
                }

                commentHolder.mainLayout.setBackgroundResource(R.color.dw_white);
                // The comment's update time (its updated_at) is passed as the timestamp to the
                // relative-time formatter; comment must not be null for this row type.
                commentHolder.commentTime.setText(TimeFormatter.formatRelativeTime(holder.itemView.getContext(), comment.getUpdatedTime()));
                commentHolder.commentContent.setText(comment.getContent());
                // INVISIBLE, unlike GONE, keeps the button's space in the layout; the empty click
                // listener replaces whatever listener the view had.
                commentHolder.moreButton.setVisibility(View.INVISIBLE);
                commentHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // no action
                    }
                });
                break;
            case TYPE_MORE_BTN:
                MoreButtonHolder moreHolder = (MoreButtonHolder) holder;
                moreHolder.mainLayout.setBackgroundResource(R.drawable.popup_bottom_corners_bg);
                moreHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onMoreClicked();
                        }
                    }
                });
                break;
            case TYPE_CHECK_STATUS:
                final CheckStatusHolder checkHolder = (CheckStatusHolder) holder;
                author = item.author;
                comment = item.comment;
                if (author != null) {
                    Picture picture = author.getPicture();
                    if (picture != null) {
                        if (!imageUtil.displayImage(picture, checkHolder.avatar)) {
                            checkHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                        }
                    } else {
                        checkHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    }
                    checkHolder.nameText.setText(author.getDisplayName());
                } else {
                    checkHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    checkHolder.nameText.setText("");
                }

                // payload 1 shows the in-progress state
                if (!payloads.isEmpty() && ((Integer) payloads.get(0)).intValue() == 1) {
                    // Busy state: the label is blanked and the button disabled, so it delivers no
                    // clicks to onPinClicked while the progress bar shows.
                    checkHolder.checkInText.setText("");
                    checkHolder.checkInButton.setEnabled(false);
                    checkHolder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    // Reached with an empty payload list or a first payload other than 1, e.g.
                    // after notifyItemChanged(position); this undoes a previous busy state before
                    // the label is chosen.
                    checkHolder.checkInButton.setEnabled(true);
                    checkHolder.progressBar.setVisibility(View.GONE);

                    // Both checks run on every normal bind, but only the check-in branch below
                    // uses them, to pick the background.
                    boolean inRange = SpeedCamManager.isInRange(item.pin);
                    boolean inPeriod = SpeedCamManager.isWithinValidPeriod(item.pin);

                    // A CheckInComment row gets the disabled background, the checked-in label and
                    // the comment's relative time, whatever the range and period checks said.
                    if (comment instanceof CheckInComment) {
                        checkHolder.checkInButton.setBackgroundResource(R.drawable.shape_background_mini_disable);
                        checkHolder.checkInText.setText(R.string.title_checked_in);
                        checkHolder.timeText.setVisibility(View.VISIBLE);
                        checkHolder.timeText.setText(TimeFormatter.formatRelativeTime(holder.itemView.getContext(), comment.getUpdatedTime()));
                    } else {
                        // This changes only the background: the button was enabled above, so a tap
                        // still calls onPinClicked; e.g. inRange true and inPeriod false gives the
                        // disabled look.
                        checkHolder.checkInButton.setBackgroundResource(inRange && inPeriod ? R.drawable.shape_background_mini : R.drawable.shape_background_mini_disable);
                        checkHolder.checkInText.setText(R.string.title_check_in);
                        checkHolder.timeText.setVisibility(View.GONE);
                    }
                }

                // Set on every bind, busy state included, though a disabled button delivers no
                // clicks.
                checkHolder.checkInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPinClicked(item.pin);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps the ordinal from getItemViewType back to the enum; a value outside 0 to 6 would
        // throw ArrayIndexOutOfBoundsException.
        switch (PinItem.PinItemType.values()[viewType]) {
            case TYPE_MAIN_LAYOUT:
                // These rows need the listener to build their views; a missing listener or a null
                // view throws here rather than returning no holder.
                if (listener == null) {
                    throw new IllegalStateException("you need set listener and implemented getMainLayout().");
                }
                View mainLayout = listener.getMainLayout(parent);
                if (mainLayout == null) {
                    throw new IllegalArgumentException("view == null");
                }
                return new MainLayoutHolder(mainLayout);
            case TYPE_MEDIA:
                // Inflated with attachToRoot false because RecyclerView attaches the view itself;
                // scaleTree runs once per created view, not on every bind.
                View media = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_pin_sliding_up_item2, parent, false);
                scaler.scaleTree(media);
                return new MediaHolder(media);
            case TYPE_ADD_COMMENT:
                View add = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_pin_sliding_up_item3, parent, false);
                scaler.scaleTree(add);
                return new AddCommentHolder(add);
            case TYPE_COMMENT:
                View comment = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_pin_sliding_up_item4, parent, false);
                scaler.scaleTree(comment);
                return new CommentHolder(comment);
            case TYPE_MORE_BTN:
                View more = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_pin_sliding_up_item5, parent, false);
                scaler.scaleTree(more);
                return new MoreButtonHolder(more);
            case TYPE_CHECK_STATUS:
                View status = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_pin_sliding_up_item6, parent, false);
                scaler.scaleTree(status);
                return new CheckStatusHolder(status);
            case TYPE_CHECK_IN_LAYOUT:
                if (listener == null) {
                    throw new IllegalStateException("you need set listener and implemented getCheckInLayout().");
                }
                View checkInLayout = listener.getCheckInLayout(parent);
                if (checkInLayout == null) {
                    throw new IllegalArgumentException("view == null");
                }
                return new CheckInLayoutHolder(checkInLayout);
        }

        // Reached only by a PinItemType constant that has no case in this switch.
        return null;
    }

    /**
     * Holder for a listener-built view; binding has no case for it.
     */
    private class MainLayoutHolder extends RecyclerView.ViewHolder {
        MainLayoutHolder(View itemView) {
            super(itemView);
        }
    }

    private class CheckInLayoutHolder extends RecyclerView.ViewHolder {
        CheckInLayoutHolder(View itemView) {
            super(itemView);
        }
    }

    private class CheckStatusHolder extends RecyclerView.ViewHolder {
        FNCropImageView avatar;
        TextView nameText, timeText, checkInText;
        FrameLayout checkInButton;
        ProgressBar progressBar;

        CheckStatusHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.img_check_avatar);
            nameText = itemView.findViewById(R.id.txt_check_name);
            timeText = itemView.findViewById(R.id.txt_check_time);
            checkInText = itemView.findViewById(R.id.txt_check_in);
            checkInButton = itemView.findViewById(R.id.fl_check_in);
            progressBar = itemView.findViewById(R.id.pb_check_in);

            // The crop is set once at creation, so each bind only swaps the image.
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    private class MoreButtonHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLayout;

        MoreButtonHolder(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.main_layout);
        }
    }

    private class CommentHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLayout;
        FNCropImageView avatar;
        TextView memberName, commentTime, commentContent;
        ImageView moreButton;

        CommentHolder(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.main_layout);
            avatar = itemView.findViewById(R.id.img_comment_avatar);
            memberName = itemView.findViewById(R.id.txt_member_name);
            commentTime = itemView.findViewById(R.id.txt_comment_time);
            commentContent = itemView.findViewById(R.id.txt_comment_content);
            moreButton = itemView.findViewById(R.id.img_more);

            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    private class AddCommentHolder extends RecyclerView.ViewHolder {
        RelativeLayout mainLayout;
        FNCropImageView avatar;
        EditText commentInput;
        ImageView sendButton;

        AddCommentHolder(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.main_layout);
            avatar = itemView.findViewById(R.id.img_comment_avatar);
            commentInput = itemView.findViewById(R.id.et_comment);
            sendButton = itemView.findViewById(R.id.img_send);

            // Makes the input's parent focusable in touch mode, so it can hold focus in place of
            // the EditText.
            ViewGroup parent = (ViewGroup) commentInput.getParent();
            parent.setFocusableInTouchMode(true);
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    private class MediaHolder extends RecyclerView.ViewHolder {
        FNCropRelativeLayout cropLayout;
        ImageView thumb;
        LinearLayout durationLayout;
        TextView durationText;

        MediaHolder(View itemView) {
            super(itemView);
            cropLayout = itemView.findViewById(R.id.rl_item);
            thumb = itemView.findViewById(R.id.img_thumb);
            durationLayout = itemView.findViewById(R.id.ll_video_duration);
            durationText = itemView.findViewById(R.id.txt_video_duration);

            cropLayout.setRoundRectCrop(0f, 0f, 1f, 1f, 0.05f, 0.05f, Path.Direction.CW);
        }
    }

    /**
     * Host callbacks and view factories: getMainLayout and getCheckInLayout must return non-null
     * views, and the result of onCommentSubmitted decides whether the input is cleared.
     */
    public interface Listener {
        View getMainLayout(ViewGroup parent);

        void onMediaClicked(CachedFile media);

        boolean onCommentSubmitted(String text);

        void onMoreClicked();

        void onPinClicked(PointModel pinItem);

        View getCheckInLayout(ViewGroup parent);
    }
}
