/*
 * Builds a swipeable settings screen with one page per connected non-phone camera that has a
 * settings map, plus a final page of app-wide settings. Each page is a flat list in which section
 * title rows are placed in front of the setting rows that the camera or the app actually reports.
 * buildPages fills the shared pages list that the adapter reads, then restores the page for
 * selectedCamera. onPageSelected keeps selectedCamera in step with the visible page, so a rebuild
 * after a clip or settings change returns to the same page. applyDefaultModes runs once per view
 * creation: it switches remote cameras to the saved default mode on worker threads and shows a
 * progress dialog until every switch has finished.
 */
package com.zenlavik.fnmulticam.setting;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraType;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.message.AppSettings;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.prefs.SettingItem.SettingPermission;
import com.zenlavik.fnmulticam.prefs.SettingItem.SettingType;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNActionBar.ActionBarListener;
import com.zenlavik.fnmulticam.widget.FNActionBar.PopupItem;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import app.device.net.ViewScaler;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingFragment extends PageFragment {
    /**
     * Built once in onCreate with a 1080 by 1920 reference size, then applied to each newly
     * inflated view tree in onCreateView.
     */
    private ViewScaler screenScaler;
    /**
     * Assigned in onCreateView; buildPages calls setCurrentItem on it, so buildPages must not run
     * before the view exists.
     */
    private FNViewPager viewPager;

    /**
     * Created in onCreate around the same pages list instance, so buildPages can edit that list in
     * place and only needs notifyDataSetChanged afterwards.
     */
    private SettingPagerAdapter adapter;
    /**
     * The camera whose page should be shown; null means the app settings page. show sets it before
     * the fragment is attached, and onPageSelected overwrites it on every page change.
     */
    private CameraDevice selectedCamera;
    /**
     * Shared with the adapter by reference; always replace its contents, never the list itself, or
     * the adapter would keep showing the old pages.
     */
    private ArrayList<SettingPage> pages;

    /**
     * Creates a new fragment, presets the page to open on, and hands it to FragmentNavigator;
     * passing null for the camera opens the app settings page.
     */
    public static void show(CameraDevice selectedCamera, boolean addToStack) {
        SettingFragment f = new SettingFragment();
        f.selectedCamera = selectedCamera;

        FragmentNavigator.replace(f, addToStack);
    }

    /**
     * Rebuilds every page from the given camera list and AppSettings, then selects the page for
     * selectedCamera and updates the action bar. Each section records the list size before its
     * items are added. If the size grew, a title row is inserted at the recorded index, ahead of
     * that section's items. For example, if pip_style and live_resolution are both present, they
     * land at 0 and 1, the streaming title is inserted at 0, and the video section then starts at
     * index 3.
     */
    private void buildPages(ArrayList<CameraDevice> clients) {
        // Cleared in place because the adapter holds this same list.
        this.pages.clear();

        for (CameraDevice client : clients) {
            // Phone-type entries never get a page here; the phone's own options come from the app
            // settings page built after the loop.
            if (client.type == CameraType.CAMERA_PHONE)
                continue;

            // A client whose settings map is null gets no page at all, not even a page of firmware
            // or serial info.
            HashMap<String, SettingItem> mSettingMap = client.state.settings;
            ArrayList<SettingListItem> settingItems = new ArrayList<>();

            if (mSettingMap != null) {
                // These two flags are read once per client and gate whole groups below. Video,
                // other and several system items need isPhotoMode() to be true, and photo items
                // need isRecordingAudio() to be true.
                boolean isPhotoMode = client.isPhotoMode();
                boolean isRecording = client.isRecordingAudio();
                // Always 0 because the streaming section is first; each later title index is taken
                // from the list size once the previous section, with its title, is complete.
                int indexCameraStreamingTitle = 0;
                int indexCameraVideoTitle;
                int indexCameraPhotoTitle;
                int indexCameraOtherTitle;
                int indexCameraExTitle;
                int indexCameraSystemTitle;
                int indexCameraInfoTitle;

                // ============================================================================================================================================
                // Camera Streaming Settings
                SettingItem cameraStreaming;
                // Every lookup below follows the same rule: a key absent from the map is silently
                // skipped, so a page shows only what the camera reported, in the fixed order
                // written here.
                if ((cameraStreaming = mSettingMap.get("pip_style")) != null) {
                    settingItems.add(new SettingListItem(cameraStreaming));
                }
                // This item is shown only when isPhotoMode() returns true; pip_style above has no
                // such condition.
                if (isPhotoMode && (cameraStreaming = mSettingMap.get("live_resolution")) != null) {
                    settingItems.add(new SettingListItem(cameraStreaming));
                }
                // The title is added only if the section has at least one item, so an empty
                // section leaves no orphan header.
                if (settingItems.size() != 0) {
                    settingItems.add(indexCameraStreamingTitle, new SettingListItem(getString(StringRes.fn_title_camera_streaming)));
                }
                // This equals the index just past the streaming section, including its title if
                // one was inserted.
                indexCameraVideoTitle = settingItems.size();

                // ============================================================================================================================================
                // Camera Video Settings
                SettingItem cameraVideo;
                // A fisheye item with one option or fewer is left out, since there would be
                // nothing to choose.
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_fisheye_mode")) != null && cameraVideo.options.size() > 1) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_resolution")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_quality")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_stamp")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_stamp_date")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_stamp_time")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_stamp_driverid")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_hdr")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_wdr")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_ev")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_cyclic")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_slowmotion")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_iso")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_wb")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_spot_metering")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_codec")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_dis")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_ldc")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_output_format")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                // Comparing against the recorded start index, not against zero, detects whether
                // this section alone added anything.
                if (settingItems.size() != indexCameraVideoTitle) {
                    settingItems.add(indexCameraVideoTitle, new SettingListItem(getString(StringRes.fn_title_camera_video)));
                }
                // Captured after the video title has been inserted, so the photo section starts
                // after both the title and the video items.
                indexCameraPhotoTitle = settingItems.size();

                // ============================================================================================================================================
                // Camera photo Settings
                SettingItem cameraPhoto;
                // Same rule as the video fisheye item, but gated on isRecording; all photo items
                // below share that gate.
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_fisheye_mode")) != null && cameraPhoto.options.size() > 1) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_resolution")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_quality")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_stamp")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_stamp_date")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_stamp_time")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_stamp_driverid")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_wdr")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_ev")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_burst")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_iso")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_wb")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_exp_time")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_spot_metering")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_scene")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_output_format")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_sharpness")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                if (isRecording && (cameraPhoto = mSettingMap.get("photo_dis")) != null) {
                    settingItems.add(new SettingListItem(cameraPhoto));
                }
                // If there are no photo rows, nothing is inserted and the next section starts at
                // this same index.
                if (settingItems.size() != indexCameraPhotoTitle) {
                    settingItems.add(indexCameraPhotoTitle, new SettingListItem(getString(StringRes.fn_title_camera_photo)));
                }
                // Items in this section reuse the cameraVideo variable and the isPhotoMode gate,
                // but sit under a separate title.
                indexCameraOtherTitle = settingItems.size();

                // ============================================================================================================================================
                // Camera Other Settings
                if (isPhotoMode && (cameraVideo = mSettingMap.get("video_motion_det")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                if (isPhotoMode && (cameraVideo = mSettingMap.get("auto_record")) != null) {
                    settingItems.add(new SettingListItem(cameraVideo));
                }
                // Inserted at indexCameraOtherTitle, which was captured before the two optional
                // items above were added.
                if (settingItems.size() != indexCameraOtherTitle) {
                    settingItems.add(indexCameraOtherTitle, new SettingListItem(getString(StringRes.fn_title_camera_others)));
                }
                indexCameraExTitle = settingItems.size();

                // ============================================================================================================================================
                // Camera Ex Settings
                SettingItem cameraEx;
                // The extra items below have no mode gate; each appears whenever the camera
                // reports it.
                if ((cameraEx = mSettingMap.get("gps")) != null) {
                    settingItems.add(new SettingListItem(cameraEx));
                }
                if ((cameraEx = mSettingMap.get("gps_voice")) != null) {
                    settingItems.add(new SettingListItem(cameraEx));
                }
                if ((cameraEx = mSettingMap.get("fcws")) != null) {
                    settingItems.add(new SettingListItem(cameraEx));
                }
                if ((cameraEx = mSettingMap.get("ldws")) != null) {
                    settingItems.add(new SettingListItem(cameraEx));
                }
                if ((cameraEx = mSettingMap.get("adas")) != null) {
                    settingItems.add(new SettingListItem(cameraEx));
                }
                // Same header-if-not-empty rule; the index was captured after the other section
                // was finished.
                if (settingItems.size() != indexCameraExTitle) {
                    settingItems.add(indexCameraExTitle, new SettingListItem(getString(StringRes.fn_title_camera_ex)));
                }
                indexCameraSystemTitle = settingItems.size();

                // ============================================================================================================================================
                // Camera System Settings
                SettingItem cameraSystem;
                // The system section mixes ungated items with items gated on isPhotoMode; the
                // order of these checks is the order shown on screen.
                if ((cameraSystem = mSettingMap.get("camera_clock")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("volume")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("gps_timezone")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("speed_warning")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                // The isPhotoMode gate applies from here through video_audio, and again on sos
                // further down.
                if (isPhotoMode && (cameraSystem = mSettingMap.get("sensor_sensitivity")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if (isPhotoMode && (cameraSystem = mSettingMap.get("gsensor_x")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if (isPhotoMode && (cameraSystem = mSettingMap.get("gsensor_y")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if (isPhotoMode && (cameraSystem = mSettingMap.get("gsensor_z")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if (isPhotoMode && (cameraSystem = mSettingMap.get("video_audio")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("parking_monitor")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("parking_monitor_emr")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("auto_screen_poweroff")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("sensor_rotate")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("back_mirror")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("back_sensor_rotate")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("light_frequency")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("button_sound")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("language")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("wb")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("iso")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("ev")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("back_ev")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("spot_metering")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("auto_poweroff")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("tv_mode")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("driverid")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("power_voice")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if (isPhotoMode && (cameraSystem = mSettingMap.get("sos")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("stamp")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("stamp_iso")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("stamp_gps")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("file_cover")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("night_mode")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("parking_timelapse")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("timelapse_duration")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("poweron_action")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("format")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("camera_reset")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("wifi_mode")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("wifi")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                if ((cameraSystem = mSettingMap.get("date_format")) != null) {
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                // The system title goes in front of every system item collected above, whichever
                // gates they passed.
                if (settingItems.size() != indexCameraSystemTitle) {
                    settingItems.add(indexCameraSystemTitle, new SettingListItem(getString(StringRes.fn_title_camera_system)));
                }
                // Info rows come last and mix a map item with two rows built from device state.
                indexCameraInfoTitle = settingItems.size();

                // ============================================================================================================================================
                // Camera Info Settings
                if ((cameraSystem = mSettingMap.get("camera_free")) != null && client != null) {
                    // camera_free is taken from the settings map like the other items.
                    settingItems.add(new SettingListItem(cameraSystem));
                }
                // Firmware version and serial number are not map entries; they are wrapped in new
                // read-only camera-type SettingItems under the keys fw_ver and sn, built only when
                // the state field is non-null.
                if (client.state.firmwareVersion != null) {
                    SettingListItem firmwareVersionSetting = new SettingListItem(new SettingItem(SettingType.TYPE_CAMERA, "fw_ver", client.state.firmwareVersion, null, SettingPermission.PERMISSION_READONLY, false, true));
                    settingItems.add(firmwareVersionSetting);
                }
                if (client.state.serialNumber != null) {
                    SettingListItem serialNumberSetting = new SettingListItem(new SettingItem(SettingType.TYPE_CAMERA, "sn", client.state.serialNumber, null, SettingPermission.PERMISSION_READONLY, false, true));
                    settingItems.add(serialNumberSetting);
                }
                // If the camera reports neither free space, firmware nor serial, there is no info
                // title.
                if (settingItems.size() != indexCameraInfoTitle) {
                    settingItems.add(indexCameraInfoTitle, new SettingListItem(getString(StringRes.fn_title_camera_info)));
                }

                // The client is stored as the page callback. Page selection below and
                // onPageSelected match on it, and a null callback marks the app page.
                pages.add(new SettingPage(DrawableIds.mc_actionbar_folder_camera, client.name, settingItems, client));
            }
        }

        // App Settings ===============================================
        HashMap<String, SettingItem> appSettingMap = AppSettings.getInstance().settings;
        // The app section always builds a page, even when every key is missing, so pages is never
        // empty after buildPages returns.
        ArrayList<SettingListItem> settingItems = new ArrayList<>();
        SettingItem phoneSetting;
        if ((phoneSetting = appSettingMap.get("auto_reconnect")) != null) {
            settingItems.add(new SettingListItem(phoneSetting));
        }
        if ((phoneSetting = appSettingMap.get("file_sort")) != null) {
            settingItems.add(new SettingListItem(phoneSetting));
        }
        if ((phoneSetting = appSettingMap.get("file_cache_clear")) != null) {
            settingItems.add(new SettingListItem(phoneSetting));
        }
        if ((phoneSetting = appSettingMap.get("map_setting")) != null) {
            settingItems.add(new SettingListItem(phoneSetting));
        }
        if ((phoneSetting = appSettingMap.get("speed_unit")) != null) {
            settingItems.add(new SettingListItem(phoneSetting));
        }
        if ((phoneSetting = appSettingMap.get("app_version")) != null) {
            settingItems.add(new SettingListItem(phoneSetting));
        }
        if ((phoneSetting = appSettingMap.get("fw_ota")) != null) {
            settingItems.add(new SettingListItem(phoneSetting));
        }
        if ((phoneSetting = appSettingMap.get("app_ota")) != null) {
            settingItems.add(new SettingListItem(phoneSetting));
        }
        if ((phoneSetting = appSettingMap.get("offlinemap")) != null) {
            settingItems.add(new SettingListItem(phoneSetting));
        }
        if ((phoneSetting = appSettingMap.get("app_about")) != null) {
            settingItems.add(new SettingListItem(phoneSetting));
        }
        // Index 0 puts the app info title ahead of every app item; it is added only if at least
        // one app item exists.
        if (settingItems.size() != 0) {
            int index = 0;
            settingItems.add(index, new SettingListItem(getString(StringRes.fn_title_app_info)));
        }

        // Appended after all camera pages, so the app page is always last and is the only page
        // with a null callback.
        pages.add(new SettingPage(DrawableIds.mc_actionbar_folder_local, getString(StringRes.fn_title_app_setting), settingItems, null));
        // Notified only after all pages are in place, so the pager never sees a half-built list.
        adapter.notifyDataSetChanged();

        // Stays 0, the first page, when no page matches, for example when selectedCamera is no
        // longer in the client list.
        int selectedIndex = 0;
        for (int i = 0; i < pages.size(); i++) {
            SettingPage p = pages.get(i);

            // With no selected camera, the first null-callback page matches, which is the app
            // page; otherwise equals() finds the camera's page.
            if ((selectedCamera == null && p.callback == null) || (selectedCamera != null && selectedCamera.equals(p.callback))) {
                selectedIndex = i;
                break;
            }
        }

        // The title is set here directly because onPageSelected may not fire when the current item
        // does not change.
        getActionBar().setTitleAndMsg(pages.get(selectedIndex).title, null);
        // With a single page, which can only be the app page, the popup listener is cleared and
        // the second argument is false, so the title cannot open a page picker.
        getActionBar().setPopupListener(pages.size() > 1 ? actionBarListener : null, pages.size() > 1 ? true : false);
        viewPager.setCurrentItem(selectedIndex);
    }

    /**
     * Switches each remote camera's mode setting toward the saved default on one background thread
     * per camera. A progress dialog is shown while any switch is pending, and the last thread to
     * finish dismisses it. It iterates pages, so it must run after buildPages.
     */
    private void applyDefaultModes() {
        // Read the saved default mode
        CameraMode mode = CameraMode.values()[PreferenceHelper.getInt("default_mode", CameraMode.MODE_VIDEO.ordinal())];

        // A one-element array, so that the anonymous Runnables can change the counter through an
        // effectively final reference. The same array object also serves as the lock.
        final int[] count = {0};
        // Held until the dialog is shown, so no thread can lower the counter before then.
        synchronized (count) {
        // Only pages whose callback is a remote camera are considered; the app page and other
        // camera types are skipped.
        for (SettingPage page : pages) {
            if (page.callback == null || page.callback.type != CameraType.CAMERA_REMOTE)
                continue;

            // Captured as a final local so that each thread uses its own camera.
            final CameraDevice camera = page.callback;
            // Check if the camera's current mode matches the default mode
            // default MODE_VIDEO & MODE_VIDEO_TIMELAPSE & not in photo mode
            // default MODE_PHOTO & MODE_PHOTO_TIMELAPSE & MODE_PHOTO_SELFTIMER & not isRecordingAudio
            if ((mode == CameraMode.MODE_VIDEO || mode == CameraMode.MODE_VIDEO_TIMELAPSE) && !camera.isPhotoMode()
                    || (mode == CameraMode.MODE_PHOTO || mode == CameraMode.MODE_PHOTO_TIMELAPSE || mode == CameraMode.MODE_PHOTO_SELFTIMER) && !camera.isRecordingAudio()) {
                // A camera without a mode setting cannot be switched and adds nothing to the
                // counter.
                SettingItem settingItem = camera.state.settings.get("mode");
                if (settingItem == null)
                    continue;

                Thread t;
                // Video branch: taken when the camera is saving and either cannot take photos or
                // the default is a video mode. For example, a saving camera without photo support
                // gets video even when the default is MODE_PHOTO.
                if (camera.isSaving() && (!camera.supportsPhoto() || mode == CameraMode.MODE_VIDEO || mode == CameraMode.MODE_VIDEO_TIMELAPSE)) {
                    // Already in video mode, so no thread is started and the counter is not
                    // raised.
                    if (settingItem.value.equals("video"))
                        continue;

                    // Incremented before the thread starts and while the lock is held, so the
                    // count covers every thread that will later decrement it.
                    count[0]++;

                    // A raw thread is used here because startVideoWithPath is called directly and
                    // blocks until a result is returned.
                    t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a successful switch is broadcast to other fragments; a failure
                            // still falls through to the counter decrement.
                            if (camera.startVideoWithPath(settingItem, "video", false, true).isSuccess) {
                                // successfully turn to video mode, broadcast a message to everyone
                                FragmentNavigator.broadcastEffectsChanged(settingItem);

                            }

                            // The decrement always runs, whatever the result, so a failed switch
                            // does not leave the dialog open. It blocks until the starting thread
                            // leaves its synchronized block.
                            synchronized (count) {
                            count[0]--;
                            // The thread that brings the count to zero is the last one to finish,
                            // and it alone dismisses the dialog.
                            if (count[0] == 0) {
                                ProgressDialogHelper.dismiss();
                            }
                            }
                        }
                    });
                    t.start();

                } else if (camera.supportsPhoto() && (!camera.isSaving() || mode == CameraMode.MODE_PHOTO || mode == CameraMode.MODE_PHOTO_TIMELAPSE || mode == CameraMode.MODE_PHOTO_SELFTIMER)) {
                    // Photo branch: skipped when the mode setting already reads photo.
                    if (settingItem.value.equals("photo"))
                        continue;

                    // Same counting rule as the video branch.
                    count[0]++;

                    // Mirrors the video thread, but requests photo.
                    t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Both branches pass the same mode SettingItem and differ only in the
                            // requested value.
                            if (camera.startVideoWithPath(settingItem, "photo", false, true).isSuccess) {
                                FragmentNavigator.broadcastEffectsChanged(settingItem);

                            }

                            // Decremented under the same lock, so concurrent finishes cannot both
                            // see a count of zero or skip zero.
                            synchronized (count) {
                            count[0]--;

                            if (count[0] == 0) {
                                ProgressDialogHelper.dismiss();
                            }
                            }
                        }
                    });
                    t.start();
                }
            }
        }
        // No dialog is shown when nothing needed switching, so there is nothing to dismiss.
        if (count[0] > 0) {
            ProgressDialogHelper.show(getActivity(), getString(StringRes.fn_title_progressdialog), getString(StringRes.fn_message_progressdialog));
        }
        }
    }

    /**
     * Any change in the camera list rebuilds every page; selectedCamera decides which page is
     * shown afterwards.
     */
    @Override
    public void onClipsChanged(ArrayList<CameraDevice> clients) {
        // Rebuild the page
        buildPages(clients);
    }

    /**
     * Changed settings normally refresh rows in place. A reset or mode change instead rebuilds
     * every page, since buildPages decides which items exist from each camera's state.
     */
    @Override
    public void onSettingsChanged(SettingItem... settings) {
        String key;
        for (SettingItem setting : settings) {
            key = setting.key;
            // One matching key is enough: the full rebuild covers every other setting in the same
            // call, so the method returns right away.
            if (key.equals("camera_reset") || key.equals("mode")) {
                // Rebuild the page
                buildPages(CameraDevice.copyCameraList());
                return;
            }
        }

        // Reached only when no setting in this call is camera_reset or mode.
        adapter.refresh(settings);
    }

    /**
     * Fragment lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so pages and adapter exist by the time buildPages is first
        // called.
        super.onCreate(savedInstanceState);

        // 1080 by 1920 is the reference layout size that ViewScaler scales views from.
        screenScaler = new ViewScaler(getActivity(), 1080, 1920, 0);
        pages = new ArrayList<>();
        // The adapter is created before any view; it gets its pager later, in onCreateView.
        adapter = new SettingPagerAdapter(getActivity(), pages);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the activity to portrait while this screen is built.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setCoverMode(false);
        getActionBar().setLeftIcon(0, null);
        getActionBar().hideAllItems();
        getActionBar().show();

        // Inflated with a null parent, so the returned view is not attached here.
        View v = inflater.inflate(LayoutRes.mc_fragment_setting, null);
        // Scales the whole tree once, before child views are looked up.
        screenScaler.scaleViewTree(v);

        viewPager = v.findViewById(IdRes.vp);
        // The adapter gets the pager before the pager gets the adapter, so it can use the pager
        // from its first callbacks.
        adapter.setViewPager(viewPager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pageChangeListener);

        // Builds from CameraDevice.copyCameraList(), the same source onSettingsChanged uses for
        // its rebuilds.
        buildPages(CameraDevice.copyCameraList());
        // Must follow buildPages, because it reads the camera pages that buildPages has just
        // created.
        applyDefaultModes();

        return v;
    }

    /**
     * Runs on every resume, not only the first.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Clears isConnected on the camera this page was opened for, if the flag is currently set.
        if (selectedCamera != null && selectedCamera.isConnected)
            selectedCamera.isConnected = false;
    }

    /*
     ***************************************************************************************************
     *************************************  UI Listener  ********************************************
     ***************************************************************************************************
    */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Keeps the action bar title and selectedCamera in step with the visible page, so later
        // rebuilds return to the same page. The app page sets selectedCamera to null.
        @Override
        public void onPageSelected(int position) {
            // position comes from the pager, which reads the same pages list, so it is a valid
            // index as long as the list has not changed since the last notify.
            SettingPage p = pages.get(position);
            getActionBar().setTitleAndMsg(p.title, null);
            selectedCamera = pages.get(position).callback;
        }
    };

    /**
     * Installed by buildPages only when there is more than one page; it offers a page picker from
     * the action bar title.
     */
    private ActionBarListener actionBarListener = new ActionBarListener() {
        @Override
        public void onTitleClick() {
            // Checked again here because the listener stays installed until the next buildPages,
            // so it tests the current page count.
            if (pages.size() > 1) {
                PopupItem[] items = new PopupItem[pages.size()];
                for (int i = 0; i < pages.size(); i++) {
                    SettingPage p = pages.get(i);
                    // One popup entry per page, built in page order with the same colour set for
                    // each.
                    items[i] = new PopupItem(p.index, p.title, null, ColorIds.mc_actionbar_pop_item_start_bg, ColorIds.mc_actionbar_pop_item_end_bg,
                            ColorIds.mc_actionbar_popup_title, ColorIds.mc_actionbar_popup_msg);
                }

                // Shows the page titles as a list the user can pick from.
                getActionBar().showPopup(items, true);
            }
        }

        @Override
        public void onItemSelected(PopupItem item, int position) {
            // The popup position is used directly as the pager index, so the popup must keep the
            // page order built in onTitleClick. onPageSelected then updates the title and
            // selectedCamera.
            viewPager.setCurrentItem(position);
        }
    };
}
