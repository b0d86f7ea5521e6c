package com.alrivel.doweing.fragment.group;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.audio.AudioPlayerListener;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.detector.form.row.VoiceRow;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.fragment.group.sector.SectorListener;
import com.alrivel.doweing.fragment.group.view.AudioGuideView;
import com.alrivel.doweing.fragment.group.view.CheckInCardDialog;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.AudioItem;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.tracking.SpeechManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.dialog.SlidingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();

    private ImageView backButton;
    MapProvider map;
    private ImageView compassButton;
    private ImageView locateButton;
    private ImageView addIcon;
    private ImageView bottomIcon;
    private ImageView menuButton;
    GroupMapItem selectedItem;
    GroupMapItem pinAdapterB;
    private FNUnreadImageView unreadImageView;
    private GroupFilterPopup bottomSheet;
    private GroupMapLayer clusterLayer;
    private GroupMenuPopup menuPopup;
    private GroupMapLayer clusterClickHandler;
    private DrawingToolBarPopup checkInHelper;
    private View overlayView;
    DrawerView drawerView;
    VoiceRow mapLayerController;
    private PinItemView chatView;
    private PinItemView audioGuidePanel;
    private PinItemView routeListView;
    private GroupLocationSearchView locationSearchView;
    UserItem groupInfo;
    GroupLocation currentGroup;
    private Post currentPost;
    private FNMapView mapView2;
    private UserLocation currentMember;
    GroupBottomChatPanel chatPanel;
    GroupPostSlidingUpPanel postPanel;
    private RelativeLayout bottomLayout;
    private CachedFile currentFile;

    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager cacheManager = CheckInManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GuideManager cacheManager2 = GuideManager.getInstance();
    private SpeedCamManager viewManager = SpeedCamManager.getInstance();
    private SpeechManager chatManager = SpeechManager.getInstance();

    private ArrayList<CachedFile> cachedFiles = new ArrayList<>();

    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    private HashMap<Long, GroupMapItem> clusterMarkers = new HashMap<>();
    HashMap<Long, GroupMapItem> pinMarkers = new HashMap<>();

    private Thread clusterThread = new Thread();
    private Thread memberThread = new Thread();

    private ArrayList<PinSector> pinItems = new ArrayList<>();

    private SectorListener<PinSector> circleListener = new SectorListener<PinSector>() {
        @Override
        public void onExit(ArrayList<PinSector> list) {
            Tracker.start();
            for (PinSector item : list) {
                // Every sector passed to this listener must carry its pin; a missing pin is
                // treated as a programming error and stops the whole batch.
                if (item.pin == null) {
                    throw new IllegalArgumentException("item.pin == null");
                }
                Logger.info(TAG, "onLeftItemCircle: item: " + item);

                if (item.pin.getType() == PoiType.CHECK_IN) {
                    removeTrackedPin(item.pinId);

                    if (isPostPanelShowing()) {
                        ((CheckInCardDialog) chatView).refreshCards();
                    }
                } else if (item.pin.getType() == PoiType.AUDIO_GUIDE) {
                    removeMemberById(item.pinId);
                } else if (item.pin.getType() == PoiType.SPEED_CAM) {
                    PointModel cameraPin = null;
                    if (routeListView != null) {
                        cameraPin = routeListView.getPin();
                    }

                    // Leaving a speed camera circle closes the camera dialog only if that dialog
                    // is showing this same camera, so a dialog for a different camera stays open.
                    if (isSpeedCamShowing() &&
                            cameraPin != null && cameraPin.getId() == item.pinId) {
                        dismissPostDialog();
                    }

                    item.setVisible(false);
                }
            }
        }

        @Override
        public void onEnter(ArrayList<PinSector> list) {
            Tracker.start();
            ArrayList<PinSector> checkInList = new ArrayList<>();
            ArrayList<PinSector> audioList = new ArrayList<>();
            String checkInNotice = null;
            PinSector firstCamera = null;

            for (PinSector item : list) {
                if (item.pin == null) {
                    throw new IllegalArgumentException("item.pin == null");
                }

                Logger.info(TAG, "onEnterItemCircle: item: " + item + ", distance: " + item.getDistance());

                if (item.pin.getType() == PoiType.CHECK_IN) {
                    // Check-in pins that should not alert this user are skipped entirely: no card,
                    // notification or speech.
                    if (!SpeedCamManager.shouldAlert(item.pin, groupInfo.getUserId())) {
                        continue;
                    }

                    // If check-in is already active for the current group, entering the circle
                    // only registers the pin; the card, notice and notification path is used
                    // otherwise.
                    if (CheckInManager.getInstance().getActiveIds().contains(currentGroup.getId())) {
                        registerPinReceiver(item.pin);
                    } else {
                        if (viewManager.isConcealed(item.pin.getId())) {
                            continue;
                        }
                        checkInList.add(item);

                        String message = getString(com.zenlavik.nv.camera.R.string.msg_enter_check_in_range);
                        String placeName = item.pin.getTitle();
                        message = message.replace("${PLACE}",
                                placeName != null ? placeName : "");
                        // Only the first check-in message in this batch is spoken, so entering
                        // several circles at once gives one announcement.
                        if (checkInNotice == null) {
                            checkInNotice = message;
                        }
                        // A system notification is posted only while the main activity is not
                        // resumed; in the foreground the card panel is shown instead.
                        if (!MainActivity.isResumed()) {
                            showPinNotification(item.pin, placeName, message);
                        }
                    }
                } else if (item.pin.getType() == PoiType.AUDIO_GUIDE) {
                    if (viewManager.isConcealed(item.pin.getId())) {
                        continue;
                    }
                    audioList.add(item);
                } else if (item.pin.getType() == PoiType.SPEED_CAM) {
                    // Only the first speed camera not yet visible starts a dialog, so entering
                    // several camera circles at once opens one dialog.
                    if (!item.isVisible() && firstCamera == null) {
                        firstCamera = item;
                    }
                }
            }

            addPinItems(checkInList);

            addSlidingPanelItems(audioList);
            // New audio guide items go into the panel if it is already open; otherwise the panel
            // is opened to show them.
            if (audioList.size() > 0) {
                if (isMediaPanelShowing()) {
                    for (PinSector audioItem : audioList) {
                        ((AudioGuideView) audioGuidePanel).addItem(audioItem.pin);
                    }
                } else {
                    showRoutePanel();
                }
            }

            if (checkInList.size() > 0) {
                if (isPostPanelShowing()) {
                    for (PinSector checkInItem : checkInList) {
                        ((CheckInCardDialog) chatView).addCard(checkInItem.pin);
                    }
                } else {
                    showMemberPopup();
                }

                if (checkInNotice != null) {
                    // Any speech in progress is paused so the check-in notice is heard right away.
                    if (chatManager.isSpeaking()) {
                        chatManager.pause();
                    }
                    chatManager.speak(SpeechManager.Mode.CHECK_IN, checkInNotice);
                }
            }

            if (firstCamera != null && !isSpeedCamShowing()) {
                showSpeedCamDialog(firstCamera, firstCamera.getDistance());
            }
        }

        @Override
        public void onUpdate(ArrayList<PinSector> list) {
            Tracker.start();
            for (PinSector item : list) {
                if (item.pin == null) {
                    throw new IllegalArgumentException("item.pin == null");
                }

                float distance = item.getDistance();
                boolean passedCenter = item.isEntered();
                Logger.info(TAG, "onMovingInItemCircle: item: " + item +
                        ", distance: " + distance + ", passedCenter: " + passedCenter);
                if (item.pin.getType() == PoiType.SPEED_CAM) {

                    PointModel cameraPin = null;
                    if (routeListView != null) {
                        cameraPin = routeListView.getPin();
                    }
                    // Once the camera's center has been passed the alert is closed; before that
                    // the open dialog shows the live distance, or a dialog is opened if none is
                    // showing and the camera has not been marked visible.
                    if (passedCenter) {

                        if (isSpeedCamShowing() &&
                                cameraPin != null && cameraPin.getId() == item.pinId) {
                            dismissPostDialog();
                        }
                    } else {
                        if (isSpeedCamShowing()) {
                            if (cameraPin != null && cameraPin.getId() == item.pinId) {
                                showSpeedCamInfo(item, distance);
                            }
                        } else {
                            if (!item.isVisible()) {
                                showSpeedCamDialog(item, distance);
                            }
                        }
                    }
                }
            }
        }
    };

    //To listen for all events happened inside drawer
    private DrawerView.DrawerListener drawerListener2 = new DrawerView.DrawerListener() {
        @Override
        public LatLng2 getLatLng(int x, int y) {
            return null;
        }

        @Override
        public void onDrawingEnd(DrawerView view) {

        }

        @Override
        public void onHistoryChanged(boolean canUndo, boolean canRedo) {
            if (checkInHelper != null) {
                checkInHelper.setUndoEnabled(canUndo);
                checkInHelper.setRedoEnabled(canRedo);
            }
        }
    };

    private DrawingToolBarPopup.ToolBarListener modeListener = new DrawingToolBarPopup.ToolBarListener() {
        @Override
        public void undo() {
            if (drawerView != null && drawerView.canUndo()) {
                drawerView.undo();
            }
        }

        @Override
        public void setColor(int color) {
            // Values 0 to 3 select a pen colour in draw mode and 4 switches to the eraser; any
            // other value changes nothing.
            switch (color) {
                case 0:
                    drawerView.setMode(DrawerView.Mode.DRAW);
                    drawerView.setPenColor(getResources().getColor(com.zenlavik.nv.camera.R.color.dw_primary));
                    break;
                case 1:
                    drawerView.setMode(DrawerView.Mode.DRAW);
                    drawerView.setPenColor(getResources().getColor(com.zenlavik.nv.camera.R.color.dw_secondary));
                    break;
                case 2:
                    drawerView.setMode(DrawerView.Mode.DRAW);
                    drawerView.setPenColor(getResources().getColor(com.zenlavik.nv.camera.R.color.dw_danger));
                    break;
                case 3:
                    drawerView.setMode(DrawerView.Mode.DRAW);
                    drawerView.setPenColor(getResources().getColor(com.zenlavik.nv.camera.R.color.dw_safe));
                    break;

                case 4:
                    drawerView.setMode(DrawerView.Mode.ERASER);
                    break;

            }
        }

        @Override
        public void redo() {
            if (drawerView != null && drawerView.canRedo()) {
                drawerView.redo();
            }
        }
    };

    private GroupLocationSearchView.SearchListener searchListener2 = new GroupLocationSearchView.SearchListener() {
        @Override
        public void onLocationSelected(String address, LatLng2 latLng) {
            Tracker.start();
            // A selection arriving after the fragment is detached is ignored, since the steps
            // below need resources and views.
            if (!isAdded()) {
                return;
            }
            locationSearchView.setVisibility(View.GONE);
            setSelectedItem(null);
            applyViewState();

            moveCameraTo(latLng, true);
            clearSelection();
            setCurrentPost(null);

            // A new item is created at the chosen position and the cluster items are then rebuilt
            // so it appears on the map.
            pinAdapterB = new GroupMapItem(latLng);

            updateClusterItems();
        }

        @Override
        public void onDismiss() {

        }
    };

    AudioPlayerListener voiceListener = new AudioPlayerListener() {
        @Override
        public void onPositionChanged(int second) {
            Tracker.start();
            mapLayerController.start = second;
            mapLayerController.end = second;
        }

        @Override
        public void onStarted(AudioPlayer audioPlayer) {
            Tracker.start();
            mapLayerController.muted = true;
            mapLayerController.visible = true;
        }

        @Override
        public void onFinished(AudioPlayer audioPlayer, String fileName) {
            Tracker.start();
            File reNameFile = new File(fileName);
            File newFile = new File(MyApplication.cacheDirPath + "voice/", "tempAudio.wav");
            // The recording is moved to a fixed file in the voice cache folder: the folder is
            // created if needed and any older file of that name deleted. If any step fails, the
            // original file name is kept and used as is.
            if ((newFile.getParentFile().exists() || newFile.getParentFile().mkdirs()) &&
                    (!newFile.exists() || newFile.delete()) && reNameFile.renameTo(newFile)) {
                reNameFile = newFile;
            }

            mapLayerController.muted = false;
            mapLayerController.end = 0;

            // Every AudioItem is dropped from cachedFiles before the new recording is queried, so
            // at most one voice item is held at a time. The index is stepped back after each
            // removal so the next element is not skipped.
            for (int i = 0; i < cachedFiles.size(); i++) {
                CachedFile temp = cachedFiles.get(i);
                if (temp instanceof AudioItem) {
                    cachedFiles.remove(i);
                    i--;
                }
            }

            ListKeyCallback cb = new ListKeyCallback() {
                @Override
                public void onDataReady(ApiError apiError, ArrayList<CachedFile> arrayList) {
                    if (apiError != null) {
                        return;
                    }
                    // Only the first queried file is used, since exactly one file was passed to
                    // queryFiles; an error result leaves currentFile and the pending photos
                    // untouched.
                    CachedFile voiceItem = arrayList.get(0);
                    currentFile = voiceItem;
                    mapLayerController.media = voiceItem;

                    if (currentFile instanceof AudioItem) {
                        cachedFiles.add(voiceItem);
                    }

                    sendPendingPhotos();
                }
            };
            FileProcessor.queryFiles(new File[]{reNameFile}, cb);
        }

        @Override
        public void onCancelled(AudioPlayer audioPlayer) {
            Tracker.start();
            mapLayerController.muted = false;
            mapLayerController.end = 0;
        }

        @Override
        public void onStopped(AudioPlayer audioPlayer, String fileName) {
            Tracker.start();
            File reNameFile;
            // When the recorder view is not visible the stopped recording is kept and queried like
            // a finished one; when it is visible the recording is discarded, start is reset, and
            // pending photos are sent without a voice item.
            if (!mapLayerController.visible) {
                reNameFile = new File(fileName);
                File newFile = new File(MyApplication.cacheDirPath + "voice/", "tempAudio.wav");
                if ((newFile.getParentFile().exists() || newFile.getParentFile().mkdirs()) &&
                        (!newFile.exists() || newFile.delete()) && reNameFile.renameTo(newFile)) {
                    reNameFile = newFile;
                }
            } else {
                mapLayerController.start = 0;
                reNameFile = null;
            }

            mapLayerController.muted = false;
            mapLayerController.end = 0;

            for (int i = 0; i < cachedFiles.size(); i++) {
                CachedFile temp = cachedFiles.get(i);
                if (temp instanceof AudioItem) {
                    cachedFiles.remove(i);
                    i--;
                }
            }

            if (reNameFile != null) {
                ListKeyCallback cb = new ListKeyCallback() {
                    @Override
                    public void onDataReady(ApiError apiError, ArrayList<CachedFile> arrayList) {
                        if (apiError != null) {
                            return;
                        }
                        CachedFile voiceItem = arrayList.get(0);
                        currentFile = voiceItem;
                        mapLayerController.media = voiceItem;

                        if (voiceItem instanceof AudioItem) {
                            cachedFiles.add(voiceItem);
                        }

                        sendPendingPhotos();
                    }
                };
                FileProcessor.queryFiles(new File[]{reNameFile}, cb);
            } else {

                sendPendingPhotos();
            }
        }
    };

    private SpeechManager.StateListener statusListener = new SpeechManager.StateListener() {
        @Override
        public void onStateChanged(SpeechManager.Mode mode, SpeechManager.State state) {
            Logger.debug(TAG, "onStatus(), type = " + mode + ", status = " + state);
            // Changes from modes other than the audio guide refresh the open audio guide panel
            // when speech starts and restore its pending seek when speech becomes idle.
            if (isMediaPanelShowing() && mode != SpeechManager.Mode.AUDIO_GUIDE
                    && state == SpeechManager.State.START) {
                ((AudioGuideView) audioGuidePanel).refreshItems();
            } else if (isMediaPanelShowing() && mode != SpeechManager.Mode.AUDIO_GUIDE
                    && state == SpeechManager.State.IDLE) {
                ((AudioGuideView) audioGuidePanel).restorePendingSeek();
            }
        }
    };

    private boolean isSpeedCamShowing() {
        SlidingDialog slidingDialog = routeListView;
        return slidingDialog != null && slidingDialog.isShowing();
    }

    /**
     * Returns true if at least one tracked pin is not concealed; an empty list gives false.
     */
    private boolean hasUnseenPins() {
        for (PinSector item : pinItems) {
            if (!viewManager.isConcealed(item.pin.getId())) {
                return true;
            }
        }
        return false;
    }

    private void updateMemberClusters() {
        Tracker.start();
        // Any member clustering still in progress is interrupted first; its run method checks the
        // interrupt flag and returns before touching clusterMarkers or posting layer changes.
        memberThread.interrupt();
        final GroupMapLayer clusterLayer = this.clusterClickHandler;
        if (map != null && clusterLayer != null) {
            memberThread = new Thread(new Runnable() {
                @SuppressLint("UseSparseArrays")
                @Override
                public void run() {
                    Tracker.Event event = Tracker.newEvent();
                    Thread thread = Thread.currentThread();
                    final ArrayList<GroupMapItem> updateItems = new ArrayList<>();
                    final ArrayList<GroupMapItem> addItems = new ArrayList<>();

                    // Both maps are copied so the loop reads a snapshot; entries still in
                    // tempMarkers after the loop are markers whose member no longer exists and so
                    // get removed from the layer.
                    HashMap<Long, GroupMapItem> tempMarkers
                            = new HashMap<>(clusterMarkers);
                    HashMap<Long, GroupMapItem> itemMarkers
                            = new HashMap<>(memberMarkers);
                    HashMap<Long, GroupMapItem> markerItems
                            = new HashMap<>();

                    // Markers still present are updated, new ones added; what is left in tempMarkers is removed
                    for (Map.Entry<Long, GroupMapItem> entry : itemMarkers.entrySet()) {
                        if (thread.isInterrupted()) {
                            event.log(TAG, "memberCluster stop");
                            return;
                        }
                        long userId = entry.getKey();
                        GroupMapItem mapItem = entry.getValue();
                        // A key found in the previous cluster markers means the marker is already
                        // on the layer and only needs updating; otherwise it is new and must be
                        // added.
                        if (tempMarkers.remove(userId) != null) {
                            updateItems.add(mapItem);
                        } else {
                            addItems.add(mapItem);
                        }

                        markerItems.put(userId, mapItem);
                    }

                    final ArrayList<GroupMapItem> removeItems =
                            new ArrayList<GroupMapItem>(tempMarkers.values());
                    // A final interrupt check right before publishing keeps a superseded run from
                    // replacing clusterMarkers with results a newer run will overwrite anyway.
                    if (thread.isInterrupted()) {
                        event.log(TAG, "memberCluster stop");
                        return;
                    }

                    // clusterMarkers is replaced from the worker thread before the layer changes
                    // are applied on the handler, so the map reflects the new set slightly after
                    // the field does.
                    clusterMarkers = markerItems;
                    blinkHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Tracker.Event event = Tracker.newEvent();
                            // Removals run before updates and additions so a layer never holds
                            // both a stale and a fresh marker at once; redraw is called last to
                            // show the combined change once.
                            clusterLayer.removeItems(removeItems);
                            clusterLayer.updateItems(updateItems);
                            clusterLayer.addItems(addItems);
                            clusterLayer.redraw();
                            event.log(TAG, "memberCluster: removeItems: " + removeItems.size() +
                                    ", updateItems: " + updateItems.size() +
                                    ", addItems: " + addItems.size() + ", position: " +
                                    (updateItems.size() > 0 ? updateItems.get(0).getLatLng() : null));
                        }
                    });

                    event.log(TAG, "memberCluster process: " + addItems.size());
                }
            });
            memberThread.start();
        }
    }

    private void updateClusterItems() {
        Tracker.start();
        // Interrupting the previous cluster task before starting a new one keeps only the latest
        // request alive; a stale task still running would otherwise apply outdated items and
        // bounds to the layer.
        clusterThread.interrupt();
        GroupMapLayer clusterLayer = this.clusterLayer;
        if (map != null && clusterLayer != null) {
            // The pin list, selection and visible bounds are captured here on the calling thread
            // so the background task works on a stable snapshot instead of fields that may change
            // while it runs.
            ArrayList<GroupMapItem> items = new ArrayList<GroupMapItem>(pinMarkers.values());
            GroupMapItem selected = selectedItem;
            // Below this zoom level the cluster task is told the map is zoomed out; the threshold
            // is fixed, so changing it changes when pins are grouped rather than drawn singly.
            boolean zoomedOut = map.getCameraPosition().zoom < 18.640644;
            LatLngBounds2 bounds = map.getUiSettings().getVisibleRegion().latLngBounds;
            clusterThread = new Thread(new ClusterFilterTask(this,
                    items, selected,
                    bounds,
                    clusterLayer,
                    zoomedOut));
            clusterThread.start();
        }
    }
}
