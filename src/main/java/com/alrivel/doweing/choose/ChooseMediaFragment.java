/*
 * Shows an editable three-column grid of pictures, with an "add" cell in front, and returns the
 * chosen pictures to the fragment that opened it. start sets the target fragment, request code and
 * initial pictures before the fragment is shown, and onCreate turns them into items, the list the
 * adapter draws. Tapping the add cell opens a gallery under request code 0. handleActivityResult
 * swaps the local-only pictures for the gallery's answer, which comes back asynchronously. Drags
 * reorder items through the touch helper. Confirm stores the picture list in resultIntent so that
 * finish reports RESULT_OK; the back arrow leaves it null and reports RESULT_CANCELED.
 */
package com.alrivel.doweing.choose;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.mediaselect.SelectedMediaAdapter;
import com.alrivel.doweing.mediaselect.SelectedMediaItem;
import com.alrivel.doweing.f.gallery.GalleryFragment;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.io.File;
import java.util.ArrayList;

public class ChooseMediaFragment extends BaseFragment {
    /**
     * Stays null until confirm is tapped, and finish uses it to choose between RESULT_OK and
     * RESULT_CANCELED.
     */
    private Intent resultIntent;
    /**
     * Set by start and read once in buildItems, so it must be non-null before onCreate runs.
     */
    private ArrayList<Picture> initialMedia;
    /**
     * The list given to the adapter; each change here is followed by a notify call. Entries whose
     * media is null are the add cell.
     */
    private ArrayList<SelectedMediaItem> items = new ArrayList<>();

    /**
     * Keeps the grid order and skips entries without media. For example [add, p1, p2] gives [p1,
     * p2].
     */
    private ArrayList<Picture> toMediaList(ArrayList<SelectedMediaItem> items) {
        ArrayList<Picture> media = new ArrayList<>();
        for (SelectedMediaItem item : items) {
            if (item.media != null) {
                media.add(item.media);
            }
        }
        return media;
    }

    /**
     * The caller and requestCode set here are where finish sends its result.
     */
    public static void start(BaseFragment caller, int requestCode, ArrayList<Picture> initialMedia) {
        ChooseMediaFragment fragment = new ChooseMediaFragment();
        fragment.setTargetFragment(caller, requestCode);
        fragment.initialMedia = initialMedia;
        FragmentNavigator.getInstance().showFragment(fragment, false, 2);
    }

    /**
     * The add cell goes in first, at position 0, and the pictures follow in the given order.
     */
    private void buildItems() {
        items.add(SelectedMediaItem.createAddItem());
        for (Picture picture : initialMedia) {
            items.add(SelectedMediaItem.createMediaItem(picture));
        }
    }

