/*
 * Shows a full-screen pager over GroupListItem pages, with the items and starting page set by
 * static factories before FragmentNavigator shows it. onCreate builds the scaler and a
 * PreviewPagerAdapter over the shared items list. onCreateView sets up the action bar, pager and
 * title, and wires a preview tap to a download that reports progress in a pie dialog. Page changes
 * keep position and the title in sync, and both dragging and finish pass the visible pages to the
 * adapter's recycleView. On finish, unless a page returns true, the current item's requestPosition
 * goes to the target fragment before closing.
 */
package com.alrivel.doweing.preview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.gallery.GalleryFragment;
import com.alrivel.doweing.preview2.PreviewPagerAdapter;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNViewPager;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Collections;

public class PreviewFragment extends BaseFragment {
    private ResponsiveScaler scaler;
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private FNViewPager pager;
    private PieProgressDialog loadingDialog;
    /**
     * Filled by the factories before onCreate, and the adapter is given this same list.
     */
    private ArrayList<GroupListItem> items = new ArrayList<>();
    /**
     * Only newInstance sets it; when it stays null, the grid button is not added.
     */
    private GroupLocation group;
    private PreviewPagerAdapter adapter;

    /**
     * Stays -1 unless a factory sets it; updateTitle and finish use it as an index, so it must be
     * a valid item position.
     */
    private int position = -1;
    private boolean showGridButton = true;

    /**
     * Added in onCreateView after the first page is set, and removed in onDestroyView.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int page, float offset, int offsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Recycle the visible pages once the user starts dragging
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                // Every current child of the pager is passed in, which can include neighbouring
                // pages the pager keeps alive.
                for (int j = 0; j < pager.getChildCount(); j++) {
                    adapter.recycleView(pager.getChildAt(j));
                }
            }
        }

        @Override
        public void onPageSelected(int page) {
            // Kept in sync so that updateTitle and finish use the page the user is on.
            position = page;
            updateTitle();
        }
    };

    /**
     * Shows the fragment right away through the navigator; there is no target, so finish reports
     * nothing.
     */
    public static void newInstance(int position, GroupLocation group, boolean showGridButton, GroupListItem ...items) {
        PreviewFragment fragment = new PreviewFragment();

        fragment.position = position;
        fragment.group = group;
        fragment.showGridButton = showGridButton;
        // Items are appended one at a time in argument order.
        for (GroupListItem item : items) {
            fragment.items.addAll(Collections.singletonList(item));
        }

        FragmentNavigator.getInstance().show(fragment, false);
    }

    /**
     * group is not set here, so the grid button is never shown even when showGridButton is
     * true.
     */
    public static void newInstanceWithTarget(BaseFragment target, int requestCode,
                                             int position, boolean showGridButton, GroupListItem... items) {
        PreviewFragment fragment = new PreviewFragment();
        fragment.setTargetFragment(target, requestCode);
        fragment.position = position;
        fragment.showGridButton = showGridButton;
        for (GroupListItem item : items) {
            fragment.items.addAll(Collections.singletonList(item));
        }

        FragmentNavigator.getInstance().show(fragment, false);
    }

    /**
     * onStarted opens the progress dialog, and every outcome closes it; only a successful load
     * also shows the info dialog.
     */
    private void downloadMedia(CachedFile file) {
        imageLoader.displayUrl(file.getRemoteUrl(),
                new ImageLoaderManager
                        .UrlLoadingListener<View>() {
                    @Override
                    public void onStarted(String url, View target) {
                        showLoading();
                    }

                    @Override
                    public void onLoaded(String url, View target, Bitmap image) {
                        hideLoading();
                        // The preview can be closed while the download runs; its dialog needs it
                        // attached.
                        if (!isAdded()) {
                            return;
                        }
                        AlertDialogs.showInfoDialog(requireContext(),
                                getString(R.string.title_download_image),
                                getString(R.string.alert_download_image_success_message));
                    }

                    @Override
                    public void onFailed(String url, View target) {
                        hideLoading();
                    }

                    @Override
                    public void onCancelled(String url, View target) {
                        hideLoading();
                    }
                }, new ImageLoaderManager.UrlProgressListener<View>() {
                    @Override
                    public void onProgress(String url, View target, int current, int total) {
                        // Progress goes to the dialog opened in onStarted.
                        loadingDialog.setPercentage(current);
                    }
                });
    }

