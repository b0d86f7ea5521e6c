/*
 * Shows a dimmed full-screen overlay holding a four-column grid of lens display modes, and writes
 * the user's pick to preferences. show rebuilds the item list from the stored "vr_display_mode"
 * value and attaches a fresh SettingAdapter over that same list. A click on a selectable row goes
 * through applyMode, which stores the mode, tells the row's FNPlayerView to apply it and hides the
 * overlay. Tapping the dark backdrop outside the grid also hides it, and the grid's margins follow
 * the screen orientation.
 */
package com.zenlavik.fnmulticam.player;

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

public class PlayerSettingLayout extends LinearLayout implements View.OnTouchListener {
    /**
     * Rows in grid order; the adapter reads this same list, so the click listener's index i maps
     * straight onto it.
     */
    private ArrayList<SettingItem> items;
    private MultiColumnListView grid;

    private AdapterView.OnItemClickListener itemClickListener;

    public PlayerSettingLayout(Context context) {
        super(context);
        this.items = new ArrayList<>();
        // Assigned before initView runs because initView hands this listener to the grid;
        // assigning it later would give the grid null. Rows that are not selectable are only
        // logged.
        this.itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                SettingItem settingInfo = items.get(i);

                if (settingInfo.selectable) {
                    Logger.debug("PlayerSettingLayout", "onPopupItemClick: position: " + i);
                    applyMode(settingInfo);

                } else {
                    Logger.debug("PlayerSettingLayout", "onPopupItemClick: position: " + i
                            + ", settingInfo: " + settingInfo.category);
                }
            }
        };

        initView();
    }

    /**
     * Saves the picked lens mode as its ordinal under "vr_display_mode", then asks the row's
     * player view to apply it: MODE_NORMAL goes through setVrSettings(1), the three dewarp modes
     * through applyVrSettings. Any other mode, null included, returns early, so the overlay stays
     * open.
     */
    private void applyMode(SettingItem settingInfo) {
        if (settingInfo.mode == PreferenceHelper.LensMode.MODE_NORMAL) {
            PreferenceHelper.putInt("vr_display_mode", PreferenceHelper.LensMode.MODE_NORMAL.ordinal());
            applyValue(settingInfo, 1);

        } else if (settingInfo.mode == PreferenceHelper.LensMode.MODE_SINGLE_FISHEYES
                || settingInfo.mode == PreferenceHelper.LensMode.MODE_HALF_DEWARP
                || settingInfo.mode == PreferenceHelper.LensMode.MODE_FULL_DEWARP) {
            PreferenceHelper.putInt("vr_display_mode", settingInfo.mode.ordinal());
            applyItem(settingInfo);
        } else {
            return;
        }

        hide();
    }

    private void applyValue(SettingItem item, int displayMode) {
        item.playerView.setVrSettings(displayMode);
    }

    /**
     * create setting item on grid view
     */
    private void buildItems(FNPlayerView playerView) {
        // Falls back to 0 when nothing is stored yet; the number is compared with LensMode
        // ordinals to decide which of the two mode rows starts selected.
        int lastLensMode = PreferenceHelper.getInt("vr_display_mode", 0);

        // Index 0 is a header row, followed by the normal and full-dewarp rows; only these two
        // modes are offered here.
        items.add(new SettingItem(getContext().getString(StringRes.fn_title_display_mode)));
        items.add(new SettingItem(DrawableIds.mc_display_btn_mode_normal,
                getContext().getString(StringRes.fn_title_display_mode_normal),
                playerView,
                PreferenceHelper.LensMode.MODE_NORMAL, lastLensMode == PreferenceHelper.LensMode.MODE_NORMAL.ordinal()));
        items.add(new SettingItem(DrawableIds.mc_display_btn_mode_720,
                getContext().getString(StringRes.fn_title_display_mode_720),
                playerView,
                PreferenceHelper.LensMode.MODE_FULL_DEWARP, lastLensMode == PreferenceHelper.LensMode.MODE_FULL_DEWARP.ordinal()));
    }

    private void applyItem(SettingItem item) {
        item.playerView.applyVrSettings();
    }

    /**
     * populate all items
     */
    private void populateItems(FNPlayerView playerView) {
        buildItems(playerView);
    }

    public void hide() {
        // Detaching the adapter drops the rendered rows; items keeps its contents until the next
        // show clears it.
        grid.setAdapter(null);
        setVisibility(GONE);
    }

    public void show(FNPlayerView playerSurface) {
        // Clearing first stops repeated show calls from stacking duplicate rows, since buildItems
        // only appends.
        items.clear();

        populateItems(playerSurface);

        // Requires the view's context to be an Activity; otherwise this cast throws
        // ClassCastException.
        grid.setAdapter(new SettingAdapter((Activity) getContext(), items));
        setVisibility(VISIBLE);
    }

    public void initView() {
        setGravity(Gravity.CENTER);
        setOnTouchListener(this);
        setBackgroundResource(android.R.drawable.screen_background_dark_transparent);

        grid = new MultiColumnListView(this.getContext());
        // The grid is a fixed 930 pixels wide. Its top and bottom margins are 100 in landscape and
        // 300 in portrait, and onConfigurationChanged repeats this choice when the orientation
        // changes.
        LayoutParams params = new LayoutParams(930, LayoutParams.MATCH_PARENT);
        int margin = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 100 : 300;
        params.setMargins(0, margin, 0, margin);

        grid.setLayoutParams(params);
        grid.setDividerHeight(0);
        grid.setCacheColorHint(0);
        grid.setSelector(ColorIds.transparent);
        grid.setBackgroundResource(DrawableIds.mc_live_quicksetting_bg);
        grid.setNumColumns(4);
        grid.setSideRatio(1.2f);
        grid.setOnItemClickListener(itemClickListener);
        grid.setOnTouchListener(this);
        addView(grid);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reuses the grid's existing params so only the margins change; setLayoutParams is called
        // again so the new margins take effect.
        LayoutParams params = (LayoutParams) grid.getLayoutParams();
        int margin = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 100 : 300;
        params.setMargins(0, margin, 0, margin);
        grid.setLayoutParams(params);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch on the backdrop itself is consumed, and the overlay closes on finger-up;
        // touches on the grid return false so the grid handles its own scrolling and clicks.
        if (v == this) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                hide();
            }
            return true;
        }

        return false;
    }

    /**
     * Same setup as the single-argument constructor, used for XML inflation; the listener again
     * has to exist before initView.
     */
    public PlayerSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.items = new ArrayList<SettingItem>();
        this.itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                SettingItem settingInfo = items.get(i);

                if (settingInfo.selectable) {
                    Logger.debug("PlayerSettingLayout", "onPopupItemClick: position: " + i);
                    applyMode(settingInfo);

                } else {
                    Logger.debug("PlayerSettingLayout", "onPopupItemClick: position: " + i
                            + ", settingInfo: " + settingInfo.category);
                }
            }
        };

        initView();
    }

    /**
     * Style-aware variant with the same listener-then-initView order.
     */
    public PlayerSettingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.items = new ArrayList<SettingItem>();
        this.itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                SettingItem settingInfo = items.get(i);

                if (settingInfo.selectable) {
                    Logger.debug("PlayerSettingLayout", "onPopupItemClick: position: " + i);
                    applyMode(settingInfo);

                } else {
                    Logger.debug("PlayerSettingLayout", "onPopupItemClick: position: " + i
                            + ", settingInfo: " + settingInfo.category);
                }
            }
        };

        initView();
    }
}