    private RecyclerView recyclerView;
    private SelectedMediaAdapter adapter;
    private GridLayoutManager layoutManager;
    private ResponsiveScaler scaler;
    /**
     * The holder being dragged, which is enlarged at drag start and set back to normal scale when
     * the drag goes idle.
     */
    private RecyclerView.ViewHolder selectedHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaler = new ResponsiveScaler(requireContext(),
                1080, 1920,
                0);
        // Items are built here, before onCreateView hands the same list to the adapter.
        buildItems();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FNActionBar actionBar;
        // Forces portrait before the layout is built.
        if (requireActivity().getRequestedOrientation() !=
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The side drawer stays closed and cannot be opened while this screen is shown.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setTitleDefaultColor(getString(R.string.point_media_title), Gravity.CENTER, null);
        actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                finish();
            }
        });
        actionBar.setEndText(getString(R.string.confirm_save), getResources().getColor(
                R.color.dw_primary), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                // The extra is put on the host activity's own intent, not a new one. A non-null
                // resultIntent is what makes finish report RESULT_OK.
                Intent intent = requireActivity().getIntent();
                // The list follows items as they stand now, so drag reordering carries over into
                // the result.
                intent.putExtra("EXTRA_CHOOSE_MEDIA_FILES", toMediaList(items));
                resultIntent = intent;
                finish();
            }

        });
        actionBar.show();
        View view = inflater.inflate(R.layout.fragment_choose_media_files,
                container, false);
        recyclerView = view.findViewById(R.id.rv_media_files);
        adapter = new SelectedMediaAdapter(scaler, items);
        // A grid of three columns, so with the add cell and 4 pictures the grid has two rows.
        layoutManager = new GridLayoutManager(requireContext(), 3);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setListener(adapterListener);
        // Enables drag reordering with the callback defined below.
        touchHelper.attachToRecyclerView(recyclerView);
        // Sizes the inflated views through the scaler built in onCreate.
        scaler.scaleTree(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops the reference to the enlarged holder so it does not outlive the view.
        if (selectedHolder != null) {
            selectedHolder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void finish() {
        // A result is sent only when the target is a BaseFragment; otherwise the fragment just
        // closes.
        if (getTargetFragment() instanceof BaseFragment) {
            if (resultIntent != null) {
                ((BaseFragment) getTargetFragment()).dispatchActivityResult(
                        getTargetRequestCode(),
                        Activity.RESULT_OK,
                        resultIntent);
            } else {
                ((BaseFragment) getTargetFragment()).dispatchActivityResult(
                        getTargetRequestCode(),
                        Activity.RESULT_CANCELED,
                        null);
            }
        }
        super.finish();
    }

    /**
     * Only a successful result for request code 0, the gallery opened in onAddClick, is handled;
     * anything else is ignored.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                String[] paths = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
                // drop the local-only media; the gallery result replaces them
                ArrayList<SelectedMediaItem> localMedia = new ArrayList<>();
                for (SelectedMediaItem item : items) {
                    if (item.media != null && item.media.isLocalOnly()) localMedia.add(item);
                }
                // Pictures that are not local-only, and the add cell, stay where they are.
                items.removeAll(localMedia);
                for (int i = 0; i < items.size(); i++) {
                    Picture media = items.get(i).media;
                    if (media != null && media.isLocalOnly()) {
                        localMedia.remove(i);
                        i--;
                    }
                }
                // FileProcessor takes File objects, so each returned path is wrapped.
                ArrayList<File> files = new ArrayList<>();
                for (String fileName : paths) {
                    File file = new File(fileName);
                    files.add(file);
                }
                // The callback is asynchronous. On error none of the new files are added, and the
                // old local items, already removed, are put back after the remaining items, where
                // new pictures are appended.
                FileProcessor.queryFiles(files.toArray(new File[0]), new ListKeyCallback() {
                    @Override
                    public void onDataReady(ApiError error, ArrayList<CachedFile> cachedFiles) {
                        if (error != null) {
                            items.addAll(localMedia);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        // Only Picture results become items, added at the end; other CachedFile
                        // types are dropped.
                        for (CachedFile file : cachedFiles) {
                            if (file instanceof Picture) {
                                items.add(SelectedMediaItem.createMediaItem((Picture) file));
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    private SelectedMediaAdapter.SelectionListener adapterListener
            = new SelectedMediaAdapter.SelectionListener() {
        @Override
        public void onRemoveClick(int position) {
            // Uses the adapter position directly as the index into items.
            items.remove(position);
            adapter.notifyItemRemoved(position);
        }

        @Override
        public void onAddClick() {
            // Pictures that are not local-only count against the gallery limit. The paths of
            // local-only ones are handed to the gallery as its starting selection. For example,
            // with 5 such pictures the gallery allows 20 - 5 = 15.
            ArrayList<String> otherPaths = new ArrayList<>();
            int photoCount = 0;
            for (SelectedMediaItem item : items) {
                Picture media = item.media;
                if (media == null) continue;
                if (media.isLocalOnly()) {
                    otherPaths.add(media.getLocalFile().getAbsolutePath());
                } else {
                    photoCount++;
                }
            }
            // Request code 0 is the one handleActivityResult looks for.
            GalleryFragment.startWithSelection(
                    ChooseMediaFragment.this,
                    0,
                    82,
                    GalleryFragment.LayoutType.GRID,
                    20 - photoCount,
                    otherPaths.toArray(new String[0]));
        }
    };

    /**
     * Allows drags in all four directions, and the swipe flags of 0 turn swiping off.
     */
    private ItemTouchHelper touchHelper = new ItemTouchHelper(
            new ItemTouchHelper.SimpleCallback(
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                            ItemTouchHelper.START | ItemTouchHelper.END, 0) {
                //Drag
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                    int sourcePosition = source.getAdapterPosition();
                    int targetPosition = target.getAdapterPosition();
                    // The boolean from moveItem tells ItemTouchHelper whether the move took place.
                    return adapter.moveItem(sourcePosition, targetPosition);
                }

                //swipe, unused
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                }

                @Override
                public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.onSelectedChanged(viewHolder, actionState);
                    switch (actionState) {
                        // The drag has ended, so the enlarged holder goes back to scale 1. The
                        // reference is kept until the next drag or onDestroyView.
                        case ItemTouchHelper.ACTION_STATE_IDLE:
                            if (selectedHolder == null) return;
                            selectedHolder.itemView.setScaleX(1.0f);
                            selectedHolder.itemView.setScaleY(1.0f);
                            break;
                        case ItemTouchHelper.ACTION_STATE_DRAG:
                            // Looks through the visible positions for the holder being dragged and
                            // enlarges it to 1.12. Nothing is enlarged if it is not found in that
                            // range.
                            int firstPosition = layoutManager.findFirstVisibleItemPosition();
                            int lastPosition = layoutManager.findLastVisibleItemPosition();
                            for (int i = firstPosition; i <= lastPosition; i++) {
                                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                                if (holder != null && holder.equals(viewHolder)) {
                                    selectedHolder = viewHolder;
                                    selectedHolder.itemView.setScaleX(1.12f);
                                    selectedHolder.itemView.setScaleY(1.12f);
                                    break;
                                }
                            }
                            break;
                    }
                }

                @Override
                public int getMovementFlags(
                        @NonNull RecyclerView recyclerView,
                        @NonNull RecyclerView.ViewHolder viewHolder) {
                    // The add cell returns no movement flags, so it cannot be dragged and stays at
                    // the front.
                    if (viewHolder instanceof SelectedMediaAdapter.AddViewHolder) {
                        return 0;
                    }
                    return super.getMovementFlags(recyclerView, viewHolder);
                }
            });
}
