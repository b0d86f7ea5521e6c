package com.alrivel.doweing.fragment.group;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamDialog;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.AudioItem;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.model2.VideoItem;
import com.alrivel.doweing.data.callback.ModelItemConsumer;
import com.alrivel.doweing.enums.EventType;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.choose.CreatePostFragment;
import com.alrivel.doweing.detector.CreatePinFragment;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.preview.PreviewFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.ResponsiveScaler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();

    private ImageView compassButton;
    MapProvider map;
    private ImageView locateButton;
    private ImageView backButton;
    private ImageView addPinButton;
    private ImageView bottomIcon;
    private GroupMapLayer clusterClickHandler;
    private DrawingToolBarPopup drawingToolBarPopup;
    private View attachedView;
    private View rootView;
    private View bottomBar;
    DrawerView drawerView;
    private boolean isHost;
    private boolean isAdmin;
    private PinItemView pinPopupView;
    UserItem groupInfo;
    GroupLocation currentGroup;
    private ResponsiveScaler dialogHost;
    private RelativeLayout bottomContainer;
    private FNMapView mapView;
    private UserLocation currentMember;
    private FNMapView mapView2;
    GroupMediaSlidingUpPanel mediaPanel;
    private Post currentPost;
    GroupBottomChatPanel chatPanel;
    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;

    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager cacheManager = CheckInManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GuideManager cacheManager2 = GuideManager.getInstance();
    private SpeedCamManager viewManager = SpeedCamManager.getInstance();

    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinsById = new HashMap<>();
    HashMap<Long, Message2> chatMap = new HashMap<>();
    HashMap<Long, DrawingItem> drawingMap = new HashMap<>();
    HashMap<Long, PullRouteModel> routeMap = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();

    private ArrayList<PullRouteModel> routeList = new ArrayList<>();
    private ArrayList<DrawingItem> drawingList = new ArrayList<>();

    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();

    private ArrayList<PinSector> pinItems = new ArrayList<>();

    private boolean isAnimating = false;
    private Long groupIdA = null;
    private Long groupIdB = null;
    private Long groupIdC = null;
    private Long groupIdD = null;

    private class PendingGroupEntry {
        String filePath;
        final boolean needsUpload;
        final CachedFile groupData;
        PendingGroupEntry(boolean needsUpload, CachedFile groupData) {
            this.needsUpload = needsUpload;
            this.groupData = groupData;
        }
    }

    /**
     * Sends pending media one by one: each success callback starts the send for index + 1, so only
     * one upload runs at a time. `sent` and `total` drive the progress bar, and `index` must be a
     * valid position whenever the list is non-empty.
     */
    private void sendPendingItems(final ArrayList<PendingGroupEntry> entries, final int index,
                                  final int sent, final int total) {
        Tracker.start();

        // An empty list has nothing to send, so the progress indicator is closed at once rather
        // than left open.
        if (entries.size() == 0) {
            dismissUploadProgress();
            return;
        }

        PendingGroupEntry pending = entries.get(index);

        final CachedFile groupData = pending.groupData;
        final ModelItemConsumer<GroupLocation> callback;
        EventType eventType = null;
        // Only videos, pictures and audio are sent. Any other CachedFile type, or an entry with
        // needsUpload false, returns without calling the API.
        if (groupData instanceof VideoItem) {
            if (!pending.needsUpload)
                return;

            eventType = EventType.VIDEO_SEND;
            callback = new ModelItemConsumer<GroupLocation>() {
                @Override
                public void onDataReady(ApiError error, GroupLocation value, Message2 msg) {
                    Tracker.start();

                    // The callback can arrive after the fragment has left its activity. Calling
                    // requireContext() or touching views then would throw, so the result is
                    // dropped.
                    if (!isAdded())
                        return;

                    if (error == null) {
                        // Only the last entry closes the progress indicator. Earlier entries move
                        // the bar forward and chain to the next one.
                        if (index < entries.size() - 1) {
                            // sending fills the last 10% of the progress
                            updateUploadProgress((int) ((sent + 1.0f) / total * 10.0f + 90.0f));
                            sendPendingItems(entries, index + 1, sent + 1, total);
                        } else
                            dismissUploadProgress();
                    } else {
                        // An error stops the chain, so the remaining entries are not sent.
                        dismissUploadProgress();
                        AlertDialogs.showError(requireContext(), getString(R.string.msg_edit_group_pin_failed), error);
                    }
                    return;
                }
            };
        } else if (groupData instanceof Picture) {
            if (!pending.needsUpload)
                return;
            eventType = EventType.PICTURE_SEND;
            callback = new ModelItemConsumer<GroupLocation>() {
                @Override
                public void onDataReady(ApiError error, GroupLocation value, Message2 msg) {
                    Tracker.start();

                    if (!isAdded())
                        return;

                    if (error == null) {

                        if (index < entries.size() - 1) {
                            updateUploadProgress((int) ((sent + 1.0f) / total * 10.0f + 90.0f));
                            sendPendingItems(entries, index + 1, sent + 1, total);
                        } else
                            dismissUploadProgress();

                        // The returned message is merged into the chat data before the panel is
                        // refreshed, so the new picture shows in the chat list.
                        handleChatDownload(msg, true);
                        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                        chatPanel.setNewMsgIndicator(true);
                    } else {
                        dismissUploadProgress();
                        AlertDialogs.showError(requireContext(), getString(R.string.msg_create_group_pin_failed), error);
                    }
                    return;
                }
            };

        } else if (groupData instanceof AudioItem) {
            if (!pending.needsUpload)
                return;
            eventType = EventType.AUDIO_SEND;
            callback = new ModelItemConsumer<GroupLocation>() {
                @Override
                public void onDataReady(ApiError error, GroupLocation value, Message2 msg) {
                    Tracker.start();

                    if (!isAdded())
                        return;

                    if (error == null) {

                        if (index < entries.size() - 1) {
                            updateUploadProgress((int) ((sent + 1.0f) / total * 10.0f + 90.0f));
                            sendPendingItems(entries, index + 1, sent + 1, total);
                        } else
                            dismissUploadProgress();

                        handleChatDownload(msg, true);
                        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                        chatPanel.setNewMsgIndicator(true);
                    } else {
                        dismissUploadProgress();
                        AlertDialogs.showError(requireContext(), getString(R.string.msg_create_group_pin_failed), error);
                    }
                    return;
                }
            };
        } else
            return;

        // The file goes out by path, so filePath must be set on the entry before this call; the
        // constructor leaves it null.
        GroupApi.newGroupMessage(currentGroup, false, eventType, null, pending.filePath, callback);
    }

    /**
     * Opens the preview on every picture message, newest first, starting at `target`.
     */
    private void showPhotoAlbum(final Collection<Message2> chats, final Message2 target) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        ArrayList<Message2> list = new ArrayList<>(chats);

        int position = -1;

        GroupListItem[] photoArray;

        ArrayList<GroupListItem> array = new ArrayList<>();

        // Sorts by time in descending order, so index 0 in the preview is the most recent picture.
        Collections.sort(list, new Comparator<Message2>() {
            @Override
            public int compare(Message2 o1, Message2 o2) {
                return Long.compare(o2.getTime(), o1.getTime());
            }
        });
        // `pos` counts only picture messages, so it matches the index in photoArray rather than in
        // the full chat list.
        int pos = 0;
        for (Message2 msg : list) {
            if (msg.getEventType() == EventType.PICTURE_SEND) {
                String subtitle = memberMap.get(msg.getUserId()).getName();
                String description = TimeFormatter.format(msg.getTime(), "yyyy-MM-dd HH:mm");


                array.add(new GroupListItem(pos, subtitle, description, null, null, msg.getMediaUrl(), false));
                // If `target` is not among the pictures, position stays -1 when the preview opens.
                if (msg.equals(target))
                    position = pos;
                pos++;
            }
        }

        photoArray = array.toArray(new GroupListItem[0]);
        PreviewFragment.open(position, null, false, photoArray);

        event.log(TAG, "openChatPhotosAlbum");
    }

    /**
     * The fields are set directly on the new instance before it is shown, so they are not saved in
     * fragment arguments.
     */
    public static void launch(boolean animate, UserItem user, GroupLocation group, boolean isHostGroup, boolean isAdmin, Long idA, Long idB, Long idC, Long idD) {
        GroupMapFragment fragment = new GroupMapFragment();
        fragment.groupInfo = user;
        fragment.currentGroup = group;
        fragment.isHost = isHostGroup;
        fragment.isAdmin = isAdmin;
        fragment.groupIdA = idA;
        fragment.groupIdB = idB;
        fragment.groupIdC = idC;
        fragment.groupIdD = idD;
        FragmentNavigator.getInstance().show(fragment, animate);
    }

    /**
     * Uses the map's projection to test whether a position lies outside the visible map area. With
     * no map it reports off-screen.
     */
    private boolean isOffScreen(LatLng2 position) {
        int[] coord = new int[]{0, 0};
        mapView.getLocationOnScreen(coord);
        if (map != null) {
            Point point = map.getProjection().toScreenLocation(position);
            // A null projection result also counts as off-screen. The vertical bounds are shifted
            // by the map view's top offset on the screen.
            return point == null || point.x < 0 || point.x > mapView.getWidth() ||
                    coord[1] + point.y < 0 || point.y - coord[1] > mapView.getHeight();
        } else
            return true;
    }

    /**
     * Drops the tracked sector for a pin. If several sectors share the id, the last one found is
     * the one removed.
     */
    private void removeTrackedPin(final long pinId) {
        PinSector item = null;
        for (PinSector sector : pinItems)
            if (sector.pinId == pinId)
                item = sector;
        if (item != null) {
            pinItems.remove(item);
            // The add-pin button is hidden only once no unseen pins remain.
            if (addPinButton.getVisibility() == View.VISIBLE) {
                if (!hasUnseenPins())
                    hideWithAnimation(addPinButton);
            }
        }
    }

    private void animateIn(final View view) {
        // While an animation is running, further calls are ignored, so a second tap cannot restart
        // the scale-up halfway through.
        if (isAnimating)
            return;

        Animation animation = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_up_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view becomes visible when the animation starts, not before, so it doesn't
                // flash at full size first.
                isAnimating = true;
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Shows the pin-type chooser anchored at `position`. A non-null attachedView means a chooser
     * is already on screen, so a second one is never stacked.
     */
    private void showPinSelectionDialog(final LatLng2 position) {
        if (attachedView != null)
            return;

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        attachedView = inflater.inflate(R.layout.dialog_select_pin_grid, null);
        attachedView.setAlpha(0.9f);
        dialogHost.scaleTree(attachedView);
        LinearLayout groupPointLl = attachedView.findViewById(R.id.ll_normal_point);
        LinearLayout checkinPointLl = attachedView.findViewById(R.id.ll_check_in_point);
        LinearLayout guidePointLl = attachedView.findViewById(R.id.ll_audio_guide);
        LinearLayout speedcamLl = attachedView.findViewById(R.id.ll_speed_cam);
        LinearLayout drawingLl = attachedView.findViewById(R.id.ll_drawing);
        LinearLayout routeLl = attachedView.findViewById(R.id.ll_route);
        LinearLayout postLl = attachedView.findViewById(R.id.ll_post);
        LinearLayout trackingLl = attachedView.findViewById(R.id.ll_tracking);

        // The post option is always hidden here, so its click listener below never fires from this
        // dialog.
        postLl.setVisibility(View.GONE);

        // The chooser takes a quarter of the screen height and sits at the bottom of
        // bottomContainer.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                requireContext().getResources().getDisplayMetrics().heightPixels / 4);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        bottomContainer.addView(attachedView, params);

        // Copies the current camera but retargets it on the tapped position, so a new pin opens
        // centred there. With no map, the pin screens get a null camera state.
        CameraState cameraState = null;
        if (map != null) {
            CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder(map.getCameraPosition());
            builder.target(position);
            cameraState = builder.build();
        }

        final CameraState finalCameraState = cameraState;
        groupPointLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                clearSelection();
                CreatePinFragment.open(currentGroup, finalCameraState, PoiType.NORMAL);
            }
        });
        checkinPointLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                clearSelection();
                CreatePinFragment.open(currentGroup, finalCameraState, PoiType.CHECK_IN);
            }
        });
        guidePointLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                // Here the pin screen is opened before clearSelection(); the other options clear
                // first.
                CreatePinFragment.open(currentGroup, finalCameraState, PoiType.AUDIO_GUIDE);
                clearSelection();
            }
        });
        speedcamLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                clearSelection();
                CreatePinFragment.open(currentGroup, finalCameraState, PoiType.SPEED_CAM);
            }
        });
        drawingLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                clearSelection();
                startDrawingMode();
            }
        });
        routeLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                clearSelection();
                startRouteEdit();
            }
        });
        postLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                clearSelection();
                CreatePostFragment.openCreate(groupInfo, currentGroup);
            }
        });
        trackingLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                clearSelection();
                startTracking();
            }
        });
    }

    /**
     * Opens the speed-camera dialog for a sector. The sector's pin must exist and be of type
     * SPEED_CAM; anything else is a caller error and throws.
     */
    private void showSpeedCamDialog(final PinSector item, final float rotation) {
        Tracker.start();

        PointModel pin = item.pin;
        if (pin == null)
            throw new IllegalArgumentException("pin == null");

        if (pin.getType() != PoiType.SPEED_CAM)
            throw new IllegalArgumentException("pin is not speed cam");

        // Only one speed-camera dialog is shown at a time.
        if (isSpeedCamShowing())
            return;

        SpeedCamDialog dialog = new SpeedCamDialog(requireContext(), viewManager.getSoundPool(), viewManager.getSoundIds());
        dialog.setListener(new SpeedCamDialog.PointListener() {
            @Override
            public void onPointChanged(PointModel value) {
                onSpeedCamPinChanged(value);
            }
        });
        dialog.show();
        // Kept in pinPopupView so later code can reach the dialog that is open.
        pinPopupView = dialog;
        showSpeedCamInfo(item, rotation);
        item.setVisible(true);
    }

    private void addPost(final Post post) {
        Tracker.start();

        if (post == null)
            throw new IllegalArgumentException("post == null");

        postsById.put(post.getPostId(), post);
    }

    private void refreshRoute(final PullRouteModel route) {
        Tracker.start();

        if (route == null)
            throw new IllegalArgumentException("route == null");

        // Routes are bound only to a member marker that already exists. A route for a user with no
        // marker is not drawn here.
        if (map != null && clusterClickHandler != null) {
            GroupMapItem item = memberMarkers.get(route.getUserId());
            if (item != null)
                clusterClickHandler.bindRoute(item, route);
        }
    }

    private void refreshDrawing(final DrawingItem drawing) {
        Tracker.start();

        if (drawing == null)
            throw new IllegalArgumentException("drawing == null");

        // As with routes, a drawing is attached only when the user's marker exists and the map
        // layer is ready.
        if (map != null && clusterClickHandler != null) {
            GroupMapItem item = memberMarkers.get(drawing.getUserId());
            if (item != null)
                clusterClickHandler.bindDrawing(item, drawing);

        }
    }

    private void removeGroupPins(final GroupLocation group) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        if (group == null)
            throw new IllegalArgumentException("group == null");

        final long id = group.getId();
        // Loops over a copy of the pins, so pinsById can change inside removePin without
        // disturbing the loop.
        final Collection<PointModel> group_pins = new ArrayList<>(pinsById.values());
        for (final PointModel pin : group_pins)
            if (pin.getGroupId().equals(id))
                removePin(pin, false);
        updateClusterItems();
        mediaPanel.refresh(groupInfo, pinsById.values(),
                drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());

        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
        event.log(TAG, "removeChannelPinsView: pinSize(): " + group_pins.size());
    }

    /**
     * Brings local pins in line with the server list for `group`: new pins are added and missing
     * ones removed.
     */
    private void refreshPins(final GroupLocation group, final ArrayList<PointModel> pins) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        if (pins == null)
            throw new IllegalArgumentException("pins == null");

        // pins left in this copy after the loop are no longer on the server
        final HashMap<Long, PointModel> deleted_pins = new HashMap<>(pinsById);
        final boolean hasFilter = hasMapInfoFilter();
        for (final PointModel pin : pins)
            if (deleted_pins.remove(Long.valueOf(pin.getId())) == null)
                putPin(pin, hasFilter, false, false);
        for (final PointModel pin : deleted_pins.values())
            if (pin.getGroupId().longValue() == group.getId())
                removePin(pin, false);

        updateClusterItems();
        // Unlike removeGroupPins, the media panel here gets drawingList and routeList rather than
        // the map values.
        mediaPanel.refresh(groupInfo, pinsById.values(),
                drawingList, routeList, postsById.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
        event.log(TAG, "refreshPinsView: pinSize(): " + pins.size());
    }

    private void removeMember(final UserLocation member, boolean updateView) {
        Tracker.start();

        if (member == null)
            throw new IllegalArgumentException("member == null");

        // The member is removed from memberMap before the marker, and `updateView` decides whether
        // the map redraws right away.
        memberMap.remove(Long.valueOf(member.getId()));
        removeMemberMarker(member, updateView);
    }

    private void refreshChat(final Message2 chat) {
        Tracker.start();

        if (chat == null)
            throw new IllegalArgumentException("chat == null");

        // Chat can arrive before the map layer exists; it is then kept only in the data maps and
        // is not bound to a marker.
        if (clusterClickHandler == null)
            return;

        GroupMapItem item = memberMarkers.get(chat.getUserId());
        if (item != null)
            clusterClickHandler.bindChat(item, chat);
    }
}
