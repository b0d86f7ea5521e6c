package com.alrivel.doweing.fragment.group;

import android.Manifest;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.notification.NotificationHelper;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.tracking.SpeechManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.bulletin.BulletinPopup;
import com.alrivel.doweing.bulletin2.BulletinPullerBar;
import com.alrivel.doweing.detector.form.row.VoiceRow;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import java.util.ArrayList;
import java.util.HashMap;
import android.location.Location;
import com.alrivel.doweing.fragment.group.view.CheckInCardDialog;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.query.FlagFilter;
import com.alrivel.doweing.util.Tracker;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.preview.PreviewFragment;
import com.alrivel.doweing.model2.PointManager;
import com.alrivel.doweing.data.callback.LinkAttachmentConsumer;
import com.alrivel.doweing.data.callback.LinkNotifier;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;
import java.util.Map;
import com.zenlavik.fnmapkit.MapProvider.CancelableCallback;
import com.alrivel.doweing.model2.PostService;
import com.alrivel.doweing.data.callback.AttachmentEventNotifier;
import com.alrivel.doweing.data.callback.AttachmentFilterConsumer;
import android.graphics.Color;
import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.alrivel.doweing.fragment.group.adapter.DatedNote;
import com.alrivel.doweing.fragment.group.adapter.MapObject;
import com.alrivel.doweing.model2.DrawingSync;
import com.alrivel.doweing.model2.RouteService;
import com.alrivel.doweing.data.callback.EventDispatcher;
import com.alrivel.doweing.data.callback.NodeLinkConsumer;
import com.alrivel.doweing.choose.CreatePostFragment;
import com.zenlavik.fnmapkit.cluster.Cluster;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.data.callback.ModelAttachmentListConsumer;
import com.alrivel.doweing.data.callback.ModelBatchConsumer;
import com.alrivel.doweing.data.callback.ModelEntryListConsumer;
import com.alrivel.doweing.data.callback.ModelListCallback;
import com.alrivel.doweing.data.callback.ModelListConsumer;
import com.alrivel.doweing.data.callback.PairListConsumer;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.callback.TrackListener;
import com.alrivel.doweing.util.Logger;
import android.view.ViewGroup;
import android.widget.Toast;
import com.alrivel.doweing.fragment.group.view.GroupMapOverlayView;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.enums.EventType;
import com.alrivel.doweing.enums.PostTarget;
import com.alrivel.doweing.callback.RouteListener;
import com.alrivel.doweing.callback.SizeListener;
import com.alrivel.doweing.callback.TrackIdListener;
import com.alrivel.doweing.model.TrackRecord;
import com.alrivel.doweing.widget.ToastHelper;
import java.util.LinkedHashMap;
import java.util.Set;
import android.annotation.SuppressLint;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.audio.AudioPlayerListener;
import com.alrivel.doweing.fragment.group.sector.SectorListener;
import com.alrivel.doweing.fragment.group.view.AudioGuideView;
import com.alrivel.doweing.model2.AudioItem;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.widget.dialog.SlidingDialog;
import java.io.File;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import androidx.drawerlayout.widget.DrawerLayout;
import com.alrivel.doweing.callback.SwitchListener;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.widget.FNActionBar;
import java.util.Collections;
import java.util.Comparator;
import android.graphics.Point;
import com.zenlavik.fnmapkit.MapProjection;
import com.alrivel.doweing.data.callback.EventConsumer;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.zenlavik.fnmapkit.CameraUpdateBuilder;
import com.zenlavik.fnmapkit.MapUiSettings;
import com.zenlavik.fnmapkit.GeoUtils;
import com.alrivel.doweing.fragment.group.map.GroupMapRenderer;
import com.alrivel.doweing.fragment.group.view.SpeedCamDialog;
import com.alrivel.doweing.model2.ContentWrapper;
import com.alrivel.doweing.query.ItemFilter;
import com.alrivel.doweing.query.RecordFilter;
import com.alrivel.doweing.query.SearchFilter;
import com.alrivel.doweing.query.TimeRangeFilter;
import java.util.List;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import com.alrivel.doweing.model2.CheckInComment;
import com.alrivel.doweing.model2.CheckInPoint;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.data.callback.ModelEventConsumer;
import com.alrivel.doweing.notification.NotificationAction;
import java.util.Collection;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import com.alrivel.doweing.model2.VideoItem;
import com.alrivel.doweing.data.callback.ModelItemConsumer;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.detector.CreatePinFragment;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.GroundOverlayConfig;
import com.zenlavik.fnmapkit.model.PolylineOptions2;
import com.alrivel.doweing.model2.AudioGuidePoint;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.data.callback.FileProgressListener;
import com.alrivel.doweing.enums.SendStatus;
import android.app.Activity;
import com.alrivel.doweing.data.callback.AttachmentNotifier;
import com.alrivel.doweing.enums.MemberRole2;
import android.content.Context;
import android.content.pm.ActivityInfo;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.alrivel.doweing.model2.UserRemote;

/**
 * Map screen for a group that holds its map views, panels and overlays together with the group
 * data those layers draw from. All state below is per-fragment and starts empty on each new
 * instance.
 */
public class GroupMapFragment extends BaseFragment {

    /**
     * The simple class name is used so the tag stays short and changes if the class is renamed.
     */
    static final String TAG = GroupMapFragment.class.getSimpleName();
    private ImageView mapSwitchIcon;
    MapProvider map;
    private ImageView audioGuideButton;
    private MapProvider map2;
    private ImageView mapSwitchButton;
    private ImageView compassButton;
    private ImageView showAllMemberIcon;
    private ImageView moreButton;
    private ImageView searchLocationButton;
    private ImageView trackingIndicator;
    private CameraState cameraState;
    private ImageView showAllMemberButton;
    GroupMapItem selectedMapItem;
    private ImageView addPinButton;
    GroupMapItem focusedMapItem;
    private FNUnreadImageView unreadImageView;
    private PullRouteModel selectedRoute;
    private DrawingToolBarPopup drawingToolBarPopup;
    private GroupMapLayer pinLayer;
    private Vibrator vibrator;
    private View bottomBar;
    private View attachedView;
    private View overlayViewR;
    private View overlayViewS;
    DrawerView drawerView;
    PieProgressDialog loadingDialog;
    private MapOverlay currentOverlay;
    private CreateRouteView createRouteView;
    private Bundle bundleState;
    private CreateTrackingView createTrackingView;
    private boolean pausedFlag;
    private boolean isForeground;
    private BulletinPopup bottomListPanel;
    private BulletinPullerBar bulletinBoardView;
    private PieProgressDialog progressView;
    boolean isTracking;
    boolean chatPanelOpened;
    private PinItemView primaryItemView;
    private PinItemView secondaryItemView;
    private String currentGroupId;
    private PinItemView tertiaryItemView;
    private GroupLocationSearchView locationSearchView;
    private CheckInListDialog groupListPopup;
    UserItem currentUser;
    GroupLocation currentGroup;
    private ResponsiveScaler dialogHost;
    private RelativeLayout bottomContainer;
    private FNMapView mapView;
    private UserLocation currentMember;
    private FNMapView speedCamMapView;
    private PointModel memberItemB;
    GroupPinSlidingUpPanel pinPanel;
    private Post currentPost;
    GroupMediaSlidingUpPanel mediaPanel;
    private Post pendingPost;
    GroupClusterSlidingUpPanel clusterPanel;
    GroupBottomChatPanel chatPanel;
    GroupPostSlidingUpPanel postPanel;
    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;
    private CachedFile groupRepository;
    private ImageView positionButton;

    /**
     * Each manager is fetched once, when the fragment is constructed, and kept for its lifetime.
     * Any reassignment of a shared instance after that point is not seen through these fields.
     */
    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager checkInManager = CheckInManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager imageLoaderManager = ImageLoaderManager.getInstance();
    private GuideManager guideManager = GuideManager.getInstance();
    private SpeedCamManager camManager = SpeedCamManager.getInstance();
    private NotificationHelper notificationManager = NotificationHelper.getInstance();
    private SpeechManager speechManager = SpeechManager.getInstance();
    AudioPlayer audioPlayer = AudioPlayer.getInstance();

    /**
     * Model maps are keyed by Long ids, so an entry with the same id replaces the earlier one
     * instead of being added twice.
     */
    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinsById = new HashMap<>();
    HashMap<Long, Message2> chatMap = new HashMap<>();
    private HashMap<Long, Message2> bulletinsById = new HashMap<>();
    HashMap<Long, DrawingItem> drawingMap = new HashMap<>();
    HashMap<Long, PullRouteModel> routeMap = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();
    private ArrayList<PullRouteModel> routeList = new ArrayList<>();
    private ArrayList<DrawingItem> drawingList = new ArrayList<>();
    private ArrayList<CachedFile> clusterList = new ArrayList<>();
    private ArrayList<GroupLocation> channelList = new ArrayList<>();

    /**
     * Pins are kept here apart from pinsById, so a pin in this map is not reachable through
     * pinsById unless it is also put there.
     */
    HashMap<Long, PointModel> pendingPins = new HashMap<>();

    /**
     * Marker maps hold the map items drawn for each model id, kept apart from the model maps
     * above. Clearing one kind of map does not clear the other.
     */
    HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    private HashMap<Long, GroupMapItem> clusterMarkers = new HashMap<>();
    HashMap<Long, GroupMapItem> pinMarkers = new HashMap<>();
    private HashMap<Long, MapOverlay> drawingOverlaysById = new HashMap<>();

    /**
     * One id can map to several polylines here, unlike the single-overlay map above, so removing
     * an id has to drop every line stored under it.
     */
    private MultiValueMap<Long, MapPolyline> polylinesById = new MultiValueMap<>();

    /**
     * Both threads start as unstarted placeholders rather than null, so code can call isAlive or
     * interrupt on them before any real work has been assigned.
     */
    private Thread clusterThread = new Thread();
    private Thread loadThread = new Thread();
    private ArrayList<PinSector> pinItems = new ArrayList<>();
    private ArrayList<PinSector> audioGuides = new ArrayList<>();

    /**
     * Starts true, so the camera is set to fit content by default until something turns it off.
     */
    private boolean autoFit = true;
    int cameraLockFlags = CAMERA_LOCK_SHOWING_CLUSTER;
    private boolean blinkVisible = false;
    private boolean enabledFlag = true;
    private boolean dataRequested = false;
    private boolean destroyedFlag = false;
    private boolean filterVisible = false;

    /**
     * Null here means no id has been chosen yet. Being boxed Longs, comparing them with == tests
     * identity, not value.
     */
    private Group selectedUser = null;

    /**
     * A counter that starts at zero for each fragment instance.
     */
    private int expectantCount = 0;
    private GroupMemberPopup memberPopup;
    private GroupPanel groupPanel;
    private PinItemView checkInCardDialog;
    private PinItemView pinItemView;
    private CheckInListDialog checkInListDialog;

 //current Group
    private PinTracker pinTracker;

        // Last known member locations
    private HashMap<Long, GeoLocation> memberLocations = new HashMap<>();

