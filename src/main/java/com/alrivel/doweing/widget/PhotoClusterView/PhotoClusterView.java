/*
 * Lays out up to five photos as a collage inside a six-column GridLayoutManager. setPhotos is the
 * entry point: it stores the list, gives each item its span and pixel size from per-count tables,
 * installs a new adapter and chooses vertical or horizontal orientation. A tap rebuilds the full
 * photo list and passes it, together with the pin and the tapped item, to the listener. Call
 * setPin and setListener before the user taps.
 */
package com.alrivel.doweing.widget.PhotoClusterView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.PointModel;

import java.util.ArrayList;

public class PhotoClusterView extends RecyclerView {
    // Tables are indexed by visible item count (1 to 5), then by item position.
    private static final int[][] SPAN_COUNTS = {
        {6}, {6,6}, {6,3,3}, {6,2,2,2}, {3,3,2,2,2}
    };
    /**
     * Heights as fractions of the usable width in full-width mode; for example, three photos with
     * 1000 px usable give heights 562, 281 and 281.
     */
    private static final float[][] HEIGHT_RATIOS_FULL_WIDTH = {
            {0.562f}, {0.562f, 0.562f}, {0.562f, 0.281f, 0.281f}, {0.562f, 0.187f,0.187f,0.187f}, {0.281f, 0.281f,0.187f,0.187f,0.187f}
    };
    /**
     * Cell widths as fractions of the usable width when fullWidth is false; with three photos and
     * 1000 px usable they are 600, 400 and 400.
     */
    private static final float[][] WIDTH_RATIOS = {
            {1f}, {0.5f,0.5f}, {0.6f,0.4f,0.4f}, {0.6f,0.4f,0.4f,0.4f}, {0.5f,0.5f,0.5f,0.5f,0.5f}
    };
    /**
     * Heights in the same non-full-width mode, also scaled by the usable width, so the first of
     * three photos at 1000 px is 1066 px tall.
     */
    private static final float[][] HEIGHT_RATIOS = {
            {1.778f}, {0.889f,0.889f}, {1.066f,0.533f,0.533f}, {1.066f, 0.355f, 0.355f, 0.355f}, {0.889f, 0.889f, 0.592f, 0.592f, 0.592f}
    };

    private GridLayoutManager layoutManager;
    private PhotoAdapter adapter;
    private ArrayList<PhotoClusterItem> items;
    private PointModel pin;
    private boolean fullWidth = true;
    private OnClusterListener listener;

    public interface OnClusterListener {
        void onClusterClick(PointModel data, ArrayList<CachedFile> photos, PhotoClusterItem item);
    }

    public PhotoClusterView(Context context) {
        this(context, null);
    }

    public PhotoClusterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoClusterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Six columns let span 6 fill a row, span 3 take half of it and span 2 take a third.
        layoutManager = new GridLayoutManager(context, 6, RecyclerView.VERTICAL, false);
        DividerItemDecoration horizontalDecoration = new DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL);
        DividerItemDecoration verticalDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        horizontalDecoration.setDrawable(context.getResources().getDrawable(R.drawable.shape_gallery_divider));
        verticalDecoration.setDrawable(context.getResources().getDrawable(R.drawable.shape_gallery_divider));

        setLayoutManager(layoutManager);
        addItemDecoration(horizontalDecoration);
        addItemDecoration(verticalDecoration);
    }

    private PhotoAdapter.OnItemClickListener itemClickListener = new PhotoAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            ArrayList<CachedFile> list = new ArrayList<>();
            // Collects every item's photo, including items beyond the five shown.
            for (PhotoClusterItem item : items) {
                list.add(item.photo);
            }
            if(listener != null) {
                listener.onClusterClick(pin, list, items.get(position));
            }
        }
    };

    private void applyItemSizes(ArrayList<PhotoClusterItem> list, int parentWidth) {
        // Ten pixels are taken off the parent width; when that leaves a negative value, no size is
        // changed and items keep their previous or default sizes.
        int itemWidth = parentWidth - 10;
        if(itemWidth < 0) return;
        float photoRatio = 0;
        int count = list.size() > 5 ? 5 : list.size();
        for(int i = 0; i < count; i++) {
            if(fullWidth) {
                photoRatio = HEIGHT_RATIOS_FULL_WIDTH[count-1][i];
                // -1 is MATCH_PARENT, so in full-width mode each cell fills the width given by its
                // span.
                list.get(i).width = -1;
                list.get(i).height = (int)(itemWidth*photoRatio);
            }
            else {
                photoRatio = HEIGHT_RATIOS[count-1][i];
                list.get(i).width = (int)(itemWidth*WIDTH_RATIOS[count-1][i]);
                list.get(i).height = (int)(itemWidth*photoRatio);
            }
        }
    }

    private void setSpanCount(final ArrayList<PhotoClusterItem> list) {
        int count = list.size() > 5 ? 5 : list.size();
        for(int i = 0; i < count; i++) {
            list.get(i).spanCount = SPAN_COUNTS[count-1][i];
        }

        // The lookup reads the same list, and the adapter reports at most five items, so it is
        // only asked about positions 0 to 4.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return list.get(position).spanCount;
            }
        });
    }

    public void setPhotos(ArrayList<PhotoClusterItem> items, boolean fullWidth, int parentWidth) {
        this.items = items;
        this.fullWidth = fullWidth;
        // Spans and sizes must be stored before the adapter is set, because onCreateViewHolder
        // reads width and height from the items.
        setSpanCount(items);
        applyItemSizes(items, parentWidth);
        // A new adapter on each call means holders sized for the previous list are not reused.
        adapter = new PhotoAdapter();
        adapter.setClickListener(itemClickListener);
        adapter.setItems(items);
        setAdapter(adapter);
        layoutManager.setOrientation(fullWidth ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL);
        adapter.notifyDataSetChanged();
    }

    public void setListener(OnClusterListener listener) {
        this.listener = listener;
    }

    public void setPin(PointModel pin) {
        this.pin = pin;
    }
}
