/*
 * Shows the photos of every point in a group in a three-column grid, newest first, and opens a
 * preview on tap. open stores the group before the fragment is shown; onCreate builds the scaler
 * and adapter and starts the point query, whose callback replaces albums and rebuilds the list.
 * refreshList flattens each point's photos into galleryItems, the same list the adapter reads,
 * sorts it and notifies the adapter, and it also runs on every resume. Clicks map the grid
 * position to a position among the previewable items.
 */
package com.alrivel.doweing.fragment.gallery;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ModelBatchConsumer;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.gallery.adapter.GalleryAdapter;
import com.alrivel.doweing.fragment.gallery.adapter.GalleryItem;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.preview.PreviewFragment;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNGridView;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class GalleryFragment extends BaseFragment {
    private static final String TAG = GalleryFragment.class.getSimpleName();

    private GalleryAdapter adapter;
    private ResponsiveScaler screenScaler;
    private FNGridView gridView;

    private GroupLocation albumInfo;
    private Collection<PointModel> albums = new ArrayList<>();
    /**
     * Shared by reference with the adapter, so refreshList clears and refills it in place instead
     * of assigning a new list.
     */
    private ArrayList<GalleryItem> galleryItems = new ArrayList<>();

    private int pendingPosition = -2;    // -2: Disable adjust position, -1: adjust position finished, Other: position need to smooth scroll

    public static void open(boolean withAnimation, GroupLocation albumInfo) {
        GalleryFragment fragment = new GalleryFragment();
        // Set on the new instance before it is shown, because onCreate passes it to the point
        // query.
        fragment.albumInfo = albumInfo;
        FragmentNavigator.getInstance().show(fragment, withAnimation);
    }

    private void refreshList() {
        Tracker.start();
        Tracker.Event e = Tracker.newEvent();
        galleryItems.clear();

        for (PointModel albumLoc : albums) {
            for (Picture file : albumLoc.getPhotos()) {
                // The third argument is the picture's created time (kept under getSize), and it
                // becomes GalleryItem.time, the key the sort below uses.
                galleryItems.add(new GalleryItem(albumLoc, file, file.getSize()));
            }
        }

        Collections.sort(galleryItems, new Comparator<GalleryItem>() {
            @Override
            public int compare(GalleryItem lhs, GalleryItem rhs) {
                // Arguments reversed for descending order: times 100, 300 and 200 come out as 300,
                // 200, 100.
                return Long.compare(rhs.time, lhs.time);
            }
        });

        adapter.notifyDataSetChanged();

        // Any value other than the two sentinels is a position to reach; it is scrolled to once
        // and then set to -1 so later refreshes leave the scroll alone.
        if (pendingPosition != -2 && pendingPosition != -1) {
            gridView.smoothScrollToPosition(pendingPosition);
            pendingPosition = -1;
        }

        e.record(TAG, "refreshList: itemSize: " + galleryItems.size());
    }

    @Override
    public void finish() {
        Tracker.start();
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here, ahead of onCreateView, because the adapter and the inflated layout both
        // scale with it.
        screenScaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
        adapter = new GalleryAdapter(requireContext(), galleryItems, screenScaler);
        // The result arrives through loadCallback, which rebuilds the list only when there is no
        // error.
        GroupApi.queryGroupPoints(albumInfo, null, loadCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // Check orientation
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Lock drawer
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Set ActionBar
        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setTitleDefaultColor(getString(R.string.actionbar_all_files), Gravity.CENTER, null);
        actionBar.setStartImage(R.drawable.btn_nav_x_close_black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                finish();
            }
        });
        actionBar.show();

        View v = inflater.inflate(R.layout.fragment_gallery_grid, container, false);
        screenScaler.scaleTree(v);

        // GridView
        gridView = (FNGridView) v.findViewById(R.id.gv_gallery);
        gridView.setCacheColorHint(0);
        gridView.setSelector(R.color.transparent);
        gridView.setNumColumns(3);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Cancels pending thumbnail loads for every holder the adapter created before the views go
        // away.
        adapter.recycle();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the grid from the current albums each time the fragment returns to the
        // foreground, whether or not the query result has arrived yet.
        refreshList();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Tracker.start();

            GalleryItem.ItemType type = adapter.getItem(position).type;
            if (type == GalleryItem.ItemType.TYPE_IMAGE || type == GalleryItem.ItemType.TYPE_VIDEO) {
                ArrayList<GroupListItem> items = new ArrayList<>();

                // Number of non-media items before the clicked position
                int gapCount = 0;
                // Walks every adapter item, collecting media items with a file into the preview
                // list and counting non-media items that sit before the clicked position.
                for (int i = 0; i < adapter.getCount(); i++) {
                    GalleryItem galleryItem = adapter.getItem(i);

                    switch (galleryItem.type) {
                        case TYPE_IMAGE:
                        case TYPE_VIDEO:
                            if (galleryItem.file != null) {
                                // The label numbers media items skipping earlier gaps: with one
                                // non-media item before index 4, a click past it and 10 items in
                                // total, index 4 becomes "(4/9)".
                                items.add(new GroupListItem(i,
                                        galleryItem.file.getLocalFile().getName(), "(" + (i + 1 - gapCount) + "/" + (adapter.getCount() - gapCount) + ")", null,
                                        galleryItem.album.getLatLng(), galleryItem.file, false));
                            }
                            break;

                        default:
                            if (i < position) {
                                gapCount++;
                            }
                            break;
                    }
                }

                // Starts the preview at the clicked position minus the gaps before it; for
                // example, position 5 with two non-media items before it opens preview item 3.
                PreviewFragment.newInstanceWithTarget(
                        GalleryFragment.this,
                        7,
                        position - gapCount, false, items.toArray(new GroupListItem[0]));
            }
        }
    };

    private ModelBatchConsumer<GroupLocation> loadCallback = new ModelBatchConsumer<GroupLocation>() {
        @Override
        public void onDataReady(ApiError e, GroupLocation item, ArrayList<PointModel> anyCollections) {
            Tracker.start();
            // Drops the result when the fragment is no longer attached, so a detached fragment's
            // adapter and grid are not touched.
            if (!isAdded()) return;

            if (e == null) {
                // Keeps the callback's list itself, not a copy.
                albums = anyCollections;
                refreshList();
            }
        }
    };
}