    /**
     * Uses both titles when both are set, otherwise whichever one exists, otherwise an empty
     * title, always white and centred.
     */
    private void updateTitle() {
        GroupListItem item = adapter.getItem(position);
        if (item.firstTitle != null && item.secondTitle != null) {
            getActionBar().setDualTitle(item.firstTitle, item.secondTitle, getResources().getColor(R.color.dw_white), Gravity.CENTER, null);
        }
        else if (item.firstTitle != null) {
            getActionBar().setTitle(item.firstTitle, getResources().getColor(R.color.dw_white), Gravity.CENTER, null);
        }
        else if (item.secondTitle != null) {
            getActionBar().setTitle(item.secondTitle, getResources().getColor(R.color.dw_white), Gravity.CENTER, null);
        }
        else {
            getActionBar().setTitle("", getResources().getColor(R.color.dw_white), Gravity.CENTER, null);
        }
    }

    private void showLoading() {
        Tracker.start();
        // Opens a dialog only when none is showing, so repeated onStarted calls reuse it.
        if (null == loadingDialog) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            loadingDialog = dialog;
        }
    }

    private void hideLoading() {
        Tracker.start();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Cleared so that the next showLoading creates a new dialog.
            loadingDialog = null;
        }
    }

    @Override
    public void finish() {
        boolean published = false;

        for (int i = 0; i < pager.getChildCount(); i++) {
            // The non-short-circuit |= still recycles every page after one has returned true.
            published |= adapter.recycleView(pager.getChildAt(i));
        }

        // A page handled the close itself; stay open
        if (published) {
            return;
        }

        // Report the current item's position back to the target fragment
        if (getTargetFragment() instanceof BaseFragment) {
            // The activity's own Intent carries the result, so the extra stays set on that shared
            // Intent afterwards.
            Intent data = requireActivity().getIntent();
            data.putExtra("EXTRA_REQUEST_POSITION", items.get(position).requestPosition);
            ((BaseFragment) getTargetFragment()).dispatchActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before the adapter because the adapter takes it, and reused by onCreateView to
        // scale the inflated layout.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
        adapter = new PreviewPagerAdapter(requireActivity(), items, scaler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the preview follow the device rotation and keeps the drawer closed while it is
        // open.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar bar = getActionBar();
        bar.reset();
        bar.setCoverColor(true, getResources().getColor(R.color.dw_gray1));
        bar.setAllowIndicatorShown(false);
        bar.setStartImage(R.drawable.ic_basic_close_dk_normal, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                finish();
            }
        });
        // Requires both the flag and a group, so fragments created through newInstanceWithTarget
        // never get the button.
        if (showGridButton && group != null) {
            bar.setEndImage(R.drawable.ic_basic_grid_dk_normal, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.start();
                    GalleryFragment.open(false, group);
                }
            });
        }
        bar.show();

        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        scaler.scaleTree(view);
        pager = view.findViewById(R.id.vp_preview);
        pager.setAdapter(adapter);
        // Set before the listener is attached, so the first page does not pass through
        // onPageSelected, and the title is set directly below.
        pager.setCurrentItem(position);
        pager.addOnPageChangeListener(pageListener);

        updateTitle();

        // Touch toggles are ignored; only preview taps, which start a download, are handled.
        adapter.setListener(new PreviewPagerAdapter.OnPreviewListener() {
            @Override
            public void onTouchToggle(boolean hidden) {
            }

            @Override
            public void onPreviewClick(CachedFile file) {
                downloadMedia(file);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The listener is detached before the adapter releases its pages, so a late scroll
        // callback cannot recycle released views.
        pager.removeOnPageChangeListener(pageListener);
        adapter.releaseAll();
        super.onDestroyView();
    }
}
