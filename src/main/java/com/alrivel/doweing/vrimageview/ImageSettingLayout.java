/*
 * Shows a dimmed overlay holding a four-column grid of display-mode choices for an FNVRImageView,
 * and applies the choice the user taps. show rebuilds the item list from the saved
 * "vr_display_mode" preference and attaches a fresh adapter. Tapping an option writes preferences,
 * reconfigures the image view and hides the overlay; tapping outside the grid also hides it. hide
 * detaches the adapter, so the grid holds no items until show runs again. setupView runs from
 * every constructor and must come before show or hide, because it creates the grid.
 */
package com.alrivel.doweing.vrimageview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.PreferenceStore.DewarpMode;
import com.alrivel.doweing.PreferenceStore.DisplayMode;
import com.alrivel.doweing.PreferenceStore.SettingsPosition;
import com.alrivel.doweing.PreferenceStore.SettingsProfile;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.widget.FNGridView;

import java.util.ArrayList;

public class ImageSettingLayout extends LinearLayout implements View.OnTouchListener
{
    private FNGridView gridView;
    private ArrayList<ImageSettingItem> items = new ArrayList<ImageSettingItem>();

    /**
     * Positions index the same list the current adapter was built from, since show replaces both
     * together; header positions return early.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> gridView, View view, int position, long rowId) {
            ImageSettingItem item = items.get(position);
            if (item.isSelectable == false)
                return;
            Logger.info("PlayerSettingLayout", "onPopupItemClick: position: " + position);
            applyItem(item);
        }
    };

    public ImageSettingLayout(Context context)
    {
        super(context);
        setupView();
    }

    public ImageSettingLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupView();
    }

    public ImageSettingLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupView();
    }

    /**
     * Stores the chosen mode's ordinal under "vr_display_mode" and then switches the view: the
     * normal mode shows a static image, and the three dewarp modes reapply the saved settings. Any
     * other mode, including null, returns without storing anything or hiding.
     */
    private void applyMode(ImageSettingItem item)
    {
        if (item.mode == DewarpMode.MODE_NORMAL)
        {
            PreferenceStore.setIntPref("vr_display_mode", DewarpMode.MODE_NORMAL.ordinal());
            enableView(item);
        }
        else if (item.mode == DewarpMode.MODE_HALF_DEWARP || item.mode == DewarpMode.MODE_FULL_DEWARP || item.mode == DewarpMode.MODE_SINGLE_FISHEYES)
        {
            PreferenceStore.setIntPref("vr_display_mode", item.mode.ordinal());
            resetView(item);
        }
        else
        {
            return;
        }
        
        hide();
    }

    private void addModeItems(FNVRImageView view)
    {
        // The default 0 is compared with enum ordinals, so when the preference is missing,
        // whichever mode has ordinal 0 is marked selected.
        int savedDisplayMode = PreferenceStore.getIntPref("vr_display_mode", 0);

        // Adds the header first, then two options, MODE_NORMAL and MODE_FULL_DEWARP. An option is
        // marked selected when its ordinal equals the saved value.
        items.add(new ImageSettingItem(this.getContext().getString(R.string.title_display_mode)));
        items.add(new ImageSettingItem(R.drawable.display_btn_mode_normal, this.getContext().getString(R.string.title_display_mode_normal), view, DewarpMode.MODE_NORMAL, (DewarpMode.MODE_NORMAL.ordinal() == savedDisplayMode) ? true : false));
        items.add(new ImageSettingItem(R.drawable.display_btn_mode_720, this.getContext().getString(R.string.title_display_mode_720), view, DewarpMode.MODE_FULL_DEWARP, (DewarpMode.MODE_FULL_DEWARP.ordinal() == savedDisplayMode) ? true : false));
    }

