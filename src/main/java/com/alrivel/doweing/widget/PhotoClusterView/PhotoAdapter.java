/*
 * Feeds at most five cluster photos into a RecyclerView, sizing each cell from its item's
 * precomputed width and height. When there are more than five items, the fifth cell shows a mask
 * with the number of photos left over. A tap on a cell is passed to the click listener with that
 * cell's position.
 */
package com.alrivel.doweing.widget.PhotoClusterView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.util.ImageLoaderManager;

import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
    /**
     * setItems replaces this reference with the caller's list, so later changes to that list are
     * seen here.
     */
    private ArrayList<PhotoClusterItem> items = new ArrayList<>();
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private OnItemClickListener clickListener;

    interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        PhotoClusterItem item = items.get(position);
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_photo_cluster, parent, false);
        FrameLayout mainLayout = (FrameLayout) view.findViewById(R.id.main_layout);
        ViewGroup.LayoutParams lp = mainLayout.getLayoutParams();
        // A width of -1 equals MATCH_PARENT, which is what the cluster view stores in full-width
        // mode.
        lp.width = item.width;
        lp.height = item.height;
        mainLayout.setLayoutParams(lp);
        return new PhotoAdapter.PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, final int position) {
        Picture photo = items.get(position).photo;
        // The placeholder shows when the item has no photo or displayFile returns false.
        if (photo == null || !imageLoader.displayFile(photo, holder.photoView)) {
            holder.photoView.setImageResource(R.drawable.place_holder_pic1);
        }

        // With 8 items, the cell at position 4 gets the mask and the text "3".
        if (position == 4 && items.size() > 5) {
            holder.maskLayout.setVisibility(View.VISIBLE);
            holder.countText.setText(String.valueOf(items.size() - 5));
        }
        else {
            // The mask is hidden explicitly so a holder that showed it before is not left masked.
            holder.maskLayout.setVisibility(View.GONE);
        }

        // The click handler captures the position at bind time and reports that value.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) {
                    clickListener.onItemClick(v, position);
                }
            }
        });
    }

    public void setItems(ArrayList<PhotoClusterItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // Caps the cell count at five; a list with fewer items shows all of them, and an empty
        // list shows none.
        return items.size() > 5 ? 5 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A distinct type per position keeps holders from being shared between cells of different
        // sizes.
        return position;
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {
        FrameLayout mainLayout;
        FrameLayout maskLayout;
        ImageView photoView;
        TextView countText;

        PhotoViewHolder(View itemView) {
            super(itemView);
            mainLayout = (FrameLayout)itemView.findViewById(R.id.main_layout);
            maskLayout = (FrameLayout)itemView.findViewById(R.id.fl_mask);
            photoView = (ImageView) itemView.findViewById(R.id.iv_photo);
            countText = (TextView) itemView.findViewById(R.id.tv_count);
        }
    }
}
