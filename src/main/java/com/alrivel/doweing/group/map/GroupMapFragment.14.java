/*
 * Keeps a map screen in step with a group's live data: id-keyed registries of members, pins,
 * chats, bulletins, drawings, routes and posts, the map objects drawn for them, and a set of
 * sliding panels and popups. The refresh methods for chats, drawings, members and pins take a full
 * list and diff it by id against their registry. They add what is new, remove what is gone, and
 * then push the updated collections to the panels. Map objects are built lazily and cached per id:
 * one ground overlay per drawing and several polylines per route. Their display flag is written
 * back on a RealmWorkerThread. Several map-touching methods skip their work while map is null, and
 * selecting a pin or post shows one panel while hiding the others.
 */
package com.alrivel.doweing.group.map;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.GroundOverlayConfig;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PolylineOptions2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupFilterPopup;
import com.alrivel.doweing.fragment.group.GroupFilterPopup.FilterType;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.adapter.DatedNote;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.bulletin.BulletinPopup;
import com.alrivel.doweing.bulletin2.BulletinPullerBar;
import com.alrivel.doweing.detector.CreatePinFragment;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmObjectHolder;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

// Shows the group's drawings, routes, pins, members, chats and bulletins on the map
// and keeps the camera and the panels in step with them.
public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    ImageLoaderManager appUtils = ImageLoaderManager.getInstance();

    /**
     * Singletons fetched once per fragment; groupManager supplies the subscriber ids that decide
     * the starting selection of new members in refreshMembers.
     */
    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager accountManager = CheckInManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();

    /**
     * Registries keyed by model id (user id for members, message id for chats and bulletins); they
     * serve as the before state when the refresh methods diff an incoming list.
     */
    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinMap = new HashMap<>();
    HashMap<Long, Message2> chatsById = new HashMap<>();
    private HashMap<Long, Message2> bulletinMap = new HashMap<>();
    HashMap<Long, DrawingItem> drawingsById = new HashMap<>();
    HashMap<Long, PullRouteModel> mediaById = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();

    /**
     * Passed to the media panel as they stand; nothing in these methods fills them.
     */
    private ArrayList<PullRouteModel> routeList = new ArrayList<>();
    private ArrayList<DrawingItem> drawingList = new ArrayList<>();

    /**
     * Member markers keyed by user id; refreshRoute, showPinInfo and hidePinInfo attach values to
     * the marker of the owning user.
     */
    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    /**
     * Markers keyed by pin id; selectPin only acts on pins that have an entry here.
     */
    HashMap<Long, GroupMapItem> clusterMarkers = new HashMap<>();
    /**
     * One ground overlay per drawing id; the image loader callback only re-adds an overlay whose
     * entry is still present.
     */
    private HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>();
    /**
     * Holds several polylines per route id, because createRouteLines splits a route into separate
     * lines at zero coordinates.
     */
    private MultiValueMap<Long, MapPolyline> markerCache = new MultiValueMap<>();

    MapProvider map;
    /**
     * Layer used to attach route and pin values to member markers; the methods that use it do
     * nothing while it or map is null.
     */
    private GroupMapLayer chatMarkerAdapter;
    private PieProgressDialog loadingDialog;

    private GroupFilterPopup filterPanel;
    private CheckInListDialog chatPanelView;
    private GroupPanel memberListPanel;
    GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    GroupClusterSlidingUpPanel clusterPanel;
    GroupPostSlidingUpPanel postPanel;
    GroupBottomChatPanel chatPanel;
    private GroupMemberPopup memberPanel;
    private BulletinPopup bottomBar;
    private BulletinPullerBar bulletinPanel;

    UserItem currentGroup;
    GroupLocation currentUser;

    /**
     * Kept across calls: applyFilters overwrites it only when the filter list contains the
     * visible-filter item, and otherwise passes the previous value on.
     */
    private boolean filterVisible = false;
    boolean bulletinVisible;
    boolean bulletinPending;

    /**
     * Ids waiting to be focused; selectPin and focusDrawing reset them to null only once the focus
     * succeeds.
     */
    private Long focusPinId = null;
    private Long focusDrawingId = null;

    private RelativeLayout rootLayout;

    private RelativeLayout bulletinBar;
    private PinItemView audioGuideView;
    private ImageView overlayIcon;
    private ImageView zoomButton;
    private ImageView clearRouteButton;
    private ImageView chatIconView;
    private ImageView actionImageView;

    /**
     * Returns the cached overlay for the drawing or builds one. It returns null while map is null
     * and throws on a null drawing.
     */
    private MapOverlay createDrawingOverlay(final DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (map == null) return null;
        final long drawingId = drawing.getDrawingId();
        MapOverlay drawingOverlay = drawingOverlays.get(drawingId);
        if (drawingOverlay == null) {
            // The first point is treated as top-left, the third as top-right and the second as
            // bottom-left.
            LatLng2 topLeftPoint = drawing.getFirstPoint();
            LatLng2 topRightPoint = drawing.getThirdPoint();
            LatLng2 bottonLeftPoint = drawing.getSecondPoint();
            float[] results = new float[1];
            // Location.distanceBetween writes metres into results[0], and the int cast truncates,
            // so 120.7 m becomes a width of 120; the same array is then reused for the height.
            Location.distanceBetween(topLeftPoint.latitude, topLeftPoint.longitude, topRightPoint.latitude, topRightPoint.longitude, results);
            int imageWidth = (int) results[0];
            Location.distanceBetween(topLeftPoint.latitude, topLeftPoint.longitude, bottonLeftPoint.latitude, bottonLeftPoint.longitude, results);
            int imageHeight = (int) results[0];
            final GroundOverlayConfig overlayConfig = new GroundOverlayConfig();
            overlayConfig.anchor(0.5f, 0.5f);
            // The third and second points are opposite corners, so the centre of their bounds is
            // the overlay centre that matches the 0.5 anchor.
            LatLngBounds2.Builder boundsBuilder = new LatLngBounds2.Builder();
            boundsBuilder.include(topRightPoint);
            boundsBuilder.include(bottonLeftPoint);
            overlayConfig.position(boundsBuilder.build().getCenter(), imageHeight, imageWidth);
            // Rotation comes from averageBearing over the three corners, so a drawing placed at an
            // angle keeps that angle on the map.
            float bearing = averageBearing(topLeftPoint, topRightPoint, bottonLeftPoint);
            overlayConfig.bearing(bearing);
            final ImageView imageView = new ImageView(requireContext());
            // A false return from displayImage takes the placeholder branch below; of the
            // listener's callbacks, only onLoaded does anything.
            if (!appUtils.displayImage(drawing.getPicture(), imageView, new ImageLoaderManager.LoadingListener<Picture, ImageView>() {

                @Override
                public void onStarted(Picture url, ImageView image, boolean isCached) {
                }

                @Override
                public void onLoaded(Picture url, ImageView image, Bitmap loadedBitmap, boolean isCached) {
                    // The bitmap goes into the shared config first; if this runs before the
                    // overlay is stored, the addMarker call below picks the image up directly.
                    overlayConfig.image(BitmapDescriptorFactory2.fromBitmap(loadedBitmap));
                    // The overlay is swapped by removing it and adding a new one with the loaded
                    // image. If the drawing was removed meanwhile, its entry is gone and nothing
                    // is re-added.
                    MapOverlay drawingOverlay = drawingOverlays.get(drawingId);
                    if (drawingOverlay != null) {
                        drawingOverlay.remove();
                        if (map != null) {
                            MapOverlay addedDrawingOverlay = map.addMarker(overlayConfig);
                            drawingOverlays.put(drawingId, addedDrawingOverlay);
                        }
                    }
                }

                @Override
                public void onFailed(Picture url, ImageView image, boolean isCached) {
                }

                @Override
                public void onCancelled(Picture url, ImageView image, boolean isCached) {
                }
            }, null)) {
                // Placeholder image until the drawing has been loaded
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                overlayConfig.image(BitmapDescriptorFactory2.fromBitmap(bitmap));
            }
            MapProvider googleMap = map;
            drawingOverlay = googleMap.addMarker(overlayConfig);
            drawingOverlays.put(drawingId, drawingOverlay);
        }
        // Runs on every call, also when the overlay came from the cache, and marks the drawing as
        // displayed off the calling thread.
        new RealmWorkerThread(new RealmThreadTask() {

            @Override
            public void run() {
                drawing.setDisplay(true);
            }
        }).start();
        return drawingOverlay;
    }

    /**
     * Before hiding the other panels, records in bulletinPending whether the media panel was open
     * and in bulletinVisible whether the cluster panel was open; neither flag is set back to false
     * here.
     */
    private void updatePost(Post post) {
        if (!mediaPanel.isPanelHidden()) {
            bulletinPending = true;
        }
        if (!clusterPanel.isHidden()) {
            bulletinVisible = true;
        }
        postPanel.showPostExpanded(post, memberMap.values());
        mediaPanel.hidePanel();
        clusterPanel.hidePanel();
        pinPanel.hidePanel();
    }

    /**
     * Attaches the route to its owner's member marker through the layer; a route whose user has no
     * marker is ignored.
     */
    private void refreshRoute(PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (map != null && chatMarkerAdapter != null) {
            long userId = route.getUserId();
            GroupMapItem markerItem = memberMarkers.get(userId);
            if (markerItem != null) {
                chatMarkerAdapter.setItemValue(markerItem, route);
            }
        }
    }

    /**
     * Drops the chat from the registry before showChatOnMarker runs, so that call sees the
     * registry without it.
     */
    private void removeChat(Message2 chat) {
        Tracker.start();
        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }
        long chatId = chat.getMessageId();
        chatsById.remove(chatId);
        showChatOnMarker(chat);
    }

    /**
     * Copies the current camera state with only the target moved to the pin, and hands it with the
     * current user and the pin to CreatePinFragment.showPinOnMap; map must be set, as its camera
     * position is read without a check.
     */
    private void drawPin(PointModel pin) {
        MapProvider googleMap = map;
        CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder(googleMap.getCameraPosition());
        builder.target(pin.getLatLng());
        CameraState newCameraPosition = builder.build();
        CreatePinFragment.showPinOnMap(currentUser, pin, newCameraPosition);
    }

    /**
     * Replaces the bulletin registry wholesale instead of diffing it; duplicate ids collapse to
     * the last one in the list.
     */
    private void refreshBulletins(ArrayList<Message2> bulletins) {
        Tracker.start();
        Tracker.Event timer = Tracker.newEvent();
        if (bulletins == null) {
            throw new IllegalArgumentException("bulletins == null");
        }
        bulletinMap.clear();
        for (Message2 bulletin : bulletins) {
            bulletinMap.put(bulletin.getMessageId(), bulletin);
        }
        ArrayList<Message2> chatList = new ArrayList<>(bulletinMap.values());
        // With no bulletins the registry stays empty and the panels keep whatever they showed
        // before.
        if (chatList.size() == 0) return;
        // Newest bulletin first
        Collections.sort(chatList, new Comparator<Message2>() {

            @Override
            public int compare(Message2 lhs, Message2 rhs) {
                return Long.compare(rhs.getCreatedAt(), lhs.getCreatedAt());
            }
        });
        // Expands the bulletin panel and hides the bar; the popup gets every bulletin straight
        // from the map, in no sorted order.
        bulletinPanel.setMinimize(false);
        bulletinPanel.setVisibility(View.VISIBLE);
        bulletinBar.setVisibility(View.GONE);
        bottomBar.setBulletins(bulletinMap.values());
        Message2 mostRecentMessage = chatList.get(0);
        String title = mostRecentMessage.getContent();
        // The title is the first line of the newest bulletin: "Meeting\nAt noon" splits into
        // "Meeting" and "At noon", and the first part is used.
        String[] parts = title.split("\n", 2);
        title = parts.length > 0 ? parts[0] : "";
        bulletinPanel.setTitle(title);
        timer.log(TAG, "refreshBulletinView: " + "bulletinSize(): " + bulletins.size());
    }

    /**
     * Builds and caches the route's polylines on the first call, then returns the cached list;
     * returns null while map is null and throws on a null route.
     */
    private ArrayList<MapPolyline> createRouteLines(final PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (map == null) return null;
        final long routeId = route.getId();
        // A non-null list means the lines already exist, so nothing is redrawn and the style stays
        // as first built.
        ArrayList<MapPolyline> routeLines = markerCache.getValues(routeId);
        if (routeLines == null) {
            ArrayList<LatLng2> polyline = route.getPolyline();
            PolylineOptions2 pathOptions = new PolylineOptions2();
            pathOptions.width(9.0f);
            // Color.parseColor throws IllegalArgumentException on a colour string it cannot parse.
            pathOptions.color(Color.parseColor(route.getColor()));
            pathOptions.geodesic(true);
            // A zero coordinate ends the current line and starts a new one
            for (LatLng2 link : polyline) {
                // Points A, B, (0,0), C, D give two lines, A–B and C–D. A zero in either latitude
                // or longitude alone triggers the break, and each break adds whatever was
                // collected so far, even if that is nothing.
                if (link.latitude == 0 || link.longitude == 0) {
                    markerCache.put(routeId, map.addPolyline(pathOptions));
                    pathOptions = new PolylineOptions2();
                    pathOptions.width(9.0f);
                    pathOptions.color(Color.parseColor(route.getColor()));
                    pathOptions.geodesic(true);
                } else {
                    pathOptions.add(link);
                }
            }
            // Adds the last segment, which the loop itself never flushes.
            markerCache.put(routeId, map.addPolyline(pathOptions));
        }
        new RealmWorkerThread(new RealmThreadTask() {

            @Override
            public void run() {
                route.setDisplay(true);
            }
        }).start();
        // Read again from the cache so the returned list includes the segments just added.
        routeLines = markerCache.getValues(routeId);
        return routeLines;
    }

    /**
     * Reads the checked state of each search item from the media panel and passes the collected
     * filters, with the given type, to loadMapData.
     */
    private void applyFilters(int type) {
        ArrayList<DatedNote> filterCounts = mediaPanel.getSearchItems();
        boolean mineOnly = false;
        boolean activated = false;
        boolean today = false;
        ArrayList<String> TagList = new ArrayList<>();
        // Both stay -1 unless a checked date item is found.
        long startDate = -1;
        long endDate = -1;
        for (DatedNote keyword : filterCounts) {
            // Items are recognised by comparing their title with localized strings, so these four
            // flags depend on the titles matching the current resources exactly.
            if (keyword.getTitle().equals(getResources().getString(R.string.filter_mine_title))) {
                mineOnly = keyword.isChecked();
            } else if (keyword.getTitle().equals(getResources().getString(R.string.filter_visible_title))) {
                filterVisible = keyword.isChecked();
            } else if (keyword.getTitle().equals(getResources().getString(R.string.fitler_activated_title))) {
                activated = keyword.isChecked();
            } else if (keyword.getTitle().equals(getResources().getString(R.string.filter_today_title))) {
                today = keyword.isChecked();
            } else if (keyword.isChecked()) {
                if (keyword.getValueType().equals(DatedNote.ValueType.TYPE_DATE)) {
                    startDate = keyword.getStartDate();
                    endDate = keyword.getEndDate();
                } else {
                    TagList.add(keyword.getTitle());
                }
            }
        }
        loadMapData(type, mineOnly, filterVisible, activated, startDate, endDate, today, TagList);
    }

    /**
     * Removes the post from the registry only; no map object or panel is touched.
     */
    private void removePost(Post post) {
        Tracker.start();
        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }
        long postId = post.getPostId();
        postsById.remove(postId);
    }

    /**
     * Removes the overlay from the map and the registry and marks the drawing hidden; while map is
     * null it returns before either step, so the display flag stays as it was.
     */
    private void removeDrawingOverlay(DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (map == null) return;
        MapOverlay overlay = drawingOverlays.remove(drawing.getDrawingId());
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

    /**
     * Passes all current chats and the given chat to showPhotoAlbum.
     */
    private void hideChat(final Message2 chat) {
        showPhotoAlbum(chatsById.values(), chat);
    }

    /**
     * A null pin is ignored rather than rejected, unlike most methods here.
     */
    private void selectPin(PointModel pin) {
        Tracker.start();
        if (pin == null) {
            return;
        }
        final GroupMapItem markerItem = clusterMarkers.get(pin.getId());
        if (markerItem != null) {
            selectMemberMarker(markerItem);
            setSelectedMember(null);
            LatLng2 location = markerItem.getLatLng();
            // The camera moves only if the marker is off screen, so a visible pin keeps the user's
            // current view.
            if (isOffScreen(location)) {
                moveCameraTo(location, false);
            }
            pinPanel.showPin(pin, memberMap.values());
            mediaPanel.hidePanel();
            clusterPanel.hidePanel();
            postPanel.hidePanel();
            // Cleared only on success; when the pin has no cluster marker, focusPinId keeps its
            // value.
            focusPinId = null;
        }
    }

    /**
     * Diffs by message id: with {1, 2} registered and {2, 3} incoming, chat 3 is added and chat 1
     * removed, while chat 2 stays as registered and is not replaced.
     */
    private void refreshChats(ArrayList<Message2> chats) {
        Tracker.start();
        Tracker.Event timer = Tracker.newEvent();
        if (chats == null) {
            throw new IllegalArgumentException("chats == null");
        }
        // Leftovers in this copy are the ids missing from the incoming list; iterating the copy
        // lets removeChat change chatsById without disturbing the loop.
        HashMap<Long, Message2> chatHashMap = new HashMap<Long, Message2>(chatsById);
        for (Message2 chat : chats) {
            long chatId = chat.getMessageId();
            if (chatHashMap.remove(chatId) == null) {
                addChat(chat, false);
            }
        }
        for (Message2 chat : chatHashMap.values()) {
            removeChat(chat);
        }
        chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
        timer.log(TAG, "refreshChatsView: " + "chatSize(): " + chats.size());
    }

    /**
     * The field is read once into a local, so the null check and the call use the same dialog.
     */
    private void setFilterProgress(int percentage) {
        Tracker.start();
        PieProgressDialog dialog = loadingDialog;
        if (dialog != null) {
            dialog.setPercentage(percentage);
        }
    }

    /**
     * Stores the post under its id, replacing any earlier post with that id.
     */
    private void putPost(Post post) {
        Tracker.start();
        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }
        long postId = post.getPostId();
        postsById.remove(postId);
        postsById.put(postId, post);
    }

    /**
     * Removes every polyline cached for the route and marks it hidden; while map is null nothing
     * happens, the flag included.
     */
    private void removeRouteLines(final PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (map == null) return;
        long routeId = route.getId();
        ArrayList<MapPolyline> routeLines = markerCache.removeValues(routeId);
        if (routeLines != null) {
            for (MapPolyline routeLine : routeLines) {
                routeLine.remove();
            }
        }
        new RealmWorkerThread(new RealmThreadTask() {

            @Override
            public void run() {
                route.setDisplay(false);
            }
        }).start();
    }

    /**
     * Drops the registry entry first, then the map overlay, then calls removeDrawing.
     */
    private void removeDrawingEntry(final DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        drawingsById.remove(drawing.getDrawingId());
        removeDrawingOverlay(drawing);
        removeDrawing(drawing);
    }

    /**
     * Uses the same id diff as refreshChats; new drawings are added with their stored display
     * flag, and existing ones are left as they are.
     */
    private void refreshDrawings(ArrayList<DrawingItem> drawings) {
        Tracker.start();
        Tracker.Event timer = Tracker.newEvent();
        if (drawings == null) {
            throw new IllegalArgumentException("drawings == null");
        }
        HashMap<Long, DrawingItem> drawingHashMap = new HashMap<Long, DrawingItem>(drawingsById);
        for (DrawingItem drawing : drawings) {
            long drawingId = drawing.getDrawingId();
            if (drawingHashMap.remove(drawingId) == null) {
                addDrawing(drawing, drawing.isDisplay(), false);
            }
        }
        for (DrawingItem drawing : drawingHashMap.values()) {
            removeDrawingEntry(drawing);
        }
        // Both panels get the registries after the diff, so they list the same set the map holds.
        mediaPanel.updateItems(currentGroup, pinMap.values(), drawingsById.values(), routeList, postsById.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
        timer.log(TAG, "refreshDrawingsView: " + "drawingSize(): " + drawings.size());
    }

    /**
     * Picks one filter type from the pin's emoji: three fixed strings map to photo, video and
     * voice, and anything else maps to map info. The pin matches when that type is among the
     * selected filters.
     */
    private boolean matchesFilter(PointModel pin) {
        ArrayList<FilterType> filterArray = filterPanel.getSelectedFilters();
        String phone = pin.getEmoji();
        return filterArray.contains(phone.equals("\uD83D\uDCF7") ? FilterType.FILTER_PHOTO : phone.equals("\uD83C\uDF9E\uFE0F") ? FilterType.FILTER_VIDEO : phone.equals("\uD83D\uDCFC") ? FilterType.FILTER_VOICE : FilterType.FILTER_MAP_INFO);
    }

    /**
     * Drops the route's registry entry, its polylines and its display flag, then calls updateRoute
     * with it.
     */
    private void removeRoute(final PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        mediaById.remove(route.getId());
        removeRouteLines(route);
        updateRoute(route);
    }

    /**
     * Creates the overlay if it is missing; a null result, as when map is null, skips the camera
     * move and leaves focusDrawingId set.
     */
    private void focusDrawing(DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            return;
        }
        MapOverlay drawingOverlay = drawingOverlays.get(drawing.getDrawingId());
        if (drawingOverlay == null) {
            drawingOverlay = createDrawingOverlay(drawing);
        }
        if (drawingOverlay != null) {
            selectMemberMarker((GroupMapItem) null);
            setSelectedMember((UserLocation) null);
            if (map != null) {
                LatLng2 topLeftPoint = drawing.getFirstPoint();
                LatLng2 topRightPoint = drawing.getThirdPoint();
                LatLng2 bottonLeftPoint = drawing.getSecondPoint();
                // The fourth corner is derived as in a parallelogram: with first (10, 20), second
                // (9, 20) and third (10, 21), diffTopLat and diffTopLng are both -1, so the
                // computed corner is (9, 21).
                double diffTopLat = bottonLeftPoint.latitude - topLeftPoint.latitude;
                double diffTopLng = topLeftPoint.longitude - topRightPoint.longitude;
                LatLng2 bottonRightPoint = new LatLng2(topRightPoint.latitude + diffTopLat, bottonLeftPoint.longitude - diffTopLng);
                LatLngBounds2.Builder boundsBuilder = new LatLngBounds2.Builder();
                boundsBuilder.include(topLeftPoint);
                boundsBuilder.include(bottonLeftPoint);
                boundsBuilder.include(topRightPoint);
                boundsBuilder.include(bottonRightPoint);
                LatLngBounds2 bounds = boundsBuilder.build();
                MapProvider googleMap = map;
                // Moves without animation and with zero padding, fitting all four corners into the
                // view with no margin.
                googleMap.moveCamera(CameraUpdateFactory2.latLngBounds(bounds, 0));
            }
            focusDrawingId = null;
        }
    }

    /**
     * Hands the pin to the layer's removeItemIfMatches for its owner's marker; nothing happens
     * while map, layer or marker is missing.
     */
    private void hidePinInfo(PointModel pin) {
        Tracker.start();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (map != null && chatMarkerAdapter != null) {
            long userId = pin.getUserId();
            GroupMapItem markerItem = memberMarkers.get(userId);
            if (markerItem != null) {
                chatMarkerAdapter.removeItemIfMatches(markerItem, pin);
            }
        }
    }

    private void refreshMembers(ArrayList<UserLocation> members) {
        Tracker.start();
        Tracker.Event timer = Tracker.newEvent();
        if (members == null) {
            throw new IllegalArgumentException("members == null");
        }
        HashMap<Long, UserLocation> memberHashMap = new HashMap<Long, UserLocation>(memberMap);
        // Read once for the whole batch; a new member starts selected when they are currentGroup's
        // user or appear in these subscriber ids.
        ArrayList<Long> recipientIds = groupManager.getSubscriberIds(currentUser);
        long AdminId = currentGroup.getUserId();
        for (UserLocation member : members) {
            MemberRole2 role = member.getRole();
            // EXPECTANT members are neither added nor kept, so one already registered stays among
            // the leftovers and is removed below.
            if (role == MemberRole2.EXPECTANT) continue;
            RealmObjectHolder currentMember = memberHashMap.remove(member.getUserId());
            if (currentMember == null) {
                long userId = member.getUserId();
                boolean isAdmin = AdminId == userId;
                boolean isSender = recipientIds.contains(userId);
                boolean selected = isAdmin || isSender;
                putMember(member, selected, false);
                // That member is also handed to the pin, member, chat, list and post panels.
                if (userId == AdminId) {
                    pinPanel.setUserMember(member);
                    memberPanel.setCurrentGroup(member);
                    chatPanel.setUserMember(member);
                    memberListPanel.setSelectedMember(member);
                    postPanel.setUserMember(member);
                }
            } else {
                // For a known member, refresh() is called on the registered object, not on the
                // incoming one.
                currentMember.refresh();
            }
        }
        for (UserLocation member : memberHashMap.values()) {
            removeMember(member, false);
        }
        // Markers are redrawn once after all adds and removes rather than per member.
        refreshAllMarkers();
        // The member popup is updated only while it is showing; the list panel always is.
        if (memberPanel.isShowing()) {
            memberPanel.updateMembers(currentUser, memberMap.values());
        }
        memberListPanel.updateMembers(memberMap.values());
        updateActionBar();
        timer.log(TAG, "refreshMembersView: " + "memberSize(): " + members.size());
    }

    /**
     * Sets the pin as the value of its owner's member marker; ignored while map, layer or marker
     * is missing.
     */
    private void showPinInfo(PointModel pin) {
        Tracker.start();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (map != null && chatMarkerAdapter != null) {
            long userId = pin.getUserId();
            GroupMapItem markerItem = memberMarkers.get(userId);
            if (markerItem != null) {
                chatMarkerAdapter.setItemValue(markerItem, pin);
            }
        }
    }

    private void refreshPins(ArrayList<PointModel> pins) {
        Tracker.start();
        Tracker.Event timer = Tracker.newEvent();
        if (pins == null) {
            throw new IllegalArgumentException("pins == null");
        }
        HashMap<Long, PointModel> pinHashMap = new HashMap<Long, PointModel>(pinMap);
        // Read once, so every new pin in this batch gets the same show flag.
        boolean show = isFilterMapInfoEnabled();
        for (PointModel pin : pins) {
            long pinId = pin.getId();
            if (pinHashMap.remove(pinId) == null) {
                putPin(pin, show, false, false);
            }
        }
        for (PointModel pin : pinHashMap.values()) {
            removePin(pin, false);
        }
        // Clusters are rebuilt once after all adds and removes rather than per pin.
        refreshLocationClusters();
        mediaPanel.updateItems(currentGroup, pinMap.values(), drawingList, routeList, postsById.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
        timer.log(TAG, "refreshPinsView: " + "pinSize(): " + pins.size());
    }

    /**
     * Does nothing while an info dialog is showing; otherwise creates a new CheckInListDialog on
     * each call, filled with all members and the pin.
     */
    private void showPinDialog(final PointModel pin) {
        if (isInfoDialogShowing()) {
            return;
        }
        chatPanelView = new CheckInListDialog(requireContext());
        chatPanelView.setData(memberMap.values(), pin);
        chatPanelView.show();
    }

}
