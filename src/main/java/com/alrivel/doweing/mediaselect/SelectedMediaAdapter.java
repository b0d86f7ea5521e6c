/*
 * Feeds a RecyclerView with SelectedMediaItem entries, showing either an add tile or a picture
 * thumbnail with a remove button. getItemViewType returns 0 for the add item and 1 for a picture,
 * and onCreateViewHolder inflates and scales the matching layout for that number. onBindViewHolder
 * routes taps to the SelectionListener. The item list is held by reference and shared with the
 * caller, and moveItem reorders it in place while keeping whatever sits at index 0 fixed.
 */
package com.alrivel.doweing.mediaselect;

import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNCropRelativeLayout;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class SelectedMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * onRemoveClick receives the holder's adapter position read at the moment of the tap, not the
     * position it was bound at.
     */
    public interface SelectionListener {
        void onAddClick();
        void onRemoveClick(int position);
    }

    private ResponsiveScaler scaler;
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    /**
     * The caller's own list, not a copy; changes made to it elsewhere need matching notify calls.
     */
    private ArrayList<SelectedMediaItem> items;
    private SelectionListener listener;

    public SelectedMediaAdapter(ResponsiveScaler scaler, ArrayList<SelectedMediaItem> items) {
        this.scaler = scaler;
        this.items = items;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false when either index is 0 or both are equal, so index 0 can never move. Otherwise
     * it removes and then reinserts: for [A,B,C,D], moving 1 to 3 gives [A,C,D] and then
     * [A,C,D,B], which matches the indexes notifyItemMoved expects.
     */
    public boolean moveItem(final int from, final int to) {
        if (from == 0 || to == 0)
            return false;

        if (from != to) {
            SelectedMediaItem item = items.remove(from);
            items.add(to, item);
            notifyItemMoved(from, to);
            return true;
        }

        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * These values must match the case labels in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        SelectedMediaItem item = items.get(position);
        // The "Add sign"
        if (item.isAddItem) {
            return 0;
        }
        // The picture
        else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        SelectedMediaItem item = items.get(position);
        if (item.isAddItem) {
            // The "Add sign"
            AddViewHolder vh = (AddViewHolder) holder;
            // The target is the holder's own itemView field, the inner rl_item_view layout, not
            // the inflated root. A fresh listener is set on each bind, replacing any left on a
            // recycled view.
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddClick();
                    }
                }
            });
        }
        else {
            // The picture
            MediaViewHolder vh = (MediaViewHolder) holder;
            if (item.media != null) {
                // The placeholder is shown both when the loader reports false and when the item
                // has no picture.
                if (!imageLoader.displayFile(item.media, vh.thumb)) {
                    vh.thumb.setImageResource(R.drawable.place_holder_pic2);
                }
            }
            else {
                vh.thumb.setImageResource(R.drawable.place_holder_pic2);
            }
            vh.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reading the position at tap time follows moves made since binding, and
                        // it can be RecyclerView.NO_POSITION (-1) if the holder was already
                        // removed.
                        listener.onRemoveClick(holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            // The "Add sign"
            case 0: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_choose_media_files_item1, parent, false);
                scaler.scaleTree(view);
                return new AddViewHolder(view);
            }

            // The picture
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_choose_media_files_item2, parent, false);
                scaler.scaleTree(view);
                return new MediaViewHolder(view);
            }
        }
        return null;
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shadows RecyclerView.ViewHolder.itemView with the inner rl_item_view layout, so code
         * that holds a MediaViewHolder reaches that layout instead of the root.
         */
        FNCropRelativeLayout itemView;
        FNCropImageView thumb;
        ImageView removeButton;

        MediaViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView.findViewById(R.id.rl_item_view);
            thumb = itemView.findViewById(R.id.iv_thumb);
            removeButton = itemView.findViewById(R.id.iv_remove);

            // The container and the thumbnail get identical crop arguments, and AddViewHolder uses
            // the same values.
            this.itemView.setRoundRectCrop(0.0f, 0.0f, 1.0f, 1.0f, 0.05f, 0.05f, Path.Direction.CW);
            thumb.setRoundRectCrop(0.0f, 0.0f, 1.0f, 1.0f, 0.05f, 0.05f, Path.Direction.CW);
        }
    }

    public class AddViewHolder extends RecyclerView.ViewHolder {
        FNCropRelativeLayout itemView;

        public AddViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView.findViewById(R.id.rl_item_view);

            this.itemView.setRoundRectCrop(0.0f, 0.0f, 1.0f, 1.0f, 0.05f, 0.05f, Path.Direction.CW);
        }
    }
}
