/*
 * Drives a group map screen. It keeps id-keyed maps of members, pins, chats, bulletins, drawings,
 * routes and posts next to their map markers and route polylines. The editMode field switches the
 * screen between the default mode (1), route creation (2), route editing (8) and tracking (64).
 * Each mode switch clears the selected member and calls updateActionBar. Saving a route sends
 * either a new route or an update, then redraws polylines, refreshes the media and chat panels,
 * re-adds pin markers that have none, and returns to mode 1. Check-in, guide, SMS-location and
 * loading dialogs are built on demand and kept in fields so later calls can reuse or dismiss them.
 */
package com.alrivel.doweing.group.map;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProjection;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.account.AccountStore;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupFilterPopup;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberListPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupRouteController;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.pin.PinCard;
import com.alrivel.doweing.fragment.group.pin.PinCardManager;
import com.alrivel.doweing.fragment.group.view.CheckInDialog;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.GroupMapDialog;
import com.alrivel.doweing.fragment.group.view.GuidePinDialog;
import com.alrivel.doweing.fragment.group.view.PinCheckInCache;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.group.ui.GroupBottomBar;
import com.alrivel.doweing.group.ui.bulletin.BulletinPanel;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CheckInComment;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.GroupManager;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RouteService;
import com.alrivel.doweing.model2.TrackedGroup;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.EventConsumer;
import com.alrivel.doweing.data.callback.ModelEventConsumer;
import com.alrivel.doweing.util.AppUtils;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.ColorDialogHelper;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.GroupedMap;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ToastHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GroupMapFragment extends BaseFragment {
    /**
     * Log tag; saveLastLocations passes it to the tracker event log.
     */
    static final String TAG = GroupMapFragment.class.getSimpleName();
    private ImageView clearRouteButton;
    private ImageView menuButton;
    /**
     * Map the camera and projection calls go through; fetchVisibleRegion returns early while it is
     * null.
     */
    MapProvider map;
    private ImageView actionImageView;
    private ImageView overlayIcon;
    private ImageView zoomButton;
    private ImageView compassButton;
    private ImageView autoTrackingIcon;
    ImageView myLocationButton;
    private ImageView searchButton;
    private FNUnreadImageView imgBulletinBoard;
    private TextView titleText;
    /**
     * Map item for the selected member's media; clearSelectedMember removes it from markerManager
     * and nulls it.
     */
    GroupMapItem mediaAdapter;
    private GroupMemberPanel memberPanel;
    private GroupFilterPopup filterPopup;
    private PullRouteModel selectedRoute;
    private GroupMemberListPanel memberListPanel;
    private GroupMapLayer markerManager;
    private GroupRouteController routeController;
    private View chatView;
    /**
     * Extra view added to bottomBarLayout for a selected member; cleared together with
     * mediaAdapter.
     */
    private View routeView;
    private View chatContainer;
    private View emergencyCallView;
    private View bottomBarView;
    private View bottomView;
    DrawerView drawerView;
    LoadingDialog progressDialog;
    private CreateRouteView createRouteView;
    private GroupBottomBar bottomBar;
    private BulletinPanel bulletinPanel;
    private LoadingDialog loadingDialog;
    private GroupMapDialog checkInDialog;
    private String pendingSearchText;
    private GroupMapDialog audioGuideView;
    private PinCardManager cardManager;
    UserItem currentUser;
    GroupLocation currentGroup;
    private ColorDialogHelper colorDialogHelper;
    private RelativeLayout bottomBarLayout;
    private FNMapView mapView;
    GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private UserLocation selectedMember;
    GroupBottomChatPanel chatPanel;
    private RelativeLayout mapContainer;
    private ImageView chatIconView;
    private GroupManager groupManager = GroupManager.getInstance();
    private AccountStore accountManager = AccountStore.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    AppUtils appUtils = AppUtils.getInstance();
    private PinCheckInCache checkInCache = PinCheckInCache.getInstance();
    /**
     * Members by user id; the check-in callback looks up the author's name here and falls back to
     * an empty string.
     */
    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinMap = new HashMap<>();
    HashMap<Long, Message2> chatsById = new HashMap<>();
    private HashMap<Long, Message2> bulletinMap = new HashMap<>();
    HashMap<Long, DrawingItem> drawingsById = new HashMap<>();
    HashMap<Long, PullRouteModel> mediaById = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();
    private ArrayList<CachedFile> audioItems = new ArrayList<>();
    /**
     * Member markers keyed by member id; focusOnSelectedMembers reads their positions for camera
     * bounds and saveLastLocations copies them back into memberMap.
     */
    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    /**
     * Pin markers keyed by pin id; after a route save, any pin with a position but no entry here
     * gets a new marker.
     */
    HashMap<Long, GroupMapItem> clusterMarkers = new HashMap<>();
    /**
     * Polylines grouped under a route id, so one route can own several lines that are restyled or
     * shown together.
     */
    private GroupedMap<Long, MapPolyline> markerCache = new GroupedMap<>();
    /**
     * Pins offered in the check-in dialog; those already recorded in checkInCache are filtered out
     * when the dialog opens.
     */
    private ArrayList<PinCard> pendingPins = new ArrayList<>();
    /**
     * Guide pins; the guide dialog opens only when this list is not empty, and the compass button
     * is shown again on dismiss only if it still has entries.
     */
    private ArrayList<PinCard> audioGuides = new ArrayList<>();
    private boolean controlsVisible = true;
    /**
     * Current screen mode, starting at 1; saveRoute sets it back to 1 after any successful save.
     */
    int editMode = 1;
    /**
     * Group that is already being tracked; startTracking refuses to start when it is set to a
     * different group.
     */
    private TrackedGroup focusedGroup = null;

    /**
     * Pairs a cached file with a flag and a caption for upload; sendPendingPhotos builds every
     * entry with the flag set to true.
     */
    private class Entry {
        final boolean flag;
        final CachedFile data;
        String caption;

        Entry(boolean isVideo, CachedFile data) {
            this.flag = isVideo;
            this.data = data;
        }
    }

    /**
     * Hands every bulletin to the bottom bar, then shows only the first line of the newest one as
     * the panel title. Example: if the newest content is "Meet at gate\nBring tickets", the title
     * becomes "Meet at gate". With no bulletins, the title is left as it was.
     */
    private void updateTitle() {
        bottomBar.setBulletins(bulletinMap.values());
        ArrayList<Message2> bulletinList = new ArrayList<>(bulletinMap.values());
        // Sorts newest first: the comparator compares item2 against item1, so a larger createdAt
        // comes earlier.
        Collections.sort(bulletinList, new Comparator<Message2>() {
            @Override
            public int compare(Message2 item1, Message2 item2) {
                return Long.compare(item2.getCreatedAt(), item1.getCreatedAt());
            }
        });
        if (bulletinList.size() > 0) {
            String title = bulletinList.get(0).getContent();
            String[] strings = title.split("\n", 2);
            bulletinPanel.setTitle(strings.length > 0 ? strings[0] : "");
        }
    }

    /**
     * Removes the selected member's route view and media marker. Each field is nulled after
     * removal so a repeated call does nothing. The location clusters are then rebuilt.
     */
    private void clearSelectedMember() {
        if (routeView != null) {
            if (bottomBarLayout != null) {
                bottomBarLayout.removeView(routeView);
            }
            routeView = null;
        }
        if (mediaAdapter != null) {
            if (markerManager != null) {
                markerManager.removeItem(mediaAdapter);
            }
            mediaAdapter = null;
        }
        updateLocationClusters();
    }

    /**
     * Converts three screen corners (top-left, top-right, bottom-left of the drawer view) into map
     * coordinates and gives them to VisibleRegionTask on a new thread. The argument order is
     * topLeft, bottomLeft, topRight.
     */
    private void fetchVisibleRegion() {
        Tracker.start();
        if (map == null) return;
        MapProjection projection = map.getUiSettings();
        LatLng2 topLeft = projection.fromScreenLocation(new Point(0, 0));
        LatLng2 topRight = projection.fromScreenLocation(new Point(drawerView.getWidth(), 0));
        LatLng2 bottomLeft = projection.fromScreenLocation(new Point(0, drawerView.getHeight()));
        new Thread(new VisibleRegionTask(this, topLeft, bottomLeft, topRight)).start();
    }

    /**
     * Copies each member marker's current position into the matching UserLocation on a
     * RealmWorkerThread. Markers whose id has no member in memberMap are skipped.
     */
    private void saveLastLocations() {
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                Tracker.Event event = Tracker.newEvent();
                // Iterates over a copy because the loop runs off the UI thread while memberMarkers
                // may still change.
                HashMap<Long, GroupMapItem> clone = new HashMap<>(memberMarkers);
                for (Map.Entry<Long, GroupMapItem> ent : clone.entrySet()) {
                    long memberId = ent.getKey();
                    LatLng2 location = ent.getValue().getPosition();
                    UserLocation member = memberMap.get(memberId);
                    if (member != null)
                        member.setLocation(GeoLocation.fromPosition(location));
                }
                event.log(TAG, "saveMembersLastLocation");
            }
        }).start();
    }

    /**
     * Asks for confirmation, then opens the SMS composer with a text holding a map query link
     * built from the current location.
     */
    private void showSendLocationDialog() {
        FNAlertDialog dialog = new FNAlertDialog(requireContext());
        final FNAlertDialog.OnSweetClickListener listener = new FNAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(FNAlertDialog dialog) {
                LatLng2 location = resolveCurrentLocation();
                // With no location, an error is shown and the method returns before dismiss, so
                // the confirmation dialog stays open.
                if (location == null) {
                    AlertDialogs.showTextDialog(requireContext(), getString(R.string.msg_group_info_update_failed),
                            getString(R.string.msg_group_info_update_failed));
                    return;
                }
                // Replaces the {lat} and {lng} placeholders with the decimal coordinates, for
                // example latitude 25.03 and longitude 121.56.
                final String content = getString(R.string.alert_channel_sms_location_content) +
                        "\nhttp://maps.google.com/?q={lat},{lng}".replace("{lat}", String.valueOf(location.latitude))
                                .replace("{lng}", String.valueOf(location.longitude));
                dialog.dismiss();
                // ACTION_SENDTO with a bare "sms:" URI lets the user pick the recipient; the text
                // travels in the sms_body extra.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("sms:"));
                intent.putExtra("sms_body", content);
                startActivity(intent);
            }
        };
        dialog.setTitleText(getString(R.string.alert_channel_send_sms_location_title))
                .setContentText(this.getString(R.string.alert_channel_send_sms_location_message))
                .setCancelText(this.getString(R.string.confirm_cancel)).setConfirmText(this.getString(R.string.confirm_yes))
                .setConfirmClickListener(listener).show();
    }

    /**
     * Shows the sending dialog first, then checks connectivity. With a connection, it wraps every
     * audioItems entry and starts uploadMediaItems. Without one, it dismisses the dialog and
     * reports the failure.
     */
    private void sendPendingPhotos() {
        Tracker.start();
        ensureSendingDialog();
        ConnectionReceiver.checkConnectivity(requireContext(), new ConnectionReceiver.ConnectionListener() {
            @Override
            public void onConnectionChecked(boolean isConnected) {
                if (isConnected) {
                    ArrayList<Entry> entries = new ArrayList<>();
                    for (CachedFile item : audioItems) {
                        entries.add(new Entry(true, item));
                    }
                    // Starts at index 0 with progress 0 and a total of 100 units per item; for
                    // example, three items give a total of 300.
                    uploadMediaItems(entries, 0, 0, (entries.size()) * 100);
                } else {
                    dismissSendingDialog();
                    AlertDialogs.showTextDialog(requireContext(), getString(R.string.msg_send_photo_failed),
                            getString(R.string.msg_no_network));
                }
            }
        });

    }

    /**
     * Clears any selected member, then fits the camera around every subscriber of the current
     * group that has a marker. Subscribers without a marker are ignored, and when none has one the
     * camera stays put. The route and action buttons are hidden in both cases.
     */
    private void focusOnSelectedMembers() {
        Tracker.start();
        selectMemberMarker((GroupMapItem) null);
        setSelectedMember((UserLocation) null);

        ArrayList<Long> ids = groupManager.getSubscriberIds(currentGroup);
        LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
        boolean any = false;
        for (Long id : ids) {
            GroupMapItem item = memberMarkers.get(id);
            if (item != null) {
                builder.include(new LatLng2(item.getPosition().latitude, item.getPosition().longitude));
                any = true;
            }
        }

        if (any) {
            controlsVisible = false;

            // The padding is based on the shorter side. Example: a 1080x1920 view gives 1080 / 5 =
            // 216 pixels of inset.
            int width = mapView.getWidth();
            int height = mapView.getHeight();
            if (width > height) width = height;

            // keep a fifth of the shorter side as padding around the members
            int inset = width / 5;
            map.moveCamera(CameraUpdateFactory2.latLngBounds(builder.build(), inset));
        }

        clearRouteButton.setVisibility(View.GONE);
        actionImageView.setVisibility(View.GONE);
    }

    /**
     * Opens the guide-pin dialog listing the pin of every guide card. Nothing happens while a
     * loading dialog shows or when there are no guides. The compass button is hidden while the
     * dialog is open.
     */
    private void showMemberListPanel() {
        Tracker.start();
        if (isLoadingDialogShowing() || audioGuides.size() == 0) return;

        GuidePinDialog dialog = new GuidePinDialog(requireActivity());
        final GuidePinDialog.Listener listener = new GuidePinDialog.Listener() {
            @Override
            public void onPinClicked(PointModel pin) {
                Tracker.start();
                // Tapping a pin in the dialog selects it on the map the same way a marker tap
                // would.
                selectPin(pin);
            }

            @Override
            public void onDismiss() {
                Tracker.start();
                compassButton.setVisibility(audioGuides.size() > 0 ? View.VISIBLE : View.GONE);
            }
        };
        dialog.setListener(listener);
        dialog.show();
        audioGuideView = dialog;

        ArrayList<PointModel> pins = new ArrayList<>();
        for (PinCard item : audioGuides)
            pins.add(item.pin);
        ((GuidePinDialog) audioGuideView).setPins(pins);
        compassButton.setVisibility(View.GONE);
    }

    /**
     * Opens the check-in dialog for the pending pins not yet checked in. It does nothing when the
     * account's group ids already hold the current group, when a panel is showing, or when nothing
     * is pending. The zoom button is hidden while the dialog is open and restored on dismiss if
     * items remain.
     */
    private void showPinDialog() {
        Tracker.start();
        if (AccountStore.getInstance().getGroupIds().contains(currentGroup.getId()) || isPanelShowing()
                || !hasPendingItems()) return;

        CheckInDialog dialog = new CheckInDialog(requireContext(), currentUser, memberMap.values());
        final CheckInDialog.Listener listener = new CheckInDialog.Listener() {
            @Override
            public void onInfoClicked(PointModel pin) {
                Tracker.start();
                selectPin(pin);
            }

            @Override
            public void onCheckInSuccess(PointModel pin, CheckInComment comment) {
                Tracker.start();
                // Fills and shows the pin panel only if it is not already showing a pin, so an
                // open pin view is not replaced. Members and check-ins are loaded before showPin.
                if (!pinPanel.isShowingPin()) {
                    pinPanel.showMembers(pin, memberMap.values());
                    pinPanel.showCheckIns(pin, memberMap.values());
                    pinPanel.showPin(pin);
                }
                // The pin is removed from the pending list on check-in success as well as on
                // conceal.
                removePendingPin(pin.getId());
                UserLocation member = memberMap.get(comment.getUserId());
                // Builds a text naming the member, the pin name and the pin id in brackets, and
                // passes it to loadMemberPosts along with the group and user ids.
                String str = (member != null ? member.getName() : "") + " 在「" + pin.getName() + "」手動簽到 [" + pin.getId() + "]";
                loadMemberPosts(currentGroup.getId(), comment.getUserId(), str);
            }

            @Override
            public void onConcealed(PointModel pin) {
                Tracker.start();
                removePendingPin(pin.getId());
            }

            @Override
            public void onMembersClicked(PointModel pin) {
                Tracker.start();
                showCheckInMembers(pin);
            }

            @Override
            public void onDismiss() {
                Tracker.start();
                zoomButton.setVisibility(hasPendingItems() ? View.VISIBLE : View.GONE);
            }
        };
        dialog.setListener(listener);
        dialog.show();
        checkInDialog = dialog;

        ArrayList<PointModel> pins = new ArrayList<>();
        for (PinCard item : pendingPins)
            if (!checkInCache.isCheckedIn(item.pin.getId()))
                pins.add(item.pin);
        ((CheckInDialog) checkInDialog).setPins(pins);
        // Hidden only after the dialog has its pins; onDismiss decides whether it comes back.
        zoomButton.setVisibility(View.GONE);
    }

    /**
     * Enters route creation (mode 2) after resetting the chat panel and clearing the marker and
     * member selection.
     */
    final void startCreateRoute() {
        chatPanel.resetPanel();
        selectMemberMarker((GroupMapItem) null);
        setSelectedMember((UserLocation) null);

        editMode = 2;
        updateActionBar();
    }

    /**
     * Enters route editing (mode 8). It also resets the route drawing view and the pending search
     * text, so no previous draft carries over.
     */
    final void startEditRoute() {
        chatPanel.resetPanel();
        selectMemberMarker((GroupMapItem) null);
        setSelectedMember((UserLocation) null);

        createRouteView.reset();
        pendingSearchText = null;
        editMode = 8;
        updateActionBar();
    }

    /**
     * Enters tracking (mode 64) only when no group is being tracked or the tracked group is the
     * current one. Otherwise a toast names the tracked group by replacing ${GroupName} in the
     * message.
     */
    final void startTracking() {
        if (focusedGroup == null || focusedGroup.getId() == currentGroup.getId()) {
            chatPanel.resetPanel();
            selectMemberMarker((GroupMapItem) null);
            setSelectedMember((UserLocation) null);

            pendingSearchText = null;
            editMode = 64;
            updateActionBar();
        } else {
            ToastHelper.showToast(requireContext(),
                    getResources().getString(R.string.alert_start_tracking_exist).replace("${GroupName}",
                            focusedGroup.getNameOrEmpty()), 0).show();
        }
    }

    /**
     * Creates the sending dialog on first use and shows it on every call, even when it already
     * exists.
     */
    private void ensureSendingDialog() {
        Tracker.start();
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(requireContext());
            loadingDialog.show();
        } else
            loadingDialog.show();
    }

    /**
     * Unlike ensureSendingDialog, an existing progress dialog is not shown again; only a newly
     * created one is shown.
     */
    private void ensureProgressDialog() {
        Tracker.start();
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(requireContext());
            progressDialog.show();
        }
    }

    /**
     * Cancels and dismisses the sending dialog, then drops it so the next ensureSendingDialog
     * builds a new one.
     */
    private void dismissSendingDialog() {
        Tracker.start();
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Dismisses and drops the progress dialog; every saveRoute callback calls this on both success
     * and failure.
     */
    final void dismissProgressDialog() {
        Tracker.start();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Saves the route being drawn. An ARGB color such as 0xFF3366CC becomes "ff3366cc" in hex and
     * then "#3366cc". Without a selected route it creates a new route through GroupApi; otherwise
     * it pushes changes to the selected route through RouteService.
     */
    private void saveRoute() {
        Tracker.start();
        // route color as #RRGGBB, without the alpha byte
        String color = "#" + Integer.toHexString(createRouteView.getRouteColor()).substring(2, 8);
        String input = getActionBar().getEditTitleText();
        // An empty title falls back to the hint text shown in the action bar.
        if (input.length() == 0) input = getActionBar().getEditTitleHintText();

        if (selectedRoute == null) {
            GroupApi.newGroupRoutes(currentGroup, input, null, null,
                    color, createRouteView.getRoutePoints(), new ModelEventConsumer<GroupLocation>() {

                        @Override
                        public void onDataReady(ApiError err, GroupLocation location, PullRouteModel route) {
                            Tracker.start();
                            // Callbacks can arrive after the fragment is detached; requireContext
                            // and getString would then fail, so the callback stops here.
                            if (!isAdded()) return;
                            if (err == null) {
                                // The new route is added to the map first, so the panels refreshed
                                // next can include it in mediaById.
                                addRoute(route, true, true);
                                mediaPanel.setItems(currentUser, pinMap.values(), drawingsById.values(), mediaById.values(),
                                        postsById.values(), memberMap.values());
                                chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById,
                                        mediaById, postsById);
                                createRouteView.reset();

                                // Re-adds a marker for each pin with a position that has none in
                                // clusterMarkers; the clusters are rebuilt only after all
                                // additions.
                                for (PointModel pin : pinMap.values()) {
                                    if (!clusterMarkers.containsKey(pin.getId())) {
                                        LatLng2 location1 = pin.getPosition();
                                        if (location1 != null) {
                                            addPinMarker(pin, location1, false);
                                        }
                                    }
                                }
                                updateLocationClusters();

                                // Returns to the default mode before closing the progress dialog
                                // and showing the success message.
                                editMode = 1;
                                updateActionBar();
                                dismissProgressDialog();
                                AlertDialogs.showInfoDialog(requireContext(), getString(R.string.title_create_route),
                                        getString(R.string.msg_create_route_success));
                            } else {
                                // On failure the fragment stays in its current edit mode, so the
                                // user keeps the drawn route and can retry.
                                dismissProgressDialog();
                                AlertDialogs.showErrorDialog(requireContext(), getString(R.string.msg_create_route_failed), err);
                            }
                        }
                    });
        } else {
            RouteService.pushRoute(selectedRoute, input, null, null, color, createRouteView.getRoutePoints(),
                    new EventConsumer() {
                        @Override
                        public void onDataReady(ApiError err, PullRouteModel route) {
                            Tracker.start();
                            if (!isAdded()) return;
                            if (err == null) {
                                // Applies the server's color and points to every cached polyline
                                // of the edited route and makes each one visible.
                                if (GroupMapFragment.this.selectedRoute != null) {
                                    ArrayList<MapPolyline> list = markerCache.getValues(GroupMapFragment.this.selectedRoute.getId());
                                    if (list != null) {
                                        for (MapPolyline option : list) {
                                            option.setColor(Color.parseColor(route.getColor()));
                                            option.setPoints(route.getPolyline());
                                            option.setVisible(true);
                                        }
                                    }
                                }
                                mediaPanel.setItems(currentUser, pinMap.values(), drawingsById.values(), mediaById.values(),
                                        postsById.values(), memberMap.values());
                                chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById,
                                        mediaById, postsById);
                                createRouteView.reset();

                                for (PointModel pin : pinMap.values()) {
                                    if (!clusterMarkers.containsKey(pin.getId())) {
                                        LatLng2 location = pin.getPosition();
                                        if (location != null) {
                                            addPinMarker(pin, location, false);
                                        }
                                    }
                                }
                                updateLocationClusters();

                                editMode = 1;
                                updateActionBar();
                                dismissProgressDialog();
                                AlertDialogs.showInfoDialog(requireContext(), getString(R.string.title_update_route),
                                        getString(R.string.msg_update_route_success));
                            } else {
                                // On update failure, the route's cached polylines are made visible
                                // again and the selection is cleared, but the mode stays as it
                                // was.
                                ArrayList<MapPolyline> list = markerCache.getValues(selectedRoute.getId());
                                if (list != null)
                                    for (Iterator<MapPolyline> it = list.iterator(); it.hasNext(); ) {
                                        MapPolyline option = it.next();
                                        option.setVisible(true);
                                    }
                                selectedRoute = null;

                                dismissProgressDialog();
                                AlertDialogs.showErrorDialog(requireContext(), getString(R.string.msg_update_route_failed), err);
                            }
                        }
                    });
        }
    }
}
