package com.alrivel.doweing.fragment.group;

import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProjection;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.fragment.group.view.AudioGuideView;
import com.alrivel.doweing.fragment.group.view.BottomPopupView;
import com.alrivel.doweing.fragment.group.view.CheckInCardDialog;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.RouteService;
import com.alrivel.doweing.model2.UserInfo;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.EventConsumer;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ToastHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();

    final void startRouteEdit() {
        chatPanel.resetPanel();
        selectMarker(null);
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
        selectMarker(null);
        onMemberSelected(null);
        // Flag 2 is the pin-placing state; selections are cleared first, as in route editing.
        cameraLockFlags = 2;
        applyViewState();
    }
    UserInfo userInfo;
    GroupLocation currentGroup;
    private String currentGroupId;
    private View headerView;
    private View bottomBar;
    private View overlayView;
    private RelativeLayout bottomLayout;
    private RelativeLayout bottomContainer;
    private FNUnreadImageView unreadImageView;

    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager checkInManager = CheckInManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GuideManager guideManager = GuideManager.getInstance();
    private SpeedCamManager viewManager = SpeedCamManager.getInstance();
    AudioPlayer audioPlayer = AudioPlayer.getInstance();

    MapProvider map;
    private FNMapView mapView;
    GroupPinSlidingUpPanel pinPanel;
    GroupBottomChatPanel chatPanel;
    GroupPostSlidingUpPanel postPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private CreateRouteView createRouteView;
    DrawerView drawerView;
    private GroupFilterPopup bottomSheet;
    private DrawingToolBarPopup drawingToolBar;
    private GroupMemberPopup memberPopup;
    private GroupMapHelper mapHelper;
    private BottomPopupView popupView;
    private PinItemView routeListView;
    private BottomPopupView audioGuidePanel;
    private BottomPopupView checkInPanel;

    private PullRouteModel editingRoute;
    PieProgressDialog loadingDialog;
    private PieProgressDialog progressView;

    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinsById = new HashMap<>();
    HashMap<Long, Message2> chatMap = new HashMap<>();
    HashMap<Long, DrawingItem> drawingMap = new HashMap<>();
    HashMap<Long, PullRouteModel> routeMap = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();

    private ArrayList<CachedFile> pendingFiles = new ArrayList<>();

    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    HashMap<Long, GroupMapItem> pinMarkers = new HashMap<>();
    private MultiValueMap<Long, MapPolyline> routeLines = new MultiValueMap<>();

    private ImageView backButton;
    private ImageView addPinButton;
    private ImageView compassButton;
    private ImageView addIcon, chatIcon, bottomIcon, extraIcon;
    boolean isTracking;
    private ImageView trackingIndicator;
    private GroupMapLayer clusterLayer;
    GroupMapItem selectedItem;
    private View attachedView;

    private ArrayList<PinSector> pinItems = new ArrayList<>();
    private ArrayList<PinSector> audioGuides = new ArrayList<>();

    private boolean autoFit = true;
    int cameraLockFlags = 1;
    private Group trackingGroup = null;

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
        LatLng2 leftTop = projection.toLatLng(new Point(0, 0));
        LatLng2 rightTop = projection.toLatLng(new Point(drawerView.getWidth(), 0));
        LatLng2 leftBottom = projection.toLatLng(new Point(0, drawerView.getHeight()));
        new Thread(new ExportRunnable(this, leftTop, leftBottom, rightTop)).start();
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
                trace.log(TAG, "saveMembersLastLocation");
            }
        });
        workerThread.start();
    }

    private class PendingGroupEntry {
        String filePath;
        final boolean needsUpload;
        final CachedFile groupData;

        PendingGroupEntry(boolean b, CachedFile pendingFile) {
            needsUpload = b;
            groupData = pendingFile;
        }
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
                    for (CachedFile file : pendingFiles) {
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
        selectMarker(null);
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
        bottomIcon.setVisibility(View.GONE);
        extraIcon.setVisibility(View.GONE);
    }

    private void showRoutePanel() {
        Tracker.start();
        // The audio guide list is shown only when the media panel is closed and there is at least
        // one guide.
        if (!this.isMediaPanelShowing() && audioGuides.size() != 0) {
            AudioGuideView listView = new AudioGuideView(requireActivity());
            listView.setListener(new AudioGuideView.AudioGuideListener() {
                @Override
                public void onItemSelected(PointModel pin) {
                    Tracker.start();
                    openPin(pin);
                }

                @Override
                public void onDismiss() {
                    Tracker.start();
                    // When the list closes, the back button comes back only if guides still exist.
                    backButton.setVisibility(audioGuides.size() > 0 ? View.VISIBLE : View.GONE);
                }
            });
            listView.show();
            audioGuidePanel = listView;
            ArrayList<PointModel> pinList = new ArrayList<>();
            for (PinSector pinItem : audioGuides) {
                pinList.add(pinItem.pin);
            }
            ((AudioGuideView) audioGuidePanel).addItems(pinList);
            backButton.setVisibility(View.GONE);
        }
    }

    private void showCheckInPanel() {
        Tracker.start();
        ArrayList<Long> activeIds = CheckInManager.getInstance().getActiveIds();
        // Check-in cards appear only if this group has no active check-in, the post panel is
        // closed and unseen pins remain.
        if (!activeIds.contains(currentGroup.getGroupId()) && !this.isPostPanelShowing() && this.hasUnseenPins()) {
            CheckInCardDialog dialogView = new CheckInCardDialog(requireContext(), userInfo, memberMap.values());
            dialogView.setListener(new CheckInCardDialog.CheckInListener() {
                @Override
                public void onInfoClicked(PointModel pin) {
                    Tracker.start();
                    openPin(pin);
                }

                @Override
                public void onCheckInSuccess(PointModel pin, CommentItem item) {
                    Tracker.start();
                    // The pin is shown through the collapsed, anchored and full states in that
                    // order, and only when the panel is not already expanded.
                    if (!pinPanel.isExpanded()) {
                        pinPanel.showPinCollapsed(pin, memberMap.values());
                        pinPanel.showPinAnchored(pin, memberMap.values());
                        pinPanel.showPin(pin);
                    }
                    removeTrackedPin(pin.getId());
                    long userId = item.getUserId();
                    UserInfo user = memberMap.get(userId);
                    // An unknown user gets an empty name, so the message still builds.
                    String username = user != null ? user.getDisplayName() : "";
                    String notifyMessage = username + " " + "在" + "「" + pin.getTitle() + "」" + "手動簽到" + " [" + pin.getId() + "]";
                    requestFromServer(currentGroup.getGroupId(), userId, notifyMessage);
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
            checkInPanel = dialogView;
            ArrayList<PointModel> pins = new ArrayList<>();
            for (PinSector pinItem : pinItems) {
                // Pins marked as concealed are left out of the cards.
                if (viewManager.isConcealed(pinItem.pin.getId())) {
                    continue;
                }
                pins.add(pinItem.pin);
            }
            ((CheckInCardDialog) checkInPanel).addCards(pins);
            addPinButton.setVisibility(View.GONE);
        }
    }

    final void startTracking() {
        // Tracking can start when nothing is tracked or when the tracked group is the current one;
        // any other tracked group blocks it and shows a toast naming that group.
        if ((trackingGroup == null) || (trackingGroup != null && trackingGroup.getId() == currentGroup.getGroupId())) {
            chatPanel.resetPanel();
            selectMarker(null);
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
                                    line.setPolyline(data.getPolyline());
                                    line.setVisible(true);
                                }
                            }
                        }
                        mediaPanel.refreshItems(userInfo, pinsById.values(), drawingMap.values(),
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
                        AlertDialogs.showErrorDialog(requireContext(),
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

}
