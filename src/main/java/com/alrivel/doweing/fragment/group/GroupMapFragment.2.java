package com.alrivel.doweing.fragment.group;

import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.view.CheckInCardDialog;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.REntity;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.model2.enums.ChatType;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.model2.enums.TargetType;
import com.alrivel.doweing.query.FlagFilter;
import com.alrivel.doweing.model2.realtime.ChannelEventListener;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.bulletin.BulletinPopup;
import com.alrivel.doweing.bulletin2.BulletinPullerBar;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import java.util.HashMap;

/**
 * Map screen of one group, kept in sync with the realtime channel through changeListener; the
 * HashMaps below hold every entity by id and are what the panels are rebuilt from after each
 * event.
 */
public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    // UI Fields
    private ImageView imageViewC;

    private ImageView addPinButton;
    private ImageView addIcon;

    private MemberListPopup locationController;
    private GroupPanel drawerListener;

    // Bulletins
    private BulletinPopup bottomListPanel;
    private BulletinPullerBar bulletinBoardView;

    private PinItemView chatView;
    private PinItemView pinItemView;
    private CheckInListDialog chatPanelView;

    REntity groupInfo; //My Self

    Group currentGroup; //current Group

    private PinTracker pinAdapter;

    // Group Members related
    private UserLocation currentMember;
    private PointModel memberItemB;

    // [Panel] Group pins panel
    GroupPinSlidingUpPanel pinPanel;

    private Post pendingPost;

    // [Panel] Group media slide panel
    GroupMediaSlidingUpPanel mediaPanel;    // slide up panel of Media

    // [Panel] Group cluster slide panel
    GroupClusterSlidingUpPanel clusterPanel; // slide up panel of Cluster

    // [Panel] Group chat panel
    GroupBottomChatPanel chatPanel;

    // [Panel] Group post panel
    GroupPostSlidingUpPanel postPanel; // Post slide up panel

    private RelativeLayout bottomLayout;

    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();

    private CheckInManager cacheManager = CheckInManager.getInstance();

    // [HELPER]   Location
    private GpsManager locationManager = GpsManager.getInstance();

    // [HELPER]   ImageLoader Cache
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();

    private GuideManager cacheManager2 = GuideManager.getInstance();

    private SpeedCamManager viewManager = SpeedCamManager.getInstance();

    AudioPlayer dbManager = AudioPlayer.getInstance();

    // [Internal Field]   Map Field
        // The members
    HashMap<Long, UserLocation> memberMap = new HashMap<>();
        // The Pins
    HashMap<Long, PointModel> pinsById = new HashMap<>();
        // The Chat Datum
    HashMap<Long, Message2> chatMap = new HashMap<>();
        // The Bulletins
    private HashMap<Long, Message2> bulletinsById = new HashMap<>();
        // The Drawing vectors
    HashMap<Long, DrawingItem> drawingMap = new HashMap<>();
        // The Routes
    HashMap<Long, PullRouteModel> routeMap = new HashMap<>();
        // The Posts
    HashMap<Long, Post> postsById = new HashMap<>();
        // Last known member locations
    private HashMap<Long, GeoLocation> photoMap = new HashMap<>();

    int cameraLockFlags = 1;

    private ChannelEventListener changeListener = new ChannelEventListener() {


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

            GroupApi.pull(currentGroup, pinLoadListener);
            FlagFilter.Builder builder = new FlagFilter.Builder();

            // The media pull leaves out deleted items, while the member pull below includes them,
            // so removed members can still be resolved.
            builder.setIncludeDeleted(false);
            FlagFilter filter = builder.build();
            GroupApi.pull(currentGroup, filter, mediaLoadListener);
            FlagFilter.Builder builder2 = new FlagFilter.Builder();
            builder2.setIncludeDeleted(true);
            FlagFilter filter2 = builder2.build();
            GroupApi.pull(currentGroup, filter2, memberLoadListener);
            // These four pulls pass no filter.
            GroupApi.pull(currentGroup, null, channelPinsListener);
            GroupApi.pull(currentGroup, null, channelMembersListener);
            GroupApi.pull(currentGroup, null, channelMediaListener);
            GroupApi.pull(currentGroup, null, channelChatsListener);

        }

        @Override
        public void onUserOnline(long channelId, long userId) {
            // Tracker.start() runs before the isAdded() check in every handler, so events that
            // arrive while detached are also counted.
            Tracker.start();
            // Events can arrive after the fragment is detached; every handler returns here before
            // touching views.
            if (!isAdded())
                return;

            // Refresh the member popup only while it is open; the drawer is always refreshed.
            if (locationController.isShowing()) {
                locationController.updateMembers(currentGroup, memberMap.values());
            }
            drawerListener.updateMembers(memberMap.values());

            UserLocation model = memberMap.get(userId);
            if (model != null) {
                GeoLocation place = model.getLocation();
                if (place != null) {
                    addMemberMarker(model, place, true);
                }
            } else {
                if (memberMap.size() > 0) GroupApi.pull(currentGroup, pinLoadListener);
            }
            applyViewState();
        }

        @Override
        public void onUsersOnlineInit(long channelId, long[] users) {

            Tracker.start();
            if (!isAdded())
                return;

            Tracker.Event event = Tracker.newEvent();

            if (locationController.isShowing()) {
                locationController.updateMembers(currentGroup, memberMap.values());
            }

            drawerListener.updateMembers(memberMap.values());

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
                GroupApi.pull(currentGroup, pinLoadListener);
            }

            applyViewState();
            // Logs the elapsed time of this batch together with the number of online users.
            event.log(TAG, "onUsersOnlineInit: userSize: " + users.length);
        }

        @Override
        public void onPinAdded(long channelId, PointModel point) {
            Tracker.start();
            if (!isAdded())
                return;

            Tracker.start();
            // Every add, change and remove handler rebuilds the media panel and the chat panel
            // from the maps and then sets the new-message indicator, so these maps must be updated
            // first.
            putPin(point, true, true, true);

            mediaPanel.updateData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void onPinRemoved(long channelId, PointModel point) {
            Tracker.start();
            if (!isAdded())
                return;

            removePin(point,true);

            mediaPanel.updateData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);

        }

        @Override
        public void onChatRemoved(long channelId, Message2 comment) {
            Tracker.start();
            if (!isAdded())
                return;

            // Only announcements are handled on removal; removing an ordinary chat leaves chatMap
            // and the chat panel unchanged.
            if (comment.isAnnouncement()) {
                bulletinsById.remove(comment.getId());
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
        public void onPostRemoved(long channelId, Post post) {
            Tracker.start();
            if (!isAdded())
                return;

            removePost(post);

            mediaPanel.updateData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void onDrawingRemoved(long channelId, DrawingItem drawingItem) {
            Tracker.start();
            if (!isAdded())
                return;

            removeDrawing(drawingItem);

            mediaPanel.updateData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void onRouteRemoved(long channelId, PullRouteModel route) {
            Tracker.start();
            if (!isAdded())
                return;

            removeRoute(route);

            mediaPanel.updateData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void onPostAdded(long channelId, Post post) {
            Tracker.start();
            if (!isAdded())
                return;

            addPost(post);
            mediaPanel.updateData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void onRouteAdded(long channelId, PullRouteModel route) {
            Tracker.start();
            if (!isAdded())
                return;

            addRoute(route, false, true);

            mediaPanel.updateData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void onDrawingAdded(long channelId, DrawingItem drawingItem) {
            Tracker.start();
            if (!isAdded())
                return;

            cacheDrawing(drawingItem,false, true);

            mediaPanel.updateData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void onPostChanged(long channelId, Post post) {
            Tracker.start();
            if (!isAdded())
                return;

            updatePost(post);
            mediaPanel.updateData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);

            if (!postPanel.isHidden()) {
                postPanel.updateHeader(post, memberMap.values());
                postPanel.setPostContent(post, memberMap.values());
            }
        }

        @Override
        public void onRouteChanged(long channelId, PullRouteModel route) {
            Tracker.start();
            if (!isAdded())
                return;

            // re-add the route, keeping its selection state
            boolean selected = route.isSelected();
            removeRoute(route);
            addRoute(route, selected, true);

            mediaPanel.updateData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void onDrawingChanged(long channelId, DrawingItem drawingItem) {
            Tracker.start();
            if (!isAdded())
                return;

            // re-add the drawing, keeping its selection state
            boolean selected = drawingItem.isSelected();
            removeDrawing(drawingItem);
            cacheDrawing(drawingItem, selected, true);

            mediaPanel.updateData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);
        }

        @Override
        public void onChatAdded(long channelId, Message2 channelChat) {
            Tracker.start();
            if (!isAdded())
                return;

            if (channelChat.isAnnouncement()) {
                // the board pops up only while none of the 0x1e lock flags is set
                boolean first = (cameraLockFlags & 0x1e) == 0;
                // Insert before updateTitleFromLatestPost() so the new announcement is among the
                // candidates for the title.
                bulletinsById.put(channelChat.getId(), channelChat);

                updateTitleFromLatestPost();
                if (first) {
                    bulletinBoardView.setMinimize(false);
                    bulletinBoardView.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);
                }
            } else if (channelChat.getUserId().longValue() != groupInfo.getUserId()) {
                ChatType type = channelChat.getType();
                // The flag is true only for text and sent media types; every other chat type is
                // still stored but with false.
                putChat(channelChat, type == ChatType.TEXT
                        || type == ChatType.PICTURE_SEND
                        || type == ChatType.AUDIO_SEND
                        || type == ChatType.VIDEO_SEND);

                chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                chatPanel.setNewMsgIndicator(true);
            }
        }

        @Override
        public void onPinChanged(long channelId, PointModel point) {
            Tracker.start();
            if (!isAdded())
                return;

            Tracker.start();
            // The pin is put with its own current selection so the update does not select or
            // deselect it.
            putPin(point, point.isSelected(), true, true);
            refreshPinViews(point);
            pinAdapter.updatePin(point);

            mediaPanel.updateData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
            chatPanel.setNewMsgIndicator(true);

            // The open pin panel is refreshed in place instead of being reopened.
            if (!pinPanel.isHidden()) {
                pinPanel.updatePinInfo(point, memberMap.values());
                pinPanel.updatePinMembers(point, memberMap.values());
            }
        }

        @Override
        public void onCommentAdded(long channelId, CommentItem comment) {
            Tracker.start();
            if (!isAdded())
                return;

            // Comments on points and on posts update their target's views; a comment whose target
            // is not in the maps changes nothing.
            if (comment.getSubType() == TargetType.POINT) {

                PointModel point = pinsById.get(comment.getTargetId());

                // The return below ends handling once a point has been found; when the point is
                // unknown, control falls through to the post check.
                if (point != null) {
                    point.refresh();
                    Tracker.start();
                    mediaPanel.updateData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
                    chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                    chatPanel.setNewMsgIndicator(true);

                    if (!pinPanel.isHidden()) {
                        pinPanel.updatePinInfo(point, memberMap.values());
                        pinPanel.showPinStatus(point);
                        pinPanel.updatePinMembers(point, memberMap.values());
                    }

                    // Check-in pins also refresh the cards dialog while the post panel is showing;
                    // the cast assumes chatView is a CheckInCardDialog at that time.
                    if (point.getType() == PoiType.CHECK_IN) {
                        if (isPostPanelShowing()) {
                            ((CheckInCardDialog) chatView).refreshCards();
                        }
                    }

                    // The check-in list dialog is refreshed only when it is open on this exact
                    // pin.
                    if(chatPanelView != null && chatPanelView.isShowing()
                            && chatPanelView.getGroupPin() != null && chatPanelView.getGroupPin().getId() == point.getId()) {
                        chatPanelView.refreshData();
                    }
                    return;
                }
            }

            if (comment.getSubType() == TargetType.POST) {

                Post post = postsById.get(comment.getTargetId());

                if (post != null) {
                    post.refresh();

                    mediaPanel.updateData(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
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
        public void onUserLocationChanged(long channelId, long userId, GeoLocation place) {
            // Record the reported fix before the isAdded() check, so last known locations keep
            // updating while the fragment is detached.
            Tracker.start();
            // A non-negative speed always replaces the cached entry; a negative speed replaces it
            // only when the cached entry has a non-negative speed, and is dropped when there is no
            // entry or the entry also has a negative speed.
            if (place.getSpeed() >= 0) {
                photoMap.put(userId, place);
            } else {
                GeoLocation cache = photoMap.get(userId);
                if (cache != null && cache.getSpeed() >= 0) {
                    photoMap.put(userId, place);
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
            if(userId == groupInfo.getUserId()) {
                if (!pinPanel.isHidden()) {
                    pinPanel.setData(pinPanel.getCurrentPin(), pinPanel.getMembers());
                    pinPanel.refreshPin(pinPanel.getCurrentPin());
                    pinPanel.showPinStatus(pinPanel.getCurrentPin());
                }

                // Location is built only to carry coordinates and speed to pinAdapter; the empty
                // provider name is not read here.
                Location loc = new Location("");
                loc.setLongitude(place.getLongitude());
                loc.setLatitude(place.getLatitude());
                loc.setSpeed(place.getSpeed());

                pinAdapter.updateLocation(loc);


                if (!mediaPanel.isPanelHidden()) {
                    mediaPanel.refreshList();
                }
                if (!clusterPanel.isHidden()) {
                    clusterPanel.refresh();
                }
            }
        }

        @Override
        public void onChatChanged(long channelId, Message2 channelChat) {
            Tracker.start();
            if (!isAdded())
                return;

            if (channelChat.isAnnouncement()) {
                // Remove then put leaves one entry for the id holding the changed message.
                bulletinsById.remove(Long.valueOf(channelChat.getId()));
                bulletinsById.put(channelChat.getId(), channelChat);
                updateTitleFromLatestPost();
            }
        }

        @Override
        public void onUserOffline(long channelId, long userId) {
            Tracker.start();
            if (!isAdded())
                return;

            // The last known location is dropped even if the user is not in memberMap.
            photoMap.remove(userId);

            if (locationController.isShowing()) {
                locationController.updateMembers(currentGroup, memberMap.values());
            }
            drawerListener.updateMembers(memberMap.values());

            UserLocation user = memberMap.get(userId);
            // Users missing from memberMap have no marker to remove.
            if (user != null) {
                removeMemberMarker(user, true);
            }

            applyViewState();
        }
    };

}
