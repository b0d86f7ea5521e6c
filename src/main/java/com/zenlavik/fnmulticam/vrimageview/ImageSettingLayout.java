/*
 * Shows a full-screen overlay with a four-column grid of display-mode choices for an
 * FNVRImageView, and applies the one the user taps. show() refills the shared items list from the
 * stored "vr_display_mode" preference, wraps it in a new SettingGridAdapter and makes the panel
 * visible. hide() detaches the adapter and removes the panel from layout. A tap on a clickable row
 * goes to applyVrSettings, which first applies and persists the display mode and then any
 * touch-control or direction setting the item carries. The click listener indexes items by grid
 * position, so the list must match what the adapter shows.
 */
package com.zenlavik.fnmulticam.vrimageview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.widget.MultiColumnListView;
import app.device.net.Logger;

import java.util.ArrayList;

/**
 * Serves as the touch listener for both its own backdrop and the grid; onTouch tells them apart by
 * the view argument.
 */
public class ImageSettingLayout extends LinearLayout implements View.OnTouchListener{
    private MultiColumnListView settingGrid;
    /**
     * Handed by reference to each adapter built in show() and read by the click listener by
     * position, so its order is the grid's order.
     */
    private ArrayList<SettingItem> items;

    /**
     * Each constructor creates the list before setupView so that it exists before show() or the
     * click listener can use it.
     */
    public ImageSettingLayout(Context context) {
        super(context);
        items = new ArrayList<SettingItem>();
        setupView();
    }

