/*
 * Shows a camera's media files one per page in a swipeable pager, beside a list grouped under date
 * headers, and keeps the two in step. Where a file carries GPS points, it also shows a map track,
 * a speed dashboard and location info. Callers use the static open methods, which fill the fields
 * before the fragment is pushed; onCreate builds the adapters, and onCreateView wires the views
 * and runs loadFiles once. Swipes, list taps and reloads all go through selectPage.
 * updateMapForCurrent and updateActionBarCover then recompute the map and action bar state.
 * Playback callbacks from the pager adapter toggle the controls, full screen and the orientation
 * lock, while the PageFragment callbacks refresh the screen or leave it after deletes, thumbnail
 * and transfer updates, device loss or a mode change.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.dialog.SimpleDialogs;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewGroupLayout.OnGroupLayoutListener;
import com.zenlavik.fnmulticam.fragment.preview.PreviewGroupLayout.ViewMode;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.map.MapView2;
import com.zenlavik.fnmulticam.message.AppSettings;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.editor.EditingFragment;
import com.zenlavik.fnmulticam.editor.EditingLaunchFragment;
import com.zenlavik.fnmulticam.filelist.FolderFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper.CameraMode;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper.ControlMode;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper.SettingsPosition;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper.SettingsType;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.FNActionBar.ActionBarListener;
import com.zenlavik.fnmulticam.widget.FNActionBar.PopupItem;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.ToastHelper;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.zenlavik.map.widget.LocationInfoView;
import com.zenlavik.map.widget.SimpleSpeedDashboard;
import com.zenlavik.map.widget.SpeedDashboard;
import com.zenlavik.map.widget.impl.MapViewListener;
import com.alrivel.fnediting.EditingType;
import com.alrivel.fnediting.FNEditingManager;
import com.alrivel.fnediting.clip.Clip;
import com.alrivel.fnediting.clip.ImageSource;
import com.alrivel.fnediting.clip.VideoClip;

import app.data.GpsRecord;
import app.device.net.Logger;
import app.device.net.ViewScaler;
import app.transfer.TransferStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Overrides the PageFragment callbacks (media, progress, clip, list and settings changes) so that
 * both adapters and the map follow events that arrive while the page is open.
 */
public class PreviewFragment extends PageFragment {

    private static final String TAG = "PreviewFragment";
    private static final String PREF_SPEED_BOARD_MODE = "preview_speed_board_mode";

    /**
     * When false, goBack disconnects the camera on a background thread before leaving; open
     * without the flag passes false.
     */
    private boolean keepConnection;
    /**
     * May be null, so the callbacks that use it check it first; it is handed to both adapters in
     * onCreate.
     */
    private CameraDevice camera;
    private FileInfo currentFile;
    /**
     * The same list object the caller passed to open, not a copy, so the removeAll in
     * onListsChanged also changes the caller's list.
     */
    private ArrayList<FileInfo> files;
    private DeleteListener listener;
    private FileManager fileManager;
    private ViewScaler screenAdapter;

    private FNViewPager viewPager;
    /**
     * One MediaItem per non-folder file; the index in this list is the pager position.
     */
    private ArrayList<MediaItem> pageItems;
    private PreviewPagerAdapter pagerAdapter;

    private FNListView listView;
    /**
     * Pager entries interleaved with date header rows; a non-header FileItem carries the pager
     * index of its file in its position field.
     */
    private ArrayList<FileItem> listItems;
    private FileListAdapter listAdapter;

    /**
     * Makes loadFiles run only on the first onCreateView. When the view is recreated, the adapters
     * and item lists kept in fields are reattached instead of rebuilt.
     */
    private boolean firstLoad;
    private PreviewGroupLayout groupLayout;
    /**
     * Filled in onCreate; its size decides whether the right action bar icon opens a popup (more
     * than one item) or deletes directly.
     */
    private ArrayList<PopupItem> actionBarItems = new ArrayList<>();
    /**
     * Files whose thumbnail directory was missing when onMediaRemoved fired; each call adds again,
     * so a file reported twice appears twice. Handed to the list adapter on every refreshList.
     */
    private ArrayList<FileInfo> pendingFiles;

    /**
     * Portrait full screen, toggled by onScaleTap; landscape counts as full screen for the pager
     * through onConfigurationChanged.
     */
    private boolean fullScreen = false;
    /**
     * True while onScaleTap has locked the activity to portrait and the orientation listener waits
     * for the device to be held upright.
     */
    private boolean forcedPortrait = false;
    private OrientationEventListener orientationListener;

    private ImageView vrModeButton;
    private ImageView camDirectButton;
    private ImageView glassButton;
    private ImageView vrControlButton;
    private ImageView vrLockButton;
    private ImageView mapButton;
    private LinearLayout shortcutLayout;
    /**
     * Set by hideForFullScreen and cleared by showControls; when the big dashboard is dragged off,
     * the small one reappears only if the controls are not hidden.
     */
    private boolean hidden = false;

    /**
     * List row that selectPage last scrolled toward, starting at 0; scrolling is skipped when the
     * new target equals it.
     */
    private int listPosition;
    /**
     * Whether the pager was dragging or settling at the previous state change, so the map updates
     * once when a scroll comes to rest.
     */
    private boolean wasScrolling = false;

    private MapSettings mapSettings;
    private MapView2 mapView;
    private SpeedDashboard speedDashboard;
    private SimpleSpeedDashboard smallSpeedDashboard;
    private LocationInfoView locationInfoView;
    /**
     * Whether the current page has GPS points; showControls uses it to decide if the location view
     * and small dashboard may be shown again.
     */
    private boolean hasMapData = false;
    /**
     * Spacer under an overlaying action bar; it is visible only when the bar is in cover mode and
     * showing, and its height also offsets the dashboard in landscape.
     */
    private View actionBarSpacer;

    /**
     * Shortcut that opens with keepConnection false, so leaving the page disconnects the camera.
     */
    public static void open(FileInfo file, ArrayList<FileInfo> files,
                            CameraDevice camera, DeleteListener listener,
                            boolean animation) {
        open(file, files, camera, listener, false, animation);
    }

