/*
 * Renders a list of CheckInItem entries, choosing a row layout from each item's type field: type 1
 * gives a row with a "more" button, type 2 a preview row with no bound data, and any other value a
 * member row with avatar, name, relative time and a colored status label. onCreateViewHolder
 * inflates and scales the layout for that type. onBindViewHolder then fills it by checking which
 * holder class it received. Clicks on the more button go to a listener set through
 * setMoreListener.
 */
package com.alrivel.doweing.fragment.group.view.checkin;

import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class CheckInAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Loads avatar files. The boolean from displayFile decides whether the guest image is shown
     * instead.
     */
    private ImageLoaderManager settings = ImageLoaderManager.getInstance();
    /**
     * Kept as passed, not copied, so the caller's later edits to this list show up in getItemCount
     * and binding.
     */
    private ArrayList<CheckInItem> items;

    private OnMoreClickListener moreListener;

    public CheckInAdapter(ArrayList<CheckInItem> items) {
        this.items = items;
    }

    /**
     * May be null or set after rows are bound, because the click handler reads this field only
     * when a click happens.
     */
    public void setMoreListener(OnMoreClickListener listener) {
        moreListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type value picks the holder in onCreateViewHolder: 1 is the more row, 2 the preview
        // row, and anything else a check-in row.
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setTag(position);
        CheckInItem item = items.get(position);

        if (holder instanceof CheckInHolder) {
            CheckInHolder myHolder = (CheckInHolder) holder;
            // The guest drawable is used when there is no picture or displayFile returns false.
            // This also replaces the old image left in a recycled holder.
            if (item.picture == null || !settings.displayFile(item.picture, myHolder.avatar))
                myHolder.avatar.setImageResource(R.drawable.group_avatar_guest);

            // A null name is shown as empty text, so a recycled row never keeps the previous
            // member's name.
            myHolder.nameView.setText(item.name == null ? "" : item.name);
            // A time of 0 or less hides the time view with GONE, which also removes its space from
            // the layout.
            if (item.time > 0) {
                myHolder.timeView.setVisibility(View.VISIBLE);
                myHolder.timeView.setText(TimeFormatter.formatRelativeTime(holder.itemView.getContext(), item.time));
            } else
                myHolder.timeView.setVisibility(View.GONE);

            // Status 0 shows a gray "not checked in", 1 a primary-colored manual check-in and 2 a
            // safe-colored automatic one. Any other value leaves the text and color from the row
            // this holder last showed.
            switch (item.status) {
                case 0:
                    myHolder.infoView.setText(R.string.title_no_check_in);
                    myHolder.infoView.setTextColor(myHolder.infoView.getResources().getColor(R.color.dw_gray4));
                    break;

                case 1:
                    myHolder.infoView.setText(R.string.title_manual_checked_in);
                    myHolder.infoView.setTextColor(myHolder.infoView.getResources().getColor(R.color.dw_primary));
                    break;

                case 2:
                    myHolder.infoView.setText(R.string.title_auto_checked_in);
                    myHolder.infoView.setTextColor(myHolder.infoView.getResources().getColor(R.color.dw_safe));
                    break;
            }

        } else if (holder instanceof MoreHolder) {
            MoreHolder myHolder = (MoreHolder) holder;
            // A new click listener is set on every bind, replacing the one from the holder's
            // previous position.
            myHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (moreListener != null)
                        moreListener.onMoreClick();
                }
            });

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A new scaler is built on every call, with a 1080x1920 reference size, and scales each
        // inflated view tree before it is wrapped in a holder.
        ResponsiveScaler scaler = new ResponsiveScaler(parent.getContext(), 1080, 1920, 0);
        switch (viewType) {
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_pin_sliding_up_item8, parent, false);
                scaler.scaleTree(view);
                return new MoreHolder(view);
            }
            case 2: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_checked_in_preview, parent, false);
                scaler.scaleTree(view);
                return new PreviewHolder(view);
            }
            default: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_pin_sliding_up_item7, parent, false);
                scaler.scaleTree(view);
                return new CheckInHolder(view);
            }
        }
    }

    class CheckInHolder extends RecyclerView.ViewHolder {
        FNCropImageView avatar;
        TextView nameView, timeView, infoView;

        CheckInHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.img_check_avatar);
            nameView = itemView.findViewById(R.id.txt_check_name);
            timeView = itemView.findViewById(R.id.txt_check_time);
            infoView = itemView.findViewById(R.id.txt_check_info);
            // The circular crop centered on the avatar is set once here, so binding only has to
            // change the image.
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    /**
     * Holds no views, and onBindViewHolder has no branch for it, so preview rows show their layout
     * unchanged.
     */
    class PreviewHolder extends RecyclerView.ViewHolder {
        PreviewHolder(View itemView) {
            super(itemView);
        }
    }

    class MoreHolder extends RecyclerView.ViewHolder {
        Button moreButton;

        MoreHolder(View itemView) {
            super(itemView);

            moreButton = itemView.findViewById(R.id.btn_more);
        }
    }

    public interface OnMoreClickListener {
        void onMoreClick();
    }
}