    private com.alrivel.doweing.events.filter.EventDispatcher changeListener = new com.alrivel.doweing.events.filter.EventDispatcher() {


        @Override
        protected Long[] getAllowedIds() {
            // Restricts delivered events to the current group; currentGroup must be set before
            // this listener is registered.
            return new Long[] { currentGroup.getId() };
        }

        @Override
        protected Long[] getAllowedTargets() {
            // Returns null for targets; ids alone decide which events arrive.
            return null;
        }

        @Override
        public void onReset() {

            GroupApi.pullGroupUsers(currentGroup, pinLoadListener);
            FlagFilter.Builder builder = new FlagFilter.Builder();

            // The media pull leaves out deleted items, while the member pull below includes them,
            // so removed members can still be resolved.
            builder.setAnnouncement(false);
            FlagFilter filter = builder.build();
            GroupApi.pullGroupMessages(currentGroup, filter, mediaLoadListener);
            FlagFilter.Builder builder2 = new FlagFilter.Builder();
            builder2.setAnnouncement(true);
            FlagFilter filter2 = builder2.build();
            GroupApi.pullGroupMessages(currentGroup, filter2, memberLoadListener);
            // These four pulls pass no filter.
            GroupApi.pullGroupPoints(currentGroup, null, channelPinsListener);
            GroupApi.pullGroupDrawings(currentGroup, null, channelMembersListener);
            GroupApi.pullGroupRoutes(currentGroup, null, channelMediaListener);
            GroupApi.pullGroupPosts(currentGroup, null, channelChatsListener);

        }

        @Override
        public void dispatchEvent(long channelId, long userId) {
            // Tracker.start() runs before the isAdded() check in every handler, so events that
            // arrive while detached are also counted.
            Tracker.start();
            // Events can arrive after the fragment is detached; every handler returns here before
            // touching views.
            if (!isAdded())
                return;

            // Refresh the member popup only while it is open; the drawer is always refreshed.
            if (memberPopup.isShowing()) {
                memberPopup.updateMembers(currentGroup, memberMap.values());
            }
            groupPanel.updateMembers(memberMap.values());

            UserLocation model = memberMap.get(userId);
            if (model != null) {
                GeoLocation place = model.getLocation();
                if (place != null) {
                    addMemberMarker(model, place, true);
                }
            } else {
                if (memberMap.size() > 0) GroupApi.pullGroupUsers(currentGroup, pinLoadListener);
            }
            applyViewState();
        }

        @Override
        public void handleEvent(long channelId, long[] users) {

            Tracker.start();
            if (!isAdded())
                return;

            Tracker.Event event = Tracker.newEvent();

            if (memberPopup.isShowing()) {
                memberPopup.updateMembers(currentGroup, memberMap.values());
            }

            groupPanel.updateMembers(memberMap.values());

            boolean bad = false;
            for (long id: users) {
                UserLocation model = memberMap.get(id);
                if (model != null) {
                    GeoLocation place = model.getLocation();
                    if (place != null) {
                        // Markers are added with false here and clusters are rebuilt once after
                        // the loop, unlike the single-user path that passes true.
                        addMemberMarker(model, place, false);
                    }
                } else {
                    // Any unknown id sets the flag, so at most one re-pull is made however many
                    // ids are unknown.
                    bad = true;
                }
            }

            updateMemberClusters();

            if (bad && memberMap.size() > 0) {
                GroupApi.pullGroupUsers(currentGroup, pinLoadListener);
            }

            applyViewState();
            // Logs the elapsed time of this batch together with the number of online users.
            event.record(TAG, "onUsersOnlineInit: userSize: " + users.length);
        }

        @Override
        public void handleEvent(long channelId, PointModel point) {
            Tracker.start();
            if (!isAdded())
                return;

            Tracker.start();
            // Every add, change and remove handler rebuilds the media panel and the chat panel
            // from the maps and then sets the new-message indicator, so these maps must be updated
            // first.
            putPin(point, true, true, true);

            mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void dispatchEvent(long channelId, PointModel point) {
            Tracker.start();
            if (!isAdded())
                return;

            removePin(point,true);

            mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);

        }

        @Override
        public void dispatchEvent(long channelId, Message2 comment) {
            Tracker.start();
            if (!isAdded())
                return;

            // Only announcements are handled on removal; removing an ordinary chat leaves chatMap
            // and the chat panel unchanged.
            if (comment.isAnnouncement()) {
                bulletinsById.remove(comment.getMessageId());
                updateTitleFromLatestPost();
                // When the last announcement goes, the board, the bottom layout and the list popup
                // are all hidden together.
                if (bulletinsById.size() == 0) {
                    bulletinBoardView.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                    bottomListPanel.dismiss();
                }
            }

        }

        @Override
        public void dispatchEvent(long channelId, Post post) {
            Tracker.start();
            if (!isAdded())
                return;

            removePost(post);

            mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void dispatchEvent(long channelId, DrawingItem drawingItem) {
            Tracker.start();
            if (!isAdded())
                return;

            removeDrawing(drawingItem);

            mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void dispatchEvent(long channelId, PullRouteModel route) {
            Tracker.start();
            if (!isAdded())
                return;

            removeRoute(route);

            mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void handleEvent(long channelId, Post post) {
            Tracker.start();
            if (!isAdded())
                return;

            addPost(post);
            mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void handleEvent(long channelId, PullRouteModel route) {
            Tracker.start();
            if (!isAdded())
                return;

            addRoute(route, false, true);

            mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void handleEvent(long channelId, DrawingItem drawingItem) {
            Tracker.start();
            if (!isAdded())
                return;

            cacheDrawing(drawingItem,false, true);

            mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void dispatchAsync(long channelId, Post post) {
            Tracker.start();
            if (!isAdded())
                return;

            updatePostCache(post);
            mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);

            if (!postPanel.isHidden()) {
                postPanel.updateHeader(post, memberMap.values());
                postPanel.setPostContent(post, memberMap.values());
            }
        }

        @Override
        public void dispatchAsync(long channelId, PullRouteModel route) {
            Tracker.start();
            if (!isAdded())
                return;

            // re-add the route, keeping its selection state
            boolean selected = route.isDisplay();
            removeRoute(route);
            addRoute(route, selected, true);

            mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void dispatchAsync(long channelId, DrawingItem drawingItem) {
            Tracker.start();
            if (!isAdded())
                return;

            // re-add the drawing, keeping its selection state
            boolean selected = drawingItem.isDisplay();
            removeDrawing(drawingItem);
            cacheDrawing(drawingItem, selected, true);

            mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void handleEvent(long channelId, Message2 channelChat) {
            Tracker.start();
            if (!isAdded())
                return;

            if (channelChat.isAnnouncement()) {
                // the board pops up only while none of the 0x1e lock flags is set
                boolean first = (cameraLockFlags & 0x1e) == 0;
                // Insert before updateTitleFromLatestPost() so the new announcement is among the
                // candidates for the title.
                bulletinsById.put(channelChat.getMessageId(), channelChat);

                updateTitleFromLatestPost();
                if (first) {
                    bulletinBoardView.setMinimize(false);
                    bulletinBoardView.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);
                }
            } else if (channelChat.getUserId().longValue() != currentUser.getUserId()) {
                EventType type = channelChat.getType();
                // The flag is true only for text and sent media types; every other chat type is
                // still stored but with false.
                putChat(channelChat, type == EventType.TEXT
                        || type == EventType.PICTURE_SEND
                        || type == EventType.AUDIO_SEND
                        || type == EventType.VIDEO_SEND);

                chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                chatPanel.setNewMsgIndicator(true);
            }
        }

        @Override
        public void dispatchAsync(long channelId, PointModel point) {
            Tracker.start();
            if (!isAdded())
                return;

            Tracker.start();
            // The pin keeps its marker state: a marker is added only if it already had one.
            putPin(point, pinMarkers.containsKey(point.getId()), true, true);
            refreshPinMarker(point);
            pinTracker.removePin(point);
            pinTracker.addPin(point);

            mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);

            // The open pin panel is refreshed in place instead of being reopened.
            if (!pinPanel.isHidden()) {
                pinPanel.bindPinDetails(point, memberMap.values());
                pinPanel.refreshLists(point, memberMap.values());
            }
        }

        @Override
        public void dispatchEvent(long channelId, CommentItem comment) {
            Tracker.start();
            if (!isAdded())
                return;

            // Comments on points and on posts update their target's views; a comment whose target
            // is not in the maps changes nothing.
            if (comment.getType() == PostTarget.POINT) {

                PointModel point = pinsById.get(comment.getTargetId());

                // The return below ends handling once a point has been found; when the point is
                // unknown, control falls through to the post check.
                if (point != null) {
                    point.refresh();
                    Tracker.start();
                    mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
                    chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                    chatPanel.setNewMsgIndicator(true);

                    if (!pinPanel.isHidden()) {
                        pinPanel.bindPinDetails(point, memberMap.values());
                        pinPanel.updateCheckInState(point);
                        pinPanel.refreshLists(point, memberMap.values());
                    }

                    // Check-in pins also refresh the cards dialog while the post panel is showing;
                    // the cast assumes checkInCardDialog is a CheckInCardDialog at that time.
                    if (point.getType() == PoiType.CHECK_IN) {
                        if (isPostPanelShowing()) {
                            ((CheckInCardDialog) checkInCardDialog).refreshCards();
                        }
                    }

                    // The check-in list dialog is refreshed only when it is open on this exact
                    // pin.
                    if(checkInListDialog != null && checkInListDialog.isShowing()
                            && checkInListDialog.getGroupPin() != null && checkInListDialog.getGroupPin().getId() == point.getId()) {
                        checkInListDialog.refreshData();
                    }
                    return;
                }
            }

            if (comment.getType() == PostTarget.POST) {

                Post post = postsById.get(comment.getTargetId());

                if (post != null) {
                    post.refresh();

                    mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
                    chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                    chatPanel.setNewMsgIndicator(true);

                    if (!postPanel.isHidden()) {
                        postPanel.updateHeader(post, memberMap.values());
                        postPanel.setPostContent(post, memberMap.values());
                    }
                }
            }
        }

        @Override
        public void handleEvent(long channelId, long userId, GeoLocation place) {
            // Record the reported fix before the isAdded() check, so last known locations keep
            // updating while the fragment is detached.
            Tracker.start();
            // A non-negative speed always replaces the cached entry; a negative speed replaces it
            // only when the cached entry has a non-negative speed, and is dropped when there is no
            // entry or the entry also has a negative speed.
            if (place.getSpeed() >= 0) {
                memberLocations.put(userId, place);
            } else {
                GeoLocation cache = memberLocations.get(userId);
                if (cache != null && cache.getSpeed() >= 0) {
                    memberLocations.put(userId, place);
                }
            }

            // Past this point views are touched, which needs the fragment attached.
            if (!isAdded())
                return;


            UserLocation model = memberMap.get(userId);
            // Location updates for ids not yet in memberMap are ignored; they are not queued for
            // later.
            if (model == null) return;
            updateMemberLocation(model, place);

            // Only the local user's own fix drives distance-dependent views: the open pin panel
            // status, the pin tracker, and the media and cluster lists.
            if(userId == currentUser.getUserId()) {
                if (!pinPanel.isHidden()) {
                    pinPanel.updateDistance(pinPanel.getCurrentPin(), pinPanel.getMembers());
                    pinPanel.refreshLists(pinPanel.getCurrentPin(), pinPanel.getMembers());
                    pinPanel.updateCheckInState(pinPanel.getCurrentPin());
                }

                // Location is built only to carry coordinates and speed to pinTracker; the empty
                // provider name is not read here.
                Location loc = new Location("");
                loc.setLongitude(place.getLongitude());
                loc.setLatitude(place.getLatitude());
                loc.setSpeed(place.getSpeed());

                pinTracker.updateLocation(loc);


                if (!mediaPanel.isPanelHidden()) {
                    mediaPanel.refreshList();
                }
                if (!clusterPanel.isHidden()) {
                    clusterPanel.refresh();
                }
            }
        }

        @Override
        public void dispatchAsync(long channelId, Message2 channelChat) {
            Tracker.start();
            if (!isAdded())
                return;

            if (channelChat.isAnnouncement()) {
                // Remove then put leaves one entry for the id holding the changed message.
                bulletinsById.remove(Long.valueOf(channelChat.getMessageId()));
                bulletinsById.put(channelChat.getMessageId(), channelChat);
                updateTitleFromLatestPost();
            }
        }

        @Override
        public void handleEvent(long channelId, long userId) {
            Tracker.start();
            if (!isAdded())
                return;

            // The last known location is dropped even if the user is not in memberMap.
            memberLocations.remove(userId);

            if (memberPopup.isShowing()) {
                memberPopup.updateMembers(currentGroup, memberMap.values());
            }
            groupPanel.updateMembers(memberMap.values());

            UserLocation user = memberMap.get(userId);
            // Users missing from memberMap have no marker to remove.
            if (user != null) {
                removeMemberMarker(user, true);
            }

            applyViewState();
        }
    };

    // the item last tapped on the map
    GroupMapItem selectedItem = null;
    private View rootView;

    // to keep track of the blinking items
    private GroupMapLayer memberLayer;

    // toggles the blinking of the tracked member markers every 2.5 seconds
    Handler blinkHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            if(msg.what == 1) {
                blinkVisible = !blinkVisible;
                if(memberLayer != null) {
                    // keep a copy down in case we modify it during iteration
                    HashMap<Long, GeoLocation> memberLocationsCopy = new HashMap<>(memberLocations);
                    for (Map.Entry<Long, GeoLocation> item : memberLocationsCopy.entrySet()) {

                        final long id = item.getKey();
                        // Entries with no member marker yet are skipped but kept in memberLocations. They
                        // start blinking as soon as a marker with that id exists.
                        GroupMapItem displayingItem = memberMarkers.get(id);

                        final float direction = item.getValue().getSpeed();

                        if(displayingItem != null) {
                            boolean isBlinkOn = blinkVisible;

                            // a negative direction stops the blinking and drops the entry
                            if (direction < 0) {
                                // Removing from memberLocations is allowed here because the loop walks
                                // memberLocationsCopy, not memberLocations itself.
                                memberLocations.remove(id);
                                isBlinkOn = false;
                            }

                            // Both comparisons read the marker before setDirection changes it.
                            // Moving them below that call would always report no change, and
                            // nothing would be redrawn.
                            boolean isDirUpdated = displayingItem.getRotation() != direction;
                            boolean isBlinkUpdated = displayingItem.isVisible() != isBlinkOn;

                            // The direction and blink state are written on every tick. Only the
                            // redraw below is skipped when neither has changed.
                            displayingItem.setRotation(direction, isBlinkOn);
                             if(isDirUpdated || isBlinkUpdated) {    // redraw only when the direction or the blink state changed
                                memberLayer.updateItem(displayingItem);
                            }
                        }

                    }
                }

                // Clearing any queued tick before scheduling the next one keeps at most one
                // pending message. Without it, every extra message sent with what == 1 would start
                // another loop, and the blink would speed up.
                removeMessages(1);
                // The tick reschedules itself with no end condition. Once started, it runs every
                // 2500 ms until the messages are removed elsewhere.
                sendEmptyMessageDelayed(1, 2500);
            }

        }
    };

    // for when the user drags the panel down to hidden
    // update the selection style back to normal
    private SlidingUpPanel.PanelSlideListener pinPanelStateListener = new SlidingUpPanel.PanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
            switch (newState) {
                case HIDDEN:
                    getActionBar().show();

                    // only set the selected item to null when the other panels are all in hidden state
                    if(postPanel.isHidden() && mediaPanel.isPanelHidden() && clusterPanel.isHidden()) {
                        if(chatPanelOpened) {
                            chatPanelOpened = false;
                            clusterPanel.showPanel();  // show the previous panel
                        } else {
                            if(isTracking) {
                                isTracking = false;
                                mediaPanel.showPanel();
                            } else {
                                setSelectedItem(null); // CAUTION: also handled in the media and cluster panel listeners
                            }
                        }
                    }
                    break;

                case EXPANDED:
                // EXPANDED and ANCHORED fall through to the shared break. DRAGGING changes
                // nothing, and every other state reports the panel as closed.
                case ANCHORED:
                    getActionBar().hide();
                case DRAGGING:
                    break;
                default:
                    getActionBar().show();
            }
        }
    };

    private SlidingUpPanel.PanelSlideListener mediaPanelStateListener = new SlidingUpPanel.PanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
            switch (newState) {

                case HIDDEN:
                    // While tracking, the selection is kept, because the cluster or pin panel
                    // listener will show the media panel again.
                    if(!isTracking) {
                        setSelectedItem(null);
                    }

                    break;

                default:
            }

        }
    };

    private SlidingUpPanel.PanelSlideListener clusterPanelStateListener = new SlidingUpPanel.PanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
            switch (newState) {
                case HIDDEN:

                    // the user finished tracking; and we need to resume the media panel
                    if(isTracking) {
                        isTracking = false;
                        mediaPanel.showPanel();
                    } else {
                        // When chatPanelOpened is set, the pin panel is about to reopen this
                        // panel, so the selection must survive.
                        if(!chatPanelOpened) {
                            setSelectedItem(null); // turn the style of the selected item off
                        }
                    }
                    break;

                default:
            }

        }
    };

    private SlidingUpPanel.PanelSlideListener groupPanelStateListener = new SlidingUpPanel.PanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
            switch (newState) {
                case HIDDEN:
                    getActionBar().show();

                    // only restore a panel when the other panels are all in hidden state
                    if(pinPanel.isHidden() && mediaPanel.isPanelHidden() && clusterPanel.isHidden()) {
                        if(chatPanelOpened) {
                            chatPanelOpened = false;
                            clusterPanel.showPanel();  // show the previous panel
                        } else {
                            if(isTracking) {
                                isTracking = false;
                                mediaPanel.showPanel();
                            }
                        }
                    }
                    break;

                case EXPANDED:
                case ANCHORED:
                    getActionBar().hide();
                case DRAGGING:
                    break;
                default:
                    getActionBar().show();
            }
        }
    };

    /* *********************************************************************************************
     *
     *  panel actions - pins
     *
     * ********************************************************************************************/
    private GroupPinSlidingUpPanel.PinActionListener pinEventListener = new GroupPinSlidingUpPanel.PinActionListener() {


        @Override
        public float getUserSpeed(long itemId) {
            // The direction comes from memberLocations, so it reflects the member blink state kept by
            // blinkHandler.
            return SpeedCamManager.speedFromCache(memberLocations, itemId);
        }

        @Override
        public void onDeleteClicked(GroupPinSlidingUpPanel panel, PointModel item) {
            Tracker.start();
            // Listener calls can arrive after the fragment is detached. requireContext and
            // getString would then throw, so each handler returns early.
            if(!isAdded()) return;

            // ask the user to confirm the deletion
            FNAlertDialog sweetAlertDialog = new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();

                            PointManager.deletePoint(item, new LinkNotifier() {
                                @Override
                                public void onDataReady(ApiError error, PointModel item) {
                                    // The delete result comes back asynchronously and may arrive
                                    // after the fragment has left the screen.
                                    if(!isAdded()) return;
                                    if (error != null) {
                                        AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.msg_delete_group_pin_failed), error);
                                    } else {
                                        // The pin is removed from the local maps before the panels
                                        // are refreshed, so the refreshed panels no longer list
                                        // it.
                                        removePin(item, true);

                                        mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
                                        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);

                                        // hide the pin panel if it shows the deleted pin
                                        if(!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(item)) {
                                            pinPanel.hidePanel();
                                        }

                                    }
                                }
                            });
                        }
                    });

            sweetAlertDialog.show();
        }

        @Override
        public void onMediaClicked(GroupPinSlidingUpPanel panel, PointModel pinItem, CachedFile[] clusterItems, CachedFile curItem) {
            Tracker.start();
            if(!isAdded()) return;

            ArrayList<GroupListItem> items = new ArrayList<>();

            // This stays -1 when curItem is not among clusterItems.
            int currentSelection = -1;
            for (int i = 0; i < clusterItems.length; ++i) {
                CachedFile item = clusterItems[i];
                UserItem m = UserItem.findById(pinItem.getUserId());

                // The name is null when the pin's user cannot be found.
                String startTimeDescription = m != null ? m.getName() : null;
                // The counter is one-based. The second of five files reads as "(2/5)" after the
                // formatted time.
                String timeDescription = TimeFormatter.formatMillis(item.getLastModified(), "yyyy-MM-dd HH:mm") + " (" + (i + 1) + "/" + clusterItems.length + ")";
                final GroupListItem listItem = new GroupListItem(i, startTimeDescription, timeDescription, pinItem.getTitle(), pinItem.getLatLng(), item, false);
                items.add(listItem);

                if (item.equals(curItem)) {
                    currentSelection = i;
                }
            }

            // Media can be edited only when the pin belongs to the group shown on this screen.
            boolean editable = pinItem.getGroupId() == currentGroup.getId();
            PreviewFragment.newInstance(currentSelection, currentGroup, editable, items.toArray(new GroupListItem[0]));
        }

        @Override
        public boolean onPinAction(GroupPinSlidingUpPanel panel, PointModel pinPoint, String msg, boolean speedCam) {
            Tracker.start();
            if(!isAdded()) return false;

            // An empty message sends nothing. Returning false tells the panel that no comment was
            // submitted.
            if(msg.length() == 0) return false; // if the message is empty

            // Speed camera reports go through SpeedCamManager. Its callback has no error argument
            // and no isAdded check.
            boolean isSpeedcamComment = speedCam;
            if (isSpeedcamComment) {
                // we reported a speed cam;
                SpeedCamManager.showErrorReportDialog(requireContext(), pinPoint, msg, new SpeedCamManager.ReportCallback() {
                    @Override
                    public void onReported(PointModel pin, CommentItem comment) {
                        Tracker.start();

                        // update the pin, comment count changed
                        pinPanel.refreshLists(pin, memberMap.values());

                        UserLocation comMember = memberMap.get(comment.getUserId());

                        // The name part is empty when the commenter is not in memberMap. The pin
                        // id is still added in brackets.
                        final String gcm_message = (comMember != null ? comMember.getName() : "") + " 在測速照相快速報錯 " + "[" + pin.getId() + "]";
                        requestFromServer(currentGroup.getId(), comment.getUserId(), gcm_message);
                    }
                });
            } else {
                PointManager.newPointComment(pinPoint, msg, new LinkAttachmentConsumer() {
                    @Override
                    public void onDataReady(ApiError error, PointModel pinPoint, CommentItem comment) {
                        Tracker.start();
                        if(!isAdded()) return;

                        if (error != null) {
                            AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.msg_add_group_pin_comment_failed), error);
                        } else {
                            // update the pin, comment count changed
                            pinPanel.refreshLists(pinPoint, memberMap.values());

                            UserLocation comMember = memberMap.get(comment.getUserId());

                            final String gcm_message = (comMember != null ? comMember.getName() : "") + " 在\uD83D\uDCCD創建一個新的評論 " + "[" + pinPoint.getId() + "]";
                            requestFromServer(currentGroup.getId(), comment.getUserId(), gcm_message);
                        }
                    }
                });
            }

            // True only means a request was started. Failures are reported later through the
            // callbacks.
            return true;
        }

        // delegate share for pin item
        @Override
        public void onShareClicked(GroupPinSlidingUpPanel panel, final PointModel item) {
            Tracker.start();
            if(!isAdded()) return;

            // must use the view from fragment
            GroupShareDialog dialog = new GroupShareDialog(requireContext(), dialogHost, currentGroup, currentUser, item, new GroupShareDialog.OnCloseListener() {
                @Override
                public void onClose() {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    // Only the pin's unique key is shared as plain text, under the share title
                    // used as the subject.
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, item.getUniqueKey());
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.point_share_link_title)));
                }
            });
            // The dialog is shown on the fragment's own view, as the comment above requires.
            dialog.show(getView());
        }

        @Override
        public void onEditClicked(GroupPinSlidingUpPanel panel, PointModel item) {
            Tracker.start();
            if(!isAdded()) return;

            addPinMarker(item);
        }

        @Override
        public void onCheckInMembersClicked(PointModel pin) {
            Tracker.start();
            showPinDialog(pin);
        }

        @Override
        public void onCheckInSuccess(PointModel pin, final CommentItem comment) {
            // A manual check-in on a pin is announced in the group chat, with an empty name when
            // the member is unknown.
            UserLocation member = memberMap.get(comment.getUserId());

            String message = (member != null ? member.getName() : "") + " 在「" + pin.getTitle() + "」手動簽到 [" + pin.getId() + "]";
            requestFromServer(currentGroup.getId(), comment.getUserId(), message);
        }
    };

    private GroupClusterSlidingUpPanel.Listener clusterEventListener = new GroupClusterSlidingUpPanel.Listener() {
        @Override
        public void onEdit(final GroupClusterSlidingUpPanel panel, final PointModel item) {
            Tracker.start();
            if(!isAdded()) return;

            addPinMarker(item);
            // The cluster panel is hidden after editing starts, so the editor is not covered by
            // it.
            clusterPanel.hidePanel();
        }

        @Override
        public void onPinClick(GroupClusterSlidingUpPanel panel, PointModel item) {
            Tracker.start();
            if(!isAdded()) return;

            GroupMapItem gItem = pinMarkers.get(item.getId());
            if (gItem != null) {
                // A second tap on the already selected pin opens its detail panel. A first tap
                // only selects it and moves the camera.
                if(selectedItem != null && selectedItem.equals(gItem)) {
                    // a second tap on the selected pin opens the pin panel
                    if(!clusterPanel.isHidden()) {
                        // Records that the pin panel was opened over a visible cluster panel.
                        // Hiding the pin panel then shows the cluster panel again instead of
                        // clearing the selection.
                        chatPanelOpened = true;
                    }

                    pinPanel.showPin(item, memberMap.values());
                    chatPanel.hidePanel();
                    clusterPanel.hidePanel();
                    postPanel.hidePanel();
                } else {
                    // make it selected
                    setSelectedItem(gItem);
                    // Selecting a pin clears any selected member, so only one item is highlighted.
                    onMemberSelected(null);

                    // then move the map to the mapPoint
                    LatLng2 store = gItem.getLatLng();

                    // The camera moves only when the pin is outside the visible area, to avoid
                    // jumping the map on every tap.
                    if (isOffScreen(store)) {
                        moveCameraTo(store, false);
                    }
                }
            }
        }

        @Override
        public void onDelete(GroupClusterSlidingUpPanel panel, final PointModel item) {
            Tracker.start();
            if(!isAdded()) return;

            // ask the user to confirm the deletion
            FNAlertDialog sweetAlertDialog = new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();

                            PointManager.deletePoint(item, new LinkNotifier() {
                                @Override
                                public void onDataReady(ApiError error, PointModel item) {
                                    if(!isAdded()) return;

                                    if (error != null) {
                                        AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.msg_delete_group_pin_failed), error);
                                    } else {
                                        removePin(item, true);

                                        // The cluster panel holds its own list of pins, so it is
                                        // told about the deletion separately.
                                        clusterPanel.removePin(item);

                                        mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
                                        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);

                                        // hide the pin panel if it shows the deleted pin
                                        if(!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(item)) {
                                            pinPanel.hidePanel();
                                        }

                                    }
                                }
                            });
                        }
                    });
            sweetAlertDialog.show();
        }

        @Override
        public void onShare(GroupClusterSlidingUpPanel panel, final PointModel item) {
            Tracker.start();
            if(!isAdded()) return;

            // must use the view from fragment
            GroupShareDialog dialog = new GroupShareDialog(requireContext(), dialogHost, currentGroup, currentUser, item, new GroupShareDialog.OnCloseListener() {
                @Override
                public void onClose() {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, item.getUniqueKey());
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.point_share_link_title)));
                }
            });
            dialog.show(getView());
        }

        @Override
        public boolean isSelected(long itemId) {
            // Only pin selections can match. A selected member with the same id returns false.
            return selectedItem != null && selectedItem.type == GroupMapItem.ItemType.TYPE_PIN && selectedItem.getPin().getId() == itemId;
        }

    };

    /**
     * The chat panel's callbacks live in a separate listener class that is given this fragment.
     */
    private GroupBottomChatPanel.GroupPanelListener chatPanelListener = new GroupBottomChatListener(this);
    private GroupFilterPopup filterPopup;
    private View bottomSecondaryBar;
    private PinItemView speedCamDialog;

    private GroupPostSlidingUpPanel.PostActionListener postActionListener = new GroupPostSlidingUpPanel.PostActionListener() {
        @Override
        public void onCommentSubmitted(GroupPostSlidingUpPanel view, long gid, long userId, CachedFile[] files, CachedFile current) {
            Tracker.start();
            if (!isAdded()) return;
            ArrayList<GroupListItem> imageList = new ArrayList<>();
            // imageIndex stays -1 when no file equals current, and that value is passed on to the
            // preview unchanged.
            int imageIndex = -1;
            for (int i = 0; i < files.length; i++) {
                CachedFile file = files[i];
                UserItem item = UserItem.findById(userId);
                String nickname = null;
                if (item != null) nickname = item.getDisplayName();
                // The file's getSize() value is formatted as a millisecond time. The counter is
                // 1-based, so the third of five files reads "(3/5)".
                String time = TimeFormatter.formatMillis(file.getSize(), "yyyy-MM-dd HH:mm");
                time += " (" + (i + 1) + "/" + files.length + ")";
                GroupListItem imageItem = new GroupListItem(i, nickname, time, null, null, file, false);
                imageList.add(imageItem);
                if (file.equals(current)) imageIndex = i;
            }
            // Deletion in the preview is offered only when the post's group id matches the group
            // currently shown.
            boolean showDelete = (gid == currentGroup.getId());

            PreviewFragment.newInstance(imageIndex, currentGroup, showDelete, imageList.toArray(new GroupListItem[0]));
        }

        @Override
        public void onEditPost(GroupPostSlidingUpPanel view, Post post) {
            Tracker.start();
            if (!isAdded()) return;
            CreatePostFragment.openEdit(currentUser, currentGroup, post);
        }

        @Override
        public void onPointCommentSubmitted(GroupPostSlidingUpPanel view, PointModel pin, CachedFile[] files, CachedFile current) {
            Tracker.start();
            if (!isAdded()) return;
            ArrayList<GroupListItem> imageList = new ArrayList<>();
            int imageIndex = -1;
            for (int i = 0; i < files.length; i++) {
                CachedFile file = files[i];
                UserItem item = UserItem.findById(pin.getUserId());
                String nickname = null;
                if (item != null) nickname = item.getDisplayName();
                String time = TimeFormatter.formatMillis(file.getSize(), "yyyy-MM-dd HH:mm");
                time += " (" + (i + 1) + "/" + files.length + ")";
                // Unlike post images, pin images carry the pin's description and position so the
                // preview can show where the pin was placed.
                GroupListItem imageItem = new GroupListItem(i, nickname, time, pin.getDescription(), pin.getLatLng(), file, false);
                imageList.add(imageItem);
                if (file.equals(current)) imageIndex = i;
            }

            // Same rule as for post images: the delete option appears only when the pin belongs to
            // the current group.
            boolean showDelete = (pin.getGroupId() == currentGroup.getId());

            PreviewFragment.newInstance(imageIndex, currentGroup, showDelete, imageList.toArray(new GroupListItem[0]));
        }

        @Override
        public void onMapClicked(Post post) {
            com.alrivel.doweing.choose.GroupMapFragment.open(currentUser, currentGroup, post, null);
        }

        @Override
        public void onRouteClicked(Post post, PullRouteModel route) {
            com.alrivel.doweing.choose.GroupMapFragment.open(currentUser, currentGroup, post, route);
        }

        @Override
        public void onDrawingClicked(Post post, DrawingItem drawing) {
            com.alrivel.doweing.choose.GroupMapFragment.open(currentUser, currentGroup, post, drawing);
        }

        @Override
        public void onPointClicked(Post post, PointModel pin) {
            com.alrivel.doweing.choose.GroupMapFragment.open(currentUser, currentGroup, post, pin);
        }

        @Override
        public boolean onLinkClicked(GroupPostSlidingUpPanel view, Post post, String comment) {
            Tracker.start();
            if (!isAdded()) return false;
            // An empty comment is rejected before any request is sent; returning false tells the
            // panel that nothing was submitted, while true only means the request was started, not
            // that it succeeded.
            if (comment.length() == 0) return false;
            PostService.newPostComment(post, comment, new AttachmentFilterConsumer() {
                @Override
                public void onDataReady(ApiError error, Post post, CommentItem comment) {
                    Tracker.start();
                    // The comment request is asynchronous; if the fragment was detached meanwhile,
                    // updating the panel or showing a dialog would fail, so the result is dropped.
                    if (!isAdded()) return;
                    if (error == null) {
                        postPanel.setPostContent(post, memberMap.values());

                        // The author name comes from memberMap; when the commenter is not in it
                        // the nickname stays empty and the notification text begins with the
                        // bracketed post id.
                        UserItem location = memberMap.get(comment.getUserId());
                        String nickname = "";
                        if (location != null) nickname = location.getDisplayName();
                        String msg = nickname + " 在貼文創建一個新的評論 [" + post.getPostId() + "]";
                        requestFromServer(currentGroup.getId(), comment.getUserId(), msg);
                    } else {
                        AlertDialogs.showApiErrorDialog(requireContext(),
                                getString(R.string.msg_add_group_pin_comment_failed), error);
                    }
                }
            });

            return true;
        }

        @Override
        public void onDeletePost(GroupPostSlidingUpPanel view, Post post) {
            Tracker.start();
            if (!isAdded()) return;
            FNAlertDialog dialog = new FNAlertDialog(requireContext());
            dialog.setTitleText(getString(R.string.alert_post_delete_title))
                    .setContentText(getString(R.string.alert_post_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            PostService.deletePost(post, new AttachmentEventNotifier() {
                                @Override
                                public void onDataReady(ApiError error, Post post) {
                                    // This callback can arrive after the fragment has been
                                    // detached; every later step calls requireContext() or touches
                                    // views, so it stops here when the fragment is no longer
                                    // added.
                                    if (!isAdded()) return;
                                    if (error == null) {
                                        removePost(post);
                                        // After removePost drops the post from the local maps,
                                        // both the media panel and the chat panel are rebuilt from
                                        // those same maps so neither keeps listing the deleted
                                        // post.
                                        mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(),
                                                                routeMap.values(), postsById.values(), memberMap.values());
                                        chatPanel.refresh(memberMap.values(), chatMap.values(),
                                                pinsById, drawingMap, routeMap, postsById);
                                        // Close the post panel if it shows the deleted post
                                        if (!postPanel.isHidden()) {
                                            if (postPanel.getCurrentPost() != null) {
                                                if (postPanel.getCurrentPost().equals(post)) postPanel.hidePanel();
                                            }
                                        }
                                    } else {
                                        AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.msg_delete_post_failed), error);
                                    }
                                }
                            });
                        }
                    }).show();
        }
    };

    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Tracker.start();
            int id = view.getId();
            if (id == R.id.img_position) {
                // The position button acts on the signed-in user's own member entry; if that user
                // has no location in memberMap yet, the tap does nothing.
                final UserLocation member = memberMap.get(currentUser.getUserId());
                if (member == null) return;
                // A second tap while the own marker is already selected toggles compass mode
                // instead of moving the camera again.
                if (currentMember != null && currentMember.equals(member)) {
                    setCompassMode(!isPanelFlagSet());
                } else {
                    setSelectedItem(memberMarkers.get(member.getUserId()));
                    LatLng2 loc = getCurrentLocationFilter();
                    if (loc != null) {
                        // onMemberSelected runs whether the camera animation finishes or is
                        // cancelled, so the selection is always applied even when another gesture
                        // interrupts the move.
                        moveCameraToWithCallback(loc, true, new CancelableCallback() {
                            @Override
                            public void onCancel() {
                                onMemberSelected(member);
                            }

                            @Override
                            public void onFinish() {
                                onMemberSelected(member);
                            }
                        });
                    }
                }
            } else if (id == R.id.img_more) {
                chatPanel.resetPanel();
                mediaPanel.showPanel();
            } else if (id == R.id.img_search_loc) {
                locationSearchView.setVisibility(View.VISIBLE);
                applyViewState();
            } else if (id == R.id.img_show_all_member) {
                showAllMembers();
            } else if (id == R.id.img_map_switch) {
                toggleMapType();
            } else if (id == R.id.img_bulletin_board) {
                // The bulletin board opens only when there is at least one bulletin.
                if (bulletinsById.size() > 0) {
                    bulletinBoardView.setMinimize(false);
                    bottomLayout.setVisibility(View.GONE);
                    // Panel flags are reset and the list is shown on the next pass of the view's
                    // message queue, after setMinimize(false) and hiding the bottom layout have
                    // been queued.
                    bulletinBoardView.post(new Runnable() {
                        @Override
                        public void run() {
                            chatPanelOpened = false;
                            isTracking = false;
                            refreshAllPanels();
                            bottomListPanel.show(bulletinsById.values());
                        }
                    });
                }
            } else if (id == R.id.img_check_in) {
                showCheckInPanel();
            } else if (id == R.id.img_audio_guide) {
                showRoutePanel();
            } else if (id == R.id.img_auto_tracking) {
                startTracking();
                trackingIndicator.setVisibility(View.GONE);
            }
        }
    };

    private GroupMemberPopup.OnMemberSelectedListener memberSelectedListener = new GroupMemberPopup.OnMemberSelectedListener() {
        @Override
        public void onMemberSelected(GroupMemberPopup view, UserLocation user) {
            Tracker.start();
            // Members without a marker on the map cannot be selected: the popup stays open and the
            // camera does not move.
            GroupMapItem item = memberMarkers.get(user.getUserId());
            if (item != null) {
                // The popup is dismissed before selecting so the camera move that follows is not
                // covered by it.
                memberPopup.dismiss();
                setSelectedItem(item);
                GroupMapFragment.this.onMemberSelected(user);
                moveCameraTo(item.getLatLng(), true);
            }
        }
    };

    private GroupFilterPopup.OnFilterChangedListener filterChangedListener = new GroupFilterPopup.OnFilterChangedListener() {
        @Override
        public void onFilterChanged(GroupFilterPopup view, ArrayList<GroupFilterPopup.FilterType> filters) {
            Tracker.start();
            // Every known pin is checked against the new filters: pins that now pass get a marker
            // if they have none, and pins that fail lose theirs. The false argument is passed to
            // both calls so that clustering is refreshed once, afterwards.
            for (PointModel p : pinsById.values()) {
                if (isFilteredPin(p)) {
                    if (!pinMarkers.containsKey(p.getId())) {
                        LatLng2 latLng = p.getLatLng();
                        // Pins without a position are skipped, so they never get a marker even
                        // when they pass the filter.
                        if (latLng != null)
                            addPinMarker(p, latLng, false);
                    }
                } else {
                    removePinMarker(p, false);
                }
            }
            // The cluster items are rebuilt once, after all markers have been added or removed.
            updateClusterItems();
            // When no message filter is active, values stored on the cluster layer are cleared;
            // the null check covers the case where the layer has not been created yet.
            if (!hasMessageFilter() && memberLayer != null) {
                memberLayer.clearItemValues();
            }
        }
    };
    private PullRouteModel editingRoute;
    private View contentView;
    private RealtimeGroupManager realtimeGroupManager = RealtimeGroupManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    private MultiValueMap<Long, MapPolyline> routeLines = new MultiValueMap<>();

    // Last "show panel" flag passed on when the media filters change
    private boolean showPanelOnFetch = false;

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

    private GroupMediaSlidingUpPanel.Listener mediaPanelListener = new GroupMediaSlidingUpPanel.Listener() {

        @Override
        public void onSearchClick() {
            new GroupSearchPopup(requireContext(), dialogHost, searchListener).show(getView());
        }

        @Override
        public void onRouteEdit(GroupMediaSlidingUpPanel panel, PullRouteModel route) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            editingRoute = route;
            setSelectedItem(null);
            onMemberSelected(null);
            // The route's existing polylines are hidden, not removed, while it is edited in
            // createRouteView. That keeps them in routeLines, so isDeletable still reports the
            // route.
            ArrayList<MapPolyline> remove = routeLines.getValues(route.getId());
            if (remove != null) {
                for (MapPolyline mapPolyline : remove) {
                    mapPolyline.setVisible(false);
                }
            }
            createRouteView.reset();
            // A color string that Color.parseColor rejects is logged, and the view keeps whatever
            // color reset() gave it, so editing still opens.
            try {
                createRouteView.setRouteColor(Color.parseColor(route.getColor()));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
            ArrayList<LatLng2> polyline = route.getPolyline();
            // The array is sized from the polyline and filled in the same pass that grows the
            // bounds, so every route point is both drawn and framed.
            LatLng2[] routePoints = new LatLng2[polyline.size()];
            for (int i = 0; i < polyline.size(); i++) {
                LatLng2 p = polyline.get(i);
                routePoints[i] = p;
                builder.include(p);
            }
            createRouteView.setRoutePoints(routePoints);
            // The route title is stored in currentGroupId while the route is being edited.
            currentGroupId = route.getTitle();
            // Camera lock flag for editing a route. It must be set before applyViewState() so the
            // view state reflects edit mode.
            cameraLockFlags = 8;
            applyViewState();
            mediaPanel.hidePanel();
            // The camera only moves once a map exists. Without one, the route is still loaded into
            // the editor, but the view is not framed.
            if (map != null) {
                LatLngBounds2 bounds = builder.build();
                int mapWidth = mapView.getWidth();
                int mapHeight = mapView.getHeight();
                // Padding is one fifth of the shorter map side, so the route keeps a margin on
                // every edge in both orientations. A 1080 x 1920 map view gets 216 px.
                int padding = (mapWidth <= mapHeight ? mapWidth : mapHeight) / 5;
                map.moveCamera(CameraUpdateFactory2.latLngBounds(bounds, padding));
            }
        }

        @Override
        public void onItemChanged(MapObject item) {
        }

        @Override
        public void onItemSelected(GroupMediaSlidingUpPanel panel, MapObject item) {
            new TrackingInfoPopup(requireContext(), dialogHost, bundleState, item).show(getView());
        }

        // Show preview dialog
        @Override
        public void onPointPhotoDeselect(GroupMediaSlidingUpPanel panel, PointModel pin, CachedFile file, MarkerInfo[] markers) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            ArrayList<GroupListItem> items = new ArrayList<>();
            // Stays -1 if no marker's model equals file, and is passed to the preview unchanged in
            // that case.
            int selected = -1;
            for (int index = 0; index < markers.length; index++) {
                MarkerInfo marker = markers[index];
                CachedFile item = marker.getModel();
                // Label is the timestamp plus the 1-based position among all markers, for example
                // "(3/7)" for index 2 of 7.
                String from = TimeFormatter.formatMillis(item.getLastModified(), "yyyy-MM-dd HH:mm") + " (" + (index + 1) + "/" + markers.length + ")";
                // Markers whose id is not in memberMap get a null display name rather than being
                // skipped, so the indexes stay aligned with markers.
                UserLocation left = memberMap.get(marker.getId());
                items.add(new GroupListItem(index, left != null ? left.getDisplayName() : null, from, marker.getLabel(), marker.getMapObject(), item, false));
                if (item.equals(file)) {
                    selected = index;
                }
            }
            // Editing is only allowed when the pin belongs to the group currently shown. Pins from
            // other groups open read-only.
            boolean canEdit = pin.getGroupId().longValue() == currentGroup.getId();
            PreviewFragment.newInstance(selected, currentGroup, canEdit, items.toArray(new GroupListItem[0]));
        }

        @Override
        public void onFilterApplied(boolean register, boolean showPanel, boolean showLoading, boolean previousFetched,
                long start, long end, ArrayList<String> tags) {
            // The show-panel flag is stored before fetching so it survives until the fetched data
            // is applied.
            showPanelOnFetch = showPanel;
            fetchData(15, register, showPanelOnFetch, showLoading, previousFetched, start, end, tags);
        }

        @Override
        public boolean isEditable(long id) {
            // Only drawings that currently have an overlay on the map count as editable.
            return drawingOverlaysById.get(id) != null;
        }

        @Override
        public boolean isDeletable(long id) {
            // Only routes that have polylines stored in routeLines count as deletable.
            return routeLines.getValues(id) != null;
        }

        @Override
        public boolean isSelectable(long id) {
            // True only for the pin whose marker is the current selection. Members, and types
            // other than pins, never match.
            return selectedItem != null && selectedItem.type == GroupMapItem.ItemType.TYPE_PIN
                    && selectedItem.getPin().getId() == id;
        }

        // Focus pin on map
        @Override
        public void onPointPhotoSelect(GroupMediaSlidingUpPanel panel, PointModel pin, CachedFile file) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // Pins without a marker in pinMarkers are ignored, so focusing requires the pin to
            // have been added first.
            GroupMapItem item = pinMarkers.get(pin.getId());
            if (item != null) {
                setSelectedItem(item);
                onMemberSelected(null);
                LatLng2 latLng = item.getLatLng();
                // The camera only recenters when isSelected accepts the marker position.
                if (isOffScreen(latLng)) {
                    moveCameraTo(latLng, false);
                }
            }
        }

        // Draw selected route on map
        @Override
        public void onRouteClick(GroupMediaSlidingUpPanel panel, PullRouteModel route) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            ArrayList<MapPolyline> mapLines = routeLines.getValues(route.getId());
            // Tapping an open route toggles it. With no polylines stored under its id, the route
            // is drawn and framed; otherwise its overlay is removed.
            if (mapLines == null) {
                ArrayList<MapPolyline> lines = addRouteLine(route);
                if (lines != null) {
                    setSelectedItem(null);
                    onMemberSelected(null);
                    // Stays true unless some line has at least one point. Building bounds from no
                    // points is never attempted, and the camera only moves when there is something
                    // to frame.
                    boolean cleared = true;
                    LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
                    for (MapPolyline line : lines) {
                        // Points are only gathered while a map exists. With no map, cleared stays
                        // true, so the moveCamera call below never runs without one.
                        if (map != null && line.getPoints().size() > 0) {
                            for (LatLng2 p : line.getPoints()) {
                                builder.include(p);
                                cleared = false;
                            }
                        }
                    }
                    if (!cleared) {
                        LatLngBounds2 bounds = builder.build();
                        int mapWidth = mapView.getWidth();
                        int mapHeight = mapView.getHeight();
                        // Same padding rule as when a route is edited: one fifth of the shorter
                        // side of the map view, so 1080 x 1920 gives 216 px.
                        int padding = (mapWidth <= mapHeight ? mapWidth : mapHeight) / 5;
                        map.moveCamera(CameraUpdateFactory2.latLngBounds(bounds, padding));
                    }
                }
            } else {
                removeRouteOverlay(route);
            }
        }

        // Draw selected drawing on map
        @Override
        public void onDrawingClick(GroupMediaSlidingUpPanel panel, DrawingItem drawing) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // Toggles the drawing, like routes. With no overlay stored for the id, one is added
            // and framed; otherwise the overlay is removed.
            if (drawingOverlaysById.get(drawing.getDrawingId()) == null) {
                MapOverlay overlay = addDrawingOverlay(drawing);
                if (overlay != null) {
                    setSelectedItem(null);
                    onMemberSelected(null);
                    if (map != null) {
                        LatLng2 point1 = drawing.getFirstPoint();
                        LatLng2 point3 = drawing.getThirdPoint();
                        LatLng2 point2 = drawing.getSecondPoint();
                        // Fourth corner of the parallelogram spanned by the three known points
                        LatLng2 point4 = new LatLng2(point3.latitude + (point2.latitude - point1.latitude),
                                point2.longitude - (point1.longitude - point3.longitude));
                        LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
                        builder.include(point1);
                        builder.include(point2);
                        builder.include(point3);
                        builder.include(point4);
                        LatLngBounds2 bounds = builder.build();
                        // Zero padding, so the four corners sit on the screen edges, unlike
                        // routes, which get a one-fifth margin.
                        map.moveCamera(CameraUpdateFactory2.latLngBounds(bounds, 0));
                    }
                }
            } else {
                removeDrawingOverlay(drawing);
            }
        }

        // Add pin on map
        @Override
        public void onPointEdit(GroupMediaSlidingUpPanel panel, PointModel pin) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // The pin marker is added and the media panel hidden, so the new marker is not
            // covered.
            addPinMarker(pin);
            mediaPanel.hidePanel();
        }

        // Select the pin marker, or show the info panel if it is already selected
        @Override
        public void onPointClick(GroupMediaSlidingUpPanel panel, PointModel pin) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            GroupMapItem item = pinMarkers.get(pin.getId());
            if (item != null) {
                // The first tap on a pin selects and focuses it. A second tap on the already
                // selected marker opens the pin panel and hides the chat, media and post panels.
                if (selectedItem == null || !selectedItem.equals(item)) {
                    setSelectedItem(item);
                    onMemberSelected(null);
                    LatLng2 latLng = item.getLatLng();
                    if (isOffScreen(latLng)) {
                        moveCameraTo(latLng, false);
                    }
                } else {
                    // isTracking is only set when the media panel was open at the moment it is
                    // replaced by the pin panel.
                    if (!mediaPanel.isPanelHidden()) {
                        isTracking = true;
                    }
                    // The pin panel gets every known member, not just the author, so it can
                    // resolve names itself.
                    pinPanel.showPin(pin, memberMap.values());
                    chatPanel.resetPanel();
                    mediaPanel.hidePanel();
                    postPanel.hidePanel();
                }
            }
        }

        @Override
        public void onFilterClick() {
            new DateFilterPopup(requireContext(), dialogHost,
                    new DateFilterPopup.DateRangeListener() {
                        @Override
                        public void onDateRangeSelected(long startDate, long endDate) {
                            Tracker.start();
                            if (!isAdded()) {
                                return;
                            }
                            // Only one date filter is kept. The first existing date entry is
                            // removed before the new range is added, so selecting twice replaces
                            // it instead of stacking.
                            DatedNote previousFilter = null;
                            for (DatedNote item : mediaPanel.getSearchItems()) {
                                if (item.getType().equals(DatedNote.ValueType.TYPE_DATE)) {
                                    previousFilter = item;
                                    break;
                                }
                            }
                            if (previousFilter != null) {
                                mediaPanel.removeFilter(previousFilter);
                            }
                            String from = TimeFormatter.formatMillis(startDate, "MM.dd");
                            String to = TimeFormatter.formatMillis(endDate, "MM.dd");
                            // The label shows month and day only, for example "03.01-03.15". The
                            // exact start and end millis are stored alongside for filtering.
                            mediaPanel.addFilter(new DatedNote(from + "-" + to, startDate, endDate, true, true));
                            applyFilters(15);
                        }
                    }).show(getView());
        }

        @Override
        public void onPostDetailClick(GroupMediaSlidingUpPanel panel, Post post) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            updatePostPanels(post);
        }

        @Override
        public void onPostEdit(GroupMediaSlidingUpPanel panel, Post post) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            CreatePostFragment.openEdit(currentUser, currentGroup, post);
        }

        @Override
        public void onPostShare(GroupMediaSlidingUpPanel panel, Post post) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            new GroupShareDialog(requireContext(), dialogHost, currentGroup, currentUser, post,
                    new GroupShareDialog.OnCloseListener() {
                        @Override
                        public void onClose() {
                            // Share Link
                            Intent shareLink = new Intent(Intent.ACTION_SEND);
                            shareLink.setType("text/plain");
                            shareLink.putExtra(Intent.EXTRA_SUBJECT, getString(com.zenlavik.nv.camera.R.string.route_share_link_title));
                            shareLink.putExtra(Intent.EXTRA_TEXT, post.getPermalink());
                            startActivity(Intent.createChooser(shareLink, getString(com.zenlavik.nv.camera.R.string.route_share_link_title)));
                        }
                    }).show(getView());
        }

        @Override
        public void onRouteShare(GroupMediaSlidingUpPanel panel, PullRouteModel route) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            new GroupShareDialog(requireContext(), dialogHost, currentGroup, currentUser, route,
                    new GroupShareDialog.OnCloseListener() {
                        @Override
                        public void onClose() {
                            // Share Link
                            Intent shareLink = new Intent(Intent.ACTION_SEND);
                            shareLink.setType("text/plain");
                            shareLink.putExtra(Intent.EXTRA_SUBJECT, getString(com.zenlavik.nv.camera.R.string.route_share_link_title));
                            shareLink.putExtra(Intent.EXTRA_TEXT, route.getUniqueKey());
                            startActivity(Intent.createChooser(shareLink, getString(com.zenlavik.nv.camera.R.string.route_share_link_title)));
                        }
                    }).show(getView());
        }

        @Override
        public void onDrawingShare(GroupMediaSlidingUpPanel panel, DrawingItem drawing) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            new GroupShareDialog(requireContext(), dialogHost, currentGroup, currentUser, drawing,
                    new GroupShareDialog.OnCloseListener() {
                        @Override
                        public void onClose() {
                            // Share Link
                            Intent shareLink = new Intent(Intent.ACTION_SEND);
                            shareLink.setType("text/plain");
                            shareLink.putExtra(Intent.EXTRA_SUBJECT, getString(com.zenlavik.nv.camera.R.string.drawing_share_link_title));
                            shareLink.putExtra(Intent.EXTRA_TEXT, drawing.getKey());
                            startActivity(Intent.createChooser(shareLink, getString(com.zenlavik.nv.camera.R.string.drawing_share_link_title)));
                        }
                    }).show(getView());
        }

        @Override
        public void onPointShare(GroupMediaSlidingUpPanel panel, PointModel pin) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            new GroupShareDialog(requireContext(), dialogHost, currentGroup, currentUser, pin,
                    new GroupShareDialog.OnCloseListener() {
                        @Override
                        public void onClose() {
                            // Share Link
                            Intent shareLink = new Intent(Intent.ACTION_SEND);
                            shareLink.setType("text/plain");
                            shareLink.putExtra(Intent.EXTRA_SUBJECT, getString(com.zenlavik.nv.camera.R.string.point_share_link_title));
                            // Pins share their link, as posts, routes and drawings do.
                            shareLink.putExtra(Intent.EXTRA_TEXT, pin.getUniqueKey());
                            startActivity(Intent.createChooser(shareLink, getString(com.zenlavik.nv.camera.R.string.point_share_link_title)));
                        }
                    }).show(getView());
        }

        @Override
        public void onPostDelete(GroupMediaSlidingUpPanel panel, Post post) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(com.zenlavik.nv.camera.R.string.alert_post_delete_title))
                    .setContentText(getString(com.zenlavik.nv.camera.R.string.alert_post_delete_message))
                    .setCancelText(getString(com.zenlavik.nv.camera.R.string.confirm_cancel))
                    .setConfirmText(getString(com.zenlavik.nv.camera.R.string.confirm_delete))
                    .setConfirmClickListener((FNAlertDialog.OnSweetClickListener) sweetAlertDialog -> {
                        // The confirm dialog is dismissed before the request starts, so a slow
                        // request does not leave it on screen.
                        sweetAlertDialog.dismissWithAnimation();
                        PostService.deletePost(post, new AttachmentEventNotifier() {
                            @Override
                            public void onDataReady(ApiError error, Post result) {
                                // The delete request finishes asynchronously, so the fragment may
                                // have been detached in the meantime. Attachment is checked again
                                // before any UI is touched.
                                if (!isAdded()) {
                                    return;
                                }
                                if (error == null) {
                                    // The local post is removed before the panels refresh, so both
                                    // lists are rebuilt without it.
                                    removePost(result);
                                    mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(),
                                            postsById.values(), memberMap.values());
                                    chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                                    // The post panel is only closed when it is showing exactly the
                                    // deleted post. Other open posts stay visible.
                                    if (!postPanel.isHidden() && postPanel.getCurrentPost() != null
                                            && postPanel.getCurrentPost().equals(result)) {
                                        postPanel.hidePanel();
                                    }
                                } else {
                                    // On failure, local state is left unchanged and the server
                                    // error is shown with the message.
                                    AlertDialogs.showApiErrorDialog(requireContext(), getString(com.zenlavik.nv.camera.R.string.msg_delete_post_failed), error);
                                }
                            }
                        });
                    }).show();
        }

        @Override
        public void onDrawingDelete(GroupMediaSlidingUpPanel panel, DrawingItem drawing) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(com.zenlavik.nv.camera.R.string.alert_drawing_delete_title))
                    .setContentText(getString(com.zenlavik.nv.camera.R.string.alert_drawing_delete_message))
                    .setCancelText(getString(com.zenlavik.nv.camera.R.string.confirm_cancel))
                    .setConfirmText(getString(com.zenlavik.nv.camera.R.string.confirm_delete))
                    .setConfirmClickListener((FNAlertDialog.OnSweetClickListener) sweetAlertDialog -> {
                        sweetAlertDialog.dismissWithAnimation();
                        DrawingSync.deleteDrawing(drawing, new NodeLinkConsumer() {
                            @Override
                            public void onDataReady(ApiError error, DrawingItem result) {
                                if (!isAdded()) {
                                    return;
                                }
                                if (error == null) {
                                    // The drawing is removed from local state first, so the
                                    // refreshed media and chat panels no longer list it.
                                    removeDrawing(result);
                                    mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(),
                                            postsById.values(), memberMap.values());
                                    chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                                } else {
                                    AlertDialogs.showApiErrorDialog(requireContext(), getString(com.zenlavik.nv.camera.R.string.msg_delete_group_drawing_failed), error);
                                }
                            }
                        });

                    }).show();
        }

        @Override
        public void onPointDelete(GroupMediaSlidingUpPanel panel, PointModel pin) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(com.zenlavik.nv.camera.R.string.alert_point_delete_title))
                    .setContentText(getString(com.zenlavik.nv.camera.R.string.alert_point_delete_message))
                    .setCancelText(getString(com.zenlavik.nv.camera.R.string.confirm_cancel))
                    .setConfirmText(getString(com.zenlavik.nv.camera.R.string.confirm_delete))
                    .setConfirmClickListener((FNAlertDialog.OnSweetClickListener) sweetAlertDialog -> {
                        sweetAlertDialog.dismissWithAnimation();
                        PointManager.deletePoint(pin, new LinkNotifier() {
                            @Override
                            public void onDataReady(ApiError error, PointModel result) {
                                if (!isAdded()) {
                                    return;
                                }
                                if (error == null) {
                                    // The pin is removed together with its marker, so the map,
                                    // media list and chat are all refreshed from state that no
                                    // longer holds it.
                                    removePin(result, true);
                                    mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(),
                                            postsById.values(), memberMap.values());
                                    chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                                    // The pin panel is only closed when it is showing the pin that
                                    // was just deleted.
                                    if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null
                                            && pinPanel.getCurrentPin().equals(result)) {
                                        pinPanel.hidePanel();
                                    }
                                } else {
                                    AlertDialogs.showApiErrorDialog(requireContext(), getString(com.zenlavik.nv.camera.R.string.msg_delete_group_pin_failed), error);
                                }
                            }
                        });

                    }).show();
        }

        @Override
        public void onRouteDelete(GroupMediaSlidingUpPanel panel, PullRouteModel route) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(com.zenlavik.nv.camera.R.string.alert_route_delete_title))
                    .setContentText(getString(com.zenlavik.nv.camera.R.string.alert_route_delete_message))
                    .setCancelText(getString(com.zenlavik.nv.camera.R.string.confirm_cancel))
                    .setConfirmText(getString(com.zenlavik.nv.camera.R.string.confirm_delete))
                    .setConfirmClickListener((FNAlertDialog.OnSweetClickListener) sweetAlertDialog -> {
                        sweetAlertDialog.dismissWithAnimation();
                        RouteService.deleteRoute(route, new EventDispatcher() {
                            @Override
                            public void onDataReady(ApiError error, PullRouteModel result) {
                                if (!isAdded()) {
                                    return;
                                }
                                if (error == null) {
                                    // The route is removed locally before both panels are rebuilt
                                    // from routeMap.
                                    removeRoute(result);
                                    mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(),
                                            postsById.values(), memberMap.values());
                                    chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                                } else {
                                    AlertDialogs.showApiErrorDialog(requireContext(), getString(com.zenlavik.nv.camera.R.string.msg_delete_group_route_failed), error);
                                }
                            }
                        });

                    }).show();
        }
    };
    private GroupMapLayer clusterLayer;
    GroupMapItem newPinItem;
    private Long pendingPinId = null;
    private Long pendingRouteId = null;
    private Long pendingDrawingId = null;
    private Long pendingPostId = null;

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

    private GroupPanel.DrawerCallback channelListListener = new GroupPanel.DrawerCallback() {

        @Override
        public void onDrawerClosed() {
            groupPanel.showGuide(1);
        }

        @Override
        public void onDrawerOpened(ArrayList<GroupLocation> list) {
            Tracker.start();
            if (!isAdded()) return;

            removeMapItems(list);
        }

        @Override
        public void onMembersChanged() {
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
                refreshSearchRoutesView(list);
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
                        if (((GroupLocation) item).isPinned()) {
                            selectedUser = item;
                        }
                    }
                }
                groupPanel.updateChannels(channelList);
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
                showAllMemberButton.setVisibility(View.VISIBLE);
                showAllMemberIcon.setVisibility(View.VISIBLE);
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
            return (clusterLayer != null && clusterLayer.onMarkerClick(marker))
                    || (memberLayer != null && memberLayer.onMarkerClick(marker));
        }

    };

    private ClusterManager.OnClusterClickListener<GroupMapItem> clusterTapListener = new ClusterManager.OnClusterClickListener<GroupMapItem>() {

        @Override
        public boolean onClusterClick(Cluster<GroupMapItem> cluster) {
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
                clusterPanel.setData(currentGroup, currentUser, itemList, memberMap.values());
                clusterPanel.showPanel();
            }


            chatPanel.resetPanel();
            mediaPanel.hidePanel();
            pinPanel.hidePanel();
            postPanel.hidePanel();
            return true;
        }

    };

    private ClusterManager.OnClusterItemClickListener<GroupMapItem> clusterItemTapListener = new ClusterManager.OnClusterItemClickListener<GroupMapItem>() {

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
                    if (!clusterPanel.isHidden()) chatPanelOpened = true;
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
    private View rootOverlay;

    /**
     * 地圖上有的 item 點開顯示詳細資料的 View
     */
    private MapProvider.InfoWindowAdapter markerViewAdapter = new MapProvider.InfoWindowAdapter() {

        @Override
        public View getInfoWindow(final MapMarker marker) {
            Tracker.start();
            // Before both layers exist there is nothing to show, and returning null falls back to
            // the map provider's default window.
            if (clusterLayer == null || memberLayer == null) return null;

            // Hits from both layers go into one ordered map. Entries from memberLayer
            // overwrite equal keys from clusterLayer and are appended after them.
            LinkedHashMap items = clusterLayer.getItemsAt(marker);
            items.putAll(memberLayer.getItemsAt(marker));

            // 回傳第一個可顯示的成員項目
            for (Map.Entry keyValuePair : (Set<Map.Entry>) items.entrySet()) {
                GroupMapItem item = (GroupMapItem) keyValuePair.getKey();
                Object itemData = keyValuePair.getValue();
                // Only TYPE_MEMBER entries can produce a window. Entries with null data or an
                // unknown data class are skipped, and the loop returns the first view it builds.
                if (item.type != GroupMapItem.ItemType.TYPE_MEMBER) continue;

                // 用來顯示的 View
                GroupMapOverlayView overlayView;

                if (itemData == null) continue;

                if (itemData instanceof Message2) {
                    // CheckIn marker
                    final Message2 message = (Message2) itemData;
                    overlayView = new GroupMapOverlayView(requireContext(), message, new GroupMapOverlayView.OverlayListener<Message2>() {
                        @Override
                        public void onClick(GroupMapOverlayView overlayView, Message2 message) {
                            Logger.debug(TAG, "onMarkerViewClick: " + message);
                            if (message.getType() == EventType.PICTURE_SEND) {
                                showChatPhotoAlbum(message);
                            }
                        }

                        @Override
                        public void onClose(GroupMapOverlayView overlayView, Message2 message) {
                            updateChatMarker(message);
                        }

                        @Override
                        public void onTimeout(GroupMapOverlayView overlayView, Message2 message) {
                            updateChatMarker(message);
                        }
                    });
                } else if (itemData instanceof PointModel) {
                    // Pin point
                    final PointModel pinItem = (PointModel) itemData;
                    overlayView = new GroupMapOverlayView(requireContext(), pinItem, new GroupMapOverlayView.OverlayListener<PointModel>() {
                        @Override
                        public void onClick(GroupMapOverlayView overlayView, PointModel pinItem) {
                            Logger.debug(TAG, "onMarkerViewClick: " + pinItem);

                            // 選取 PIN 點, 不在畫面內時移動鏡頭過去
                            GroupMapItem mapItem = pinMarkers.get(pinItem.getId());
                            if (mapItem != null) {
                                // Selection is cleared first so the member highlight and the pin
                                // detail panel are not shown together.
                                setSelectedItem(null);
                                onMemberSelected(null);
                                LatLng2 target = mapItem.getLatLng();
                                // The camera moves only when the pin is off screen, so a visible
                                // pin does not jump the view.
                                if (isOffScreen(target)) moveCameraTo(target, false);
                            }
                            // These flags record which panels were open when the pin details were
                            // shown.
                            if (!mediaPanel.isPanelHidden()) isTracking = true;
                            if (!clusterPanel.isHidden()) chatPanelOpened = true;
                            pinPanel.showAnchored(pinItem, memberMap.values());
                        }

                        @Override
                        public void onClose(GroupMapOverlayView overlayView, PointModel pinItem) {
                            updateClusterPin(pinItem);
                        }

                        @Override
                        public void onTimeout(GroupMapOverlayView overlayView, PointModel pinItem) {
                            updateClusterPin(pinItem);
                        }
                    });
                } else if (itemData instanceof DrawingItem) {
                    // DrawMark
                    final DrawingItem drawingItem = (DrawingItem) itemData;
                    overlayView = new GroupMapOverlayView(requireContext(), drawingItem, new GroupMapOverlayView.OverlayListener<DrawingItem>() {
                        @Override
                        public void onClick(GroupMapOverlayView overlayView, DrawingItem clickedDrawing) {
                            Logger.debug(TAG, "onMarkerViewClick: " + clickedDrawing);

                            // Lookup uses the clicked drawing's id, but drawing and framing use
                            // the captured drawingItem. Both come from the same overlay view.
                            MapOverlay overlay = drawingOverlaysById.get(clickedDrawing.getDrawingId());
                            if (overlay == null)
                                overlay = addDrawingOverlay(drawingItem);  // 沒有就畫到地圖上
                            if (overlay != null) {
                                setSelectedItem(null);
                                onMemberSelected(null);

                                if (map != null) {
                                    LatLng2 topLeft = drawingItem.getFirstPoint();
                                    LatLng2 bottomLeft = drawingItem.getThirdPoint();
                                    LatLng2 topRight = drawingItem.getSecondPoint();
                                    // 由其他三個角推算第四個角
                                    LatLng2 bottomRight = new LatLng2(bottomLeft.latitude + (topRight.latitude - topLeft.latitude), topRight.longitude - (topLeft.longitude - bottomLeft.longitude));

                                    LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
                                    builder.include(topLeft);
                                    builder.include(topRight);
                                    builder.include(bottomLeft);
                                    builder.include(bottomRight);
                                    LatLngBounds2 bounds = builder.build();

                                    // Padding 0 fits the drawing edge to edge. Unlike the route
                                    // branch, the map view's size is not used here.
                                    map.moveCamera(CameraUpdateFactory2.latLngBounds(bounds, 0));
                                }
                            }
                        }

                        @Override
                        public void onClose(GroupMapOverlayView overlayView, DrawingItem drawingItem) {
                            updateDrawing(drawingItem);
                        }

                        @Override
                        public void onTimeout(GroupMapOverlayView overlayView, DrawingItem drawingItem) {
                            updateDrawing(drawingItem);
                        }
                    });
                } else if (itemData instanceof PullRouteModel) {
                    // PullRoute
                    final PullRouteModel routeItem = (PullRouteModel) itemData;
                    overlayView = new GroupMapOverlayView(requireContext(), routeItem, new GroupMapOverlayView.OverlayListener<PullRouteModel>() {
                        @Override
                        public void onClick(GroupMapOverlayView overlayView, final PullRouteModel clickedRoute) {
                            Logger.debug(TAG, "onMarkerViewClick: " + clickedRoute);

                            // 點擊路線, 移動視角到整條路線
                            ArrayList<MapPolyline> routePolylines = routeLines.getValues(routeItem.getId());
                            // routeLines keys lines by the route id of the captured routeItem, not
                            // by the clickedRoute argument. A route not drawn yet is drawn first
                            // so there are lines to frame.
                            if (routePolylines == null)
                                routePolylines = addRouteLine(routeItem);  // 沒有就畫到地圖上
                            if (routePolylines != null) {
                                setSelectedItem(null);
                                onMemberSelected(null);

                                LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
                                boolean hasPoints = false;
                                for (MapPolyline routePolyline : routePolylines) {
                                    // Polylines with no points are skipped so they add nothing to
                                    // the bounds. With no points at all the camera stays.
                                    if (map == null || routePolyline.getPoints().size() <= 0)
                                        continue;
                                    for (LatLng2 point : routePolyline.getPoints()) {
                                        builder.include(point);
                                        hasPoints = true;
                                    }
                                }
                                if (!hasPoints) return;
                                // Every point of every polyline belonging to the route goes into
                                // one bounds, so the camera frames the whole route and not only
                                // the clicked segment.
                                LatLngBounds2 bounds = builder.build();

                                // padding 為地圖短邊的五分之一
                                int viewWidth = mapView.getWidth();
                                int viewHeight = mapView.getHeight();
                                // Padding is one fifth of the map view's shorter side. On a
                                // 1080x1920 view that is 1080 / 5 = 216 pixels on every edge. A
                                // view not yet laid out gives 0.
                                int padding = ((viewWidth > viewHeight) ? viewHeight : viewWidth) / 5;
                                map.moveCamera(CameraUpdateFactory2.latLngBounds(bounds, padding));
                            }
                        }

                        @Override
                        public void onClose(GroupMapOverlayView overlayView, PullRouteModel routeItem) {
                            refreshRoute(routeItem);
                        }

                        @Override
                        public void onTimeout(GroupMapOverlayView overlayView, PullRouteModel routeItem) {
                            refreshRoute(routeItem);
                        }
                    });
                } else if (itemData instanceof CommentItem) {
                    final CommentItem commentItem = (CommentItem) itemData;
                    overlayView = new GroupMapOverlayView(requireContext(), commentItem, new GroupMapOverlayView.OverlayListener<CommentItem>() {
                        @Override
                        public void onClick(GroupMapOverlayView overlayView, CommentItem commentItem) {
                            if (commentItem.getType() == PostTarget.POINT) {
                                // The pin is looked up by the comment's target id. An id that is
                                // not in pinsById passes null to removePin.
                                PointModel pinItem = pinsById.get(commentItem.getTargetId());
                                removePin(pinItem);
                            } else if (commentItem.getType() == PostTarget.POST) {
                                // 貼文不需處理
                            }
                        }

                        @Override
                        public void onClose(GroupMapOverlayView overlayView, CommentItem commentItem) {
                            updateComment(commentItem);
                        }

                        @Override
                        public void onTimeout(GroupMapOverlayView overlayView, CommentItem commentItem) {
                            updateComment(commentItem);
                        }
                    });
                } else {
                    continue;
                }

                // The view is scaled through dialogHost before it is returned, so its sizes follow
                // the same responsive scale as the other dialogs.
                dialogHost.scaleTree(overlayView);

                return overlayView;
            }
            return null;
        }
    };

    private TrackIdListener sharingListener = new TrackIdListener() {
        @Override
        public void onTrackIdsChanged(ArrayList<Long> changedIds) {
            applyViewState();
            groupPanel.updateMembers(memberMap.values());
            // The ${GROUP_NAME} placeholder in the string resource is replaced literally with the
            // group name.
            if (changedIds.contains(currentGroup.getId()))
                ToastHelper.showToast(requireContext(), getString(R.string.toast_sharing_add_1h).replace("${GROUP_NAME}", currentGroup.getName()), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTrackMapChanged(HashMap<Long, TrackRecord> trackMap) {
            groupPanel.updateMembers(memberMap.values());
        }

        @Override
        public void onTrackIdsRemoved(ArrayList<Long> changedIds) {
            applyViewState();
            groupPanel.updateMembers(memberMap.values());

            // currentGroup must be set before this listener fires; its id decides whether the
            // toast is shown.
            if (changedIds.contains(currentGroup.getId()))
                ToastHelper.showToast(requireContext(), getString(R.string.toast_sharing_stop), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 畫路線的監聽器
     */
    private CreateRouteView.CreateRouteListener createRouteListener = new CreateRouteView.CreateRouteListener() {
        @Override
        public void onSearchLocationClick(CreateRouteView routeView) {
            locationSearchView.setVisibility(View.VISIBLE);
            applyViewState();
        }

        @Override
        public void onRouteValidChanged(CreateRouteView routeView, boolean status) {
            applyViewState();
        }

        @Override
        public void onPositionClick(CreateRouteView routeView) {
            LatLng2 latLng = getCurrentLocationFilter();
            if (latLng != null) moveCameraTo(latLng, true);
        }

        @Override
        public void onPinVisibleChanged(final CreateRouteView routeView, boolean isVisible) {
            // 依開關顯示或移除地圖上所有的 PIN
            for (PointModel pinItem : pinsById.values()) {
                if (isVisible) {
                    if (!pinMarkers.containsKey(pinItem.getId())) {
                        LatLng2 latLng = pinItem.getLatLng();
                        if (latLng != null) addPinMarker(pinItem, latLng, false);
                    }
                } else {
                    removePinMarker(pinItem, false);
                }
            }
            updateClusterItems();
        }
    };

    // 追蹤介面的監聽器
    private CreateTrackingView.TrackingListener createTrackingListener = new CreateTrackingView.TrackingListener() {
        @Override
        public void onStartTracking() {
            checkInManager.resumeTracking();
        }

        @Override
        public void onPositionClick(CreateTrackingView trackingView) {
            UserLocation userLocation = memberMap.get(currentUser.getUserId());
            if (userLocation != null) {
                // 已選取自己時切換指北模式, 否則移動到自己的位置
                if (currentMember != null && currentMember.equals(userLocation)) {
                    setCompassMode(!isPanelFlagSet());
                    createTrackingView.setPositionIcon(isPanelFlagSet() ? R.drawable.icon_img_north_niddie : R.drawable.icon_img_my_position);
                } else {
                    setSelectedItem(memberMarkers.get(userLocation.getUserId()));
                    final LatLng2 latLng = getCurrentLocationFilter();
                    if (latLng != null) {
                        // onMemberSelected runs whether the camera move finishes or is cancelled,
                        // so the selection is still applied after an interrupted animation.
                        moveCameraToWithCallback(latLng, true, new MapProvider.CancelableCallback() {
                            @Override
                            public void onCancel() {
                                onMemberSelected(userLocation);
                            }

                            @Override
                            public void onFinish() {
                                onMemberSelected(userLocation);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onPinVisibleChanged(CreateTrackingView trackingView, boolean isVisible) {
            // Same pin show/hide rule as the route view listener, applied from the tracking view.
            for (PointModel pinItem : pinsById.values()) {
                if (isVisible) {
                    if (!pinMarkers.containsKey(pinItem.getId())) {
                        LatLng2 latLng = pinItem.getLatLng();
                        if (latLng != null) addPinMarker(pinItem, latLng, false);
                    }
                } else {
                    removePinMarker(pinItem, false);
                }
            }
            updateClusterItems();
        }

        @Override
        public void onClearTracking() {
            checkInManager.reset();
            selectedUser = null;
            // The tracking flag on currentGroup is written on the Realm worker thread, not on the
            // UI thread.
            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    currentGroup.setPinned(false);
                }
            }).start();
        }

        @Override
        public void onMapSwitch(CreateTrackingView trackingView) {
            toggleMapType();
        }

        @Override
        public void onFinishTracking() {
            // The route is only created once the session listener delivers the final points, so
            // finishing is asynchronous.
            checkInManager.setSessionListener(new RouteListener() {
                @Override
                public void onRouteUpdated(ArrayList<LatLng2> points, double distance, float maxSpeed, long duration) {
                    Tracker.start();
                    // toHexString of the ARGB color, then characters 2 to 8 drop the alpha byte.
                    // 0xFF3366CC gives "ff3366cc", which becomes "#3366cc". A color with alpha
                    // below 0x10 gives fewer than 8 hex digits, and substring then throws.
                    String colorString = "#" + Integer.toHexString(createRouteView.getRouteColor()).substring(2, 8);
                    String title = getActionBar().getEditTitleText();
                    // An empty title falls back to the hint text shown in the action bar.
                    if (title.length() == 0) title = getActionBar().getEditTitleHintText();
                    // The duration is narrowed from long to int when the route is created.
                    createRoute(title, (int) duration, colorString, points.toArray(new LatLng2[0]));
                    selectedUser = null;
                    new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            currentGroup.setPinned(false);
                        }
                    }).start();
                }
            });
        }

        @Override
        public void onPauseTracking() {
            checkInManager.pauseTracking();
        }

        @Override
        public void onMinimize() {
            finish();
            // 追蹤中且追蹤介面已收起時, 才顯示追蹤提示
            trackingIndicator.setVisibility(createTrackingView.getTrackingState() != 0 && createTrackingView.getVisibility() == View.GONE && selectedUser != null && selectedUser.getId() == currentGroup.getId() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onStartNewTracking() {
            // The tracking session is bound to the current group's id, and selectedUser marks that
            // group as the one being tracked.
            checkInManager.setCurrentId(currentGroup.getId());
            selectedUser = currentGroup;
            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    currentGroup.setPinned(true);
                }
            }).start();
        }
    };

    // 公告視窗關閉時, 縮小公告列並顯示底部區塊
    private BulletinPopup.OnCloseListener bulletinListener = new BulletinPopup.OnCloseListener() {
        @Override
        public void onClose() {
            bulletinBoardView.setMinimize(true);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    };

    // 點擊後打開公告提示窗
    private BulletinPullerBar.PullerClickListener bulletinClickListener = new BulletinPullerBar.PullerClickListener() {
        @Override
        public void onClick(View view) {
            // Both panel flags are cleared before the panels refresh, so no panel reopens behind
            // the bulletin popup.
            chatPanelOpened = false;
            isTracking = false;
            refreshAllPanels();
            bottomListPanel.show(bulletinsById.values());
        }
    };

    // 依被監聽 View 的高度調整底部區塊的上邊距
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The margin is applied on the first layout. After that it is reapplied only when the
            // bottom edge moves.
            if (bottom == oldBottom && !enabledFlag) return;

            enabledFlag = false;
            // 28 is added to the observed view's height to get the top margin. A 100 px view gives
            // a margin of 128.
            int margin = v.getHeight() + 28;

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomLayout.getLayoutParams();
            params.topMargin = margin;
            bottomLayout.setLayoutParams(params);
        }
    };

    private SizeListener mapStateListener = new SizeListener() {
        @Override
        public void onSizeChanged(int width, int height) {
            // The guide is shown only for a reported size of exactly 4 by 2, and only while the
            // drawer is open.
            if (width == 4 && height == 2) {
                if (groupPanel.isDrawerOpen())
                    groupPanel.showGuide(2);
            }
        }
    };
    private ImageView menuButton;
    GroupMapItem pinAdapterB;
    private DrawingToolBarPopup drawingToolBar;
    private View overlayView;
    VoiceRow voiceRow;
    private PinItemView audioGuidePanel;
    private CachedFile currentFile;
    private ArrayList<CachedFile> cachedFiles = new ArrayList<>();
    private Thread memberThread = new Thread();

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
                        ((CheckInCardDialog) checkInCardDialog).refreshCards();
                    }
                } else if (item.pin.getType() == PoiType.AUDIO_GUIDE) {
                    removeMemberById(item.pinId);
                } else if (item.pin.getType() == PoiType.SPEED_CAM) {
                    PointModel cameraPin = null;
                    if (speedCamDialog != null) {
                        cameraPin = speedCamDialog.getPin();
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
                    if (!SpeedCamManager.shouldAlert(item.pin, currentUser.getUserId())) {
                        continue;
                    }

                    // If check-in is already active for the current group, entering the circle
                    // only registers the pin; the card, notice and notification path is used
                    // otherwise.
                    if (CheckInManager.getInstance().getActiveIds().contains(currentGroup.getId())) {
                        registerPinReceiver(item.pin);
                    } else {
                        if (camManager.isConcealed(item.pin.getId())) {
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
                        if (!MainActivity.isForeground()) {
                            showPinNotification(item.pin, placeName, message);
                        }
                    }
                } else if (item.pin.getType() == PoiType.AUDIO_GUIDE) {
                    if (camManager.isConcealed(item.pin.getId())) {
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
                        ((CheckInCardDialog) checkInCardDialog).addCard(checkInItem.pin);
                    }
                } else {
                    showCheckInPanel();
                }

                if (checkInNotice != null) {
                    // Any speech in progress is paused so the check-in notice is heard right away.
                    if (speechManager.isSpeaking()) {
                        speechManager.pause();
                    }
                    speechManager.speak(SpeechManager.Mode.CHECK_IN, checkInNotice);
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
                    if (speedCamDialog != null) {
                        cameraPin = speedCamDialog.getPin();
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
    private DrawerView.DrawingListener drawingListener = new DrawerView.DrawingListener() {
        @Override
        public LatLng2 samplePoint(int x, int y) {
            return null;
        }

        @Override
        public void onDrawingStarted(DrawerView view) {

        }

        @Override
        public void onStateChanged(boolean canRedo, boolean canUndo) {
            if (drawingToolBar != null) {
                drawingToolBar.setUndoEnabled(canUndo);
                drawingToolBar.setRedoEnabled(canRedo);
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
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(com.zenlavik.nv.camera.R.color.dw_primary));
                    break;
                case 1:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(com.zenlavik.nv.camera.R.color.dw_secondary));
                    break;
                case 2:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(com.zenlavik.nv.camera.R.color.dw_danger));
                    break;
                case 3:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(com.zenlavik.nv.camera.R.color.dw_safe));
                    break;

                case 4:
                    drawerView.setMode(DrawerView.DrawMode.ERASER);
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

    private GroupLocationSearchView.SearchListener locationSearchListener = new GroupLocationSearchView.SearchListener() {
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
            onMemberSelected((UserLocation) null);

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
            voiceRow.start = second;
            voiceRow.end = second;
        }

        @Override
        public void onStarted(AudioPlayer audioPlayer) {
            Tracker.start();
            voiceRow.muted = true;
            voiceRow.visible = true;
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

            voiceRow.muted = false;
            voiceRow.end = 0;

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
                    voiceRow.media = voiceItem;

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
            voiceRow.muted = false;
            voiceRow.end = 0;
        }

        @Override
        public void onStopped(AudioPlayer audioPlayer, String fileName) {
            Tracker.start();
            File reNameFile;
            // When the recorder view is not visible the stopped recording is kept and queried like
            // a finished one; when it is visible the recording is discarded, start is reset, and
            // pending photos are sent without a voice item.
            if (!voiceRow.visible) {
                reNameFile = new File(fileName);
                File newFile = new File(MyApplication.cacheDirPath + "voice/", "tempAudio.wav");
                if ((newFile.getParentFile().exists() || newFile.getParentFile().mkdirs()) &&
                        (!newFile.exists() || newFile.delete()) && reNameFile.renameTo(newFile)) {
                    reNameFile = newFile;
                }
            } else {
                voiceRow.start = 0;
                reNameFile = null;
            }

            voiceRow.muted = false;
            voiceRow.end = 0;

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
                        voiceRow.media = voiceItem;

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
    private ImageView mapLayerButton;
    private View headerView;
    private ArrayList<CachedFile> pendingFiles = new ArrayList<>();
    private Group trackingGroup = null;
    private View panelView;
    private MapProvider speedCamMap;
    private CameraState cameraPosition;

 //map
    private ImageView imageView;
    private boolean isHost;
    private boolean isAdmin;
    private boolean isAnimating = false;
    private MapOverlay mapMarkerOptions;
    private ImageView actionIcon;
    private FNUnreadImageView unreadIcon;
    private Long focusedDrawingId = null;
    private View showAllMemberView;
    private View mapSwitchView;
    private boolean pendingChatOpen;
    private PointModel pendingPoint;

    private SizeListener guideListener = new SizeListener() {
        @Override
        public void onSizeChanged(int state, int subState) {
            // This reacts only to state 4 with sub-state 2, and only while the drawer is expanded.
            if (state == 4 && subState == 2 && groupPanel.isDrawerOpen()) {
                groupPanel.closeDrawer();
            }
        }
    };


    private boolean isSpeedCamShowing() {
        SlidingDialog slidingDialog = speedCamDialog;
        return slidingDialog != null && slidingDialog.isShowing();
    }

    /**
     * Returns true if at least one tracked pin is not concealed; an empty list gives false.
     */
    private boolean hasUnseenPins() {
        for (PinSector item : pinItems) {
            if (!camManager.isConcealed(item.pin.getId())) {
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
        final GroupMapLayer clusterLayer = this.memberLayer;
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
                            event.record(TAG, "memberCluster stop");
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
                        event.record(TAG, "memberCluster stop");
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
                            clusterLayer.cluster();
                            event.record(TAG, "memberCluster: removeItems: " + removeItems.size() +
                                    ", updateItems: " + updateItems.size() +
                                    ", addItems: " + addItems.size() + ", position: " +
                                    (updateItems.size() > 0 ? updateItems.get(0).getLatLng() : null));
                        }
                    });

                    event.record(TAG, "memberCluster process: " + addItems.size());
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
            LatLngBounds2 bounds = map.getProjection().getVisibleRegion().latLngBounds;
            clusterThread = new Thread(new ClusterFilterTask(this,
                    items, selected,
                    bounds,
                    clusterLayer,
                    zoomedOut));
            clusterThread.start();
        }
    }


    /**
     * Adds two end buttons: the location-sharing toggle, then the drawer menu. A guide is then
     * anchored to the last end image.
     */
    private void setupActionBarButtons() {

        FNActionBar bar = getActionBar();

        // The icon reflects the sharing state at the time the bar is built; it is refreshed only
        // when applyViewState runs again.
        bar.setEndImage(
            checkInManager.getActiveIds().contains(Long.valueOf(currentGroup.getId())) ? R.drawable.btn_nav_position_signal_on : R.drawable.btn_nav_position_signal_off,
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Tracker.start();
                    // The id is passed here without Long.valueOf. The sharing state is read again
                    // on each click, so the button toggles against the current state.
                    if (checkInManager.getActiveIds().contains(currentGroup.getId())) {
                        checkInManager.removeCheckIn(
                            Long.valueOf(currentGroup.getId()),
                            new SwitchListener() {

                                @Override
                                public void onToggle(boolean enabled, final Runnable c) {
                                    // Only a successful toggle writes to the group model. It does
                                    // so on a Realm worker thread, then posts the completion
                                    // runnable c back to the view.
                                    if (enabled) {
                                        new RealmWorkerThread(
                                            new RealmThreadTask() {

                                                @Override
                                                public void run() {
                                                    currentGroup.setEnabled(false);
                                                    post(c);
                                                }
                                            }
                                        )
                                            .start();
                                    } else {
                                        // On failure, c runs right away and the model is not
                                        // changed.
                                        c.run();
                                    }
                                }
                            }
                        );
                    } else {
                        // 分享時間限制 8 小時
                        final long l = System.currentTimeMillis() + (1000L * 60 * 60 * 8);
                        // The sharing expiry l is computed once, so the record and the stored
                        // expiry always hold the same timestamp.
                        TrackRecord b = new TrackRecord(currentGroup.getId(), l, currentGroup.getInterval(), currentGroup.getPrecision());
                        checkInManager.startCheckInRecord(
                            GroupMapFragment.this.requireActivity(),
                            b,
                            new SwitchListener() {

                                @Override
                                public void onToggle(boolean enabled, final Runnable c) {
                                    if (enabled) {
                                        new RealmWorkerThread(
                                            new RealmThreadTask() {

                                                @Override
                                                public void run() {
                                                    currentGroup.setEnabled(true);
                                                    // The duration matches the 8 hours used for l: 8 ×
                                                    // 60 × 60 × 1000 = 28,800,000 ms.
                                                    currentGroup.setDuration(1000L * 60 * 60 * 8);
                                                    currentGroup.setEndTime(l);
                                                    post(
                                                        new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                c.run();
                                                                // After sharing starts, receivers are registered
                                                                // only for pins that SpeedCamManager.shouldAlert
                                                                // reports for this user.
                                                                for (PinSector p : pinItems) {
                                                                    if (SpeedCamManager.shouldAlert(p.pin, currentUser.getUserId())) {
                                                                        registerPinReceiver(p.pin);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    );
                                                }
                                            }
                                        )
                                            .start();
                                    } else {
                                        c.run();
                                    }
                                }
                            }
                        );
                    }
                }
            }
        );

        bar.setEndImage(
            R.drawable.btn_nav_more_vertical,
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Tracker.start();
                    if (groupPanel.isDrawerOpen()) {
                        groupPanel.closeDrawer();
                    } else {
                        groupPanel.openDrawer();
                    }
                }
            }
        );

        // The last end image is the menu button added just above.
        final ArrayList<ImageView> endImages = bar.getEndImage();
        if (endImages.size() > 0) {
            endImages.get(endImages.size() - 1).post(
                new Runnable() {

                    @Override
                    public void run() {
                        Tracker.start();
                        // The post runs later, so the fragment may already be detached;
                        // requireActivity() would throw in that case.
                        if (!isAdded()) {
                            return;
                        }
                        // The size is checked again because the list may change before the posted
                        // runnable runs.
                        if (endImages.size() > 0) {
                            guideManager.show(
                                GroupMapFragment.this.requireActivity(),
                                endImages.get(endImages.size() - 1),
                                3,
                                1,
                                true
                            );
                        }
                    }
                }
            );
        }
    }

    /**
     * 狀態顯示
     * 要統一切換tab要在這邊切換
     */
    final void applyViewState() {
        // cameraLockFlags is a bit set: 0x01 group mode, 0x02 selecting a place, 0x04 drawing,
        // 0x08 route editing, 0x10 bar hidden, 0x40 tracking. The mode branches below are tested
        // in that order, so if several mode bits are set, the first one wins; for example flags
        // 0x05 shows group mode, not drawing.
        boolean isBarHidden = (cameraLockFlags & 0x10) == 16;
        boolean isGroupMode = (cameraLockFlags & 1) == 1;
        boolean isSelectingPlace = (cameraLockFlags & 2) == 2;
        boolean isDrawing = (cameraLockFlags & 4) == 4;
        boolean isRouteEditing = (cameraLockFlags & 8) == 8;
        boolean isTrackingMode = (cameraLockFlags & 0x40) == 64;

        FNActionBar bar = getActionBar();

        // The bar-hidden bit is ignored while route editing, so flags 0x18 still draws the
        // route-editing bar instead of hiding everything.
        if (isBarHidden && !isRouteEditing) {
            bar.hide();
            topLayout.setVisibility(View.GONE);
            chatPanel.setVisibility(View.GONE);
            addPinButton.setVisibility(View.GONE);
            audioGuideButton.setVisibility(View.GONE);
        } else {
            bar.reset();
            // bar.reset() clears the bar, so every branch below must set up its own title, start
            // image and end views after this point.
            bar.setNewApproveIndicator(expectantCount > 0);
            if (isGroupMode) {
                // Group mode needs currentGroup to be set; getId() is called on it directly.
                bar.applyCover(true, getResources().getColor(R.color.dw_white), 1f);
                // groupId is captured as a final local so the stop-sharing dialog acts on the
                // group that was shown when the bar was built.
                final long groupId = currentGroup.getId();

                bar.setGroupSharing(
                    true,
                    groupId,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            groupPanel.selectTab(GroupPanel.GroupTab.TAB_SHARING);
                        }
                    },
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            new FNAlertDialog(requireContext(), 3)
                                .setTitleText(getString(R.string.alert_reminder_title))
                                .setContentText(getString(R.string.alert_sharing_stop_group_message))
                                .setConfirmText(getString(R.string.confirm_cancel))
                                .setCancelText(getString(R.string.btn_ok))
                                .setCancelClickListener(
                                    new FNAlertDialog.OnSweetClickListener() {

                                        @Override
                                        public void onClick(FNAlertDialog sDialog) {
                                            sDialog.dismiss();
                                            checkInManager.removeCheckIn(
                                                Long.valueOf(groupId),
                                                new SwitchListener() {

                                                    @Override
                                                    public void onToggle(boolean enabled, final Runnable c) {
                                                        if (enabled) {
                                                            new RealmWorkerThread(
                                                                new RealmThreadTask() {

                                                                    @Override
                                                                    public void run() {
                                                                        currentGroup.setEnabled(false);
                                                                        post(c);
                                                                    }
                                                                }
                                                            )
                                                                .start();
                                                        } else {
                                                            c.run();
                                                        }
                                                    }
                                                }
                                            );
                                        }
                                    }
                                )
                                .show();
                        }
                    }
                );
                // Only group mode unlocks the drawer; every other mode locks it closed so a swipe
                // cannot open the group panel mid-task.
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                // The title shows online members against all known members, for example "Team
                // (3/7)" when 3 of the 7 entries in memberMap are online.
                bar.setTitleDefaultColor(
                    currentGroup.getName() + " (" + groupManager.getSubscriberIds(currentGroup).size() + "/" + memberMap.size() + ")",
                    Gravity.START,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            memberPopup.show(currentGroup, memberMap.values());
                        }
                    }
                );

                bar.setStartImage(
                    R.drawable.btn_nav_arrow_left_back,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            finish();
                        }
                    }
                );

                // This runs after reset() on every state change, so the sharing and menu buttons
                // are re-added each time rather than piling up.
                setupActionBarButtons();
                // With no bulletins, the bulletin board and bottom layout keep whatever visibility
                // they already had.
                if (bulletinsById.size() > 0) {
                    if (bulletinBoardView.isMinimized()) {
                        bottomLayout.setVisibility(View.VISIBLE);
                    } else {
                        bulletinBoardView.setVisibility(View.VISIBLE);
                        bottomLayout.setVisibility(View.GONE);
                    }
                }

                // addPinButton and audioGuideButton are reused here as indicators for unseen pins and
                // audio guides.
                addPinButton.setVisibility(hasUnseenPins() ? View.VISIBLE : View.GONE);
                audioGuideButton.setVisibility(audioGuides.size() > 0 ? View.VISIBLE : View.GONE);

                showAllMemberView.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                mapSwitchView.setVisibility(View.VISIBLE);
            } else if (isSelectingPlace) {
                bar.applyCover(true, getResources().getColor(R.color.dw_white), 1f);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                bar.setTitleDefaultColor(getString(R.string.title_drawing_select_place), Gravity.CENTER, null);
                bar.setHint(getString(R.string.drawing_select_place_message));
                bar.setStartImage(
                    R.drawable.btn_nav_arrow_left_back,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            finish();
                        }
                    }
                );
                bar.setEndText(
                    getString(R.string.confirm_start),
                    getResources().getColor(R.color.dw_primary),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            drawerView.clear();
                            drawerView.setDrawable(true);
                            drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                            drawerView.setOnDrawingListener(drawingListener);
                            // Assigning 4 replaces every other bit, including bar-hidden, so the
                            // screen moves straight from place selection to drawing only.
                            cameraLockFlags = 4;
                            applyViewState();
                            // drawingToolBar is shown only after applyViewState has rebuilt the
                            // views for drawing mode.
                            drawingToolBar.show(getView());
                            drawingToolBar.setListener(modeListener);
                        }
                    }
                );
                showAllMemberView.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                mapSwitchView.setVisibility(View.GONE);

                bulletinBoardView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                addPinButton.setVisibility(View.GONE);
                audioGuideButton.setVisibility(View.GONE);
            } else if (isDrawing) {
                bar.applyCover(true, getResources().getColor(R.color.dw_white), 1f);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                bar.setTitleDefaultColor(getString(R.string.title_drawing_draw), Gravity.CENTER, null);
                bar.setHint(getString(R.string.drawing_draw_message));
                bar.setStartImage(
                    R.drawable.btn_nav_arrow_left_back,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            finish();
                        }
                    }
                );
                bar.setEndText(
                    getString(R.string.confirm_finish),
                    getResources().getColor(R.color.dw_primary),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            // The progress overlay is shown before the asynchronous connectivity
                            // check, so the no-network path must hide it again.
                            createRouteProgress();
                            // The drawing tip is dismissed before the result is known, so it does
                            // not come back if the network check fails.
                            drawingToolBar.dismiss();
                            ConnectionReceiver.checkConnectivity(
                                requireContext(),
                                new ConnectionReceiver.ConnectionListener() {

                                    @Override
                                    public void onConnectionChecked(boolean isConnected) {
                                        if (isConnected) fetchMapRegion();
                                        else {
                                            hideRouteProgress();
                                            AlertDialogs.showTextDialog(requireContext(), getString(R.string.title_create_drawing), getString(R.string.msg_no_network));
                                        }
                                    }
                                }
                            );
                        }
                    }
                );
                bulletinBoardView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);

                addPinButton.setVisibility(View.GONE);
                audioGuideButton.setVisibility(View.GONE);
            } else if (isRouteEditing) {
                bar.applyCover(true, getResources().getColor(R.color.dw_primary), 1f);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                // action rebuilds the Confirm button; it runs now and again on each title edit, so
                // its color always matches the current route.
                Runnable action = new Runnable() {

                    @Override
                    public void run() {
                        // A route needs at least two points. With fewer, the button is grayed out
                        // and its click does nothing.
                        int colorId = createRouteView.getRoutePoints().length > 1 ? R.color.dw_white : R.color.dw_gray5;
                        bar.setEndText(
                            getString(R.string.confirm_confirm),
                            getResources().getColor(colorId),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Tracker.start();
                                    if (createRouteView.getRoutePoints().length > 1) {
                                        createRouteProgress();

                                        ConnectionReceiver.checkConnectivity(
                                            requireContext(),
                                            new ConnectionReceiver.ConnectionListener() {

                                                @Override
                                                public void onConnectionChecked(boolean isConnected) {
                                                    // saveRoute() is called from the connectivity
                                                    // callback; the progress overlay stays up until that
                                                    // path clears it.
                                                    if (isConnected) saveRoute();
                                                    else {
                                                        hideRouteProgress();
                                                        AlertDialogs.showTextDialog(
                                                            requireContext(),
                                                            editingRoute == null ? getString(R.string.msg_create_route_failed) : getString(R.string.msg_update_route_failed),
                                                            getString(R.string.msg_no_network)
                                                        );
                                                    }
                                                }
                                            }
                                        );
                                    }
                                }
                            }
                        );
                    }
                };

                final String handle = currentUser.getDisplayName();
                // The default title replaces the ${MEMBER} token with the user's display name; it
                // is also passed as the hint shown when the field is empty.
                String defaultMsg = getString(R.string.title_member_route).replace("${MEMBER}", handle);
                // currentGroupId stores the editable title text here, not a group id. It is seeded
                // with the default only once and then keeps the user's edits.
                if (currentGroupId == null) {
                    currentGroupId = defaultMsg;
                }
                bar.setEditTitle(
                    currentGroupId,
                    getResources().getColor(R.color.dw_white),
                    defaultMsg,
                    getResources().getColor(R.color.dw_gray7_50),
                    Gravity.CENTER,
                    new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Every keystroke writes the title back and rebuilds the end button.
                            currentGroupId = s.toString();
                            action.run();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    }
                );

                action.run();

                bar.setStartImage(
                    R.drawable.btn_nav_x_close_white,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            // After finish(), the tracking indicator is recomputed, since leaving
                            // route editing can reveal a tracking session running in the
                            // background.
                            finish();
                            trackingIndicator.setVisibility(
                                createTrackingView.getTrackingState() != 0 && createTrackingView.getVisibility() == View.GONE && selectedUser != null && selectedUser.getId() == currentGroup.getId()
                                    ? View.VISIBLE
                                    : View.GONE
                            );
                        }
                    }
                );

                bulletinBoardView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);

                addPinButton.setVisibility(View.GONE);
                audioGuideButton.setVisibility(View.GONE);
            } else if (isTrackingMode) {
                bar.applyCover(true, getResources().getColor(R.color.dw_primary), 1f);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                Runnable action = new Runnable() {

                    @Override
                    public void run() {
                        // In tracking mode the Details button is always white; it never depends on
                        // the title, although action is still re-run on each edit.
                        int colorId = R.color.dw_white;
                        bar.setEndText(
                            getString(R.string.btn_detail),
                            getResources().getColor(colorId),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Tracker.start();
                                    createTrackingView.toggleGpsInfo();
                                }
                            }
                        );
                    }
                };
                final String handle = currentUser.getDisplayName();
                String defaultMsg = getString(R.string.title_member_route).replace("${MEMBER}", handle);
                // Route editing and tracking share currentGroupId, so a title typed in one mode
                // carries over to the other.
                if (currentGroupId == null) {
                    currentGroupId = defaultMsg;
                }
                bar.setEditTitle(
                    currentGroupId,
                    getResources().getColor(R.color.dw_white),
                    defaultMsg,
                    getResources().getColor(R.color.dw_gray7_50),
                    Gravity.CENTER,
                    new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            currentGroupId = s.toString();
                            action.run();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    }
                );
                action.run();

                bar.setStartImage(
                    R.drawable.ic_basic_arrow_left_dk_normal,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            finish();
                        }
                    }
                );

                bulletinBoardView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                addPinButton.setVisibility(View.GONE);
                audioGuideButton.setVisibility(View.GONE);
            }

            // The location search view overrides whatever the mode branch built: it drops the
            // cover, locks the drawer and replaces the end views.
            if (locationSearchView.getVisibility() == View.VISIBLE) {
                bar.setCoverMode(false);

                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                bar.setTitleDefaultColor(getString(R.string.title_pin_place), Gravity.CENTER, null);
                bar.hideEndImages();
                bar.setStartImage(
                    R.drawable.btn_nav_arrow_left_back,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            finish();
                        }
                    }
                );
                bulletinBoardView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
            }

            // Any expanded or anchored panel, or an open chat, hides the bar. This runs after the
            // mode branches, so it overrides their bar.show state.
            if (
                pinPanel.isExpanded() ||
                chatPanel.isSlidingExpanded() ||
                postPanel.isExpanded() ||
                pinPanel.getPanelState() == SlidingUpPanel.PanelState.ANCHORED ||
                postPanel.getPanelState() == SlidingUpPanel.PanelState.ANCHORED
            ) {
                bar.hide();
            } else {
                bar.show();
            }

            // Views tied to a mode are shown only for their own mode bit, so leaving a mode hides
            // its view.
            topLayout.setVisibility((isGroupMode || isSelectingPlace) ? View.VISIBLE : View.GONE);
            chatPanel.setVisibility(isGroupMode ? View.VISIBLE : View.GONE);
            drawerView.setVisibility(isDrawing ? View.VISIBLE : View.GONE);
            createRouteView.setVisibility(isRouteEditing ? View.VISIBLE : View.GONE);
            createTrackingView.setVisibility(isTrackingMode ? View.VISIBLE : View.GONE);
            // The indicator appears only when tracking is running but its view is hidden, and the
            // tracked user belongs to the group currently shown.
            trackingIndicator.setVisibility(
                (
                        createTrackingView.getTrackingState() != 0 &&
                        createTrackingView.getVisibility() == View.GONE &&
                        selectedUser != null &&
                        selectedUser.getId() == currentGroup.getId()
                    )
                    ? View.VISIBLE
                    : View.GONE
            );
        }
    }

    /**
     * Hands every bulletin to the list panel and sets the board title from the newest one.
     */
    private void updateTitleFromLatestPost() {
        bottomListPanel.setBulletins(bulletinsById.values());
        // 轉換列表
        ArrayList<Message2> bulletins = new ArrayList<>(bulletinsById.values());
        Collections.sort(
            bulletins,
            new Comparator<Message2>() {

                @Override
                public int compare(Message2 item1, Message2 item2) {
                    // Arguments are reversed to sort newest first by creation time.
                    return Long.compare(item2.getCreatedAt(), item1.getCreatedAt());
                }
            }
        );

        // With no bulletins, the board title is left as it was rather than cleared.
        if (bulletins.size() > 0) {
            Message2 bulletin = bulletins.get(0);
            // A limit of 2 keeps only the first line as the title; for example "Meet\nat 5" gives
            // "Meet". split always returns at least one element, so content[0] exists.
            String[] content = bulletin.getContent().split("\n", 2);
            bulletinBoardView.setTitle(content.length > 0 ? content[0] : "");
        }
    }


    final void startRouteEdit() {
        chatPanel.resetPanel();
        setSelectedItem(null);
        onMemberSelected(null);
        createRouteView.reset();
        currentGroupId = null;
        // Flag 8 is the route-edit camera state. Selection, member focus and the group id are
        // cleared first so no old marker state carries into editing.
        cameraLockFlags = 8;
        applyViewState();
    }

    final void startPinMode() {
        chatPanel.resetPanel();
        setSelectedItem(null);
        onMemberSelected(null);
        // Flag 2 is the pin-placing state; selections are cleared first, as in route editing.
        cameraLockFlags = 2;
        applyViewState();
    }

    private void clearSelection() {
        // The attached view is removed before the selected marker, and the cluster items are
        // refreshed afterwards in every case, even when nothing was selected.
        if (attachedView != null) {
            if (bottomContainer != null) {
                bottomContainer.removeView(attachedView);
            }
            attachedView = null;
        }
        if (selectedItem != null) {
            if (clusterLayer != null) {
                clusterLayer.removeItem(selectedItem);
            }
            selectedItem = null;
        }
        updateClusterItems();
    }

    private void fetchMapRegion() {
        Tracker.start();
        // Without a map there is no projection, so there is nothing to export.
        if (map == null) {
            return;
        }
        MapProjection projection = map.getProjection();
        // Three screen corners are enough to describe the visible drawer area; the fourth corner
        // follows from them.
        LatLng2 leftTop = projection.fromScreenLocation(new Point(0, 0));
        LatLng2 rightTop = projection.fromScreenLocation(new Point(drawerView.getWidth(), 0));
        LatLng2 leftBottom = projection.fromScreenLocation(new Point(0, drawerView.getHeight()));
        new Thread(new ExportRunnable(this, leftTop, leftBottom, rightTop)).start();
    }

    /**
     * Whether the app may read the fine location; the map's my-location layer needs it.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void saveMemberLocations() {
        RealmWorkerThread workerThread = new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                Tracker.Event trace = Tracker.newEvent();
                // The marker map is copied so the worker thread walks a snapshot while the UI
                // thread keeps changing memberMarkers.
                HashMap<Long, GroupMapItem> groupMarkerClone = new HashMap<>(memberMarkers);
                for (Map.Entry<Long, GroupMapItem> entry : groupMarkerClone.entrySet()) {
                    long key = entry.getKey();
                    LatLng2 latLng = entry.getValue().getLatLng();
                    UserLocation user = memberMap.get(key);
                    // Markers with no matching member entry are skipped.
                    if (user != null) {
                        user.setLocation(GeoLocation.fromPosition(latLng));
                    }
                }
                trace.record(TAG, "saveMembersLastLocation");
            }
        });
        workerThread.start();
    }

    private void sendPendingPhotos() {
        Tracker.start();
        showUploadProgress();
        ConnectionReceiver.ConnectionListener listener = new ConnectionReceiver.ConnectionListener() {
            @Override
            public void onConnectionChecked(boolean hasNetwork) {
                if (hasNetwork) {
                    final ArrayList<PendingGroupEntry> pendingList = new ArrayList<>();
                    // Every pending file is wrapped with needsUpload true before uploading starts
                    // at index 0.
                    for (CachedFile file : cachedFiles) {
                        pendingList.add(new PendingGroupEntry(true, file));
                    }
                    // Each pending file gets a weight of 100 in the progress total. Example: 3
                    // files give 300.
                    int postfixWeight = pendingList.size() * 100;
                    uploadPinMedia(pendingList, 0, 0, postfixWeight);
                } else {
                    dismissUploadProgress();
                    AlertDialogs.showTextDialog(requireContext(),
                            getString(R.string.msg_send_photo_failed),
                            getString(R.string.msg_no_network));
                }
            }
        };
        ConnectionReceiver.checkConnectivity(requireContext(), listener);
    }

    private void showAllMembers() {
        Tracker.start();
        setSelectedItem(null);
        onMemberSelected(null);
        ArrayList<Long> subIds = groupManager.getSubscriberIds(currentGroup);
        boolean flank = false;
        LatLngBounds2.Builder boundsBuilder = new LatLngBounds2.Builder();
        for (Long id : subIds) {
            GroupMapItem item = memberMarkers.get(id);
            if (item != null) {
                LatLng2 loc = item.getLatLng();
                boundsBuilder.include(new LatLng2(loc.latitude, loc.longitude));
                flank = true;
            }
        }
        // The camera moves only if at least one subscriber has a marker; an empty bounds builder
        // cannot be built.
        if (flank) {
            // Automatic fitting is turned off so it does not override this manual framing.
            autoFit = false;
            int w = mapView.getWidth();
            int h = mapView.getHeight();
            // Padding is one fifth of the shorter map side. Example: a 1080x1920 view gives 216
            // pixels.
            int boundWidth = ((w > h) ? h : w) / 5;
            map.moveCamera(CameraUpdateFactory2.latLngBounds(boundsBuilder.build(), boundWidth));
        }
        showAllMemberButton.setVisibility(View.GONE);
        showAllMemberIcon.setVisibility(View.GONE);
    }

    private void showRoutePanel() {
        Tracker.start();
        // The audio guide list is shown only when the media panel is closed and there is at least
        // one guide.
        if (!this.isMediaPanelShowing() && audioGuides.size() != 0) {
            AudioGuideView listView = new AudioGuideView(requireActivity());
            listView.setListener(new AudioGuideView.AudioGuideListener() {
                @Override
                public void onPinSelected(PointModel pin) {
                    Tracker.start();
                    removePin(pin);
                }

                @Override
                public void onDismiss() {
                    Tracker.start();
                    // When the list closes, the back button comes back only if guides still exist.
                    audioGuideButton.setVisibility(audioGuides.size() > 0 ? View.VISIBLE : View.GONE);
                }
            });
            listView.show();
            audioGuidePanel = listView;
            ArrayList<PointModel> pinList = new ArrayList<>();
            for (PinSector pinItem : audioGuides) {
                pinList.add(pinItem.pin);
            }
            ((AudioGuideView) audioGuidePanel).addItems(pinList);
            audioGuideButton.setVisibility(View.GONE);
        }
    }

    private void showCheckInPanel() {
        Tracker.start();
        ArrayList<Long> activeIds = CheckInManager.getInstance().getActiveIds();
        // Check-in cards appear only if this group has no active check-in, the post panel is
        // closed and unseen pins remain.
        if (!activeIds.contains(currentGroup.getId()) && !this.isPostPanelShowing() && this.hasUnseenPins()) {
            CheckInCardDialog dialogView = new CheckInCardDialog(requireContext(), currentUser, memberMap.values());
            dialogView.setListener(new CheckInCardDialog.CheckInListener() {
                @Override
                public void onInfoClicked(PointModel pin) {
                    Tracker.start();
                    removePin(pin);
                }

                @Override
                public void onCheckInSuccess(PointModel pin, CommentItem item) {
                    Tracker.start();
                    // The pin is shown through the collapsed, anchored and full states in that
                    // order, and only when the panel is not already expanded.
                    if (!pinPanel.isExpanded()) {
                        pinPanel.showCollapsed(pin, memberMap.values());
                        pinPanel.showAnchored(pin, memberMap.values());
                        pinPanel.showExpanded(pin, memberMap.values());
                    }
                    removeTrackedPin(pin.getId());
                    long userId = item.getUserId();
                    UserLocation user = memberMap.get(userId);
                    // An unknown user gets an empty name, so the message still builds.
                    String username = user != null ? user.getDisplayName() : "";
                    String notifyMessage = username + " " + "在" + "「" + pin.getTitle() + "」" + "手動簽到" + " [" + pin.getId() + "]";
                    requestFromServer(currentGroup.getId(), userId, notifyMessage);
                }

                @Override
                public void onConcealed(PointModel pin) {
                    Tracker.start();
                    removeTrackedPin(pin.getId());
                }

                @Override
                public void onMembersClicked(PointModel pin) {
                    Tracker.start();
                    showPinDialog(pin);
                }

                @Override
                public void onDismiss() {
                    Tracker.start();
                    addPinButton.setVisibility(GroupMapFragment.this.hasUnseenPins() ? View.VISIBLE : View.GONE);
                }
            });
            dialogView.show();
            checkInCardDialog = dialogView;
            ArrayList<PointModel> pins = new ArrayList<>();
            for (PinSector pinItem : pinItems) {
                // Pins marked as concealed are left out of the cards.
                if (camManager.isConcealed(pinItem.pin.getId())) {
                    continue;
                }
                pins.add(pinItem.pin);
            }
            ((CheckInCardDialog) checkInCardDialog).addCards(pins);
            addPinButton.setVisibility(View.GONE);
        }
    }

    final void startTracking() {
        // Tracking can start when nothing is tracked or when the tracked group is the current one;
        // any other tracked group blocks it and shows a toast naming that group.
        if ((trackingGroup == null) || (trackingGroup != null && trackingGroup.getId() == currentGroup.getId())) {
            chatPanel.resetPanel();
            setSelectedItem(null);
            onMemberSelected(null);
            currentGroupId = null;
            cameraLockFlags = 64;
            applyViewState();
        } else {
            String message = getResources().getString(R.string.alert_start_tracking_exist).replace("${GroupName}", trackingGroup.getNameOrEmpty());
            ToastHelper.showToast(requireContext(), message, 0).show();
        }
    }

    private void showUploadProgress() {
        Tracker.start();
        // One upload dialog is reused while it exists; it is created only on first use.
        if (progressView == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            progressView = dialog;
        } else {
            progressView.show();
        }
    }

    private void createRouteProgress() {
        Tracker.start();
        // The route dialog is created once and is not shown again while it still exists.
        if (loadingDialog == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            loadingDialog = dialog;
        }
    }

    private void dismissUploadProgress() {
        Tracker.start();
        if (progressView != null) {
            // The dialog is cancelled and then dismissed; clearing the field lets the next call
            // create a fresh one.
            progressView.cancel();
            progressView.dismiss();
            progressView = null;
        }
    }

    final void hideRouteProgress() {
        Tracker.start();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void saveRoute() {
        Tracker.start();
        // toHexString of an ARGB int gives 8 digits only when alpha is non-zero; substring(2, 8)
        // drops the alpha pair to keep RRGGBB. Example: 0xFF3366CC becomes "#3366cc". A color with
        // alpha below 0x10 yields a shorter string and substring throws.
        String routeColor = "#" + Integer.toHexString(createRouteView.getRouteColor()).substring(2, 8);
        String title = getActionBar().getEditTitleText();
        // An empty edit title falls back to the hint text, so a route is never saved with an empty
        // title.
        if (title.length() == 0) {
            title = getActionBar().getEditTitleHintText();
        }
        // No route under edit means a new route is created; otherwise the existing one is pushed
        // with the new points.
        if (editingRoute == null) {
            createRoute(title, null, routeColor, createRouteView.getRoutePoints());
        } else {
            RouteService.pushRoute(editingRoute, title, null, null, routeColor, createRouteView.getRoutePoints(), new EventConsumer() {
                @Override
                public void onDataReady(ApiError error, PullRouteModel data) {
                    Tracker.start();
                    // The callback can arrive after the fragment is detached; requireContext and
                    // getString below would throw then.
                    if (!isAdded()) {
                        return;
                    }
                    if (null == error) {
                        // editingRoute is checked again because it may be cleared while the
                        // request is in flight.
                        if (editingRoute != null) {
                            ArrayList<MapPolyline> lines = routeLines.getValues(editingRoute.getId());
                            if (lines != null) {
                                for (MapPolyline line : lines) {
                                    line.setColor(Color.parseColor(data.getColor()));
                                    line.setPoints(data.getPolyline());
                                    line.setVisible(true);
                                }
                            }
                        }
                        mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(),
                                routeMap.values(), postsById.values(), memberMap.values());
                        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                        createRouteView.reset();
                        for (PointModel pin : pinsById.values()) {
                            // Only pins without a marker get one, so markers are never duplicated.
                            if (!pinMarkers.containsKey(pin.getId())) {
                                LatLng2 latLng = pin.getLatLng();
                                if (latLng != null) {
                                    addPinMarker(pin, latLng, false);
                                }
                            }
                        }
                        updateClusterItems();
                        // Flag 1 is the default camera lock state the fragment starts with.
                        cameraLockFlags = 1;
                        applyViewState();
                        hideRouteProgress();
                        AlertDialogs.showInfoDialog(requireContext(),
                                getString(R.string.title_update_route),
                                getString(R.string.msg_update_route_success));
                    } else {
                        // Lines are made visible again on failure. editingRoute is read here
                        // without a null check and cleared afterwards, so it must still be set
                        // when the error arrives.
                        ArrayList<MapPolyline> lines = routeLines.getValues(editingRoute.getId());
                        if (lines != null) {
                            for (MapPolyline line : lines) {
                                line.setVisible(true);
                            }
                        }
                        editingRoute = null;
                        hideRouteProgress();
                        AlertDialogs.showApiErrorDialog(requireContext(),
                                getString(R.string.msg_update_route_failed),
                                error);
                    }
                }
            });
        }
    }

    // Direction of the offset (dlon, dlat) in degrees, clockwise from east as on screen.
    private double bearing(double dlon2, double dlat2) {
        double bearing = 180;
        // Zero dlat is handled before dividing, so atan never sees dlat/0; a zero offset in both
        // axes returns 0.
        if (dlat2 == 0) return dlon2 >= 0 ? 0 : bearing;
        // Pure north or south; north is 270 because angles run clockwise from east as on screen.
        if (dlon2 == 0) return dlat2 >= 0 ? 270 : 90;
        // Only reached with both offsets non-zero. atan gives -90..90; it is negated so that north
        // (positive dlat) maps toward 270, matching screen y growing downward. Example: dlon=1,
        // dlat=1 gives -45.
        double result = -(Math.atan(dlat2 / dlon2) / Math.PI * bearing);
        // atan cannot tell (1,1) from (-1,-1); shifting the western half-plane by 180 puts those
        // offsets on the opposite side. Example: dlon=-1, dlat=1 gives -(-45)+180 = 225.
        if (!(dlon2 > 0)) result += bearing;
        // Folds negative results into 0..360. Example: -45 becomes 315.
        result = (result + 360) % 360;
        return result;
    }

    // Angle halfway between the direction to location2 and the direction to location1 turned by 270 degrees.
    private float averageAngle(LatLng2 center, LatLng2 location1, LatLng2 location2) {
        float start = (float) bearing(location2.longitude - center.longitude, location2.latitude - center.latitude);
        float end = (float) bearing(location1.longitude - center.longitude, location1.latitude - center.latitude);
        // Turns the first direction by 270 degrees before averaging, so the result is measured
        // against that rotated direction and not the raw bearing.
        end = (270 + end) % 360;
        float delta = Math.abs(start - end);
        start += end;
        // When the two angles are less than 180 apart the plain mean lies between them. Example:
        // 10 and 50 give 30.
        if (delta < 180) {
            return start / 2;
        } else {
            // Otherwise the plain mean would point the opposite way across the 0/360 seam, so 360
            // is added before halving. Example: 350 and 10 give (360+360)/2 = 360, i.e. east. The
            // result can reach values up to 360 and is not reduced modulo 360.
            return (start + 360) / 2;
        }
    }


    private void fetchData(int listType, boolean hiddenFlag, boolean areaFlag, boolean refreshFlag, boolean isLive, long startTime, long endTime, ArrayList<String> entryList) {
        // listType is a bit mask: 0x01 pins, 0x02 chats, 0x04 members, 0x08 sensor records; any
        // combination may be requested in one call, e.g. 0x05 fetches pins and members only.
        boolean bPinList = (listType & 0x01) == 0x01;
        boolean bChatList = (listType & 0x02) == 0x02;
        boolean bMember = (listType & 0x04) == 0x04;
        boolean bSensorList = (listType & 0x08) == 0x08;

        // A non-positive endTime means "up to now", so the range always has a real upper bound.
        if (endTime <= 0) {
            endTime = System.currentTimeMillis();
        }

        long startTimeMs = 0;
        // In live mode the start is midnight of the current day, found by formatting now as a date
        // and parsing it back, so any passed startTime is ignored; otherwise a startTime of zero
        // or less leaves the start at 0, the beginning of time.
        if (isLive) {
            String startTimeStr = TimeFormatter.formatNow("yyyy-MM-dd");
            startTimeMs = TimeFormatter.parseToMillis(startTimeStr, "yyyy-MM-dd");
        } else if (startTime > 0) {
            startTimeMs = startTime;
        }

        // Both lists are emptied before any fetch is issued, so results from an earlier request
        // cannot mix with the new ones.
        routeList.clear();
        drawingList.clear();

        dataRequested = true;

        if (bPinList) {
            long[] timeValue = new long[]{startTimeMs, endTime};

            ItemFilter.Builder filterBuilder = new ItemFilter.Builder();
            // Flags are passed as true or null rather than true or false, so an unset flag leaves
            // the filter's own default in place.
            filterBuilder.setOwn(hiddenFlag ? true : null);
            filterBuilder.setTimeRange(timeValue);
            // The visible-region bounds are only applied when the map exists; before the map is
            // ready an area request silently falls back to no area limit.
            filterBuilder.setBounds(areaFlag && this.map != null ? this.map.getProjection().getVisibleRegion().latLngBounds : null);
            // entryList must not be null; it is converted to an array for every list type that
            // filters by keyword.
            filterBuilder.setKeywords(entryList.toArray(new String[0]));

            ItemFilter ms = filterBuilder.build();

            GroupApi.pullGroupPoints(this.currentGroup, ms, pinsRefreshListener);
        }

        if (bChatList) {
            SearchFilter.Builder filterBuilder2 = new SearchFilter.Builder();
            filterBuilder2.setOwn(hiddenFlag ? true : null);
            filterBuilder2.setTimeRange(new long[]{startTimeMs, endTime});
            filterBuilder2.setKeywords(entryList.toArray(new String[0]));
            filterBuilder2.setDisplay(refreshFlag ? true : null);
            SearchFilter mediaFilter = filterBuilder2.build();
            GroupApi.pullGroupRoutes(currentGroup, mediaFilter, mediaRefreshListener);
        }

        if (bMember) {
            long[] timeValue = new long[]{startTimeMs, endTime};

            TimeRangeFilter.Builder filterBuilder = new TimeRangeFilter.Builder();
            filterBuilder.setOwn(hiddenFlag ? true : null);
            filterBuilder.setTimeRange(timeValue);
            filterBuilder.setDisplay(refreshFlag ? true : null);

            TimeRangeFilter ms = filterBuilder.build();

            GroupApi.pullGroupDrawings(currentGroup, ms, membersRefreshListener);
        }

        if (bSensorList) {

            RecordFilter.Builder filterBuilder = new RecordFilter.Builder();
            filterBuilder.setOwn(hiddenFlag ? true : null);
            filterBuilder.setTimeRange(new long[]{startTimeMs, endTime});
            filterBuilder.setKeywords(entryList.toArray(new String[0]));

            RecordFilter ms = filterBuilder.build();

            GroupApi.pullGroupPosts(currentGroup, ms, chatsRefreshListener);
        }
        // Each channel contained in the current group repeats the same requests, still addressed
        // to currentGroup, so the listeners can receive the same kind of result several times per
        // call. A null entry in channelList is skipped, but currentGroup itself must be non-null
        // here.
        for (Group gi : channelList) {
            if (gi != null && this.currentGroup.containsMember(gi)) {
                if (bPinList) {
                    long[] timeValue = new long[]{startTimeMs, endTime};

                    ItemFilter.Builder filterBuilder = new ItemFilter.Builder();
                    filterBuilder.setOwn(hiddenFlag ? true : null);
                    filterBuilder.setTimeRange(timeValue);
                    filterBuilder.setBounds(areaFlag && this.map != null ? this.map.getProjection().getVisibleRegion().latLngBounds : null);
                    filterBuilder.setKeywords(entryList.toArray(new String[0]));

                    ItemFilter ms = filterBuilder.build();

                    GroupApi.pullGroupPoints(this.currentGroup, ms, pinsRefreshListener);
                }

                if (bChatList) {
                    SearchFilter.Builder filterBuilder2 = new SearchFilter.Builder();
                    filterBuilder2.setOwn(hiddenFlag ? true : null);
                    filterBuilder2.setTimeRange(new long[]{startTimeMs, endTime});
                    filterBuilder2.setKeywords(entryList.toArray(new String[0]));
                    filterBuilder2.setDisplay(refreshFlag ? true : null);
                    SearchFilter mediaFilter = filterBuilder2.build();
                    GroupApi.pullGroupRoutes(currentGroup, mediaFilter, mediaRefreshListener);
                }

                if (bMember) {
                    long[] timeValue = new long[]{startTimeMs, endTime};

                    TimeRangeFilter.Builder filterBuilder = new TimeRangeFilter.Builder();
                    filterBuilder.setOwn(hiddenFlag ? true : null);
                    filterBuilder.setTimeRange(timeValue);
                    filterBuilder.setDisplay(refreshFlag ? true : null);

                    TimeRangeFilter ms = filterBuilder.build();

                    GroupApi.pullGroupDrawings(currentGroup, ms, membersRefreshListener);
                }

                if (bSensorList) {

                    RecordFilter.Builder filterBuilder = new RecordFilter.Builder();
                    filterBuilder.setOwn(hiddenFlag ? true : null);
                    filterBuilder.setTimeRange(new long[]{startTimeMs, endTime});
                    filterBuilder.setKeywords(entryList.toArray(new String[0]));

                    RecordFilter ms = filterBuilder.build();

                    GroupApi.pullGroupPosts(currentGroup, ms, chatsRefreshListener);
                }
            }
        }
    }

    /**
     * Only the last matching sector is removed if several share the id; the back button is hidden
     * once no sectors remain.
     */
    private void removeMemberById(long userId) {
        PinSector toRemove = null;

        for (PinSector s : audioGuides) {
            if (s.pinId == userId) {
                toRemove = s;
            }
        }

        if (toRemove != null) {
            audioGuides.remove(toRemove);

            if (audioGuideButton.getVisibility() == View.VISIBLE && audioGuides.size() == 0) {
                hideWithAnimation(audioGuideButton);
            }
        }
    }

    void requestFromServer(long voiceId, long photoId, String note) {
        new RealmWorkerThread(new CreateDrawingTask(this, photoId, voiceId, note)).start();
    }

    /**
     * destroyedFlag stays true from animation start to end, so a second call during a running hide
     * returns early instead of restarting the animation.
     */
    private void hideWithAnimation(final View view) {
        if (destroyedFlag)
            return;

        Animation animation = AnimationUtils.loadAnimation(requireContext(), com.zenlavik.nv.camera.R.anim.scale_down_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                destroyedFlag = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                destroyedFlag = false;
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Must run after createRouteView, createTrackingView, trackingIndicator and currentGroup are
     * set, since all are dereferenced here without checks.
     */
    private void initMapFunction(MapProvider map) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        MapUiSettings mapGUI = map.getUiSettings();
        mapGUI.setZoomControlsEnabled(false);
        mapGUI.setCompassEnabled(false);
        mapGUI.setMapToolbarEnabled(false);

        this.createRouteView.attachMap(mapView, map);
        this.createTrackingView.attachMap(mapView, map);
        // The tracking indicator shows only when tracking is active, the tracking view is gone,
        // and the selected user's id equals the current group's id; any other case hides it.
        this.trackingIndicator.setVisibility(this.createTrackingView.getTrackingState() == 0 || this.createTrackingView.getVisibility() != View.GONE || this.selectedUser == null || this.selectedUser.getId() != this.currentGroup.getId() ? View.GONE : View.VISIBLE);

        CameraState cameraPosition = this.cameraPosition;
        // With no saved camera, the map starts on the current location, or on a fixed fallback
        // point when that is unknown, at zoom 8.
        if (cameraPosition == null) {
            CameraState.CameraPositionBuilder b = new CameraState.CameraPositionBuilder();

            LatLng2 point = this.getCurrentLocationFilter();
            LatLng2 point2 = point != null ? point : new LatLng2(25.040038, 121.560245);
            b.target(point2);
            b.zoom(8.0f);
            cameraPosition = b.build();
        }
        map.moveCamera(CameraUpdateFactory2.cameraPosition(cameraPosition));
        map.setOnMapClickListener(mapClickListener);
        map.setOnMapLongClickListener(mapLongClickListener);

        map.setOnCameraMoveStartedListener(cameraMoveListener);
        map.setOnCameraIdleListener(cameraIdleListener);
        map.setOnMarkerClickListener(markerClickListener);
        map.setInfoWindowAdapter(markerViewAdapter);

        // Two cluster layers are kept: clusterLayer holds non-member items and memberLayer
        // holds members, as setSelectedItem shows; the second renderer gets an extra false
        // argument.
        this.clusterLayer = new GroupMapLayer(requireContext(), map);
        this.clusterLayer.setRenderer(new GroupMapRenderer(requireContext(), map, clusterLayer));
        this.clusterLayer.setOnClusterClickListener(clusterTapListener);
        this.clusterLayer.setOnClusterItemClickListener(clusterItemTapListener);

        this.memberLayer = new GroupMapLayer(requireContext(), map);
        this.memberLayer.setRenderer(new GroupMapRenderer(requireContext(), map, memberLayer, false));
        this.memberLayer.setOnClusterClickListener(clusterTapListener);
        this.memberLayer.setOnClusterItemClickListener(clusterItemTapListener);

        // Markers are rebuilt from the cached maps because the map may be created after data
        // arrived; only members still subscribed to the group and with a known location get a
        // marker.
        ArrayList<Long> subIds = groupManager.getSubscriberIds(currentGroup);
        for (UserLocation item : memberMap.values()) {
            if (subIds.contains(item.getUserId())) {
                GeoLocation gl = item.getLocation();
                if (gl != null) {
                    addMemberMarker(item, gl, false);
                }
            }
        }
        updateMemberClusters();

        // When no map info filter is set, no pin markers are added at all.
        boolean pinFilterSet = this.hasMapInfoFilter();
        for (PointModel item : pinsById.values()) {
            if (pinFilterSet) {
                LatLng2 location = item.getLatLng();
                if (location != null) {
                    this.addPinMarker(item, location, false);
                }
            }
        }
        updateClusterItems();

        for (DrawingItem item : drawingMap.values()) {
            if (item.isDisplay())
                this.addDrawingOverlay(item);
        }

        for (PullRouteModel item : routeMap.values()) {
            if (item.isDisplay())
                this.addRouteLine(item);
        }

        if (isPanelFlagSet()) {
            map.setMyLocationEnabled(true);
        }

        // A route requested by zoomToFitRoute before the map existed is applied now and then
        // cleared so it runs only once.
        if (currentPost != null) {
            zoomToFitRoute(currentPost);
            currentPost = null;
        }

        event.record(TAG, "initMapFunction: memberSize(): " + memberMap.values().size() + ", pinSize(): " + pinsById.size());
    }

    void moveCameraTo(LatLng2 point, boolean keepZoom) {
        this.moveCameraToWithCallback(point, keepZoom, null);
    }

    private void moveCameraToWithCallback(LatLng2 point, boolean keepZoom, MapProvider.CancelableCallback callback) {
        Tracker.start();
        if (map == null) {
            return;
        }
        CameraUpdateBuilder update = null;

        CameraState cp = map.getCameraPosition();
        // With keepZoom, a zoom outside 11 to 19 is reset to 15; otherwise the camera only pans,
        // and only when the target moved more than 1 (in the unit GeoUtils.distanceMeters
        // returns), avoiding redundant animations.
        if (keepZoom && (cp.zoom < 11 || cp.zoom > 19)) {
            update = CameraUpdateFactory2.latLngZoom(point, 15.0f);
        } else if (GeoUtils.distanceMeters(cp.target, point) > 1) {
            update = CameraUpdateFactory2.latLng(point);
        }

        if (update != null) {
            if (callback != null) {
                map.animateCamera(update, callback);
            } else {
                map.animateCamera(update);
            }
        }
    }

    /**
     * Selecting the item already selected does nothing; otherwise the old selection is cleared
     * from the layer matching its type, its overlay removed, and the new one marked read and
     * circled.
     */
    void setSelectedItem(GroupMapItem item) {
        Tracker.start();
        if (clusterLayer == null || memberLayer == null) {
            return;
        }

        if (selectedItem == null || !selectedItem.equals(item)) {
            if (selectedItem != null) {
                if (selectedItem.type == GroupMapItem.ItemType.TYPE_MEMBER) {
                    memberLayer.setSelected(selectedItem, false);
                } else {
                    clusterLayer.setSelected(selectedItem, false);
                }

                selectedItem.updateHighlighted();
                selectedItem = null;

                removeOverlay();
            }

            if (item != null) {
                if (item.type == GroupMapItem.ItemType.TYPE_MEMBER) {
                    memberLayer.setSelected(item, true);
                } else {
                    clusterLayer.setSelected(item, true);
                }

                item.setHighlighted(false);

                selectedItem = item;
                drawPinCircle(selectedItem.getPin());
            }

            // Both cluster sets are refreshed so the selected and deselected markers redraw.
            updateClusterItems();
            updateMemberClusters();
        }
    }

    private void showSpeedCamInfo(PinSector sector, float distance) {
        Tracker.start();
        PointModel pm = sector.pin;
        // Callers must pass a speed camera sector; anything else throws before any UI change.
        if (pm == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (pm.getType() != PoiType.SPEED_CAM) {
            throw new IllegalArgumentException("pin is not speed cam");
        }

        // When the speed cam view is not showing, the call returns quietly after validation.
        if (!isSpeedCamShowing()) {
            return;
        }

        SpeedCamManager.refreshMap(requireContext(), sector, speedCamMap, distance);

        ((SpeedCamDialog) speedCamDialog).show(pm, speedCamMapView, SpeedCamManager.speedFromCache(memberLocations, currentUser.getUserId()), distance);
    }

    private void zoomToFitRoute(Post post) {
        // Without a map the post is stored and zoomed to later in initMapFunction; only the latest
        // post is kept.
        if (map == null) {
            currentPost = post;
            return;
        }

        boolean hasRoute = false;

        LatLngBounds2.Builder boundsBuilder = new LatLngBounds2.Builder();
        for (ContentWrapper wrapper : post.getBlocks()) {
            switch (wrapper.getType()) {
                case POINT:
                    final PointModel pin = wrapper.getValue();
                    boundsBuilder.include(pin.getLatLng());
                    hasRoute = true;
                    break;

                case DRAWING:
                    final DrawingItem drawing = wrapper.getValue();
                    LatLng2 topLeftPoint = drawing.getFirstPoint();
                    LatLng2 bottomRightPoint = drawing.getThirdPoint();
                    LatLng2 topRightPoint = drawing.getSecondPoint();

                    // the fourth corner of the drawing's parallelogram
                    LatLng2 bottomLeftPoint = new LatLng2(
                            bottomRightPoint.latitude + (topRightPoint.latitude - topLeftPoint.latitude),
                            topRightPoint.longitude - (topLeftPoint.longitude - bottomRightPoint.longitude));
                    boundsBuilder.include(topLeftPoint);
                    boundsBuilder.include(bottomRightPoint);
                    boundsBuilder.include(topRightPoint);
                    boundsBuilder.include(bottomLeftPoint);
                    hasRoute = true;
                    break;

                case ROUTE:
                    final PullRouteModel route = wrapper.getValue();
                    final List<LatLng2> points = route.getPolyline();
                    // A route with no points leaves hasRoute unchanged, so a post with only empty
                    // routes causes no camera move.
                    for (LatLng2 point : points) {
                        boundsBuilder.include(point);
                        hasRoute = true;
                    }
                    break;
            }
        }
        if (!hasRoute) {
            return;
        }

        final LatLngBounds2 bounds = boundsBuilder.build();
        final int mapViewWidth = mapView.getWidth();
        final int mapViewHeight = mapView.getHeight();

        // Padding is one fifth of the shorter view side, e.g. 1080x1920 pixels gives 216.
        final int boundsPadding = (mapViewWidth > mapViewHeight ? mapViewHeight : mapViewWidth) / 5;
        map.animateCamera(CameraUpdateFactory2.latLngBounds(bounds, boundsPadding));
    }

    void zoomToRoute(PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            return;
        }

        // The route's polylines are created on demand when not yet drawn; if that also yields
        // nothing, the zoom is skipped.
        ArrayList<MapPolyline> lineList = routeLines.getValues((long) route.getId());
        if (lineList == null) {
            lineList = addRouteLine(route);
        }

        if (lineList != null) {
            // Clearing both selections first keeps an open marker or member highlight from
            // competing with the route view.
            setSelectedItem(null);
            onMemberSelected(null);

            final LatLngBounds2.Builder boundsBuilder = new LatLngBounds2.Builder();
            boolean hasPoints = false;

            for (MapPolyline line : lineList) {
                // The map may be null here; the loop stops, and with no points gathered the
                // method returns before the bounds are built.
                if (map == null) {
                    break;
                }
                if (line.getPoints().size() > 0) {
                    for (LatLng2 point : line.getPoints()) {
                        boundsBuilder.include(point);
                        hasPoints = true;
                    }
                }
            }
            if (!hasPoints) return;
            final LatLngBounds2 bounds = boundsBuilder.build();
            final int mapViewWidth = mapView.getWidth();
            final int mapViewHeight = mapView.getHeight();

            final int boundsPadding = (mapViewWidth > mapViewHeight ? mapViewHeight : mapViewWidth) / 5;
            map.animateCamera(CameraUpdateFactory2.latLngBounds(bounds, boundsPadding));
            pendingRouteId = null;
        }

    }

    private void addRoute(PullRouteModel route, boolean isUploadedData, boolean isDatabaseData) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        // The route is always cached, so initMapFunction can draw it later, even when neither flag
        // asks for drawing now.
        this.routeMap.put(route.getId(), route);

        if (isUploadedData)
            addRouteLine(route);

        if (isDatabaseData)
            updateRouteOverlay(route);
    }

    private void updateComment(CommentItem comment) {
        Tracker.start();
        if (comment == null) {
            throw new IllegalArgumentException("comment == null");
        }
        // Without a map or member layer the comment is dropped, not queued.
        if (this.map == null || memberLayer == null) {
            return;
        }

        // Comments are only shown for users who already have a member marker.
        GroupMapItem item = this.memberMarkers.get(comment.getUserId());
        if (item != null) {
            memberLayer.setItemValue(item, comment);
        }
    }


    private void updateDrawing(DrawingItem drawing) {
        Tracker.start();

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (mapView == null || memberLayer == null) {
            return;
        }

        GroupMapItem marker = memberMarkers.get(drawing.getUserId());
        if (marker != null) {
            memberLayer.removeItemIfMatches(marker, drawing);
        }
    }

    void cacheDrawing(DrawingItem drawing, boolean addMarker, boolean refreshCluster) {
        Tracker.start();

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        drawingMap.put(drawing.getDrawingId(), drawing);

        // Add to map

        if (addMarker) {
            addDrawingOverlay(drawing);
        }
        if (refreshCluster) {
            refreshDrawing(drawing);
        }
    }

    private void removeDrawingsOfGroup(GroupLocation group) {
        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        if (group == null) {
            throw new IllegalArgumentException("group == null");
        }

        long groupId = group.getId();
        // Snapshot of the values so removeDrawing can take entries out of drawingMap while this
        // loop runs, avoiding a ConcurrentModificationException.
        Collection<DrawingItem> drawings = new ArrayList<>(drawingMap.values());
        for (DrawingItem drawing : drawings) {
            if (drawing.getGroupId().equals(groupId)) {
                removeDrawing(drawing);
            }
        }

        mediaPanel.setData(
                currentUser, pinsById.values(), drawingMap.values(), routeMap.values(),
                postsById.values(), memberMap.values()
        );

        chatPanel.refresh(
                memberMap.values(), chatMap.values(),
                pinsById, drawingMap, routeMap, postsById
        );

        event.record(TAG, "removeChannelDrawingsView: drawingSize(): " + drawings.size());
    }

    private void refreshDrawings(GroupLocation group, ArrayList<DrawingItem> drawings) {
        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        if (drawings == null) {
            throw new IllegalArgumentException("drawings == null");
        }

        // Drawings left in this copy afterwards are no longer in the given list
        HashMap<Long, DrawingItem> allDrawings = new HashMap<>(drawingMap);
        for (DrawingItem drawing : drawings) {
            // A null result means the drawing was not cached yet, so only new drawings are cached;
            // already cached ones are left as they are and not refreshed here.
            if (allDrawings.remove(drawing.getDrawingId()) == null) {
                // The drawing's own display flag decides whether an overlay is added; the cluster
                // refresh is skipped here.
                cacheDrawing(drawing, drawing.isDisplay(), false);
            }
        }

        // Only leftovers of the given group are removed, so drawings cached for other groups
        // survive a refresh of this one. The group must not be null here.
        for (DrawingItem drawing : allDrawings.values()) {
            if (drawing.getGroupId().longValue() == group.getId()) {
                removeDrawing(drawing);
            }
        }

        // Unlike removeDrawingsOfGroup, this passes drawingList and routeList rather than the map
        // values, so the panel gets whatever those lists hold.
        mediaPanel.setData(
                currentUser, pinsById.values(), drawingList, routeList,
                postsById.values(), memberMap.values()
        );

        chatPanel.refresh(
                memberMap.values(), chatMap.values(),
                pinsById, drawingMap, routeMap, postsById
        );

        event.record(TAG, "refreshDrawingsView: drawingSize(): " + drawings.size());
    }

    void onMemberSelected(UserLocation member) {
        Tracker.start();

        currentMember = member;

        // Clears the panel flag when the selection is cleared or moves to a member other than the
        // current user; selecting oneself keeps it.
        if ((member == null || member.getUserId() != currentUser.getUserId())
                && isPanelFlagSet()) {
            setCompassMode(false);
        }
    }

    private void updateMemberLocation(UserLocation member, GeoLocation geoLocation) {
        Tracker.start();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        if (geoLocation == null) {
            throw new IllegalArgumentException("location == null");
        }

        if (mapView == null) {
            return;
        }

        long userId = member.getUserId();
        GroupMapItem marker = memberMarkers.get(userId);
        LatLng2 latlng = new LatLng2(geoLocation.getLatitude(), geoLocation.getLongitude());
        // An existing marker is only moved. A missing one is created only for the current user or
        // a subscriber of the current group, so locations of anyone else never get a marker.
        if (marker != null) {
            marker.setLatLng(latlng);
        } else if (currentUser.getUserId() == userId
                || groupManager.getSubscriberIds(currentGroup).contains(userId)) {
            addMemberMarker(member, geoLocation, false);
        } else {
            // Unknown users end here, so neither the clusters are refreshed nor the camera moved.
            return;
        }

        updateMemberClusters();

        // The camera follows only the member that is currently selected.
        if (currentMember != null && currentMember.equals(member)) {
            moveCameraTo(latlng, false);
        }
    }

    private void addMemberMarker(UserLocation member, GeoLocation geoLocation, boolean refreshCluster) {
        Tracker.start();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        if (geoLocation == null) {
            throw new IllegalArgumentException("location == null");
        }

        if (mapView == null) {
            return;
        }

        long userId = member.getUserId();
        GroupMapItem marker = memberMarkers.get(userId);
        if (marker == null) {
            // New member markers start with a heading of -1.0F and the flag off; an existing
            // marker is kept as is, so a second call for the same user never replaces it.
            marker = new GroupMapItem(member, new LatLng2(geoLocation.getLatitude(), geoLocation.getLongitude()), -1.0F, false);

            memberMarkers.put(userId, marker);

            // Refresh clusters
            if (refreshCluster) {
                updateMemberClusters();
            }
        }
    }

    private void removeMemberMarker(UserLocation member, boolean refreshCluster) {
        Tracker.start();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        if (mapView == null) {
            return;
        }

        long userId = member.getUserId();
        GroupMapItem marker = memberMarkers.remove(userId);
        if (marker != null) {
            // A removed marker must not stay selected, otherwise later code would act on a marker
            // no longer on the map.
            if (selectedItem != null && selectedItem.equals(marker)) {
                selectedItem = null;
            }

            // Refresh clusters
            if (refreshCluster) {
                updateMemberClusters();
            }
        }
    }

    private void putMember(UserLocation member, boolean addMarker, boolean refreshCluster) {
        Tracker.start();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        memberMap.put(member.getUserId(), member);

        if (addMarker) {
            GeoLocation geoLocation = member.getLocation();
            if (geoLocation != null) {
                addMemberMarker(member, geoLocation, refreshCluster);
            }
        }
    }

    private void updateChatMarker(Message2 chat) {
        Tracker.start();

        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }

        if (memberLayer == null) {
            return;
        }

        // The sender's member marker drops the chat it shows.
        GroupMapItem marker = memberMarkers.get(chat.getUserId());
        if (marker != null) {
            memberLayer.removeItemIfMatches(marker, chat);
        }
    }

    void putChat(Message2 chat, boolean refreshCluster) {
        Tracker.start();

        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }

        chatMap.put(chat.getMessageId(), chat);

        if (refreshCluster) {
            refreshChat(chat);
        }
    }

    /**
     * Synchronized because pendingPins is read and written here and may also be touched from the
     * connectivity callback.
     */
    private synchronized void registerPinReceiver(PointModel pin) {
        // Only check-in points are registered, and each pin id only once while it is still
        // pending; duplicates return at once.
        if (!(pin instanceof CheckInPoint) || pendingPins.get(pin.getId()) != null) {
            return; // Do nothing
        }

        pendingPins.put(pin.getId(), pin);

        // The pin is stored before the connectivity check so a second call made before the
        // callback finishes is already rejected.
        ConnectionReceiver.checkConnectivity(requireContext(), new ThumbnailCallback(this, pin));
    }

    private void addPinMarker(PointModel pin, LatLng2 latLng, boolean refreshCluster) {
        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (latLng == null) {
            throw new IllegalArgumentException("position == null");
        }

        if (mapView == null) {
            return;
        }

        long pinId = pin.getId();
        GroupMapItem marker = pinMarkers.get(pinId);
        // A pin that already has a marker is left untouched; updatePinMarker is the path for
        // changing one.
        if (marker == null) {
            marker = new GroupMapItem(pin, latLng);

            pinMarkers.put(pinId, marker);

            // Refresh clusters
            if (refreshCluster) {
                updateClusterItems();
            }
        }
    }

    private void updatePinMarker(PointModel pin, LatLng2 latLng, boolean updateMarker, boolean refreshCluster) {
        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (latLng == null) {
            throw new IllegalArgumentException("position == null");
        }

        if (mapView == null || clusterLayer == null) {
            return;
        }

        long pinId = pin.getId();

        // Remove then put so the newest pin object replaces the old one under the same id.
        pinsById.remove(pinId);
        pinsById.put(pinId, pin);

        GroupMapItem marker = pinMarkers.get(pinId);
        if (marker != null) {
            marker.setPin(pin);

            if (updateMarker) {
                marker.setLatLng(latLng);
            }

            // Refresh clusters
            if (refreshCluster) {
                // Only this marker is redrawn here; updateClusterItems below still
                // runs for every path that reaches it.
                clusterLayer.refreshItem(marker);
            }
        } else if (hasMapInfoFilter()) {
            addPinMarker(pin, latLng, false);
        } else {
            return; // Do nothing
        }

        updateClusterItems();
    }

    private void showPinNotification(PointModel point, String title, String message) {
        ArrayList<Picture> pictures = point.getPhotos();
        // Only the first photo is used as the notification image; with no photos the notification
        // is posted without one.
        final Picture picture = pictures.size() > 0
                ? pictures.get(0)
                : null;

        // One id is shared by the notification and its two actions, so "later" and "check in" both
        // act on this same notification.
        final int notificationId = notificationManager.newNotificationId();

        NotificationAction[] actions;
        actions = new NotificationAction[]{
                new NotificationAction(getString(R.string.btn_later),
                        NotificationHelper.createLaterIntent(requireContext(), notificationId)),
                new NotificationAction(getString(R.string.title_check_in),
                        NotificationHelper.createCheckInIntent(requireContext(),
                                notificationId, point.getId(), currentUser.getUserId()))
        };

        final NotificationAction[] actionList = actions;

        if (picture != null) {
            // The image is loaded into a throwaway ImageView only to get a bitmap; on failure the
            // notification is still posted without a picture, while a cancelled load posts
            // nothing.
            imageLoaderManager.displayImage(
                    picture, new ImageView(requireContext()),
                    new ImageLoaderManager.LoadingListener<Picture, ImageView>() {
                        @Override
                        public void onStarted(Picture item, ImageView view, boolean fromCache) {
                            // Do nothing
                        }

                        @Override
                        public void onFailed(Picture item, ImageView view, boolean fromCache) {
                            notificationManager.postMessageWithActions(
                                    notificationId, false, title, message,
                                    null, null, actionList);
                        }

                        @Override
                        public void onLoaded(Picture item, ImageView view, Bitmap bitmap,
                                             boolean fromCache) {
                            notificationManager.postMessageWithActions(
                                    notificationId, false, title, message,
                                    bitmap, null, actionList);
                        }

                        @Override
                        public void onCancelled(Picture item, ImageView view, boolean fromCache) {
                            // Do nothing
                        }
                    }, null
            );
        } else {
            notificationManager.postMessageWithActions(
                    notificationId, false, title, message, null, null, actionList);
        }

    }

    private void removePinMarker(PointModel pin, boolean refreshCluster) {
        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (mapView == null) {
            return;
        }

        long pinId = pin.getId();

        GroupMapItem marker = pinMarkers.remove(pinId);

        if (marker != null) {
            // If the removed pin was selected, the selection and its overlay go too, so no overlay
            // stays open for a pin that is gone.
            if (selectedItem != null && selectedItem.equals(marker)) {
                selectedItem = null;
                removeOverlay();
            }

            // Refresh clusters
            if (refreshCluster) {
                updateClusterItems();
            }
        }
    }

    void checkInPin(final PointModel point, boolean success, final Bitmap thumbnail) {

        // A missing title becomes empty text so the "${PLACE}" placeholder is still replaced, e.g.
        // a title "Park" turns the template into a message naming Park.
        final String title = point.getTitle() != null ? point.getTitle() : "";
        String msgName = getString(R.string.msg_auto_check_in_success);

        final String message = msgName.replace("${PLACE}", title);
        final String failedMessage = getString(R.string.msg_check_in_failed);

        // The id and the pending intent are made before the request so the callback can post with
        // them later.
        final int notificationId = notificationManager.newNotificationId();

        final PendingIntent intent = NotificationHelper.createAutoCheckInIntent(
                requireActivity(), currentGroup.getId(), point.getId());

        if (success) {
            PointManager.newPointComment(point,
                    CheckInComment.buildCheckInParams(CheckInComment.METHODS[1]),
                    new LinkAttachmentConsumer() {
                        @Override
                        public void onDataReady(ApiError error, PointModel point, CommentItem comment) {
                            Tracker.start();

                            if (!isAdded()) {
                                return;
                            }

                            // The success text is shown only when the server accepts the comment;
                            // any error switches to the generic failure message.
                            String content = error == null ? message : failedMessage;

                            // Toast
                            ToastHelper.showToast(requireContext(), content, Toast.LENGTH_SHORT).show();

                            // Chat (speech)
                            if (speechManager.isSpeaking()) {
                                speechManager.pause();
                            }
                            speechManager.speak(SpeechManager.Mode.CHECK_IN, content);

                            // Notification
                            if (!MainActivity.isForeground()) {
                                notificationManager.postMessage(
                                        notificationId, false,
                                        point.getTitle(),
                                        content, thumbnail, intent);
                            }

                            // The pin panel is refreshed only while it is visible.
                            if (!pinPanel.isHidden()) {
                                pinPanel.showPin(point, memberMap.values());
                                pinPanel.refreshLists(point, memberMap.values());
                                pinPanel.updateCheckInState(point);
                            }

                            // The tracked pin is removed only after a successful comment, so a
                            // failed check-in leaves it tracked for a later try.
                            if (error == null) {
                                // Remove check-in pin
                                removeTrackedPin(point.getId());

                                // The member is looked up by the comment's user id, and an
                                // unknown member gives an empty name in the message.
                                UserItem user = memberMap.get(comment.getUserId());
                                String name = user != null ? user.getDisplayName() : "";
                                String msg = name + " 在「"
                                        + point.getTitle() + "」自動簽到 [" + point.getId() + "]";
                                requestFromServer(currentGroup.getId(), comment.getUserId(), msg);
                            }
                        }
                    });
        } else {
            // Toast
            ToastHelper.showToast(requireContext(),
                    getString(R.string.msg_check_in_failed),
                    Toast.LENGTH_SHORT).show();

            // Chat (speech)
            if (speechManager.isSpeaking()) {
                speechManager.pause();
            }
            speechManager.speak(SpeechManager.Mode.CHECK_IN, failedMessage);

            // Notification
            if (!MainActivity.isForeground()) {
                notificationManager.postMessage(
                        notificationId, false,
                        point.getTitle(),
                        failedMessage, thumbnail, intent);
            }
        }
    }

    private void putPin(PointModel pin, boolean addMarker, boolean refreshPin, boolean refreshCluster) {
        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        // The pin is always cached even when no marker can be placed; a pin with no position gets
        // neither a marker nor an adapter entry.
        pinsById.put(pin.getId(), pin);

        if (addMarker) {
            LatLng2 latLng = pin.getLatLng();
            if (latLng != null) {
                // Add
                addPinMarker(pin, latLng, refreshCluster);
                pinTracker.addPin(pin);
            }
        }

        if (refreshPin) {
            refreshPinMarker(pin);
        }
    }

    private void createRoute(String routeName, Integer routeType, String desc, LatLng2[] latLng) {
        GroupApi.newGroupRoutes(currentGroup, routeName, null, routeType, desc, latLng, new ModelEventConsumer<GroupLocation>() {
            @Override
            public void onDataReady(ApiError error, GroupLocation group, PullRouteModel route) {
                Tracker.start();

                // The fragment may have been detached while the request ran; touching views or
                // requireContext then would throw.
                if (!isAdded()) {
                    return;
                }

                if (error == null) {
                    addRoute(route, true, true);

                    mediaPanel.setData(
                            currentUser, pinsById.values(), drawingMap.values(), routeMap.values(),
                            postsById.values(), memberMap.values()
                    );

                    chatPanel.refresh(
                            memberMap.values(), chatMap.values(),
                            pinsById, drawingMap, routeMap, postsById
                    );
                    createRouteView.reset();

                    // Markers are added for cached pins that still lack one, with a single cluster
                    // update after the loop instead of one per pin.
                    for (PointModel pin : pinsById.values()) {
                        if (!pinMarkers.containsKey(pin.getId())) {
                            LatLng2 latLng = pin.getLatLng();
                            if (latLng != null) {
                                addPinMarker(pin, latLng, false);
                            }
                        }
                    }
                    updateClusterItems();

                    // Resets the camera lock to its starting value of 1 before the view state is
                    // applied again.
                    cameraLockFlags = 1;
                    applyViewState();

                    hideRouteProgress();
                    AlertDialogs.showInfoDialog(requireContext(),
                            getString(R.string.title_create_route),
                            getString(R.string.msg_create_route_success));
                } else {
                    hideRouteProgress();
                    AlertDialogs.showApiErrorDialog(requireContext(),
                            getString(R.string.msg_create_route_failed), error);
                }
            }
        });
    }

    private void addSlidingPanelItems(ArrayList<PinSector> items) {
        // New guides go to the front of the list in their given order.
        audioGuides.addAll(0, items);
        // The back button is animated in only once, when it is not yet visible and at least one
        // guide exists.
        if (audioGuideButton.getVisibility() != View.VISIBLE && audioGuides.size() > 0) {
            animateIn(audioGuideButton);
        }
    }


    /**
     * Sends pending media one by one: each success callback starts the send for index + 1, so only
     * one upload runs at a time. `sent` and `total` drive the progress bar, and `index` must be a
     * valid position whenever the list is non-empty.
     */
    private void sendPendingItems(final ArrayList<PendingGroupEntry> entries, final int index,
                                  final int sent, final int total) {
        Tracker.start();

        // An empty list has nothing to send, so the progress indicator is closed at once rather
        // than left open.
        if (entries.size() == 0) {
            dismissUploadProgress();
            return;
        }

        PendingGroupEntry pending = entries.get(index);

        final CachedFile groupData = pending.groupData;
        final ModelItemConsumer<GroupLocation> callback;
        EventType eventType = null;
        // Only videos, pictures and audio are sent. Any other CachedFile type, or an entry with
        // needsUpload false, returns without calling the API.
        if (groupData instanceof VideoItem) {
            if (!pending.needsUpload)
                return;

            eventType = EventType.VIDEO_SEND;
            callback = new ModelItemConsumer<GroupLocation>() {
                @Override
                public void onDataReady(ApiError error, GroupLocation value, Message2 msg) {
                    Tracker.start();

                    // The callback can arrive after the fragment has left its activity. Calling
                    // requireContext() or touching views then would throw, so the result is
                    // dropped.
                    if (!isAdded())
                        return;

                    if (error == null) {
                        // Only the last entry closes the progress indicator. Earlier entries move
                        // the bar forward and chain to the next one.
                        if (index < entries.size() - 1) {
                            // sending fills the last 10% of the progress
                            setUnreadCount((int) ((sent + 1.0f) / total * 10.0f + 90.0f));
                            sendPendingItems(entries, index + 1, sent + 1, total);
                        } else
                            dismissUploadProgress();
                    } else {
                        // An error stops the chain, so the remaining entries are not sent.
                        dismissUploadProgress();
                        AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.msg_edit_group_pin_failed), error);
                    }
                    return;
                }
            };
        } else if (groupData instanceof Picture) {
            if (!pending.needsUpload)
                return;
            eventType = EventType.PICTURE_SEND;
            callback = new ModelItemConsumer<GroupLocation>() {
                @Override
                public void onDataReady(ApiError error, GroupLocation value, Message2 msg) {
                    Tracker.start();

                    if (!isAdded())
                        return;

                    if (error == null) {

                        if (index < entries.size() - 1) {
                            setUnreadCount((int) ((sent + 1.0f) / total * 10.0f + 90.0f));
                            sendPendingItems(entries, index + 1, sent + 1, total);
                        } else
                            dismissUploadProgress();

                        // The returned message is merged into the chat data before the panel is
                        // refreshed, so the new picture shows in the chat list.
                        putChat(msg, true);
                        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                        chatPanel.setNewMsgIndicator(true);
                    } else {
                        dismissUploadProgress();
                        AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.msg_create_group_pin_failed), error);
                    }
                    return;
                }
            };

        } else if (groupData instanceof AudioItem) {
            if (!pending.needsUpload)
                return;
            eventType = EventType.AUDIO_SEND;
            callback = new ModelItemConsumer<GroupLocation>() {
                @Override
                public void onDataReady(ApiError error, GroupLocation value, Message2 msg) {
                    Tracker.start();

                    if (!isAdded())
                        return;

                    if (error == null) {

                        if (index < entries.size() - 1) {
                            setUnreadCount((int) ((sent + 1.0f) / total * 10.0f + 90.0f));
                            sendPendingItems(entries, index + 1, sent + 1, total);
                        } else
                            dismissUploadProgress();

                        putChat(msg, true);
                        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                        chatPanel.setNewMsgIndicator(true);
                    } else {
                        dismissUploadProgress();
                        AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.msg_create_group_pin_failed), error);
                    }
                    return;
                }
            };
        } else
            return;

        // The file goes out by path, so filePath must be set on the entry before this call; the
        // constructor leaves it null.
        GroupApi.newGroupMessage(currentGroup, false, eventType, null, pending.filePath, callback);
    }

    /**
     * Opens the preview on every picture message, newest first, starting at `target`.
     */
    void showPhotoAlbum(final Collection<Message2> chats, final Message2 target) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        ArrayList<Message2> list = new ArrayList<>(chats);

        int position = -1;

        GroupListItem[] photoArray;

        ArrayList<GroupListItem> array = new ArrayList<>();

        // Sorts by time in descending order, so index 0 in the preview is the most recent picture.
        Collections.sort(list, new Comparator<Message2>() {
            @Override
            public int compare(Message2 o1, Message2 o2) {
                return Long.compare(o2.getCreatedAt(), o1.getCreatedAt());
            }
        });
        // `pos` counts only picture messages, so it matches the index in photoArray rather than in
        // the full chat list.
        int pos = 0;
        for (Message2 msg : list) {
            if (msg.getType() == EventType.PICTURE_SEND) {
                String subtitle = memberMap.get(msg.getUserId()).getName();
                String description = TimeFormatter.formatMillis(msg.getCreatedAt(), "yyyy-MM-dd HH:mm");


                array.add(new GroupListItem(pos, subtitle, description, null, null, msg.getAttachment(), false));
                // If `target` is not among the pictures, position stays -1 when the preview opens.
                if (msg.equals(target))
                    position = pos;
                pos++;
            }
        }

        photoArray = array.toArray(new GroupListItem[0]);
        PreviewFragment.newInstance(position, null, false, photoArray);

        event.record(TAG, "openChatPhotosAlbum");
    }

    /**
     * The fields are set directly on the new instance before it is shown, so they are not saved in
     * fragment arguments.
     */
    public static void launch(boolean animate, UserItem user, GroupLocation group, boolean isHostGroup, boolean isAdmin, Long pinId, Long routeId, Long drawingId, Long postId) {
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.currentUser = user;
        fragment.currentGroup = group;
        fragment.isHost = isHostGroup;
        fragment.isAdmin = isAdmin;
        fragment.pendingPinId = pinId;
        fragment.pendingRouteId = routeId;
        fragment.pendingDrawingId = drawingId;
        fragment.pendingPostId = postId;
        FragmentNavigator.getInstance().show(fragment, animate);
    }

    /**
     * Opens the map of a group with nothing focused, as a plain member (the entry the account
     * screen uses).
     */
    public static void open(boolean animate, UserItem user, GroupLocation group) {
        launch(animate, user, group, false, false, null, null, null, null);
    }

    /**
     * Uses the map's projection to test whether a position lies outside the visible map area. With
     * no map it reports off-screen.
     */
    boolean isOffScreen(LatLng2 position) {
        int[] coord = new int[]{0, 0};
        mapView.getLocationOnScreen(coord);
        if (map != null) {
            Point point = map.getProjection().toScreenLocation(position);
            // A null projection result also counts as off-screen. The vertical bounds are shifted
            // by the map view's top offset on the screen.
            return point == null || point.x < 0 || point.x > mapView.getWidth() ||
                    coord[1] + point.y < 0 || point.y - coord[1] > mapView.getHeight();
        } else
            return true;
    }

    /**
     * Drops the tracked sector for a pin. If several sectors share the id, the last one found is
     * the one removed.
     */
    private void removeTrackedPin(final long pinId) {
        PinSector item = null;
        for (PinSector sector : pinItems)
            if (sector.pinId == pinId)
                item = sector;
        if (item != null) {
            pinItems.remove(item);
            // The add-pin button is hidden only once no unseen pins remain.
            if (addPinButton.getVisibility() == View.VISIBLE) {
                if (!hasUnseenPins())
                    hideWithAnimation(addPinButton);
            }
        }
    }

    private void animateIn(final View view) {
        // While an animation is running, further calls are ignored, so a second tap cannot restart
        // the scale-up halfway through.
        if (isAnimating)
            return;

        Animation animation = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_up_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view becomes visible when the animation starts, not before, so it doesn't
                // flash at full size first.
                isAnimating = true;
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Shows the pin-type chooser anchored at `position`. A non-null attachedView means a chooser
     * is already on screen, so a second one is never stacked.
     */
    private void showPinSelectionDialog(final LatLng2 position) {
        if (attachedView != null)
            return;

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        attachedView = inflater.inflate(R.layout.dialog_select_pin_grid, null);
        attachedView.setAlpha(0.9f);
        dialogHost.scaleTree(attachedView);
        LinearLayout groupPointLl = attachedView.findViewById(R.id.ll_normal_point);
        LinearLayout checkinPointLl = attachedView.findViewById(R.id.ll_check_in_point);
        LinearLayout guidePointLl = attachedView.findViewById(R.id.ll_audio_guide);
        LinearLayout speedcamLl = attachedView.findViewById(R.id.ll_speed_cam);
        LinearLayout drawingLl = attachedView.findViewById(R.id.ll_drawing);
        LinearLayout routeLl = attachedView.findViewById(R.id.ll_route);
        LinearLayout postLl = attachedView.findViewById(R.id.ll_post);
        LinearLayout trackingLl = attachedView.findViewById(R.id.ll_tracking);

        // The post option is always hidden here, so its click listener below never fires from this
        // dialog.
        postLl.setVisibility(View.GONE);

        // The chooser takes a quarter of the screen height and sits at the bottom of
        // bottomContainer.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                requireContext().getResources().getDisplayMetrics().heightPixels / 4);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        bottomContainer.addView(attachedView, params);

        // Copies the current camera but retargets it on the tapped position, so a new pin opens
        // centred there. With no map, the pin screens get a null camera state.
        CameraState cameraState = null;
        if (map != null) {
            CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder(map.getCameraPosition());
            builder.target(position);
            cameraState = builder.build();
        }

        final CameraState finalCameraState = cameraState;
        groupPointLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                clearSelection();
                CreatePinFragment.open(currentGroup, finalCameraState, PoiType.NORMAL);
            }
        });
        checkinPointLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                clearSelection();
                CreatePinFragment.open(currentGroup, finalCameraState, PoiType.CHECK_IN);
            }
        });
        guidePointLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                // Here the pin screen is opened before clearSelection(); the other options clear
                // first.
                CreatePinFragment.open(currentGroup, finalCameraState, PoiType.AUDIO_GUIDE);
                clearSelection();
            }
        });
        speedcamLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                clearSelection();
                CreatePinFragment.open(currentGroup, finalCameraState, PoiType.SPEED_CAM);
            }
        });
        drawingLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                clearSelection();
                startPinMode();
            }
        });
        routeLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                clearSelection();
                startRouteEdit();
            }
        });
        postLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                clearSelection();
                CreatePostFragment.openCreate(currentUser, currentGroup);
            }
        });
        trackingLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                clearSelection();
                startTracking();
            }
        });
    }

    /**
     * Opens the speed-camera dialog for a sector. The sector's pin must exist and be of type
     * SPEED_CAM; anything else is a caller error and throws.
     */
    private void showSpeedCamDialog(final PinSector item, final float rotation) {
        Tracker.start();

        PointModel pin = item.pin;
        if (pin == null)
            throw new IllegalArgumentException("pin == null");

        if (pin.getType() != PoiType.SPEED_CAM)
            throw new IllegalArgumentException("pin is not speed cam");

        // Only one speed-camera dialog is shown at a time.
        if (isSpeedCamShowing())
            return;

        SpeedCamDialog dialog = new SpeedCamDialog(requireContext(), camManager.getSoundPool(), camManager.getSoundIds());
        dialog.setListener(new SpeedCamDialog.PointListener() {
            @Override
            public void onPointChanged(PointModel value) {
                removePin(value);
            }
        });
        dialog.show();
        // Kept in speedCamDialog so later code can reach the dialog that is open.
        speedCamDialog = dialog;
        showSpeedCamInfo(item, rotation);
        item.setVisible(true);
    }

    private void addPost(final Post post) {
        Tracker.start();

        if (post == null)
            throw new IllegalArgumentException("post == null");

        postsById.put(post.getPostId(), post);
    }

    private void refreshRoute(final PullRouteModel route) {
        Tracker.start();

        if (route == null)
            throw new IllegalArgumentException("route == null");

        // Routes are bound only to a member marker that already exists. A route for a user with no
        // marker is not drawn here.
        if (map != null && memberLayer != null) {
            GroupMapItem item = memberMarkers.get(route.getUserId());
            if (item != null)
                memberLayer.setItemValue(item, route);
        }
    }

    private void refreshDrawing(final DrawingItem drawing) {
        Tracker.start();

        if (drawing == null)
            throw new IllegalArgumentException("drawing == null");

        // As with routes, a drawing is attached only when the user's marker exists and the map
        // layer is ready.
        if (map != null && memberLayer != null) {
            GroupMapItem item = memberMarkers.get(drawing.getUserId());
            if (item != null)
                memberLayer.setItemValue(item, drawing);

        }
    }

    private void removeGroupPins(final GroupLocation group) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        if (group == null)
            throw new IllegalArgumentException("group == null");

        final long id = group.getId();
        // Loops over a copy of the pins, so pinsById can change inside removePin without
        // disturbing the loop.
        final Collection<PointModel> group_pins = new ArrayList<>(pinsById.values());
        for (final PointModel pin : group_pins)
            if (pin.getGroupId().equals(id))
                removePin(pin, false);
        updateClusterItems();
        mediaPanel.setData(currentUser, pinsById.values(),
                drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());

        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
        event.record(TAG, "removeChannelPinsView: pinSize(): " + group_pins.size());
    }

    /**
     * Brings local pins in line with the server list for `group`: new pins are added and missing
     * ones removed.
     */
    private void refreshPins(final GroupLocation group, final ArrayList<PointModel> pins) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        if (pins == null)
            throw new IllegalArgumentException("pins == null");

        // pins left in this copy after the loop are no longer on the server
        final HashMap<Long, PointModel> deleted_pins = new HashMap<>(pinsById);
        final boolean hasFilter = hasMapInfoFilter();
        for (final PointModel pin : pins)
            if (deleted_pins.remove(Long.valueOf(pin.getId())) == null)
                putPin(pin, hasFilter, false, false);
        for (final PointModel pin : deleted_pins.values())
            if (pin.getGroupId().longValue() == group.getId())
                removePin(pin, false);

        updateClusterItems();
        // Unlike removeGroupPins, the media panel here gets drawingList and routeList rather than
        // the map values.
        mediaPanel.setData(currentUser, pinsById.values(),
                drawingList, routeList, postsById.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
        event.record(TAG, "refreshPinsView: pinSize(): " + pins.size());
    }

    private void removeMember(final UserLocation member, boolean updateView) {
        Tracker.start();

        if (member == null)
            throw new IllegalArgumentException("member == null");

        // The member is removed from memberMap before the marker, and `updateView` decides whether
        // the map redraws right away.
        memberMap.remove(Long.valueOf(member.getUserId()));
        removeMemberMarker(member, updateView);
    }

    private void refreshChat(final Message2 chat) {
        Tracker.start();

        if (chat == null)
            throw new IllegalArgumentException("chat == null");

        // Chat can arrive before the map layer exists; it is then kept only in the data maps and
        // is not bound to a marker.
        if (memberLayer == null)
            return;

        GroupMapItem item = memberMarkers.get(chat.getUserId());
        if (item != null)
            memberLayer.setItemValue(item, chat);
    }


    void handleChatDownload(Message2 message, boolean isFinished) {
        if (isFinished) {
            GroupApi.newGroupMessage(currentGroup, false, EventType.TEXT, message.getContent(), null, new DrawingCallback(this, message));
        } else {
            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    message.updateSendState(SendStatus.FAIL);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                        }
                    });
                }
            }).start();
        }
    }

    private void drawPinCircle(PointModel point) {
        if (map == null || point == null || point.getLatLng() == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.dw_primary));

        // The bitmap is a fixed 500x500 canvas; its size on the map comes from the ground
        // overlay's width and height in metres, not from these pixels.
        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int range = 0;
        if (point instanceof SpeedCamPoint) {
            SpeedCamPoint speedCamPoint = (SpeedCamPoint) point;
            range = speedCamPoint.getRange();
            // Canvas arcs start at 3 o'clock, so a compass angle is turned back by 90 degrees. For
            // example 30 gives 300 and 120 gives 30; values below 90 wrap by adding 270 so that
            // start stays in 0..360.
            float angle[] = SpeedCamPoint.parseDirectionAngles(speedCamPoint.getDirection());
            float start;
            if (angle[0] - 90 < 0) {
                start = angle[0] + 270;
            } else {
                start = angle[0] - 90;
            }
            // The second parsed value is passed as the sweep angle, counted clockwise from start,
            // not as an end bearing.
            float end = angle[1];
            paint.setAlpha(102);
            // The arc is drawn around the origin, so the canvas is first moved to the bitmap
            // centre (250,250) to put the pie centre in the middle.
            canvas.translate(250, 250);
            canvas.drawArc(new RectF(-250, -250, 250, 250), start, end, true, paint);
        } else if (point instanceof CheckInPoint) {
            CheckInPoint checkInPoint = (CheckInPoint) point;
            range = checkInPoint.getRange();
            paint.setAlpha(51);
            canvas.drawCircle(250, 250, 250, paint);
        } else if (point instanceof AudioGuidePoint) {
            AudioGuidePoint audioGuidePoint = (AudioGuidePoint) point;
            range = audioGuidePoint.getRange();
            paint.setAlpha(51);
            canvas.drawCircle(250, 250, 250, paint);
        }
        // The bitmap is drawn before the range is known to be usable. When the range is zero,
        // negative, or the point is none of the three handled types, it is recycled and no overlay
        // is added.
        if (range <= 0) {
            bitmap.recycle();
            return;
        }

        // Only one range overlay is shown at a time, so any previous one is removed before the new
        // one is stored in mapMarkerOptions.
        removeOverlay();
        //Draw the circle
        MapProvider mapProvider = map;
        GroundOverlayConfig groundOverlayConfig = new GroundOverlayConfig();
        groundOverlayConfig.anchor(0.5f, 0.5f);
        LatLng2 coord = point.getLatLng();
        // The range is a radius. The overlay spans twice that in both directions around the centre
        // anchor, for example a range of 150 gives a 300 x 300 overlay.
        float diameter = range * 2;
        groundOverlayConfig.position(coord, diameter, diameter);

        groundOverlayConfig.image(BitmapDescriptorFactory2.fromBitmap(bitmap));
        mapMarkerOptions = mapProvider.addGroundOverlay(groundOverlayConfig);
    }

    private void removePin(PointModel pointModel, boolean updateList) {
        Tracker.start();
        if (pointModel == null) {
            throw new IllegalArgumentException("pin == null");
        }

        pinsById.remove(pointModel.getId());
        removePinMarker(pointModel, updateList);
        updateClusterPin(pointModel);
        pinTracker.removePin(pointModel);
    }

    private void addPinItems(ArrayList<PinSector> pinItems) {
        this.pinItems.addAll(0, pinItems);
        if (addPinButton.getVisibility() != View.VISIBLE && hasUnseenPins()) {
            animateIn(addPinButton);
        }
    }

    private void uploadPinMedia(final ArrayList<PendingGroupEntry> sendList, final int itemIndex, final int currentProgress, final int maxProgress) {
        Tracker.start();
        // With no media there is nothing to upload, so the call goes straight to sending.
        if (sendList.size() == 0) {
            sendPendingItems(sendList, 0, 0, sendList.size());
            return;
        }
        final PendingGroupEntry item = sendList.get(itemIndex);
        FileProcessor.compressFile(requireContext(), item.groupData.getLocalFile(), new FileProgressListener() {
            @Override
            public void onProgress(int percentage) {
                Tracker.start();
                // Each finished file adds 100 to currentProgress, so the total runs up to
                // maxProgress and is scaled to 0..90. For example, the second of three files at
                // 50% gives (100+50)*90/300 = 45. This leaves the last part of the bar for the
                // send step.
                int totalProgress = (currentProgress + percentage) * 90 / (maxProgress);
                setUnreadCount(totalProgress);
            }

            @Override
            public void onFileReady(ApiError error, File file, CachedFile cachedFile) {
                Tracker.start();
                // The callback can come after the fragment is detached, and requireContext() would
                // then throw, so it returns early.
                if (!isAdded()) {
                    return;
                }
                if (error == null) {
                    item.filePath = cachedFile.getFileName();

                    // Files are uploaded one after another by recursing on the next index; only
                    // after the last one does sending begin.
                    if (itemIndex < sendList.size() - 1) {
                        uploadPinMedia(sendList, itemIndex + 1, currentProgress + 100, maxProgress);
                    } else {
                        sendPendingItems(sendList, 0, 0, sendList.size());
                    }
                } else {
                    dismissUploadProgress();
                    AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.msg_edit_group_pin_failed), error);
                }
            }
        });
    }

    private void setCompassMode(boolean updateIcon) {
        Tracker.start();
        if(updateIcon) {
            // Bit 0x20 of cameraLockFlags records compass mode. It is set or cleared here, and the
            // other bits are left alone.
            cameraLockFlags |= 0x20;
        } else {
            cameraLockFlags &= ~0x20;
        }
        if (map != null) {
            map.getUiSettings().setCompassEnabled(updateIcon);
        }
        int iconId = isPanelFlagSet() ? R.drawable.icon_img_north_niddie : R.drawable.icon_img_my_position;
        compassButton.setImageResource(iconId);
    }

    private MapOverlay addDrawingOverlay(DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (map == null) {
            return null;
        }
        final long drawingId = drawing.getDrawingId();
        MapOverlay overlay = drawingOverlaysById.get(drawingId);
        if (overlay == null) {
            LatLng2 first = drawing.getFirstPoint();
            LatLng2 third = drawing.getThirdPoint();
            LatLng2 second = drawing.getSecondPoint();

            float distance[] = new float[1];
            // Height is the ground distance from the first to the third corner, and width is the
            // distance from the first to the second. The overlay is centred on the midpoint of the
            // second and third corners, taken as opposite corners.
            Location.distanceBetween(first.latitude, first.longitude, third.latitude, third.longitude, distance);
            int height = (int) distance[0];
            Location.distanceBetween(first.latitude, first.longitude, second.latitude, second.longitude, distance);
            int width = (int) distance[0];

            final GroundOverlayConfig overlayConfig = new GroundOverlayConfig();
            overlayConfig.anchor(0.5f, 0.5f);
            LatLngBounds2.Builder boundsBuilder = new LatLngBounds2.Builder();
            boundsBuilder.include(third);
            boundsBuilder.include(second);
            overlayConfig.position(boundsBuilder.build().getCenter(), width, height);

            overlayConfig.bearing(averageAngle(first, third, second));

            ImageView imageView = new ImageView(requireContext());
            // A placeholder overlay is added first and replaced when the image arrives. onLoaded
            // only swaps it in while an entry for this drawing is still in the map, so a drawing
            // removed during loading is not drawn again.
            boolean loading = imageLoaderManager.displayImage(drawing.getPicture(), imageView, new ImageLoaderManager.LoadingListener<Picture, ImageView>() {
                @Override
                public void onFailed(Picture picture, ImageView view, boolean fromMemoryCache) {

                }

                @Override
                public void onStarted(Picture picture, ImageView view, boolean fromMemoryCache) {

                }

                @Override
                public void onLoaded(Picture key, ImageView view, Bitmap bitmap, boolean fromMemoryCache) {
                    overlayConfig.image(BitmapDescriptorFactory2.fromBitmap(bitmap));
                    MapOverlay overlay = drawingOverlaysById.get(drawingId);
                    if (overlay != null) {
                        overlay.remove();
                        if (map != null) {
                            drawingOverlaysById.put(drawingId, map.addGroundOverlay(overlayConfig));
                        }
                    }
                }

                @Override
                public void onCancelled(Picture picture, ImageView view, boolean fromMemoryCache) {

                }
            }, null);
            if (!loading) {
                // When no load is started, a 1x1 transparent bitmap stands in so that the overlay
                // can still be created and registered.
                overlayConfig.image(BitmapDescriptorFactory2.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))); // set one pixel transparent
            }
            overlay = map.addGroundOverlay(overlayConfig);
            drawingOverlaysById.put(drawingId, overlay);
        }
        // The display flag is written on a Realm worker thread, both when the overlay is newly
        // created and when it already exists.
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                drawing.setDisplay(true);
            }
        }).start();

        return overlay;
    }

    private void updatePostPanels(Post post) {
        // The open state of the media and cluster panels is remembered before all panels are
        // hidden, so they can be restored when the post panel closes.
        if (!mediaPanel.isPanelHidden()) {
            isTracking = true;
        }
        if (!clusterPanel.isHidden()) {
            chatPanelOpened = true;
        }
        postPanel.showPostAnchored(post, memberMap.values());
        mediaPanel.hidePanel();
        clusterPanel.hidePanel();
        pinPanel.hidePanel();
    }

    private void updateRouteOverlay(PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (map == null || memberLayer == null) {
            return;
        }

        GroupMapItem item = memberMarkers.get(route.getUserId());
        if (item != null) {
            memberLayer.setItemValue(item, route);
        }
    }

    private void removeChannelPosts(GroupLocation group) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();
        if (group == null) {
            throw new IllegalArgumentException("group == null");
        }
        long groupId = group.getId();
        // The loop iterates over a copy, because removePost changes postsById during the loop.
        Collection<Post> removePost = new ArrayList<>(postsById.values());
        for (Post post : removePost) {
            if (post.getGroupId().equals(groupId)) {
                removePost(post);
            }
        }
        mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
        event.record(TAG, "removeChannelPostsView: postSize(): "+ removePost.size());
    }

    private void refreshChannelPosts(GroupLocation group, ArrayList<Post> posts) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();
        if (posts == null) {
            throw new IllegalArgumentException("posts == null");
        }
        // The copy ends up holding the posts that were not in the new list. Those from this group
        // are removed, while posts from other groups are kept.
        HashMap<Long, Post> postMap = new HashMap<>(postsById);
        for (Post post : posts) {
            // A post is added only when its id was not already known. Existing entries are not
            // replaced by the incoming object.
            if (postMap.remove(post.getPostId()) == null) {
                addPost(post);
            }
        }
        for (Post post : postMap.values()) {
            if (post.getGroupId().longValue() == group.getId()) {
                removePost(post);
            }
        }
        mediaPanel.setData(currentUser, pinsById.values(), drawingList, routeList, postsById.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
        event.record(TAG, "refreshPostsView: postSize(): "+ posts.size());
    }

    private void removeChat(Message2 message) {
        Tracker.start();
        if (message == null) {
            throw new IllegalArgumentException("chat == null");
        }

        chatMap.remove(message.getMessageId());
        updateChatMarker(message);
    }

    private void addPinMarker(PointModel point) {
        CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder(map.getCameraPosition());
        builder.target(point.getLatLng());
        CameraState cameraState = builder.build();
        CreatePinFragment.openEdit(currentGroup, point, cameraState);
    }

    private void refreshBulletins(ArrayList<Message2> bulletins) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();
        if (bulletins == null) {
            throw new IllegalArgumentException("bulletins == null");
        }
        // The bulletin set is replaced as a whole. With an empty list, the old entries are cleared
        // but the board view is left unchanged.
        bulletinsById.clear();
        for (Message2 message : bulletins) {
            bulletinsById.put(message.getMessageId(), message);
        }

        final ArrayList<Message2> list = new ArrayList<>(bulletinsById.values());
        if (list.size() == 0) {
            return;
        }
        // The newest bulletin comes first, and its first line becomes the board title.
        Collections.sort(list, new Comparator<Message2>() {
            @Override
            public int compare(Message2 o1, Message2 o2) {
                return Long.compare(o2.getCreatedAt(), o1.getCreatedAt());
            }
        });
        bulletinBoardView.setMinimize(false);
        bulletinBoardView.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        bottomListPanel.setBulletins(bulletinsById.values());
        Message2 message = list.get(0);
        String[] tokens = message.getContent().split("\n", 2);
        bulletinBoardView.setTitle(tokens.length > 0 ? tokens[0] : "");
        event.record(TAG, "refreshBulletinView: bulletinSize(): "+ bulletins.size());
    }

    private ArrayList<MapPolyline> addRouteLine(PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (map == null) {
            return null;
        }
        final long routeId = route.getId();
        // Lines are built only once per route id. Later calls only set the display flag and return
        // the stored lines.
        if (routeLines.getValues(routeId) == null) {
            ArrayList<LatLng2> points = route.getPolyline();
            PolylineOptions2 polylineOptions = new PolylineOptions2();
            polylineOptions.width(9f);
            polylineOptions.color(Color.parseColor(route.getColor()));
            polylineOptions.geodesic(true);
            for (LatLng2 point : points) {
                // A point with a zero latitude or longitude acts as a break. The line so far is
                // closed and a new one is started, so one route can map to several polylines. Two
                // breaks in a row add an empty polyline.
                if (point.latitude != 0 && point.longitude != 0) {
                    polylineOptions.add(point);
                } else {
                    routeLines.put(routeId, map.addPolyline(polylineOptions));
                    polylineOptions = new PolylineOptions2();
                    polylineOptions.width(9f);
                    polylineOptions.color(Color.parseColor(route.getColor()));
                    polylineOptions.geodesic(true);
                }
            }
            routeLines.put(routeId, map.addPolyline(polylineOptions));
        }
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                route.setDisplay(true);
            }
        }).start();

        return routeLines.getValues(routeId);
    }

    private void applyFilters(int position) {
        boolean mineFilter = false;
        boolean activateFilter = false;
        boolean todayFilter = false;
        ArrayList<String> terms = new ArrayList<>();
        long startDateMillis = -1;
        long endDateMillis = -1;
        for (DatedNote note : mediaPanel.getSearchItems()) {
            // Filters are matched by their localized titles. Any other checked note is either a
            // date range, where the last one checked wins, or a search term.
            if (note.getText().equals(getResources().getString(R.string.filter_mine_title))) {
                mineFilter = note.isSelected();
            } else if (note.getText().equals(getResources().getString(R.string.filter_visible_title))) {
                filterVisible = note.isSelected();
            } else if (note.getText().equals(getResources().getString(R.string.fitler_activated_title))) {
                activateFilter = note.isSelected();
            } else if (note.getText().equals(getResources().getString(R.string.filter_today_title))) {
                todayFilter = note.isSelected();
            } else if (note.isSelected()) {
                if (note.getType().equals(DatedNote.ValueType.TYPE_DATE)) {
                    startDateMillis = note.getTimestamp();
                    endDateMillis = note.getNextDay();
                } else {
                    terms.add(note.getText());
                }
            }
        }
        fetchData(position, mineFilter, filterVisible, activateFilter, todayFilter, startDateMillis, endDateMillis, terms);
    }

    private void removePost(Post post) {
        Tracker.start();
        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }
        postsById.remove(post.getPostId());
    }

    private void removeDrawingOverlay(DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (map == null) {
            return;
        }
        MapOverlay overlay = drawingOverlaysById.remove(drawing.getDrawingId());
        if (overlay != null) {
            overlay.remove();
        }
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                drawing.setDisplay(false);
            }
        }).start();
    }

    private void removeChannelRoutes(GroupLocation group) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();
        if (group == null) {
            throw new IllegalArgumentException("channel == null");
        }
        long groupId = group.getId();
        // The loop iterates over a copy, because removeRoute changes routeMap during the loop.
        Collection<PullRouteModel> removeRoute = new ArrayList<>(routeMap.values());
        for (PullRouteModel item : removeRoute) {
            if (item.getGroupId().equals(groupId)) {
                removeRoute(item);
            }
        }
        mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
        event.record(TAG, "removeChannelRoutesView: routeSize(): "+ removeRoute.size());
    }

    private void refreshChannelRoutes(GroupLocation group, ArrayList<PullRouteModel> routes) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();
        if (routes == null) {
            throw new IllegalArgumentException("routes == null");
        }
        // This local map shadows the map field. What is left after the loop is the routes missing
        // from the new list, and only those in this group are removed.
        HashMap<Long, PullRouteModel> map = new HashMap<>(routeMap);
        for (PullRouteModel item : routes) {
            if (map.remove(item.getId()) == null) {
                addRoute(item, item.isDisplay(), false);
            }
        }
        for (PullRouteModel item : map.values()) {
            if (item.getGroupId().longValue() == group.getId()) {
                removeRoute(item);
            }
        }
        mediaPanel.setData(currentUser, pinsById.values(), drawingList, routeMap.values(), postsById.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
        event.record(TAG, "refreshRoutesView: routeSize(): "+ routes.size());
    }


    private void showChatPhotoAlbum(Message2 message) {
        showPhotoAlbum(chatMap.values(), message);
    }

    private void removePin(final PointModel pin) {

        Tracker.start();

        if (pin == null) {
            return;
        }

        GroupMapItem item = pinMarkers.get(pin.getId());

        if (item == null) {
            return;
        }

        setSelectedItem(item);
        onMemberSelected((UserLocation) null);

        LatLng2 position = item.getLatLng();

        // Auto move camera to pin location.
        if (isOffScreen(position)) {
            moveCameraTo(position, false);
        }

        pinPanel.showPin(pin, memberMap.values());

        mediaPanel.hidePanel();
        clusterPanel.hidePanel();
        postPanel.hidePanel();

        // Clear pendingPinId whenever a pin is shown.
        pendingPinId = null;

    }

    private void removeMapItems(ArrayList<GroupLocation> groupList) {

        for (GroupLocation groupItem : groupList) {

            // For the current group, every listener is removed before it is added again. This
            // keeps repeated calls from registering the same listener twice.
            if (groupItem != null && currentGroup.getId() == groupItem.getId()) {

                GroupApi.removeListener(groupItem, null, channelPinsListener);
                GroupApi.removeListener(groupItem, null, channelMembersListener);
                GroupApi.removeListener(groupItem, null, channelMediaListener);
                GroupApi.removeListener(groupItem, null, channelChatsListener);

                GroupApi.addListener(groupItem, null, channelPinsListener);
                GroupApi.addListener(groupItem, null, channelMembersListener);
                GroupApi.addListener(groupItem, null, channelMediaListener);
                GroupApi.addListener(groupItem, null, channelChatsListener);

            }
            else if (groupItem != null && currentGroup.getId() != groupItem.getId()) {

                removeGroupPins(groupItem);

                removeDrawingsOfGroup(groupItem);

                removeChannelRoutes(groupItem);

                removeChannelPosts(groupItem);

            }
        }

    }

    private void setUnreadCount(int count) {

        Tracker.start();

        if (progressView != null) {
            progressView.setPercentage(count);
        }

    }

    private void updatePostCache(Post post) {

        Tracker.start();

        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }

        long postId = post.getPostId();

        // Removing first means the new Post object replaces the old key and value instead of only
        // the value.
        postsById.remove(postId);
        postsById.put(postId, post);

    }

    private void removeRouteOverlay(final PullRouteModel route) {

        Tracker.start();

        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        if (map == null) {
            return;
        }

        // This detaches every polyline drawn for the route. A route with no lines returns null and
        // is skipped.
        ArrayList<MapPolyline> polylineList = routeLines.removeValues(route.getId());

        if (polylineList != null) {
            for (MapPolyline item : polylineList) {
                item.remove();
            }
        }

        // The display flag is changed on a Realm worker thread, not on the calling thread.
        RealmWorkerThread realmThread = new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {

                route.setDisplay(false);

            }
        });

        realmThread.start();

    }

    private void removeDrawing(DrawingItem drawing) {

        Tracker.start();

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        // Remove item from map.
        drawingMap.remove(drawing.getDrawingId());

        removeDrawingOverlay(drawing);

        updateDrawing(drawing);

    }

    private void refreshChatsView(ArrayList<Message2> chatList) {

        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        // A null list is rejected. An empty list removes every chat currently shown.
        if (chatList == null) {
            throw new IllegalArgumentException("chats == null");
        }

        // Work on a copy of chatMap. Every chat still in the list is taken out of the copy, so
        // whatever is left afterwards is a chat that has disappeared.
        HashMap<Long, Message2> tempMap = new HashMap<>(chatMap);

        for (Message2 chat : chatList) {

            long chatId = chat.getMessageId();

            Message2 oldChat = tempMap.remove(chatId);

            // A new message.
            if (oldChat == null) {

                putChat(chat, false);

            }

        }

        for (Message2 chat : tempMap.values()) {

            // Message is no longer in the list, remove it from map.
            removeChat(chat);

        }

        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);

        event.record(TAG, "refreshChatsView: chatSize(): " + chatList.size());

    }

    private boolean isFilteredPin(PointModel pin) {

        ArrayList<GroupFilterPopup.FilterType> filters = filterPopup.getSelectedFilters();

        GroupFilterPopup.FilterType type = GroupFilterPopup.FilterType.FILTER_MAP_INFO;

        String emoji = pin.getEmoji();

        // The pin's emoji chooses its filter type. Any value that is not one of these three
        // counts as map info.
        if (emoji.equals("\ud83d\udcf7")) {
            type = GroupFilterPopup.FilterType.FILTER_PHOTO;
        }
        else if (emoji.equals("\ud83c\udf9e\ufe0f")) {
            type = GroupFilterPopup.FilterType.FILTER_VIDEO;
        }
        else if (emoji.equals("\ud83d\udcfc")) {
            type = GroupFilterPopup.FilterType.FILTER_VOICE;
        }

        // Returns true when the pin's type is among the selected filters.
        return filters.contains(type);

    }

    private void removeRoute(PullRouteModel route) {

        Tracker.start();

        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        // Remove item from map.
        routeMap.remove(route.getId());

        removeRouteOverlay(route);

        refreshRoute(route);

    }

    void focusDrawing(DrawingItem drawing) {

        Tracker.start();

        if (drawing == null) {
            return;
        }

        MapOverlay overlay = drawingOverlaysById.get(drawing.getDrawingId());

        if (overlay == null) {
            overlay = addDrawingOverlay(drawing);
        }

        // The camera moves only if an overlay exists or could be created. Otherwise nothing
        // changes.
        if (overlay != null) {

            setSelectedItem((GroupMapItem) null);
            onMemberSelected((UserLocation) null);

            // Move camera manually to fit overlay.
            if (map != null) {

                LatLng2 p1 = drawing.getFirstPoint();
                LatLng2 p3 = drawing.getThirdPoint();
                LatLng2 p2 = drawing.getSecondPoint();
                // The fourth corner completes a parallelogram from the three stored points. For
                // example, p1 = (0, 0), p2 = (0, 2) and p3 = (1, 0) give p4 = (1 + 0, 2 - 0) = (1,
                // 2).
                LatLng2 p4 = new LatLng2(p3.latitude + (p2.latitude - p1.latitude),
                        p2.longitude - (p1.longitude - p3.longitude));

                // All four corners go into the bounds, so a tilted drawing still fits entirely on
                // screen.
                LatLngBounds2.Builder builder = new LatLngBounds2.Builder();

                builder.include(p1);
                builder.include(p2);
                builder.include(p3);
                builder.include(p4);

                LatLngBounds2 rect = builder.build();
                // Padding is 0, so the drawing's edges touch the edges of the view.
                map.moveCamera(CameraUpdateFactory2.latLngBounds(rect, 0));

            }

            // The focus request is cleared once the camera has moved, so it is not applied again.
            focusedDrawingId = null;

        }

    }

    private void updateClusterPin(PointModel pin) {

        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        // If the map or cluster handler has been released, there is nothing to update.
        if (map == null || memberLayer == null) {
            return;
        }

        // The marker is looked up by the pin's user id, not by its pin id.
        GroupMapItem item = memberMarkers.get(pin.getUserId());

        if (item != null) {
            memberLayer.removeItemIfMatches(item, pin);
        }

    }

    private void refreshMembersView(ArrayList<UserLocation> memberList) {

        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        if (memberList == null) {
            throw new IllegalArgumentException("members == null");
        }

        // Same diffing as for chats. Members left in the copy after the loop are removed from the
        // map.
        HashMap<Long, UserLocation> tempMap = new HashMap<>(memberMap);

        ArrayList<Long> subscriberList = groupManager.getSubscriberIds(currentGroup);

        long sourceId = currentUser.getUserId();

        // Reset before counting, so the count reflects only this list and does not add to earlier
        // calls.
        expectantCount = 0;

        for (UserLocation member : memberList) {

            // Expectant members are never put on the map. Only the unread ones add to the count
            // that shows the new-approve marker.
            if (member.getRole() == MemberRole2.EXPECTANT) {

                if (!member.isHidden()) {
                    expectantCount++;
                }

                continue;

            }

            UserLocation oldMember = tempMap.remove(member.getUserId());

            // A new member.
            if (oldMember == null) {

                long memberId = member.getUserId();

                // A new member is displayed if it is the current user or if its id is among the
                // subscribers of the current group.
                boolean display = (sourceId == memberId) || subscriberList.contains(memberId);

                // Add new member to map.
                putMember(member, display, false);

                // The current user's own entry is handed to every panel and controller that needs
                // it. This happens only the first time it appears, not when it is updated.
                if (memberId == sourceId) {
                    pinPanel.setUserMember(member);
                    memberPopup.setCurrentGroup(member);
                    chatPanel.setUserMember(member);
                    groupPanel.setSelectedMember(member);
                    postPanel.setUserMember(member);
                }

            }
            // An existing member.
            else {
                oldMember.refresh();
            }
        }

        for (UserLocation member : tempMap.values()) {

            // Member is no longer in the list, remove it from map.
            removeMember(member, false);

        }

        updateMemberClusters();

        if (memberPopup.isShowing()) {
            memberPopup.updateMembers(currentGroup, memberMap.values());
        }

        groupPanel.updateMembers(memberMap.values());
        groupPanel.setNewApproveVisible(expectantCount > 0);

        applyViewState();

        event.record(TAG, "refreshMembersView: memberSize(): " + memberList.size());

    }

    private void refreshPinMarker(PointModel pin) {

        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (map == null || memberLayer == null) {
            return;
        }

        // Same as updateClusterPin: the marker is keyed by user id, and the call is skipped when
        // the map is gone.
        GroupMapItem item = memberMarkers.get(pin.getUserId());

        if (item != null) {
            memberLayer.setItemValue(item, pin);
        }

    }

    private void refreshSearchDrawingsView(ArrayList<DrawingItem> drawingList) {

        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        if (drawingList == null) {
            throw new IllegalArgumentException("drawings == null");
        }

        mediaPanel.setData(currentUser, pinsById.values(), drawingList, routeList, postsById.values(), memberMap.values());

        event.record(TAG, "refreshSearchRoutesView: routeSize(): " + drawingList.size());

    }

    private void showPinDialog(PointModel pin) {

        // At most one check-in dialog is shown at a time.
        if (isPinDialogShowing()) {
            return;
        }

        checkInListDialog = new CheckInListDialog(requireContext());
        checkInListDialog.setData(memberMap.values(), pin);
        checkInListDialog.show();

    }

    private void refreshSearchRoutesView(ArrayList<PullRouteModel> routeList) {

        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        if (routeList == null) {
            throw new IllegalArgumentException("routes == null");
        }

        mediaPanel.setData(currentUser, pinsById.values(), drawingList, routeList, postsById.values(), memberMap.values());

        event.record(TAG, "refreshSearchRoutesView: routeSize(): " + routeList.size());

    }

    private void removeOverlay() {

        if (mapMarkerOptions == null) {
            return;
        }

        // The overlay is removed from the map and its reference is dropped, so a second call
        // returns early.
        mapMarkerOptions.remove();
        mapMarkerOptions = null;

    }

    private void dismissPostDialog() {

        Tracker.start();

        if (speedCamDialog != null) {

            if (speedCamDialog.isShowing()) {
                // This cast requires speedCamDialog to be a SpeedCamDialog whenever it is showing.
                // It is cleared either way.
                SpeedCamDialog dialog = (SpeedCamDialog) speedCamDialog;
                dialog.onSpeedCamPassed();
            }

            speedCamDialog = null;
        }

    }

    private void destroyMapFunction() {

        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        // Release map.
        map = null;

        // Release cluster manager & layer.
        memberLayer = null;
        clusterLayer = null;

        // Release map items.
        memberMarkers.clear();
        clusterMarkers.clear();
        pinMarkers.clear();
        drawingOverlaysById.clear();
        routeLines.clear();

        event.record(TAG, "destroyMapFunction");

    }

    private LatLng2 getCurrentLocationFilter() {

        Tracker.start();

        UserLocation member = memberMap.get(currentUser.getUserId());

        // A live GPS fix is preferred. The member's stored location is used only when there is no
        // fix.
        Location location = locationManager.getLastLocation();
        GeoLocation filter = null;

        if (location != null) {
            filter = GeoLocation.fromLocation(location);
        }

        if (filter == null && member != null) {
            filter = member.getLocation();
        }

        // The chosen location is written back to the current user's member entry.
        if (member != null && filter != null) {
            updateMemberLocation(member, filter);
        }

        if (filter != null) {
            return filter.toPosition();
        }

        // Returns null when neither GPS nor the stored member location is available.
        return null;

    }

    private void toggleMapType() {

        Integer satelliteId = R.drawable.icon_img_satellite;
        Integer streetId = R.drawable.icon_img_street_view;

        // The icon tag records the map type in use. Boxed Integer equals compares values, so the
        // resource ids match. Tag "satellite" switches to type 2, and tag "street" switches to
        // type 1.
        if (mapSwitchIcon.getTag().equals(satelliteId)) {

            mapSwitchIcon.setImageResource(R.drawable.icon_img_street_view);
            mapSwitchIcon.setTag(streetId);

            map.setMapType(2);

        }
        else if (mapSwitchIcon.getTag().equals(streetId)) {

            mapSwitchIcon.setImageResource(R.drawable.icon_img_satellite);
            mapSwitchIcon.setTag(satelliteId);

            map.setMapType(1);

        }

    }

    private void refreshAllPanels() {

        pinPanel.hidePanel();
        postPanel.hidePanel();
        clusterPanel.hidePanel();
        mediaPanel.hidePanel();
        chatPanel.resetPanel();

    }

    private boolean isMediaPanelShowing() {
        return audioGuidePanel != null && audioGuidePanel.isShowing();
    }

    private boolean hasMessageFilter() {

        ArrayList<GroupFilterPopup.FilterType> filters = filterPopup.getSelectedFilters();

        return filters.contains(GroupFilterPopup.FilterType.FILTER_MESSAGE);

    }

    private boolean isPostPanelShowing() {
        return checkInCardDialog != null && checkInCardDialog.isShowing();
    }

    private boolean isPinDialogShowing() {
        return checkInListDialog != null && checkInListDialog.isShowing();
    }

    private boolean isPanelFlagSet() {
        // This tests bit 0x20 (32) of cameraLockFlags. The field starts at 1, so this returns
        // false until that bit is set.
        return ((cameraLockFlags & 0x20) == 32);
    }

    private boolean hasMapInfoFilter() {

        ArrayList<GroupFilterPopup.FilterType> filters = filterPopup.getSelectedFilters();

        return filters.contains(GroupFilterPopup.FilterType.FILTER_MAP_INFO);

    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK is handled. Cancelled or failed results leave everything unchanged.
        switch (resultCode) {

            // Load captured media file paths.
            case Activity.RESULT_OK:

                switch (requestCode) {

                    case 1:

                        // Remove old videos from list.
                        for (int i = 0; i < cachedFiles.size(); i++) {

                            CachedFile cachedItem = cachedFiles.get(i);

                            if (cachedItem instanceof VideoItem) {

                                cachedFiles.remove(i);

                                // Prevent missing remove.
                                i--;

                            }

                        }

                        // The result must carry this path array. A null array would fail in the
                        // loop below.
                        String[] videoPathList = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");

                        ArrayList<File> videoFiles = new ArrayList<>();

                        // Generate video queue.
                        for (String path : videoPathList) {
                            videoFiles.add(new File(path));
                        }

                        FileProcessor.queryFiles(videoFiles.toArray(new File[0]), new ListKeyCallback() {
                            @Override
                            public void onDataReady(ApiError error, ArrayList<CachedFile> cacheList) {

                                // On error the old videos have already been removed and nothing
                                // replaces them.
                                if (error != null) {
                                    return;
                                }

                                // Load video queue -> add only VideoItem to new queue.
                                for (CachedFile cacheItem : cacheList) {

                                    // Only VideoItem results are queued, so the pictures in
                                    // cachedFiles are kept apart.
                                    if (cacheItem instanceof VideoItem) {
                                        cachedFiles.add(cacheItem);
                                    }

                                }

                                sendPendingPhotos();

                            }
                        });

                        break;

                    case 2:

                        // Remove old pictures from list.
                        for (int i = 0; i < cachedFiles.size(); i++) {

                            CachedFile cacheItem = cachedFiles.get(i);

                            if (cacheItem instanceof Picture) {

                                cachedFiles.remove(i);

                                // Prevent missing remove.
                                i--;

                            }

                        }

                        String[] photoPathList = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");

                        ArrayList<File> photoFiles = new ArrayList<>();

                        // Generate picture queue.
                        for (String path : photoPathList) {
                            photoFiles.add(new File(path));
                        }

                        FileProcessor.queryFiles(photoFiles.toArray(new File[0]), new ListKeyCallback() {
                            @Override
                            public void onDataReady(ApiError error, ArrayList<CachedFile> cacheList) {

                                // On error the old pictures are already gone and nothing replaces
                                // them.
                                if (error != null) {
                                    return;
                                }

                                // Load photo queue -> add only Picture to new queue.
                                for (CachedFile cacheItem : cacheList) {

                                    if (cacheItem instanceof Picture) {
                                        cachedFiles.add(cacheItem);
                                    }

                                }

                                sendPendingPhotos();

                            }
                        });

                        break;

                    case 99:

                        // -1 marks a missing extra, so a post is loaded only for ids of 0 or more.
                        long postId = data.getLongExtra("EXTRA_POST_SAVE", -1L);

                        if (postId > -1L) {

                            // Load post from post ID.
                            PostService.queryPost(postId, new AttachmentNotifier() {
                                @Override
                                public void onDataReady(ApiError error, Post post) {

                                    Tracker.start();

                                    if (error != null) {
                                        return;
                                    }

                                    // The flags record which panels were open before they were
                                    // hidden for the post.
                                    if (!mediaPanel.isPanelHidden()) {
                                        isTracking = true;
                                        mediaPanel.hidePanel();
                                    }

                                    if (!clusterPanel.isHidden()) {
                                        chatPanelOpened = true;
                                        clusterPanel.hidePanel();
                                    }

                                    // The post is shown if the panel is hidden or holds a
                                    // different post. Short-circuiting skips getCurrentPost()
                                    // while the panel is hidden.
                                    if (postPanel.isHidden() || postPanel.getCurrentPost().getPostId() != post.getPostId()) {

                                        // Show panel.
                                        postPanel.showPostCollapsed(post, memberMap.values());

                                    }

                                    // The camera is fitted to the post even when its panel was
                                    // already showing.
                                    zoomToFitRoute(post);

                                }
                            });

                        }

                        break;
                }

                break;
        }

    }


    @Override
    public void finish() {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();
        // Open drawers, panels and the search view take the back press first. Each returns true
        // when it handled the press, and the fragment then stays open.
        if (groupPanel.onBackPressed()) return;
        if (pinPanel.onBackPressed()) return;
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
            drawingToolBar.dismiss();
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
        event.record(TAG, "onBackPressed");
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One scaler is made per fragment instance and reused for every view and popup created in
        // onCreateView.
        dialogHost = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
        vibrator = (Vibrator)requireActivity().getSystemService(Context.VIBRATOR_SERVICE);


        pinTracker = new PinTracker();
        // The tracker is configured once in onCreate, so it survives view recreation along with
        // its listener.
        pinTracker.setHysteresis(20);
        pinTracker.setListener(circleListener);
        voiceRow = new VoiceRow(groupRepository);

        // The saved state is kept for later use outside onCreate.
        bundleState = savedInstanceState;


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Tracker.Event event = Tracker.newEvent();
        currentUser.refresh();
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
        checkInManager.setActiveId(currentGroup.getId());
        realtimeGroupManager.addListener(changeListener);
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        dialogHost.scaleTree(view);
        bottomContainer = view.findViewById(R.id.main_view);
        mapView = (FNMapView) view.findViewById(R.id.map_group);
        speedCamMapView = new FNMapView(requireContext());
        pinPanel = view.findViewById(R.id.pin_sliding_up_panel);
        mediaPanel = view.findViewById(R.id.media_sliding_up_panel);
        clusterPanel = view.findViewById(R.id.cluster_sliding_up_panel);
        chatPanel = view.findViewById(R.id.chat_panel);
        postPanel = view.findViewById(R.id.post_sliding_up_panel);

        topLayout = view.findViewById(R.id.rl_function);
        bottomLayout = view.findViewById(R.id.view_bulletin_board);
        positionButton = view.findViewById(R.id.img_position);
        compassButton = view.findViewById(R.id.img_position_icon);
        moreButton = view.findViewById(R.id.img_more);
        searchLocationButton = view.findViewById(R.id.img_search_loc);
        ImageView searchLocationIcon = view.findViewById(R.id.img_search_loc_icon);
        showAllMemberButton = view.findViewById(R.id.img_show_all_member);
        showAllMemberIcon = view.findViewById(R.id.img_show_all_member_icon);
        mapSwitchButton = view.findViewById(R.id.img_map_switch);
        mapSwitchIcon = view.findViewById(R.id.img_map_switch_icon);
        unreadImageView = (FNUnreadImageView) view.findViewById(R.id.img_bulletin_board);
        addPinButton = view.findViewById(R.id.img_check_in);
        // These buttons are shown only when there is data for them at view creation. Both depend
        // on fields that survive view recreation.
        if (hasUnseenPins()) {
            addPinButton.setVisibility(View.VISIBLE);
        } else addPinButton.setVisibility(View.GONE);
        audioGuideButton = view.findViewById(R.id.img_audio_guide);
        if (audioGuides.size() > 0) audioGuideButton.setVisibility(View.VISIBLE);
        else audioGuideButton.setVisibility(View.GONE);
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


        groupPanel = new GroupPanel(this, view,dialogHost);
        memberPopup = new GroupMemberPopup(requireContext(), actionBar,dialogHost);
        filterPopup = new GroupFilterPopup(requireContext(), actionBar,dialogHost);
        drawingToolBar = new DrawingToolBarPopup(requireActivity(),dialogHost);
        bulletinBoardView = new BulletinPullerBar(requireContext());
        bottomListPanel = new BulletinPopup(currentUser, currentGroup, requireContext(), actionBar, dialogHost);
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
        mapSwitchIcon.setImageResource(R.drawable.icon_img_satellite);
        // The tag records which icon is currently shown, because an ImageView cannot report its
        // drawable resource id.
        mapSwitchIcon.setTag(R.drawable.icon_img_satellite);
        chatPanel.initialize(dialogHost);
        groupPanel.bindGroup(currentUser, currentGroup);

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
                initMapFunction(map);

            }
        });

        speedCamMapView.onCreate(savedInstanceState);
        speedCamMapView.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider mapProvider) {
                // This secondary map is created in code, not inflated from the layout, and is kept
                // non-interactive: compass, zoom controls and scrolling are all disabled.
                if (!isAdded()) return;
                speedCamMap = mapProvider;

                MapUiSettings uiSettings = speedCamMap.getUiSettings();
                uiSettings.setCompassEnabled(false);
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setScrollGesturesEnabled(false);

                LatLng2 latLng = getCurrentLocationFilter();

                // Without a current location, the camera falls back to a fixed coordinate at zoom
                // 15.
                if (latLng == null) {
                    latLng = new LatLng2(25.040038, 121.560245);
                }
                CameraState.CameraPositionBuilder positionBuilder = new CameraState.CameraPositionBuilder();
                positionBuilder.target(latLng);
                positionBuilder.zoom(15);

                CameraState cameraPosition = positionBuilder.build();
                speedCamMap.updateCamera(CameraUpdateFactory2.cameraPosition(cameraPosition));

            }
        });


        pinPanel.onCreate(savedInstanceState);
        postPanel.restoreAdapterState(savedInstanceState);

        pinPanel.addPanelSlideListener(pinPanelStateListener);
        pinPanel.setListener(pinEventListener);
        pinPanel.setGroup(currentGroup);

        mediaPanel.addPanelSlideListener(mediaPanelStateListener);
        mediaPanel.setListener(mediaPanelListener);
        mediaPanel.setGroup(currentGroup);
        mediaPanel.setCategoryMask(46, 8);

        clusterPanel.addPanelSlideListener(clusterPanelStateListener);
        clusterPanel.setListener(clusterEventListener);

        postPanel.addPanelSlideListener(groupPanelStateListener);
        postPanel.setListener(postActionListener);
        postPanel.setGroup(currentGroup);

        chatPanel.setGroupBottomChatPanelListener(chatPanelListener);

        positionButton.setOnClickListener(toolbarClickListener);
        moreButton.setOnClickListener(toolbarClickListener);
        searchLocationButton.setOnClickListener(toolbarClickListener);
        showAllMemberButton.setOnClickListener(toolbarClickListener);
        mapSwitchButton.setOnClickListener(toolbarClickListener);
        unreadImageView.setOnClickListener(toolbarClickListener);
        addPinButton.setOnClickListener(toolbarClickListener);
        audioGuideButton.setOnClickListener(toolbarClickListener);
        trackingIndicator.setOnClickListener(toolbarClickListener);

        memberPopup.setListener(memberSelectedListener);
        filterPopup.setFilterListener(filterChangedListener);
        groupPanel.setDrawerCallback(channelListListener);

        createRouteView.setListener(createRouteListener);
        createTrackingView.setListener(createTrackingListener);

        bottomListPanel.setCloseListener(bulletinListener);
        bulletinBoardView.setListener(bulletinClickListener);
        locationSearchView.setListener(locationSearchListener);
        // The query calls here run when the view is created; onResume issues matching fetch calls
        // on every resume with the same listeners, so those listeners must tolerate being called
        // more than once.
        GroupApi.queryGroupUsers(currentGroup, pinLoadListener);

        // Media is loaded without deleted entries, while members below include deleted ones, so
        // that past members can still be matched to their content.
        FlagFilter.Builder flagFilter = new FlagFilter.Builder();
        flagFilter.setAnnouncement(false);
        FlagFilter filter = flagFilter.build();
        GroupApi.queryGroupMessages(currentGroup, filter, mediaLoadListener);

        FlagFilter.Builder flagFilter2 = new FlagFilter.Builder();
        flagFilter2.setAnnouncement( true);
        FlagFilter filter2 = flagFilter2.build();
        GroupApi.queryGroupMessages(currentGroup,filter2 ,memberLoadListener );

        GroupApi.queryGroupPoints(currentGroup, null, channelPinsListener);
        GroupApi.queryGroupDrawings(currentGroup, null, channelMembersListener);
        GroupApi.queryGroupRoutes(currentGroup, null, channelMediaListener);
        GroupApi.queryGroupPosts(currentGroup, null, channelChatsListener);
        UserRemote.queryUserGroups(currentUser, null, channelsLoadListener);

        // memberMap is filled by earlier load callbacks and outlives the view. When the view is
        // recreated, the cached data repopulates the new panels right away instead of waiting for
        // the queries above.
        if (memberMap.size() > 0) {
            // Only the entry for the signed-in user's id is pushed into the panels as the current
            // member.
            for (UserLocation memberB : memberMap.values()) if (memberB.getUserId() == currentUser.getUserId()){
                pinPanel.setUserMember(memberB);
                memberPopup.setCurrentGroup(memberB);
                chatPanel.setUserMember(memberB);
                groupPanel.setSelectedMember(memberB);
                postPanel.setUserMember(memberB);
            }
            groupPanel.updateMembers(memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            mediaPanel.setData(currentUser, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
        }

        // The chat open request is consumed once. It is cleared before opening so that a later
        // view recreation does not reopen the chat.
        if (pendingChatOpen) {
            pendingChatOpen = false;
            chatPanel.expandPanel();
        }

        checkInManager.addCheckInListener(sharingListener);
        checkInManager.addLocationListener(trackingListener);

        // isAdmin acts here as a one-shot request to open the sharing tab, and is cleared as soon
        // as it is used.
        if (isAdmin) {
            isAdmin = false;
            groupPanel.selectTab(GroupPanel.GroupTab.TAB_SHARING);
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

        speechManager.addStateListener(statusListener);
        enabledFlag=true;
        event.record(TAG, "onCreateView");
        return view;
    }

    @Override
    public void onDestroyView() {
        Tracker.Event event = Tracker.newEvent();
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

        pinPanel.removePanelSlideListener(pinPanelStateListener);
        mediaPanel.removePanelSlideListener(mediaPanelStateListener);
        clusterPanel.removePanelSlideListener(clusterPanelStateListener);
        postPanel.removePanelSlideListener(groupPanelStateListener);

        checkInManager.setActiveId(null);
        realtimeGroupManager.removeListener(changeListener);
        mapView.onDestroy();
        speedCamMapView.onDestroy();
        pinPanel.onDestroy();
        checkInManager.removeCheckInListener(sharingListener);
        checkInManager.removeLocationListener(trackingListener);
        // Each popup is dismissed only when shown, so that a dismissed or never-created window is
        // not touched.
        if (isPostPanelShowing()) {
            checkInCardDialog.dismiss();
        }
        if (isPinDialogShowing()) {
            checkInListDialog.dismiss();
        }
        if (isMediaPanelShowing()) {
            audioGuidePanel.dismiss();
        }
        if (isSpeedCamShowing()) {
            speedCamDialog.dismiss();
        }
        speechManager.removeStateListener(statusListener);
        event.record(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Tracker.Event event = Tracker.newEvent();
        getActionBar().removeOnLayoutChangeListener(layoutChangeListener);
        guideManager.removeListener(guideListener);
        // This must match the what-code posted in onResume, or a pending refresh could run after
        // the pause.
        blinkHandler.removeMessages(1);
        saveMemberLocations();
        // My-location is switched off while paused and switched back on in onResume only when
        // location permission is held.
        if (map != null) {
            map.setMyLocationEnabled(false);
        }
        mapView.onPause();
        speedCamMapView.onPause();
        pinPanel.onPause();
        event.record(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.Event event = Tracker.newEvent();
        GroupApi.pullGroupUsers(currentGroup, pinLoadListener);

        FlagFilter.Builder flagFilter = new FlagFilter.Builder();
        flagFilter.setAnnouncement(false);
        FlagFilter filter = flagFilter.build();
        GroupApi.pullGroupMessages(currentGroup, filter, mediaLoadListener);

        FlagFilter.Builder flagFilter2 = new FlagFilter.Builder();
        flagFilter2.setAnnouncement(true);
        FlagFilter filter2 = flagFilter2.build();
        GroupApi.pullGroupMessages(currentGroup, filter2, memberLoadListener);

        GroupApi.pullGroupPoints(currentGroup, null, channelPinsListener);
        GroupApi.pullGroupDrawings(currentGroup, null, channelMembersListener);
        GroupApi.pullGroupRoutes(currentGroup, null, channelMediaListener);
        GroupApi.pullGroupPosts(currentGroup, null, channelChatsListener);
        getActionBar().addOnLayoutChangeListener(layoutChangeListener);
        realtimeGroupManager.connect();
        guideManager.addListener(guideListener);
        mapView.onResume();
        speedCamMapView.onResume();
        pinPanel.onResume();
        if (map != null && hasLocationPermission()) {
            map.setMyLocationEnabled(true);
        }
        // Message 1 is posted with a 2500 ms delay. onPause removes the same message, so no
        // refresh fires while the fragment is paused.
        blinkHandler.sendEmptyMessageDelayed(1, 2500L);
        event.record(TAG, "onResume");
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
