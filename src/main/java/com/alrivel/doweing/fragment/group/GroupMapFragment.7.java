package com.alrivel.doweing.fragment.group;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.bulletin.BulletinPopup;
import com.alrivel.doweing.bulletin2.BulletinPullerBar;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.GroupMapOverlayView;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.enums.EventType;
import com.alrivel.doweing.enums.PostTarget;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.callback.RouteListener;
import com.alrivel.doweing.callback.SizeListener;
import com.alrivel.doweing.callback.TrackIdListener;
import com.alrivel.doweing.model.TrackRecord;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();

    private UserLocation currentMember;
    private FNMapView mapView;
    GroupPinSlidingUpPanel pinPanel;
    private FNMapView mapView2;

    GroupMediaSlidingUpPanel mediaPanel;
    GroupClusterSlidingUpPanel clusterPanel;

    MapProvider map;

    UserItem groupInfo;

    GroupLocation currentGroup;

    private ResponsiveScaler dialogHost;

    private BulletinPopup bottomListPanel;
    private BulletinPullerBar bulletinBoardView;
    private RelativeLayout bottomLayout;

    private GroupPanel drawerListener;

    private ImageView addIcon;
    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;
    private GroupLocationSearchView locationSearchView;
    private ImageView compassButton;
    private ImageView trackingIndicator;
    private PinItemView routeListView;

    private View rootOverlay;

    private CheckInListDialog chatPanelView;

    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager cacheManager = CheckInManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GuideManager cacheManager2 = GuideManager.getInstance();
    private SpeedCamManager viewManager = SpeedCamManager.getInstance();

    AudioPlayer dbManager = AudioPlayer.getInstance();

    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinsById = new HashMap<>();
    HashMap<Long, Message2> chatMap = new HashMap<>();
    private HashMap<Long, Message2> bulletinsById = new HashMap<>();

    // 地圖上實際顯示的項目
    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    HashMap<Long, GroupMapItem> pinMarkers = new HashMap<>();

    private HashMap<Long, MapOverlay> drawingOverlaysById = new HashMap<>();
    private MultiValueMap<Long, MapPolyline> routeLines = new MultiValueMap<>();

    private GroupMapLayer clusterLayer;

    private GroupMapLayer clusterClickHandler;

    private boolean enabledFlag = true;

    boolean isTracking;

    boolean chatPanelOpened;

    private Group selectedUser = null;

    /**
     * 地圖上有的 item 點開顯示詳細資料的 View
     */
    private MapProvider.InfoWindowAdapter markerViewAdapter = new MapProvider.InfoWindowAdapter() {

        @Override
        public View getInfoWindow(final MapMarker marker) {
            Tracker.start();
            // Before both layers exist there is nothing to show, and returning null falls back to
            // the map provider's default window.
            if (clusterLayer == null || clusterClickHandler == null) return null;

            // Hits from both layers go into one ordered map. Entries from clusterClickHandler
            // overwrite equal keys from clusterLayer and are appended after them.
            LinkedHashMap items = clusterLayer.getItemsAt(marker);
            items.putAll(clusterClickHandler.getItemsAt(marker));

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
                        public void onMarkerViewClick(GroupMapOverlayView overlayView, Message2 message) {
                            Logger.debug(TAG, "onMarkerViewClick: " + message);
                            if (message.getType() == EventType.PICTURE_SEND) {
                                removeChat2(message);
                            }
                        }

                        @Override
                        public void onContentClick(GroupMapOverlayView overlayView, Message2 message) {
                            updateChatMarker(message);
                        }

                        @Override
                        public void onContentLongClick(GroupMapOverlayView overlayView, Message2 message) {
                            updateChatMarker(message);
                        }
                    });
                } else if (itemData instanceof PointModel) {
                    // Pin point
                    final PointModel pinItem = (PointModel) itemData;
                    overlayView = new GroupMapOverlayView(requireContext(), pinItem, new GroupMapOverlayView.OverlayListener<PointModel>() {
                        @Override
                        public void onMarkerViewClick(GroupMapOverlayView overlayView, PointModel pinItem) {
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
                            pinPanel.showPinDetails(pinItem, memberMap.values());
                        }

                        @Override
                        public void onContentClick(GroupMapOverlayView overlayView, PointModel pinItem) {
                            updateClusterPin(pinItem);
                        }

                        @Override
                        public void onContentLongClick(GroupMapOverlayView overlayView, PointModel pinItem) {
                            updateClusterPin(pinItem);
                        }
                    });
                } else if (itemData instanceof DrawingItem) {
                    // DrawMark
                    final DrawingItem drawingItem = (DrawingItem) itemData;
                    overlayView = new GroupMapOverlayView(requireContext(), drawingItem, new GroupMapOverlayView.OverlayListener<DrawingItem>() {
                        @Override
                        public void onMarkerViewClick(GroupMapOverlayView overlayView, DrawingItem clickedDrawing) {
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
                                    LatLng2 bottomRight = new LatLng2(bottomLeft.lat + (topRight.lat - topLeft.lat), topRight.lng - (topLeft.lng - bottomLeft.lng));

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
                        public void onContentClick(GroupMapOverlayView overlayView, DrawingItem drawingItem) {
                            updateDrawing(drawingItem);
                        }

                        @Override
                        public void onContentLongClick(GroupMapOverlayView overlayView, DrawingItem drawingItem) {
                            updateDrawing(drawingItem);
                        }
                    });
                } else if (itemData instanceof PullRouteModel) {
                    // PullRoute
                    final PullRouteModel routeItem = (PullRouteModel) itemData;
                    overlayView = new GroupMapOverlayView(requireContext(), routeItem, new GroupMapOverlayView.OverlayListener<PullRouteModel>() {
                        @Override
                        public void onMarkerViewClick(GroupMapOverlayView overlayView, final PullRouteModel clickedRoute) {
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
                                for (MapPolyline routePolyline : routePolylines) {
                                    // Polylines with no points are skipped so they add nothing to
                                    // the bounds. The builder may then have no points at all, and
                                    // build() runs anyway.
                                    if (map == null || routePolyline.getPoints().size() <= 0)
                                        continue;
                                    for (LatLng2 point : routePolyline.getPoints()) {
                                        builder.include(point);
                                    }
                                }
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
                        public void onContentClick(GroupMapOverlayView overlayView, PullRouteModel routeItem) {
                            refreshRoute(routeItem);
                        }

                        @Override
                        public void onContentLongClick(GroupMapOverlayView overlayView, PullRouteModel routeItem) {
                            refreshRoute(routeItem);
                        }
                    });
                } else if (itemData instanceof CommentItem) {
                    final CommentItem commentItem = (CommentItem) itemData;
                    overlayView = new GroupMapOverlayView(requireContext(), commentItem, new GroupMapOverlayView.OverlayListener<CommentItem>() {
                        @Override
                        public void onMarkerViewClick(GroupMapOverlayView overlayView, CommentItem commentItem) {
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
                        public void onContentClick(GroupMapOverlayView overlayView, CommentItem commentItem) {
                            showComment(commentItem);
                        }

                        @Override
                        public void onContentLongClick(GroupMapOverlayView overlayView, CommentItem commentItem) {
                            showComment(commentItem);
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
            drawerListener.updateMembers(memberMap.values());
            // currentGroup must be set before this listener fires; its id decides whether the
            // toast is shown.
            if (changedIds.contains(currentGroup.getId()))
                ToastHelper.showToast(requireContext(), getString(R.string.toast_sharing_stop), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTrackMapChanged(HashMap<Long, TrackRecord> trackMap) {
            drawerListener.updateMembers(memberMap.values());
        }

        @Override
        public void onTrackIdsRemoved(ArrayList<Long> changedIds) {
            applyViewState();
            drawerListener.updateMembers(memberMap.values());

            // The ${GROUP_NAME} placeholder in the string resource is replaced literally with the
            // group name.
            if (changedIds.contains(currentGroup.getId()))
                ToastHelper.showToast(requireContext(), getString(R.string.toast_sharing_add_1h).replace("${GROUP_NAME}", currentGroup.getName()), Toast.LENGTH_SHORT).show();
        }
    };


    /**
     * 畫路線的監聽器
     */
    private CreateRouteView.CreateRouteListener createRouteListener = new CreateRouteView.CreateRouteListener() {
        @Override
        public void onRouteStart(CreateRouteView routeView) {
            locationSearchView.setVisibility(View.VISIBLE);
            applyViewState();
        }

        @Override
        public void onPointsChanged(CreateRouteView routeView, boolean status) {
            applyViewState();
        }

        @Override
        public void onCurrentLocationRequested(CreateRouteView routeView) {
            LatLng2 latLng = getCurrentLocationFilter();
            if (latLng != null) moveCameraTo(latLng, true);
        }

        @Override
        public void onPinVisibilityChanged(final CreateRouteView routeView, boolean isVisible) {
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
            cacheManager.resumeTracking();
        }

        @Override
        public void onPositionClick(CreateTrackingView trackingView) {
            UserLocation userLocation = memberMap.get(groupInfo.getUserId());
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
            cacheManager.reset();
            selectedUser = null;
            // The tracking flag on currentGroup is written on the Realm worker thread, not on the
            // UI thread.
            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    currentGroup.setTracking(false);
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
            cacheManager.setSessionListener(new RouteListener() {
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
                            currentGroup.setTracking(false);
                        }
                    }).start();
                }
            });
        }

        @Override
        public void onPauseTracking() {
            cacheManager.pauseTracking();
        }

        @Override
        public void onMinimize() {
            finish2();
            // 追蹤中且追蹤介面已收起時, 才顯示追蹤提示
            trackingIndicator.setVisibility(createTrackingView.getTrackingState() != 0 && createTrackingView.getVisibility() == View.GONE && selectedUser != null && selectedUser.getId() == currentGroup.getId() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onStartNewTracking() {
            // The tracking session is bound to the current group's id, and selectedUser marks that
            // group as the one being tracked.
            cacheManager.setCurrentId(currentGroup.getId());
            selectedUser = currentGroup;
            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    currentGroup.setTracking(true);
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
                if (drawerListener.isDrawerOpen())
                    drawerListener.showGuide(2);
            }
        }
    };

}