    /**
     * The arguments go into plain fields, not a Bundle, so onCreate and onCreateView rely on this
     * method having set them on the same instance before FragmentNavigator shows it.
     */
    public static void open(FileInfo file, ArrayList<FileInfo> files,
                            CameraDevice camera, DeleteListener listener,
                            boolean keepConnection, boolean animation) {
        PreviewFragment fragment = new PreviewFragment();
        fragment.currentFile = file;
        fragment.files = files;
        fragment.camera = camera;
        fragment.listener = listener;
        fragment.keepConnection = keepConnection;
        FragmentNavigator.replace(fragment, animation);
    }

    /**
     * Receives playback and tap events from PreviewPagerAdapter. It refreshes list thumbnails when
     * playback starts, errors or a video is tapped, and moves the GPS readouts with playback
     * progress.
     */
    private PreviewPagerAdapter.PreviewListener previewListener = new PreviewPagerAdapter.PreviewListener() {
        @Override
        public void onPlayStart() {
            refreshList();
        }

        @Override
        public void onPlayProgress(FileInfo info, long progress) {
            updateSensorData(info, progress);
        }

        @Override
        public void onPlayEnd() {
            clearSelection();
            // After playback ends, a file that still needs a thumbnail is queued again with
            // fileManager for this camera.
            if (camera != null && currentFile != null && currentFile.needsThumb())
                fileManager.addItem(camera, currentFile, true, -2);
        }

        @Override
        public void onPhotoTap() {
            resetVrButtons();
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onVideoTap() {
            refreshList();
        }

        @Override
        public void onPlayPause() {
            // Pausing can arrive while the fragment is not visible; the visibility guard keeps the
            // action bar and controls untouched then.
            if (isVisible()) {
                boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                boolean isMapViewHalf = groupLayout.getMapViewMode() == ViewMode.MAP_HALF;
                // The bar is shown on pause only where onPlayResume hides it: in landscape, or in
                // portrait full screen when the map is not in half mode.
                if (isLandscape || (fullScreen && !isMapViewHalf))
                    getActionBar().show();
                // The spacer is shown only when the bar overlays the content and is showing, so
                // the content clears the bar.
                actionBarSpacer.setVisibility(getActionBar().isCoverMode() && getActionBar().isShowing() ? View.VISIBLE : View.GONE);
                showControls();
            }
        }

        @Override
        public void onPlayResume() {
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            boolean isMapViewHalf = groupLayout.getMapViewMode() == ViewMode.MAP_HALF;
            if (isLandscape || (fullScreen && !isMapViewHalf))
                getActionBar().hide();
            actionBarSpacer.setVisibility(getActionBar().isCoverMode() && getActionBar().isShowing() ? View.VISIBLE : View.GONE);
            // Resuming hides the shortcuts, pager controllers, location info, small dashboard and
            // VR buttons until the next pause or page selection calls showControls.
            hideForFullScreen();
        }

        @Override
        public void onScaleTap() {
            // In landscape a tap forces portrait, clears fullScreen and starts the orientation
            // listener, which drops the lock once the device is held upright. In portrait a tap
            // releases any lock and flips fullScreen, so two taps return to the normal layout.
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape) {
                fullScreen = false;
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                forcedPortrait = true;
                enableOrientationListener();
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                forcedPortrait = false;
                disableOrientationListener();
                fullScreen = !fullScreen;
            }
            // Runs after fullScreen is updated because updateActionBarCover reads it; the group
            // layout and pager then get the same flag.
            updateActionBarCover();
            groupLayout.setFullScreen(fullScreen);
            pagerAdapter.setFullScreen(fullScreen);
        }

        @Override
        public void onError() {
            refreshList();
        }
    };

    /**
     * A tap on the group layout swaps the map between half and mini size; any other mode, such as
     * hidden, returns without a change.
     */
    private OnGroupLayoutListener mapModeListener = new OnGroupLayoutListener() {
        @Override
        public void onLayoutClick(PreviewGroupLayout l) {
            // Example: tapping in MAP_HALF sets MAP_MINI, and because cover mode depends on half
            // mode, updateActionBarCover then runs again.
            ViewMode targetMode;
            switch (l.getMapViewMode()) {
                case MAP_HALF:
                    targetMode = ViewMode.MAP_MINI;
                    break;
                case MAP_MINI:
                    targetMode = ViewMode.MAP_HALF;
                    break;
                default:
                    return;
            }
            l.setMapViewMode(targetMode);
            updateActionBarCover();
        }
    };

