/*
 * Holds the state of a group map screen and wires the map, list callbacks and sliding panels
 * together. Each list callback checks isAdded(), stores the returned members, contents, pins,
 * routes, drawings or posts, and in media mode reapplies filters with its own bit. It then focuses
 * the item whose id was requested, searching the id-keyed maps. Map click, long-press, camera,
 * marker and cluster listeners share the editMode bit flags, the bulletinPending/bulletinVisible
 * flags and the panel fields to decide which panels open or close. A camera move started by a
 * gesture sets the 0x10 bit and the next camera idle clears it.
 */
package com.alrivel.doweing.group.map;

import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.cluster.Cluster;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.model.LatLng;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.checkin.listener.TrackingListener;
import com.alrivel.doweing.error.RequestError;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.UserProfilePopup;
import com.alrivel.doweing.fragment.group.adapter.DatedNote;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.listener.MessageListener;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.bulletin.BulletinPopup;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupContent;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.model2.callback.ContentListCallback;
import com.alrivel.doweing.model2.callback.DrawingListCallback;
import com.alrivel.doweing.model2.callback.GroupListCallback;
import com.alrivel.doweing.model2.callback.MemberListCallback;
import com.alrivel.doweing.model2.callback.PinListCallback;
import com.alrivel.doweing.model2.callback.PostListCallback;
import com.alrivel.doweing.model2.callback.RouteListCallback;
import com.alrivel.doweing.model2.enums.Role;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment that displays the group map with members, pins, routes, drawings, posts and other controls.
 */
public class GroupMapFragment extends BaseFragment {

    /**
     * Log tag passed to every Logger.debug call in the listeners.
     */
    static final String TAG = GroupMapFragment.class.getSimpleName();

    private ImageView clearRouteButton;
    /**
     * Null-checked before the camera-start listener turns off the my-location layer.
     */
    MapProvider map;
    private ImageView actionImageView;
    private ImageView zoomButton;
    private ImageView searchButton;
    private ImageView chatIconView;
    /**
     * Replaced by a new GroupMapItem at the pressed position on each permitted long-press, before
     * the pin picker opens.
     */
    GroupMapItem mediaAdapter;
    /**
     * Marker clicks are offered to this layer first. The long-press handler does nothing while it
     * is null.
     */
    private GroupMapLayer markerManager;
    /**
     * Offered a marker click only when markerManager is null or did not consume it.
     */
    private GroupMapLayer chatMarkerAdapter;
    private Vibrator vibrator;
    private View routeView;
    private CreateTrackingView createTrackingView;
    private BulletinPopup bottomBar;
    /**
     * Set when a pin is clicked while the media panel is open; a later map click then leaves the
     * media panel and the member marker selection as they are.
     */
    boolean bulletinPending;
    /**
     * Set when a pin is clicked while the cluster panel is open; a later map click then leaves the
     * cluster panel and the marker selection alone.
     */
    boolean bulletinVisible;
    private PieProgressDialog loadingDialog;
    private PinItemView pinInfoView;
    private PinTracker clusterHelper;
    /**
     * Passed with currentUser to the cluster panel when a cluster of pins is shown.
     */
    UserItem currentGroup;
    /**
     * Its role gates long-press editing: only OWNER and ADMINISTRATOR may drop a pin.
     */
    GroupLocation currentUser;
    private ResponsiveScaler colorDialogHelper;
    GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    GroupClusterSlidingUpPanel clusterPanel;
    private UserLocation selectedMember;
    GroupBottomChatPanel chatPanel;
    GroupPostSlidingUpPanel postPanel;
    private RelativeLayout rootLayout;
    private ImageView overlayIcon;

    /**
     * Singletons are fetched once, when the fragment instance is constructed.
     */
    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager accountManager = CheckInManager.getInstance();

    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager appUtils = ImageLoaderManager.getInstance();

    private SpeedCamManager cardManager = SpeedCamManager.getInstance();

    /**
     * Id-keyed stores that the focus loops search once a fresh list arrives; the route focus
     * searches mediaById.
     */
    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinMap = new HashMap<>();
    HashMap<Long, DrawingItem> drawingsById = new HashMap<>();
    HashMap<Long, PullRouteModel> mediaById = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();

    /**
     * Full-list callbacks clear and refill these lists, while the "more" callbacks only append, so
     * paging keeps earlier pages.
     */
    private ArrayList<PullRouteModel> routeList = new ArrayList<>();
    private ArrayList<DrawingItem> drawingList = new ArrayList<>();