    public ImageSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        items = new ArrayList<SettingItem>();
        setupView();
    }

    public ImageSettingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        items = new ArrayList<SettingItem>();
        setupView();
    }

    public void hide() {
        // Dropping the adapter releases its views and its reference to items; the next show()
        // builds a fresh adapter.
        settingGrid.setAdapter(null);
        setVisibility(View.GONE);
    }

    public void show(FNVRImageView imageView) {
        // Cleared first so that repeated show() calls do not stack duplicate header and choice
        // rows.
        items.clear();
        loadModeItems(imageView);
        // The cast requires the view's context to be an Activity; any other context throws
        // ClassCastException here.
        SettingGridAdapter settingGridAdapter = new SettingGridAdapter((Activity) getContext(), items);
        settingGrid.setAdapter(settingGridAdapter);
        setVisibility(View.VISIBLE);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position maps straight to the items index. Header rows have clickable false, and the
            // adapter also reports them disabled.
            SettingItem settingInfo = ImageSettingLayout.this.items.get(position);
            if (settingInfo.clickable) {
                Logger.info("PlayerSettingLayout", "onPopupItemClick: position: " + position);
                applyVrSettings(settingInfo);
            } else {
                Logger.info("PlayerSettingLayout", "onPopupItemClick: position: " + position + ", settingInfo: " + settingInfo.extra);
            }
        }
    };


    /**
     * Switches the item's view back to the plain, non-VR image.
     */
    private void applyNormalMode(SettingItem item) {
        FNVRImageView imageView = item.imageView;
        PreferenceHelper.getInt("vr_settings", 0);
        imageView.showPlainImage();
    }

    /**
     * Stores the chosen lens mode's ordinal under "vr_display_mode" and hides the panel.
     * MODE_NORMAL shows the plain image, while the half-dewarp, full-dewarp and single-fisheye
     * modes rebuild the VR view through resetView. Any other mode, including null, changes nothing
     * here.
     */
    private void applyDisplayMode(SettingItem item) {
        PreferenceHelper.LensMode mode = item.displayMode;
        if (mode == PreferenceHelper.LensMode.MODE_NORMAL) {
            PreferenceHelper.putInt("vr_display_mode", PreferenceHelper.LensMode.MODE_NORMAL.ordinal());
            applyNormalMode(item);
            hide();
            return;
        }
        if (mode == PreferenceHelper.LensMode.MODE_HALF_DEWARP ||
                mode == PreferenceHelper.LensMode.MODE_FULL_DEWARP ||
                mode == PreferenceHelper.LensMode.MODE_SINGLE_FISHEYES) {
            PreferenceHelper.putInt("vr_display_mode", mode.ordinal());
            resetView(item);
            hide();
        }
    }


    /**
     * Applies the display mode first, then the item's settings type: SETTINGS_VR sets touch
     * control 1 and SETTINGS_NORMAL sets 0. With neither type, the item's direction picks one of
     * three control calls, whose first argument is 3 under MODE_BALL and 1 under MODE_360_VR. For
     * example, SETTINGS_UPPER under MODE_BALL calls setTouchMode(3, false) and stores the UPPER
     * ordinal under "vr_direction". Rows built by buildModeItems carry no type or direction, so
     * they reach the final return after applyDisplayMode has already hidden the panel.
     */
    private void applyVrSettings(SettingItem settingItem) {
        FNVRImageView imageView = settingItem.imageView;
        // Read before applyDisplayMode runs; when nothing is stored it falls back to MODE_360_VR's
        // ordinal.
        int currentProjectionMode = PreferenceHelper.getInt("vr_fisheyes_mode", PreferenceHelper.CameraMode.MODE_360_VR.ordinal());
        applyDisplayMode(settingItem);

        if (settingItem.settingsType == PreferenceHelper.SettingsType.SETTINGS_VR) {
            imageView.setTouchControl(1);
            PreferenceHelper.putInt("vr_settings", PreferenceHelper.SettingsType.SETTINGS_VR.ordinal());
        } else if (settingItem.settingsType == PreferenceHelper.SettingsType.SETTINGS_NORMAL) {
            imageView.setTouchControl(0);
            PreferenceHelper.putInt("vr_settings", PreferenceHelper.SettingsType.SETTINGS_NORMAL.ordinal());
        } else {
            if (settingItem.direction == PreferenceHelper.SettingsPosition.SETTINGS_BOTTOM) {
                if (currentProjectionMode == PreferenceHelper.CameraMode.MODE_BALL.ordinal()) {
                    imageView.setControlMode(3, false);
                } else if (currentProjectionMode == PreferenceHelper.CameraMode.MODE_360_VR.ordinal()) {
                    imageView.setControlMode(1, false);
                }
                PreferenceHelper.putInt("vr_direction", PreferenceHelper.SettingsPosition.SETTINGS_BOTTOM.ordinal());
            } else if (settingItem.direction == PreferenceHelper.SettingsPosition.SETTINGS_UPPER) {
                if (currentProjectionMode == PreferenceHelper.CameraMode.MODE_BALL.ordinal()) {
                    imageView.setTouchMode(3, false);
                } else if (currentProjectionMode == PreferenceHelper.CameraMode.MODE_360_VR.ordinal()) {
                    imageView.setTouchMode(1, false);
                }
                PreferenceHelper.putInt("vr_direction", PreferenceHelper.SettingsPosition.SETTINGS_UPPER.ordinal());
            } else if (settingItem.direction == PreferenceHelper.SettingsPosition.SETTINGS_FRONT){
                if (currentProjectionMode == PreferenceHelper.CameraMode.MODE_BALL.ordinal()) {
                    imageView.setMotionMode(3, false);
                } else if (currentProjectionMode == PreferenceHelper.CameraMode.MODE_360_VR.ordinal()) {
                    imageView.setMotionMode(1, false);
                }
                PreferenceHelper.putInt("vr_direction", PreferenceHelper.SettingsPosition.SETTINGS_FRONT.ordinal());
            } else {
                // Unknown direction: leave the panel open
                return;
            }
        }
        hide();
    }

    private void loadModeItems(FNVRImageView imageView){
        buildModeItems(imageView);
    }

    /**
     * Adds one header and two choices, marking as selected the one whose lens-mode ordinal equals
     * the stored "vr_display_mode". For example, a stored value equal to
     * MODE_FULL_DEWARP.ordinal() selects the 720 row, and a value matching neither leaves both
     * unselected.
     */
    private void buildModeItems(FNVRImageView view) {
        int displayMode = PreferenceHelper.getInt("vr_display_mode", 0);
        items.add(new SettingItem(getContext().getString(StringRes.fn_title_display_mode)));
        items.add(new SettingItem(DrawableIds.mc_display_btn_mode_normal, getContext().getString(StringRes.fn_title_display_mode_normal), view, PreferenceHelper.LensMode.MODE_NORMAL, displayMode == PreferenceHelper.LensMode.MODE_NORMAL.ordinal()));
        items.add(new SettingItem(DrawableIds.mc_display_btn_mode_720, getContext().getString(StringRes.fn_title_display_mode_720), view, PreferenceHelper.LensMode.MODE_FULL_DEWARP, displayMode == PreferenceHelper.LensMode.MODE_FULL_DEWARP.ordinal()));
    }

    private void resetView(SettingItem settingItem) {
        // Has the view reapply its VR settings so that the newly stored display mode takes effect.
        settingItem.imageView.applyVRSettings();
    }

    private void setupView() {
        setGravity(Gravity.CENTER);
        setOnTouchListener(this);
        setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
        settingGrid = new MultiColumnListView(getContext());
        // The grid is 930 pixels wide; -1 is MATCH_PARENT for the height.
        LayoutParams listParams = new LayoutParams(930, -1);
        // The vertical margin is 300 in portrait and 100 in landscape. onConfigurationChanged
        // repeats this rule, so both places must change together.
        int margin = 300;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            margin = 100;
        }
        listParams.setMargins(0, margin, 0, margin);
        settingGrid.setLayoutParams(listParams);
        settingGrid.setDividerHeight(0);
        settingGrid.setCacheColorHint(0);
        settingGrid.setSelector(ColorIds.transparent);
        settingGrid.setBackgroundResource(DrawableIds.mc_live_quicksetting_bg);
        settingGrid.setNumColumns(4);
        settingGrid.setSideRatio(1.2f);
        settingGrid.setOnItemClickListener(onItemClickListener);
        // Shares this listener with the backdrop; onTouch returns false for the grid, so its own
        // scrolling and item clicks still run.
        settingGrid.setOnTouchListener(this);
        addView(settingGrid);
    }

    /**
     * Recomputes the vertical margin on rotation. It reassigns the same params object so the grid
     * is laid out again with the new margin.
     */
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutParams lp = (LayoutParams) settingGrid.getLayoutParams();
        int margin = 300;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            margin = 100;
        }
        lp.setMargins(0, margin, 0, margin);
        settingGrid.setLayoutParams(lp);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == this) {
            // The panel closes on lift-off; returning true for every
            // backdrop event keeps touches from reaching views underneath.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                hide();
            }
            return true;
        }
        // Touches on the grid are left unconsumed so the list handles them itself.
        return false;
    }
}
