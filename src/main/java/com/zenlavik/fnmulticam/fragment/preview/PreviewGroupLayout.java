/*
 * Arranges a paged preview, a list and a map container (holding a scale button) inside one
 * RelativeLayout, sizing and showing them according to screen orientation, the map view mode and a
 * full-screen flag. The three children are created once by the constructor, and updateLayout
 * rewrites their layout params whenever setViewMode or setFullScreen changes state, or when
 * onMeasure sees a new exact size. Every size is derived from getMeasuredWidth and
 * getMeasuredHeight, so a layout computed before the first measure pass works from zero until
 * onMeasure runs again. Mode choices can be saved to preferences as enum ordinals and read back.
 * Taps on the scale button are forwarded to an optional listener.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.map.MapView2;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNViewPager;

/**
 * Group layout for video preview fragment and map view.
 */
public class PreviewGroupLayout extends RelativeLayout {
    /**
     * Ordinals of these constants are what gets written to preferences, so reordering them changes
     * the meaning of saved values.
     */
    public enum ViewMode {
        MAP_HALF, MAP_MINI, MAP_HIDE
    }

    /**
     * Called when the scale button inside the map container is tapped, with this layout as the
     * argument.
     */
    public interface OnGroupLayoutListener {
        void onLayoutClick(PreviewGroupLayout view);
    }

    private FNViewPager viewPager;
    private FNListView listView;
    private FrameLayout mapContainer;
    private ImageView scaleButton;

    private MapView2 mapView;
    private OnGroupLayoutListener groupLayoutListener;
    /**
     * Starts as MAP_MINI, so a first setViewMode(MAP_MINI, ...) returns early without running
     * updateLayout or saving anything.
     */
    private ViewMode mapViewMode = ViewMode.MAP_MINI;

    // For checking if need to update layout.
    private int lastWidth, lastHeight;
    /**
     * Only the portrait branches of updateLayout read this flag; the landscape branches ignore it.
     */
    private boolean fullScreen = false;

