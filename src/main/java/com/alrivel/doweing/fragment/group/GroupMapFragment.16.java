package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.MapUiSettings;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.bulletin.BulletinPopup;
import com.alrivel.doweing.bulletin2.BulletinPullerBar;
import com.alrivel.doweing.detector.form.row.VoiceRow;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.query.FlagFilter;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.tracking.SpeechManager;
import com.alrivel.doweing.tracking.listener.StateChangeListener;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.ResponsiveScaler;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {


    private ImageView imageViewZ;
    private ImageView compassButton;
    private ImageView locateButton;
    private ImageView chatIcon;
    private ImageView bottomIcon;
    private ImageView imageViewE;
    private ImageView imageViewC;
    private ImageView addIcon;
    private ImageView addPinButton;
    private ImageView backButton;
    private ImageView trackingIndicator;
    private CreateTrackingView createTrackingView;

    private FNUnreadImageView unreadImageView;

    private GroupMemberPopup locationController;
    private GroupFilterPopup bottomSheet;
    DrawerView drawerView;
    GroupPostSlidingUpPanel postPanel;
    private GroupLocationSearchView locationSearchView;
    private CreateRouteView createRouteView;



    private ResponsiveScaler dialogHost;

    private BulletinPopup bottomListPanel;
    private BulletinPullerBar bulletinBoardView;

    private View attachedView;
    private View bottomBar;
    private View showAllMemberView;
    private View mapSwitchView;

    GroupBottomChatPanel chatPanel;
    private GroupPanel drawerListener;
    GroupPinSlidingUpPanel pinPanel;

    GroupClusterSlidingUpPanel clusterPanel;
    GroupMediaSlidingUpPanel mediaPanel;

    private PinItemView chatView;
    private PinItemView audioGuidePanel;
    private PinItemView routeListView;

    private DrawingToolBarPopup checkInHelper;
    private Vibrator vibrator;
    private CheckInListDialog chatPanelView;

    static final String TAG = GroupMapFragment.class.getSimpleName();



    private PinTracker pinAdapter;
    VoiceRow mapLayerController;

    MapProvider map;
    private MapProvider mapMarkerLayerB;

    private RelativeLayout backgroundView;
    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;
    private FNMapView mapView;
    private FNMapView mapView2;

    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinsById = new HashMap<>();
    HashMap<Long, Message2> chatMap = new HashMap<>();
    HashMap<Long, DrawingItem> drawingMap = new HashMap<>();
    HashMap<Long, PullRouteModel> routeMap = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();

    HashMap<Long, GroupMapItem> pinMarkers = new HashMap<>();
    private MultiValueMap<Long, MapPolyline> routeLines = new MultiValueMap<>();
    private ArrayList<PinSector> audioGuides = new ArrayList<>();

    // Bit flags of the current map mode
    int cameraLockFlags = 1;

    private CameraState cameraPosition;
    private Bundle bundleState;
    private boolean pendingChatOpen;
    private boolean isAdmin;

    private PointModel pendingPoint;
    private Post pendingPost;
    private RealtimeGroupManager realtimeGroupManager = RealtimeGroupManager.getInstance();
    private CheckInManager cacheManager = CheckInManager.getInstance();
    private GuideManager cacheManager2 = GuideManager.getInstance();
    private SpeedCamManager viewManager = SpeedCamManager.getInstance();
    private SpeechManager chatManager = SpeechManager.getInstance();
    private boolean enabledFlag = true;


    UserItem groupInfo;
    GroupLocation currentGroup;
    private CachedFile groupRepository;

    private PullRouteModel editingRoute;

    private GroupBottomChatPanel.GroupBottomChatPanelListener chatPanelListener = new ChatPanelCallback(this);

    private BulletinPopup.OnCloseListener bulletinListener = new BulletinPopup.OnCloseListener() {
        @Override
        public void onClose() {
            // Closing the bulletin popup minimizes the bar and shows the bottom layout again.
            bulletinBoardView.setMinimize(true);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    };

    private BulletinPullerBar.OnBarClickListener bulletinClickListener = new BulletinPullerBar.OnBarClickListener() {
        @Override
        public void onClick(View view) {
            // Opening the bulletin list counts as reading it, so the badge and unread state are
            // cleared before the board is redrawn.
            bulletinBadgeVisible = false;
            bulletinUnread = false;
            refreshBulletinBoard();
            bottomListPanel.show(bulletinsById.values());
        }
    };

    private StateChangeListener guideListener = new StateChangeListener() {
        @Override
        public void onStateChanged(int state, int subState) {
            // This reacts only to state 4 with sub-state 2, and only while the drawer is expanded.
            if (state == 4 && subState == 2 && drawerListener.isExpanded()) {
                drawerListener.collapse(2);
            }
        }
    };


    @Override
    public void finish2() {
        Tracker.mark();
        Tracker.Event event = Tracker.start();
        // Open drawers, panels and the search view take the back press first. Each returns true
        // when it handled the press, and the fragment then stays open.
        if (drawerListener.onBackPressed()) return;
        if (pinPanel.handleBackPressed()) return;
        if (mediaPanel.togglePanelState()) return;
        if (clusterPanel.togglePanel()) return;
        if (postPanel.handleBackPressed()) return;
        if (locationSearchView.dismissIfShown()) return;

        // Mode bits are tested in this fixed order, so when several bits are set only the first
        // match is undone per back press. Each branch resets cameraLockFlags to a single mode and
        // calls applyViewState so the UI follows the new mode.
        if ((cameraLockFlags & 2) == 2) {
            cameraLockFlags = 1;
            applyViewState();
            return;
        }

        // Mode 4 steps back to mode 2, not to the default mode 1, and closes the drawing toolbar
        // popup.
        if ((cameraLockFlags & 4) == 4) {
            cameraLockFlags = 2;

            applyViewState();
            checkInHelper.dismiss();
            return;
        }

        // Leaving route creation puts back every pin marker that was taken off the map while
        // editing. Only pins with a location and no existing marker are re-added, so pressing back
        // twice never duplicates markers.
        if ((cameraLockFlags & 8) == 8) {
            createRouteView.reset();
            for (PointModel pin : pinsById.values()) {
                if (!pinMarkers.containsKey(pin.getId())) {
                    LatLng2 latLngA = pin.getLatLng();
                    if (latLngA != null) addPinMarker(pin, latLngA, false);
                }
            }
            updateClusterItems();
            // The route being edited had its polylines hidden; they are shown again and
            // editingRoute is cleared so a later exit does not touch them a second time.
            if (editingRoute != null) {
                ArrayList<MapPolyline> lineList = routeLines.getValues(editingRoute.getId());
                if (lineList != null) for (MapPolyline line:lineList) {
                    line.setVisible(true);
                }
                editingRoute = null;
            }

            cameraLockFlags = 1;
            applyViewState();
            return;
        }

        // This does the same restore as the route-creation branch but without resetting
        // createRouteView.
        if ((cameraLockFlags & 64) == 64) {
            for (PointModel pin : pinsById.values()) {
                if (!pinMarkers.containsKey(pin.getId())) {
                    LatLng2 latLngA = pin.getLatLng();
                    if (latLngA != null) addPinMarker(pin, latLngA, false);
                }
            }
            updateClusterItems();
            if (editingRoute != null) {
                ArrayList<MapPolyline> lineList = routeLines.getValues(editingRoute.getId());
                if (lineList != null) for (MapPolyline line:lineList) {
                    line.setVisible(true);
                }
                editingRoute = null;
            }

            cameraLockFlags = 1;
            applyViewState();
            return;
        }

        // In the default mode, back first closes the chat panel, then clears a selected map item.
        // Only when neither applies does the fragment finish.
        if ((cameraLockFlags & 1) == 1) {
            if (chatPanel.onBackPressed()) return;

            if (attachedView != null) {
                clearSelection();
                return;
            }
        }
        event.log(TAG, "onBackPressed");
        super.finish2();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One scaler is made per fragment instance and reused for every view and popup created in
        // onCreateView.
        dialogHost = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
        vibrator = (Vibrator)requireActivity().getSystemService(Context.VIBRATOR_SERVICE);


        pinAdapter = new PinTracker();
        // The tracker is configured once in onCreate, so it survives view recreation along with
        // its listener.
        pinAdapter.setThreshold(20);
        pinAdapter.setListener(circleListener);
        mapLayerController = new VoiceRow(groupRepository);

        // The saved state is kept for later use outside onCreate.
        bundleState = savedInstanceState;


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Tracker.Event event = Tracker.start();
        groupInfo.refresh();
        currentGroup.refresh();
        // Orientation is only requested when it differs, so an activity that is already portrait
        // is not asked again.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        final FNActionBar actionBar = getActionBar();
        // The active id set here is cleared to null in onDestroyView. Listeners added in this
        // method are removed there in the same pairs.
        cacheManager.setActiveId(currentGroup.getId());
        realtimeGroupManager.addListener(dataChangeListener);
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        dialogHost.scaleTree(view);
        backgroundView = view.findViewById(R.id.main_view);
        mapView = (FNMapView) view.findViewById(R.id.map_group);
        mapView2 = new FNMapView(requireContext());
        pinPanel = view.findViewById(R.id.pin_sliding_up_panel);
        mediaPanel = view.findViewById(R.id.media_sliding_up_panel);
        clusterPanel = view.findViewById(R.id.cluster_sliding_up_panel);
        chatPanel = view.findViewById(R.id.chat_panel);
        postPanel = view.findViewById(R.id.post_sliding_up_panel);

        topLayout = view.findViewById(R.id.rl_function);
        bottomLayout = view.findViewById(R.id.view_bulletin_board);
        imageViewZ = view.findViewById(R.id.img_position);
        compassButton = view.findViewById(R.id.img_position_icon);
        locateButton = view.findViewById(R.id.img_more);
        chatIcon = view.findViewById(R.id.img_search_loc);
        ImageView imageViewD = view.findViewById(R.id.img_search_loc_icon);
        bottomIcon = view.findViewById(R.id.img_show_all_member);
        imageViewE = view.findViewById(R.id.img_show_all_member_icon);
        imageViewC = view.findViewById(R.id.img_map_switch);
        addIcon = view.findViewById(R.id.img_map_switch_icon);
        unreadImageView = (FNUnreadImageView) view.findViewById(R.id.img_bulletin_board);
        addPinButton = view.findViewById(R.id.img_check_in);
        // These buttons are shown only when there is data for them at view creation. Both depend
        // on fields that survive view recreation.
        if (hasUnseenPins()) {
            addPinButton.setVisibility(View.VISIBLE);
        } else addPinButton.setVisibility(View.GONE);
        backButton = view.findViewById(R.id.img_audio_guide);
        if (audioGuides.size() > 0) backButton.setVisibility(View.VISIBLE);
        else backButton.setVisibility(View.GONE);
        drawerView = view.findViewById(R.id.drawer_view);
        createRouteView = view.findViewById(R.id.create_route_view);
        createTrackingView = view.findViewById(R.id.create_tracking_view);
        trackingIndicator = view.findViewById(R.id.img_auto_tracking);
        trackingIndicator.setVisibility(View.GONE);

        locationSearchView = view.findViewById(R.id.searchview_search_location);

        bottomBar = view.findViewById(R.id.view_more);
        View btnMember = view.findViewById(R.id.view_search_loc);
        showAllMemberView = view.findViewById(R.id.view_show_all_member);
        View btnSearch = view.findViewById(R.id.searchview_search_location);
        mapSwitchView = view.findViewById(R.id.view_map_switch);


        drawerListener = new GroupPanel(this, view,dialogHost);
        locationController = new GroupMemberPopup(requireContext(), actionBar,dialogHost);
        bottomSheet = new GroupFilterPopup(requireContext(), actionBar,dialogHost);
        checkInHelper = new DrawingToolBarPopup(requireActivity(),dialogHost);
        bulletinBoardView = new BulletinPullerBar(requireContext());
        bottomListPanel = new BulletinPopup(groupInfo, currentGroup, requireContext(), actionBar, dialogHost);
        // The puller bar is created in code, so it is scaled separately; scaleTree above only
        // covered the inflated layout.
        dialogHost.scaleTree(bulletinBoardView);
        // The action bar container is shared, so it is cleared before the bulletin bar is added.
        // onDestroyView clears it again.
        getActionBar().clearContainer();
        getActionBar().getContainer().addView(bulletinBoardView);
        // The bar starts hidden.
        bulletinBoardView.setVisibility(View.GONE);

        // 預設為 本地圖
        addIcon.setImageResource(R.drawable.icon_img_satellite);
        // The tag records which icon is currently shown, because an ImageView cannot report its
        // drawable resource id.
        addIcon.setTag(R.drawable.icon_img_satellite);
        chatPanel.initialize(dialogHost);
        drawerListener.bindGroup(groupInfo, currentGroup);

        applyViewState();
        // Both map views receive the same saved state and must receive every lifecycle call;
        // onPause, onResume and onDestroyView forward to both.
        mapView.onCreate(savedInstanceState);
        mapView.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider mapProvider) {
                // The map may finish loading after the fragment has been detached; the callback
                // then does nothing.
                if (!isAdded()) return;
                map = mapProvider;
                GroupMapFragment.this.onMapReady(map);

            }
        });

        mapView2.onCreate(savedInstanceState);
        mapView2.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider mapProvider) {
                // This secondary map is created in code, not inflated from the layout, and is kept
                // non-interactive: compass, zoom controls and scrolling are all disabled.
                if (!isAdded()) return;
                mapMarkerLayerB = mapProvider;

                MapUiSettings uiSettings = mapMarkerLayerB.getProjection();
                uiSettings.setCompassEnabled(false);
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setScrollGesturesEnabled(false);

                LatLng2 latLng = getCurrentLocationFilter();

                // Without a current location, the camera falls back to a fixed coordinate at zoom
                // 15.
                if (latLng == null) {
                    latLng = new LatLng2(25.040038, 121.560245);
                }
                CameraState.Builder positionBuilder = new CameraState.Builder();
                positionBuilder.latLng(latLng);
                positionBuilder.zoom(15);

                CameraState cameraPosition = positionBuilder.build();
                mapMarkerLayerB.updateCamera(CameraUpdateFactory2.cameraPosition(cameraPosition));

            }
        });


        pinPanel.restoreState(savedInstanceState);
        postPanel.restoreAdapterState(savedInstanceState);

        pinPanel.setPanelStateListener(pinPanelStateListener);
        pinPanel.setListener(pinEventListener);
        pinPanel.setGroup(currentGroup);

        mediaPanel.setPanelStateListener(mediaPanelStateListener);
        mediaPanel.setListener(mediaPanelListener);
        mediaPanel.setGroup(currentGroup);
        mediaPanel.setCategoryMask(46, 8);

        clusterPanel.setPanelStateListener(clusterPanelStateListener);
        clusterPanel.setListener(clusterEventListener);

        postPanel.setPanelStateListener(groupPanelStateListener);
        postPanel.setListener(postPanelListener);
        postPanel.setGroup(currentGroup);

        chatPanel.setGroupBottomChatPanelListener(chatPanelListener);

        imageViewZ.setOnClickListener(clickListener);
        locateButton.setOnClickListener(clickListener);
        chatIcon.setOnClickListener(clickListener);
        bottomIcon.setOnClickListener(clickListener);
        imageViewC.setOnClickListener(clickListener);
        unreadImageView.setOnClickListener(clickListener);
        addPinButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        trackingIndicator.setOnClickListener(clickListener);

        locationController.setListener(memberListener);
        bottomSheet.setFilterListener(filterListener);
        drawerListener.setDrawerCallback(drawerCallback);

        createRouteView.setListener(createRouteListener);
        createTrackingView.setListener(createTrackingListener);

        bottomListPanel.setCloseListener(bulletinListener);
        bulletinBoardView.setListener(bulletinClickListener);
        locationSearchView.setListener(searchListener2);
        // The query calls here run when the view is created; onResume issues matching fetch calls
        // on every resume with the same listeners, so those listeners must tolerate being called
        // more than once.
        GroupApi.queryGroupUsers(currentGroup, pinLoadListener);

        // Media is loaded without deleted entries, while members below include deleted ones, so
        // that past members can still be matched to their content.
        FlagFilter.Builder flagFilter = new FlagFilter.Builder();
        flagFilter.setIncludeDeleted(false);
        FlagFilter filter = flagFilter.build();
        GroupApi.queryGroupMedia(currentGroup, filter, mediaLoadListener);

        FlagFilter.Builder flagFilter2 = new FlagFilter.Builder();
        flagFilter2.setIncludeDeleted( true);
        FlagFilter filter2 = flagFilter2.build();
        GroupApi.queryGroupMembers(currentGroup,filter2 ,memberLoadListener );

        GroupApi.queryGroupChannelPins(currentGroup, null, channelPinsListener);
        GroupApi.queryGroupChannelMembers(currentGroup, null, channelMembersListener);
        GroupApi.queryGroupChannelMedia(currentGroup, null, channelMediaListener);
        GroupApi.queryGroupChannelChats(currentGroup, null, channelChatsListener);
        UserRemote.queryUserGroups(groupInfo, null, channelsLoadListener);

        // memberMap is filled by earlier load callbacks and outlives the view. When the view is
        // recreated, the cached data repopulates the new panels right away instead of waiting for
        // the queries above.
        if (memberMap.size() > 0) {
            // Only the entry for the signed-in user's id is pushed into the panels as the current
            // member.
            for (UserLocation memberB : memberMap.values()) if (memberB.getUserId() == groupInfo.getUserId()){
                pinPanel.setUserMember(memberB);
                locationController.setCurrentGroup(memberB);
                chatPanel.setUserMember(memberB);
                drawerListener.setSelectedMember(memberB);
                postPanel.setUserMember(memberB);
            }
            drawerListener.updateMembers(memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            mediaPanel.setData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
        }

        // The chat open request is consumed once. It is cleared before opening so that a later
        // view recreation does not reopen the chat.
        if (pendingChatOpen) {
            pendingChatOpen = false;
            chatPanel.open();
        }

        cacheManager.addCheckInListener(sharingListener);
        cacheManager.addLocationListener(trackingListener);

        // isAdmin acts here as a one-shot request to open the sharing tab, and is cleared as soon
        // as it is used.
        if (isAdmin) {
            isAdmin = false;
            drawerListener.selectTab(GroupPanel.GroupTab.TAB_SHARING);
        }

        // pendingPoint and pendingPost are saved in onDestroyView when their panel was visible, so
        // a recreated view reopens the same pin or post once and then clears the field.
        if (pendingPoint != null) {
            pinPanel.showPin(pendingPoint, memberMap.values());
            pendingPoint = null;
            getActionBar().hide();
        }

        if (pendingPost != null) {
            postPanel.showPostCollapsed(pendingPost, memberMap.values());
            pendingPost = null;
            getActionBar().hide();
        }

        if (currentGroup.hasNewMessages()) chatPanel.setNewMsgIndicator(true);
        chatManager.addStateListener(statusListener);
        enabledFlag=true;
        event.log(TAG, "onCreateView");
        return view;
    }

    @Override
    public void onDestroyView() {
        Tracker.Event event = Tracker.start();
        getActionBar().clearContainer();
        setCompassMode(false);

        // These are captured before the panels are torn down below, because the values are read
        // back in the next onCreateView.
        if (pinPanel.isHidden() == false) pendingPoint = pinPanel.getCurrentPin();
        if (postPanel.isHidden() == false) pendingPost = postPanel.getCurrentPost();

        if (map != null) {
            // The camera is read before destroyMapFunction, since the map cannot be queried after
            // that call.
            cameraPosition = map.getCameraPosition();
            destroyMapFunction();
        }

        pinPanel.removePanelStateListener(pinPanelStateListener);
        mediaPanel.removePanelStateListener(mediaPanelStateListener);
        clusterPanel.removePanelStateListener(clusterPanelStateListener);
        postPanel.removePanelStateListener(groupPanelStateListener);

        cacheManager.setActiveId(null);
        realtimeGroupManager.removeListener(dataChangeListener);
        mapView.onDestroy();
        mapView2.onDestroy();
        pinPanel.onDestroy();
        cacheManager.removeCheckInListener(sharingListener);
        cacheManager.removeLocationListener(trackingListener);
        // Each popup is dismissed only when shown, so that a dismissed or never-created window is
        // not touched.
        if (isPostPanelShowing()) {
            chatView.dismiss();
        }
        if (isPinDialogShowing()) {
            chatPanelView.dismiss();
        }
        if (isMediaPanelShowing()) {
            audioGuidePanel.dismiss();
        }
        if (isSpeedCamShowing()) {
            routeListView.dismiss();
        }
        chatManager.removeStateListener(statusListener);
        event.log(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Tracker.Event event = Tracker.start();
        getActionBar().removeOnLayoutChangeListener(layoutChangeListener);
        cacheManager2.removeListener(guideListener);
        // This must match the what-code posted in onResume, or a pending refresh could run after
        // the pause.
        refreshHandler.removeMessages(1);
        stopPeriodicUpdates();
        // The active flag is written on a Realm worker thread instead of the UI thread. The write
        // is not awaited.
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                currentGroup.setActive(false);
            }
        }).start();
        // My-location is switched off while paused and switched back on in onResume only when
        // location permission is held.
        if (map != null) {
            map.setMyLocationEnabled(false);
        }
        mapView.onPause();
        mapView2.onPause();
        pinPanel.onPause();
        event.log(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.Event event = Tracker.start();
        GroupApi.fetchGroupUsers(currentGroup, pinLoadListener);

        FlagFilter.Builder flagFilter = new FlagFilter.Builder();
        flagFilter.setIncludeDeleted(false);
        FlagFilter filter = flagFilter.build();
        GroupApi.fetchGroupMedia(currentGroup, filter, mediaLoadListener);

        FlagFilter.Builder flagFilter2 = new FlagFilter.Builder();
        flagFilter2.setIncludeDeleted(true);
        FlagFilter filter2 = flagFilter2.build();
        GroupApi.fetchGroupMembers(currentGroup, filter2, memberLoadListener);

        GroupApi.fetchGroupChannelPins(currentGroup, null, channelPinsListener);
        GroupApi.fetchGroupChannelMembers(currentGroup, null, channelMembersListener);
        GroupApi.fetchGroupChannelMedia(currentGroup, null, channelMediaListener);
        GroupApi.fetchGroupChannelChats(currentGroup, null, channelChatsListener);
        getActionBar().addOnLayoutChangeListener(layoutChangeListener);
        realtimeGroupManager.refresh();
        cacheManager2.addListener(guideListener);
        mapView.onResume();
        mapView2.onResume();
        pinPanel.onResume();
        if (map != null && hasLocationPermission()) {
            map.setMyLocationEnabled(true);
        }
        // Message 1 is posted with a 2500 ms delay. onPause removes the same message, so no
        // refresh fires while the fragment is paused.
        refreshHandler.sendEmptyMessageDelayed(1, 2500L);
        event.log(TAG, "onResume");
    }

    /**
     * needsUpload and groupData are fixed at construction, while filePath may be set afterwards.
     */
    private class PendingGroupEntry {
        String filePath;
        final boolean needsUpload;
        final CachedFile groupData;

        PendingGroupEntry(boolean needsUpload, CachedFile groupData) {

            this.needsUpload = needsUpload;
            this.groupData = groupData;
        }
    }
}
