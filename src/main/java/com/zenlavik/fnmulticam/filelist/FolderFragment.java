/*
 * Shows the files of one folder, taken from a local directory, a remote camera or an OTG device,
 * as swipeable pages: all files, videos, photos, and a music page only when the video editor asks
 * for audio. A factory method fills the fields, onCreate builds the page lists and the pager
 * adapter, and onCreateView wires the views and starts an asynchronous listing through
 * FileManager. List results reach onSelectionChanged, which either opens a lone folder in place or
 * calls buildSections to refill the shared page lists. Selection mode swaps the tab bar for a
 * control bar with download or share, select-all and delete. When the editor opens the screen,
 * confirming a selection checks the files and hands clips to EditingFragment.openEditor.
 */
package com.zenlavik.fnmulticam.filelist;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.github.mjdev.libaums.fs.UsbFile;
import app.transfer.TransferStatus;
import app.log.Logger;
import app.device.net.ViewScaler;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.dialog.SimpleDialogs;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment.DeleteListener;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.editor.EditingFragment;
import com.zenlavik.fnmulticam.editor.EditingFragment.EditingStatus;
import com.zenlavik.fnmulticam.editor.RecorderFragment;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.alrivel.fnediting.EditingType;
import com.alrivel.fnediting.FNEditingManager;
import com.alrivel.fnediting.clip.Clip;
import com.alrivel.fnediting.clip.ImageClip;
import com.alrivel.fnediting.clip.ImageSource;
import com.alrivel.fnediting.clip.TrimmedVideo;
import com.alrivel.fnediting.clip.VideoClip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Reacts to list, progress, camera, setting and delete callbacks from the PageFragment contract
 * and from PreviewFragment. It keeps a last-viewed page in a static field, so a new instance opens
 * on the page the previous one showed.
 */
public class FolderFragment extends PageFragment implements DeleteListener {
    private static final String TAG = "FolderFragment";
    /**
     * Set by both factory methods as editingType being non-null. When true, a file tap starts
     * selection instead of preview, the tabs are hidden, and the action bar offers a confirm
     * button that builds editor clips.
     */
    private boolean fromEditing;
    private RelativeLayout controlLayout;
    private FileManager fileManager;
    private ImageView imgAll;
    private ImageView imgBackup;
    private ImageView imgCenter;
    private ImageView imgLeft;
    private ImageView imgPhoto;
    private ImageView imgRight;
    private ImageView imgVideo;
    private FileListPagerAdapter adapter;
    private ArrayList<FileInfo> allFiles;
    private FNViewPager viewPager;
    /**
     * Mirrors the mode last passed to adapter.setSelectionMode. goBack leaves this mode before it
     * does anything else.
     */
    private boolean selectMode;
    private LinearLayout tabLayout;