    /**
     * Defers the map update until a page swipe settles, so dragging across pages does not redraw
     * the track for every page passed.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // Example: DRAGGING sets wasScrolling true, SETTLING keeps it true, and IDLE then
            // updates the map once before the flag turns false.
            if (state == ViewPager.SCROLL_STATE_IDLE && wasScrolling) {
                updateMapForCurrent();
            }
            wasScrolling = state != ViewPager.SCROLL_STATE_IDLE;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Selects with animation; the pager already shows this page, so selectPage skips
            // setCurrentItem and only syncs the title and the list.
            selectPage(position, true);
            pagerAdapter.onPageChanged(position);
        }
    };

    /**
     * When the list comes to rest, thumbnails for the visible rows are loaded; a fling clears the
     * selection instead, and touch scrolling does nothing.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    refreshList();
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    break;
                case SCROLL_STATE_FLING:
                    clearSelection();
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked row indexes listItems, which includes header rows; the item's position
            // field holds the pager index to select.
            FileItem item = listItems.get(position);
            Logger.debug(TAG, "onPopupItemClick: position: " + item.position + ", fileInfo: " + item.media);
            selectPage(item.position, true);
        }
    };

    /**
     * Tells popup items apart by comparing their titles with string resources, so a title is
     * matched by its text, not by its place in the popup.
     */
    private ActionBarListener actionBarListener = new ActionBarListener() {
        @Override
        public void onTitleClick() {
        }

        @Override
        public void onItemSelected(PopupItem item, int position) {
            Logger.debug(TAG, "title : " + item.title + ", position :" + position);
            // A popup item without a title matches no action and is ignored.
            if (item.title == null)
                return;

            if (item.title.equals(getString(StringRes.fn_btn_delete))) {
                // Deleting goes ahead only when isPlayerReady reports false for the current page;
                // otherwise a toast says it cannot be done during playback.
                if (!pagerAdapter.isPlayerReady(viewPager.getCurrentItem())) {
                    pagerAdapter.pauseAll();
                    // Captured as final so that confirming deletes the file that was current when
                    // the dialog opened, even if the page changes meanwhile.
                    final FileInfo file = pageItems.get(viewPager.getCurrentItem()).media;
                    String message = getString(StringRes.fn_msg_file_delete_single);
                    SimpleDialogs.showMessageDialogWithTwoButtons(getActivity(), null, message, Gravity.CENTER, getString(StringRes.fn_btn_delete), new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onClick(MessageDialog msgDialog, int which) {
                            FileInfo[] infos = new FileInfo[]{file};
                            clearSelection();
                            fileManager.deleteItemsAsync(camera, getActivity(), infos);
                        }
                    }, getString(StringRes.fn_btn_cancel), null);
                } else {
                    AppContext.showToast(getString(StringRes.fn_msg_can_not_delete_while_play), 0);
                }
            } else if (item.title.equals(getString(StringRes.fn_editing_entrance))) {
                if (!pagerAdapter.isPlayerReady(viewPager.getCurrentItem())) {
                    pagerAdapter.pauseAll();
                    final FileInfo file = pageItems.get(viewPager.getCurrentItem()).media;

                    // Editing needs the file on local storage; a missing local file shows the
                    // cloud-file-not-allowed dialog instead.
                    if (file.getFile().exists()) {
                        boolean isVideoFormat = false;

                        // The lower-cased absolute path is compared with the supported suffix
                        // lists, video files with the video list and photos with the image list;
                        // isVideoFormat becomes true for a supported file of either type. Example:
                        // a path ending in .MP4 is lower-cased first, so it matches if the video
                        // list holds mp4.
                        if (file.type == FileInfo.FileType.TYPE_VIDEO) {
                            int i = 0, size = FNEditingManager.getVideoSupportFileType().length;
                            while (i < size) {
                                String filename = file.getFile().getAbsolutePath().toLowerCase();
                                if (filename.endsWith(FNEditingManager.getVideoSupportFileType()[i])) {
                                    isVideoFormat = true;
                                    break;
                                }
                                i++;
                            }
                        } else if (file.type == FileInfo.FileType.TYPE_PHOTO) {
                            int i = 0, size = FNEditingManager.getImageSupportFileType().length;
                            while (i < size) {
                                String fileName = file.getFile().getAbsolutePath().toLowerCase();
                                if (fileName.endsWith(FNEditingManager.getImageSupportFileType()[i])) {
                                    isVideoFormat = true;
                                    break;
                                }
                                i++;
                            }
                        }

                        // Builds a one-clip list whose clip type, editing type and starting status
                        // follow the file type; any other file type returns without opening the
                        // editor.
                        if (isVideoFormat) {
                            ArrayList<Clip> clipList = new ArrayList<>();
                            EditingType editingType;
                            EditingFragment.EditingStatus status;
                            if (file.type == FileInfo.FileType.TYPE_VIDEO) {
                                VideoClip clip = new VideoClip();
                                clip.loadVideo(file.getFile().getPath());
                                clipList.add(clip);
                                editingType = EditingType.VIDEO_EDITING;
                                status = EditingFragment.EditingStatus.STATUS_PREVIEW;
                            } else if (file.type == FileInfo.FileType.TYPE_PHOTO) {
                                ImageSource source = new ImageSource();
                                source.loadImage(file.getFile().getPath());
                                clipList.add(source);
                                editingType = EditingType.PHOTO_EDITING;
                                status = EditingFragment.EditingStatus.STATUS_PHOTO_EDITING;
                            } else {
                                return;
                            }
                            EditingLaunchFragment.openFromImages(getContext(), clipList, editingType, status, false);
                        } else {
                            MessageDialog mDialog = new MessageDialog(getActivity());
                            mDialog.setTitle(getString(StringRes.fn_dialog_editing_file_unsupported_title));
                            mDialog.setMessage(getString(StringRes.fn_dialog_editing_file_unsupported_message));
                            mDialog.setPositiveButton(getString(StringRes.fn_dialog_editing_file_unsupported_btn_ok), null, true);
                            mDialog.show();
                        }
                    } else {
                        MessageDialog mDialog = new MessageDialog(getActivity());
                        mDialog.setTitle(getString(StringRes.fn_dialog_cloud_file_not_allow_title));
                        mDialog.setMessage(getString(StringRes.fn_dialog_cloud_file_not_allow_message));
                        mDialog.setPositiveButton(getString(StringRes.fn_dialog_cloud_file_not_allow_btn_ok), null, true);
                        mDialog.show();
                    }
                } else {
                    AppContext.showToast(getString(StringRes.fn_msg_can_not_editing_while_play), 0);
                }
            } else if (item.title.equals(getString(StringRes.fn_btn_lock))) {
                if (!pagerAdapter.isPlayerReady(viewPager.getCurrentItem())) {
                    pagerAdapter.pauseAll();
                    final FileInfo file = pageItems.get(viewPager.getCurrentItem()).media;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (camera.startVideoWithPath(camera.state.settings.get("file_protect"), file.name, false, true).isSuccess) {
                                AppContext.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastHelper.showToast(getContext(), getString(StringRes.fn_msg_file_locked), 1000).show();
                                        FolderFragment.forceReload = true;
                                        goBack();
                                    }
                                });
                            }
                        }
                    }).start();

                } else {
                    AppContext.showToast(getString(StringRes.fn_msg_can_not_lock_while_play), 0);
                }
            }
        }
    };

    /**
     * Handles the shortcut buttons by view id. Three of them open a SettingDialog for an
     * AppSettings item and return early when that item is absent. The glass, lock and map buttons
     * change state directly and return, so only the dialog cases reach dialog.show.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SettingDialog dialog;
            int id = v.getId();
            if (id == IdRes.img_vr_mode) {
                SettingItem item = AppSettings.getInstance().settings.get("vr_fisheyes");
                if (item == null)
                    return;
                dialog = new SettingDialog((Activity) getContext(), item, null);
            } else if (id == IdRes.img_glass) {
                // vr_settings holds an ordinal: when it equals SETTINGS_VR the new value is
                // SETTINGS_NORMAL, and any other stored value, including the default 0 unless 0 is
                // the VR ordinal, becomes SETTINGS_VR. The pager display and icons follow the new
                // value.
                int type = PreferenceHelper.getInt("vr_settings", 0) == SettingsType.SETTINGS_VR.ordinal()
                        ? SettingsType.SETTINGS_NORMAL.ordinal() : SettingsType.SETTINGS_VR.ordinal();
                PreferenceHelper.putInt("vr_settings", type);
                if (pagerAdapter != null)
                    pagerAdapter.setDisplayMode(type);
                updateVrIcons();
                return;
            } else if (id == IdRes.img_cam_direct) {
                SettingItem item = AppSettings.getInstance().settings.get("vr_direction");
                if (item == null)
                    return;
                dialog = new SettingDialog((Activity) getContext(), item, null);
            } else if (id == IdRes.img_vr_control) {
                SettingItem item = AppSettings.getInstance().settings.get("vr_control");
                if (item == null)
                    return;
                dialog = new SettingDialog((Activity) getContext(), item, null);
            } else if (id == IdRes.img_vr_lock) {
                if (pagerAdapter != null) {
                    // The scroll lock call and the icon are both chosen from the current
                    // isSwipeEnabled state, so each tap flips them together.
                    if (pagerAdapter.isSwipeEnabled()) {
                        pagerAdapter.setScrollLocked(false);
                        vrLockButton.setImageResource(DrawableIds.mc_live_btn_lock_off);
                    } else {
                        pagerAdapter.setScrollLocked(true);
                        vrLockButton.setImageResource(DrawableIds.mc_live_btn_lock_on);
                    }
                }
                return;
            } else if (id == IdRes.img_map) {
                ViewMode viewMode;
                // From hidden, the map returns to the last mode it was shown in; from any shown
                // mode it is hidden. The cover is recomputed because half mode changes it.
                if (groupLayout.getMapViewMode() == ViewMode.MAP_HIDE)
                    viewMode = groupLayout.getLatestMapViewShownMode();
                else
                    viewMode = ViewMode.MAP_HIDE;
                groupLayout.setMapViewMode(viewMode);
                updateActionBarCover();
                return;
            } else {
                return;
            }
            dialog.show();
        }
    };

    /**
     * Builds both adapters over empty item lists, using the camera set by open; the views they
     * attach to exist only after onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileManager = FileManager.getInstance();
        screenAdapter = new ViewScaler(getActivity(), 1080, 1920, 0);

        pageItems = new ArrayList<>();
        pagerAdapter = new PreviewPagerAdapter(getActivity(), pageItems, camera);
        pagerAdapter.setListener(previewListener);

        listItems = new ArrayList<>();
        listAdapter = new FileListAdapter(getActivity(), listItems, camera);

        pendingFiles = new ArrayList<>();
        firstLoad = true;
        mapSettings = MapSettings.getInstance(getActivity().getApplication());
        // Two popup items are added here, which makes the right action bar icon open a popup
        // rather than delete directly.
        actionBarItems.add(new PopupItem(DrawableIds.mc_file_btn_delete, getString(StringRes.fn_btn_delete), null, ColorIds.mc_actionbar_pop_item_start_bg,
                ColorIds.mc_actionbar_pop_item_end_bg, ColorIds.mc_actionbar_popup_title, ColorIds.mc_actionbar_popup_msg));
        actionBarItems.add(new PopupItem(DrawableIds.mc_editing_function_editing, getString(StringRes.fn_editing_entrance), null, ColorIds.mc_actionbar_pop_item_start_bg,
                ColorIds.mc_actionbar_pop_item_end_bg, ColorIds.mc_actionbar_popup_title, ColorIds.mc_actionbar_popup_msg));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any orientation lock left by an earlier screen, so the preview can rotate freely.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // With no file given, the first entry of files is used, so files must be non-empty in that
        // case or get(0) throws.
        if (currentFile == null)
            currentFile = files.get(0);

        getActionBar().setTitleAndMsg(currentFile.name, null);
        getActionBar().setPopupListener(null, false);
        getActionBar().setLeftIcon(0, null);
        getActionBar().hideAllItems();
        // With several items the right button opens a popup, otherwise it deletes directly
        int rightItemIconId = actionBarItems.size() > 1 ? DrawableIds.mc_folder_btn_mode_list : DrawableIds.mc_file_btn_delete;
        // With more than one item the popup is shown and actionBarListener handles the choice.
        // Otherwise the same delete flow as the popup's delete entry runs directly.
        getActionBar().setRightIcon1(rightItemIconId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionBarItems.size() > 1) {
                    getActionBar().showPopup(actionBarItems.toArray(new PopupItem[actionBarItems.size()]), false);
                    getActionBar().setPopupListener(actionBarListener, false);
                } else {
                    if (!pagerAdapter.isPlayerReady(viewPager.getCurrentItem())) {
                        pagerAdapter.pauseAll();
                        final FileInfo file = pageItems.get(viewPager.getCurrentItem()).media;
                        String message = getString(StringRes.fn_msg_file_delete_single);
                        SimpleDialogs.showMessageDialogWithTwoButtons(getActivity(), null, message, Gravity.CENTER, getString(StringRes.fn_btn_delete), new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog msgDialog, int which) {
                                FileInfo[] infos = new FileInfo[]{file};
                                clearSelection();
                                fileManager.deleteItemsAsync(camera, getActivity(), infos);
                            }
                        }, getString(StringRes.fn_btn_cancel), null);
                    } else {
                        AppContext.showToast(getString(StringRes.fn_msg_can_not_delete_while_play), 0);
                    }
                }
            }
        });

        // The layout is scaled by screenAdapter before any child view is looked up.
        View view = inflater.inflate(LayoutRes.mc_fragment_preview, null);
        screenAdapter.scaleViewTree(view);
        shortcutLayout = (LinearLayout) view.findViewById(IdRes.ll_shortcut);

        vrModeButton = (ImageView) view.findViewById(IdRes.img_vr_mode);
        camDirectButton = (ImageView) view.findViewById(IdRes.img_cam_direct);
        glassButton = (ImageView) view.findViewById(IdRes.img_glass);
        vrControlButton = (ImageView) view.findViewById(IdRes.img_vr_control);
        vrLockButton = (ImageView) view.findViewById(IdRes.img_vr_lock);
        mapButton = (ImageView) view.findViewById(IdRes.img_map);

        // The pager and the list come from the group layout, which owns their arrangement beside
        // the map.
        groupLayout = (PreviewGroupLayout) view.findViewById(IdRes.group_layout);
        viewPager = groupLayout.getViewPager();
        listView = groupLayout.getListView();

        speedDashboard = (SpeedDashboard) view.findViewById(IdRes.speed_dashboard);
        smallSpeedDashboard = (SimpleSpeedDashboard) view.findViewById(IdRes.small_speed_dashboard);
        locationInfoView = (LocationInfoView) view.findViewById(IdRes.loc_info);
        actionBarSpacer = view.findViewById(IdRes.action_bar_height);

        vrModeButton.setOnClickListener(buttonListener);
        camDirectButton.setOnClickListener(buttonListener);
        glassButton.setOnClickListener(buttonListener);
        vrControlButton.setOnClickListener(buttonListener);
        vrLockButton.setOnClickListener(buttonListener);
        mapButton.setOnClickListener(buttonListener);

        groupLayout.setOnGroupLayoutListener(mapModeListener);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setSelector(ColorIds.transparent);
        pagerAdapter.setViewPager(viewPager);
        listAdapter.setListView(listView);

        viewPager.setAdapter(pagerAdapter);
        listView.setAdapter(listAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);

        // The map view is created in code and given to the group layout, which starts with it
        // hidden until updateMapForCurrent finds GPS data.
        mapView = new MapView2(getContext(), MapView2.MapStyle.STYLE_PREVIEW);
        mapView.setMyLocationType(0);
        mapView.setOnMapViewListener(mapViewListener);
        // Runs after actionBarSpacer is found, because the landscape offset reads its layout
        // height.
        resetSpeedBoardPosition();
        bindSpeedDashboards(speedDashboard, smallSpeedDashboard);

        groupLayout.setMapView(mapView);
        groupLayout.setViewMode(ViewMode.MAP_HIDE, false);
        groupLayout.setFullScreen(fullScreen);
        updateActionBarCover();

        // Loading only on the first view keeps the current page and list when the view is rebuilt
        // from the back stack.
        if (firstLoad) {
            loadFiles(files);
            firstLoad = false;
        }
        return view;
    }

    /**
     * Makes the big dashboard draggable and lets the user collapse it into the small one by
     * dropping it near an edge, while a tap on the small one restores it. The chosen mode is
     * stored as an ordinal in the preferences, so later page changes use it. Nothing is bound when
     * either view is missing.
     */
    private void bindSpeedDashboards(final SpeedDashboard dashboard, final SimpleSpeedDashboard smallDashboard) {
        if (dashboard == null || smallDashboard == null)
            return;

        final Point oldPoint = new Point();
        final Point startPoint = new Point();

        // Track touch motions
        dashboard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates are used, so the finger's movement is measured
                // independently of the dashboard's own translation.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        oldPoint.set(x, y);
                        startPoint.set((int) dashboard.getTranslationX(), (int) dashboard.getTranslationY());
                        dashboard.setAlpha(0.4f);
                        dashboard.bringToFront();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Translation equals the start translation plus the finger's movement.
                        // Example: down at (500, 800) with translation (0, 0), then a move to
                        // (560, 820), gives translation (60, 20).
                        dashboard.setTranslationX(startPoint.x + x - oldPoint.x);
                        dashboard.setTranslationY(startPoint.y + y - oldPoint.y);
                        break;
                    case MotionEvent.ACTION_UP:
                        dashboard.setTranslationX(startPoint.x + x - oldPoint.x);
                        dashboard.setTranslationY(startPoint.y + y - oldPoint.y);
                        dashboard.setAlpha(1.0f);
                        // hide if out of bounds
                        View parent = (View) dashboard.getParent();
                        int width = dashboard.getWidth();
                        if (parent != null) {
                            int[] pos = new int[2];
                            parent.getLocationOnScreen(pos);
                            // The drop point is tested against the parent's screen bounds shrunk
                            // by a quarter of the dashboard width on every side. Example: a parent
                            // at x 0 that is 1080 wide and a dashboard 400 wide give a 100 margin,
                            // so releasing at x 50 collapses it. The vertical edges use the same
                            // width-based margin.
                            if (x < pos[0] + width / 4 || y < pos[1] + width / 4 ||
                                    x > pos[0] + parent.getWidth() - width / 4 ||
                                    y > pos[1] + parent.getHeight() - width / 4) {
                                // A collapsed dashboard goes back to its start translation, so
                                // restoring it shows it where the drag began.
                                smallDashboard.setVisibility(hidden ? View.GONE : View.VISIBLE);
                                dashboard.setVisibility(View.GONE);
                                dashboard.setTranslationX(startPoint.x);
                                dashboard.setTranslationY(startPoint.y);
                                PreferenceHelper.putInt(PREF_SPEED_BOARD_MODE, SpeedBoardMode.SPEED_BOARD_SIMPLE.ordinal());
                            }
                        }
                        break;
                }
                // Consuming every event keeps the following move and up events coming to this
                // listener for the whole drag.
                return true;
            }
        });
        // handle simple speed board click
        smallDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dashboard.setVisibility(View.VISIBLE);
                smallDashboard.setVisibility(View.GONE);
                PreferenceHelper.putInt(PREF_SPEED_BOARD_MODE, SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The adapters are detached from the views being destroyed but kept in fields, so a
        // recreated view can reattach them with their items.
        viewPager.setAdapter(null);
        listView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Pausing stops the orientation watcher and pauses videos; forcedPortrait keeps its value.
        disableOrientationListener();
        clearSelection();
        pagerAdapter.pauseVideos();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    public void onMediaChanged(FileInfo info) {
        // Reacts only when the changed file is the one on the current page; the size check keeps
        // the index inside pageItems.
        int index = viewPager.getCurrentItem();
        if (pageItems.size() > index) {
            FileInfo current = pageItems.get(index).media;
            if (current != null && info.equals(current)) {
                updateMapForCurrent();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateActionBarCover();
        resetSpeedBoardPosition();
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // After rotation the controllers are shown again, and the pager is full screen in
        // landscape or when the portrait fullScreen flag is set.
        pagerAdapter.setControllersShown(true);
        pagerAdapter.setFullScreen(landscape || fullScreen);
    }

    @Override
    public void onProgressChanged(FileInfo info, long offset, long total, TransferStatus status) {
        // Transfer progress goes to both adapters so the page and its list row show the same
        // state.
        pagerAdapter.onDownloadUpdate(info, offset, total, status);
        listAdapter.updateDownloadProgress(info, offset, total, status);
    }

    @Override
    public void onClipsChanged(ArrayList<CameraDevice> devs) {
        if (camera != null) {
            boolean found = false;
            // devs lists the devices now present; if this fragment's camera is not among them,
            // playback pauses and the live screen is shown.
            for (CameraDevice dev : devs) {
                if (dev.equals(camera)) {
                    found = true;
                    break;
                }
            }
            if (!found) { // gone
                pagerAdapter.pauseAll();
                LiveFragment.showLiveFragment(true);
            }
        }
    }

    @Override
    public void onListsChanged(ArrayList<FileInfo> successList, ArrayList<FileInfo> failList) {
        // Files deleted successfully are removed from the shared files list and reported to the
        // listener before the list is rebuilt.
        files.removeAll(successList);
        if (listener != null)
            listener.onDelete(successList.toArray(new FileInfo[successList.size()]));

        // Example: one success and failures for a.mp4 and b.mp4 give the success text, a newline,
        // a.mp4 and b.mp4 each followed by a newline, then the failure text. When both lists are
        // empty no toast is shown.
        String msg = "";
        if (successList.size() > 0) {
            Logger.debug(TAG, "successList: " + successList);
            msg += getString(StringRes.msg_error_delete_success);
        }
        if (failList.size() > 0) {
            if (!msg.equals(""))
                msg += "\n";
            Logger.debug(TAG, "failList: " + failList);
            for (FileInfo info : failList) {
                msg += info.name + "\n";
            }
            msg += getString(StringRes.msg_error_delete_fail);
        }
        if (!msg.equals(""))
            AppContext.showToast(msg, 0);
        // Rebuilds from the reduced list; if no media file is left, loadFiles leaves the page.
        loadFiles(files);
    }

    @Override
    public void onSettingsChanged(SettingItem... items) {
        boolean needRefresh = false;
        for (SettingItem item : items) {
            if (item == null)
                continue;
            // A mode setting other than playback ends the preview: playback pauses, the camera
            // disconnects on a new thread and the live screen opens. Returning skips the remaining
            // items.
            if (item.key.equals("mode") && !item.value.equals("playback")) {
                pagerAdapter.pauseAll();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        camera.disconnect();
                    }
                }).start();
                LiveFragment.showLiveFragment(true);
                return;
            }
            // Example: items containing only battery_level trigger nothing, while adding
            // vr_control to them updates the VR icons and stops every player.
            if (!item.key.equals("battery_level"))
                needRefresh = true;
        }
        if (!needRefresh)
            return;
        updateVrIcons();
        if (pagerAdapter != null)
            pagerAdapter.stopAll();
    }

    @Override
    public void onMediaRemoved(FileInfo info) {
        // A file without a thumbnail directory is kept in pendingFiles so later refreshList calls
        // can load it. Both adapters refresh its thumbnail either way.
        if (!info.getThumbDir().exists())
            pendingFiles.add(info);
        pagerAdapter.refreshThumbnail(info);
        listAdapter.updateItemInfo(info);
    }

    private void loadFiles(ArrayList<FileInfo> files) {
        pageItems.clear();
        listItems.clear();
        // Rebuilds both lists from files in the given order. A header is added whenever a file's
        // yyyy-MM-dd date differs from the previous file's, so headers rely on files being grouped
        // by date. Example: day A, day A, day B gives rows header A, page 0, page 1, header B,
        // page 2.
        String prevDate = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        int position = 0;
        int selectedPosition = 0;
        for (FileInfo info : files) {
            // Folders have no page; position counts only media files, so it stays equal to the
            // pager index.
            if (info.type == FileInfo.FileType.TYPE_FOLDER)
                continue;
            String date = dateFormat.format(info.timestamp);
            if (!date.equals(prevDate)) {
                listItems.add(new FileItem(date));
                prevDate = date;
            }
            pageItems.add(new MediaItem(info));
            listItems.add(new FileItem(info, position));
            // If currentFile is not found, for instance after it was deleted, selection falls back
            // to page 0.
            if (info.equals(currentFile))
                selectedPosition = pageItems.size() - 1;
            position++;
        }
        // Nothing to show once every file is gone or all are folders, so the page closes.
        if (position == 0) {
            goBack();
            return;
        }
        pagerAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
        selectPage(selectedPosition, false);
        refreshList();
        updateMapForCurrent();
        pagerAdapter.setControllersShown(true);
    }

    private void selectPage(int position, boolean animation) {
        // Needs both lists filled and an index inside the pager; out-of-range positions are
        // ignored.
        if (pagerAdapter.getCount() == 0 || listAdapter.getCount() == 0)
            return;
        if (position >= pagerAdapter.getCount())
            return;
        showControls();
        updateActionBarCover();
        // currentFile and the title follow the selected page; setCurrentItem runs only when the
        // pager is not already there, which avoids feeding back into onPageSelected.
        currentFile = pageItems.get(position).media;
        getActionBar().setTitleAndMsg(currentFile.name, null);
        getActionBar().setPopupListener(null, false);
        if (viewPager.getCurrentItem() != position)
            viewPager.setCurrentItem(position, animation);
        // The search starts at row position because a page's list row is its pager index plus the
        // number of headers before it, so it is never smaller. The header just above the row
        // becomes the scroll target, to keep the date in view.
        int listPos = 0;
        for (int i = position; i < listAdapter.getCount(); i++) {
            FileItem item = (FileItem) listAdapter.getItem(i);
            if (item.isHeader)
                continue;
            if (item.position == position) {
                // Keep the date header of the selected item in view
                if (i > 0 && ((FileItem) listAdapter.getItem(i - 1)).isHeader)
                    listPos = i - 1;
                else
                    listPos = i;
                listAdapter.setSelectedPosition(i);
                break;
            }
        }
        // The list scrolls only when the target row changed, keeping one row of margin. A target
        // within three rows of the edge is scrolled to smoothly when animated and returns before
        // refreshList; farther targets jump with setSelection.
        if (listPosition != listPos) {
            listPosition = listPos;
            int firstVisibleItem = listView.getFirstVisiblePosition();
            int lastVisibleItem = listView.getLastVisiblePosition();
            int moreItem = 1;
            if (listPos - moreItem <= firstVisibleItem) {
                int pos = listPos - moreItem >= 0 ? listPos - moreItem : 0;
                if (animation && firstVisibleItem - (listPos - moreItem) <= 3) {
                    listView.scrollToPosition(pos);
                    return;
                }
                listView.setSelection(pos);
            } else if (listPos + moreItem >= lastVisibleItem) {
                int offset = listPos + moreItem > listItems.size() - 1 ? listItems.size() - 1 : listPos + moreItem;
                if (animation && listPos + moreItem - lastVisibleItem <= 3) {
                    listView.scrollToPosition(offset);
                    return;
                }
                int pos;
                if (lastVisibleItem == -1)
                    pos = (listPos - moreItem >= 0) ? listPos - moreItem : listPos;
                else
                    pos = offset - (lastVisibleItem - firstVisibleItem - 1);
                listView.setSelection(pos);
            } else {
                return;
            }
            refreshList();
        }
    }

    private void updateMapForCurrent() {
        // Reads the current pager page, so pageItems must not be empty.
        int index = viewPager.getCurrentItem();
        FileInfo info = pageItems.get(index).media;
        // With GPS points the map button shows, the map returns to its last mode, the track is
        // drawn and the dashboard matching the stored mode is shown; the NORMAL mode is the
        // default. Without points every map view is hidden and the layout is forced to MAP_HIDE.
        boolean show = info.gpsPoints != null && info.gpsPoints.size() > 0;
        if (show) {
            hasMapData = true;
            mapButton.setVisibility(View.VISIBLE);
            groupLayout.setMapViewMode(groupLayout.getLatestMapViewMode());

            showMapTrack(info);
            locationInfoView.setVisibility(View.VISIBLE);
            boolean isNormal = PreferenceHelper.getInt(PREF_SPEED_BOARD_MODE, SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal())
                    == SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal();
            speedDashboard.setVisibility(isNormal ? View.VISIBLE : View.GONE);
            smallSpeedDashboard.setVisibility(isNormal ? View.GONE : View.VISIBLE);
        } else {
            hasMapData = false;
            mapButton.setVisibility(View.GONE);
            locationInfoView.setVisibility(View.GONE);
            speedDashboard.setVisibility(View.GONE);
            smallSpeedDashboard.setVisibility(View.GONE);
            groupLayout.setViewMode(ViewMode.MAP_HIDE, false);
        }
        updateActionBarCover();
    }

    private void updateActionBarCover() {
        // Landscape counts only when portrait is not forced. In landscape the bar overlays the
        // content, and showing or hiding it is left to the playback callbacks. In portrait the bar
        // always shows, and it overlays only in full screen without a half map.
        boolean landscape = !forcedPortrait &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            getActionBar().setCoverMode(true);
        } else {
            boolean isHalf = groupLayout.getMapViewMode() == ViewMode.MAP_HALF;
            getActionBar().setCoverMode(isHalf || !fullScreen ? false : true);
            getActionBar().show();
        }
        actionBarSpacer.setVisibility(getActionBar().isCoverMode() && getActionBar().isShowing() ? View.VISIBLE : View.GONE);
    }

    private void resetSpeedBoardPosition() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        speedDashboard.setTranslationX(0);
        // In landscape the dashboard is pushed down by the spacer height, below the overlaying
        // action bar; in portrait it returns to the origin.
        speedDashboard.setTranslationY(landscape ? actionBarSpacer.getLayoutParams().height : 0);
    }

    private void enableOrientationListener() {
        if (orientationListener == null) {
            // Only one listener exists at a time. It waits for a reading from 0 to 30 or 330 and
            // above degrees, meaning the device is held near upright; then it clears the portrait
            // lock and removes itself. OrientationEventListener reports -1 when the orientation is
            // unknown, and the lower bound excludes it.
            orientationListener = new OrientationEventListener(getActivity()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    //Only need to check portrait orientation
                    if (orientation >= 0 && orientation <= 30 || orientation >= 330) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        forcedPortrait = false;
                        disableOrientationListener();
                    }
                }
            };
            orientationListener.enable();
        }
    }

    private void disableOrientationListener() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }

    /**
     * Hides the VR buttons but leaves the map button, whose visibility follows the GPS data.
     */
    private void hideButtons() {
        vrModeButton.setVisibility(View.GONE);
        camDirectButton.setVisibility(View.GONE);
        glassButton.setVisibility(View.GONE);
        vrControlButton.setVisibility(View.GONE);
        vrLockButton.setVisibility(View.GONE);
    }

    private void refreshList() {
        // Thumbnail loading is skipped while anything plays and runs again on the next refreshList
        // call.
        if (pagerAdapter.isAnyPlaying())
            return;
        listAdapter.loadVisibleItems(pendingFiles);
    }

    private void clearSelection() {
        listAdapter.refresh();
    }

    /**
     * Receives the files that a delete removed, so the caller can drop them from its own view.
     */
    public interface DeleteListener {
        public void onDelete(FileInfo... files);
    }

    /**
     * Stored in preferences by ordinal, so reordering these constants changes the meaning of saved
     * values.
     */
    public enum SpeedBoardMode {
        SPEED_BOARD_NORMAL,
        SPEED_BOARD_SIMPLE,
    }

    /**
     * Sets hidden so a dashboard collapsed by dragging does not reappear while the controls are
     * hidden; the big dashboard and the map button keep their state.
     */
    private void hideForFullScreen() {
        hidden = true;
        shortcutLayout.setVisibility(View.GONE);
        pagerAdapter.setControllersShown(false);
        locationInfoView.setVisibility(View.GONE);
        smallSpeedDashboard.setVisibility(View.GONE);
        hideButtons();
    }

    /**
     * The location view and the small dashboard return only when the page has GPS data; the small
     * one is shown only in SIMPLE mode. It ends by hiding the VR buttons through resetVrButtons.
     */
    private void showControls() {
        hidden = false;
        shortcutLayout.setVisibility(View.VISIBLE);
        pagerAdapter.setControllersShown(true);
        if (hasMapData) {
            locationInfoView.setVisibility(View.VISIBLE);
            boolean isNormal = PreferenceHelper.getInt(PREF_SPEED_BOARD_MODE, SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal())
                    == SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal();
            smallSpeedDashboard.setVisibility(isNormal ? View.GONE : View.VISIBLE);
        }
        resetVrButtons();
    }

    /**
     * Each preference holds an enum ordinal; a stored value that matches no listed constant leaves
     * that icon as it was.
     */
    private void updateVrIcons() {
        int direction = PreferenceHelper.getInt("vr_direction", 0);
        int settings = PreferenceHelper.getInt("vr_settings", 0);
        int displayMode = PreferenceHelper.getInt("vr_fisheyes_mode", CameraMode.MODE_360_VR.ordinal());
        int control = PreferenceHelper.getInt("vr_control", 0);

        if (direction == SettingsPosition.SETTINGS_BOTTOM.ordinal()) {
            camDirectButton.setImageResource(DrawableIds.mc_live_btn_cam_bottom);
        } else if (direction == SettingsPosition.SETTINGS_UPPER.ordinal()) {
            camDirectButton.setImageResource(DrawableIds.mc_live_btn_cam_upper);
        } else if (direction == SettingsPosition.SETTINGS_FRONT.ordinal()) {
            camDirectButton.setImageResource(DrawableIds.mc_live_btn_cam_front);
        }

        if (settings == SettingsType.SETTINGS_VR.ordinal()) {
            glassButton.setImageResource(DrawableIds.mc_live_btn_glass_on);
        } else if (settings == SettingsType.SETTINGS_NORMAL.ordinal()) {
            glassButton.setImageResource(DrawableIds.mc_live_btn_glass_off);
        }

        if (displayMode == CameraMode.MODE_NORMAL.ordinal()) {
            vrModeButton.setImageResource(DrawableIds.mc_live_btn_normal);
        } else if (displayMode == CameraMode.MODE_360_VR.ordinal()) {
            vrModeButton.setImageResource(DrawableIds.mc_live_btn_vr);
        } else if (displayMode == CameraMode.MODE_BALL.ordinal()) {
            vrModeButton.setImageResource(DrawableIds.mc_live_btn_ball);
        } else if (displayMode == CameraMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            vrModeButton.setImageResource(DrawableIds.mc_live_btn_segmentation);
        } else if (displayMode == CameraMode.MODE_ASTEROID.ordinal()) {
            vrModeButton.setImageResource(DrawableIds.mc_live_btn_asteroid);
        }

        if (control == ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal()) {
            vrControlButton.setImageResource(DrawableIds.mc_live_btn_vr_motion_with_touch);
        } else if (control == ControlMode.CONTROL_MOTION.ordinal()) {
            vrControlButton.setImageResource(DrawableIds.mc_live_btn_vr_motion);
        } else if (control == ControlMode.CONTROL_TOUCH.ordinal()) {
            vrControlButton.setImageResource(DrawableIds.mc_live_btn_vr_touch);
        }

        if (pagerAdapter != null) {
            if (pagerAdapter.isSwipeEnabled())
                vrLockButton.setImageResource(DrawableIds.mc_live_btn_lock_on);
            else
                vrLockButton.setImageResource(DrawableIds.mc_live_btn_lock_off);
        }
    }

    /**
     * Hides the five VR buttons; photo taps and showControls both end here.
     */
    private void resetVrButtons() {
        PreferenceHelper.getInt("vr_display_mode", 0);
        vrModeButton.setVisibility(View.GONE);
        glassButton.setVisibility(View.GONE);
        camDirectButton.setVisibility(View.GONE);
        vrControlButton.setVisibility(View.GONE);
        vrLockButton.setVisibility(View.GONE);
    }

    @Override
    public void goBack() {
        // When pauseAll returns true the back action stops at pausing, so leaving needs another
        // goBack.
        if (pagerAdapter.pauseAll())
            return;
        // The disconnect runs on its own thread, so super.goBack does not wait for it.
        if (!keepConnection && camera != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    camera.disconnect();
                }
            }).start();
        }
        super.goBack();
    }

    /**
     * Map clicks and drags are received but cause no change.
     */
    private MapViewListener mapViewListener = new MapViewListener() {
        @Override
        public void onMapClicked() {

        }

        @Override
        public void onMapDragged() {

        }
    };

    /**
     * Draws the GPS data of the given file and then fills the readouts from its first point.
     * Markers are cleared first, so a file without points leaves an empty map.
     */
    private void showMapTrack(FileInfo info) {
        if (mapView != null) {
            mapView.clearMarker();
            ArrayList<GpsRecord> records = info.gpsPoints;
            if (records == null || records.size() <= 0)
                return;
            // If the map is not ready, the redraw is left to the ready callback, which calls
            // updateMapForCurrent and so draws whichever page is current by then.
            if (!mapView.isMapReady()) {
                mapView.setOnMapReadyListener(new MapView2.OnMapReadyListener() {
                    @Override
                    public void onMapReady(MapView2 view) {
                        updateMapForCurrent();
                    }
                });
                return;
            }
            // A video gets its full track, a start marker and, with two or more points, an end
            // marker, and the camera moves to the start. A photo is centred on its first point.
            if (info.type == FileInfo.FileType.TYPE_VIDEO) {
                mapView.drawTrack(records);
                GpsRecord firstPoint = records.get(0);
                mapView.setStartPoint(firstPoint.getLatitude(), firstPoint.getLongitude());
                if (records.size() > 1) {
                    GpsRecord endPoint = records.get(records.size() - 1);
                    mapView.setEndPoint(endPoint.getLatitude(), endPoint.getLongitude());
                }
                mapView.moveToAnimated(firstPoint.getLatitude(), firstPoint.getLongitude(), false);
            } else if (info.type == FileInfo.FileType.TYPE_PHOTO) {
                GpsRecord photoPoint = records.get(0);
                mapView.moveTo(photoPoint.getLatitude(), photoPoint.getLongitude());
                mapView.moveToAnimated(photoPoint.getLatitude(), photoPoint.getLongitude(), false);
            }
        }
        // Also runs when mapView is null, so the dashboards and location info still get the first
        // point.
        updateSensorData(info, 0);
    }

    private void updateSensorData(FileInfo info, long progress) {
        if (info.gpsPoints == null || info.gpsPoints.size() <= 0)
            return;
        // Treats gpsPoints as one entry per 1000 units of progress. Example: progress 12500 gives
        // index 12; an index past the last point leaves the readouts unchanged.
        int index = (int) (progress / 1000);
        if (index < info.gpsPoints.size()) {
            GpsRecord point = info.gpsPoints.get(index);
            locationInfoView.setGpsData(point);
            speedDashboard.setSpeed(point.getSpeed());
            // The small dashboard also takes the speed unit from the map settings, using 0 when
            // none is stored.
            int unit = mapSettings.get(MapSettings.SettingKey.SPEED_UNIT, 0);
            smallSpeedDashboard.setSpeed(point.getSpeed(), unit);
            if (mapView != null)
                mapView.moveToAnimated(point.getLatitude(), point.getLongitude(), true);
        }

    }

}
