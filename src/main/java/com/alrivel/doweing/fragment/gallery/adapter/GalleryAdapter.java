/*
 * Supplies grid cells for a GalleryItem list owned by the caller, which may refill it and then
 * call notifyDataSetChanged. An image cell is built once per recycled view as a square
 * ThumbnailFrame stacking a thumbnail, an overlay container, a check mark and a border, with its
 * ViewHolder kept in the view's tag and in holders. Each bind loads the picture, sets the border
 * from checked and hides the overlay and check mark. recycle cancels every holder's pending load.
 */
package com.alrivel.doweing.fragment.gallery.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.SelectableListAdapter;

import java.util.ArrayList;

public class GalleryAdapter extends SelectableListAdapter {
    private Context context;
    private ArrayList<GalleryItem> items;
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private ResponsiveScaler scaler;

    /**
     * Grows by one for each image cell created and is never trimmed here, so recycle can reach
     * every thumbnail handed to the loader.
     */
    private ArrayList<ViewHolder> holders = new ArrayList<>();


    public GalleryAdapter(Context context, ArrayList<GalleryItem> items, ResponsiveScaler scaler) {
        this.context = context;
        this.items = items;
        this.scaler = scaler;
    }

    public void recycle() {
        for (ViewHolder holder : holders) {
            imageLoader.cancelDisplay(holder.thumbnail);
        }
    }

    @Override
    public boolean isItemSelectable(int position) {
        // No position counts as selectable, whatever the item.
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public GalleryItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list is re-sorted.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is the view type, which keeps it within 0 to getViewTypeCount()-1 as
        // ListView requires, and a recycled view is only offered back for the same type.
        return items.get(position).type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return GalleryItem.ItemType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryItem item = getItem(position);

        switch (item.type) {
            case TYPE_IMAGE: {
                ViewHolder tempHolder;
                // A new view is built only when none is recycled; because views are separated by
                // type, a recycled one here is an image frame carrying a ViewHolder tag.
                if (convertView == null) {
                    tempHolder = new ViewHolder();
                    holders.add(tempHolder);

                    ThumbnailFrame frame = new ThumbnailFrame(context);
                    convertView = frame;

                    // For cell border
                    frame.setPadding(1, 1, 1, 1);

                    // Thumbnail
                    tempHolder.thumbnail = new ImageView(context);
                    tempHolder.thumbnail.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    tempHolder.thumbnail.setBackgroundColor(
                            parent.getResources().getColor(R.color.dw_gray1));
                    frame.addView(tempHolder.thumbnail);

                    // Overlay container
                    tempHolder.container = new LinearLayout(context);
                    tempHolder.container.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    frame.addView(tempHolder.container);

                    // Checkbox
                    tempHolder.checkBox = new ImageView(context);
                    tempHolder.checkBox.setLayoutParams(new FrameLayout.LayoutParams(
                            115, 115, Gravity.END));
                    tempHolder.checkBox.setImageResource(R.drawable.btn_album_check_selected);
                    frame.addView(tempHolder.checkBox);

                    // Border
                    tempHolder.border = new ImageView(context);
                    tempHolder.border.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    frame.addView(tempHolder.border);

                    // Scaling runs once on the new tree; recycled cells are already scaled.
                    scaler.scaleTree(convertView);
                    convertView.setTag(tempHolder);
                } else {
                    tempHolder = (ViewHolder) convertView.getTag();
                }

                // Check photo
                if (item.file != null) {
                    tempHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // Display image from local file
                    if (!imageLoader.displayFile(item.file, tempHolder.thumbnail)) {
                        // Clears the old bitmap when the loader does not take the file, so a
                        // recycled cell never keeps a previous picture.
                        tempHolder.thumbnail.setImageBitmap(null);
                    }
                } else {
                    // No picture: the error icon is centered rather than cropped.
                    tempHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                    tempHolder.thumbnail.setImageResource(R.drawable.icon_image_error);
                }

                // Re-set on every bind because the cell may be recycled from a checked item.
                tempHolder.border.setBackgroundResource(
                        item.checked ? R.drawable.shape_boder_press : R.color.transparent);
                tempHolder.checkBox.setVisibility(View.GONE);
                tempHolder.container.setVisibility(View.GONE);
                return convertView;
            }

            case TYPE_VIDEO: {
                // A video cell shows an empty frame; a recycled one is returned as is.
                if (convertView == null) {
                    convertView = new ThumbnailFrame(context);
                }
                return convertView;
            }

            default:
                return null;
        }
    }

    /**
     * Holds the four child views of one image cell so binding skips lookups.
     */
    private class ViewHolder {
        LinearLayout container;
        ImageView thumbnail;
        ImageView checkBox;
        ImageView border;
    }

    @SuppressLint("ViewConstructor")
    private class ThumbnailFrame extends FrameLayout {
        public ThumbnailFrame(Context context) {
            super(context);
        }

        // Keeps the cell square when the width is exact
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With an exact width the height becomes the same exact size, so a 360-pixel column
            // gives a 360 by 360 cell; other width modes keep the parent's height spec.
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                            ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY)
                            : heightMeasureSpec);
        }
    }
}
