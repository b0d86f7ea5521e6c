package com.alrivel.doweing.fragment.group;

import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.overlay.CameraState;
import com.zenlavik.fnmapkit.overlay.MapOverlay;
import com.zenlavik.fnmapkit.overlay.MapPolyline;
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
import com.alrivel.doweing.model2.LocationRecord;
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
    private ImageView addIcon;
    MapProvider map;
    private ImageView backButton;
    private MapProvider map2;
    private ImageView imageViewC;
    private ImageView compassButton;
    private ImageView imageViewE;
    private ImageView locateButton;
    private ImageView chatIcon;
    private ImageView trackingIndicator;
    private CameraState cameraState;
    private ImageView bottomIcon;
    GroupMapItem selectedMapItem;
    private ImageView addPinButton;
    GroupMapItem focusedMapItem;
    private FNUnreadImageView unreadImageView;
    private GroupFilterPopup filterPopup;
    private PullRouteModel selectedRoute;
    private DrawingToolBarPopup drawingToolBarPopup;
    private GroupMapLayer memberLayer;
    private ColorPickerMenu colorPickerMenu;
    private GroupMapLayer pinLayer;
    private GroupPanel groupPanel;
    private Vibrator vibrator;
    private View bottomBar;
    private View attachedView;
    private View overlayViewR;
    private View overlayViewS;
    DrawerView drawerView;
    VoiceRow voiceRow;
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
    UserItem groupInfo;
    GroupLocation currentGroup;
    private PinTracker pinTracker;
    private ResponsiveScaler dialogHost;
    private RelativeLayout bottomContainer;
    private FNMapView mapView;
    private UserLocation currentMember;
    private FNMapView mapView2;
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
    private ImageView imageViewZ;
    /**
     * Each manager is fetched once, when the fragment is constructed, and kept for its lifetime.
     * Any reassignment of a shared instance after that point is not seen through these fields.
     */
    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager cacheManager = CheckInManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GuideManager cacheManager2 = GuideManager.getInstance();
    private SpeedCamManager viewManager = SpeedCamManager.getInstance();
    private NotificationHelper notificationManager = NotificationHelper.getInstance();
    private SpeechManager chatManager = SpeechManager.getInstance();
    AudioPlayer dbManager = AudioPlayer.getInstance();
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
    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    private HashMap<Long, GroupMapItem> clusterMarkers = new HashMap<>();
    HashMap<Long, GroupMapItem> pinMarkers = new HashMap<>();
    private HashMap<Long, MapOverlay> drawingOverlaysById = new HashMap<>();
    /**
     * One id can map to several polylines here, unlike the single-overlay map above, so removing
     * an id has to drop every line stored under it.
     */
    private MultiValueMap<Long, MapPolyline> polylinesById = new MultiValueMap<>();
    private HashMap<Long, LocationRecord> locationRecords = new HashMap<>();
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
    /**
     * Held as an int rather than a boolean and set to 1 at start, so the camera lock is in effect
     * from the first frame.
     */
    int cameraLockFlags = 1;
    private boolean blinkVisible = false;
    private boolean enabledFlag = true;
    private boolean dataRequested = false;
    private boolean destroyedFlag = false;
    private boolean filterVisible = false;
    /**
     * Null here means no id has been chosen yet. Being boxed Longs, comparing them with == tests
     * identity, not value.
     */
    private Long groupIdA = null;
    private Long groupIdB = null;
    private Long groupIdC = null;
    private Long groupIdD = null;
    private Group selectedUser = null;
    /**
     * A counter that starts at zero for each fragment instance.
     */
    private int expectantCount = 0;
}
