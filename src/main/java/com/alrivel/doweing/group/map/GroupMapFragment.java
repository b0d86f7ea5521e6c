/*
 * Declares the state held by a BaseFragment subclass for a group map screen: two FNMapView
 * instances and a MapProvider, references to panels, popups, dialogs and buttons, the currently
 * selected items, and id-keyed tables of members, pins, chats, drawings, routes and posts. Each
 * singleton manager is fetched from its getInstance method once per fragment instance, while the
 * fragment is constructed. Every collection starts as an empty, non-null instance. View, map and
 * selection references start null, and the boolean flags start at fixed defaults. Fields without
 * an access modifier are package-private, so any class in the same package can read and change
 * them.
 */
package com.alrivel.doweing.group.map;

import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.fragment.group.DrawingToolBarPopup;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupFilterPopup;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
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
import com.alrivel.doweing.model2.GeoLocation;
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
import com.alrivel.doweing.tracking.SpeechManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.bulletin.BulletinPopup;
import com.alrivel.doweing.bulletin2.BulletinPullerBar;
import com.alrivel.doweing.ui.route.detail.RouteDetailHelper;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

    /**
     * Static, so all instances share one tag; getSimpleName gives the class name without its
     * package.
     */
    static final String TAG = GroupMapFragment.class.getSimpleName();

    private FNMapView mapView;
    private FNMapView secondMapView;
    GroupMapItem mediaAdapter;
    /**
     * Starts null, so any code reading it must handle the case where no Bundle has been stored
     * yet.
     */
    private Bundle savedState;
    DrawerView drawerView;
    private ImageView clearRouteButton;
    MapProvider map;
    private ImageView imgMore;

    // manager
    private GroupMapLayer markerManager;
    private GroupMapLayer chatMarkerAdapter;
    private PinTracker clusterHelper;
    private MapOverlay mapOverlay2;

    // data manager
    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    /**
     * Like groupManager above, each of these initializers runs in declaration order during
     * construction, before the constructor body and before any fragment lifecycle callback.
     */
    private CheckInManager accountManager = CheckInManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager appUtils = ImageLoaderManager.getInstance();
    private SpeedCamManager cardManager = SpeedCamManager.getInstance();
    private NotificationHelper notificationHelper = NotificationHelper.getInstance();
    private SpeechManager groupDataManager = SpeechManager.getInstance();
    AudioPlayer mapDataManager = AudioPlayer.getInstance();
    /**
     * Unlike the managers above, this starts null and is not obtained at construction.
     */
    private Vibrator vibrator;

    // view
    private CheckInListDialog chatPanelView;
    private GroupLocationSearchView locationSearchView;
    private GroupFilterPopup filterPanel;
    private PinItemView pinInfoView;
    private PinItemView checkInDialog;
    private PinItemView audioGuideView;
    private RelativeLayout rootLayout;
    private DrawingToolBarPopup routeController;
    private ImageView compassButton;
    private ImageView compassButton2;
    private ImageView searchButton;
    private View emergencyCallView;
    private GroupMemberPopup memberPanel;
    PieProgressDialog progressDialog;
    private RelativeLayout bottomBarView;
    private PieProgressDialog loadingDialog;
    private View bottomBar;
    private View bottomView;
    private ImageView footerImageView;
    private ImageView actionImageView;
    private ImageView layerButton;
    private ImageView locateButton;
    ImageView memberButton;
    private ImageView chatButton;
    private TextView titleText;
    private View searchBottomView;
    private RelativeLayout bulletinBar;
    private ImageView overlayIcon;
    private View routeBottomView;
    private View chatView;
    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;
    private BulletinPopup bulletinPopup;
    private BulletinPullerBar bulletinPanel;
    RouteDetailHelper routeDetailHelper;
    private GroupPanel memberListPanel;

    // Slider panel
    GroupMediaSlidingUpPanel mediaPanel;
    GroupPinSlidingUpPanel pinPanel;
    GroupClusterSlidingUpPanel clusterPanel;
    GroupPostSlidingUpPanel postPanel;
    GroupBottomChatPanel chatPanel;

    private FNUnreadImageView imgBulletinBoard;

    // data
    private PullRouteModel selectedRoute;
    GroupMapItem selectedMarker;
    private Post selectedLocation;
    private UserLocation selectedMember;
    private Post activeLocationInfo;
    Group currentGroup;
    private PointModel activeGroupInfo;
    private CachedFile currentItem;
    private CameraState cameraPosition;
    private MapProvider mapOverlay;
    // hashmap and related adapter
    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    /**
     * Each table is keyed by a boxed Long id. Putting an id that is already present replaces its
     * earlier value, so a table holds at most one entry per id.
     */
    HashMap<Long, PointModel> pinMap = new HashMap<>();
    HashMap<Long, Message2> chatsById = new HashMap<>();
    private HashMap<Long, Message2> bulletinMap = new HashMap<>();
    HashMap<Long, DrawingItem> drawingsById = new HashMap<>();
    HashMap<Long, PullRouteModel> mediaById = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();

    private ArrayList<PullRouteModel> routeList = new ArrayList<>();
    private ArrayList<DrawingItem> drawingList = new ArrayList<>();
    private ArrayList<CachedFile> audioItems = new ArrayList<>();
    /**
     * Holds the same PointModel type as pinMap but in a separate table, so one id can be in both,
     * and removing it from one leaves the other unchanged.
     */
    HashMap<Long, PointModel> autoCheckInPins = new HashMap<>();

    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    private HashMap<Long, GroupMapItem> mediaMarkersById = new HashMap<>();
    HashMap<Long, GroupMapItem> clusterMarkers = new HashMap<>();
    private HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>();


    private MultiValueMap<Long, MapPolyline> markerCache = new MultiValueMap<>();
    private HashMap<Long, GeoLocation> chatMessages = new HashMap<>();

    // thread
    private Thread locationClusterThread = new Thread();
    /**
     * Like locationClusterThread, this is a Thread built with no Runnable, so the field is
     * non-null from construction. Starting it would run an empty run method that ends at once, and
     * starting the same Thread a second time throws IllegalThreadStateException.
     */
    private Thread memberClusterThread = new Thread();
    private ArrayList<PinSector> pendingPins = new ArrayList<>();
    private ArrayList<PinSector> audioGuides = new ArrayList<>();

    // responsive
    private ResponsiveScaler colorDialogHelper;
    /**
     * Starts true. Of the flags below, only firstLocationUpdate also starts true, and the rest
     * default to false.
     */
    private boolean controlsVisible = true;
    int editMode = 1;

    private boolean canEdit;
    private boolean isEditing;
    /**
     * These are two independent flags, both false at construction, so code that needs both maps
     * ready must check each one.
     */
    boolean mapReady;
    boolean secondMapReady;
    private boolean isPaused = false;
    private String pendingSearchText;
    private boolean firstLocationUpdate = true;
    private boolean isTracking = false;
    private boolean isRecording = false;
    private boolean isSearching = false;

    // parameter
    UserItem currentUser;
    /**
     * Boxed Long, where null means no id has been given. Using == compares identity rather than
     * value, and unboxing a null throws NullPointerException, so check for null and compare with
     * equals.
     */
    private Long focusPinId = null;
    private Long focusRouteId = null;
    private Long focusDrawingId = null;
    private Long focusChatId = null;
    /**
     * Starts null, like the focus ids above, so readers must check for null before using it.
     */
    private GroupLocation groupLocation = null;

}