    private void applyItem(ImageSettingItem item)
    {
        // Read before applyMode runs; when absent it defaults to the MODE_360_VR ordinal, which
        // selects the argument 1 in the direction branches below.
        int savedFisheyeMode = PreferenceStore.getIntPref("vr_fisheyes_mode", DisplayMode.MODE_360_VR.ordinal());
        FNVRImageView imageView = item.view;

        applyMode(item);

        // Profile items set the motion mode (0 for normal, 1 for VR) and store the profile's
        // ordinal under "vr_settings".
        SettingsProfile imageProfile = item.settingType;
        if (imageProfile == SettingsProfile.SETTINGS_NORMAL)
        {
            imageView.setMotionMode(0);
            PreferenceStore.setIntPref("vr_settings", SettingsProfile.SETTINGS_NORMAL.ordinal());
        }
        else if (imageProfile == SettingsProfile.SETTINGS_VR)
        {
            imageView.setMotionMode(1);
            PreferenceStore.setIntPref("vr_settings", SettingsProfile.SETTINGS_VR.ordinal());
        }
        else
        {
            // Each direction passes 3 when the saved fisheye mode is MODE_BALL and 1 when it is
            // MODE_360_VR; other saved modes leave the view unchanged but still store the
            // direction. For example, a bottom item with no saved fisheye mode calls
            // setFisheyeMode(1, false) and writes the SETTINGS_BOTTOM ordinal.
            SettingsPosition camDirection = item.direction;
            int imageDirection;
            if (camDirection == SettingsPosition.SETTINGS_BOTTOM)
            {
                if (savedFisheyeMode == DisplayMode.MODE_BALL.ordinal())
                    imageView.setFisheyeMode(3, false);
                else if (savedFisheyeMode == DisplayMode.MODE_360_VR.ordinal())
                    imageView.setFisheyeMode(1, false);
                imageDirection = SettingsPosition.SETTINGS_BOTTOM.ordinal();
            }
            else if (camDirection == SettingsPosition.SETTINGS_UPPER)
            {
                if (savedFisheyeMode == DisplayMode.MODE_BALL.ordinal())
                    imageView.setSettingMode(3, false);
                else if (savedFisheyeMode == DisplayMode.MODE_360_VR.ordinal())
                    imageView.setSettingMode(1, false);
                imageDirection = SettingsPosition.SETTINGS_UPPER.ordinal();
            }
            else if (camDirection == SettingsPosition.SETTINGS_FRONT)
            {
                if (savedFisheyeMode == DisplayMode.MODE_BALL.ordinal())
                    imageView.setVrDirection(3, false);
                else if (savedFisheyeMode == DisplayMode.MODE_360_VR.ordinal())
                    imageView.setVrDirection(1, false);
                imageDirection = SettingsPosition.SETTINGS_FRONT.ordinal();
            }
            else
            {
                // An item with neither a profile nor a known direction returns here and skips the
                // final hide, so the overlay is hidden only if applyMode already hid it.
                return;
            }
            PreferenceStore.setIntPref("vr_direction", imageDirection);
        }

        hide();
    }

    private void initItems(FNVRImageView view)
    {
        addModeItems(view);
    }

    private void resetView(ImageSettingItem item)
    {
        FNVRImageView imageView = item.view;
        imageView.applySavedSettings();
    }

    private void enableView(ImageSettingItem item)
    {
        FNVRImageView imageView = item.view;
        PreferenceStore.getIntPref("vr_settings", 0);
        imageView.showStaticImage();
    }

    public void hide()
    {
        // Detaching the adapter drops the current cells; show attaches a new adapter over a
        // rebuilt list.
        gridView.setAdapter(null);
        
        setVisibility(View.GONE);
    }

   public void show(FNVRImageView view)
   {
        // The list is cleared and refilled so that the selection flags match the preference as it
        // is now.
        items.clear();
        initItems(view);
        gridView.setAdapter(new ImageSettingAdapter(getContext(), items));
        setVisibility(View.VISIBLE);
   }

    public void setupView()
    {
        this.setGravity(Gravity.CENTER);
        this.setOnTouchListener(this);

        this.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);

        gridView = new FNGridView(this.getContext());
        // Width is a fixed 930 pixels. Vertical margins are 100 in landscape and 300 in portrait,
        // and onConfigurationChanged recomputes them with the same rule.
        LayoutParams lp = new LayoutParams(930, LayoutParams.FILL_PARENT);
        int topBottomMargin = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                               100 : 300);
        lp.setMargins(0, topBottomMargin, 0, topBottomMargin);
        gridView.setLayoutParams(lp);

        gridView.setDividerHeight(0);
        gridView.setCacheColorHint(0);
        gridView.setSelector(R.color.transparent);
        gridView.setBackgroundResource(R.drawable.live_quicksetting_bg);
        gridView.setNumColumns(4);
        gridView.setSideRatio(1.2f);
        gridView.setOnItemClickListener(itemClickListener);
        // The grid shares this touch listener, but onTouch returns false for it, so the grid still
        // handles its own touches and item clicks.
        gridView.setOnTouchListener(this);

        this.addView(gridView);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Reuses the existing layout params and changes only the margins, keeping the 930-pixel
        // width.
        LayoutParams lp = (LayoutParams)gridView.getLayoutParams();
        int topBottomMargin = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ?
                100 : 300);
        lp.setMargins(0, topBottomMargin, 0, topBottomMargin);
        gridView.setLayoutParams(lp);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Touches on the overlay background, outside the grid, are all consumed, and the overlay
        // hides when the finger lifts.
        if (v == this)
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                hide();
            }
            return true;
        }
        return false;
    }
}
