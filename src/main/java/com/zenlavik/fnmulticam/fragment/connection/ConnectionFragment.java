/*
 * Shows the camera list page: a sectioned list of connected, switchable and not-found cameras,
 * plus a group layout of cameras picked for the live view. rebuildItems recomputes the shared
 * items list from CameraDevice's camera list and the latest scanner results, then notifies the
 * adapter. It runs on resume, on clip changes, after a removal and whenever the registered scanner
 * listener reports. The row switches, each camera's isSelected flag and the group layout are kept
 * in step: switching a camera on adds it to the group, while switching it off or tapping it in the
 * group removes it. goBack saves the group order into the camera list and opens the live fragment.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.camera.FileListListener;
import com.zenlavik.fnmulticam.remote.transfer.RemoteCameraHandler;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.filelist.FolderFragment;
import com.zenlavik.fnmulticam.setting.SettingFragment;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import app.device.net.ViewScaler;

import java.util.ArrayList;

public class ConnectionFragment extends PageFragment {

    private ConnectionAdapter adapter;
    private FNListView listView;
    /**
     * The adapter reads this same object, so rebuildItems clears and refills it rather than
     * assigning a new list.
     */
    private ArrayList<ConnectionItem> items;
    private ViewScaler scaler;
    private ConnectionGroupLayout groupLayout;
    /**
     * Latest scanner results; fileListListener replaces them by reference, and onPause clears
     * them.
     */
    private ArrayList<CameraDevice> cameras;
    private ArrayList<CameraDevice> unavailableCameras;
    private ImageView wifiIcon;
    private ImageView addIcon;

    static boolean wifiSettingsOpened;

    public static void setWifiSettingsOpened(boolean opened) {
        wifiSettingsOpened = opened;
    }

    /**
     * Creates a new fragment on every call and hands it to the navigator with the given flag.
     */
    public static void show(boolean flag) {
        ConnectionFragment fragment = new ConnectionFragment();
        FragmentNavigator.replace(fragment, flag);
    }

    /**
     * Tapping a camera in the group layout removes it there and turns its row switch off, which
     * also clears its isSelected flag.
     */
    private ConnectionGroupLayout.OnCameraClickListener cameraClickListener = new ConnectionGroupLayout.OnCameraClickListener() {

        @Override
        public void onCameraClick(CameraDevice camera) {
            groupLayout.removeCamera(camera);
            adapter.uncheckCamera(camera);
        }

    };

    private ConnectionAdapter.Listener adapterListener = new ConnectionAdapter.Listener() {

        @Override
        public void onSettings(CameraDevice camera) {
            // Phone cameras are passed as null, so the settings page receives no device for them.
            SettingFragment.show(camera.type == CameraDevice.CameraType.CAMERA_PHONE ? null : camera, false);
        }

        @Override
        public void onConnect(CameraDevice camera) {
            // Nothing happens while any message dialog is showing.
            if (MessageDialog.hasShowingDialog()) {
                return;
            }

            final ConnectionDialog dialog = ConnectionDialog.create(getActivity(), camera.name);
            final CameraDevice fCamera = camera;
            // connectCamera runs off the main thread, and only the row update is posted back to
            // the main thread.
            Thread pThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    if (dialog.connectCamera(fCamera)) {
                        // A successful connection is auto-selected only while the group holds
                        // fewer than four cameras. checkCamera sets isSelected, and rebuildItems
                        // adds selected cameras that are missing from the group when it next runs.
                        if (groupLayout.getCameraCount() < 4) {
                            Runnable runnable = new Runnable() {

                                @Override
                                public void run() {
                                    adapter.checkCamera(fCamera);
                                }

                            };
                            AppContext.runOnMainThread(runnable);
                        }
                    }

                }
            });
            pThread.start();
        }

        @Override
        public void onDisconnect(final CameraDevice camera) {
            // Deselecting the camera and removing it from the group happen at once on the calling
            // thread; stopping capture is done on a background thread.
            camera.isSelected = false;
            groupLayout.removeCamera(camera);
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    camera.stopCapture(true);
                }
            });
            thread.start();
        }

        @Override
        public void onPlayback(CameraDevice camera) {
            // Nothing opens unless the camera allows playback mode. Phone cameras browse the local
            // DCIM folder; every other type opens a camera-sourced folder, and OTG cameras also
            // pass their connection info.
            if (camera.canStartMode(true, CameraDevice.CameraMode.MODE_PLAYBACK)) {

                final CameraDevice.CameraType type = camera.type;

                if(type == CameraDevice.CameraType.CAMERA_PHONE) {
                    FolderFragment.newInstance(getActivity(), FolderFragment.SourceType.TYPE_LOCAL,
                            AppContext.dcimDir, null, null, null, null, false);
                } else if(type != CameraDevice.CameraType.CAMERA_OTG) {
                    FolderFragment.newInstance(getActivity(), FolderFragment.SourceType.TYPE_CAMERA, camera.state.lastError,
                            null, camera, null, null, false);
                } else {
                    FolderFragment.newInstance(getActivity(), FolderFragment.SourceType.TYPE_CAMERA,
                            null, camera.state.connectionInfo, camera, null, null, false);
                }
            }
        }

        @Override
        public void onShare(CameraDevice camera) {
            // Shares the camera's uid as plain text through the system chooser; a camera without a
            // uid does nothing.
            if (camera.uid != null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, camera.uid);
                startActivity(Intent.createChooser(sendIntent, getString(StringRes.fn_title_p2p_link_share)));
            }
        }

        @Override
        public void onRetry(CameraDevice camera) {

            // Only remote handlers can be deleted. The cache is saved before the list is rebuilt
            // so the removal persists.
            if(camera instanceof RemoteCameraHandler) {
                RemoteCameraHandler handler = (RemoteCameraHandler) camera;
                handler.removeFromCache();
                unavailableCameras.remove(camera);
                rebuildItems();
            }
        }

        @Override
        public boolean onSwitchChanged(CameraDevice camera, boolean isChecked) {
            // Turning a switch on is refused once the group already holds four cameras, and the
            // false return makes the adapter flip the switch back. An accepted change updates
            // isSelected and the group layout together; the group colour depends on whether the
            // camera is a phone.
            if (isChecked) {
                if (groupLayout.getCameraCount() < 4) {
                    camera.isSelected = true;
                    if(camera.type == CameraDevice.CameraType.CAMERA_PHONE) {
                        groupLayout.addCamera(camera, ColorIds.mc_connection_local_connected_bg);
                    } else {
                        groupLayout.addCamera(camera, ColorIds.mc_connection_remote_connected_bg);
                    }
                } else {
                    return false;
                }
            }
            else {
                camera.isSelected = false;
                groupLayout.removeCamera(camera);
            }

            return true;
        }

    };

    /**
     * Takes both lists by reference rather than copying them, then rebuilds the rows.
     */
    private FileListListener fileListListener = new FileListListener() {

        @Override
        public void onFileListChanged(ArrayList<CameraDevice> cameras, ArrayList<CameraDevice> unavailableCameras) {
            ConnectionFragment.this.cameras = cameras;
            ConnectionFragment.this.unavailableCameras = unavailableCameras;
            rebuildItems();
        }

    };

    /**
     * Recomputes every row in three sections. Connected cameras come from CameraDevice's list.
     * Switchable cameras are the scanner results that are not already connected. Not-found cameras
     * form a section only when that list is non-empty. The method also trims the group layout to
     * cameras still connected, adds selected ones that are missing, and notifies the adapter once
     * at the end.
     */
    private void rebuildItems() {

        items.clear();

        // Phone cameras go to the front of the list
        ArrayList<CameraDevice> connectedCameras = new ArrayList();
        // index counts the phone cameras seen so far, so each new phone is placed after the
        // earlier ones: [R1, P1, R2, P2] becomes [P1, P2, R1, R2].
        int index = 0;
        for (CameraDevice camera : CameraDevice.copyCameraList()) {
            if (camera.type == CameraDevice.CameraType.CAMERA_PHONE) {
                connectedCameras.add(index, camera);
                ++index;
            } else {
                connectedCameras.add(camera);
            }
        }

        items.add(new ConnectionItem(getString(StringRes.fn_item_connected)));
        for (CameraDevice camera : connectedCameras) {
            if(camera.type == CameraDevice.CameraType.CAMERA_PHONE) {
                this.items.add(new ConnectionItem(ConnectionItem.ItemType.TYPE_CONNECTED, camera, DrawableRes.mc_connection_local_connected_bg));
            } else {
                this.items.add(new ConnectionItem(ConnectionItem.ItemType.TYPE_CONNECTED, camera, DrawableRes.mc_connection_remote_connected_bg));
            }
        }

        // Drops group entries whose camera is no longer in the connected list.
        for(CameraDevice camera : groupLayout.getCameraList()) {
            if(!connectedCameras.contains(camera)) {
                groupLayout.removeCamera(camera);
            }
        }

        ArrayList<CameraDevice> selectedCameras = this.groupLayout.getCameraList();
        for (CameraDevice camera : connectedCameras) {
            // Stops adding once the group layout has more than three children.
            if (groupLayout.getChildCount() <= 3) {
                if (camera.isSelected && !selectedCameras.contains(camera)) {
                    if(camera.type == CameraDevice.CameraType.CAMERA_PHONE) {
                        groupLayout.addCamera(camera, ColorIds.mc_connection_local_connected_bg);
                    } else {
                        groupLayout.addCamera(camera, ColorIds.mc_connection_remote_connected_bg);
                    }
                }
            } else {
                break;
            }
        }


        // Cameras already connected are left out; phone cameras first, then the current Wi-Fi camera
        ArrayList<CameraDevice> switchCameras = new ArrayList<CameraDevice>();
        CameraDevice p2p = CameraScanner.getInstance().getConnectedWifiCamera();
        int insertAt = 0;
        // A scanned camera counts as connected when some connected camera has the same non-null
        // ip. A scanned camera with a null ip is always listed as switchable.
        for (CameraDevice camera : cameras) {
            boolean isFind = false;
            if (camera.ip != null) {
                for (CameraDevice connectedCamera : connectedCameras) {
                    if (connectedCamera.ip != null && connectedCamera.ip.equals(camera.ip)) {
                        isFind = true;
                        break;
                    }
                }
            }

            if (!isFind) {
                // Phones are inserted in scan order at insertAt. The current Wi-Fi camera also
                // goes at insertAt, but without advancing it, so a phone scanned after it lands
                // ahead of it. Example: scanning [W, P1, R], with W the Wi-Fi camera, gives [W],
                // then [P1, W], then [P1, W, R].
                if (camera.type == CameraDevice.CameraType.CAMERA_PHONE) {
                    switchCameras.add(insertAt, camera);
                    ++insertAt;
                } else if (p2p != null && p2p.equals(camera)) {
                    switchCameras.add(insertAt, camera);
                } else {
                    switchCameras.add(camera);
                }
            }
        }

        // The switchable header is always added, even when no camera is switchable.
        items.add(new ConnectionItem(getString(StringRes.fn_item_switchable)));
        for (CameraDevice camera : switchCameras) {
            this.items.add(new ConnectionItem(ConnectionItem.ItemType.TYPE_SWITCHABLE, camera, DrawableRes.mc_connection_switchable_bg));
        }

        // The not-found section, header included, appears only when at least one camera is
        // unavailable.
        if(unavailableCameras.size() > 0) {
            items.add(new ConnectionItem(getString(StringRes.fn_item_not_found)));
            for(CameraDevice camera : unavailableCameras) {
                this.items.add(new ConnectionItem(ConnectionItem.ItemType.TYPE_NOT_FOUND, camera, DrawableRes.mc_connection_switchable_bg));
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClipsChanged(ArrayList<CameraDevice> clips) {
        rebuildItems();
    }

    @Override
    public void goBack() {
        // Move the cameras shown in the group layout to the front, in their order
        ArrayList<CameraDevice> cameras = CameraDevice.copyCameraList();
        int index = 0;
        for(CameraDevice camera : groupLayout.getCameraList()) {
            int findIndex = cameras.indexOf(camera);
            if(findIndex != -1) {
                cameras.add(index, cameras.remove(findIndex));
                ++index;
            }
        }

        // The reordered list is saved before the live page is shown.
        CameraDevice.setCameraList(cameras);
        LiveFragment.showLiveFragment(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClipboardManager cManager = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
        scaler = new ViewScaler(getActivity(), 1080, 1920, 0);
        items = new ArrayList<ConnectionItem>();
        // The adapter is given the items list itself, which rebuildItems refills later.
        adapter = new ConnectionAdapter(getActivity(), items);
        cameras = new ArrayList<CameraDevice>();
        unavailableCameras = new ArrayList<CameraDevice>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the page to portrait and resets the action bar to show only the title and the go
        // button, which calls goBack.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setTitleAndMsg(getString(StringRes.fn_title_camera_list), null);
        getActionBar().setPopupListener((FNActionBar.ActionBarListener) null, false);
        getActionBar().hideAllItems();
        getActionBar().setLeftIcon(-1, null);
        getActionBar().setRightIcon1(DrawableRes.mc_connection_btn_go, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }

        });
        getActionBar().setCoverMode(false);
        getActionBar().show();
        View view = inflater.inflate(LayoutRes.mc_fragment_connection, null);
        scaler.scaleViewTree(view);
        groupLayout = (ConnectionGroupLayout) view.findViewById(IdRes.group_layout);
        wifiIcon = (ImageView) view.findViewById(IdRes.img_wifi);
        addIcon = (ImageView) view.findViewById(IdRes.img_add);
        listView = (FNListView) view.findViewById(IdRes.lv);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(ColorIds.transparent);
        adapter.setListener(adapterListener);
        // The adapter needs the list view to find visible rows in checkCamera and uncheckCamera.
        adapter.setListView(listView);
        groupLayout.setOnCameraClickListener(cameraClickListener);
        listView.setAdapter(adapter);

        wifiIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the system Wi-Fi settings screen.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }

        });
        addIcon.setVisibility(View.GONE);

        // Fills the group from cameras already marked selected, in camera-list order, until the
        // layout has more than three children.
        for (CameraDevice camera : CameraDevice.copyCameraList()) {
            if (groupLayout.getChildCount() <= 3) {
                if (camera.isSelected) {
                    if(camera.type == CameraDevice.CameraType.CAMERA_PHONE) {
                        groupLayout.addCamera(camera, ColorIds.mc_connection_local_connected_bg);
                    } else {
                        groupLayout.addCamera(camera, ColorIds.mc_connection_remote_connected_bg);
                    }
                }
            } else {
                break;
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter from the list before the view goes away.
        listView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Removes the listener and drops the scan results, so after resuming the switchable and
        // not-found sections stay empty until the scanner reports again.
        CameraScanner.getInstance().removeListener(fileListListener);
        cameras.clear();
        unavailableCameras.clear();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds from the camera list and any scan results held before the listener is
        // registered.
        rebuildItems();
        CameraScanner.getInstance().addListener(fileListListener);
    }



}
