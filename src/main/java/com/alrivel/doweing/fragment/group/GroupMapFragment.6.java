package com.alrivel.doweing.fragment.group;

import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.cluster.MapCluster;
import com.zenlavik.fnmapkit.cluster.MapListeners;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.group.adapter.DatedNote;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.data.callback.ModelAttachmentListConsumer;
import com.alrivel.doweing.data.callback.ModelBatchConsumer;
import com.alrivel.doweing.data.callback.ModelEntryListConsumer;
import com.alrivel.doweing.data.callback.ModelListCallback;
import com.alrivel.doweing.data.callback.ModelListConsumer;
import com.alrivel.doweing.data.callback.PairListConsumer;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.callback.TrackListener;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment for showing group maps with members, pins, routes, drawings and posts
 */
public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();



    // helper panels
    private GroupMapLayer clusterClickHandler;
    private GroupMapLayer clusterLayer;
    private Vibrator vibrator;
    private GuideManager guideManager = GuideManager.getInstance();


    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager cacheManager = CheckInManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private SpeedCamManager viewManager = SpeedCamManager.getInstance();


    // UI elements
    private ImageView compassButton;
    private CreateTrackingView createTrackingView;

    private PinItemView chatView;
    private PinItemView routeListView;
    private ImageView backButton;


    private RelativeLayout bottomLayout;
    private ImageView addIcon;
    private ImageView bottomIcon;
    private ImageView locationIcon;
    MapProvider map;
    private GroupPanel drawerListener;
    private ResponsiveScaler dialogHost;

    // FnPanels
    GroupPostSlidingUpPanel postPanel;
    GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    GroupClusterSlidingUpPanel clusterPanel;
    GroupBottomChatPanel chatPanel;

    private FNMapView mapView;

    // data variables
    UserItem groupInfo;
    GroupLocation currentGroup;

    GroupMapItem newPinItem;
    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinsById = new HashMap<>();
    HashMap<Long, DrawingItem> drawingMap = new HashMap<>();
    HashMap<Long, PullRouteModel> routeMap = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();

    private ArrayList<PullRouteModel> routeList = new ArrayList<>();
    private ArrayList<DrawingItem> drawingList = new ArrayList<>();
    private ArrayList<GroupLocation> channelList = new ArrayList<>();

    // other state
    private UserLocation currentMember;
    private Post currentPost;
    boolean isTracking;
    private boolean autoFit = true;
    boolean chatPanelOpened;
    int cameraLockFlags = CAMERA_LOCK_SHOWING_CLUSTER;
    private boolean filterVisible = false;
    private boolean dataRequested = false;

    private Long pendingPinId = null;
    private Long pendingRouteId = null;
    private Long pendingDrawingId = null;
    private Long pendingPostId = null;
    private Group selectedUser = null;

    /**
     * Bit flags combined in cameraLockFlags; the default enables cluster interaction.
     */
    private static final int CAMERA_LOCK_SHOWING_CLUSTER = 0x1;
    private static final int CAMERA_LOCK_BLOCKING_GESTURE = 0x10;


    /**
     * Distinct bits so callers can pass one type; FILTER_ALL is 1+2+4+8 = 15.
     */
    private static final int FILTER_PINS = 1;
    private static final int FILTER_ROUTES = 2;
    private static final int FILTER_DRAWINGS = 4;
    private static final int FILTER_POSTS = 8;
    private static final int FILTER_ALL = 15;



    private GroupSearchPopup.OnSearchTagListener searchListener = new GroupSearchPopup.OnSearchTagListener() {
        @Override
        public void onTagSelected(String key) {
            Tracker.start();
            // Callbacks can arrive after the fragment is detached; this check stops them before
            // any view or panel access.
            if (!isAdded()) return;

            // The tag is added as a filter, then all four filter types are reapplied.
            mediaPanel.addFilter(new DatedNote(key, true, true));
            applyFilters(FILTER_ALL);
        }
    };



    private GroupPanel.DrawerCallback channelListListener = new GroupPanel.DrawerCallback() {

        @Override
        public void onGuideRequested() {
            drawerListener.showGuide(1);
        }

        @Override
        public void onChannelsChanged(ArrayList<GroupLocation> list) {
            Tracker.start();
            if (!isAdded()) return;

            removeMapItems(list);
        }

        @Override
        public void onMembersRequested() {
            // Results go to pinLoadListener, which refreshes the members view despite its name.
            GroupApi.queryGroupUsers(currentGroup, pinLoadListener);
        }
    };



    private PairListConsumer<GroupLocation, UserLocation> pinLoadListener = new PairListConsumer<GroupLocation, UserLocation>() {
        @Override
        public void onDataReady(final ApiError error, GroupLocation container, final ArrayList<UserLocation> list) {
            Tracker.start();
            if (!isAdded()) return;

            if (error == null) {
                refreshMembersView(list);
            }

        }
    };


    private ModelListConsumer<GroupLocation> mediaLoadListener = new ModelListConsumer<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation container, ArrayList<Message2> list) {
            Tracker.start();
            if (!isAdded()) return;

            if (error == null) {
                refreshChatsView(list);
            }

        }
    };


    private ModelListConsumer<GroupLocation> memberLoadListener = new ModelListConsumer<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation container, ArrayList<Message2> list) {
            Tracker.start();
            if (!isAdded()) return;

            if (error == null) {
                refreshBulletins(list);
            }

        }
    };


    private ModelBatchConsumer<GroupLocation> channelPinsListener = new ModelBatchConsumer<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation container, ArrayList<PointModel> list) {
            Tracker.start();
            if (!isAdded()) return;

            if (error == null) {
                refreshPins(container, list);
            }

            // Filters are reapplied only after a data request, and even when the load failed, so
            // the filter view reflects whatever data is currently held.
            if (dataRequested) {
                applyFilters(FILTER_PINS);
            }

            if (pendingPinId != null) {
                for (PointModel item : pinsById.values()) {
                    // Compares boxed Long to primitive long, so pendingPinId is unboxed here; only
                    // the first matching pin is acted on, then the callback returns.
                    if (item.getId() == pendingPinId) {
                        removePin(item);
                        return;
                    }
                }
            }

        }
    };


    private ModelEntryListConsumer<GroupLocation> channelMediaListener = new ModelEntryListConsumer<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation container, ArrayList<PullRouteModel> list) {
            Tracker.start();
            if (!isAdded()) return;

            if (error == null) {
                // The initial route load replaces routeList, discarding anything added by earlier
                // refreshes.
                routeList.clear();
                routeList.addAll(list);
                refreshChannelRoutes(container, list);
            }

            if (dataRequested) {
                applyFilters(FILTER_ROUTES);
            }


            if (pendingRouteId != null) {
                for (PullRouteModel item : routeMap.values()) {
                    if (item.getId() == pendingRouteId) {
                        zoomToRoute(item);
                        return;
                    }
                }
            }

        }
    };


    private ModelListCallback<GroupLocation> channelMembersListener = new ModelListCallback<GroupLocation>() {
        @Override
        public void onDataReady(final ApiError error, GroupLocation group, final ArrayList<DrawingItem> data) {
            Tracker.start();
            if (!isAdded()) return;


            if (error == null) {
                // The initial drawing load replaces drawingList before redrawing.
                drawingList.clear();
                drawingList.addAll(data);
                refreshDrawings(group, data);
            }

            if (dataRequested) {
                applyFilters(FILTER_DRAWINGS);
            }


            if (pendingDrawingId != null) {
                for (DrawingItem item : drawingMap.values()) {
                    if (item.getDrawingId() == pendingDrawingId) {
                        focusDrawing(item);
                        return;
                    }
                }
            }

        }
    };


    private ModelAttachmentListConsumer<GroupLocation> channelChatsListener = new ModelAttachmentListConsumer<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation group, ArrayList<Post> list) {
            Tracker.start();
            if (!isAdded()) return;


            if (error == null) {
                refreshChannelPosts(group, list);
            }

            if (dataRequested) {
                applyFilters(FILTER_POSTS);
            }


            if (pendingPostId != null) {
                for (Post item : postsById.values()) {
                    if (item.getPostId() == pendingPostId) {
                        updatePostPanels(item);
                        return;
                    }
                }
            }

        }
    };



    private ModelBatchConsumer<GroupLocation> pinsRefreshListener = new ModelBatchConsumer<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation container, ArrayList<PointModel> list) {
            Tracker.start();
            if (!isAdded()) return;

            if (error == null) {
                refreshPins(container, list);
            }

        }
    };


    private ModelEntryListConsumer<GroupLocation> mediaRefreshListener = new ModelEntryListConsumer<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation container, ArrayList<PullRouteModel> list) {
            Tracker.start();
            if (!isAdded()) return;

            if (error == null) {
                routeList.addAll(list);
                appendRoutes(list);
            }

        }
    };


    private ModelListCallback<GroupLocation> membersRefreshListener = new ModelListCallback<GroupLocation>() {
        @Override
        public void onDataReady(final ApiError error, GroupLocation group, final ArrayList<DrawingItem> data) {
            Tracker.start();
            if (!isAdded()) return;


            if (error == null) {
                // Appends without clearing; drawingList keeps the items from the initial load plus
                // every refresh.
                drawingList.addAll(data);
                refreshSearchDrawingsView(data);
            }

        }
    };


    private ModelAttachmentListConsumer<GroupLocation> chatsRefreshListener = new ModelAttachmentListConsumer<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, final GroupLocation group, final ArrayList<Post> list) {
            Tracker.start();
            if (!isAdded()) return;


            if (error == null) {
                refreshChannelPosts(group, list);
            }

        }
    };


    private GenericModelListConsumer<UserItem> channelsLoadListener = new GenericModelListConsumer<UserItem>() {
        @Override
        public void onDataReady(ApiError error, UserItem container, ArrayList<Group> list) {
            Tracker.start();
            if (!isAdded()) return;

            if (error == null) {
                // Rebuilt on each successful load; on error the previous channel list is kept.
                channelList.clear();
                for (Group item : list) {
                    if (item instanceof GroupLocation) {
                        // Only CHANNEL entries become channels, but any selected GroupLocation
                        // becomes selectedUser regardless of type; if several are selected, the
                        // last one wins.
                        if (item.getType().equals(Visibility.CHANNEL)) {
                            channelList.add((GroupLocation) item);
                        }
                        if (((GroupLocation) item).isSelected()) {
                            selectedUser = item;
                        }
                    }
                }
                drawerListener.updateChannels(channelList);
                removeMapItems(channelList);
            }

        }
    };



    private TrackListener trackingListener = new TrackListener() {
        @Override
        public void onTimeUpdated(long time) {
            createTrackingView.updateTrackingTime(time);
        }

        @Override
        public void onPointUpdated(GeoLocation location, float distance, long accumulatedSeconds) {
            // only while tracking has started
            if (location != null && createTrackingView.getTrackingState() == 1) {
                createTrackingView.appendRoutePoints(false, new LatLng2(location.getLatitude(), location.getLongitude()));
                createTrackingView.setSpeed(location.getSpeed());
                createTrackingView.setDistance(distance);
            }

        }
    };



    private MapProvider.OnMapClickListener mapClickListener = new MapProvider.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng2 point) {
            Tracker.start();

            Logger.debug(TAG, "onMapClick: " + point);
            // A map tap clears the selection only when neither the tracking nor the chat-panel
            // flag is set, so those modes keep their selected item.
            if (!isTracking && !chatPanelOpened) setSelectedItem(null);
            if (!isTracking) mediaPanel.hidePanel();
            if (!chatPanelOpened) clusterPanel.hidePanel();
            pinPanel.hidePanel();
            chatPanel.resetPanel();
            postPanel.hidePanel();
            clearSelection();

        }
    };

    private MapProvider.OnMapLongClickListener mapLongClickListener = new MapProvider.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng2 point) {
            Tracker.start();

            // Long press creates a new pin only when the cluster-showing flag is set; the
            // gesture-blocking flag does not affect this test.
            if ((cameraLockFlags & CAMERA_LOCK_SHOWING_CLUSTER) != CAMERA_LOCK_SHOWING_CLUSTER) {
                return;
            }

            if (clusterLayer != null) {
                clearSelection();
                setSelectedItem(null);
                newPinItem = new GroupMapItem(point);
                updateClusterItems();
                refreshAllPanels();
                showPinSelectionDialog(point);
                // Vibrates for 30 ms as feedback for the long press.
                vibrator.vibrate(30);
            }

        }
    };

    private MapProvider.OnCameraMoveStartedListener cameraMoveListener = new MapProvider.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            Tracker.start();
            // reason 1: moved by a user gesture
            if (reason == 1) {
                onMemberSelected(null);
                // Marks a user gesture in progress; the camera idle listener clears this bit
                // again, so the flag spans exactly one drag.
                cameraLockFlags |= CAMERA_LOCK_BLOCKING_GESTURE;
                applyViewState();
                if (map != null) map.setMyLocationEnabled(false);
            } else {
                // For non-gesture moves while a panel flag is set, nothing below runs, so icons
                // and filters are left untouched.
                if (isPanelFlagSet()) {
                    return;
                }
            }


            // When autoFit is false the camera move is treated as programmatic: the icons stay as
            // they are and autoFit is reset to true for the next move.
            if (autoFit) {
                bottomIcon.setVisibility(View.VISIBLE);
                locationIcon.setVisibility(View.VISIBLE);
            } else {
                autoFit = true;
            }

            if (filterVisible) {
                // While the filter is visible, every camera move reapplies all four filter types.
                applyFilters(FILTER_ALL);
            }

        }
    };

    private MapProvider.OnCameraIdleListener cameraIdleListener = new MapProvider.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            Tracker.start();
            updateClusterItems();
            // Clears only the gesture bit and keeps CAMERA_LOCK_SHOWING_CLUSTER, so cluster taps
            // and long presses stay enabled after the camera settles.
            cameraLockFlags &= ~CAMERA_LOCK_BLOCKING_GESTURE;
            // The view state is reapplied only when no panel holds the camera.
            if (!isPanelFlagSet()) applyViewState();
        }
    };

    private MapProvider.OnMarkerClickListener markerClickListener = new MapProvider.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(MapMarker marker) {
            // The cluster layer gets the first chance to consume the click; the second layer is
            // asked only if the first returns false or is absent.
            return (clusterLayer != null && clusterLayer.handleMarkerClick(marker))
                    || (clusterClickHandler != null && clusterClickHandler.handleMarkerClick(marker));
        }

    };


    private MapListeners.CameraIdleListener<GroupMapItem> clusterTapListener = new MapListeners.CameraIdleListener<GroupMapItem>() {

        @Override
        public boolean onClusterClick(MapCluster<GroupMapItem> cluster) {
            Logger.debug(TAG, "onClusterClick: " + cluster);

            // Returning true still consumes the click, so the map does nothing when clusters are
            // not being shown.
            if ((cameraLockFlags & CAMERA_LOCK_SHOWING_CLUSTER) != CAMERA_LOCK_SHOWING_CLUSTER) {
                return true;
            }
            onMemberSelected(null);
            setSelectedItem(null);
            ArrayList<PointModel> itemList = new ArrayList<>();
            for (GroupMapItem item : cluster.getItems()) {
                if (item.getPin() != null) itemList.add(item.getPin());
            }

            // Clusters holding only members and no pins open no cluster panel, but the other
            // panels are still hidden below.
            if (itemList.size() > 0) {
                clusterPanel.setData(currentGroup, groupInfo, itemList, memberMap.values());
                clusterPanel.showPanel();
            }


            chatPanel.resetPanel();
            mediaPanel.hidePanel();
            pinPanel.hidePanel();
            postPanel.hidePanel();
            return true;
        }

    };


    private MapListeners.CameraMoveListener<GroupMapItem> clusterItemTapListener = new MapListeners.CameraMoveListener<GroupMapItem>() {

        @Override
        public boolean onClusterItemClick(GroupMapItem item) {
            Logger.debug(TAG, "onClusterItemClick: " + item);

            if ((cameraLockFlags & CAMERA_LOCK_SHOWING_CLUSTER) != CAMERA_LOCK_SHOWING_CLUSTER) {
                return true;
            }

            onMemberSelected(null);
            boolean isCardShown = false;

            switch (item.type) {
                case TYPE_MEMBER:
                    setSelectedItem(item);
                    // Member taps show a profile popup instead of a panel, so isCardShown stays
                    // false.
                    UserProfilePopup popup = new UserProfilePopup(requireContext(), dialogHost);
                    popup.show(getView(), item.member, null);
                    break;
                case TYPE_PIN:
                    setSelectedItem(item);
                    // These flags record which panels were open before the pin card, and map
                    // clicks read them to decide which panels to keep.
                    if (!mediaPanel.isPanelHidden()) isTracking = true;
                    if (!clusterPanel.isPanelHidden()) chatPanelOpened = true;
                    pinPanel.showPin(item.getPin(), memberMap.values());
                    isCardShown = true;
                    break;
                default:
                    break;
            }

            chatPanel.resetPanel();
            mediaPanel.hidePanel();
            clusterPanel.hidePanel();
            // The pin panel is left open only when a pin card was just shown; member taps close
            // it.
            if (!isCardShown) pinPanel.hidePanel();
            postPanel.hidePanel();
            return true;
        }
    };
}
