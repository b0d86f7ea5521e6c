/*
 * Keeps id-keyed caches of a group's pins, chat messages, members, latest member location fixes,
 * announcements, drawings, routes and posts, and applies realtime changes to them through the
 * mapListener dispatcher. Most callbacks return early when the fragment is detached, change one
 * cache through a helper such as putPin, removeRoute or addPost, and then push every cached
 * collection to the media and chat panels and raise the new-message indicator. Open detail views
 * (pin, post and member panels, and the check-in and chat dialogs) are redrawn only when they are
 * showing. onReset rebuilds the state by re-pulling users and items through GroupApi.
 */
package com.alrivel.doweing.group.map;

import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.bulletin.BulletinPopup;
import com.alrivel.doweing.bulletin2.BulletinPullerBar;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.view.CheckInCardDialog;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.enums.EventType;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.enums.PostTarget;
import com.alrivel.doweing.events.filter.EventDispatcher;
import com.alrivel.doweing.model2.query.ItemFilter;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {
    /**
     * Used as the log tag when the bulk member handler logs its timing event.
     */
    static final String TAG = GroupMapFragment.class.getSimpleName();
    /**
     * Its user id is compared with message senders and location updates to pick out the local
     * user's own events.
     */
    UserItem currentGroup;
    /**
     * Passed to every GroupApi pull and to memberPanel; its user id is the single id that
     * getAllowedIds returns.
     */
    GroupLocation currentUser;
    /**
     * Pins keyed by id; comment events look up their target here, so a comment on a pin that isn't
     * cached is ignored.
     */
    HashMap<Long, PointModel> pinMap = new HashMap<>();
    HashMap<Long, Message2> chatsById = new HashMap<>();
    /**
     * Members keyed by user id; location and presence handlers ignore or re-pull ids that aren't
     * in this map.
     */
    HashMap<Long, UserLocation> memberMap= new HashMap<>();
    /**
     * Last accepted location fix per user, updated even while the fragment is detached.
     */
    private HashMap<Long, GeoLocation> locationMap = new HashMap<>();
    /**
     * Announcements keyed by message id; when the last one is removed, all the bulletin views are
     * hidden.
     */
    private HashMap<Long, Message2> bulletinMap = new HashMap<>();
    HashMap<Long, DrawingItem> drawingsById = new HashMap<>();
    HashMap<Long, PullRouteModel> mediaById = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();

    /**
     * Bit mask of panel state. An incoming announcement opens the bulletin panel only when bits
     * 0x02 to 0x10 are clear; for example 0x01 & 0x1e is 0, so the initial value lets it open.
     */
    int panelFlags = 0x01;

    private BulletinPopup bottomBar;

    private BulletinPullerBar bulletinPanel;
    private RelativeLayout bulletinBar;

    private PinTracker clusterHelper;

    private GroupMemberPopup memberPanel;
    private GroupPanel memberListPanel;
    private CheckInListDialog chatPanelView;
    GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    GroupClusterSlidingUpPanel clusterPanel;
    GroupBottomChatPanel chatPanel;
    GroupPostSlidingUpPanel postPanel;

    ImageView overlayIcon;

    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager accountManager = CheckInManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager appUtils = ImageLoaderManager.getInstance();

    private SpeedCamManager cardManager = SpeedCamManager.getInstance();

    private ImageView zoomButton;
    private ImageView compassButton;
    private ImageView compassButton2;

    private ImageView actionImageView;

    private ResponsiveScaler scaler;
    private PieProgressDialog loadingDialog;
    private PinItemView checkInDialog;

    /**
     * Receives realtime group events. Each handler keeps the caches above in step with the server
     * and then refreshes the views that show them.
     */
    private EventDispatcher mapListener = new EventDispatcher() {
        @Override
        protected Long[] getAllowedIds() {
            // Built on each call from currentUser, so currentUser must be set before the
            // dispatcher asks for it.
            return new Long[]{currentUser.getUserId()};
        }

        @Override
        protected Long[] getAllowedTargets() {
            return null;
        }

        @Override
        public void onReset() {
            // Reloads everything from the server: users go to pinsCallback, non-deleted items to
            // addedItemsCallback, items including deleted ones to removedItemsCallback, and four
            // unfiltered item pulls feed the member, media, post and track callbacks. Unlike the
            // other handlers, it runs without an isAdded check.
            GroupApi.pullGroupUsers(currentUser, pinsCallback);
            ItemFilter.Builder filterBuilder = new ItemFilter.Builder();
            filterBuilder.setIncludeDeleted(false);
            ItemFilter filter = filterBuilder.build();
            GroupApi.pullGroupItems(currentUser, filter, addedItemsCallback);
            ItemFilter.Builder filterBuilder2 = new ItemFilter.Builder();
            filterBuilder2.setIncludeDeleted(true);
            ItemFilter filter2 = filterBuilder2.build();
            GroupApi.pullGroupItems(currentUser, filter2, removedItemsCallback);

            GroupApi.pullGroupItems(currentUser, null, membersCallback);
            GroupApi.pullGroupItems(currentUser, null, mediaItemsCallback);

            GroupApi.pullGroupItems(currentUser, null, postsCallback);
            GroupApi.pullGroupItems(currentUser, null, tracksCallback);
        }

        @Override
        public void dispatchAsync(long groupId, Post post) {
            Tracker.start();
            // Events can arrive after the fragment is detached; returning here keeps the handler
            // from touching panels and views that are no longer attached.
            if (!isAdded()) return;

            putPost(post);

            mediaPanel.setData(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(),
                    postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
            chatPanel.setNewMsgIndicator(true);
            // The post panel is redrawn only while visible, so a hidden panel picks up the change
            // the next time it is opened.
            if (!postPanel.isHidden()) {
                postPanel.updateHeader(post, memberMap.values());
                postPanel.setPostContent(post, memberMap.values());
            }
        }

        @Override
        public void dispatchAsync(long groupId, PullRouteModel route) {
            Tracker.start();
            if (!isAdded()) return;

            // Read before removal, because the route's own display flag decides whether re-adding
            // it raises the bulletin.
            boolean showBulletin = route.isDisplay();
            // The old entry is removed and the new one added, so the cache and the map end up
            // holding the updated route.
            removeRoute(route);
            addRoute(route, showBulletin, true);

            mediaPanel.setData(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(),
                    postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
            chatPanel.setNewMsgIndicator(true);
            overlayIcon.setVisibility(View.VISIBLE);
        }

        @Override
        public void dispatchAsync(long groupId, DrawingItem drawing) {
            Tracker.start();
            if (!isAdded()) return;

            boolean showBulletin = drawing.isDisplay();
            // The same removal and re-add as for routes, with the drawing's own display flag
            // passed on.
            removeDrawingEntry(drawing);
            addDrawing(drawing, showBulletin, true);

            mediaPanel.setData(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(),
                    postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
            chatPanel.setNewMsgIndicator(true);
            overlayIcon.setVisibility(View.VISIBLE);
        }

        @Override
        public void dispatchAsync(long groupId, Message2 message) {
            Tracker.start();
            if (!isAdded()) return;

            // Only announcements are handled here; the entry under the message id is replaced and
            // the title recomputed, and other messages are ignored.
            if (message.isAnnouncement()) {
                bulletinMap.remove(message.getMessageId());
                bulletinMap.put(message.getMessageId(), message);
                updateTitle();
            }
        }

        @Override
        public void dispatchAsync(long groupId, PointModel pointModel) {
            Tracker.start();
            if (!isAdded()) return;

            Tracker.start();
            // putPin overwrites the cached pin. Its info window is then shown and the pin is
            // re-added to clustering, so the marker reflects the new data.
            putPin(pointModel, pointModel.isDisplay(), true, true);
            // The info window shows the newly cached model, since putPin has already run.
            showPinInfo(pointModel);
            clusterHelper.addPin(pointModel);

            mediaPanel.setData(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(),
                    postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
            chatPanel.setNewMsgIndicator(true);
            overlayIcon.setVisibility(View.VISIBLE);


            // While the pin panel is open, its details and member list are rebuilt from the new
            // model and the current members.
            if (!pinPanel.isHidden()) {
                pinPanel.showPinDetails(pointModel, memberMap.values());
                pinPanel.updatePinMembers(pointModel, memberMap.values());
            }
        }

        @Override
        public void dispatchEvent(long groupId, CommentItem commentItem) {
            Tracker.start();
            if (!isAdded()) return;

            // Comment events are routed by target type: POINT targets are looked up in pinMap and
            // POST targets in postsById. Any other type, or a target id that isn't cached, changes
            // nothing.
            if (commentItem.getType() == PostTarget.POINT) {
                PointModel pinModel = pinMap.get(commentItem.getTargetId());
                if (pinModel != null) {
                    // The cached model itself is refreshed, and the panels below are then fed from
                    // the caches that hold it.
                    pinModel.refresh();
                    mediaPanel.setData(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(),
                            postsById.values(), memberMap.values());
                    chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
                    chatPanel.setNewMsgIndicator(true);
                    overlayIcon.setVisibility(View.VISIBLE);

                    if (!pinPanel.isHidden()) {
                        pinPanel.showPinDetails(pinModel, memberMap.values());
                        pinPanel.focusPin(pinModel);
                        pinPanel.updatePinMembers(pinModel, memberMap.values());
                    }

                    // Check-in cards are refreshed only for CHECK_IN pins while
                    // isSearchLoadingShowing is true, and checkInDialog must then be a
                    // CheckInCardDialog for the cast to hold.
                    if (pinModel.getType() == PoiType.CHECK_IN && isSearchLoadingShowing()) {
                        ((CheckInCardDialog) checkInDialog).refreshCards();
                    }

                    // The chat dialog reloads only when it is showing and bound to a pin with the
                    // same id as the commented one.
                    if (chatPanelView != null && chatPanelView.isShowing() && chatPanelView.getGroupPin() != null
                            && chatPanelView.getGroupPin().getId() == pinModel.getId()) {
                        chatPanelView.refreshData();
                    }
                }
            } else if (commentItem.getType() == PostTarget.POST) {
                Post post = postsById.get(commentItem.getTargetId());
                if (post != null) {
                    post.refresh();
                    mediaPanel.setData(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(),
                            postsById.values(), memberMap.values());
                    chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
                    chatPanel.setNewMsgIndicator(true);

                    if (!postPanel.isHidden()) {
                        postPanel.updateHeader(post, memberMap.values());
                        postPanel.setPostContent(post, memberMap.values());
                    }
                }
            }
        }

        @Override
        public void dispatchEvent(long groupId, Post post) {
            Tracker.start();
            if (!isAdded()) return;

            removePost(post);

            mediaPanel.setData(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(),
                    postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void dispatchEvent(long groupId, Message2 message) {
            Tracker.start();
            if (!isAdded()) return;

            // A deleted announcement leaves the map and the title. For example, with two cached
            // and one removed, the size is 1 and the bulletin views stay; removing the second
            // hides the panel and the bar and dismisses the popup.
            if (message.isAnnouncement()) {
                bulletinMap.remove(message.getMessageId());
                updateTitle();

                if (bulletinMap.size() == 0) {
                    bulletinPanel.setVisibility(View.GONE);
                    bulletinBar.setVisibility(View.GONE);
                    bottomBar.dismiss();
                }
            }
        }

        @Override
        public void dispatchEvent(long groupId, PointModel pointModel) {
            Tracker.start();
            if (!isAdded()) return;

            // The pin is dropped from the cache and the map before the panels are fed from pinMap.
            removePin(pointModel, true);

            mediaPanel.setData(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(),
                    postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
            chatPanel.setNewMsgIndicator(true);
            overlayIcon.setVisibility(View.VISIBLE);
        }

        @Override
        public void dispatchEvent(long groupId, PullRouteModel route) {
            Tracker.start();
            if (!isAdded()) return;

            removeRoute(route);

            mediaPanel.setData(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(),
                    postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
            chatPanel.setNewMsgIndicator(true);
            overlayIcon.setVisibility(View.VISIBLE);
        }

        @Override
        public void dispatchEvent(long groupId, DrawingItem drawing) {
            Tracker.start();
            if (!isAdded()) return;

            removeDrawingEntry(drawing);

            mediaPanel.setData(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(),
                    postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
            chatPanel.setNewMsgIndicator(true);
            overlayIcon.setVisibility(View.VISIBLE);
        }

        // Updates one member: the member views are refreshed, and a cached member with a known
        // location gets a marker redrawn at that spot.
        @Override
        public void dispatchEvent(long groupId, long userId) {
            Tracker.start();
            if (!isAdded()) return;

            if (memberPanel.isShowing())
                memberPanel.updateMembers(currentUser, memberMap.values());
            memberListPanel.updateMembers(memberMap.values());

            UserLocation user = memberMap.get(userId);
            if (user != null) {
                GeoLocation oldMarker = user.getLocation();
                if (oldMarker != null)
                    addMemberMarker(user, oldMarker, true);

            } else {
                // An id missing from memberMap means the cached member list is behind, so the
                // users are pulled again. An empty map skips the pull.
                if (memberMap.size() > 0)
                    GroupApi.pullGroupUsers(currentUser, pinsCallback);
            }

            updateActionBar();
        }

        // Handles one member going away: the cached fix is dropped first, the member lists
        // refresh, and a cached member's marker is removed.
        @Override
        public void handleEvent(long groupId, long userId) {
            Tracker.start();
            if (!isAdded()) return;

            locationMap.remove(userId);

            if (memberPanel.isShowing())
                memberPanel.updateMembers(currentUser, memberMap.values());
            memberListPanel.updateMembers(memberMap.values());

            UserLocation user = memberMap.get(userId);
            if (user != null)
                removeMemberMarker(user, true);

            updateActionBar();
        }

        @Override
        public void handleEvent(long groupId, Post post) {
            Tracker.start();
            if (!isAdded()) return;

            addPost(post);

            mediaPanel.setData(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(),
                    postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void handleEvent(long groupId, PullRouteModel route) {
            Tracker.start();
            if (!isAdded()) return;

            // Newly added routes and drawings never raise the bulletin; only the update path
            // passes the item's own display flag.
            boolean showBulletin = false;
            addRoute(route, showBulletin, true);

            mediaPanel.setData(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(),
                    postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
            chatPanel.setNewMsgIndicator(true);
            overlayIcon.setVisibility(View.VISIBLE);
        }

        @Override
        public void handleEvent(long groupId, DrawingItem drawing) {
            Tracker.start();
            if (!isAdded()) return;

            boolean showBulletin = false;
            addDrawing(drawing, showBulletin, true);

            mediaPanel.setData(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(),
                    postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
            chatPanel.setNewMsgIndicator(true);
            overlayIcon.setVisibility(View.VISIBLE);
        }

        @Override
        public void handleEvent(long groupId, Message2 message) {
            Tracker.start();
            if (!isAdded()) return;

            if (message.isAnnouncement()) {
                // Evaluated before the put, so the decision depends only on the panel state. When
                // it is true, the panel opens maximised and the collapsed bar is hidden.
                boolean showBulletin = (panelFlags & 0x1e) == 0;
                bulletinMap.put(message.getMessageId(), message);
                updateTitle();
                if (showBulletin) {
                    bulletinPanel.setMinimize(false);
                    bulletinPanel.setVisibility(View.VISIBLE);
                    bulletinBar.setVisibility(View.GONE);
                }

            } else if(message.getUserId().longValue() != currentGroup.getUserId()) {
                EventType type = message.getType();
                boolean popup = type == EventType.TEXT ||
                        type == EventType.PICTURE_SEND ||
                        type == EventType.AUDIO_SEND ||
                        type == EventType.VIDEO_SEND;
                addChat(message, popup);

                chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
                chatPanel.setNewMsgIndicator(true);
            }
        }

        @Override
        public void handleEvent(long groupId, PointModel pointModel) {
            Tracker.start();
            if (!isAdded()) return;

            Tracker.start();
            // A new pin is always put with its display flag forced to true, unlike the update
            // path, which uses pointModel.isDisplay().
            putPin(pointModel, true, true, true);

            mediaPanel.setData(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(),
                    postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);
            chatPanel.setNewMsgIndicator(true);
            overlayIcon.setVisibility(View.VISIBLE);
        }

        // Location fixes are cached before the isAdded check, so locationMap stays current while
        // the fragment is detached.
        @Override
        public void handleEvent(long groupId, long userId, GeoLocation geoLocation) {
            Tracker.start();
            // A fix with a non-negative speed is always stored. A negative-speed fix replaces the
            // entry only when the stored fix had a non-negative speed. For example, stored 3.0
            // then -1 gives -1 stored, but a later -1 is not stored; with no entry at all, a
            // negative fix is not stored.
            if (geoLocation.getSpeed() >= 0)  {
                locationMap.put(userId, geoLocation);
            } else {
                GeoLocation recent = locationMap.get(userId);
                if (recent != null && recent.getSpeed() >= 0)
                    locationMap.put(userId, geoLocation);
            }

            if (!isAdded()) return;

            UserLocation user = memberMap.get(userId);
            // Updates for users who aren't in memberMap stop after the caching step.
            if (user == null) return;

            updateMemberLocation(user, geoLocation);

            // For the local user's own fix, the open pin panel is rebound to its current pin, so
            // anything in it that depends on the user's position is recomputed.
            if (userId == currentGroup.getUserId()) {
                if (!pinPanel.isHidden()) {
                    pinPanel.bindPin(pinPanel.getCurrentPin(), pinPanel.getMembers());
                    pinPanel.refreshPin(pinPanel.getCurrentPin());
                    pinPanel.focusPin(pinPanel.getCurrentPin());
                }

                // Only longitude, latitude and speed are copied into the android Location handed
                // to clusterHelper.
                Location updatedTarget = new Location("");
                updatedTarget.setLongitude(geoLocation.getLongitude());
                updatedTarget.setLatitude(geoLocation.getLatitude());
                updatedTarget.setSpeed(geoLocation.getSpeed());

                clusterHelper.updateLocation(updatedTarget);
                // The media list and the cluster panel are refreshed only when visible.
                if (!mediaPanel.isPanelHidden())
                    mediaPanel.refreshList();
                if (!clusterPanel.isHidden())
                    clusterPanel.refresh();
            }
        }

        // Bulk form of the single-member handler. Each marker is added with false, and
        // updateMarkers runs once after the loop, whereas the single-member path passes true and
        // never calls updateMarkers.
        @Override
        public void handleEvent(long groupId, long[] memberIds) {
            Tracker.start();
            if (!isAdded()) return;

            // Times the whole batch; the result is logged at the end with the number of ids.
            Tracker.Event event = Tracker.newEvent();

            if (memberPanel.isShowing())
                memberPanel.updateMembers(currentUser, memberMap.values());
            memberListPanel.updateMembers(memberMap.values());

            boolean remap = false;

            // Any id not in memberMap sets remap, so several unknown ids still trigger at most one
            // user pull, and only when memberMap is not empty.
            for (Long userId: memberIds) {
                UserLocation user = memberMap.get(userId);
                if (user != null) {
                    GeoLocation oldMarker = user.getLocation();
                    if (oldMarker != null)
                        addMemberMarker(user, oldMarker, false);

                } else {
                    remap = true;
                }
            }

            updateMarkers();
            if (remap && memberMap.size() > 0)
                GroupApi.pullGroupUsers(currentUser, pinsCallback);

            updateActionBar();
            event.log(TAG, "onUsersOnlineInit: userSize: " + memberIds.length);
        }

    };

}