    /**
     * When false, a camera move re-enables it without showing the buttons, so only the following
     * move shows clearRouteButton and actionImageView.
     */
    private boolean controlsVisible = true;
    // bit flags; 0x1 allows map editing, 0x10 marks a camera move in progress
    int editMode = 1;

    /**
     * When true, every camera-move start reapplies filters with 15.
     */
    private boolean filterVisible = false;

    /**
     * When true, the pin, route, drawing and post callbacks call applyFilters with 1, 2, 4 and 8;
     * together these OR to 15, the value used by the media message and camera listeners.
     */
    private boolean isMediaMode = false;

    /**
     * A null id means nothing to focus. Otherwise the matching item is focused after its list
     * arrives.
     */
    private Long focusPinId = null;
    private Long focusRouteId = null;
    private Long focusDrawingId = null;
    /**
     * Compared against Post ids in the post callback.
     */
    private Long focusChatId = null;

    /**
     * Set to the first active GroupLocation in a group list result; left unchanged on error or
     * when none matches.
     */
    private Group focusedGroup = null;

    /**
     * Shows the incoming text as a note in the media panel, then reapplies filters with all four
     * bits (15).
     */
    private MessageListener mediaMessageListener = new MessageListener() {
        @Override
        public void onMessage(String message) {
            Tracker.start();
            // Each callback returns early when the fragment is detached, so no panel or map is
            // touched after that.
            if (!isAdded()) {
                return;
            }
            mediaPanel.showNote(new DatedNote(message, true, true));
            applyFilters(15);
        }
    };

