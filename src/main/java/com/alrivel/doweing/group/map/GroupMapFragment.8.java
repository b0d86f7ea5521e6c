/*
 * Drives a group map screen: listener objects react to pin proximity events, freehand drawing,
 * location search, a member drawer, voice recording and speech state, and two background builders
 * turn marker maps into layer updates. Proximity callbacks sort pins by type (check-in, audio
 * guide, speed camera) and then queue them, add them to a view that is already open, open a panel,
 * or speak a message. Voice recordings are moved to a fixed cached wav file and wrapped by
 * FileProcessor into a CachedFile kept on mapAdapter, and then sendPendingPhotos runs. Marker
 * diffing and clustering run off the UI thread; each new run interrupts the previous thread, and
 * the member layer is changed only through uiHandler.
 */
package com.alrivel.doweing.group.map;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.audio.VoiceRecordListener;
import com.alrivel.doweing.fragment.group.DrawingToolBarPopup;
import com.alrivel.doweing.fragment.group.GroupFilterPopup;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.sector.SectorListener;
import com.alrivel.doweing.fragment.group.view.AudioGuideView;
import com.alrivel.doweing.fragment.group.view.CheckInCardDialog;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.detector.form.row.VoiceRow;
import com.alrivel.doweing.model2.AudioItem;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupInfo;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.SpeechManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.DrawerView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.geo.LatLng2;
import com.zenlavik.fnmapkit.geo.LatLngBounds2;
import com.zenlavik.nv.camera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();

    /**
     * Shared singletons are captured once when the fragment is constructed, so every listener
     * below works on the same instances.
     */
    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager accountManager = CheckInManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager appUtils = ImageLoaderManager.getInstance();
    private SpeedCamManager cardManager = SpeedCamManager.getInstance();
    private SpeechManager groupDataManager = SpeechManager.getInstance();

    MapProvider map;
    UserItem currentGroup;
    HashMap<Long, DrawingItem> drawingsById = new HashMap<>();
    /**
     * Cached media built from recordings; each recording callback strips all AudioItem entries
     * before its asynchronous result adds the newest one.
     */
    private ArrayList<CachedFile> audioItems = new ArrayList<>();
    /**
     * Last CachedFile returned by FileProcessor after a recording; it is also what gets assigned
     * to mapAdapter.media.
     */
    private CachedFile currentItem;
    /**
     * Source markers keyed by a long id; updateMarkers snapshots this map and diffs it against
     * mediaMarkersById.
     */
    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    /**
     * Markers last pushed to chatMarkerAdapter; updateMarkers replaces it with a fresh map, so the
     * next diff starts from the previous result.
     */
    private HashMap<Long, GroupMapItem> mediaMarkersById = new HashMap<>();
    /**
     * Markers that updateLocationClusters copies into a list for PinsClusterFilter.
     */
    HashMap<Long, GroupMapItem> clusterMarkers = new HashMap<>();
    GroupMapItem selectedMarker;
    GroupMapItem searchMarker;
    GroupLocation currentUser;
    private GroupInfo groupInfo;
    /**
     * Both start as unstarted placeholder threads, so the first interrupt() in the update methods
     * has a non-null target.
     */
    private Thread locationClusterThread = new Thread();
    private Thread memberClusterThread = new Thread();

    /**
     * Pins queued by onEnter through addPendingPins; hasPendingItems scans this list.
     */
    private ArrayList<PinSector> pendingPins = new ArrayList<>();
    /**
     * Receives proximity events in batches of pin sectors; every callback throws
     * IllegalArgumentException for an item whose pin is null, which aborts the rest of that batch.
     */
    private SectorListener<PinSector> circleListener = new SectorListener<PinSector>() {
        @Override
        public void onExit(ArrayList<PinSector> items) {
            Tracker.start();
            for (PinSector item : items) {
                if (item.pin == null) {
                    throw new IllegalArgumentException("item.pin == null");
                }
                Logger.info(TAG, "onLeftItemCircle: item: " + item);

                // On exit, a check-in leaves the pending queue and refreshes the card dialog if it
                // is open, an audio guide loses its pin marker, and a speed cam is hidden. Its
                // info is dismissed only when the panel currently shows that same pin id.
                if (item.pin.getType() == PoiType.CHECK_IN) {
                    removePendingPin(item.pinId);
                    if (isSearchLoadingShowing()) ((CheckInCardDialog) checkInDialog).refreshCards();

                } else if (item.pin.getType() == PoiType.AUDIO_GUIDE) {
                    removePinMarker(item.pinId);

                } else if (item.pin.getType() == PoiType.SPEED_CAM) {
                    PointModel pin = (pinInfoView != null ? pinInfoView.getPin() : null);
                    if (isPanelShowing() && pin != null && pin.getId() == item.pinId) {
                        dismissLoadingDialog();
                    }
                    item.setVisible(false);
                }
            }
        }

        @Override
        public void onEnter(ArrayList<PinSector> items) {
            Tracker.start();
            // Results are collected first and acted on once after the loop, so several entered
            // pins lead to one panel opening and at most one spoken message. This local list
            // shadows the audioItems field of recorded files.
            ArrayList<PinSector> audioItems = new ArrayList<>();
            // Keeps only the first check-in text of the batch; later check-ins still become cards
            // but are not spoken.
            String message = null;
            PinSector speedCam = null; // first entered speed cam that is not visible yet

            ArrayList<PinSector> cards = new ArrayList<>();
            for (PinSector item : items) {
                if (item.pin == null) {
                    throw new IllegalArgumentException("item.pin == null");
                }
                Logger.info(TAG, "onEnterItemCircle: item: " + item + ", distance: " + item.getDistance());

                if (item.pin.getType() == PoiType.CHECK_IN) {
                    // A check-in that SpeedCamManager.shouldAlert rejects for the current group's
                    // user id is skipped entirely: it is neither queued, carded nor spoken.
                    if (!SpeedCamManager.shouldAlert(item.pin, currentGroup.getUserId()))
                        continue;

                    // When the id is among CheckInManager's active ids, the pin goes to
                    // registerAutoCheckIn instead of becoming a card; otherwise it becomes a card
                    // only if it is not concealed.
                    if (CheckInManager.getInstance().getActiveIds().contains(currentUser.getDrawingsTime())) {
                        // register auto here if checked-in
                        registerAutoCheckIn(item.pin);

                    } else if (!cardManager.isConcealed(item.pin.getId())) {
                        cards.add(item);

                        String text = getString(R.string.msg_enter_check_in_range);
                        String title = item.pin.getTitle();
                        // Fills the ${PLACE} token of the resource text with the pin title, or
                        // with an empty string when the title is null, which leaves the template
                        // with the token removed.
                        text = text.replace("${PLACE}", (title != null ? title : ""));
                        if (message == null) message = text;

                        // A system notification is posted only while MainActivity is not resumed;
                        // in the foreground the card panel and speech cover the alert.
                        if (!MainActivity.isResumed()) {
                            showCheckInNotification(item.pin, title, text);
                        }
                    }

                } else if (item.pin.getType() == PoiType.AUDIO_GUIDE) {
                    // skip generating conceal audio guides.
                    if (!cardManager.isConcealed(item.pin.getId())) {
                        audioItems.add(item);
                    }

                } else if (item.pin.getType() == PoiType.SPEED_CAM) {
                    // only take the first speed cam that is not visible yet
                    if (!item.isVisible() && speedCam == null) {
                        speedCam = item;
                    }
                }
            }

            addPendingPins(cards);
            prependPendingItems(audioItems);

            // If the audio guide view is already open, each new guide is appended to it; otherwise
            // showMemberListPanel is called once for the whole batch.
            if (audioItems.size() > 0) {
                if (isLoadingDialogShowing()) {
                    for (PinSector item : audioItems) {
                        ((AudioGuideView) audioGuideView).addItem(item.pin);
                    }
                } else {
                    showMemberListPanel();
                }
            }

            // The same pattern applies to check-in cards: they are appended to an open card
            // dialog, or else one check-in panel is opened.
            if (cards.size() > 0) {
                if (isSearchLoadingShowing()) {
                    for (PinSector item : cards) {
                        ((CheckInCardDialog) checkInDialog).addCard(item.pin);
                    }
                } else {
                    showCheckInPanel();
                }

                // Any ongoing speech is paused before the message is spoken in CHECK_IN mode.
                // Because message is set together with the first card, it is non-null whenever
                // cards is non-empty.
                if (message != null) {
                    if (groupDataManager.isSpeaking()) {
                        groupDataManager.pause();
                    }
                    groupDataManager.speak(SpeechManager.Mode.CHECK_IN, message);
                }
            }

            // A speed cam editor opens only when no pin panel is showing, so an enter event never
            // replaces a panel that is already open.
            if (speedCam != null && !isPanelShowing()) {
                showSpeedCamEditor(speedCam, speedCam.getDistance());
            }
        }

        @Override
        public void onUpdate(ArrayList<PinSector> items) {
            Tracker.start();
            for (PinSector item : items) {
                if (item.pin == null) {
                    throw new IllegalArgumentException("item.pin == null");
                }
                // For speed cams, passing the center closes the panel if it shows this pin. Before
                // the center, an open panel showing this pin is refreshed with the new distance,
                // and with no panel open a still-hidden cam opens the editor. Other pin types are
                // only logged.
                float distance = item.getDistance();
                boolean passed = item.hasPassedCenter();
                Logger.info(TAG, "onMovingInItemCircle: item: " + item + ", distance: " + distance + ", passedCenter: " + passed);

                if (item.pin.getType() == PoiType.SPEED_CAM) {
                    PointModel pin = (pinInfoView != null ? pinInfoView.getPin() : null);
                    if (passed) {
                        if (isPanelShowing() && pin != null && pin.getId() == item.pinId) {
                            dismissLoadingDialog();
                        }
                    } else {
                        if (isPanelShowing()) {
                            if (pin != null && pin.getId() == item.pinId) {
                                showSpeedCamInfo(item, distance);
                            }
                        } else {
                            if (!item.isVisible()) {
                                showSpeedCamEditor(item, distance);
                            }
                        }
                    }
                }
            }
        }
    };

    private GroupFilterPopup filterPanel;
    private GroupPanel memberListPanel;
    GroupPinSlidingUpPanel pinPanel;

    private View actionBarView;
    private ImageView overlayIcon;
    private ImageView chatIconView;
    private GroupLocationSearchView locationSearchView;
    private PinItemView pinInfoView;
    private ImageView searchButton;
    DrawerView drawerView;
    private DrawingToolBarPopup routeController;
    private ImageView actionImageView;
    private ImageView clearRouteButton;
    private ImageView zoomButton;
    private RelativeLayout bulletinBar;
    private PinItemView checkInDialog;
    private PinItemView audioGuideView;
    private GroupMapLayer markerManager;
    private GroupMapLayer chatMarkerAdapter;
    private ImageView footerImageView;
    private TextView titleText;
    private ImageView toolsButton;
    private PinTracker clusterHelper;
    VoiceRow mapAdapter;
    /**
     * onDrawerStateChanged copies the drawer's undo and redo availability onto the toolbar
     * buttons, and does nothing while routeController is null.
     */
    private DrawerView.DrawerListener drawerListener = new DrawerView.DrawerListener() {
        @Override
        public LatLng2 toLatLng(int x, int y) {
            return null;
        }

        @Override
        public void onDrawerStateChanged(boolean undo, boolean redo) {
            if (routeController != null) {
                routeController.setUndoEnabled(undo);
                routeController.setRedoEnabled(redo);
            }
        }

        @Override
        public void onDrawerAttached(DrawerView drawerView) {
        }
    };
    private DrawingToolBarPopup.ToolBarListener drawToolListener = new DrawingToolBarPopup.ToolBarListener() {
        @Override
        public void setColor(int index) {
            // Indices 0 to 3 select draw mode with one of four pen colors and 4 selects the
            // eraser; any other index leaves the drawer unchanged. getResources needs the fragment
            // to be attached.
            switch (index) {
                case 0:
                    drawerView.setMode(DrawerView.Mode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                    break;
                case 1:
                    drawerView.setMode(DrawerView.Mode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_secondary));
                    break;
                case 2:
                    drawerView.setMode(DrawerView.Mode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_danger));
                    break;
                case 3:
                    drawerView.setMode(DrawerView.Mode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_safe));
                    break;
                case 4:
                    drawerView.setMode(DrawerView.Mode.ERASER);
                    break;
            }
        }

        @Override
        public void undo() {
            // Checking canUndo first makes a tap with an empty history do nothing; redo below
            // follows the same rule.
            if (drawerView != null && drawerView.canUndo()) {
                drawerView.undo();
            }
        }

        @Override
        public void redo() {
            if (drawerView != null && drawerView.canRedo()) {
                drawerView.redo();
            }
        }
    };

    private GroupLocationSearchView.SearchListener locationSearchListener = new GroupLocationSearchView.SearchListener() {

        @Override
        public void onLocationSelected(String location, LatLng2 result) {
            Tracker.start();
            // Returns early when the fragment is no longer attached, because a search result can
            // arrive after detach.
            if (!isAdded()) {
                return;
            }

            // Clears pin and member selection, hides the search view, moves the camera with
            // animation, then sets a new searchMarker at the result before rerunning location
            // clustering.
            selectPin(null);
            locationSearchView.setVisibility(View.GONE);
            updateActionBar();
            moveCameraTo(result, true);
            clearSelectedMember();
            setSelectedMember(null);
            searchMarker = new GroupMapItem(result);
            updateLocationClusters();
        }

        @Override
        public void onDismiss() {
        }
    };
    private GroupPanel.DrawerCallback panelListener2 = new GroupPanel.DrawerCallback() {
        @Override
        public void onDrawerOpened() {
            // do nothing
        }

        @Override
        public void onDrawerClosed() {
            // Closing the member drawer queries the group users for currentUser again and delivers
            // the result to pinsCallback.
            GroupApi.queryGroupUsers(currentUser, pinsCallback);
        }

        @Override
        public void onDrawerItemsChanged(ArrayList<GroupLocation> items) {
            // do nothing
        }
    };

    /**
     * Drives mapAdapter fields from recorder events: muted and visible are set when recording
     * starts, start and end follow the amplitude, and end returns to 0 when recording stops, is
     * cancelled or is saved.
     */
    VoiceRecordListener voiceRecordListener = new VoiceRecordListener() {
        @Override
        public void onRecordStarted(AudioPlayer player) {
            Tracker.start();
            mapAdapter.muted = true;
            mapAdapter.visible = true;
        }

        @Override
        public void onRecordStopped(AudioPlayer player, String filePath) {
            Tracker.start();
            // Moves the recording to the fixed path voice/tempAudio.wav under the cache directory.
            // It creates the folder if needed, deletes any previous file and renames; if any step
            // fails, file keeps the original path, and processing goes ahead on that file.
            File file = new File(filePath);
            File output = new File(MyApplication.cacheDirPath + "voice/", "tempAudio.wav");
            boolean isExists = output.getParentFile().exists() || output.getParentFile().mkdirs();
            if (isExists && (!output.exists() || output.delete()) && file.renameTo(output)) {
                file = output;
            }

            mapAdapter.muted = false;
            mapAdapter.end = 0;

            // Removes every AudioItem from audioItems; the i-- makes up for the shift after
            // remove(i), so the next element is not skipped. Example: [A1, A2, P] removes A1 at 0,
            // steps back, removes A2 at 0, and keeps the non-audio P.
            for (int i = 0; i < audioItems.size(); i++) {
                CachedFile a = audioItems.get(i);
                if (a instanceof AudioItem) {
                    audioItems.remove(i);
                    i--;
                }
            }

            // Asynchronous. On error nothing else happens, including sendPendingPhotos. On success
            // the first entry becomes both currentItem and mapAdapter.media, and it is added to
            // audioItems only if it is an AudioItem.
            FileProcessor.queryFiles(new File[]{file}, new ListKeyCallback() {
                @Override
                public void onDataReady(ApiError err, ArrayList<CachedFile> list) {
                    if (err != null) {
                        return;
                    }

                    final CachedFile cachedFile = list.get(0);
                    currentItem = cachedFile;
                    mapAdapter.media = cachedFile;
                    if (currentItem instanceof AudioItem) {
                        audioItems.add(cachedFile);
                    }

                    sendPendingPhotos();
                }
            });
        }

        @Override
        public void onRecordCancelled(AudioPlayer player) {
            Tracker.start();
            mapAdapter.muted = false;
            mapAdapter.end = 0;
        }

        @Override
        public void onAmplitude(int amplitude) {
            Tracker.start();
            mapAdapter.start = amplitude;
            mapAdapter.end = amplitude;
        }

        @Override
        public void onRecordSaved(AudioPlayer player, String filePath) {
            Tracker.start();
            File file = null;
            // A file is processed only when mapAdapter.visible is false. When visible is true (as
            // set by onRecordStarted), only start is reset, no new media is attached, and
            // sendPendingPhotos runs directly at the end.
            if (!mapAdapter.visible) {
                file = new File(filePath);

                File output = new File(MyApplication.cacheDirPath + "voice/", "tempAudio.wav");
                boolean isExists = output.getParentFile().exists() || output.getParentFile().mkdirs();
                if (isExists && (!output.exists() || output.delete()) && file.renameTo(output)) {
                    file = output;
                }

            } else {
                mapAdapter.start = 0;
            }

            mapAdapter.muted = false;
            mapAdapter.end = 0;

            for (int i = 0; i < audioItems.size(); i++) {
                CachedFile a = audioItems.get(i);
                if (a instanceof AudioItem) {
                    audioItems.remove(i);
                    i--;
                }
            }

            // Same asynchronous handling as onRecordStopped. Without a file, sendPendingPhotos is
            // called at once so the pending send still happens.
            if (file != null) {
                FileProcessor.queryFiles(new File[]{file}, new ListKeyCallback() {
                    @Override
                    public void onDataReady(ApiError err, ArrayList<CachedFile> list) {
                        if (err != null) {
                            return;
                        }

                        CachedFile cachedFile = list.get(0);
                        currentItem = cachedFile;
                        mapAdapter.media = cachedFile;
                        if (currentItem instanceof AudioItem) {
                            audioItems.add(cachedFile);
                        }

                        sendPendingPhotos();
                    }
                });

            } else {
                sendPendingPhotos();
            }
        }
    };
    /**
     * While the audio guide view is open, speech in any mode other than AUDIO_GUIDE saves the
     * guide's seek position when it starts and restores it when the state returns to IDLE.
     */
    private SpeechManager.StateListener statusListener = new SpeechManager.StateListener() {
        @Override
        public void onStateChanged(SpeechManager.Mode type, SpeechManager.State status) {
            Logger.debug(TAG, "onStatus(), type = " + type + ", status = " + status);
            if (isLoadingDialogShowing() && type != SpeechManager.Mode.AUDIO_GUIDE && status == SpeechManager.State.START) {
                ((AudioGuideView) audioGuideView).savePendingSeek();

            } else if (isLoadingDialogShowing() && type != SpeechManager.Mode.AUDIO_GUIDE && status == SpeechManager.State.IDLE) {
                ((AudioGuideView) audioGuideView).restorePendingSeek();
            }
        }
    };

    private boolean isFilterMapInfoEnabled() {
        // True only when the map info filter is among the currently selected filters.
        return filterPanel.getSelectedFilters().contains(GroupFilterPopup.FilterType.FILTER_MAP_INFO);
    }

    private boolean isPanelShowing() {
        return (pinInfoView != null && pinInfoView.isShowing());
    }

    private boolean hasPendingItems() {
        // Returns true as soon as one queued pin is not concealed; an empty queue, or one with
        // only concealed pins, gives false.
        boolean isAvailable = false;
        for (PinSector item : pendingPins) {
            if (!cardManager.isConcealed(item.pin.getId())) {
                isAvailable = true;
                break;
            }
        }

        return isAvailable;
    }

    private void updateMarkers() {
        Tracker.start();
        // Diffs memberMarkers against mediaMarkersById on a worker thread: ids in both become
        // updates, new ids become inserts, and ids left only in the old map become removals.
        // Example: old {1,2} and new {2,3} give update 2, insert 3 and remove 1. Nothing runs
        // while map or chatMarkerAdapter is null.
        memberClusterThread.interrupt();
        final GroupMapLayer layer = chatMarkerAdapter;
        if (map != null && layer != null) {
            memberClusterThread = new Thread(new Runnable() {
                @SuppressLint("UseSparseArrays")
                @Override
                public void run() {
                    Tracker.Event event = Tracker.newEvent();
                    Thread thread = Thread.currentThread();

                    ArrayList<GroupMapItem> updateItems = new ArrayList<>();
                    ArrayList<GroupMapItem> addItems = new ArrayList<>();
                    // Both maps are copied so that the loop iterates snapshots rather than the
                    // live fields.
                    HashMap<Long, GroupMapItem> oldMarkers = new HashMap<>(mediaMarkersById);
                    HashMap<Long, GroupMapItem> markers = new HashMap<>(memberMarkers);
                    HashMap<Long, GroupMapItem> newMarkers = new HashMap<>();

                    for (Map.Entry<Long, GroupMapItem> entry : markers.entrySet()) {
                        // The previous worker was interrupted before this one started; checking
                        // the flag for each entry and once more before publishing keeps an
                        // interrupted run from replacing mediaMarkersById.
                        if (thread.isInterrupted()) {
                            event.log(TAG, "memberCluster stop");
                            return;
                        }

                        long uid = entry.getKey();
                        GroupMapItem mk = entry.getValue();

                        GroupMapItem old = oldMarkers.remove(uid);
                        if (old != null) {
                            // An update carries the new marker object mk, not the old one it
                            // replaces.
                            updateItems.add(mk);

                        } else {
                            addItems.add(mk);
                        }

                        newMarkers.put(uid, mk);
                    }

                    final ArrayList<GroupMapItem> removeItems = new ArrayList<>(oldMarkers.values());

                    if (thread.isInterrupted()) {
                        event.log(TAG, "memberCluster stop");
                        return;
                    }

                    // Assigned on the worker thread before the UI post runs, so the next diff
                    // already compares against this result.
                    mediaMarkersById = newMarkers;
                    // Layer changes run on uiHandler, followed by a single refresh after removals,
                    // updates and inserts.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Tracker.Event event = Tracker.newEvent();
                            // The leftover old markers are removed from the layer; swapping the
                            // order with insertItems changes which list the layer sees last before
                            // refresh.
                            layer.removeItems(removeItems);
                            layer.updateItems(updateItems);
                            layer.insertItems(addItems);
                            layer.refresh();
                            event.log(TAG, "memberCluster"
                                    + ": removeItems: " + removeItems.size()
                                    + ", updateItems: " + updateItems.size()
                                    + ", addItems: " + addItems.size()
                                    + ", position: " + (updateItems.size() > 0 ? updateItems.get(0).getPosition() : null)
                            );
                        }
                    });

                    // Logged on the worker right after posting, so it can appear before the
                    // UI-side log of the same run.
                    event.log(TAG, "memberCluster process: " + addItems.size());
                }
            });
            memberClusterThread.start();
        }
    }

    private void updateLocationClusters() {
        Tracker.start();
        // Interrupts the previous clustering thread, then captures a list of clusterMarkers, the
        // selected marker, the visible bounds and a clustering flag on the calling thread before
        // passing them to PinsClusterFilter. Nothing runs while map or markerManager is null.
        locationClusterThread.interrupt();
        GroupMapLayer layer = markerManager;
        if (map != null && layer != null) {
            ArrayList<GroupMapItem> items = new ArrayList<>(clusterMarkers.values());
            GroupMapItem selectedItem = selectedMarker;
            // pins are clustered only below this zoom level
            boolean canClustered = map.getCameraPosition().zoom < 18.640644;
            LatLngBounds2 bounds = map.getUiSettings().getVisibleRegion().latLngBounds;
            locationClusterThread = new Thread(new PinsClusterFilter(this, items,
                    selectedItem, bounds, layer, canClustered));
            locationClusterThread.start();
        }
    }

}
