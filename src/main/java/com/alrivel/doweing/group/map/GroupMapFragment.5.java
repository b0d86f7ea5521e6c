/*
 * Handles the actions a user takes from the group media sliding panel on a group map: searching
 * and date filtering, sharing, opening, editing and deleting pins, posts, routes and drawings, and
 * showing or hiding them on the map. All of this runs through one anonymous listener instance,
 * which reads and writes the fragment's id-keyed HashMaps of members, pins, chats, drawings,
 * routes, posts and cluster markers. It also uses the route polyline cache and the drawing overlay
 * map, which record what is currently drawn. Each delete follows the same path: a confirm dialog,
 * then an asynchronous service call, then on success the local entry is removed and both
 * mediaPanel and chatPanel are rebuilt from the maps. Camera moves fit bounds collected from route
 * or drawing points.
 */
package com.alrivel.doweing.group.map;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.DateFilterPopup;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupSearchPopup;
import com.alrivel.doweing.fragment.group.GroupShareDialog;
import com.alrivel.doweing.fragment.group.MarkerInfo;
import com.alrivel.doweing.fragment.group.TrackingInfoPopup;
import com.alrivel.doweing.fragment.group.adapter.DatedNote;
import com.alrivel.doweing.fragment.group.adapter.MapObject;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.ChatMessage;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.DrawingSync;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.PointManager;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PostService;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.RouteService;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.AttachmentEventNotifier;
import com.alrivel.doweing.data.callback.EventDispatcher;
import com.alrivel.doweing.data.callback.LinkNotifier;
import com.alrivel.doweing.data.callback.NodeLinkConsumer;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.choose.CreatePostFragment;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.preview.PreviewFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

    /**
     * These shared singletons are fetched once, when the fragment instance is constructed; the
     * fields only hold references to them.
     */
    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager accountManager = CheckInManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager appUtils = ImageLoaderManager.getInstance();
    private SpeedCamManager cardManager = SpeedCamManager.getInstance();

    /**
     * mapView supplies the pixel width and height used to size camera padding. map is the provider
     * that receives camera moves, and it is null-checked before each of those moves.
     */
    private FNMapView mapView;
    MapProvider map;

    private RelativeLayout rootLayout;
    private View contentView;
    GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    GroupBottomChatPanel chatPanel;
    GroupPostSlidingUpPanel postPanel;
    GroupClusterSlidingUpPanel clusterPanel;
    private CreateRouteView createRouteView;

    /**
     * Local copies of group content, keyed by server id. The delete callbacks remove entries here
     * and then pass the values() to mediaPanel.setItems and chatPanel.refresh, so the panels
     * reflect a change only after that rebuild.
     */
    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinMap = new HashMap<>();
    HashMap<Long, ChatMessage> chatsById = new HashMap<>();
    HashMap<Long, DrawingItem> drawingsById = new HashMap<>();
    HashMap<Long, PullRouteModel> mediaById = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();
    /**
     * Keyed by pin id, as the lookups with pp.getId() in onPinFileClick and onPinClick show. A pin
     * with no entry here cannot be selected from the panel.
     */
    HashMap<Long, GroupMapItem> clusterMarkers = new HashMap<>();
    /**
     * Polylines drawn for each route id. A non-null getValues result means the route is currently
     * on the map, which both onRouteToggle and isDeletable rely on.
     */
    private MultiValueMap<Long, MapPolyline> markerCache = new MultiValueMap<>();
    /**
     * Overlays keyed by drawing id. The presence of an entry means the drawing is shown;
     * onDrawingToggle and isEditable test for it.
     */
    private HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>();

    private ImageView zoomButton;
    private ImageView overlayIcon;

    UserItem currentGroup;
    GroupLocation currentUser;
    /**
     * The marker currently selected on the map. isSelectable and onPinClick compare against it,
     * and several handlers clear it through setSelectedMarker(null).
     */
    GroupMapItem selectedMarker;
    private UserLocation focusedMember;
    private PointModel focusedPin;
    /**
     * Starts at 1. onRouteEdit sets it to 8 before calling updateActionBar.
     */
    int editMode = 1;
    /**
     * Set to true by onPostOpen and onPinClick when the media panel was open before they hid it;
     * nothing in this listener clears it.
     */
    boolean bulletinPending;
    /**
     * Mirrors the hasDrawing flag from the last onFilterApplied call and is passed to loadMapData
     * as that flag.
     */
    private boolean filterVisible = false;
    /**
     * Passed into the constructor of every popup and share dialog this listener opens.
     */
    private ResponsiveScaler colorDialogHelper;

    private PieProgressDialog loadingDialog;
    /**
     * Handed unchanged to TrackingInfoPopup.
     */
    private Bundle savedState;
    /**
     * Set by onRouteEdit to the route that is being edited.
     */
    private PullRouteModel selectedRoute;
    /**
     * Set to the route's title when route editing starts.
     */
    private String pendingSearchText;

    private PinTracker clusterHelper;

    /*****************************************************************************************************
     * SlidingUpPanel listener
     ****************************************************************************************************/
    private GroupMediaSlidingUpPanel.Listener panelListener = new GroupMediaSlidingUpPanel.Listener() {
        @Override
        public void onSearchClick() {
            // The popup is built with textListener and shown against the fragment's root view.
            // Unlike most handlers there is no isAdded() guard, so requireContext() throws if the
            // fragment is detached.
            GroupSearchPopup popup = new GroupSearchPopup(requireContext(), colorDialogHelper, textListener);
            popup.show(getView());
        }

        @Override
        public void onTrackingInfoClick(GroupMediaSlidingUpPanel panel, MapObject item) {
            // Opens the tracking details for the tapped item, passing along the fragment's saved
            // Bundle.
            TrackingInfoPopup popup = new TrackingInfoPopup(requireContext(), colorDialogHelper, savedState, item);
            popup.show(getView());
        }

        @Override
        public void onPostShare(GroupMediaSlidingUpPanel panel, Post post) {
            // Tracker.start() runs before the isAdded() guard, so it is called even when the
            // handler then returns. The guard is needed because requireContext() and getString()
            // throw once the fragment is no longer attached.
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // The system share sheet is opened only from the dialog's onClose callback, so the
            // link is shared after the dialog closes rather than when it opens.
            GroupShareDialog dialog = new GroupShareDialog(requireContext(), colorDialogHelper, currentUser, currentGroup, post, new GroupShareDialog.OnCloseListener() {
                @Override
                public void onClose() {
                    // A plain-text ACTION_SEND intent. The same string resource serves as both the
                    // subject and the chooser title, and the shared text is the post's permalink.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.route_share_link_title));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, post.getPermalink());
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.route_share_link_title)));
                }
            });
            dialog.show(getView());
        }

        @Override
        public void onRouteEdit(GroupMediaSlidingUpPanel panel, PullRouteModel route) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // The route is recorded, and selection and highlight are cleared so that no map marker
            // stays selected while the editor is open.
            selectedRoute = route;
            setSelectedMarker(null);
            setHighlightedItem(null);

            // The route's existing polylines are hidden so only the editor's copy shows. If the
            // route is not drawn, getValues returns null and nothing is hidden.
            ArrayList<MapPolyline> lines = markerCache.getValues(route.getId());
            if (lines != null) {
                for (MapPolyline line : lines) {
                    line.setVisible(false);
                }
            }

            // The editor is reset before the colour and points are applied, so nothing from a
            // previous edit carries over.
            createRouteView.reset();
            // Only IllegalArgumentException is caught here. When that happens the route editor keeps
            // the colour that reset() left.
            try {
                createRouteView.setRouteColor(Color.parseColor(route.getColor()));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // One pass copies each polyline point into the array in order and adds it to the
            // bounds builder, so the camera can later fit the whole route.
            LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
            ArrayList<LatLng2> polyline = route.getPolyline();
            LatLng2[] points = new LatLng2[polyline.size()];
            for (int i = 0; i < polyline.size(); i++) {
                LatLng2 p = polyline.get(i);
                points[i] = p;
                builder.include(p);
            }
            // The editor receives the points in the same order as the route's polyline.
            createRouteView.setRoutePoints(points);

            pendingSearchText = route.getTitle();

            // Edit route
            editMode = 8;
            // updateActionBar is called after editMode changes so the bar reflects edit mode.
            updateActionBar();

            // The media panel is hidden before the camera moves. The editor state is set up even
            // when map is null; only the camera fit is skipped in that case.
            mediaPanel.hidePanel();
            if (map != null) {
                LatLngBounds2 bounds = builder.build();
                // minSize is the smaller side of the map view. For example, a 1080×1920 view gives
                // 1080, so the padding is 216 px. A view that has not been laid out yet reports 0
                // for both sides, which gives a padding of 0.
                int minSize;
                int width = mapView.getWidth();
                int height = mapView.getHeight();
                if (width > height) {
                    minSize = height;
                } else {
                    minSize = width;
                }
                // Pad by a fifth of the smaller map side
                int padding = minSize / 5;
                map.moveCamera(CameraUpdateFactory2.latLngBounds(bounds, padding));
            }
        }

        @Override
        public void onDrawingDelete(GroupMediaSlidingUpPanel panel, DrawingItem drawingItem) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // Nothing is deleted until the confirm button is tapped; cancel only closes the
            // dialog.
            FNAlertDialog dialog = new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_drawing_delete_title))
                    .setContentText(getString(R.string.alert_drawing_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            // The delete is asynchronous. The callback checks isAdded() again
                            // because the fragment may have been detached while the request was in
                            // flight.
                            DrawingSync.deleteDrawing(drawingItem, new NodeLinkConsumer() {
                                @Override
                                public void onDataReady(ApiError apiError, DrawingItem data) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (apiError == null) {
                                        // On success the local entry is removed first, then both
                                        // panels are rebuilt from the maps so the deleted drawing
                                        // disappears from them. On error only a dialog with the
                                        // ApiError is shown, and local state is left as it was.
                                        removeDrawingEntry(data);
                                        mediaPanel.setItems(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(), postsById.values(), memberMap.values());
                                        chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
                                    } else {
                                        AlertDialogs.showTextDialog(requireContext(), getString(R.string.msg_delete_group_drawing_failed), apiError);
                                    }
                                }
                            });
                        }
                    });
            dialog.show();
        }

        @Override
        public void onPinDelete(GroupMediaSlidingUpPanel panel, PointModel point) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            FNAlertDialog dialog = new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            PointManager.deletePoint(point, new LinkNotifier() {
                                @Override
                                public void onDataReady(ApiError apiError, PointModel data) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (apiError == null) {
                                        // After the local pin is removed, the pin panel is closed
                                        // only if it is visible and showing this same pin by
                                        // equals(), so a different pin stays open.
                                        removePin(data, true);
                                        mediaPanel.setItems(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(), postsById.values(), memberMap.values());
                                        chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
                                        if (!pinPanel.isHidden()) {
                                            if (pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(data)) {
                                                pinPanel.hidePanel();
                                            }
                                        }
                                    } else {
                                        AlertDialogs.showTextDialog(requireContext(), getString(R.string.msg_delete_group_pin_failed), apiError);
                                    }
                                }
                            });
                        }
                    });
            dialog.show();
        }

        @Override
        public void onPinFileClick(GroupMediaSlidingUpPanel panel, PointModel pp, CachedFile cachedFile) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // The lookup is by pin id. If no cluster marker exists for the pin, the tap does
            // nothing.
            GroupMapItem item = clusterMarkers.get(pp.getId());
            if (item != null) {
                setSelectedMarker(item);
                setHighlightedItem(null);
                LatLng2 focus = item.getPosition();
                // The camera jumps only when isNewCenter reports a different position, which
                // avoids re-centring on the spot already shown.
                if (isNewCenter(focus)) {
                    jumpToPosition(focus, false);
                }
            }
        }

        @Override
        public void onPinFilePreview(GroupMediaSlidingUpPanel panel, PointModel point, CachedFile cachedFile, MarkerInfo[] markers) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }

            // Each marker becomes one preview entry, labelled with its creation time and its
            // position in the set.
            ArrayList<GroupListItem> list = new ArrayList<>();

            // index stays -1 when no marker's file equals cachedFile.
            int index = -1;
            for (int i = 0; i < markers.length; i++) {
                // time (x/k)
                String time = TimeFormatter.formatMillis(markers[i].getFile().getCreatedTime(), "yyyy-MM-dd HH:mm");
                // For example, the second of five markers gets the suffix " (2/5)" after its
                // formatted time.
                time = time + " (" + (i + 1)  + "/" + markers.length + ")";

                // The author name is null when the marker's user is not in memberMap.
                UserLocation user = memberMap.get(markers[i].getUserId());
                GroupListItem item = new GroupListItem(i, (user == null ? null : user.getName()), time, markers[i].getMediaUrl(), markers[i].getThumbnailUrl(), markers[i].getFile(), false);
                list.add(item);

                if (markers[i].getFile().equals(cachedFile)) {
                    index = i;
                }
            }

            // myPin is true only when the pin's owner id matches the current user's id.
            boolean myPin = (point.getOwnerId() == currentUser.getId());
            PreviewFragment.newInstance(index, currentUser, myPin, (GroupListItem[]) list.toArray(new GroupListItem[0]));
        }

        @Override
        public void onMapObjectShare(MapObject share) {

        }

        @Override
        public void onFilterApplied(boolean hasPhotos, boolean hasDrawing, boolean hasPosts, boolean hasUploading, long startTime, long endTime, ArrayList<String> downloadingList) {
            // loadMapData takes the flags in a different order from this callback: hasUploading is
            // passed after startTime and endTime.
            filterVisible = hasDrawing;
            loadMapData(15, hasPhotos, filterVisible, hasPosts, startTime, endTime, hasUploading, downloadingList);
        }

        @Override
        public boolean isSelectable(long id) {
            // True only when a marker is selected, it is a pin, and that pin's id matches. It is
            // false whenever nothing is selected.
            return (selectedMarker != null && selectedMarker.type == GroupMapItem.ItemType.TYPE_PIN && selectedMarker.getPin().getId() == id);
        }

        @Override
        public void onFilterClick() {
            DateFilterPopup popup = new DateFilterPopup(requireContext(), colorDialogHelper, new DateFilterPopup.DateRangeListener() {
                @Override
                public void onDateRangeSelected(long startTime, long endTime) {
                    Tracker.start();
                    if (!isAdded()) {
                        return;
                    }
                    // Remove the old value
                    ArrayList<DatedNote> searchItems = mediaPanel.getSearchItems();
                    DatedNote oldItem = null;
                    for (DatedNote item : searchItems) {
                        if (item.getValueType().equals(DatedNote.ValueType.TYPE_DATE)) {
                            oldItem = item;
                            break;
                        }
                    }
                    if (oldItem != null) {
                        mediaPanel.removeSearchItem(oldItem);
                    }

                    // Add the new value then search
                    String prefix1 = TimeFormatter.formatMillis(startTime, "MM.dd");
                    String prefix2 = TimeFormatter.formatMillis(endTime, "MM.dd");
                    DatedNote dateNote = new DatedNote(prefix1 + "-" + prefix2, startTime, endTime, true, true);
                    mediaPanel.addSearchItem(dateNote);
                    // The search reruns with the same value 15 that onFilterApplied passes to
                    // loadMapData.
                    applyFilters(15);
                }
            });
            popup.show(getView());
        }

        @Override
        public void onPostOpen(GroupMediaSlidingUpPanel panel, Post post) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // This records that the media panel was open before it is hidden below.
            if (!mediaPanel.isHidden()) {
                bulletinPending = true;
            }
            // The post panel opens expanded while the pin and media panels are hidden and chat is
            // collapsed, so only the post is in view.
            postPanel.showPostExpanded(post, memberMap.values());
            pinPanel.hidePanel();
            chatPanel.collapse();
            mediaPanel.hidePanel();
        }

        @Override
        public void onRouteShare(GroupMediaSlidingUpPanel panel, PullRouteModel route) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            GroupShareDialog dialog = new GroupShareDialog(requireContext(), colorDialogHelper, currentUser, currentGroup, route, new GroupShareDialog.OnCloseListener() {
                @Override
                public void onClose() {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.route_share_link_title));
                    // Routes share their unique key, whereas posts share a permalink.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, route.getUniqueKey());
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.route_share_link_title)));
                }
            });
            dialog.show(getView());
        }

        @Override
        public void onDrawingShare(GroupMediaSlidingUpPanel panel, DrawingItem drawingItem) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            GroupShareDialog dialog = new GroupShareDialog(requireContext(), colorDialogHelper, currentUser, currentGroup, drawingItem, new GroupShareDialog.OnCloseListener() {
                @Override
                public void onClose() {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.drawing_share_link_title));
                    // Drawings share getKey() and use their own subject string.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, drawingItem.getKey());
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.drawing_share_link_title)));
                }
            });
            dialog.show(getView());
        }

        @Override
        public void onPinShare(GroupMediaSlidingUpPanel panel, PointModel point) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            GroupShareDialog dialog = new GroupShareDialog(requireContext(), colorDialogHelper, currentUser, currentGroup, point, new GroupShareDialog.OnCloseListener() {
                @Override
                public void onClose() {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    // Pins share their unique key under the point share title.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, point.getUniqueKey());
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.point_share_link_title)));
                }
            });
            dialog.show(getView());
        }

        @Override
        public boolean isDeletable(long id) {
            // True only when markerCache holds polylines for this id, meaning the route is
            // currently drawn.
            return (markerCache.getValues(id) != null);
        }

        @Override
        public void onPostEdit(GroupMediaSlidingUpPanel panel, Post post) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // Do Edit Post
            CreatePostFragment.openEdit(currentGroup, currentUser, post);
        }

        @Override
        public void onRouteToggle(GroupMediaSlidingUpPanel panel, PullRouteModel route) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // Acts as a toggle: no cached lines means the route is not shown, so it is drawn and
            // fitted. Otherwise its lines are removed.
            ArrayList<MapPolyline> lines = markerCache.getValues(route.getId());
            if (lines == null) {
                // If createRouteLines returns null, selection and camera are left unchanged.
                lines = createRouteLines(route);
                if (lines != null) {
                    setSelectedMarker(null);
                    setHighlightedItem(null);
                    LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
                    for (MapPolyline line : lines) {
                        if (map != null) {
                            // Points are collected only when map is non-null, and lines with no
                            // points add nothing to the bounds.
                            if (line.getPoints().size() > 0) {
                                for (LatLng2 p : line.getPoints()) {
                                    builder.include(p);
                                }
                            }
                        }
                    }
                    if (map != null) {
                        LatLngBounds2 bounds = builder.build();
                        int minSize;
                        int width = mapView.getWidth();
                        int height = mapView.getHeight();
                        if (width > height) {
                            minSize = height;
                        } else {
                            minSize = width;
                        }
                        // Pad by a fifth of the smaller map side
                        int padding = minSize / 5;
                        map.moveCamera(CameraUpdateFactory2.latLngBounds(bounds, padding));
                    }
                }
            } else {
                removeRouteLines(route);
            }
        }

        @Override
        public void onDrawingToggle(GroupMediaSlidingUpPanel panel, DrawingItem drawingItem) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // Acts as a toggle keyed by drawing id: a missing overlay means create and fit the
            // camera, while an existing one is removed.
            MapOverlay overlay = drawingOverlays.get(drawingItem.getDrawingId());
            if (overlay == null) {
                overlay = createDrawingOverlay(drawingItem);
                if (overlay != null) {
                    setSelectedMarker(null);
                    setHighlightedItem(null);
                    if (map != null) {
                        // With p1=(0,0), p2=(0,2) and p3=(1,0), the line below gives p4=(1,2).
                        // Both coordinates work out to p3 + p2 − p1, just written differently.
                        LatLng2 p1 = drawingItem.getFirstPoint();
                        LatLng2 p3 = drawingItem.getThirdPoint();
                        LatLng2 p2 = drawingItem.getSecondPoint();
                        // Fourth corner of the parallelogram spanned by the three known corners
                        LatLng2 p4 = new LatLng2(p3.latitude + (p2.latitude - p1.latitude), p2.longitude - (p1.longitude - p3.longitude));
                        LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
                        builder.include(p1);
                        builder.include(p2);
                        builder.include(p3);
                        builder.include(p4);
                        LatLngBounds2 bounds = builder.build();
                        // Unlike the route fits, no padding is used here, so the drawing's corners
                        // reach the edges of the view.
                        int padding = 0;
                        map.moveCamera(CameraUpdateFactory2.latLngBounds(bounds, padding));
                    }
                }
            } else {
                removeDrawingOverlay(drawingItem);
            }
        }

        @Override
        public void onPinShow(GroupMediaSlidingUpPanel panel, PointModel pp) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // The pin is drawn and the media panel is hidden so the map is visible.
            drawPin(pp);
            mediaPanel.hidePanel();
        }

        @Override
        public boolean isEditable(long id) {
            // True only when an overlay for this id is currently shown.
            return (drawingOverlays.get(id) != null);
        }

        @Override
        public void onPostDelete(GroupMediaSlidingUpPanel panel, Post post) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            FNAlertDialog dialog = new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_post_delete_title))
                    .setContentText(getString(R.string.alert_post_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            PostService.deletePost(post, new AttachmentEventNotifier() {
                                @Override
                                public void onDataReady(ApiError apiError, Post data) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (apiError == null) {
                                        removePost(data);
                                        mediaPanel.setItems(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(), postsById.values(), memberMap.values());
                                        chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
                                        // The post panel is closed only when it is visible and
                                        // showing the deleted post.
                                        if (!postPanel.isHidden()) {
                                            if (postPanel.getCurrentPost() != null && postPanel.getCurrentPost().equals(data)) {
                                                postPanel.hidePanel();
                                            }
                                        }
                                    } else {
                                        AlertDialogs.showTextDialog(requireContext(), getString(R.string.msg_delete_post_failed), apiError);
                                    }
                                }
                            });
                        }
                    });
            dialog.show();
        }

        @Override
        public void onRouteDelete(GroupMediaSlidingUpPanel panel, PullRouteModel route) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            FNAlertDialog dialog = new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_route_delete_title))
                    .setContentText(getString(R.string.alert_route_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            RouteService.deleteRoute(route, new EventDispatcher() {
                                @Override
                                public void onDataReady(ApiError apiError, PullRouteModel data) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (apiError == null) {
                                        // Same path as the other deletes: remove the route
                                        // locally, then rebuild both panels from the maps.
                                        removeRoute(data);
                                        mediaPanel.setItems(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(), postsById.values(), memberMap.values());
                                        chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
                                    } else {
                                        AlertDialogs.showTextDialog(requireContext(), getString(R.string.msg_delete_group_route_failed), apiError);
                                    }
                                }
                            });
                        }
                    });
            dialog.show();
        }

        @Override
        public void onPinClick(GroupMediaSlidingUpPanel panel, PointModel pp) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // The first tap on a pin selects and centres its marker. A tap on the pin that is
            // already selected opens the pin panel expanded and hides the others.
            GroupMapItem item = clusterMarkers.get(pp.getId());
            if (item != null) {
                if (selectedMarker != null && selectedMarker.equals(item)) {
                    if (!mediaPanel.isHidden()) {
                        bulletinPending = true;
                    }
                    pinPanel.showPinExpanded(pp, memberMap.values());
                    chatPanel.collapse();
                    mediaPanel.hidePanel();
                    postPanel.hidePanel();
                } else {
                    setSelectedMarker(item);
                    setHighlightedItem(null);
                    LatLng2 focus = item.getPosition();
                    if (isNewCenter(focus)) {
                        jumpToPosition(focus, false);
                    }
                }
            }
        }
    };

}
