/*
 * Shows one image, loaded by path, in a VR image view with four buttons that change display
 * settings stored in PreferenceStore. open keeps the path on the instance and in the arguments.
 * onCreateView forces full-sensor orientation, hides the action bar, gives every button one shared
 * click listener, and starts an asynchronous image load. When the bitmap arrives, the view
 * receives it and its saved settings, and then updateModeVisibility and refreshIcons match the
 * buttons to the stored preferences. Each settings change writes the preference first, then has
 * the view reapply it and refreshes the icons.
 */
package com.alrivel.doweing.fragment;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.vrimageview.FNVRImageView;
import com.alrivel.doweing.vrimageview.SettingOptions;
import com.alrivel.doweing.vrimageview.SingleChoiceDialog;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class VrImageFragment extends BaseFragment {

    private ResponsiveScaler scaler;

    // UI

    private com.alrivel.doweing.vrimageview.FNVRImageView vrImageView;
    private ImageView modeButton;
    private ImageView directionButton;
    private ImageView glassButton;
    private ImageView controlButton;
    /**
     * Non-null only between onLoadingStarted and one of the closing load callbacks.
     */
    private LoadingDialog loadingDialog;

    // State
    private String mediaPath;


    /**
     * Failed, complete and cancelled each call hideLoading, so the dialog opened in
     * onLoadingStarted closes whichever way the load ends.
     */
    private final ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View v) {
            showLoading();
        }

        @Override
        public void onLoadingFailed(String s, View v, FailReason failReason) {
            hideLoading();
        }

        @Override
        public void onLoadingComplete(String s, View v, Bitmap loadedImage) {
            // The image is set before the saved settings are applied. The buttons are matched to
            // the preferences only here, so until the load completes they keep the layout's
            // visibility and icons.
            vrImageView.setImage(loadedImage, null);
            vrImageView.applySavedSettings();
            vrImageView.setControllerShown(false);
            updateModeVisibility();
            refreshIcons();
            hideLoading();
        }

        @Override
        public void onLoadingCancelled(String s, View v) {
            hideLoading();
        }
    };
    
    /**
     * One listener serves all four buttons and branches on the view id. Mode, direction and
     * control open a SingleChoiceDialog preselected with the stored value. The glass button
     * toggles at once and returns, and an unknown id returns, so dialog is always assigned before
     * show.
     */
    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SingleChoiceDialog dialog;
            int viewId = view.getId();
            if (viewId == R.id.img_vr_mode){
                SettingOptions options = new SettingOptions("vr_fisheyes", PreferenceStore.getIntPref("vr_fisheyes_mode", 0));
                dialog = new SingleChoiceDialog(requireActivity(), options, new SingleChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onOptionSelected(SettingOptions options, int selectedIndex) {
                        PreferenceStore.setIntPref("vr_fisheyes_mode", selectedIndex);
                        vrImageView.applySavedSettings();
                        // Only a display-mode change recomputes which buttons are visible;
                        // direction and control changes just swap icons.
                        updateModeVisibility();
                        refreshIcons();
                    }
                });
            }else if (viewId == R.id.img_cam_direct){
                SettingOptions options = new SettingOptions("vr_direction", PreferenceStore.getIntPref("vr_direction", 0));
                dialog = new SingleChoiceDialog(requireActivity(), options, new SingleChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onOptionSelected(SettingOptions options, int selectedIndex) {
                        PreferenceStore.setIntPref("vr_direction", selectedIndex);
                        vrImageView.applySavedSettings();
                        refreshIcons();
                    }
                });
            }else if (viewId == R.id.img_glass){
                // Toggles between the two profiles: a stored SETTINGS_VR becomes SETTINGS_NORMAL,
                // and any other value, including an unset preference read as 0, becomes
                // SETTINGS_VR.
                int settings = PreferenceStore.getIntPref("vr_settings", 0);
                int newSettings;
                if (settings == PreferenceStore.SettingsProfile.SETTINGS_VR.ordinal()){
                    newSettings = PreferenceStore.SettingsProfile.SETTINGS_NORMAL.ordinal();
                }else{
                    newSettings = PreferenceStore.SettingsProfile.SETTINGS_VR.ordinal();
                }
                PreferenceStore.setIntPref("vr_settings", newSettings);
                if (vrImageView != null){
                    vrImageView.setMotionMode(newSettings);
                }
                refreshIcons();
                return ;
            }
            else if (viewId == R.id.img_vr_control){
                SettingOptions options = new SettingOptions("vr_control", PreferenceStore.getIntPref("vr_control", 0));
                dialog = new SingleChoiceDialog(requireActivity(), options, new SingleChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onOptionSelected(SettingOptions options, int selectedIndex) {
                        PreferenceStore.setIntPref("vr_control", selectedIndex);
                        // Control mode is applied through the activity, not through
                        // applySavedSettings like the other two choices.
                        vrImageView.applyVrControlFromSettings(requireActivity());
                        refreshIcons();
                    }
                });
            }else{
                return;
            }
            dialog.show();
        }
    };
    
    public static void open(boolean clearFragment, String mediaPath){
        VrImageFragment f = new VrImageFragment();
        // The path is set on the instance and also kept in the arguments, so a fragment rebuilt
        // by the system gets it back in onCreate.
        f.mediaPath = mediaPath;
        Bundle args = new Bundle();
        args.putString("mediaPath", mediaPath);
        f.setArguments(args);
        FragmentNavigator.getInstance().show(f, clearFragment);

    }


    /**
     * An unset mode counts as MODE_360_VR. The mode button is always visible. In 360 VR and ball
     * modes, the control button also depends on getMotionSupport, while asteroid shows it
     * regardless. A stored value matching no mode leaves every visibility as it was.
     */
    private void updateModeVisibility(){
        int modeIndex = PreferenceStore.getIntPref("vr_fisheyes_mode", PreferenceStore.DisplayMode.MODE_360_VR.ordinal());
        if (modeIndex == PreferenceStore.DisplayMode.MODE_NORMAL.ordinal()){
            modeButton.setVisibility(View.VISIBLE);
            glassButton.setVisibility(View.GONE);
            directionButton.setVisibility(View.GONE);
            controlButton.setVisibility(View.GONE);
        }else if (modeIndex == PreferenceStore.DisplayMode.MODE_360_VR.ordinal()){
            modeButton.setVisibility(View.VISIBLE);
            glassButton.setVisibility(View.VISIBLE);
            directionButton.setVisibility(View.VISIBLE);
            if (vrImageView.getMotionSupport()){
                controlButton.setVisibility(View.VISIBLE);
            }else{
                controlButton.setVisibility(View.GONE);
            }
        }else if (modeIndex == PreferenceStore.DisplayMode.MODE_BALL.ordinal()){
            modeButton.setVisibility(View.VISIBLE);
            glassButton.setVisibility(View.GONE);
            directionButton.setVisibility(View.VISIBLE);
            if (vrImageView.getMotionSupport()){
                controlButton.setVisibility(View.VISIBLE);
            }else{
                controlButton.setVisibility(View.GONE);
            }
        }else if (modeIndex == PreferenceStore.DisplayMode.MODE_SEGMENTATION_4IN1.ordinal()){
            modeButton.setVisibility(View.VISIBLE);
            glassButton.setVisibility(View.GONE);
            directionButton.setVisibility(View.GONE);
            controlButton.setVisibility(View.GONE);
        }else if (modeIndex == PreferenceStore.DisplayMode.MODE_ASTEROID.ordinal()){
            modeButton.setVisibility(View.VISIBLE);
            glassButton.setVisibility(View.GONE);
            directionButton.setVisibility(View.GONE);
            controlButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads every preference again on each call, so it works after any single change. In each
     * group, a value matching none of the branches keeps the previous icon.
     */
    private void refreshIcons(){

        // 取得存檔參數
        int cameraPosition = PreferenceStore.getIntPref("vr_direction", 0);
        int vrMode = PreferenceStore.getIntPref("vr_settings", 0);
        int vrDisplayMode = PreferenceStore.getIntPref("vr_fisheyes_mode", PreferenceStore.DisplayMode.MODE_360_VR.ordinal());
        int controlMode = PreferenceStore.getIntPref("vr_control", 0);

        // 相機方向
        if (cameraPosition == PreferenceStore.SettingsPosition.SETTINGS_BOTTOM.ordinal()){
            directionButton.setImageResource(R.drawable.live_btn_cam_bottom);
        }else if (cameraPosition == PreferenceStore.SettingsPosition.SETTINGS_UPPER.ordinal()){
            directionButton.setImageResource(R.drawable.live_btn_cam_upper);
        }else if (cameraPosition == PreferenceStore.SettingsPosition.SETTINGS_FRONT.ordinal()){
            directionButton.setImageResource(R.drawable.live_btn_cam_front);
        }

        // VR Glass
        if (vrMode == PreferenceStore.SettingsProfile.SETTINGS_VR.ordinal()){
            glassButton.setImageResource(R.drawable.live_btn_glass_on);
        }else if (vrMode == PreferenceStore.SettingsProfile.SETTINGS_NORMAL.ordinal()){
            glassButton.setImageResource(R.drawable.live_btn_glass_off);
        }

        // VR Display Mode
        if (vrDisplayMode == PreferenceStore.DisplayMode.MODE_NORMAL.ordinal()){
            modeButton.setImageResource(R.drawable.live_btn_normal);
        }else if (vrDisplayMode == PreferenceStore.DisplayMode.MODE_360_VR.ordinal()){
            modeButton.setImageResource(R.drawable.live_btn_vr);
        }else if (vrDisplayMode == PreferenceStore.DisplayMode.MODE_BALL.ordinal()){
            modeButton.setImageResource(R.drawable.live_btn_ball);
        }else if (vrDisplayMode == PreferenceStore.DisplayMode.MODE_SEGMENTATION_4IN1.ordinal()){
            modeButton.setImageResource(R.drawable.live_btn_segmentation);
        }else if (vrDisplayMode == PreferenceStore.DisplayMode.MODE_ASTEROID.ordinal()){
            modeButton.setImageResource(R.drawable.live_btn_asteroid);
        }

        if (controlMode == PreferenceStore.ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal()){
            controlButton.setImageResource(R.drawable.live_btn_vr_motion_with_touch);
        }else if (controlMode == PreferenceStore.ControlMode.CONTROL_MOTION.ordinal()){
            controlButton.setImageResource(R.drawable.live_btn_vr_motion);
        }else if (controlMode == PreferenceStore.ControlMode.CONTROL_TOUCH.ordinal()){
            controlButton.setImageResource(R.drawable.live_btn_vr_touch);
        }
    }

    /**
     * Repeated calls while a dialog is open create no second dialog.
     */
    private void showLoading(){
        if (loadingDialog == null){
            LoadingDialog ld = new LoadingDialog(requireContext());
            ld.show();
            loadingDialog = ld;
        }
    }

    /**
     * Null-safe, so load callbacks can call it even when no dialog is open.
     */
    private void hideLoading(){
        if (loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
        // Restores the path from the arguments, so a fragment rebuilt without going through open
        // still knows what to load.
        if (getArguments() != null){
            mediaPath = getArguments().getString("mediaPath");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 旋轉螢幕方向
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // Fragment 設定
        FNActionBar fnActionBar = getActionBar();
        fnActionBar.hide();

        View view = inflater.inflate(R.layout.fragment_vr_imageview, container, false);
        vrImageView = view.findViewById(R.id.vr_imageview);
        modeButton = view.findViewById(R.id.img_vr_mode);
        directionButton = view.findViewById(R.id.img_cam_direct);
        glassButton = view.findViewById(R.id.img_glass);
        controlButton = view.findViewById(R.id.img_vr_control);
        // All four buttons share modeClickListener, which tells them apart by view id.
        modeButton.setOnClickListener(modeClickListener);
        directionButton.setOnClickListener(modeClickListener);
        glassButton.setOnClickListener(modeClickListener);
        controlButton.setOnClickListener(modeClickListener);
        vrImageView.setScalable(true);
        scaler.scaleTree(view);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // loadImage returns at once; the rest of the setup happens in imageLoadListener once the
        // bitmap is ready.
        final ImageLoader imageLoader = ImageLoaderManager.getInstance().getLoader();
        imageLoader.loadImage(mediaPath, imageLoadListener);

        return view;
    }
}