    /**
     * Static, so any code can ask the next onCreateView to list the folder again even after a
     * first load. It is cleared once that listing starts.
     */
    public static boolean forceReload = false;
    /**
     * Index 0 holds all files, 1 videos, 2 photos and 3 music, and index 3 exists only in the
     * audio editing state. The adapter receives this same list in onCreate, and buildSections
     * refills the inner lists in place, so the adapter sees the new contents after
     * notifyDataSetChanged.
     */
    private ArrayList<FileGroup> pages = new ArrayList<>();
    /**
     * Position in folderItems of the source being shown. It supplies the action bar title and
     * message, and onClipsChanged shifts it when entries before it are removed.
     */
    private int selectedIndex;
    private CameraDevice storage;
    private FileMapView mapView;
    private FNActionBar.PopupItem[] modeItems;
    /**
     * True from onCreate until the first listing starts. Later view recreations of the same
     * instance rebuild the pages from allFiles instead of listing again.
     */
    private boolean firstLoad;
    /**
     * While true, page changes do not update currentPage, swiping and tabs are turned off, and
     * onResume shows page 0. buildSections sets it to false at the start of every rebuild.
     */
    private boolean pageLocked = false;
    /**
     * True for instances made by newInstance, and taken from the caller in startWithItems. It
     * decides whether a single folder result is opened in place and whether goBack disconnects the
     * storage.
     */
    private boolean allowFolderOpen;
    private String folderPath;
    /**
     * The OTG entry of the folder to list. listFolderAsync receives it alongside or instead of a
     * path when the storage is an OTG device.
     */
    private UsbFile cameraInfo;
    /**
     * Popup entries for switching the source. Each userInfo holds four values, SourceType, path,
     * UsbFile and CameraDevice, and onItemSelected reads them by that position.
     */
    private FNActionBar.PopupItem[] folderItems;
    private EditingType editingType;
    private EditingStatus editingStatus;
    private SourceType sourceType;
    private ViewMode viewMode;
    private ViewScaler thumbnailLoader;
    /**
     * Files reported removed whose thumbnail directory is gone. refreshMissing passes this list to
     * the adapter on every page change, resume and rebuild.
     */
    private ArrayList<FileInfo> missingFiles;
    /**
     * Static, so it survives across instances and restores the last page the user picked.
     */
    private static int currentPage;
    /**
     * Handles both popups the action bar can show. The folder popup comes from a title tap, and
     * the mode popup comes from the second right icon.
     */
    private FNActionBar.ActionBarListener actionBarListener = new FNActionBar.ActionBarListener() {
        @Override
        public void onTitleClick() {
            // With a single source there is nothing to switch to, so no popup is shown.
            if (folderItems.length > 1) {
                getActionBar().showPopup(folderItems, true);
            }
        }

        @Override
        public void onItemSelected(FNActionBar.PopupItem item, int index) {
            // The number of userInfo values identifies the popup. A mode item carries exactly one
            // ViewMode, and a folder item carries four values.
            Object[] vals = item.userInfo;
            Logger.logDebug(TAG, String.valueOf(vals.length));
            if (vals.length == 1 && vals[0] instanceof ViewMode) {
                ViewMode mode = (ViewMode) vals[0];
                // Map mode is never saved. The next open, and goBack from the map, fall back to
                // the stored list or grid mode.
                if (mode != ViewMode.MODE_MAP)
                    PreferenceHelper.putInt("folder_mode", mode.ordinal());
                setViewMode((ViewMode) vals[0]);
            } else if (vals.length > 3) {
                CameraDevice storage = (CameraDevice) vals[3];
                // A null storage means a local folder, which always opens. A camera opens only
                // when it can start playback mode.
                if (storage == null || storage.canStartMode(true, CameraDevice.CameraMode.MODE_PLAYBACK)) {
                    // Only an OTG entry passes its UsbFile on. Every other source is reached by
                    // its path.
                    if (storage != null && storage.type == CameraDevice.CameraType.CAMERA_OTG) {
                        // Opens the chosen source as a new top-level instance with allowFolderOpen
                        // true and replace true, so the same popup list and the tapped index carry
                        // over.
                        startWithItems(folderItems, index, (SourceType) vals[0], (String) vals[1], (UsbFile) vals[2], (CameraDevice) vals[3], true, editingType, editingStatus, true);
                    } else {
                        startWithItems(folderItems, index, (SourceType) vals[0], (String) vals[1], null, (CameraDevice) vals[3], true, editingType, editingStatus, true);
                    }
                }
            }
        }
    };
    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActionBar().showPopup(modeItems, true);
        }
    };
    /**
     * Enters selection only when the current page holds one or more real files. A page with
     * nothing but folders shows a folder toast, and an empty page shows the no-files toast.
     */
    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean hasFolder = false, hasFile = false;
            // Scanning stops at the first non-header, non-folder item. Header rows are skipped,
            // and hasFolder stays true only if every other row is a folder.
            for (FileItem item : pages.get(viewPager.getCurrentItem()).items) {
                if (item.isHeader) continue;
                if (item.file.type != FileInfo.FileType.TYPE_FOLDER) {
                    hasFile = true;
                    break;
                } else hasFolder = true;
            }
            // Passes position -1 and selectAll false, so no single row is named when selection
            // starts.
            if (hasFile)
                setSelectMode(true, -1, false);
            else
                AppContext.showToast(hasFolder ? StringRes.fn_msg_folder_can_not_selected : StringRes.fn_msg_no_files, Toast.LENGTH_SHORT);
        }
    };
    /**
     * Serves both bars. The four tabs jump to pages 0 to 3, and the three control icons download
     * or share, toggle select-all, and delete.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == IdRes.img_all) {
                viewPager.setCurrentItem(0);
            } else if (v.getId() == IdRes.img_video) {
                viewPager.setCurrentItem(1);
            } else if (v.getId() == IdRes.img_photo) {
                viewPager.setCurrentItem(2);
            } else if (v.getId() == IdRes.img_backup) {
                // A fourth page exists only in the audio editing state, so the backup tab does
                // nothing on the normal three-page layout.
                if (pages.size() < 4) return;
                viewPager.setCurrentItem(3);
            } else if (v.getId() == IdRes.img_left) {
                final ArrayList<FileItem> checked = adapter.getCheckedItems();
                // The left icon downloads from a camera or OTG source and shares from a local one.
                // setSelectMode sets the icon to match this same test.
                if (sourceType == SourceType.TYPE_CAMERA || sourceType == SourceType.TYPE_OTG) {
                    SimpleDialogs.showMessageDialogWithTwoButtons(getActivity(), null, getString(checked.size() > 1 ? StringRes.fn_msg_file_download : StringRes.fn_msg_file_download_single), Gravity.CENTER,
                            getString(StringRes.fn_btn_download), new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dlg, int type) {
                                    for (FileItem item : checked) {
                                        FileInfo file = item.file;
                                        // Only files not yet on the phone and with startOffset -1
                                        // are queued. startOffset takes the length of
                                        // getFileCacheDir() and endOffset the full size. For
                                        // example, a cache length of 4096 on a 10000-byte file
                                        // queues bytes 4096 to 10000.
                                        if (!file.getFile().exists() && file.startOffset == -1) {
                                            file.startOffset = file.getFileCacheDir().length();
                                            file.endOffset = file.size;
                                            storage.deleteFileWithOptions(file, false, 1, true);
                                        }
                                    }
                                    // Redraws the rows so the queued files can show progress, then
                                    // leaves selection mode.
                                    adapter.notifyDataSetChanged();
                                    setSelectMode(false, -1, false);
                                }
                            }, getString(StringRes.fn_btn_cancel), null);
                } else {
                    // shareFiles takes an array, so the checked rows are copied out in their
                    // order.
                    FileInfo[] files = new FileInfo[checked.size()];
                    for (int i = 0; i < checked.size(); i++)
                        files[i] = checked.get(i).file;
                    fileManager.shareFiles(getActivity(), files);
                }
            } else if (v.getId() == IdRes.img_center) {
                if (adapter.isAllSelected()) {
                    setSelectMode(true, -1, false);
                } else {
                    setSelectMode(true, -1, true);
                }
            }
            // delete
            else if (v.getId() == IdRes.img_right) {

                // The checked list is captured when the icon is tapped, so the confirm button
                // deletes that set even if the rows change while the dialog is open.
                final ArrayList<FileItem> checked = adapter.getCheckedItems();
                String title = getString(checked.size() > 1 ? StringRes.fn_msg_file_delete : StringRes.fn_msg_file_delete_single);
                SimpleDialogs.showMessageDialogWithTwoButtons(getActivity(), null, title, Gravity.CENTER,
                        getString(StringRes.fn_btn_delete), new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dlg, int type) {
                                FileInfo[] files = new FileInfo[checked.size()];
                                for (int i = 0; i < checked.size(); i++) {
                                    files[i] = checked.get(i).file;
                                }
                                // The thumbnail loader is reset before the asynchronous delete
                                // starts. Selection mode ends at once, and the result comes back
                                // later through onListsChanged.
                                pauseAdapter();
                                fileManager.deleteItemsAsync(storage, getActivity(), files);
                                setSelectMode(false, -1, false);
                            }
                        }, getString(StringRes.fn_btn_cancel), null);
            }
        }
    };
    /**
     * Only onPageSelected does any work. It stores the page, updates the tab highlight and pushes
     * missingFiles to the adapter.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // While pages are locked the stored page is kept, so the user's earlier choice is
            // restored once the lock ends.
            if (!pageLocked)
                currentPage = position;
            updateTabSelection();
            refreshMissing();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    /**
     * The order of checks matters. The record placeholder comes first, then rows without a file,
     * then selection mode, then folders, then the editor case, and preview comes last.
     */
    private FileListPagerAdapter.ItemClickListener itemClickListener = new FileListPagerAdapter.ItemClickListener() {
        @Override
        public void onClick(FileGroup group, FileItem item, int position, FileInfo file) {
            Logger.logInfo(TAG, "position: " + position + ", " + "onPopupItemClick: " + file);
            // The record placeholder is added only to the music page in the audio editing state.
            // It opens the recorder unless a selection is in progress.
            if (item.isPlaceholder && item.kind == ExtensionAction.EXTENSION_RECORD) {
                if (!selectMode)
                    RecorderFragment.newInstance(editingType, editingStatus, false);
                return;
            }
            // Rows that carry no file, such as date headers, end here.
            if (file == null) return;
            // In selection mode a tap only refreshes the count in the title. Folders are refused
            // with a toast because they cannot be selected.
            if (selectMode) {
                if (file.type == FileInfo.FileType.TYPE_FOLDER) {
                    AppContext.showToast(StringRes.fn_msg_folder_can_not_selected, Toast.LENGTH_SHORT);
                    return;
                }
                updateSelectionTitle();
                return;
            }
            // A folder opens as a new instance on the same source index. allowFolderOpen is false
            // and replace is false, so going back returns to the parent without disconnecting.
            if (file.type == FileInfo.FileType.TYPE_FOLDER) {
                if (storage != null && storage.type == CameraDevice.CameraType.CAMERA_OTG) {
                    startWithItems(folderItems, selectedIndex, sourceType, file.path, file.entry, storage, false, editingType, editingStatus, false);
                } else {
                    startWithItems(folderItems, selectedIndex, sourceType, file.path, null, storage, false, editingType, editingStatus, false);
                }
            } else if (fromEditing) {
                setSelectMode(true, position, false);
            } else {
                // Preview gets the current page's file list, which never contains folders, so it
                // can step through the same set. It also gets this fragment as its DeleteListener.
                PreviewFragment.open(file, pages.get(viewPager.getCurrentItem()).files, storage, FolderFragment.this, true, false);
            }
        }
    };
    /**
     * Always returns true, which consumes the long press. Folders and rows without a file never
     * start selection.
     */
    private FileListPagerAdapter.ItemLongClickListener itemLongClickListener = new FileListPagerAdapter.ItemLongClickListener() {
        @Override
        public boolean onLongClick(FileGroup group, int position, FileInfo file) {
            Logger.logInfo(TAG, "position: " + position + ", " + "onItemLongClick: " + file);
            if (file == null) return true;
            if (file.type == FileInfo.FileType.TYPE_FOLDER) {
                AppContext.showToast(StringRes.fn_msg_folder_can_not_selected, Toast.LENGTH_SHORT);
                return true;
            }
            setSelectMode(true, position, false);

            return true;
        }
    };

    /**
     * Builds the source popup and shows the fragment. Up to three local directories are added,
     * each only when non-null, then each remote or OTG camera unless the editor opened the screen.
     * selectedIndex becomes the position of the entry whose path matches folderPath when storage
     * is null, or whose device equals storage, and stays 0 if nothing matches. Example: dcimDir
     * and externalRootDir are set, tempDir is null, and one remote camera is opened, so
     * selectedIndex is 2.
     */
    public static void newInstance(Context ctx, SourceType sourceType, String folderPath, UsbFile cameraInfo, CameraDevice storage, EditingType editingType, EditingStatus editingStatus, boolean replace) {
        FolderFragment frag = new FolderFragment();
        frag.sourceType = sourceType;
        frag.folderPath = folderPath;
        frag.cameraInfo = cameraInfo;
        frag.storage = storage;
        frag.allowFolderOpen = true;
        frag.selectedIndex = 0;
        frag.editingType = editingType;
        frag.editingStatus = editingStatus;
        frag.fromEditing = editingType != null;
        ArrayList<FNActionBar.PopupItem> folderItems = new ArrayList<>();
        ArrayList<CameraDevice> camList = CameraDevice.copyCameraList();
        // folder:
        String s = AppContext.dcimDir;
        if (s != null) {
            // When storage is null, folderPath is compared and must not be null. Checking size
            // before the add gives the index the new entry will take.
            if (storage == null && folderPath.equals(s))
                frag.selectedIndex = folderItems.size();
            folderItems.add(new FNActionBar.PopupItem(DrawableIds.mc_actionbar_folder_local, ctx.getString(StringRes.fn_title_phone_app_folder), AppContext.dcimDir, ColorIds.mc_actionbar_pop_item_start_bg, ColorIds.mc_actionbar_pop_item_end_bg, ColorIds.mc_actionbar_popup_title, ColorIds.mc_actionbar_popup_msg, SourceType.TYPE_LOCAL, AppContext.dcimDir, null, null));
        }
        s = AppContext.externalRootDir;
        if (s != null) {
            if (storage == null && folderPath.equals(s))
                frag.selectedIndex = folderItems.size();
            folderItems.add(new FNActionBar.PopupItem(DrawableIds.mc_actionbar_folder_local, ctx.getString(StringRes.fn_title_phone_folder), AppContext.externalRootDir, ColorIds.mc_actionbar_pop_item_start_bg, ColorIds.mc_actionbar_pop_item_end_bg, ColorIds.mc_actionbar_popup_title, ColorIds.mc_actionbar_popup_msg, SourceType.TYPE_LOCAL, AppContext.externalRootDir, null, null));
        }
        s = AppContext.tempDir;
        if (s != null) {
            if (storage == null && folderPath.equals(s))
                frag.selectedIndex = folderItems.size();
            folderItems.add(new FNActionBar.PopupItem(DrawableIds.mc_actionbar_folder_local_sd, ctx.getString(StringRes.fn_title_phone_sd_folder), AppContext.tempDir, ColorIds.mc_actionbar_pop_item_start_bg, ColorIds.mc_actionbar_pop_item_end_bg, ColorIds.mc_actionbar_popup_title, ColorIds.mc_actionbar_popup_msg, SourceType.TYPE_LOCAL, AppContext.tempDir, null, null));
        }
        // cameras
        for (CameraDevice device : camList) {
            FNActionBar.PopupItem item;
            // Cameras of other types are skipped, and so are all cameras when fromEditing is set.
            // The editor therefore only offers local folders.
            if (device.type == CameraDevice.CameraType.CAMERA_REMOTE && !frag.fromEditing) {
                if (storage != null && storage.equals(device))
                    frag.selectedIndex = folderItems.size();
                item = new FNActionBar.PopupItem(DrawableIds.mc_actionbar_folder_camera, device.name, device.state.lastError, ColorIds.mc_actionbar_pop_item_start_bg, ColorIds.mc_actionbar_pop_item_end_bg, ColorIds.mc_actionbar_popup_title, ColorIds.mc_actionbar_popup_msg, SourceType.TYPE_CAMERA, device.state.lastError, null, device);
            } else if (device.type == CameraDevice.CameraType.CAMERA_OTG && !frag.fromEditing) {

                if (storage != null && storage.equals(device))
                    frag.selectedIndex = folderItems.size();
                // The OTG entry puts connectionInfo in the UsbFile slot, which onItemSelected
                // casts back to UsbFile. The remote entry leaves that slot null.
                item = new FNActionBar.PopupItem(DrawableIds.mc_actionbar_folder_camera, device.name, device.state.lastError, ColorIds.mc_actionbar_pop_item_start_bg, ColorIds.mc_actionbar_pop_item_end_bg, ColorIds.mc_actionbar_popup_title, ColorIds.mc_actionbar_popup_msg, SourceType.TYPE_CAMERA, device.state.lastError, device.state.connectionInfo, device);
            } else continue;
            folderItems.add(item);
        }
        frag.folderItems = folderItems.toArray(new FNActionBar.PopupItem[folderItems.size()]);
        FragmentNavigator.replace(frag, replace);
    }

    /**
     * Applies a display mode. List and grid show the pager, the tabs and the select-all icon. Map
     * hides them and removes select-all. In editor mode it then jumps to the page for the editing
     * status and turns off swiping and tabs, whatever mode was chosen.
     */
    private void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        // Acts only as a default; each of the three cases sets its own icon.
        int iconId = DrawableIds.mc_folder_btn_mode_list;
        switch (viewMode) {
            case MODE_LIST:
                iconId = DrawableIds.mc_folder_btn_mode_list;
                getActionBar().setRightIcon1(DrawableIds.mc_file_btn_select_all, this.selectAllListener);
                viewPager.setVisibility(View.VISIBLE);
                // Swiping follows the page lock, and the tabs are hidden while the lock is on.
                viewPager.setCanSelect(!pageLocked);
                tabLayout.setVisibility(pageLocked ? View.GONE : View.VISIBLE);
                adapter.setViewMode(viewMode);
                break;
            case MODE_GRID:
                iconId = DrawableIds.mc_folder_btn_mode_grid;
                getActionBar().setRightIcon1(DrawableIds.mc_file_btn_select_all, this.selectAllListener);
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCanSelect(!pageLocked);
                tabLayout.setVisibility(pageLocked ? View.GONE : View.VISIBLE);
                adapter.setViewMode(viewMode);
                break;
            case MODE_MAP:
                iconId = DrawableIds.mc_folder_btn_mode_map;
                getActionBar().setRightIcon1(0, null);
                viewPager.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                break;
        }
        if (this.mapView != null) {
            if (viewMode == ViewMode.MODE_MAP) {
                this.mapView.setVisibility(View.VISIBLE);
                // The map may still be loading, so showing allFiles waits for the ready listener.
                if (this.mapView.isMapReady())
                    this.mapView.showFiles(allFiles);
                else
                    this.mapView.setOnMapReadyListener(new FileMapView.OnMapReadyListener() {
                        @Override
                        public void onMapReady(FileMapView mapView) {
                            mapView.showFiles(allFiles);
                        }
                    });
            } else {
                this.mapView.setVisibility(View.GONE);
            }
        }

        // The second right icon opens the mode popup in every mode.
        getActionBar().setRightIcon2(iconId, modeClickListener);
        // Pages follow the editing state. Preview or video editing uses page 1, image uses page 2,
        // audio uses page 3, and photo editing always uses page 2.
        if (fromEditing) {
            if (editingType == EditingType.VIDEO_EDITING) {
                if (editingStatus == EditingStatus.STATUS_PREVIEW
                        || editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {
                    viewPager.setCurrentItem(1);
                    // The page listener is attached only in onResume, and setViewMode first runs
                    // from onCreateView, so it is called directly to update currentPage and the
                    // tabs.
                    pageChangeListener.onPageSelected(1);
                } else if (editingStatus == EditingStatus.STATUS_IMAGE) {
                    viewPager.setCurrentItem(2);
                    pageChangeListener.onPageSelected(2);
                } else if (editingStatus == EditingStatus.STATUS_AUDIO) {
                    viewPager.setCurrentItem(3);
                    pageChangeListener.onPageSelected(3);
                }
            } else if (editingType == EditingType.PHOTO_EDITING) {
                viewPager.setCurrentItem(2);
                pageChangeListener.onPageSelected(2);
            }
            // Applied after the jump, so editor mode never lets the user swipe or use tabs.
            viewPager.setCanSelect(false);
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the selection state to the adapter, then swaps the bars. Leaving selection restores
     * the source title, the popup and the view mode, and setViewMode puts back the right icons
     * that hideAllItems removed.
     */
    private void setSelectMode(boolean selectMode, int position, boolean selectAll) {
        this.selectMode = selectMode;
        adapter.setSelectionMode(selectMode, position, selectAll);
        if (selectMode) {
            // The icon matches the branch the left button takes in imageClickListener.
            imgLeft.setImageResource(sourceType == SourceType.TYPE_CAMERA || sourceType == SourceType.TYPE_OTG ? DrawableIds.mc_file_btn_download : DrawableIds.mc_file_btn_share);
            tabLayout.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            updateSelectionTitle();
            // In editor mode the action bar items are managed by updateSelectionTitle, which adds
            // the confirm button.
            if (!fromEditing)
                getActionBar().hideAllItems();
        } else {
            controlLayout.setVisibility(View.GONE);
            tabLayout.setVisibility(pageLocked ? View.GONE : View.VISIBLE);
            getActionBar().setTitleAndMsg(folderItems[selectedIndex].title, folderItems[selectedIndex].message);
            // The title popup is enabled only when more than one source exists, the same rule as
            // in onCreateView.
            getActionBar().setPopupListener(folderItems.length > 1 ? actionBarListener : null, folderItems.length > 1);
            setViewMode(viewMode);
        }
    }

    /**
     * Opens a new instance that reuses an existing popup list and index instead of building them
     * again. replace hands FolderFragment.class to the navigator's push, and false hands null.
     */
    public static void startWithItems(FNActionBar.PopupItem[] items, int selectedIndex, SourceType sourceType, String folderPath, UsbFile cameraInfo, CameraDevice storage, boolean allowFolderOpen, EditingType editingType, EditingStatus editingStatus, boolean replace) {
        FolderFragment frag = new FolderFragment();
        frag.folderItems = items;
        frag.selectedIndex = selectedIndex;
        frag.sourceType = sourceType;
        frag.folderPath = folderPath;
        frag.cameraInfo = cameraInfo;
        frag.storage = storage;
        frag.allowFolderOpen = allowFolderOpen;
        frag.editingType = editingType;
        frag.editingStatus = editingStatus;
        frag.fromEditing = editingType != null;
        FragmentNavigator.push(frag, replace ? FolderFragment.class : null);
    }

    /**
     * Refills every page from one file list in a single pass. Folders go to the top of each page
     * in listing order. Other files go under day headers formatted yyyy-MM-dd, and a header is
     * added whenever the day differs from the previous non-folder file. Needs three pages, or four
     * in the audio editing state, as initPages creates. Example input [F1, video day1, F2] gives
     * [F1, F2, header day1, video].
     */
    private void buildSections(final ArrayList<FileInfo> files) {
        // A null list leaves the pages as they were.
        if (files == null) return;
        // The list itself is kept, not a copy. onListsChanged and onDelete later change this same
        // list.
        allFiles = files;
        ArrayList<FileItem> items = pages.get(0).items;
        ArrayList<FileInfo> list = pages.get(0).files;
        ArrayList<FileItem> videoItems = pages.get(1).items;
        ArrayList<FileInfo> videoFiles = pages.get(1).files;
        ArrayList<FileItem> photoItems = pages.get(2).items;
        ArrayList<FileInfo> photoFiles = pages.get(2).files;
        ArrayList<FileItem> musicItems = null;
        ArrayList<FileInfo> musicFiles = null;
        // The music page exists only in this editing state. musicItems and musicFiles stay null
        // otherwise, and every later use checks the same condition.
        if (fromEditing && editingType == EditingType.VIDEO_EDITING && editingStatus == EditingStatus.STATUS_AUDIO) {
            musicItems = pages.get(3).items;
            musicFiles = pages.get(3).files;
            // The music lists are cleared only when they exist.
            musicItems.clear();
            musicFiles.clear();
        }
        items.clear();
        list.clear();
        videoItems.clear();
        videoFiles.clear();
        photoItems.clear();
        photoFiles.clear();
        pageLocked = false;
        // Insertion point for the next folder. It grows by one per folder, so folders stay ahead
        // of every header and file while keeping their input order.
        int folderStart = 0;
        String lastDate = "";
        boolean isVideo, isPhoto, isMusic;
        FileInfo.FileType lastType = null;
        boolean showVideoDate = false, showPhotoDate = false, showMusicDate = false;
        for (FileInfo file : files) {
            // Folders go into the item lists of every page but into none of the file lists, so
            // preview and map never receive folders.
            if (file.type == FileInfo.FileType.TYPE_FOLDER) {
                items.add(folderStart, new FileItem(file));
                videoItems.add(folderStart, new FileItem(file));
                photoItems.add(folderStart, new FileItem(file));
                if (fromEditing && editingType == EditingType.VIDEO_EDITING && editingStatus == EditingStatus.STATUS_AUDIO) {
                    musicItems.add(folderStart, new FileItem(file));
                }
                folderStart++;
                continue;
            }
            String date = new SimpleDateFormat("yyyy-MM-dd").format(file.timestamp);
            if (!date.equals(lastDate)) {
                // A new day re-arms the header flag of every typed page. Each page then gets a
                // header before its first file of that day, and no header for a day without files
                // of its type.
                showVideoDate = showPhotoDate = showMusicDate = true;
                // The all-files page has no flag and gets the header at once.
                items.add(new FileItem(date));
                lastDate = date;
            }
            items.add(new FileItem(file));
            list.add(file);
            isVideo = file.type == FileInfo.FileType.TYPE_VIDEO;
            if (isVideo) {
                if (showVideoDate) {
                    videoItems.add(new FileItem(date));
                    showVideoDate = false;
                }
                videoItems.add(new FileItem(file));
                videoFiles.add(file);
            }
            isPhoto = file.type == FileInfo.FileType.TYPE_PHOTO;
            if (isPhoto) {
                if (showPhotoDate) {
                    photoItems.add(new FileItem(date));
                    showPhotoDate = false;
                }
                photoItems.add(new FileItem(file));
                photoFiles.add(file);
            }
            isMusic = fromEditing
                    && editingType == EditingType.VIDEO_EDITING
                    && editingStatus == EditingStatus.STATUS_AUDIO
                    && file.type == FileInfo.FileType.TYPE_MUSIC;
            if (isMusic) {
                if (showMusicDate) {
                    musicItems.add(new FileItem(date));
                    showMusicDate = false;
                }
                musicItems.add(new FileItem(file));
                musicFiles.add(file);
            }
            if (pageLocked && lastType != null && lastType != file.type)
                pageLocked = false;
            lastType = file.type;
        }
        // The record tile goes in at index 0, ahead even of the folders.
        if (fromEditing && editingType == EditingType.VIDEO_EDITING && editingStatus == EditingStatus.STATUS_AUDIO) {
            String title = getString(StringRes.fn_function_bar_music_record_record_title);
            FileItem item = new FileItem(FolderFragment.ExtensionAction.EXTENSION_RECORD, title, DrawableIds.mc_editing_function_record);
            musicItems.add(0, item);
        }
        // Restores the shared last page unless pages are locked.
        if (!pageLocked && viewPager.getCurrentItem() != currentPage) {
            viewPager.setCurrentItem(currentPage);
        }
        adapter.notifyDataSetChanged();
        // Applies the view mode again, and in editor mode this is what moves to the editing page
        // after a rebuild.
        setViewMode(viewMode);
        refreshMissing();
        // Closes the progress dialog that onCreateView opens for a listing. Rebuilds from other
        // callers dismiss it as well.
        ProgressDialogHelper.dismiss();
    }

    /**
     * Called from onCreate with 3 before the adapter is made, so the adapter receives the final
     * page list. One extra page is added for the audio editing state, giving the music page index
     * 3.
     */
    private void initPages(int size) {
        pages.clear();
        for (int i = 0; i < size; i++) {
            pages.add(new FileGroup(new ArrayList<FileItem>(), new ArrayList<FileInfo>()));
        }
        if (fromEditing && editingType == EditingType.VIDEO_EDITING && editingStatus == EditingStatus.STATUS_AUDIO) {
            pages.add(new FileGroup(new ArrayList<FileItem>(), new ArrayList<FileInfo>()));
        }
    }

    /**
     * Hands the adapter the files whose thumbnails were found missing, so their rows can show that
     * state.
     */
    private void refreshMissing() {
        adapter.setSelectedFiles(missingFiles);
    }

    /**
     * Counts checked rows as folders or files and shows the totals in the title. The folder part
     * appears only when the count is above 0, so 0 folders and 2 files give the selected label, a
     * colon, then the files label followed by (2).
     */
    private void updateSelectionTitle() {
        int folders = 0, files = 0;
        for (FileItem item : adapter.getCheckedItems()) {
            if (item.file.type == FileInfo.FileType.TYPE_FOLDER) {
                folders++;
            } else
                files++;
        }
        String msg = getString(StringRes.fn_msg_selected) + ": " +
                (folders > 0 ? getString(StringRes.fn_msg_folders) + "(" + folders + "), " : "") + getString(StringRes.fn_msg_files) + "(" + files + ")";
        getActionBar().setTitleAndMsg(msg, null);
        // The source popup is switched off while a selection is shown.
        getActionBar().setPopupListener(null, false);
        // With one or more rows checked, editor mode gets a confirm button and hides download and
        // delete. Outside the editor both icons are shown.
        if (folders + files > 0) {
            if (fromEditing) {
                getActionBar().hideAllItems();
                getActionBar().setRightIcon1(DrawableIds.mc_editing_btn_actionbar_determine, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks the selection in order. A missing local file stops the scan and
                        // wins, any unsupported file comes next, and the count rules for the
                        // editing status come last. openEditor runs only when all of these pass.
                        boolean notSupport = false;
                        if (editingType == EditingType.VIDEO_EDITING) {
                            ArrayList<Clip> clips = new ArrayList<>();
                            boolean noSdcard = false;
                            int videoIndex = 0;
                            int audioCount = 0;
                            // getCheckedItems is called again on every pass, and null entries are
                            // skipped.
                            for (int i = 0; i < adapter.getCheckedItems().size(); i++) {
                                FileItem item = adapter.getCheckedItems().get(i);
                                if (item == null)
                                    continue;

                                // A file that is not on the phone, for example one still only on a
                                // camera, shows the cloud-file dialog instead.
                                if (!item.file.getFile().exists()) {
                                    noSdcard = true;
                                    break;
                                }

                                boolean isSupport = false;

                                // A file is supported when its lowercased absolute path ends with
                                // one of the editor's suffixes for its type. Types other than
                                // video, photo and music stay unsupported.
                                if (item.file.type == FileInfo.FileType.TYPE_VIDEO) {
                                    for (int j = 0; j < FNEditingManager.getVideoSupportFileType().length; j++) {
                                        if (item.file.getFile().getAbsolutePath().toLowerCase().endsWith(FNEditingManager.getVideoSupportFileType()[j])) {
                                            isSupport = true;
                                            break;
                                        }
                                    }
                                } else if (item.file.type == FileInfo.FileType.TYPE_PHOTO) {
                                    for (int j = 0; j < FNEditingManager.getImageSupportFileType().length; j++) {
                                        if (item.file.getFile().getAbsolutePath().toLowerCase().endsWith(FNEditingManager.getImageSupportFileType()[j])) {
                                            isSupport = true;
                                            break;
                                        }
                                    }
                                } else if (item.file.type == FileInfo.FileType.TYPE_MUSIC) {
                                    for (int j = 0; j < FNEditingManager.getMusicSupportFileType().length; j++) {
                                        if (item.file.getFile().getAbsolutePath().toLowerCase().endsWith(FNEditingManager.getMusicSupportFileType()[j])) {
                                            isSupport = true;
                                            break;
                                        }
                                    }
                                }

                                // An unsupported file does not stop the scan, but one such file is
                                // enough to show the unsupported dialog.
                                if (!isSupport) {
                                    // unsupported media file
                                    notSupport = true;
                                } else {
                                    // A supported file becomes a clip only when its type fits the
                                    // status: video in preview or video editing, photo in image,
                                    // music in audio. Supported files of the wrong type are
                                    // dropped.
                                    if (item.file.type == FileInfo.FileType.TYPE_VIDEO && (editingStatus == EditingStatus.STATUS_PREVIEW || editingStatus == EditingStatus.STATUS_VIDEO_EDITING)) {
                                        VideoClip clip = new VideoClip();
                                        clip.loadVideo(item.file.getFile().getPath());
                                        clips.add(clip);
                                        videoIndex++;
                                    } else if (item.file.type == FileInfo.FileType.TYPE_PHOTO && editingStatus == EditingStatus.STATUS_IMAGE) {
                                        // The image clip lasts as long as all videos already in
                                        // the editor added together. Original durations of 3000
                                        // and 5000 give an end of 8000, and the clip starts at 0
                                        // with size arguments 200 and 200.
                                        int allDuration = 0;
                                        for (int j = 0; j < EditingFragment.videoItems.size(); j++) {
                                            allDuration += EditingFragment.videoItems.get(j).getOriginalDuration();
                                        }
                                        clips.add(new ImageClip(item.file.getFile().getPath(), 0, allDuration, 200, 200));
                                    } else if (item.file.type == FileInfo.FileType.TYPE_MUSIC && editingStatus == EditingStatus.STATUS_AUDIO) {
                                        // Music is loaded through TrimmedVideo and counted for the
                                        // one-audio rule below.
                                        TrimmedVideo audio = new TrimmedVideo();
                                        audio.loadVideo(item.file.getFile().getPath());
                                        clips.add(audio);
                                        audioCount++;
                                    }
                                }
                            }

                            if (noSdcard) {
                                MessageDialog dialog = new MessageDialog(getActivity());
                                dialog.setTitle(getString(StringRes.fn_dialog_cloud_file_not_allow_title));
                                dialog.setMessage(getString(StringRes.fn_dialog_cloud_file_not_allow_message));
                                dialog.setPositiveButton(getString(StringRes.fn_dialog_cloud_file_not_allow_btn_ok), null, true);
                                dialog.show();
                            } else if (notSupport) {
                                MessageDialog dialog = new MessageDialog(getActivity());
                                dialog.setTitle(getString(StringRes.fn_dialog_editing_file_unsupported_title));
                                dialog.setMessage(getString(StringRes.fn_dialog_editing_file_unsupported_message));
                                dialog.setPositiveButton(getString(StringRes.fn_dialog_editing_file_unsupported_btn_ok), null, true);
                                dialog.show();
                            } else {
                                if (editingStatus == EditingStatus.STATUS_PREVIEW || editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {
                                    // The video step needs one or more new videos for an empty
                                    // editor, exactly one for an editor that holds videos. Anything
                                    // else shows the one-video dialog and does not open the editor.
                                    if (EditingFragment.videoItems.size() != 0 ? videoIndex != 1 : videoIndex < 1) {
                                        MessageDialog dialog = new MessageDialog(getActivity());
                                        dialog.setTitle(getString(StringRes.fn_dialog_only_select_one_video_title));
                                        dialog.setMessage(getString(StringRes.fn_dialog_only_select_one_video_message));
                                        dialog.setPositiveButton(getString(StringRes.fn_dialog_only_select_one_video_btn_ok), null, true);
                                        dialog.show();
                                        return;
                                    }
                                } else if (editingStatus == EditingStatus.STATUS_AUDIO) {
                                    // Audio is accepted only when the editor holds no audio yet
                                    // and exactly one music file was selected.
                                    if (EditingFragment.audioItems.size() != 0 || audioCount != 1) {
                                        MessageDialog dialog = new MessageDialog(getActivity());
                                        dialog.setTitle(getString(StringRes.fn_dialog_only_select_one_audio_title));
                                        dialog.setMessage(getString(StringRes.fn_dialog_only_select_one_audio_message));
                                        dialog.setPositiveButton(getString(StringRes.fn_dialog_only_select_one_audio_btn_ok), null, true);
                                        dialog.show();
                                        return;
                                    }
                                } else if (editingStatus != EditingStatus.STATUS_IMAGE)
                                    return;
                                EditingFragment.openEditor(clips, editingType, editingStatus, false);
                            }
                        } else if (editingType == EditingType.PHOTO_EDITING) {
                            ArrayList<Clip> clips = new ArrayList<>();
                            boolean noSdcard = false;
                            int photoIndex = 0;

                            for (int i = 0; i < adapter.getCheckedItems().size(); i++) {
                                FileItem item = adapter.getCheckedItems().get(i);
                                if (item == null)
                                    continue;

                                if (!item.file.getFile().exists()) {
                                    noSdcard = true;
                                    break;
                                }

                                boolean isSupport = false;
                                if (item.file.type == FileInfo.FileType.TYPE_PHOTO) {
                                    for (int j = 0; j < FNEditingManager.getImageSupportFileType().length; j++) {
                                        if (item.file.getFile().getAbsolutePath().toLowerCase().endsWith(FNEditingManager.getImageSupportFileType()[j])) {
                                            isSupport = true;
                                            break;
                                        }
                                    }
                                }

                                if (!isSupport) {
                                    // unsupported media file
                                    notSupport = true;
                                } else {
                                    if (item.file.type == FileInfo.FileType.TYPE_PHOTO) {
                                        if (editingStatus == EditingStatus.STATUS_PHOTO_EDITING) {
                                            ImageSource img = new ImageSource();
                                            img.loadImage(item.file.getFile().getPath());
                                            clips.add(img);
                                            photoIndex++;
                                        } else if (editingStatus == EditingStatus.STATUS_IMAGE) {
                                            // Unlike the video branch, this image clip gets an end
                                            // of 0 and no duration from existing items.
                                            clips.add(new ImageClip(item.file.getFile().getPath(), 0, 0, 200, 200));
                                        }
                                    }
                                }
                            }

                            if (noSdcard) {
                                MessageDialog dialog = new MessageDialog(getActivity());
                                dialog.setTitle(getString(StringRes.fn_dialog_cloud_file_not_allow_title));
                                dialog.setMessage(getString(StringRes.fn_dialog_cloud_file_not_allow_message));
                                dialog.setPositiveButton(getString(StringRes.fn_dialog_cloud_file_not_allow_btn_ok), null, true);
                                dialog.show();
                            } else if (notSupport) {
                                MessageDialog dialog = new MessageDialog(getActivity());
                                dialog.setTitle(getString(StringRes.fn_dialog_editing_file_unsupported_title));
                                dialog.setMessage(getString(StringRes.fn_dialog_editing_file_unsupported_message));
                                dialog.setPositiveButton(getString(StringRes.fn_dialog_editing_file_unsupported_btn_ok), null, true);
                                dialog.show();
                            } else {
                                if (editingStatus == EditingStatus.STATUS_PHOTO_EDITING) {
                                    if (EditingFragment.photoItems.size() != 0 || photoIndex != 1) {
                                        MessageDialog dialog = new MessageDialog(getActivity());
                                        dialog.setTitle(getString(StringRes.fn_dialog_only_select_one_photo_title));
                                        dialog.setMessage(getString(StringRes.fn_dialog_only_select_one_photo_message));
                                        dialog.setPositiveButton(getString(StringRes.fn_dialog_only_select_one_photo_btn_ok), null, true);
                                        dialog.show();
                                        return;
                                    }
                                } else if (editingStatus != EditingStatus.STATUS_IMAGE)
                                    return;

                                EditingFragment.openEditor(clips, editingType, editingStatus, false);
                            }
                        }
                    }
                });
            }
            // Share, download and delete are not offered when the editor opened the screen.
            imgLeft.setVisibility(fromEditing ? View.GONE : View.VISIBLE);
            imgRight.setVisibility(fromEditing ? View.GONE : View.VISIBLE);
        } else {
            // With nothing checked, editor mode hides all action bar items, so no confirm button
            // remains.
            if (fromEditing) {
                getActionBar().hideAllItems();
            }
            imgLeft.setVisibility(View.GONE);
            imgRight.setVisibility(View.GONE);
        }
    }

    /**
     * Highlights the tab for the shared currentPage. Pages 0 to 2 select one of the first three
     * tabs and clear the backup tab after the switch. Page 3 selects the backup tab and returns
     * before that clear, and any other value changes nothing.
     */
    private void updateTabSelection() {
        switch (currentPage) {
            case 0:
                imgAll.setSelected(true);
                imgVideo.setSelected(false);
                imgPhoto.setSelected(false);
                break;
            case 1:
                imgAll.setSelected(false);
                imgVideo.setSelected(true);
                imgPhoto.setSelected(false);
                break;
            case 2:
                imgAll.setSelected(false);
                imgVideo.setSelected(false);
                imgPhoto.setSelected(true);
                break;
            case 3:
                imgAll.setSelected(false);
                imgVideo.setSelected(false);
                imgPhoto.setSelected(false);
                imgBackup.setSelected(true);
                return;
            default:
                return;
        }
        imgBackup.setSelected(false);
    }

    /**
     * Resets the adapter's thumbnail loader. It runs on pause and just before a delete starts.
     */
    private void pauseAdapter() {
        adapter.resetThumbnailLoader();
    }

    /**
     * Adds the changed file to the map only if it belongs to the current listing.
     */
    @Override
    public void onMediaChanged(FileInfo file) {
        if (mapView != null) {
            if (allFiles.contains(file))
                mapView.addFileToMap(file);
        }
    }

    /**
     * List and grid show progress in the adapter rows. Map mode sends it to the map view instead.
     */
    @Override
    public void onProgressChanged(FileInfo file, long current, long total, TransferStatus status) {
        if (viewMode != ViewMode.MODE_MAP)
            adapter.updateItemProgress(file, current, total, status);
        else {
            if (mapView != null)
                mapView.onDownloadProgress(file, current, total, status);
        }
    }

    /**
     * Receives the current camera list. If the shown storage is gone the launch screen opens and
     * nothing else runs. Otherwise camera entries that left the list are dropped and local entries
     * are kept.
     */
    @Override
    public void onClipsChanged(ArrayList<CameraDevice> cameras) {
        getActionBar().dismissPopup();
        if (storage != null) {
            if (!cameras.contains(storage)) {
                FolderLaunchFragment.open(getContext(), true, true);
                return;
            }
        }
        ArrayList<FNActionBar.PopupItem> items = new ArrayList<>();
        for (int i = 0; i < folderItems.length; i++) {
            FNActionBar.PopupItem item = folderItems[i];
            Object[] vals = item.userInfo;
            // Local entries have a null fourth value, which fails the instanceof check, so they
            // are always kept.
            if (vals.length > 3 && vals[3] instanceof CameraDevice) {
                if (cameras.contains((CameraDevice) vals[3])) {
                    items.add(item);
                } else {
                    // Each removed entry before the selected one lowers the index by one, so it
                    // still points at the same source. For example, in [dcim, root, camA, camB]
                    // with index 3, losing camA gives [dcim, root, camB] and index 2.
                    if (i < selectedIndex)
                        selectedIndex--;
                }
            } else
                items.add(item);
        }
        // camera removed, so refresh popup list
        folderItems = items.toArray(new FNActionBar.PopupItem[items.size()]);
    }

    /**
     * Removes the deleted files from allFiles, rebuilds the pages and shows one toast. The toast
     * has the success text, then a newline, each failed file name on its own line, and the failure
     * text. It is skipped when both lists are empty.
     */
    @Override
    public void onListsChanged(ArrayList<FileInfo> successList, ArrayList<FileInfo> failList) {
        // removeAll matches entries by FileInfo.equals.
        allFiles.removeAll(successList);
        buildSections(allFiles);
        String errorMsg = "";
        if (successList.size() > 0) {
            Logger.logInfo(TAG, "successList: " + successList);
            errorMsg += getString(StringRes.msg_error_delete_success);
        }

        if (failList.size() > 0) {
            if (!errorMsg.equals("")) errorMsg += "\n";
            Logger.logInfo(TAG, "failList: " + failList);
            for (FileInfo fInfo : failList) {
                errorMsg += fInfo.name + "\n";

            }
            errorMsg += getString(StringRes.msg_error_delete_fail);
        }
        if (!errorMsg.equals(""))
            AppContext.showToast(errorMsg, Toast.LENGTH_SHORT);
    }

    /**
     * Takes a listing result. A refused result empties the pages and shows the no-files toast. A
     * result of exactly one folder, when allowed, opens that folder in place and lists again
     * without building pages. Any other result is built into pages.
     */
    @Override
    public void onSelectionChanged(boolean confirm, ArrayList<FileInfo> files) {
        adapter.setShowEmptyText(true);
        if (!confirm) {
            buildSections(new ArrayList<FileInfo>());
            AppContext.showToast(StringRes.fn_msg_no_files, Toast.LENGTH_SHORT);
            return;
        }
        if (allowFolderOpen && files.size() == 1) {
            FileInfo file = files.get(0);
            if (file.type == FileInfo.FileType.TYPE_FOLDER) {
                folderPath = file.path;
                // The path shown under the title follows the opened folder.
                getActionBar().setMsg(folderPath);
                if (storage != null && storage.type == CameraDevice.CameraType.CAMERA_OTG) {
                    // For OTG devices the path is passed as null and the folder is reached through
                    // its entry, kept as cameraInfo the way a folder tap hands it on.
                    cameraInfo = file.entry;
                    fileManager.listFolderAsync(storage, null, cameraInfo, true, false, true);
                } else {
                    fileManager.listFolderAsync(storage, folderPath, null, false, false, true);
                }
                return;
            }
        }
        buildSections(files);
    }

    /**
     * Called by PreviewFragment. It drops the files from allFiles only, and the pages keep them
     * until the next buildSections.
     */
    @Override
    public void onDelete(FileInfo... files) {
        for (FileInfo file : files) {
            allFiles.remove(file);
        }
    }

    /**
     * A change of the mode setting to anything other than playback ends this screen. The storage
     * disconnects on a new thread, the launch screen opens without waiting, and the loop stops at
     * the first such item.
     */
    @Override
    public void onSettingsChanged(SettingItem... items) {
        final String MODE_SETTING = "mode";
        for (SettingItem item : items) {
            if (item == null) continue;
            if (item.key.equals(MODE_SETTING) && !item.value.equals("playback")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        storage.disconnect();
                    }
                }).start();
                FolderLaunchFragment.open(getContext(), true, true);
                break;
            }
        }
    }

    /**
     * A removed file whose thumbnail directory is gone is remembered, and the same file can be
     * added more than once. The row is then redrawn, and the map too when it is showing.
     */
    @Override
    public void onMediaRemoved(FileInfo file) {
        if (!file.getThumbDir().exists())
            missingFiles.add(file);
        adapter.updateItem(file);
        if (mapView != null && viewMode == ViewMode.MODE_MAP)
            mapView.refreshAdapter();
    }

    /**
     * Each back press undoes one layer. It first leaves selection, then leaves map for the saved
     * list or grid mode, and otherwise closes the screen.
     */
    @Override
    public void goBack() {
        if (selectMode) {
            setSelectMode(false, -1, false);
            return;
        }
        if (viewMode == ViewMode.MODE_MAP) {
            this.setViewMode(ViewMode.values()[PreferenceHelper.getInt("folder_mode", ViewMode.MODE_LIST.ordinal())]);
        } else {
            // Only top-level instances disconnect. Subfolder instances opened by a tap have
            // allowFolderOpen false, so going back from them keeps the connection.
            if (allowFolderOpen && storage != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        storage.disconnect();
                    }
                }).start();
            }
            super.goBack();
        }
    }

    /**
     * Ordinals are stored under folder_mode, so reordering the constants changes what saved values
     * mean.
     */
    public enum ViewMode {
        MODE_LIST,
        MODE_GRID,
        MODE_MAP
    }

    /**
     * Decides download versus share in selection and is passed to the adapter and the map view.
     */
    public enum SourceType {
        TYPE_LOCAL,
        TYPE_CAMERA,
        TYPE_TRACKING,
        TYPE_OTG
    }

    /**
     * Marks placeholder rows. The only kind is the record tile on the music page.
     */
    public enum ExtensionAction {
        EXTENSION_RECORD
    }

    /**
     * Runs once per instance, after a factory method has filled the fields. viewMode is still
     * unassigned here on first creation, and setViewMode from onCreateView later gives the adapter
     * its list or grid mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Its only use in this class is scaling the inflated view tree in onCreateView.
        thumbnailLoader = new ViewScaler(getActivity(), 1080, 1920, 0);
        fileManager = FileManager.getInstance();
        initPages(3);
        adapter = new FileListPagerAdapter(getActivity(), sourceType, viewMode, pages, storage, fromEditing);
        adapter.setItemClickListener(itemClickListener);
        adapter.setItemLongClickListener(itemLongClickListener);
        missingFiles = new ArrayList<>();
        // The editor's popup offers no map mode, so the screen stays on a paged list or grid
        // there.
        if (!fromEditing) {
            modeItems = new FNActionBar.PopupItem[]{
                    new FNActionBar.PopupItem(DrawableIds.mc_folder_mode_list, getString(StringRes.fn_title_list_mode), null, ColorIds.mc_actionbar_pop_item_start_bg, ColorIds.mc_actionbar_pop_item_end_bg, ColorIds.mc_actionbar_popup_title, ColorIds.mc_actionbar_popup_msg, ViewMode.MODE_LIST),
                    new FNActionBar.PopupItem(DrawableIds.mc_folder_mode_grid, getString(StringRes.fn_title_grid_mode), null, ColorIds.mc_actionbar_pop_item_start_bg, ColorIds.mc_actionbar_pop_item_end_bg, ColorIds.mc_actionbar_popup_title, ColorIds.mc_actionbar_popup_msg, ViewMode.MODE_GRID),
                    new FNActionBar.PopupItem(DrawableIds.mc_folder_mode_map, getString(StringRes.fn_title_map_mode), null, ColorIds.mc_actionbar_pop_item_start_bg, ColorIds.mc_actionbar_pop_item_end_bg, ColorIds.mc_actionbar_popup_title, ColorIds.mc_actionbar_popup_msg, ViewMode.MODE_MAP),
            };
        } else {
            modeItems = new FNActionBar.PopupItem[]{
                    new FNActionBar.PopupItem(DrawableIds.mc_folder_mode_list, getString(StringRes.fn_title_list_mode), null, ColorIds.mc_actionbar_pop_item_start_bg, ColorIds.mc_actionbar_pop_item_end_bg, ColorIds.mc_actionbar_popup_title, ColorIds.mc_actionbar_popup_msg, ViewMode.MODE_LIST),
                    new FNActionBar.PopupItem(DrawableIds.mc_folder_mode_grid, getString(StringRes.fn_title_grid_mode), null, ColorIds.mc_actionbar_pop_item_start_bg, ColorIds.mc_actionbar_pop_item_end_bg, ColorIds.mc_actionbar_popup_title, ColorIds.mc_actionbar_popup_msg, ViewMode.MODE_GRID)
            };
        }
        // Makes the first onCreateView list the folder.
        firstLoad = true;
        selectMode = false;
    }

    /**
     * Locks portrait and resets the action bar, then inflates and scales the layout and adds the
     * map view as the last child, on top. It restores the saved mode and then either starts a
     * listing behind a progress dialog or rebuilds from the files already held.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // action bar
        getActionBar().setCoverMode(false);
        getActionBar().hideAllItems();
        // The title and message come from the selected source, and the message is then replaced
        // with the folder path.
        getActionBar().setTitleAndMsg(folderItems[selectedIndex].title, folderItems[selectedIndex].message);
        getActionBar().setPopupListener(folderItems.length > 1 ? actionBarListener : null, folderItems.length > 1);
        getActionBar().setMsg(folderPath);
        getActionBar().setLeftIcon(0, null);
        getActionBar().show();

        View view = inflater.inflate(LayoutRes.mc_fragment_folder, null);
        thumbnailLoader.scaleViewTree(view);
        viewPager = ((FNViewPager) view.findViewById(IdRes.vp));
        tabLayout = ((LinearLayout) view.findViewById(IdRes.ll_tab));
        controlLayout = ((RelativeLayout) view.findViewById(IdRes.ll_ctrl));

        imgAll = ((ImageView) view.findViewById(IdRes.img_all));
        imgVideo = ((ImageView) view.findViewById(IdRes.img_video));
        imgPhoto = ((ImageView) view.findViewById(IdRes.img_photo));
        imgBackup = ((ImageView) view.findViewById(IdRes.img_backup));
        imgLeft = ((ImageView) view.findViewById(IdRes.img_left));
        imgCenter = ((ImageView) view.findViewById(IdRes.img_center));
        imgRight = ((ImageView) view.findViewById(IdRes.img_right));

        mapView = new FileMapView(getContext());
        mapView.setVisibility(View.GONE);
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) view).addView(mapView);
        mapView.setSourceConfig(storage, sourceType);

        imgAll.setOnClickListener(imageClickListener);
        imgVideo.setOnClickListener(imageClickListener);
        imgPhoto.setOnClickListener(imageClickListener);
        imgBackup.setOnClickListener(imageClickListener);
        imgLeft.setOnClickListener(imageClickListener);
        imgCenter.setOnClickListener(imageClickListener);
        imgRight.setOnClickListener(imageClickListener);
        // The adapter is given the pager before it becomes the pager's adapter.
        adapter.setViewPager(viewPager);
        viewPager.setAdapter(adapter);
        // The stored ordinal picks the mode, defaulting to list.
        viewMode = ViewMode.values()[PreferenceHelper.getInt("folder_mode", ViewMode.MODE_LIST.ordinal())];
        setViewMode(viewMode);
        if (firstLoad || forceReload) {
            ProgressDialogHelper.show(getActivity(), getString(StringRes.fn_title_progressdialog), getString(StringRes.fn_message_progressdialog));
            // The first OTG listing passes both the path and the entry. Descents made by
            // onSelectionChanged pass only the entry.
            if (storage != null && storage.type == CameraDevice.CameraType.CAMERA_OTG) {
                fileManager.listFolderAsync(storage, folderPath, cameraInfo, true, false, true);
            } else {
                fileManager.listFolderAsync(storage, folderPath, null, false, false, true);
            }
            firstLoad = false;
            forceReload = false;
        } else {
            // A recreated view reuses the held list without listing again. When forceReload is
            // set, the branch above lists again instead.
            buildSections(allFiles);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives the view because it is made in onCreate. Detaching it here lets
        // onCreateView attach it to the next pager.
        viewPager.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        pauseAdapter();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page listener is attached only here, which is why setViewMode and buildSections
        // update the page state without relying on it.
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Moves to the stored page without animation, or to page 0 while pages are locked.
        viewPager.setCurrentItem(pageLocked ? 0 : currentPage, false);
        updateTabSelection();
        refreshMissing();
    }
}