    /**
     * Shared by the scale button; a tap is dropped when no listener has been set.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupLayoutListener != null)
                groupLayoutListener.onLayoutClick(PreviewGroupLayout.this);
        }
    };

    public PreviewGroupLayout(Context context) {
        this(context, null);
    }

    public PreviewGroupLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors end here, so the children exist before any setter can call
     * updateLayout.
     */
    public PreviewGroupLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Picks one of nine arrangements: portrait with three modes times full-screen on/off, plus
     * landscape with three modes. For example, in portrait at width 1080 the preview height is
     * 1080 * 9 / 16 = 607 after integer division.
     */
    private void updateLayout() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait
            if (mapViewMode == ViewMode.MAP_HALF) {
                RelativeLayout.LayoutParams paramsViewPager = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                RelativeLayout.LayoutParams paramsList;
                RelativeLayout.LayoutParams paramsMap = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
                if (fullScreen) {
                    paramsViewPager.width = LayoutParams.MATCH_PARENT;
                    // Full-screen half mode: a full-width 16:9 preview on top, no list, and the
                    // map filling everything below it through its top margin.
                    paramsViewPager.height = getMeasuredWidth() * 9 / 16; // 16:9
                    viewPager.setLayoutParams(paramsViewPager);

                    listView.setVisibility(View.GONE);

                    // Clears the right-align rule that the non-full-screen half branch and the
                    // mini branches add.
                    paramsMap.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    paramsMap.width = LayoutParams.MATCH_PARENT;
                    paramsMap.height = LayoutParams.MATCH_PARENT;
                    paramsMap.topMargin = paramsViewPager.height;
                } else {
                    // Preview and map sit side by side, each half the width and the same 16:9
                    // height, with the list below. At width 1080 each is 540 wide and 607 tall.
                    paramsViewPager.width = getMeasuredWidth() / 2;
                    paramsViewPager.height = getMeasuredWidth() * 9 / 16; // 16:9
                    viewPager.setLayoutParams(paramsViewPager);

                    paramsList = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                    paramsList.width = LayoutParams.MATCH_PARENT;
                    paramsList.height = LayoutParams.MATCH_PARENT;
                    paramsList.topMargin = paramsViewPager.height;
                    listView.setLayoutParams(paramsList);
                    listView.setVisibility(View.VISIBLE);

                    paramsMap.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    paramsMap.width = getMeasuredWidth() / 2;
                    paramsMap.height = paramsViewPager.height;
                    paramsMap.topMargin = 0;
                }

                mapContainer.setLayoutParams(paramsMap);
                // Alpha has to be reset here because the mini branches leave the container at 0.5.
                mapContainer.setAlpha(1);
                mapContainer.setVisibility(View.VISIBLE);
            } else if (mapViewMode == ViewMode.MAP_MINI) {
                if (!fullScreen) {
                    RelativeLayout.LayoutParams paramsViewPager = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    paramsViewPager.width = LayoutParams.MATCH_PARENT;
                    paramsViewPager.height = getMeasuredWidth() * 9 / 16; // 16:9
                    viewPager.setLayoutParams(paramsViewPager);

                    RelativeLayout.LayoutParams paramsList = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                    paramsList.width = LayoutParams.MATCH_PARENT;
                    paramsList.height = LayoutParams.MATCH_PARENT;
                    paramsList.topMargin = paramsViewPager.height;
                    listView.setLayoutParams(paramsList);
                    listView.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams paramsMap = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
                    paramsMap.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    // Mini map is 2/5 of the width at 4:3 and centred on the preview strip. At
                    // width 1080: 432 wide, 324 high, top margin 607 / 2 - 324 / 2 = 303 - 162 =
                    // 141.
                    paramsMap.width = getMeasuredWidth() * 2 / 5;
                    paramsMap.height = paramsMap.width * 3 / 4;
                    paramsMap.topMargin = paramsViewPager.height / 2 - paramsMap.height / 2;
                    mapContainer.setLayoutParams(paramsMap);
                    mapContainer.setAlpha(0.5f);
                    mapContainer.setVisibility(View.VISIBLE);
                } else {
                    // Full screen: preview fills the view, mini map centered on the right
                    RelativeLayout.LayoutParams paramsViewPager = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    paramsViewPager.width = LayoutParams.MATCH_PARENT;
                    paramsViewPager.height = LayoutParams.MATCH_PARENT;
                    viewPager.setLayoutParams(paramsViewPager);

                    listView.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams paramsMap = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
                    paramsMap.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    paramsMap.width = getMeasuredWidth() * 2 / 5;
                    paramsMap.height = paramsMap.width * 3 / 4;
                    // Here the preview fills the view, so the map is centred on the whole height
                    // instead of the preview strip.
                    paramsMap.topMargin = getMeasuredHeight() / 2 - paramsMap.height / 2;
                    mapContainer.setLayoutParams(paramsMap);
                    mapContainer.setAlpha(0.5f);
                    mapContainer.setVisibility(View.VISIBLE);
                }
            } else if (mapViewMode == ViewMode.MAP_HIDE) {
                if (!fullScreen) {
                    RelativeLayout.LayoutParams paramsViewPager = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    paramsViewPager.width = LayoutParams.MATCH_PARENT;
                    paramsViewPager.height = getMeasuredWidth() * 9 / 16; // 16:9
                    viewPager.setLayoutParams(paramsViewPager);

                    RelativeLayout.LayoutParams paramsList = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                    paramsList.width = LayoutParams.MATCH_PARENT;
                    paramsList.height = LayoutParams.MATCH_PARENT;
                    paramsList.topMargin = paramsViewPager.height;
                    listView.setLayoutParams(paramsList);
                    listView.setVisibility(View.VISIBLE);

                    // The preview and list keep the same geometry as non-full-screen mini mode;
                    // only the map is removed from layout.
                    mapContainer.setVisibility(View.GONE);
                } else {
                    // Full screen: only the preview is shown
                    RelativeLayout.LayoutParams paramsViewPager = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    paramsViewPager.width = LayoutParams.MATCH_PARENT;
                    paramsViewPager.height = LayoutParams.MATCH_PARENT;
                    viewPager.setLayoutParams(paramsViewPager);

                    listView.setVisibility(View.GONE);

                    mapContainer.setVisibility(View.GONE);
                }
            }
        } else {
            // Landscape
            if (mapViewMode == ViewMode.MAP_HALF) {
                RelativeLayout.LayoutParams paramsViewPager = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                // In landscape the list is hidden in every mode. Half mode puts the preview in the
                // left half and the map in the right half, both at full height.
                paramsViewPager.width = getMeasuredWidth() / 2;
                paramsViewPager.height = LayoutParams.MATCH_PARENT;
                viewPager.setLayoutParams(paramsViewPager);

                listView.setVisibility(View.GONE);

                RelativeLayout.LayoutParams paramsMap = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
                paramsMap.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramsMap.width = getMeasuredWidth() / 2;
                paramsMap.height = LayoutParams.MATCH_PARENT;
                paramsMap.topMargin = 0;
                mapContainer.setLayoutParams(paramsMap);
                mapContainer.setAlpha(1);
                mapContainer.setVisibility(View.VISIBLE);
            } else if (mapViewMode == ViewMode.MAP_MINI) {
                RelativeLayout.LayoutParams paramsViewPager = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                paramsViewPager.width = LayoutParams.MATCH_PARENT;
                paramsViewPager.height = LayoutParams.MATCH_PARENT;
                viewPager.setLayoutParams(paramsViewPager);

                listView.setVisibility(View.GONE);

                RelativeLayout.LayoutParams paramsMap = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
                paramsMap.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // At 1920 by 1080: map 768 wide, 576 high, top margin 540 - 288 = 252, so it is
                // vertically centred over the full-size preview.
                paramsMap.width = getMeasuredWidth() * 2 / 5;
                paramsMap.height = paramsMap.width * 3 / 4;
                paramsMap.topMargin = getMeasuredHeight() / 2 - paramsMap.height / 2;
                mapContainer.setLayoutParams(paramsMap);
                mapContainer.setAlpha(0.5f);
                mapContainer.setVisibility(View.VISIBLE);
            } else if (mapViewMode == ViewMode.MAP_HIDE) {
                RelativeLayout.LayoutParams paramsViewPager = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                paramsViewPager.width = LayoutParams.MATCH_PARENT;
                paramsViewPager.height = LayoutParams.MATCH_PARENT;
                viewPager.setLayoutParams(paramsViewPager);

                listView.setVisibility(View.GONE);

                mapContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Children are added in the order preview, list, map container, so the container is drawn last
     * and can overlay the preview in mini mode. All three start at MATCH_PARENT until the first
     * updateLayout.
     */
    private void initViews(Context context) {
        viewPager = new FNViewPager(context);
        viewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(viewPager);
        listView = new FNListView(context);
        listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(listView);

        mapContainer = new FrameLayout(getContext());
        mapContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scaleButton = new ImageView(getContext());
        // Size and margins are given in raw pixels, not dp, so the button's on-screen size varies
        // with screen density.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(120, 120);
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        lp.setMargins(5, 5, 5, 5);
        scaleButton.setLayoutParams(lp);
        scaleButton.setImageResource(DrawableIds.mc_map_btn_scale);
        scaleButton.setOnClickListener(clickListener);
        mapContainer.addView(scaleButton);
        addView(mapContainer);
    }

    /**
     * Returns early when the mode is unchanged, so nothing is saved or laid out again in that
     * case. When saving, the shown-mode key is skipped for MAP_HIDE, so it keeps the last HALF or
     * MINI choice while the map is hidden.
     */
    public void setViewMode(ViewMode mode, boolean saveToPref) {
        if (mapViewMode == mode)
            return;

        mapViewMode = mode;

        if (saveToPref) {
            PreferenceHelper.putInt("preview_map_latest_mode", mode.ordinal());
            if (mode != ViewMode.MAP_HIDE) {
                PreferenceHelper.putInt("preview_map_latest_shown_mode", mode.ordinal());
            }
        }
        updateLayout();
    }

    public ViewMode getLatestMapViewMode() {
        // The stored int is used directly as an index into values(), so it must lie in 0..2.
        // MAP_MINI is the default when nothing has been saved.
        return ViewMode.values()[PreferenceHelper.getInt("preview_map_latest_mode", ViewMode.MAP_MINI.ordinal())];
    }


    public ViewMode getLatestMapViewShownMode() {
        // Written only by setViewMode with a mode other than MAP_HIDE, so through that path it
        // yields HALF or MINI.
        return ViewMode.values()[PreferenceHelper.getInt("preview_map_latest_shown_mode", ViewMode.MAP_MINI.ordinal())];
    }

    public FNListView getListView() {
        return listView;
    }

    public ViewMode getMapViewMode() {
        return mapViewMode;
    }

    public FNViewPager getViewPager() { return viewPager; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call comes first so that the measured width and height read by updateLayout
        // are already set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        // Only exact specs in both directions trigger a relayout. lastWidth and lastHeight start
        // at 0, so the first exact measure with a non-zero size always runs updateLayout. A
        // rotation changes the size and so also re-evaluates the orientation branch.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY &&
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {

            if (w != lastWidth || h != lastHeight) {
                lastWidth = w;
                lastHeight = h;

                // Update layout as measured width/height changed.
                updateLayout();
            }
        }
    }

    public void setFullScreen(boolean fullScreen) {
        // Returns early when the flag is unchanged, so repeated calls do not trigger another
        // layout pass.
        if (this.fullScreen == fullScreen)
            return;

        this.fullScreen = fullScreen;
        updateLayout();
    }

    /**
     * Replaces any earlier map view. The new one is inserted at index 0 so the scale button stays
     * above it. The container's own params are left unchanged, and no relayout is triggered.
     */
    public void setMapView(MapView2 mapView) {
        if (this.mapView != null)
            mapContainer.removeView(this.mapView);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mapView.setLayoutParams(lp);
        mapContainer.addView(mapView, 0);
        this.mapView = mapView;
    }

    public void setMapViewMode(ViewMode mode) {
        // This path always persists the mode; call setViewMode(mode, false) for a change that is
        // not saved.
        setViewMode(mode, true);
    }

    public void setOnGroupLayoutListener(OnGroupLayoutListener groupLayoutListener) {
        // A null argument clears the listener, so scale-button taps are then ignored.
        this.groupLayoutListener = groupLayoutListener;
    }
}
