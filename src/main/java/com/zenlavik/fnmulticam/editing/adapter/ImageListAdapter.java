/*
 * Shows image thumbnails in a grid or list, followed by one trailing add cell that uses the plus
 * drawable. Tapping a thumbnail reports its path, bitmap and position through ImageSelectListener.
 * Tapping the add cell reports null path and null bitmap with position images.size().
 */
package com.zenlavik.fnmulticam.editing.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import app.device.net.ViewScaler;

import java.util.ArrayList;

public class ImageListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<ImageItem> images;
    private ViewScaler scaler;
    private ImageSelectListener listener;

    public ImageListAdapter(Activity activity, ArrayList<ImageItem> images) {
        // A scaler is made here and again for each newly inflated cell; only the one made in
        // getView is used to scale.
        this.scaler = new ViewScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.images = images;
    }

    public void setListener(ImageSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // One more than the image count, for the add cell at the end.
        return images.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Only valid below images.size(); the add cell has no element.
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ImageHolder holder;
        if (convertView == null) {
            holder = new ImageHolder();
            scaler = new ViewScaler(activity, 1080, 1920, 0);
            convertView = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_editing_choose_imagelistitem, null);

            // Scaling runs only on fresh inflation; recycled cells are already scaled.
            scaler.scaleViewTree(convertView);
            holder.image = (ImageView) convertView.findViewById(IdRes.add_image);

                convertView.setTag(holder);
        } else {
            holder = (ImageHolder) convertView.getTag();

        }

        // True for image cells, i.e. position < images.size().
        if(position+1 != getCount()) {
            holder.image.setImageBitmap(images.get(position).bitmap);
        } else {
            holder.image.setImageResource(DrawableIds.mc_editing_add);
        }

        // Set on every bind so that the captured position matches the cell's current content;
        // listener is called without a null check, so setListener must come before the first tap.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add cell: the null path and null bitmap let the receiver tell it apart from a
                // real image.
                if (position > images.size() - 1) {
                    listener.onImageSelected(null, null, position);
                } else {
                    listener.onImageSelected(images.get(position).path, images.get(position).bitmap, position);
                }
            }
        });
        return convertView;
    }

    private class ImageHolder {
        public ImageView image;
    }

    public interface ImageSelectListener {
        void onImageSelected(String path, Bitmap bitmap, int position);
    }
}
