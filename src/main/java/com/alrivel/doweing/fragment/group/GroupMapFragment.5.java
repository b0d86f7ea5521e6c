package com.alrivel.doweing.fragment.group;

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
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.fragment.group.adapter.DatedNote;
import com.alrivel.doweing.fragment.group.adapter.MapObject;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.DrawingSync;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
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
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.choose.CreatePostFragment;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.preview.PreviewFragment;
import com.alrivel.doweing.util.AlertDialogsHelper;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.ResponsiveScaler;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

    MapProvider map;

    private ImageView addIcon;

    GroupMapItem selectedItem;

    private PullRouteModel editingRoute;

    private View contentView;

    private CreateRouteView createRouteView;

    private Bundle bundleState;

    boolean isTracking;

    private String currentGroupId;

    private PinItemView routeListView;

    UserItem groupInfo;
    GroupLocation currentGroup;

    private ResponsiveScaler dialogHost;

    private FNMapView mapView;

    private UserLocation currentMember;

    GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;

    private Post currentPost;

    GroupBottomChatPanel chatPanel;
    GroupPostSlidingUpPanel postPanel;

    private RelativeLayout bottomLayout;

    private RealtimeGroupManager realtimeGroupManager = RealtimeGroupManager.getInstance();
    private CheckInManager checkInManager = CheckInManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GuideManager guideManager = GuideManager.getInstance();
    private SpeedCamManager camManager = SpeedCamManager.getInstance();
    AudioPlayer audioPlayer = AudioPlayer.getInstance();

    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinsById = new HashMap<>();
    HashMap<Long, Message2> chatMap = new HashMap<>();
    HashMap<Long, DrawingItem> drawingMap = new HashMap<>();
    HashMap<Long, PullRouteModel> routeMap = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();
    private ArrayList<PullRouteModel> routeList = new ArrayList<>();
    HashMap<Long, GroupMapItem> pinMarkers = new HashMap<>();
    private HashMap<Long, MapOverlay> drawingOverlaysById = new HashMap<>();
    private MultiValueMap<Long, MapPolyline> routeLines = new MultiValueMap<>();

    int cameraLockFlags = 1;

    // Last "show panel" flag passed on when the media filters change
    private boolean showPanelOnFetch = false;

    private SearchTagPopup.OnSearchTagListener searchListener = new SearchTagPopup.OnSearchTagListener() {

        @Override
        public void onTagSelected(String tag) {
            // Each callback first dismisses the progress dialog, then returns if the fragment is
            // no longer attached. Any UI or requireContext() call after detaching would throw.
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            // The tag is added to the existing filters, and applyFilters then re-runs the media
            // query with it.
            mediaPanel.addFilter(new DatedNote(tag, true, true));
            applyFilters(15);
        }
    };

    private GroupMediaSlidingUpPanel.Listener mediaPanelListener = new GroupMediaSlidingUpPanel.Listener() {

        @Override
        public void onSearchClick() {
            new SearchTagPopup(requireContext(), dialogHost, searchListener).show(getView());
        }

        @Override
        public void onRouteSelected(GroupMediaSlidingUpPanel panel, PullRouteModel route) {
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            editingRoute = route;
            selectMapItem(null);
            selectMember(null);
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
            } catch (NumberFormatException e) {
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
        public void onMapObjectClick(GroupMediaSlidingUpPanel panel, MapObject item) {
            new TrackingInfoPopup(requireContext(), dialogHost, bundleState, item).show(getView());
        }

        // Show preview dialog
        @Override
        public void onMediaPreview(GroupMediaSlidingUpPanel panel, PointModel pin, CachedFile file, MarkerInfo[] markers) {
            AlertDialogsHelper.dismissProgress();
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
                String from = TimeFormatter.formatMillis(item.getTimestamp(), "yyyy-MM-dd HH:mm") + " (" + (index + 1) + "/" + markers.length + ")";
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
        public void onFilterChanged(boolean register, boolean showPanel, boolean showLoading, boolean previousFetched,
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
        public void onPinFocus(GroupMediaSlidingUpPanel panel, PointModel pin, CachedFile file) {
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            // Pins without a marker in pinMarkers are ignored, so focusing requires the pin to
            // have been added first.
            GroupMapItem item = pinMarkers.get(pin.getId());
            if (item != null) {
                selectMapItem(item);
                selectMember(null);
                LatLng2 latLng = item.getLatLng();
                // The camera only recenters when isSelected accepts the marker position.
                if (isSelected(latLng)) {
                    focusCurrent(latLng, false);
                }
            }
        }

        // Draw selected route on map
        @Override
        public void onRouteOpen(GroupMediaSlidingUpPanel panel, PullRouteModel route) {
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            ArrayList<MapPolyline> mapLines = routeLines.getValues(route.getId());
            // Tapping an open route toggles it. With no polylines stored under its id, the route
            // is drawn and framed; otherwise its overlay is removed.
            if (mapLines == null) {
                ArrayList<MapPolyline> lines = addRouteLine(route);
                if (lines != null) {
                    selectMapItem(null);
                    selectMember(null);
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
        public void onDrawingOpen(GroupMediaSlidingUpPanel panel, DrawingItem drawing) {
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            // Toggles the drawing, like routes. With no overlay stored for the id, one is added
            // and framed; otherwise the overlay is removed.
            if (drawingOverlaysById.get(drawing.getDrawingId()) == null) {
                MapOverlay overlay = addDrawingOverlay(drawing);
                if (overlay != null) {
                    selectMapItem(null);
                    selectMember(null);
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
        public void onPinOpen(GroupMediaSlidingUpPanel panel, PointModel pin) {
            AlertDialogsHelper.dismissProgress();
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
        public void onPinSelected(GroupMediaSlidingUpPanel panel, PointModel pin) {
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            GroupMapItem item = pinMarkers.get(pin.getId());
            if (item != null) {
                // The first tap on a pin selects and focuses it. A second tap on the already
                // selected marker opens the pin panel and hides the chat, media and post panels.
                if (selectedItem == null || !selectedItem.equals(item)) {
                    selectMapItem(item);
                    selectMember(null);
                    LatLng2 latLng = item.getLatLng();
                    if (isSelected(latLng)) {
                        focusCurrent(latLng, false);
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
                            AlertDialogsHelper.dismissProgress();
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
        public void onPostOpen(GroupMediaSlidingUpPanel panel, Post post) {
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            updatePostPanels(post);
        }

        @Override
        public void onPostEdit(GroupMediaSlidingUpPanel panel, Post post) {
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            CreatePostFragment.openEdit(groupInfo, currentGroup, post);
        }

        @Override
        public void onPostShare(GroupMediaSlidingUpPanel panel, Post post) {
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            new GroupShareDialog(requireContext(), dialogHost, currentGroup, groupInfo, post,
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
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            new GroupShareDialog(requireContext(), dialogHost, currentGroup, groupInfo, route,
                    new GroupShareDialog.OnCloseListener() {
                        @Override
                        public void onClose() {
                            // Share Link
                            Intent shareLink = new Intent(Intent.ACTION_SEND);
                            shareLink.setType("text/plain");
                            shareLink.putExtra(Intent.EXTRA_SUBJECT, getString(com.zenlavik.nv.camera.R.string.route_share_link_title));
                            shareLink.putExtra(Intent.EXTRA_TEXT, route.getPermalink());
                            startActivity(Intent.createChooser(shareLink, getString(com.zenlavik.nv.camera.R.string.route_share_link_title)));
                        }
                    }).show(getView());
        }

        @Override
        public void onDrawingShare(GroupMediaSlidingUpPanel panel, DrawingItem drawing) {
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            new GroupShareDialog(requireContext(), dialogHost, currentGroup, groupInfo, drawing,
                    new GroupShareDialog.OnCloseListener() {
                        @Override
                        public void onClose() {
                            // Share Link
                            Intent shareLink = new Intent(Intent.ACTION_SEND);
                            shareLink.setType("text/plain");
                            shareLink.putExtra(Intent.EXTRA_SUBJECT, getString(com.zenlavik.nv.camera.R.string.drawing_share_link_title));
                            shareLink.putExtra(Intent.EXTRA_TEXT, drawing.getPermalink());
                            startActivity(Intent.createChooser(shareLink, getString(com.zenlavik.nv.camera.R.string.drawing_share_link_title)));
                        }
                    }).show(getView());
        }

        @Override
        public void onPinShare(GroupMediaSlidingUpPanel panel, PointModel pin) {
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            new GroupShareDialog(requireContext(), dialogHost, currentGroup, groupInfo, pin,
                    new GroupShareDialog.OnCloseListener() {
                        @Override
                        public void onClose() {
                            // Share Link
                            Intent shareLink = new Intent(Intent.ACTION_SEND);
                            shareLink.setType("text/plain");
                            shareLink.putExtra(Intent.EXTRA_SUBJECT, getString(com.zenlavik.nv.camera.R.string.point_share_link_title));
                            // Pins share their address as the link text, while posts, routes and
                            // drawings share their permalink.
                            shareLink.putExtra(Intent.EXTRA_TEXT, pin.getAddress());
                            startActivity(Intent.createChooser(shareLink, getString(com.zenlavik.nv.camera.R.string.point_share_link_title)));
                        }
                    }).show(getView());
        }

        @Override
        public void onPostDelete(GroupMediaSlidingUpPanel panel, Post post) {
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(com.zenlavik.nv.camera.R.string.alert_post_delete_title))
                    .setContentText(getString(com.zenlavik.nv.camera.R.string.alert_post_delete_message))
                    .setCancelText(getString(com.zenlavik.nv.camera.R.string.confirm_cancel))
                    .setConfirmText(getString(com.zenlavik.nv.camera.R.string.confirm_delete))
                    .setConfirmClickListener(sweetAlertDialog -> {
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
                                    mediaPanel.refreshItems(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(),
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
                                    AlertDialogs.showTextDialog(requireContext(), getString(com.zenlavik.nv.camera.R.string.msg_delete_post_failed), error);
                                }
                            }
                        });
                    }).show();
        }

        @Override
        public void onDrawingDelete(GroupMediaSlidingUpPanel panel, DrawingItem drawing) {
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(com.zenlavik.nv.camera.R.string.alert_drawing_delete_title))
                    .setContentText(getString(com.zenlavik.nv.camera.R.string.alert_drawing_delete_message))
                    .setCancelText(getString(com.zenlavik.nv.camera.R.string.confirm_cancel))
                    .setConfirmText(getString(com.zenlavik.nv.camera.R.string.confirm_delete))
                    .setConfirmClickListener(sweetAlertDialog -> {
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
                                    mediaPanel.refreshItems(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(),
                                            postsById.values(), memberMap.values());
                                    chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                                } else {
                                    AlertDialogs.showTextDialog(requireContext(), getString(com.zenlavik.nv.camera.R.string.msg_delete_group_drawing_failed), error);
                                }
                            }
                        });

                    }).show();
        }

        @Override
        public void onPinDelete(GroupMediaSlidingUpPanel panel, PointModel pin) {
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(com.zenlavik.nv.camera.R.string.alert_point_delete_title))
                    .setContentText(getString(com.zenlavik.nv.camera.R.string.alert_point_delete_message))
                    .setCancelText(getString(com.zenlavik.nv.camera.R.string.confirm_cancel))
                    .setConfirmText(getString(com.zenlavik.nv.camera.R.string.confirm_delete))
                    .setConfirmClickListener(sweetAlertDialog -> {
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
                                    mediaPanel.refreshItems(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(),
                                            postsById.values(), memberMap.values());
                                    chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                                    // The pin panel is only closed when it is showing the pin that
                                    // was just deleted.
                                    if (!pinPanel.isPanelHidden() && pinPanel.getCurrentPin() != null
                                            && pinPanel.getCurrentPin().equals(result)) {
                                        pinPanel.hidePanel();
                                    }
                                } else {
                                    AlertDialogs.showTextDialog(requireContext(), getString(com.zenlavik.nv.camera.R.string.msg_delete_group_pin_failed), error);
                                }
                            }
                        });

                    }).show();
        }

        @Override
        public void onRouteDelete(GroupMediaSlidingUpPanel panel, PullRouteModel route) {
            AlertDialogsHelper.dismissProgress();
            if (!isAdded()) {
                return;
            }
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(com.zenlavik.nv.camera.R.string.alert_route_delete_title))
                    .setContentText(getString(com.zenlavik.nv.camera.R.string.alert_route_delete_message))
                    .setCancelText(getString(com.zenlavik.nv.camera.R.string.confirm_cancel))
                    .setConfirmText(getString(com.zenlavik.nv.camera.R.string.confirm_delete))
                    .setConfirmClickListener(sweetAlertDialog -> {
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
                                    mediaPanel.refreshItems(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(),
                                            postsById.values(), memberMap.values());
                                    chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                                } else {
                                    AlertDialogs.showTextDialog(requireContext(), getString(com.zenlavik.nv.camera.R.string.msg_delete_group_route_failed), error);
                                }
                            }
                        });

                    }).show();
        }
    };

}