    /**
     * An error result is dropped: the stored members stay as they were.
     */
    private MemberListCallback<GroupLocation, UserLocation> memberListCallback = new MemberListCallback<GroupLocation, UserLocation>() {
        @Override
        public void onResult(RequestError error, GroupLocation group, ArrayList<UserLocation> list) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                updateMembers(list);
            }
        }
    };

    private ContentListCallback<GroupLocation> contentListCallback = new ContentListCallback<GroupLocation>() {
        @Override
        public void onResult(RequestError error, GroupLocation group, ArrayList<GroupContent> list) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                setContents(list);
            }
        }
    };

    private ContentListCallback<GroupLocation> moreContentListCallback = new ContentListCallback<GroupLocation>() {
        @Override
        public void onResult(RequestError error, GroupLocation group, ArrayList<GroupContent> list) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                appendContents(list);
            }
        }
    };

    /**
     * The filter and focus steps run even when error is non-null, so the focus then searches the
     * pins already in pinMap.
     */
    private PinListCallback<GroupLocation> pinListCallback = new PinListCallback<GroupLocation>() {
        @Override
        public void onResult(RequestError error, GroupLocation group, ArrayList<PointModel> list) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                setPins(list);
            }
            if (isMediaMode) {
                applyFilters(1);
            }
            // Example: with focusPinId 42 and a stored pin whose id is 42, focusPin runs once and
            // the loop stops. With no match nothing is focused.
            if (focusPinId != null) {
                // focus the first pin with the requested id
                for (PointModel pin : pinMap.values()) {
                    // longValue() makes this a numeric comparison instead of a reference
                    // comparison between two Long objects.
                    if (pin.getId() == focusPinId.longValue()) {
                        focusPin(pin);
                        return;
                    }
                }
            }
        }
    };

    private RouteListCallback<GroupLocation> routeListCallback = new RouteListCallback<GroupLocation>() {
        @Override
        public void onResult(RequestError error, GroupLocation group, ArrayList<PullRouteModel> list) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                // Clearing first makes routeList mirror exactly the latest full result before
                // setRoutes runs.
                routeList.clear();
                routeList.addAll(list);
                setRoutes(list);
            }
            if (isMediaMode) {
                // Bit 2 is the route share of the 15 used for all types.
                applyFilters(2);
            }
            if (focusRouteId != null) {
                for (PullRouteModel route : mediaById.values()) {
                    if (route.getId() == focusRouteId.longValue()) {
                        focusRoute(route);
                        return;
                    }
                }
            }
        }
    };

    private DrawingListCallback<GroupLocation> drawingListCallback = new DrawingListCallback<GroupLocation>() {
        @Override
        public void onResult(RequestError error, GroupLocation group, ArrayList<DrawingItem> list) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                // Replaces the whole drawing list, in the same way as the route callback.
                drawingList.clear();
                drawingList.addAll(list);
                setDrawings(list);
            }
            if (isMediaMode) {
                applyFilters(4);
            }
            if (focusDrawingId != null) {
                for (DrawingItem drawing : drawingsById.values()) {
                    if (drawing.getId() == focusDrawingId.longValue()) {
                        focusDrawing(drawing);
                        return;
                    }
                }
            }
        }
    };

    private PostListCallback<GroupLocation> postListCallback = new PostListCallback<GroupLocation>() {
        @Override
        public void onResult(RequestError error, GroupLocation group, ArrayList<Post> list) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                setPosts(group, list);
            }
            if (isMediaMode) {
                applyFilters(8);
            }
            // Post focus uses focusChatId, matched against the stored posts.
            if (focusChatId != null) {
                for (Post post : postsById.values()) {
                    if (post.getId() == focusChatId.longValue()) {
                        focusPost(post);
                        return;
                    }
                }
            }
        }
    };

    /**
     * Paged pins go through the same setPins as the full list, but with no filter or focus step.
     */
    private PinListCallback<GroupLocation> morePinListCallback = new PinListCallback<GroupLocation>() {
        @Override
        public void onResult(RequestError error, GroupLocation group, ArrayList<PointModel> list) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                setPins(list);
            }
        }
    };

    private RouteListCallback<GroupLocation> moreRouteListCallback = new RouteListCallback<GroupLocation>() {
        @Override
        public void onResult(RequestError error, GroupLocation group, ArrayList<PullRouteModel> list) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                // Appends without clearing, so routeList grows by each page.
                routeList.addAll(list);
                appendRoutes(list);
            }
        }
    };

    private DrawingListCallback<GroupLocation> moreDrawingListCallback = new DrawingListCallback<GroupLocation>() {
        @Override
        public void onResult(RequestError error, GroupLocation group, ArrayList<DrawingItem> list) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                // Appends the page to drawingList before appendDrawings runs.
                drawingList.addAll(list);
                appendDrawings(list);
            }
        }
    };

    private PostListCallback<GroupLocation> morePostListCallback = new PostListCallback<GroupLocation>() {
        @Override
        public void onResult(RequestError error, GroupLocation group, ArrayList<Post> list) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                // Paged posts reuse setPosts with the group of this result.
                setPosts(group, list);
            }
        }
    };

    private GroupListCallback<UserItem> groupListCallback = new GroupListCallback<UserItem>() {
        @Override
        public void onResult(RequestError error, UserItem user, ArrayList<Group> list) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                for (Group group : list) {
                    // Only a GroupLocation reporting isActive() qualifies. The first match wins
                    // and ends the scan.
                    if (group instanceof GroupLocation && ((GroupLocation) group).isActive()) {
                        focusedGroup = group;
                        return;
                    }
                }
            }
        }
    };

    /**
     * Unlike the list callbacks, these handlers have no isAdded() guard and write straight to
     * createTrackingView.
     */
    private TrackingListener trackingListener = new TrackingListener() {
        @Override
        public void onDurationChanged(long duration) {
            createTrackingView.setDuration(duration);
        }

        @Override
        public void onLocationChanged(GeoLocation location, float distance, long time) {
            // The view updates only for a non-null location while its tracking state is 1; other
            // states ignore the fix.
            if (location != null && createTrackingView.getTrackingState() == 1) {
                createTrackingView.updateLocation(false, new LatLng(location.getLatitude(), location.getLongitude()));
                createTrackingView.setSpeed(location.getSpeed());
                createTrackingView.setDistance(distance);
            }
        }
    };

    /**
     * The bulletin flags decide whether the media and cluster panels survive the click. The pin,
     * chat and post panels always close, and the selected member is cleared.
     */
    private MapProvider.OnMapClickListener mapClickListener = new MapProvider.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            Tracker.start();
            Logger.debug(TAG, "onMapClick: " + latLng);

            // Marker selection is cleared only when neither bulletin flag is set.
            if (!bulletinPending && !bulletinVisible) {
                selectMemberMarker(null);
            }

            if (!bulletinPending)
                mediaPanel.hidePanel();

            if (!bulletinVisible)
                clusterPanel.hidePanel();

            pinPanel.hidePanel();

            chatPanel.hide();

            postPanel.hidePanel();

            clearSelectedMember();
        }
    };

    /**
     * A long-press places a new pin only when the edit bit is set, the user is OWNER or
     * ADMINISTRATOR and markerManager exists. Otherwise it returns silently.
     */
    private MapProvider.OnMapLongClickListener mapLongClickListener = new MapProvider.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            Tracker.start();

            if ((editMode & 1) != 1)
                return;

            Role position = currentUser.getRole();
            if (position != Role.OWNER && position != Role.ADMINISTRATOR)
                return;

            if (markerManager != null) {

                // The selected member is cleared only when a route view exists.
                if (routeView != null) {
                    clearSelectedMember();
                }

                selectMemberMarker(null);

                // The new item at the pressed position is set before updateLocationClusters runs.
                mediaAdapter = new GroupMapItem(latLng);

                updateLocationClusters();

                destroyChildPanels();
                showPinPicker(latLng);
                // 30 ms haptic pulse confirming the long-press.
                vibrator.vibrate(30L);
            }
        }
    };

    /**
     * Any move not caused by a gesture while a route is being created returns before the control
     * and filter steps.
     */
    private MapProvider.OnCameraMoveStartedListener cameraMoveStartListener = new MapProvider.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            Tracker.start();

            // 1: camera moved by a user gesture
            if (reason == 1) {

                setSelectedMember(null);

                // Marks the move in progress; the camera-idle listener clears this bit.
                editMode = editMode | 0x10;
                updateActionBar();

                if (map != null) {
                    map.setMyLocationEnabled(false);
                }
            } else if (isCreatingRoute()) {
                return;
            }

            if (controlsVisible) {
                clearRouteButton.setVisibility(View.VISIBLE);
                actionImageView.setVisibility(View.VISIBLE);
            } else {
                controlsVisible = true;
            }

            if (filterVisible) {
                applyFilters(15);
            }
        }
    };

    /**
     * Refreshes clusters and clears the move bit. The action bar is skipped while a route is being
     * created.
     */
    private MapProvider.OnCameraIdleListener cameraIdleListener = new MapProvider.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            Tracker.start();

            updateLocationClusters();

            editMode = editMode & ~0x10;

            // update state icons
            if (!isCreatingRoute()) {
                updateActionBar();
            }
        }
    };

    private MapProvider.OnMarkerClickListener mapClickListener2 = new MapProvider.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(MapMarker mapMarker) {
            // && binds tighter than ||, so chatMarkerAdapter is asked only if markerManager is
            // null or returned false. The result is true if either layer consumed the click.
            return markerManager != null && markerManager.onMarkerClick(mapMarker) || chatMarkerAdapter != null && chatMarkerAdapter.onMarkerClick(mapMarker);
        }
    };

    private ClusterManager.OnClusterClickListener<GroupMapItem> clusterClickListener = new ClusterManager.OnClusterClickListener<GroupMapItem>() {
        @Override
        public boolean onClusterClick(Cluster<GroupMapItem> cluster) {
            Logger.debug(TAG, "onClusterClick: " + cluster);

            // With editing off the click is consumed (true) and nothing opens.
            if ((editMode & 1) != 1)
                return true;

            setSelectedMember(null);

            selectMemberMarker(null);

            // Only items carrying a pin are collected. Member items in the cluster are skipped,
            // and the panel opens only when at least one pin was found.
            ArrayList<PointModel> list = new ArrayList<>();

            for (GroupMapItem item : cluster.getItems()) {
                if (item.getPin() != null) {
                    list.add(item.getPin());
                }
            }

            if (list.size() > 0) {
                clusterPanel.setData(currentUser, currentGroup, list, memberMap.values());
                clusterPanel.showPanel();
            }

            // The other panels close whether or not the cluster panel opened.
            chatPanel.hide();
            mediaPanel.hidePanel();
            pinPanel.hidePanel();
            postPanel.hidePanel();

            return true;
        }
    };

    private ClusterManager.OnClusterItemClickListener<GroupMapItem> clusterItemClickListener = new ClusterManager.OnClusterItemClickListener<GroupMapItem>() {
        @Override
        public boolean onClusterItemClick(GroupMapItem item) {
            Logger.debug(TAG, "onClusterItemClick: " + item);
            // As with clusters, a click with editing off is swallowed.
            if ((editMode & 1) != 1)
                return true;

            setSelectedMember(null);

            boolean pinVisible = false;

            switch (item.type) {
                case TYPE_MEMBER:

                    selectMemberMarker(item);
                    new UserProfilePopup(requireContext(), colorDialogHelper)
                            .show(getView(), item.member, null);

                    break;
                case TYPE_PIN:

                    selectMemberMarker(item);

                    // These flags must be read before the hidePanel calls below; afterwards both
                    // panels would always report hidden.
                    if (!mediaPanel.isPanelHidden()) {
                        bulletinPending = true;
                    }

                    if (!clusterPanel.isPanelHidden()) {
                        bulletinVisible = true;
                    }

                    pinPanel.showPin(item.getPin(), memberMap.values());

                    pinVisible = true;
                    break;
                default:
                    break;
            }

            chatPanel.hide();

            mediaPanel.hidePanel();

            clusterPanel.hidePanel();

            // The pin panel stays open only when this click showed a pin. Member and other item
            // types close it.
            if (!pinVisible)
                pinPanel.hidePanel();

            postPanel.hidePanel();

            return true;
        }
    };
}
