/*
 * Shows one post's pins, routes and drawings on a map, together with live member markers, a media
 * panel listing the post's content and a pin panel for a single pin's details. open() fills user,
 * group, post and pendingItem before the fragment is shown. onCreateView splits the post blocks,
 * wires the panels and listeners and asks for the group's members; once the map loads,
 * initMapFunction builds the pin and member cluster layers and either focuses pendingItem or fits
 * the camera to all content. Location events land in locationsById and the member items, and
 * blinkHandler, on the main looper, both drives a 2.5 second marker blink and applies cluster
 * results computed on worker threads. Each cluster refresh interrupts the previous worker, and
 * savedCameraPosition, pendingPin and the data maps carry state across a rebuilt view.
 */
package com.alrivel.doweing.choose;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.fnmapkit.CameraUpdateBuilder;
import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.GeoUtils;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.MapUiSettings;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.GroundOverlayConfig;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PolylineOptions2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.MarkerInfo;
import com.alrivel.doweing.fragment.group.adapter.MapObject;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.map.GroupMapRenderer;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.AudioGuidePoint;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CheckInPoint;
import com.alrivel.doweing.model2.ContentWrapper;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Picture;

import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmObjectHolder;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.PairListConsumer;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.events.filter.EventDispatcher;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.preview.PreviewFragment;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupMapFragment extends BaseFragment {

    /**
     * Package-visible so the pin clustering runnables log under the same tag.
     */
    static final String TAG = GroupMapFragment.class.getSimpleName();

    /**
     * 地圖顯示類型 (1: normal, 2: satellite)
     */
    private int mapType = 1;

    /**
     * Member the camera follows: updateMemberPosition pans to this member's new position. It is
     * cleared by a map drag and by pin, route or drawing selection, and any focus other than the
     * current user also turns location tracking off.
     */
    private UserLocation focusedMember;
    /**
     * Item to focus when the map first loads, set by open(). onCreateView only reads its kind to
     * pick the media panel category; initMapFunction focuses it and then sets it to null, so a
     * rebuilt view does not focus it again.
     */
    private RealmObjectHolder pendingItem;

    private MapProvider mapController;
    /**
     * Camera saved in onDestroyView and reused by initMapFunction, instead of the default
     * position, when the view is rebuilt.
     */
    private CameraState savedCameraPosition;
    /**
     * The one highlighted map item, pin or member; change it only through selectClusterItem so the
     * layer selection and the pin halo stay in step.
     */
    private GroupMapItem selectedItem;
    /**
     * Pin layer, built in initMapFunction; it is null before the map loads and after
     * destroyMapFunction, and then pin refreshes and selections do nothing.
     */
    private GroupMapLayer pinClusterManager;
    /**
     * Member layer, built in initMapFunction; refreshMemberClusters diffs the items against
     * memberClusterItemsCache and applies the result to it on the main thread.
     */
    private GroupMapLayer memberClusterManager;
    /**
     * Pin whose panel was open when the view was destroyed; the next onCreateView reopens the pin
     * panel on it and clears it.
     */
    private PointModel pendingPin;
    /**
     * Range overlay of the selected pin; at most one exists, and clearPinHalo removes it when the
     * selection changes or before another is drawn.
     */
    private MapOverlay pinHaloOverlay;
    /**
     * Set when a pin tap hides a visible media panel. The next map tap, or the pin panel reaching
     * HIDDEN, clears it and reopens the media panel focused on the selected pin instead of just
     * closing panels.
     */
    private boolean suppressPinFocus;

    /**
     * Scales the inflated view tree against a 1080 by 1920 reference size.
     */
    private ResponsiveScaler scaler;

    // Layout
    private FNMapView mapView;
    private GroupMediaSlidingUpPanel mediaPanel;
    private GroupPinSlidingUpPanel pinPanel;
    private RelativeLayout titleBar;
    private TextView titleText;
    private View backButton;
    private View moreButton;
    private View searchButton;
    private View positionButton;
    private View mapSwitchButton;
    private ImageView positionIcon;
    private ImageView mapSwitchIcon;
    private GroupLocationSearchView searchView;
    private LoadingDialog loadingView;

    private UserItem user;
    private GroupLocation group;

    private Post post;

    /**
     * Shared singletons: groupManager feeds location events and subscriber ids, userLocationStore
     * gets the active group id while the view exists, gpsManager supplies the last fix and
     * imageLoader loads drawing pictures.
     */
    private final RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private final CheckInManager userLocationStore = CheckInManager.getInstance();
    private final GpsManager gpsManager = GpsManager.getInstance();
    private final ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    /**
     * Members keyed by user id. Filled only through addMember, which refreshMembersView calls only
     * for the current user's entry; preview labels and the pin panel look names up here.
     */
    private final HashMap<Long, UserLocation> membersById = new HashMap<>();
    /**
     * Insertion-ordered, so the media panel lists pins, drawings and routes in post block order;
     * putting an existing id again replaces the value but keeps its position.
     */
    private final LinkedHashMap<Long, PointModel> pinsById = new LinkedHashMap<>();
    private final LinkedHashMap<Long, DrawingItem> drawingsById = new LinkedHashMap<>();
    private final LinkedHashMap<Long, PullRouteModel> routesById = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Post> mediaById = new LinkedHashMap<>();

    /**
     * Route and drawing blocks of the post, rebuilt in each onCreateView and handed to the media
     * panel by the refresh methods.
     */
    private final ArrayList<PullRouteModel> routeList = new ArrayList<>();
    private final ArrayList<DrawingItem> drawingList = new ArrayList<>();

    /**
     * Member map items keyed by user id: the current set that refreshMemberClusters compares with
     * memberClusterItemsCache.
     */
    private final HashMap<Long, GroupMapItem> memberClusterItems = new HashMap<>();
    /**
     * Member items last pushed to the layer, replaced by the worker thread in
     * refreshMemberClusters; ids that have left memberClusterItems are removed from the layer on
     * the next refresh.
     */
    private HashMap<Long, GroupMapItem> memberClusterItemsCache = new HashMap<>();
    /**
     * Pin map items keyed by pin id; each pin clustering run takes a copy of all of them.
     */
    private final HashMap<Long, GroupMapItem> pinClusterItems = new HashMap<>();
    /**
     * Overlays currently on the map, keyed by drawing or route id; an entry means the overlay is
     * shown, which isEditable, isDeletable and the show toggles rely on.
     */
    private final HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>();
    private final HashMap<Long, MapPolyline> routeOverlays = new HashMap<>();

    /**
     * Latest location event per member id, read by the blink loop; a negative speed marks a stop
     * that the blink loop applies once and then removes.
     */
    private HashMap<Long, GeoLocation> locationsById = new HashMap<>();

    /**
     * Start as unstarted placeholders so the first refresh has a thread to interrupt.
     */
    private Thread pinsThread = new Thread();
    private Thread memberThread = new Thread();
    // Bit 2 marks location tracking.
    private int mapFlags = 1;

    /**
     * Blink phase flipped on every tick and passed to member items as their visibility state.
     */
    private boolean blinkState = false;
    /**
     * Main-thread handler: message 1 runs the blink loop, and the cluster workers post their
     * results here so layer changes happen on the UI thread.
     */
    Handler blinkHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Each tick flips blinkState and applies it, with the reported speed as rotation, to
            // every member that has both a location entry and a map item.
            if (msg.what == 1) {
                blinkState = !blinkState;

                if (memberClusterManager != null) {
                    boolean clearStatic;
                    // Iterates a copy because entries with negative speed are removed inside the
                    // loop.
                    for (Map.Entry<Long, GeoLocation> entry : new HashMap<>(locationsById).entrySet()) {
                        clearStatic = false;

                        long id = entry.getKey();
                        GroupMapItem item = memberClusterItems.get(id);
                        float speed = entry.getValue().getSpeed();

                        if (item != null) {
                            boolean state = blinkState;
                            // A negative speed is a stop: the item is forced invisible once and
                            // its entry dropped, so later ticks leave it alone.
                            if (speed < 0) {
                                state = false;
                                locationsById.remove(id);
                            }

                            // Only changed items go back to the layer. Example: an item with
                            // rotation 3.0 that is visible, a speed still of 3.0 and blinkState
                            // now false differ in visibility, so updateItem runs; an unchanged
                            // item skips it.
                            if (item.getRotation() != speed || item.isVisible() != state) {
                                clearStatic = true;
                            }

                            item.setRotation(speed, state);
                            if (clearStatic) {
                                memberClusterManager.updateItem(item);
                            }
                        }
                    }
                }

                // Drops any queued tick before scheduling the next one 2500 ms later, so duplicate
                // ticks collapse into a single loop.
                removeMessages(1);
                sendEmptyMessageDelayed(1, 2500L);
            }
        }
    };

    /**
     * Handles the title bar buttons: back, more, search, position and map type.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fl_back:
                    finish();
                    break;

                case R.id.view_more:
                    // Opens the media panel, focused on the selected pin when a pin is selected.
                    if (selectedItem != null && selectedItem.type == GroupMapItem.ItemType.TYPE_PIN && selectedItem.getPin() != null) {
                        mediaPanel.setFocusPin(selectedItem.getPin());
                    }
                    mediaPanel.showPanel();
                    break;

                case R.id.view_search_loc:
                    searchView.setVisibility(View.VISIBLE);
                    // Switches the action bar to its search mode; the search view's onDismiss
                    // restores mode 0.
                    setActionBarMode(1);
                    break;

                case R.id.view_position:
                    // Needs the current user's member entry; without it the button does nothing. A
                    // press while already focused on oneself toggles tracking; otherwise the
                    // camera zooms to the own position and focus is set when the move finishes or
                    // is cancelled.
                    final UserLocation member = membersById.get(user.getUserId());
                    if (member != null) {
                        if (focusedMember != null && focusedMember.equals(member)) {
                            setLocationTracking(!isLocationTracking());
                        } else {
                            // getMyPosition also moves the own marker. When moveToPosition finds
                            // no camera change is needed, the callback never runs and the focus
                            // stays as it was.
                            LatLng2 position = getMyPosition();
                            if (position != null) {
                                moveToPosition(position, true, new MapProvider.CancelableCallback() {
                                    @Override
                                    public void onFinish() {
                                        setFocusedMember(member);
                                    }

                                    @Override
                                    public void onCancel() {
                                        setFocusedMember(member);
                                    }
                                });
                            }
                        }
                    }
                    break;

                case R.id.view_map_switch:
                    toggleMapType();
                    break;
            }
        }
    };

    /**
     * Attached to the pin panel in onCreateView. It hides the title bar while the pin panel is
     * anchored or expanded and, when the pin panel hides after a pin tap closed the media panel,
     * reopens the media panel on the selected pin.
     */
    private SlidingUpPanel.PanelSlideListener mediaSheetCallback = new SlidingUpPanel.PanelSlideListener() {

        @Override
        public void onPanelStateChanged(View view, SlidingUpPanel.PanelState previousState,
                SlidingUpPanel.PanelState newState) {

            switch (newState) {
                case COLLAPSED:
                    titleBar.setVisibility(View.VISIBLE);
                    break;
                case ANCHORED:
                case EXPANDED:
                    titleBar.setVisibility(View.GONE);
                    break;
                case HIDDEN:
                    titleBar.setVisibility(View.VISIBLE);
                    if (suppressPinFocus) {
                        suppressPinFocus = false;
                        if (selectedItem != null && selectedItem.type == GroupMapItem.ItemType.TYPE_PIN && selectedItem.getPin() != null) {
                            mediaPanel.setFocusPin(selectedItem.getPin());
                        }
                        mediaPanel.showPanel();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPanelSlide(View panel, float slideOffset) {

        }
    };

    /**
     * Attached to the media panel; it reacts to nothing.
     */
    private SlidingUpPanel.PanelSlideListener pinSheetCallback = new SlidingUpPanel.PanelSlideListener() {

        @Override
        public void onPanelStateChanged(View view, SlidingUpPanel.PanelState previousState,
                SlidingUpPanel.PanelState newState) {

        }

        @Override
        public void onPanelSlide(View panel, float slideOffset) {

        }
    };

    /**
     * Pin panel callbacks; only onMediaClicked does work here, and getUserSpeed reports -1 for
     * every point.
     */
    private GroupPinSlidingUpPanel.PinActionListener pinPanelListener = new GroupPinSlidingUpPanel.PinActionListener() {

        @Override
        public float getUserSpeed(long pointId) {
            return -1;
        }

        @Override
        public void onShareClicked(GroupPinSlidingUpPanel panel, PointModel model) {
        }

        @Override
        public void onEditClicked(GroupPinSlidingUpPanel panel, PointModel model) {

        }

        @Override
        public void onDeleteClicked(GroupPinSlidingUpPanel panel, PointModel model) {

        }

        @Override
        public void onCheckInSuccess(PointModel model, CommentItem event) {

        }

        @Override
        public boolean onPinAction(GroupPinSlidingUpPanel panel, PointModel model, String media, boolean single) {
            return false;
        }

        @Override
        public void onCheckInMembersClicked(PointModel model) {

        }

        @Override
        public void onMediaClicked(GroupPinSlidingUpPanel panel, PointModel model, CachedFile[] files, CachedFile focusFile) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }

            ArrayList<GroupListItem> infoList = new ArrayList<>();
            int focus = -1;
            // One preview entry per file, labelled with the pin owner's name when that user is in
            // membersById and with a time plus a position such as (2/5); focus stays -1 when
            // focusFile is not among the files.
            for (int i = 0; i < files.length; i++) {
                CachedFile file = files[i];
                UserLocation member = membersById.get(model.getUserId());
                String label = member != null ? member.getName() : null;

                String subLabel = TimeFormatter.formatMillis(file.getLastModified(), "yyyy-MM-dd HH:mm") +
                        " (" + (i + 1) + "/" + files.length + ")";

                GroupListItem info = new GroupListItem(i, label, subLabel, model.getTitle(), model.getLatLng(), file, false);
                infoList.add(info);

                if (file.equals(focusFile)) {
                    focus = i;
                }
            }

            // Editable only when the pin belongs to the group this map was opened for.
            boolean editable = model.getGroupId() == group.getId();

            PreviewFragment.newInstance(focus, group, editable,
                    infoList.toArray(new GroupListItem[0]));
        }
    };

    /**
     * Media panel callbacks; the ones with bodies select pins, toggle route and drawing overlays
     * or build photo previews.
     */
    private GroupMediaSlidingUpPanel.Listener mediaPanelListener = new GroupMediaSlidingUpPanel.Listener() {

        @Override
        public boolean isSelectable(long pointId) {
            // Only the currently selected pin counts as selectable.
            return selectedItem != null && selectedItem.type == GroupMapItem.ItemType.TYPE_PIN && selectedItem.getPin().getId() == pointId;
        }

        @Override
        public void onFilterApplied(boolean previous, boolean next, boolean pin, boolean drawing, long memberId, long pinId, @NonNull ArrayList<String> historyIds) {

        }

        @Override
        public void onItemSelected(GroupMediaSlidingUpPanel panel, MapObject object) {

        }

        @Override
        public void onItemChanged(MapObject object) {

        }

        @Override
        public void onPointClick(GroupMediaSlidingUpPanel panel, PointModel point) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // Non-forced select: the first tap selects and pans, while a tap on the already
            // selected pin opens its panel.
            selectPin(point, false);
        }

        @Override
        public boolean isDeletable(long routeId) {
            // A route counts as deletable only while its polyline is on the map; isEditable
            // applies the same rule to drawings.
            return routeOverlays.get(routeId) != null;
        }

        @Override
        public boolean isEditable(long drawingId) {
            return drawingOverlays.get(drawingId) != null;
        }

        @Override
        public void onPointShare(GroupMediaSlidingUpPanel panel, PointModel point) {
        }

        @Override
        public void onPointEdit(GroupMediaSlidingUpPanel panel, PointModel point) {

        }

        @Override
        public void onPointDelete(GroupMediaSlidingUpPanel panel, PointModel point) {

        }

        @Override
        public void onPointPhotoSelect(final GroupMediaSlidingUpPanel panel, PointModel point, CachedFile file) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // Selects the photo's pin and stops following any member, panning only when the pin is
            // off screen; pins without a map item are ignored.
            GroupMapItem item = pinClusterItems.get(point.getId());
            if (item != null) {
                selectClusterItem(item);
                setFocusedMember(null);

                LatLng2 position = item.getLatLng();
                if (isPositionOffscreen(position)) {
                    moveToPosition(position, false);
                }
            }
        }

        @Override
        public void onPointPhotoDeselect(GroupMediaSlidingUpPanel panel, PointModel point, CachedFile focusFile, MarkerInfo[] infos) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // Builds one preview entry per marker, titled with the name of the member whose id
            // matches the marker's id, and focuses the entry for focusFile, or -1 when it is
            // absent.
            ArrayList<GroupListItem> itemList = new ArrayList<>();
            int focus = -1;
            for (int i = 0; i < infos.length; i++) {
                CachedFile file = infos[i].getModel();

                String subLabel = TimeFormatter.formatMillis(file.getLastModified(), "yyyy-MM-dd HH:mm") +
                        " (" + (i + 1) + "/" + infos.length + ")";

                String title = null;

                UserLocation member = membersById.get(infos[i].getId());
                if (member != null) {
                    title = member.getName();
                }
                itemList.add(new GroupListItem(i, title, subLabel, infos[i].getLabel(), infos[i].getMapObject(), file, false));
                if (file.equals(focusFile)) {
                    focus = i;
                }
            }

            // Editable when the point belongs to this group.
            boolean editable = point.getGroupId() == group.getId();

            PreviewFragment.newInstance(focus, group, editable,
                    itemList.toArray(new GroupListItem[0]));
        }

        @Override
        public void onPostDetailClick(GroupMediaSlidingUpPanel panel, Post post) {

        }

        @Override
        public void onPostEdit(GroupMediaSlidingUpPanel panel, Post post) {

        }

        @Override
        public void onPostShare(GroupMediaSlidingUpPanel panel, Post post) {

        }

        @Override
        public void onSearchClick() {

        }

        @Override
        public void onFilterClick() {

        }

        @Override
        public void onRouteClick(GroupMediaSlidingUpPanel panel, PullRouteModel route) {

        }

        @Override
        public void onRouteEdit(GroupMediaSlidingUpPanel panel, PullRouteModel route) {

        }

        @Override
        public void onRouteShare(GroupMediaSlidingUpPanel panel, PullRouteModel route) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // With isCallback false showRoute acts as a toggle: an absent route is drawn and
            // framed, a shown one is removed.
            showRoute(route, false);
        }


        @Override
        public void onDrawingClick(GroupMediaSlidingUpPanel panel, DrawingItem drawing) {

        }

        @Override
        public void onDrawingDelete(GroupMediaSlidingUpPanel panel, DrawingItem drawing) {

        }

        @Override
        public void onDrawingShare(GroupMediaSlidingUpPanel panel, DrawingItem drawing) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // Same toggle as for routes: an absent drawing is added and framed, a shown one
            // removed.
            showDrawing(drawing, false);
        }

        @Override
        public void onPostDelete(GroupMediaSlidingUpPanel panel, Post post) {

        }

        @Override
        public void onRouteDelete(GroupMediaSlidingUpPanel panel, PullRouteModel route) {
        }

    };


    /**
     * Stops following a member and turns off the location layer when the user drags the map.
     */
    private MapProvider.OnCameraMoveStartedListener cameraMoveListener = new MapProvider.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int cause) {
            Tracker.start();
            if (cause == 1) {
                setFocusedMember(null);

                if (mapController != null) {
                    mapController.setMyLocationEnabled(false);
                }
            }
        }
    };

    /**
     * Refresh cluster manager when stop dragging, updating bounding and zoom value
     */
    private MapProvider.OnCameraIdleListener cameraIdleListener = new MapProvider.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            Tracker.start();
            // Visible bounds and zoom decide which pins are shown and whether they cluster, so
            // every settled camera move re-runs pin clustering.
            refreshPinClusters();
        }
    };

    /**
     * Forwards marker clicks to the pin cluster layer.
     */
    private MapProvider.OnMarkerClickListener mapTapListener = new MapProvider.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(MapMarker marker) {
            // Returns false while the pin layer does not exist, leaving the click to the map
            // provider.
            return pinClusterManager != null
                    && pinClusterManager.onMarkerClick(marker);
        }
    };

    private MapProvider.OnMapClickListener mapClickListener = new MapProvider.OnMapClickListener() {

        @Override
        public void onMapClick(LatLng2 latLng2) {
            Tracker.start();
            Logger.debug(TAG, "onMapClick: " + latLng2);
            // A map tap right after a pin tap hid the media panel keeps the selection and brings
            // the media panel back on that pin; any other tap clears the selection and hides the
            // media panel. The pin panel hides either way.
            if (!suppressPinFocus) {
                selectClusterItem(null);
            }

            if (suppressPinFocus) {
                suppressPinFocus = false;
                if (selectedItem != null && selectedItem.type == GroupMapItem.ItemType.TYPE_PIN && selectedItem.getPin() != null) {
                    mediaPanel.setFocusPin(selectedItem.getPin());
                }
                mediaPanel.showPanel();
            } else {
                mediaPanel.hidePanel();
            }
            pinPanel.hidePanel();
        }
    };

    /**
     * Selects a clicked pin and opens it in the pin panel.
     */
    private ClusterManager.OnClusterItemClickListener<GroupMapItem> clusterClickListener = new ClusterManager.OnClusterItemClickListener<GroupMapItem>() {
        @Override
        public boolean onClusterItemClick(GroupMapItem item) {
            Logger.debug(TAG, "onClusterItemClick: " + item);
            boolean isPin = false;

            // Only pins are selected and shown in the pin panel; tapping a member item just closes
            // the pin panel.
            if (item.type == GroupMapItem.ItemType.TYPE_PIN) {
                isPin = true;

                selectClusterItem(item);

                pinPanel.showPin(item.getPin(), membersById.values());

            }
            // A visible media panel is hidden and the flag set, so it can be restored when the pin
            // panel or the map is dismissed.
            if (!mediaPanel.isPanelHidden()) {
                suppressPinFocus = true;
                mediaPanel.hidePanel();
            }

            if (!isPin) {
                pinPanel.hidePanel();
            }
            // Always consumes the click.
            return true;
        }
    };


    /**
     * A chosen search result hides the search view and zooms there; dismissing the search restores
     * the default action bar.
     */
    private GroupLocationSearchView.SearchListener searchResultListener = new GroupLocationSearchView.SearchListener() {
        @Override
        public void onLocationSelected(String query, LatLng2 position) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            searchView.setVisibility(View.GONE);

            moveToPosition(position, true);
        }

        @Override
        public void onDismiss() {
            setActionBarMode(0);
        }
    };

    /**
     * Receives the member list from queryGroupUsers and pullGroupUsers; errors and results
     * arriving after the fragment is detached are dropped.
     */
    private PairListConsumer<GroupLocation, UserLocation> groupDataListener = new PairListConsumer<GroupLocation, UserLocation>() {
        @Override
        public void onDataReady(ApiError ex, GroupLocation group, ArrayList<UserLocation> list) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (ex == null) {
                refreshMembersView(list);
            }
        }

    };

    /**
     * Accepts location events for this group only, for any target member.
     */
    private EventDispatcher locationUpdateListener = new EventDispatcher() {

        @Override
        public void onReset() {

        }

        @Override
        protected Long[] getAllowedIds() {
            return new Long[]{group.getId()};
        }

        @Override
        protected Long[] getAllowedTargets() {
            return null;
        }

        @Override
        public void handleEvent(long eventId, long targetId, GeoLocation content) {
            Tracker.start();
            // Stores the event even when detached, so the blink loop sees it later. A negative
            // speed is stored only over a stored non-negative one: events with speed 2, -1, -1
            // store 2, then -1, and the second -1 is ignored, giving the blink loop exactly one
            // stop.
            if (content.getSpeed() >= 0) {
                locationsById.put(targetId, content);
            } else {
                GeoLocation item = locationsById.get(targetId);
                if (item != null && item.getSpeed() >= 0) {
                    locationsById.put(targetId, content);
                }
            }
            if (!isAdded()) {
                return;
            }
            UserLocation member = membersById.get(targetId);
            // Events for users missing from membersById move no marker.
            if (member == null) {
                return;
            }
            updateMemberPosition(member, content.toPosition());

            // Own updates refresh the position-dependent parts of an open pin panel and the list
            // of a visible media panel.
            if (targetId == user.getUserId()) {
                if (!pinPanel.isHidden()) {
                    pinPanel.refreshLists(pinPanel.getCurrentPin(), pinPanel.getMembers());
                    // updateDistance also refreshes the position-dependent parts (distance, check-in range).
                    pinPanel.updateDistance(pinPanel.getCurrentPin(), pinPanel.getMembers());
                }

                Location oldLocation = new Location("");
                oldLocation.setLongitude(content.getLongitude());
                oldLocation.setLatitude(content.getLatitude());

                oldLocation.setSpeed(content.getSpeed());

                if (!mediaPanel.isPanelHidden()) {
                    mediaPanel.refreshList();
                }
            }
        }
    };

    /**
     * Angle in degrees in [0, 360) of the vector (dx, dy), measured from the positive x axis with
     * positive y at 270. Examples: (1, 0) gives 0; (1, 1) gives -45, plus 360, so 315; (-1, 1)
     * gives 45, plus 180, so 225. A zero vector gives 0.
     */
    private double bearingBetween(double dx, double dy) {
        if (dy == 0) {
            if (dx >= 0) {
                return 0;
            } else {
                return 180;
            }
        }

        if (dx == 0) {
            if (dy >= 0) {
                return 270;
            } else {
                return 90;
            }
        }

        // dx, dy are both not 0.
        double deg = -(Math.atan((dy / dx))) / Math.PI * 180;

        // atan covers only half the circle, so a vector with negative dx is turned by 180 degrees;
        // adding 360 before the modulo keeps the result non-negative.
        if (!(dx > 0)) {
            deg += 180;
        }
        deg = (deg + 360) % 360;

        return deg;
    }

    /**
     * Bearing for a drawing overlay from its first corner and two neighbours: the angle towards p2
     * and the angle towards p1 turned by 270 degrees are averaged the short way round. Example:
     * center at the origin, p1 one unit east (0, turned to 270) and p2 one unit north (270) give
     * 270; angles 350 and 10 differ by 340, so the result is (360 + 360) / 2 = 360.
     */
    private float averageAngle(LatLng2 center, LatLng2 p1, LatLng2 p2) {
        float angle1 = (float) bearingBetween((p2.longitude - center.longitude), (p2.latitude - center.latitude));
        float angle2 = (float) bearingBetween((p1.longitude - center.longitude), (p1.latitude - center.latitude));
        angle2 = (angle2 + 270) % 360;

        float de = Math.abs(angle1 - angle2);
        float sum = angle1 + angle2;
        return de < 180 ? sum / 2 : (sum + 360) / 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scaler = new ResponsiveScaler(
                requireContext(),
                1080,
                1920,
                0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Forces portrait, changing the requested orientation only when it differs.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Lock the drawer closed.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getActionBar().reset();
        getActionBar().show();
        setActionBarMode(0);

        // Collects the post's route and drawing blocks; the lists are cleared first so a rebuilt
        // view does not duplicate them. Point blocks are read later, in initMapFunction.
        ArrayList<PullRouteModel> routes = new ArrayList<>();
        ArrayList<DrawingItem> drawings = new ArrayList<>();
        for (ContentWrapper block : post.getBlocks()) {
            switch (block.getType()) {

                case ROUTE:
                    routes.add((PullRouteModel) block.getValue());
                    break;
                case DRAWING:
                    drawings.add((DrawingItem) block.getValue());
                    break;
            }
        }
        routeList.clear();
        drawingList.clear();
        routeList.addAll(routes);
        drawingList.addAll(drawings);

        View view = inflater.inflate(R.layout.fragment_preview_map, container, false);
        mapView = view.findViewById(R.id.map_view);
        mediaPanel = view.findViewById(R.id.media_sliding_up_panel);
        pinPanel = view.findViewById(R.id.pin_sliding_up_panel);

        titleBar = view.findViewById(R.id.rl_title_bar);
        titleText = view.findViewById(R.id.tv_title);
        backButton = view.findViewById(R.id.fl_back);
        moreButton = view.findViewById(R.id.view_more);
        searchButton = view.findViewById(R.id.view_search_loc);
        positionButton = view.findViewById(R.id.view_position);
        mapSwitchButton = view.findViewById(R.id.view_map_switch);
        positionIcon = view.findViewById(R.id.img_position_icon);
        mapSwitchIcon = view.findViewById(R.id.img_map_switch_icon);
        searchView = view.findViewById(R.id.searchview_search_location);

        // The map view needs its lifecycle calls forwarded; onResume, onPause and onDestroy follow
        // further down. The ready callback is dropped when the fragment is already detached.
        mapView.onCreate(savedInstanceState);
        mapView.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider controller) {
                if (!isAdded()) {
                    return;
                }
                mapController = controller;
                initMapFunction(controller);
            }
        });
        pinPanel.onCreate(savedInstanceState);
        pinPanel.setGroup(group);
        mediaPanel.setGroup(group);
        mediaPanel.setOrderItemsEnabled(false);
        // The pending item's kind selects the initial category mask, and initMapFunction focuses
        // the item itself. Without a pending item the media panel opens right away, on the
        // selected pin if a selection survived a view rebuild.
        if (pendingItem != null) {
            int panMask;
            if (pendingItem instanceof PointModel) {
                panMask = 8;
            } else if (pendingItem instanceof PullRouteModel) {
                panMask = 32;
            } else if (pendingItem instanceof DrawingItem) {
                panMask = 4;
            } else {
                panMask = 8;
            }
            mediaPanel.setCategoryMask(46, panMask);
        } else {
            mediaPanel.setCategoryMask(46, 8);

            if (selectedItem != null && selectedItem.type == GroupMapItem.ItemType.TYPE_PIN && selectedItem.getPin() != null) {
                mediaPanel.setFocusPin(selectedItem.getPin());
            }
            mediaPanel.showPanel();
        }

        titleText.setText(post.getTitle());

        // The icon's tag records the current map type for toggleMapType, so it must be set before
        // any toggle; the satellite tag means the normal map is showing.
        mapSwitchIcon.setImageResource(R.drawable.icon_img_satellite);
        mapSwitchIcon.setTag(R.drawable.icon_img_satellite);

        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        positionButton.setOnClickListener(clickListener);
        mapSwitchButton.setOnClickListener(clickListener);
        // The pin panel's state listener is what restores the media panel; see mediaSheetCallback.
        pinPanel.addPanelSlideListener(mediaSheetCallback);
        pinPanel.setListener(pinPanelListener);

        mediaPanel.addPanelSlideListener(pinSheetCallback);
        mediaPanel.setListener(mediaPanelListener);

        searchView.setListener(searchResultListener);

        // Asynchronous; the result reaches refreshMembersView through groupDataListener.
        GroupApi.queryGroupUsers(this.group, this.groupDataListener);

        // On a rebuilt view the data maps still hold earlier results, so the panels are filled at
        // once instead of waiting for the query.
        if (membersById.size() > 0) {
            for (UserLocation member : membersById.values()) {
                if (member.getUserId() == user.getUserId()) {
                    pinPanel.setUserMember(member);
                }
            }
            mediaPanel.setData(
                    user,
                    pinsById.values(),
                    drawingsById.values(),
                    routesById.values(),
                    mediaById.values(),
                    membersById.values());
        }
        // Reopens the pin that was showing when the previous view was destroyed.
        if (pendingPin != null) {
            pinPanel.showPin(pendingPin, membersById.values());
            pendingPin = null;
        }
        scaler.scaleTree(view);

        // Location events flow from here until onDestroyView removes the listener.
        groupManager.addListener(locationUpdateListener);
        return view;
    }

    /**
     * Runs once per loaded map, with mapController already set; every map object is rebuilt here
     * because destroyMapFunction cleared the previous ones.
     */
    private void initMapFunction(MapProvider controller) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        // UiSettings
        MapUiSettings settings = controller.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setCompassEnabled(false);
        settings.setMyLocationButtonEnabled(false);

        // Camera action: use the saved camera, else the current position.
        CameraState cameraState;
        // Camera priority: the saved camera, then the own position at zoom 8, then fixed fallback
        // coordinates at zoom 8.
        if (savedCameraPosition == null) {
            LatLng2 position = getMyPosition();
            if (position == null) {
                position = new LatLng2(25.040038, 121.560245);
            }
            CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder();
            builder.target(position);
            builder.zoom(8f);
            cameraState = builder.build();
        } else {
            cameraState = savedCameraPosition;
        }
        // Move the camera
        controller.updateCamera(CameraUpdateFactory2.cameraPosition(cameraState));

        // Attach listener to the MapProvider
        controller.setOnMapClickListener(mapClickListener);
        controller.setOnCameraMoveStartedListener(cameraMoveListener);
        controller.setOnCameraIdleListener(cameraIdleListener);
        controller.setOnMarkerClickListener(mapTapListener);

        // Pins are registered before the cluster layers exist, so the cluster refresh inside
        // refreshPinsView returns early and the explicit refresh further down does the first run.
        ArrayList<PointModel> pins = new ArrayList<>();
        ArrayList<PullRouteModel> routes = new ArrayList<>();
        ArrayList<DrawingItem> drawings = new ArrayList<>();

        for (ContentWrapper block : post.getBlocks()) {
            switch (block.getType()) {
                case POINT:
                    pins.add((PointModel) block.getValue());
                    break;

                case ROUTE:
                    routes.add((PullRouteModel) block.getValue());
                    break;

                case DRAWING:
                    drawings.add((DrawingItem) block.getValue());
                    break;
            }
        }

        // The route and drawing calls only fill the data maps and the media panel; their overlays
        // are added further down.
        refreshPinsView(pins);
        refreshRoutesView(routes);
        refreshDrawingsView(drawings);

        // Cluster layers for pins and members
        pinClusterManager = new GroupMapLayer(requireContext(), controller);
        pinClusterManager.setRenderer(new GroupMapRenderer(
                requireContext(), controller, pinClusterManager));
        pinClusterManager.setOnClusterItemClickListener(clusterClickListener);

        memberClusterManager = new GroupMapLayer(requireContext(), controller);
        memberClusterManager.setRenderer(new GroupMapRenderer(
                requireContext(), controller, memberClusterManager, false));

        // Only the current user's marker is restored from the cached members here; other markers
        // appear through location events in updateMemberPosition.
        for (UserLocation member : membersById.values()) {
            if (user.getUserId() == member.getUserId()) {
                GeoLocation location = member.getLocation();
                if (location != null) {
                    addMemberItem(member, location.toPosition(), false);
                }
            }
        }
        refreshMemberClusters();

        // Pins of this post already got items in refreshPinsView, so addPinItem returns early for
        // them.
        for (PointModel pin : pinsById.values()) {
            LatLng2 position = pin.getLatLng();
            if (position != null) {
                addPinItem(pin, position, false);
            }
        }
        refreshPinClusters();

        // Which overlays are put on the map after the camera has been placed.
        boolean showRoutes = true;
        boolean showDrawings = false;

        // Pending point: the pin is selected and every route and drawing shown. Pending route or
        // drawing: only that overlay is shown. No pending item: the camera fits all content and
        // everything is shown.
        if (pendingItem != null) {
            if (pendingItem instanceof PointModel) {
                selectPin((PointModel) pendingItem, true);
                showDrawings = true;
            } else {
                if (pendingItem instanceof PullRouteModel) {
                    showRoute((PullRouteModel) pendingItem, true);
                } else if (pendingItem instanceof DrawingItem) {
                    showDrawing((DrawingItem) pendingItem, true);
                }
                showRoutes = false;
            }
            pendingItem = null;
        } else {
            // Collects every pin, drawing corner and route point; with none of them hasBounds
            // stays false and the camera keeps its default.
            boolean hasBounds = false;
            LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
            for (PointModel pin : pinsById.values()) {
                builder.include(pin.getLatLng());
                hasBounds = true;
            }

            for (DrawingItem drawing : drawingsById.values()) {
                LatLng2 p0 = drawing.getFirstPoint();
                LatLng2 p1 = drawing.getSecondPoint();
                LatLng2 p2 = drawing.getThirdPoint();
                // Fourth corner of the parallelogram spanned from p0, that is p1 + p2 - p0.
                // Example: p0 (0, 0), p1 (0, 1) and p2 (1, 0) give p3 (1, 1).
                LatLng2 p3 = new LatLng2(p1.latitude + (p2.latitude - p0.latitude), p2.longitude - (p0.longitude - p1.longitude));

                builder.include(p0);
                builder.include(p1);
                builder.include(p2);
                builder.include(p3);
                hasBounds = true;
            }

            for (PullRouteModel route : routesById.values()) {
                for (LatLng2 latLng2 : route.getPolyline()) {
                    builder.include(latLng2);
                    hasBounds = true;
                }
            }
            if (hasBounds) {
                // Example: a 1080 by 1600 view takes 1080 as the smaller side, giving a padding of
                // 216 px.
                int minSize = mapView.getWidth();
                int height = mapView.getHeight();
                if (minSize > height) {
                    minSize = height;
                }

                // Padding of a fifth of the smaller side.
                minSize /= 5;
                mapController.moveCamera(CameraUpdateFactory2.latLngBounds(builder.build(), minSize));
            }
            showDrawings = true;
        }

        if (showRoutes) {
            for (PullRouteModel model : routesById.values()) {
                createRouteOverlay(model);
            }
        }
        if (showDrawings) {
            for (DrawingItem drawing : drawingsById.values()) {
                createDrawingOverlay(drawing);
            }
        }

        // mapType survives a rebuilt view while onCreateView resets the icon tag to satellite, so
        // this toggle sets the street-view icon and reapplies type 2 to the new map.
        if (mapType == 2) {
            toggleMapType();
        }

        event.record(TAG, "initMapFunction: memberSize(): " + membersById.values().size() +
                ", pinSize(): " + pinsById.size());
    }

    private void moveToPosition(LatLng2 position, boolean zoom) {
        moveToPosition(position, zoom, null);
    }

    /**
     * Zooms to 15 when zoom is asked and the current zoom is below 11 or above 19; otherwise pans
     * only if the target is more than 1 m away; does nothing before the map is ready. A callback
     * selects an animated move, without one the camera jumps. Example: zoom 8 with zoom true jumps
     * to zoom 15; zoom 13 with a target 500 m away pans and keeps 13.
     */
    private void moveToPosition(LatLng2 position, boolean zoom, MapProvider.CancelableCallback action) {
        Tracker.start();
        MapProvider controller = mapController;
        if (controller == null) {
            return;
        }

        CameraState state = controller.getCameraPosition();

        CameraUpdateBuilder builder = null;
        if (zoom && (state.zoom < 11 || state.zoom > 19)) {
            builder = CameraUpdateFactory2.latLngZoom(position, 15f);
        } else if (GeoUtils.distanceMeters(state.target, position) > 1) {
            builder = CameraUpdateFactory2.latLng(position);
        }

        if (builder != null) {
            if (action != null) {
                controller.animateCamera(builder, action);
            } else {
                controller.moveCamera(builder);
            }
        }
    }

    /**
     * Moves the highlight to item, or clears it for null. Selecting the current item again changes
     * nothing, and nothing happens before both layers exist.
     */
    private void selectClusterItem(GroupMapItem item) {
        Tracker.start();
        if (pinClusterManager == null || memberClusterManager == null) {
            return;
        }

        if (selectedItem != null && selectedItem.equals(item)) {
            return;
        }

        // The old item is deselected in the layer it belongs to and its halo removed before the
        // new one is marked.
        if (selectedItem != null) {
            GroupMapLayer manager = selectedItem.type == GroupMapItem.ItemType.TYPE_MEMBER
                    ? memberClusterManager
                    : pinClusterManager;

            manager.setSelected(selectedItem, false);
            selectedItem.updateHighlighted();
            selectedItem = null;

            // Clean up Pin Halo
            clearPinHalo();
        }

        if (item != null) {
            GroupMapLayer manager = item.type == GroupMapItem.ItemType.TYPE_MEMBER
                    ? memberClusterManager
                    : pinClusterManager;

            // The new item is marked in its own layer, keeps its rotation with false passed as
            // state, the value the blink loop passes on a stop, and gets a halo; drawPinHalo
            // returns early without a pin, a position or a positive range.
            manager.setSelected(item, true);
            item.setRotation(item.getRotation(), false);

            selectedItem = item;

            // Draw Pin Halo
            drawPinHalo(selectedItem.getPin());
        }

        // Both layers re-cluster so the selection change is rendered.
        refreshPinClusters();
        refreshMemberClusters();
    }


    /**
     * Only records the route, creating no overlay; a duplicate id replaces the earlier entry.
     */
    private void addRoute(PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        routesById.put(route.getId(), route);
    }

    /**
     * Only records the drawing, creating no overlay; a duplicate id replaces the earlier entry.
     */
    private void addDrawing(DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        drawingsById.put(drawing.getDrawingId(), drawing);
    }

    /**
     * Entry point: the fields are set on the instance before it is shown, and onCreateView
     * dereferences user, group and post, so only pendingItem may be null.
     */
    public static void open(
            @NonNull UserItem user,
            @NonNull GroupLocation group,
            @NonNull Post post,
            @Nullable RealmObjectHolder pendingItem) {
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.user = user;
        fragment.group = group;

        fragment.post = post;
        fragment.pendingItem = pendingItem;

        FragmentNavigator.getInstance().showFragment(fragment, false, 2);
    }

    // Map data source

    private void addMember(UserLocation member) {
        // Records the member, marks this group active in the check-in manager and adds a map item
        // when a location is known; the caller refreshes the member layer.
        Tracker.start();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        membersById.put(member.getUserId(), member);

        userLocationStore.setActiveId(group.getId());

        GeoLocation location = member.getLocation();

        if (location != null) {
            addMemberItem(member, location.toPosition(), false);
        }
    }

    /**
     * Moves an existing member marker or creates one for the current user or a group subscriber,
     * ignoring other users, then re-clusters and pans, without zoom, when this member is the one
     * followed. Does nothing before the map is ready.
     */
    private void updateMemberPosition(UserLocation member, LatLng2 position) {
        Tracker.start();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        if (position == null) {
            throw new IllegalArgumentException("position == null");
        }
        if (mapController == null) {
            return;
        }

        long id = member.getUserId();

        GroupMapItem item = memberClusterItems.get(id);
        if (item != null) {
            item.setLatLng(position);
        } else if (user.getUserId() == id || groupManager.getSubscriberIds(group).contains(id)) {
            addMemberItem(member, position, false);
        } else {
            return;
        }

        refreshMemberClusters();

        UserLocation focusedMember = this.focusedMember;
        if (focusedMember != null && focusedMember.equals(member)) {
            moveToPosition(position, false);
        }
    }

    /**
     * Creates a member item with rotation -1 unless one exists for the id, in which case nothing
     * changes, not even a refresh; returns before the map is ready.
     */
    private void addMemberItem(UserLocation member, LatLng2 position, boolean refresh) {
        Tracker.start();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        if (position == null) {
            throw new IllegalArgumentException("position == null");
        }

        if (mapController == null) {
            return;
        }

        long id = member.getUserId();

        GroupMapItem item = memberClusterItems.get(id);
        if (item == null) {
            item = new GroupMapItem(member, position, -1f, false);

            memberClusterItems.put(id, item);
        } else {
            return;
        }
        if (refresh) {
            refreshMemberClusters();
        }
    }


    /**
     * Draws the selected pin's range as a ground overlay: a 500 by 500 px bitmap stretched to
     * twice the range in metres and centred on the pin. Speed-camera points get a wedge, check-in
     * and audio-guide points a full circle.
     */
    private void drawPinHalo(PointModel pin) {
        if (mapController == null
                || pin == null || pin.getLatLng() == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.dw_primary));

        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int radius = 0;
        if (pin instanceof SpeedCamPoint) {
            SpeedCamPoint speedCamPoint = (SpeedCamPoint) pin;
            radius = speedCamPoint.getRange();
            float[] degrees = SpeedCamPoint.parseDirectionAngles(speedCamPoint.getDirection());
            // Canvas arcs start at 3 o'clock and run clockwise, so 90 is subtracted to start from
            // north, wrapped into range: 30 gives 300 and 120 gives 30.
            float startAngle = degrees[0] - 90 < 0 ?
                    degrees[0] + 270 :
                    degrees[0] - 90;
            float sweepAngle = degrees[1];
            // 102 of 255 is 40 percent opacity; the circles below use 51, which is 20 percent.
            paint.setAlpha(102);
            canvas.translate(250f, 250f);

            canvas.drawArc(new RectF(-250, -250, 250, 250),
                    startAngle, sweepAngle, true, paint);
        } else if (pin instanceof CheckInPoint) {
            radius = ((CheckInPoint) pin).getRange();

            paint.setAlpha(51);
            canvas.drawCircle(250f, 250f, 250f, paint);
        } else if (pin instanceof AudioGuidePoint) {
            radius = ((AudioGuidePoint) pin).getRange();

            paint.setAlpha(51);
            canvas.drawCircle(250f, 250f, 250f, paint);
        }
        // Other pin types, and ranges of 0 or less, leave no halo and free the bitmap.
        if (radius <= 0) {
            bitmap.recycle();
            return;
        }

        clearPinHalo();

        MapProvider controller = mapController;

        GroundOverlayConfig config = new GroundOverlayConfig();
        config.anchor(0.5f, 0.5f);
        // Example: a range of 100 gives a 200 m square.
        config.position(pin.getLatLng(), radius * 2, radius * 2);

        config.image(BitmapDescriptorFactory2.fromBitmap(bitmap));
        pinHaloOverlay = controller.addGroundOverlay(config);
    }

    /**
     * Creates a pin item once per id; later calls with the same id change nothing, not even the
     * position. Returns before the map is ready.
     */
    private void addPinItem(PointModel pin, LatLng2 position, boolean refresh) {
        Tracker.start();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (position == null) {
            throw new IllegalArgumentException("position == null");
        }

        if (mapController == null) {
            return;
        }

        long id = pin.getId();

        GroupMapItem item = pinClusterItems.get(id);
        if (item == null) {
            item = new GroupMapItem(pin, position);
            pinClusterItems.put(id, item);
        } else {
            return;
        }
        if (refresh) {
            refreshPinClusters();
        }
    }

    /**
     * Forced: selects, zooms to the pin and opens its panel every time. Not forced: a first call
     * selects and pans only if off screen, returning without opening the panel, while a call on
     * the already selected pin opens it. Each path that opens the panel hides a visible media
     * panel and sets suppressPinFocus so it can come back. pin must not be null; pins without a
     * map item are ignored.
     */
    private void selectPin(PointModel pin, boolean force) {
        GroupMapItem item = pinClusterItems.get(pin.getId());
        if (item != null) {
            if (force) {
                // Force update selection.
                selectClusterItem(item);
                setFocusedMember(null);

                moveToPosition(item.getLatLng(), true);

                if (!mediaPanel.isPanelHidden()) {
                    suppressPinFocus = true;
                }
            } else {
                if (selectedItem != null && selectedItem.equals(item)) {
                    if (!mediaPanel.isPanelHidden()) {
                        suppressPinFocus = true;
                    }
                } else {
                    selectClusterItem(item);
                    setFocusedMember(null);

                    LatLng2 position = item.getLatLng();
                    if (isPositionOffscreen(position)) {
                        moveToPosition(position, false);
                    }
                    return;
                }
            }
            pinPanel.showPin(pin, membersById.values());

            mediaPanel.hidePanel();
        }
    }

    /**
     * Records the pin and adds its map item with refresh, so each pin restarts pin clustering and
     * interrupts the run started for the previous pin; before the layer exists the refresh returns
     * early.
     */
    private void addPin(PointModel pin) {
        Tracker.start();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        pinsById.put(pin.getId(), pin);
        LatLng2 location = pin.getLatLng();
        if (location != null) {
            addPinItem(pin, location, true);
        }
    }


    // Media data source
    private void refreshRoutesView(ArrayList<PullRouteModel> routes) {
        // Records each route, then hands the media panel the full data set again; a null list
        // throws.
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        if (routes == null) {
            throw new IllegalArgumentException("routes == null");
        }

        for (PullRouteModel route : routes) {
            addRoute(route);
        }

        mediaPanel.setData(
                user,
                pinsById.values(),
                drawingList,
                routesById.values(),
                mediaById.values(),
                membersById.values());

        event.record(TAG, "refreshRoutesView: routeSize(): " + routes.size());
    }


    /**
     * Records each drawing, then hands the media panel the full data set again; a null list
     * throws.
     */
    private void refreshDrawingsView(ArrayList<DrawingItem> drawings) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        if (drawings == null) {
            throw new IllegalArgumentException("drawings == null");
        }

        for (DrawingItem drawing : drawings) {
            addDrawing(drawing);
        }

        mediaPanel.setData(
                user,
                pinsById.values(),
                drawingList,
                routeList,
                mediaById.values(),
                membersById.values());

        event.record(TAG, "refreshDrawingsView: drawingSize(): " + drawings.size());
    }

    /**
     * Adds every pin, then runs one last pin clustering refresh and refreshes the media panel; a
     * null list throws.
     */
    private void refreshPinsView(ArrayList<PointModel> pins) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        if (pins == null) {
            throw new IllegalArgumentException("pins == null");
        }

        for (PointModel pin : pins) {
            addPin(pin);
        }

        // After a batch this restarts clustering on the complete item set, replacing the per-pin
        // runs started by addPin.
        refreshPinClusters();

        mediaPanel.setData(
                user,
                pinsById.values(),
                drawingList,
                routeList,
                mediaById.values(),
                membersById.values());

        event.record(TAG, "refreshPinsView: pinSize(): " + pins.size());
    }

    /**
     * True when the map is not ready or the projection gives no point. x must lie within the view
     * width; y is compared against the view's top offset on screen, so with a top of 200 and a
     * height of 1500 any y from -200 to 1700 counts as on screen.
     */
    private boolean isPositionOffscreen(LatLng2 latLng2) {
        int[] location = {0, 0};
        mapView.getLocationOnScreen(location);

        boolean offScreen = true;
        MapProvider mapController = this.mapController;
        if (mapController != null) {
            Point point = mapController.getProjection()
                    .toScreenLocation(latLng2);
            if (point != null
                    && point.x >= 0 && point.x <= mapView.getWidth()
                    && point.y + location[1] >= 0 && point.y - location[1] <= mapView.getHeight()) {
                offScreen = false;
            }
        }

        return offScreen;
    }


    /**
     * Returns the cached overlay for the drawing or creates one; null before the map is ready. The
     * size comes from the distances first to second and first to third, truncated to whole metres,
     * the centre from the box spanning second and third, and the bearing from averageAngle.
     */
    private MapOverlay createDrawingOverlay(final DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (mapController == null) {
            return null;
        }

        final long id = drawing.getDrawingId();
        MapOverlay overlay = drawingOverlays.get(id);
        if (overlay == null) {
            final LatLng2 first = drawing.getFirstPoint();
            LatLng2 second = drawing.getSecondPoint();
            LatLng2 third = drawing.getThirdPoint();

            float[] result = new float[1];

            Location.distanceBetween(
                    first.latitude,
                    first.longitude,
                    second.latitude,
                    second.longitude,
                    result);

            int xMeter = (int) result[0];

            Location.distanceBetween(
                    first.latitude,
                    first.longitude,
                    third.latitude,
                    third.longitude,
                    result);

            int yMeter = (int) result[0];

            final GroundOverlayConfig overlayOptions = new GroundOverlayConfig();
            overlayOptions.anchor(0.5f, 0.5f);
            LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
            builder.include(second);
            builder.include(third);

            overlayOptions.position(builder.build().getCenter(), yMeter, xMeter);
            overlayOptions.bearing(averageAngle(first, second, third));

            // The overlay is added at once; when the picture does not come from memory it starts
            // with a 1 by 1 transparent placeholder, and onLoaded later swaps in a new overlay
            // with the real bitmap.
            boolean loadingFromMemory = imageLoader.displayImage(
                    drawing.getPicture(),
                    new ImageView(requireContext()),
                    new ImageLoaderManager.LoadingListener<Picture, ImageView>() {

                        @Override
                        public void onCancelled(Picture key, ImageView parent, boolean fromMemory) {
                        }

                        @Override
                        public void onFailed(Picture key, ImageView parent, boolean fromMemory) {
                        }

                        @Override
                        public void onStarted(Picture key, ImageView parent, boolean fromMemory) {
                        }

                        @Override
                        public void onLoaded(Picture key, ImageView parent, Bitmap bitmap, boolean fromMemory) {
                            overlayOptions.image(BitmapDescriptorFactory2.fromBitmap(bitmap));

                            // Checking null in case of clear() was called.
                            MapOverlay overlay = drawingOverlays.get(id);
                            // Loads that finish after removeDrawingOverlay or destroyMapFunction
                            // find no entry and add nothing.
                            if (overlay != null) {
                                overlay.remove();
                                if (mapController != null) {
                                    drawingOverlays.put(id, mapController.addGroundOverlay(overlayOptions));
                                }
                            }
                        }
                    }, null);

            // On a memory hit the image has to come from onLoaded, which sets it on
            // overlayOptions.
            if (!loadingFromMemory) {
                overlayOptions.image(BitmapDescriptorFactory2.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            }

            overlay = mapController.addGroundOverlay(overlayOptions);
            drawingOverlays.put(id, overlay);
        }
        return overlay;
    }

    /**
     * Returns the cached polyline or adds a geodesic line of width 9 through the route's points in
     * its colour; null before the map is ready.
     */
    private MapPolyline createRouteOverlay(PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        if (mapController == null) {
            return null;
        }

        long id = route.getId();
        MapPolyline polyline = routeOverlays.get(id);
        if (polyline == null) {
            PolylineOptions2 options = new PolylineOptions2();
            options.width(9f);
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot
            // parse.
            options.color(Color.parseColor(route.getColor()));
            options.geodesic(true);

            for (LatLng2 point : route.getPolyline()) {
                options.add(point);
            }
            polyline = mapController.addPolyline(options);
            routeOverlays.put(id, polyline);
        }
        return polyline;
    }

    /**
     * Any focus other than the current user, including none, switches location tracking off.
     */
    private void setFocusedMember(UserLocation member) {
        Tracker.start();
        this.focusedMember = member;

        if ((member == null || member.getUserId() != user.getUserId()) && isLocationTracking()) {
            setLocationTracking(false);
        }
    }


    /**
     * Drops the map references and overlays when the view is destroyed.
     */
    private void destroyMapFunction() {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        mapController = null;

        pinClusterManager = null;
        // Only map-bound objects are dropped; the data maps stay, so the next initMapFunction can
        // rebuild markers and overlays from them.
        memberClusterItems.clear();
        memberClusterItemsCache.clear();
        pinClusterItems.clear();
        drawingOverlays.clear();
        routeOverlays.clear();

        event.record(TAG, "destroyMapFunction");
    }

    /**
     * Applies a member list from the server: EXPECTANT members are skipped, known members refresh,
     * and a new entry is added only for the current user, who also becomes the pin panel's user
     * member. Ends with one member cluster refresh.
     */
    private void refreshMembersView(ArrayList<UserLocation> members) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        if (members == null) {
            throw new IllegalArgumentException("members == null");
        }

        // Copy of the known members to tell existing ones apart
        HashMap<Long, UserLocation> membersToRemove = new HashMap<>(membersById);

        // My (the user) id
        long myId = user.getUserId();

        for (UserLocation member : members) {
            if (member.getRole() == MemberRole2.EXPECTANT) {
                continue;
            }

            long id = member.getUserId();

            // Removing from the copy tells a known member, returned here, from a new one, which
            // gives null.
            UserLocation existing = membersToRemove.remove(id);

            if (existing == null) {
                if (myId == id) {
                    addMember(member);
                    pinPanel.setUserMember(member);
                }
            } else {
                existing.refresh();
            }
        }

        refreshMemberClusters();

        event.record(TAG, "refreshMembersView: memberSize(): " + members.size());
    }

    /**
     * Uses the last GPS fix, then the own member's stored location, else returns null. A found
     * position also moves the own marker through updateMemberPosition.
     */
    private LatLng2 getMyPosition() {
        Tracker.start();
        UserLocation member = membersById.get(user.getUserId());

        LatLng2 position;

        Location last = gpsManager.getLastLocation();
        if (last != null) {
            position = new LatLng2(last.getLatitude(), last.getLongitude());
        } else {
            position = null;
        }

        if (position == null && member != null) {
            GeoLocation location = member.getLocation();
            if (location != null) {
                position = location.toPosition();
            }
        }

        if (member != null && position != null) {
            updateMemberPosition(member, position);
        }

        return position;
    }

    /**
     * Sets or clears bit 2, shows or hides the map's location layer and swaps the button icon.
     * Example: flags 1 become 3 when enabled and 1 again when disabled.
     */
    private void setLocationTracking(boolean enabled) {
        Tracker.start();
        mapFlags = enabled ? mapFlags | 2 :
                mapFlags & (~2);

        MapProvider mapController = this.mapController;
        if (mapController != null) {
            mapController.setMyLocationEnabled(enabled);
        }

        positionIcon.setImageResource(isLocationTracking() ? R.drawable.icon_img_north_niddie : R.drawable.icon_img_my_position);
    }

    private boolean isLocationTracking() {
        return (mapFlags & 2) == 2;
    }

    /**
     * Switches between the normal and the satellite map type.
     */
    private void toggleMapType() {
        int iconRes;
        // The icon tag is the state: the satellite icon means the normal map, so a press switches
        // to type 2 and shows the street-view icon; any other tag leaves everything unchanged.
        if (mapSwitchIcon.getTag().equals((R.drawable.icon_img_satellite))) {
            iconRes = R.drawable.icon_img_street_view;
            mapType = 2;
        } else if (mapSwitchIcon.getTag().equals(R.drawable.icon_img_street_view)) {
            iconRes = R.drawable.icon_img_satellite;
            mapType = 1;
        } else {
            return;
        }
        mapSwitchIcon.setImageResource(iconRes);
        mapSwitchIcon.setTag(iconRes);

        if (mapController != null) {
            mapController.setMapType(mapType);
        }
    }


    /**
     * Update only changed cluster items
     */
    private void refreshMemberClusters() {
        Tracker.start();
        // Stops the previous worker; an interrupted run returns before touching the cache or
        // posting results.
        memberThread.interrupt();

        final GroupMapLayer memberClusterManager = this.memberClusterManager;

        if (mapController == null || memberClusterManager == null) {
            return;
        }

        // The worker compares current items with the cache: ids in both are updated, new ids added
        // and ids only in the cache removed. Example: cache {1, 2} and items {2, 3} give update 2,
        // add 3, remove 1.
        memberThread = new Thread(
                new Runnable() {
                    @SuppressLint("UseSparseArrays")
                    @Override
                    public void run() {
                        Tracker.Event event = Tracker.newEvent();

                        Thread thread = Thread.currentThread();
                        final ArrayList<GroupMapItem> updateItems = new ArrayList<>();
                        final ArrayList<GroupMapItem> addItems = new ArrayList<>();

                        HashMap<Long, GroupMapItem> cacheItems = new HashMap<>(memberClusterItemsCache);
                        HashMap<Long, GroupMapItem> items = new HashMap<>(memberClusterItems);
                        HashMap<Long, GroupMapItem> newCache = new HashMap<>();

                        for (Map.Entry<Long, GroupMapItem> entry : items.entrySet()) {
                            if (thread.isInterrupted()) {
                                event.record(TAG, "memberCluster stop");
                                return;
                            }

                            long id = entry.getKey();
                            GroupMapItem item = entry.getValue();

                            if (cacheItems.remove(id) != null) {
                                updateItems.add(item);
                            } else {
                                addItems.add(item);
                            }
                            newCache.put(id, item);
                        }

                        final ArrayList<GroupMapItem> removeItems = new ArrayList<>(cacheItems.values());

                        if (thread.isInterrupted()) {
                            event.record(TAG, "memberCluster stop");
                            return;
                        }

                        // The cache is replaced before the layer changes are posted, so the next
                        // refresh diffs against this result.
                        memberClusterItemsCache = newCache;

                        // Layer changes run on the main thread in remove, update, add order,
                        // followed by a re-cluster.
                        blinkHandler.post(new Runnable() {
                                              @Override
                                              public void run() {
                                                  Tracker.Event readyTracker = Tracker.newEvent();

                                                  memberClusterManager.removeItems(removeItems);
                                                  memberClusterManager.updateItems(updateItems);
                                                  memberClusterManager.addItems(addItems);
                                                  memberClusterManager.cluster();

                                                  readyTracker.record(TAG,
                                                          "memberCluster: removeItems: " + removeItems.size() +
                                                                  ", updateItems: " + updateItems.size() +
                                                                  ", addItems: " + addItems.size() +
                                                                  ", position: " + (updateItems.size() > 0 ? updateItems.get(0).getLatLng() : null));
                                              }
                                          }
                        );

                        event.record(TAG, "memberCluster process: " + addItems.size());
                    }
                });
        memberThread.start();
    }


    /**
     * This method will refresh cluster for point model (map object)
     */
    private void refreshPinClusters() {
        Tracker.start();
        // Interrupts the previous filtering run so that only the latest snapshot is applied.
        pinsThread.interrupt();

        final GroupMapLayer pinClusterManager = this.pinClusterManager;

        if (mapController == null || pinClusterManager == null) {
            return;
        }
        // A copy, because the worker removes filtered-out pins from it.
        ArrayList<GroupMapItem> pins = new ArrayList<>(pinClusterItems.values());

        final GroupMapItem selectedItem = this.selectedItem;

        // Below this zoom the map counts as zoomed out; PinsClusterDoneRunnable clusters only
        // then, and only with more than 50 pins.
        boolean zoomedOut = this.mapController.getCameraPosition().zoom < 18.640644;

        // Bounds and selection are read here on the calling thread and handed to the worker.
        LatLngBounds2 bounds = mapController.getProjection().getVisibleRegion().latLngBounds;

        pinsThread = new Thread(
                new PinsClusterRunnable(this, pins, selectedItem, bounds, pinClusterManager, zoomedOut));
        pinsThread.start();
    }


    /**
     * Calls the base finish directly, skipping the back handling of the override.
     */
    private void exitScreen() {
        super.finish();
    }

    /**
     * Shows at most one loading dialog; hideLoading dismisses it, and onDestroy calls hideLoading.
     */
    private void showLoading() {
        Tracker.start();
        if (loadingView == null) {
            LoadingDialog dialog = new LoadingDialog(requireContext());
            dialog.setStyle(LoadingDialog.DialogStyle.TEXT);
            dialog.show();
            loadingView = dialog;
        }
    }

    private void hideLoading() {
        Tracker.start();
        final LoadingDialog dialog = loadingView;
        if (dialog != null) {
            dialog.dismiss();
            loadingView = null;
        }
    }


    /**
     * Pulls the member list again on every resume and starts the blink loop, whose first tick
     * comes after 2.5 s.
     */
    @Override
    public void onResume() {
        super.onResume();
        GroupApi.pullGroupUsers(group, groupDataListener);

        mapView.onResume();
        pinPanel.onResume();
        blinkHandler.sendEmptyMessageDelayed(1, 2500);
    }

    @Override
    public void onPause() {
        // Stops the blink loop while paused.
        blinkHandler.removeMessages(1);
        mapView.onPause();
        pinPanel.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops location events before the views go away, then saves the open pin and the camera
        // for the next view.
        groupManager.removeListener(locationUpdateListener);

        if (!pinPanel.isHidden()) {
            pendingPin = pinPanel.getCurrentPin();
        }

        MapProvider controller = mapController;
        if (controller != null) {
            savedCameraPosition = controller.getCameraPosition();
            destroyMapFunction();
        }

        pinPanel.removePanelSlideListener(mediaSheetCallback);
        mediaPanel.removePanelSlideListener(pinSheetCallback);
        // Clears the active group set by addMember.
        userLocationStore.setActiveId(null);
        mapView.onDestroy();
        pinPanel.onDestroy();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        hideLoading();
        super.onDestroy();
    }

    /**
     * Back handling: an open search view, or a pin panel that handles back, consumes the press;
     * otherwise a loading dialog shows and the screen exits 100 ms later.
     */
    @Override
    public void finish() {
        if (searchView.dismissIfShown()) {
            return;
        }
        if (pinPanel.onBackPressed()) {
            return;
        }
        showLoading();

        runDelayed(new Runnable() {
            @Override
            public void run() {
                exitScreen();
            }
        }, 100);
    }


    /**
     * Mode 0 resets the action bar; mode 1 shows the pin-place title with a back arrow that goes
     * through finish, which dismisses the search view first.
     */
    private void setActionBarMode(int mode) {

        FNActionBar actionBar = getActionBar();
        if (mode == 0) {
            actionBar.reset();
        } else if (mode == 1) {
            actionBar.setCoverMode(false);
            actionBar.setAllowIndicatorShown(false);
            actionBar.setTitleDefaultColor(getString(R.string.title_pin_place), Gravity.CENTER, null);
            actionBar.hideEndImages();
            actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.start();

                    finish();
                }
            });
            actionBar.show();
        }
    }

    /**
     * With isCallback true the route is always shown and framed; with false it is toggled. A newly
     * drawn route also clears the selection and the followed member and is framed with a fifth of
     * the smaller view side as padding; a route without points is drawn but not framed.
     */
    private void showRoute(PullRouteModel route, boolean isCallback) {
        MapPolyline poly = routeOverlays.get(route.getId());
        if (poly == null) {
            poly = createRouteOverlay(route);
            if (poly == null) {
                return;
            }

            selectClusterItem(null);
            setFocusedMember(null);
            if (mapController == null || poly.getPoints().size() <= 0) {
                return;
            }
            LatLngBounds2.Builder builder = new LatLngBounds2.Builder();

            for (LatLng2 latLng2 : poly.getPoints()) {
                builder.include(latLng2);
            }

            LatLngBounds2 bounds = builder.build();
            int width = mapView.getWidth();
            int height = mapView.getHeight();
            if (width > height) {
                width = height;
            }

            width /= 5;
            mapController.moveCamera(CameraUpdateFactory2.latLngBounds(bounds, width));
        } else {


            if (isCallback) {
                selectClusterItem(null);
                setFocusedMember(null);
                if (mapController == null || poly.getPoints().size() <= 0) {
                    return;
                }
                LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
                for (LatLng2 latLng2 : poly.getPoints()) {
                    builder.include(latLng2);
                }

                LatLngBounds2 bounds = builder.build();
                int width = mapView.getWidth();
                int height = mapView.getHeight();
                if (width > height) {
                    width = height;
                }

                width /= 5;
                mapController.moveCamera(CameraUpdateFactory2.latLngBounds(bounds, width));
            } else {
                removeRouteOverlay(route);
            }


        }


    }

    /**
     * Same toggle as showRoute for drawings, framing the four parallelogram corners with no
     * padding.
     */
    private void showDrawing(DrawingItem drawing, boolean isCallback) {
        LatLng2 first;
        LatLng2 second;
        LatLng2 third;
        LatLng2 forth;
        LatLngBounds2.Builder builder;
        MapOverlay mapOverlay = drawingOverlays.get(drawing.getDrawingId());
        if (mapOverlay == null) {
            mapOverlay = createDrawingOverlay(drawing);
            if (mapOverlay == null) {
                return;
            }

            selectClusterItem(null);
            setFocusedMember(null);
            if (mapController == null) {
                return;
            }
            first = drawing.getFirstPoint();
            second = drawing.getSecondPoint();
            third = drawing.getThirdPoint();

            // Fourth corner as in initMapFunction: second + third - first.
            forth = new LatLng2(second.latitude + (third.latitude - first.latitude), third.longitude - (first.longitude - second.longitude));
            builder = new LatLngBounds2.Builder();
            builder.include(first);
            builder.include(third);
            builder.include(second);
            builder.include(forth);

            LatLngBounds2 range = builder.build();
            mapController.moveCamera(CameraUpdateFactory2.latLngBounds(range, 0));
        } else {
            if (isCallback) {
                selectClusterItem(null);
                setFocusedMember(null);
                if (mapController == null) {
                    return;
                }
                first = drawing.getFirstPoint();
                second = drawing.getSecondPoint();
                third = drawing.getThirdPoint();

                forth = new LatLng2(second.latitude + (third.latitude - first.latitude), third.longitude - (first.longitude - second.longitude));
                builder = new LatLngBounds2.Builder();
                builder.include(first);
                builder.include(third);
                builder.include(second);
                builder.include(forth);

                LatLngBounds2 range = builder.build();
                mapController.moveCamera(CameraUpdateFactory2.latLngBounds(range, 0));
            } else {
                removeDrawingOverlay(drawing);
            }

        }
    }

    /**
     * Removes the polyline from the map and from routeOverlays; without a map nothing is removed.
     */
    private void removeRouteOverlay(PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        if (mapController == null) {
            return;
        }

        MapPolyline poly = routeOverlays.remove(route.getId());
        if (poly != null) {
            poly.remove();
        }
    }

    /**
     * Removes the overlay from the map and from drawingOverlays; without a map nothing is removed.
     */
    private void removeDrawingOverlay(DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (mapController == null) {
            return;
        }

        MapOverlay overlay = drawingOverlays.remove(drawing.getDrawingId());
        if (overlay != null) {
            overlay.remove();
        }
    }

    /**
     * Removes the halo from the map and forgets it; with no halo it does nothing.
     */
    private void clearPinHalo() {
        MapOverlay pinHaloOverlay = this.pinHaloOverlay;
        if (pinHaloOverlay != null) {
            pinHaloOverlay.remove();
            this.pinHaloOverlay = null;
        }

    }

}
