/*
 * Keeps the group map's data in id-keyed maps (members, pins, chats, drawings, routes, posts) next
 * to the markers, polylines and overlays drawn from them, and pushes that shared data into the
 * sliding-up panels and the chat panel. Route refreshes compare an incoming list with mediaById:
 * new routes are added, vanished ones are removed, and then both panels are redrawn from the
 * shared maps. The integer editMode holds bit flags for the screen mode, and finish2 unwinds open
 * panels and modes, returning after the first handler that consumes the back press before it falls
 * through to the base class. Photo, video and post-save activity results feed audioItems or the
 * post panel through asynchronous callbacks.
 */
package com.alrivel.doweing.group.map;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.DrawingToolBarPopup;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupFilterPopup;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.PinDetailView;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.detector.form.row.VoiceRow;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PostService;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.model2.VideoItem;
import com.alrivel.doweing.data.callback.AttachmentNotifier;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.popup.BasePopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

 static final String TAG = GroupMapFragment.class.getSimpleName();

 /**
  * Request codes are matched in onActivityResult2, so each value must stay distinct.
  */
 private static final int REQUEST_SEND_VIDEO = 1;
 private static final int REQUEST_SEND_PHOTO = 2;
 private static final int REQUEST_POST_SAVE = 99;

 /**
  * Cleared to null by destroyMapFunction together with markerManager.
  */
 private GroupMapLayer chatMarkerAdapter;

 // managers/model
 private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
 UserItem currentGroup;
 private CheckInManager accountManager = CheckInManager.getInstance();
 private GpsManager gpsManager = GpsManager.getInstance();
 ImageLoaderManager appUtils = ImageLoaderManager.getInstance();
 private SpeedCamManager cardManager = SpeedCamManager.getInstance();

 // map element
 MapProvider map;
 private GroupMapLayer markerManager;
 private GroupFilterPopup filterPanel;
 // map data
 HashMap<Long, UserLocation> memberMap = new HashMap<>();
 HashMap<Long, PointModel> pinMap = new HashMap<>();
 HashMap<Long, Message2> chatsById = new HashMap<>();
 private HashMap<Long, Message2> bulletinMap = new HashMap<>();
 HashMap<Long, DrawingItem> drawingsById = new HashMap<>();
 HashMap<Long, PullRouteModel> mediaById = new HashMap<>();
 HashMap<Long, Post> postsById = new HashMap<>();
 private ArrayList<PullRouteModel> routeList = new ArrayList<>();
 private ArrayList<DrawingItem> drawingList = new ArrayList<>();

 private ArrayList<CachedFile> audioItems = new ArrayList<>();

 /**
  * These marker caches are cleared in destroyMapFunction without calling remove on the map objects
  * they hold.
  */
 private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
 private HashMap<Long, GroupMapItem> mediaMarkersById = new HashMap<>();
 HashMap<Long, GroupMapItem> clusterMarkers = new HashMap<>();
 /**
  * One route id can map to several polylines; finish2 reads them back with getValues to make them
  * visible again.
  */
 private MultiValueMap<Long, MapPolyline> polylineMap = new MultiValueMap<>();
 private HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>();

 VoiceRow mapAdapter;
 private ResponsiveScaler colorDialogHelper;
 private Vibrator vibrator;

 // UI
 private TextView titleText;
 private ImageView mapTypeButton, zoomButton, chatIconView;
 private GroupPanel memberListPanel;
 private CreateRouteView createRouteView;
 private DrawingToolBarPopup routeController;
 GroupPinSlidingUpPanel pinPanel;
 GroupMediaSlidingUpPanel mediaPanel;
 GroupClusterSlidingUpPanel clusterPanel;
 GroupBottomChatPanel chatPanel;
 GroupPostSlidingUpPanel postPanel;
 private CheckInListDialog chatPanelView;
 private GroupLocationSearchView locationSearchView;
 private PieProgressDialog loadingDialog;
 private PinItemView checkInDialog, audioGuideView, pinInfoView;

 private RelativeLayout rootLayout;
 private ImageView overlayIcon;
 private RelativeLayout bulletinBar;

 // util
 private PinTracker clusterHelper;
 private PullRouteModel selectedRoute;
 boolean bulletinPending, bulletinVisible;
 private MapOverlay mapOverlay2;
 private UserLocation selectedMember;
 private View selectedMemberView;

 // state
 private Bundle savedState;
 private CachedFile currentItem;

 // bit flags of the current screen mode
 int editMode = 1;

 /**
  * Diffs the incoming routes against mediaById and then redraws the panels; a null list throws
  * IllegalArgumentException. Example: mediaById holds ids 1 and 2 and routes holds 2 and 3, so 3
  * is added, 2 is left alone and 1 is removed.
  */
 private void refreshRoutesView(ArrayList<PullRouteModel> routes) {
  Tracker.start();
  Tracker.Event event = Tracker.newEvent();

  if (routes == null) throw new IllegalArgumentException("routes == null");

  // Works on a copy so that ids still present can be struck off without touching mediaById, and
  // whatever stays in the copy afterwards has disappeared from the server list.
  HashMap<Long, PullRouteModel> lostMedia = new HashMap<>(mediaById);
  for (PullRouteModel route : routes) {
   Long id = route.getId();

   PullRouteModel route2 = lostMedia.remove(id);
   if (route2 == null) {
    // Only ids missing from the copy reach addRoute; an existing route is not re-added even if its
    // fields changed.
    addRoute(route, route.isDisplay(), false);
   }
  }

  // The copy is separate from mediaById, so iterating it stays valid even if removeRoute changes
  // the live map.
  Collection<PullRouteModel> dumpedRoutes = lostMedia.values();
  for (PullRouteModel route : dumpedRoutes) {
   removeRoute(route);
  }
  // Runs after the add and remove passes so both panels see the updated route set.
  mediaPanel.refreshItems(currentGroup, pinMap.values(), drawingList, mediaById.values(), postsById.values(),
          memberMap.values());
  chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);

  event.log(TAG, "refreshRoutesView: routeSize(): " + routes.size());
 }

 /**
  * Swaps only the drawings shown in the media panel for the search result and reuses the current
  * pins, routes, posts and members; nothing on the map changes.
  */
 private void refreshSearchDrawingsView(ArrayList<DrawingItem> drawings) {
  Tracker.start();
  Tracker.Event event = Tracker.newEvent();

  if (drawings == null) throw new IllegalArgumentException("drawings == null");

  mediaPanel.refreshItems(currentGroup, pinMap.values(), drawings, routeList, postsById.values(),
          memberMap.values());

  event.log(TAG, "refreshSearchRoutesView: routeSize(): " + drawings.size());
 }

 /**
  * Shows search-result routes in the media panel beside the current pins, drawings, posts and
  * members, leaving map objects untouched.
  */
 private void refreshSearchRoutesView(ArrayList<PullRouteModel> routes) {
  Tracker.start();
  Tracker.Event event = Tracker.newEvent();

  if (routes == null) throw new IllegalArgumentException("routes == null");

  mediaPanel.refreshItems(currentGroup, pinMap.values(), drawingList, routes, postsById.values(),
          memberMap.values());

  event.log(TAG, "refreshSearchRoutesView: routeSize(): " + routes.size());
 }

 /**
  * Nulling the field after remove makes a second call a no-op.
  */
 private void releaseRouteOverlay() {
  if (mapOverlay2 != null) {
   mapOverlay2.remove();
   mapOverlay2 = null;
  }
 }

 /**
  * The reference is dropped whether or not the popup was showing, so the next use has to build a
  * new one.
  */
 private void dismissPinInfoView() {
  Tracker.start();
  BasePopup popup = pinInfoView;
  if (popup != null) {
   if (popup.isShowing()) {
    ((PinDetailView) pinInfoView).dismiss();
   }
   pinInfoView = null;
  }
 }

 /**
  * After this, map is null, so map-dependent methods such as toggleMapType must not run until the
  * map is set again.
  */
 private void destroyMapFunction() {
  Tracker.start();
  Tracker.Event event = Tracker.newEvent();
  map = null;
  chatMarkerAdapter = null;
  mediaMarkersById.clear();
  markerManager = null;
  memberMarkers.clear();
  clusterMarkers.clear();
  drawingOverlays.clear();
  polylineMap.clear();
  event.log(TAG, "destroyMapFunction");
 }

 /**
  * The confirm button dismisses the dialog and then fires a dial intent, which opens the dialer
  * with the number filled in rather than placing the call.
  */
 private void showCallOwnerDialog() {
  new FNAlertDialog(requireContext())
          .setTitleText(getString(R.string.alert_channel_call_owner_title))
          .setContentText(getString(R.string.alert_channel_call_owner_title))
          .setCancelText(getString(R.string.confirm_cancel))
          .setConfirmText(getString(R.string.confirm_yes))
          .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
           @Override
           public void onClick(FNAlertDialog dialog) {
            dialog.dismiss();
            startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:0900000000")));
           }
          }).show();
 }

 // own position: GPS first, else the last known member location
 private LatLng2 getMyLatLng() {
  Tracker.start();
  // currentGroup must be set before this runs, since its user id selects the own member entry.
  UserLocation me = memberMap.get(currentGroup.getUserId());
  Location location = gpsManager.getLastLocation();
  GeoLocation geoLocation;
  if (location != null) {
   geoLocation = GeoLocation.fromLocation(location);
  } else {
   geoLocation = null;
  }
  if (geoLocation == null && me != null) {
   geoLocation = me.getLocation();
  }
  // The chosen position is written back to the own member entry even when it was taken from that
  // entry, and null is returned when neither GPS nor the member has a location.
  if (me != null && geoLocation != null) {
   updateMemberLocation(me, geoLocation);
  }
  return geoLocation != null ? geoLocation.toLatLng() : null;
 }

 /**
  * The button's tag holds the drawable id of the icon it shows, and each tap switches icon, tag
  * and map type together; a tag matching neither icon leaves everything unchanged, and a null tag
  * would throw on equals.
  */
 private void toggleMapType() {
  Object tag = mapTypeButton.getTag();
  Integer satellite = R.drawable.icon_img_satellite;
  Integer streetView = R.drawable.icon_img_street_view;
  if (tag.equals(satellite)) {
   mapTypeButton.setImageResource(R.drawable.icon_img_street_view);
   mapTypeButton.setTag(streetView);
   map.setMapType(2);
  } else {
   if (!mapTypeButton.getTag().equals(streetView)) {
    return;
   }
   mapTypeButton.setImageResource(R.drawable.icon_img_satellite);
   mapTypeButton.setTag(satellite);
   map.setMapType(1);
  }
 }

 /**
  * The chat panel is only collapsed, not hidden like the four sliding panels.
  */
 private void hideAllPanels() {
  pinPanel.hidePanel();
  postPanel.hidePanel();
  clusterPanel.hidePanel();
  mediaPanel.hidePanel();
  chatPanel.collapse();
 }

 private boolean isAudioGuideShowing() {
  return audioGuideView != null && audioGuideView.isShowing();
 }

 private boolean isFilterMessageShown() {
  return filterPanel.getSelectedFilters().contains(
          GroupFilterPopup.FilterType.FILTER_MESSAGE);
 }

 private boolean isSearchLoadingShowing() {
  return (checkInDialog != null && checkInDialog.isShowing());
 }

 private boolean isInfoDialogShowing() {
  return chatPanelView != null && chatPanelView.isShowing();
 }

 /**
  * True when bit 0x20 of editMode is set, whatever other bits are set.
  */
 private boolean isFilterMode() {
  return (editMode & 0x20) == 0x20;
 }

 /**
  * Only RESULT_OK is handled, and every handled request reads extras from data, so data must be
  * non-null.
  */
 @Override
 public void onActivityResult2(int requestCode, int resultCode, Intent data) {
  if (resultCode == Activity.RESULT_OK) {
   switch (requestCode) {
    case REQUEST_POST_SAVE: {
     // A missing extra yields the default -1, and any id at or below -1 skips the post query.
     long postId = data.getLongExtra("EXTRA_POST_SAVE", -1);
     if (postId <= -1) {
      break;
     }
     PostService.queryPost(postId, new AttachmentNotifier() {
      @Override
      public void onDataReady(ApiError error, Post post) {
       Tracker.start();
       if (error != null) {
        // Post get error
        return;
       }
       // Each flag records which panel was open before it is hidden to make room for the post
       // panel.
       if (!mediaPanel.isPanelHidden()) {
        bulletinPending = true;
        mediaPanel.hidePanel();
       }
       if (!clusterPanel.isHidden()) {
        bulletinVisible = true;
        clusterPanel.hidePanel();
       }
       // The post is shown unless the post panel already displays a post with the same id, which
       // avoids reloading it.
       if (postPanel.isHidden()
               || postPanel.getCurrentPost().getPostId() != post.getPostId()) {
        postPanel.showPostCollapsed(post, memberMap.values());
       }

       showPendingPosts(post);
      }
     });
     break;
    }
    case REQUEST_SEND_PHOTO: {
     // Earlier pictures are dropped before the new selection is added; the i-- keeps the element
     // that shifts into slot i from being skipped. Example: [picture, video, picture] removes
     // index 0, steps back to 0, keeps the video at 0, then removes the picture now at index 1.
     for (int i = 0; i < audioItems.size(); i++) {
      if (audioItems.get(i) instanceof Picture) {
       audioItems.remove(i);
       i--;
      }
     }
     //to generate picture file list
     String[] medias = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
     ArrayList<File> files = new ArrayList<>();
     // A null path array from data would throw here.
     for (String media : medias) {
      files.add(new File(media));
     }
     FileProcessor.queryFiles(files.toArray(new File[0]),
             new ListKeyCallback() {
               @Override
               public void onDataReady(ApiError error, ArrayList<CachedFile> items) {
                if (error != null) {
                 // get pictures from file system error
                 return;
                }
                // Only Picture results are queued, so other file types returned by the query are
                // ignored.
                for (CachedFile item : items) {
                 if (item instanceof Picture) {
                  audioItems.add(item);
                 }
                }
                sendPendingPhotos();
               }
             });
     break;
    }
    case REQUEST_SEND_VIDEO: {
     // Same removal pass as for photos, but for VideoItem entries, so pictures already queued
     // stay.
     for (int i = 0; i < audioItems.size(); i++) {
      if (audioItems.get(i) instanceof VideoItem) {
       audioItems.remove(i);
       i--;
      }
     }
     //to generate video file list
     String[] medias = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");
     ArrayList<File> files = new ArrayList<>();
     for (String media : medias) {
      files.add(new File(media));
     }
     FileProcessor.queryFiles(files.toArray(new File[0]),
             new ListKeyCallback() {
               @Override
               public void onDataReady(ApiError error, ArrayList<CachedFile> items) {
                if (error != null) {
                 // get video from file system error
                 return;
                }
                // Only VideoItem results are queued; the video branch also ends in
                // sendPendingPhotos, which sends from the shared audioItems list.
                for (CachedFile item : items) {
                 if (item instanceof VideoItem) {
                  audioItems.add(item);
                 }
                }
                sendPendingPhotos();
               }
             });
     break;
    }
   }
  }
 }

 /**
  * The order of these checks sets back-press priority: open panels and the location search first,
  * then editMode bits, then chat or member selection, and only then the base class.
  */
 @Override
 public void finish2() {
  Tracker.start();
  Tracker.Event event = Tracker.newEvent();
  if (memberListPanel.onBackPressed()) {
   return;
  }
  if (pinPanel.handleBackPressed()) {
   return;
  }
  if (mediaPanel.togglePanelState()) {
   return;
  }
  if (clusterPanel.togglePanel()) {
   return;
  }
  if (postPanel.handleBackPressed()) {
   return;
  }
  if (locationSearchView.dismissIfShown()) {
   return;
  }
  // Bit 2 returns to mode 1, and bit 4 steps back to mode 2 and dismisses the route toolbar.
  if ((editMode & 2) == 2) {
   editMode = 1;
   updateActionBar();
   return;
  }
  if ((editMode & 4) == 4) {
   editMode = 2;
   updateActionBar();
   routeController.dismiss();
   return;
  }
  // Bits 8 and 0x40 share the same restore, except that bit 8 also resets the route creation view.
  if ((editMode & 8) == 8) {
   createRouteView.reset();
   // Pins that have a position and no cluster marker get a marker again, and then clusters are
   // recomputed.
   for (PointModel pin : pinMap.values()) {
    if (!clusterMarkers.containsKey(pin.getId())) {
     LatLng2 pinPosition = pin.getLatLng();
     if (pinPosition != null) {
      addPinMarker(pin, pinPosition, false);
     }
    }
   }
   updateLocationClusters();
   // The selected route's polylines are made visible again and the selection is cleared.
   if (selectedRoute != null) {
    ArrayList<MapPolyline> polylines = polylineMap.getValues(selectedRoute.getId());
    if (polylines != null) {
     for (MapPolyline polyline : polylines) {
      polyline.setVisible(true);
     }
    }
    selectedRoute = null;
   }
   editMode = 1;
   updateActionBar();
   return;
  }
  if ((editMode & 0x40) == 0x40) {
   for (PointModel pin : pinMap.values()) {
    if (!clusterMarkers.containsKey(pin.getId())) {
     LatLng2 pinPosition = pin.getLatLng();
     if (pinPosition != null) {
      addPinMarker(pin, pinPosition, false);
     }
    }
   }
   updateLocationClusters();
   if (selectedRoute != null) {
    ArrayList<MapPolyline> polylines = polylineMap.getValues(selectedRoute.getId());
    if (polylines != null) {
     for (MapPolyline polyline : polylines) {
      polyline.setVisible(true);
     }
    }
    selectedRoute = null;
   }
   editMode = 1;
   updateActionBar();
   return;
  }
  // Chat panel and member selection are only consulted when bit 1 is set and no earlier handler
  // consumed the press.
  if ((editMode & 1) == 1) {
   if (chatPanel.onBackPressed()) {
    return;
   }
   if (selectedMemberView != null) {
    clearSelectedMember();
    return;
   }
  }

  event.log(TAG, "onBackPressed");
  // Reached only when no panel or mode handled the back press.
  super.finish2();
 }

 /**
  * Builds the helpers the map uses later and keeps the saved bundle in savedState for restoring
  * map state.
  */
 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  this.colorDialogHelper = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
  vibrator = (Vibrator) requireActivity().getSystemService(Service.VIBRATOR_SERVICE);
  clusterHelper = new PinTracker();
  // The cluster tracker reports clusters through circleListener.
  clusterHelper.setClusterRadius(20.0F);
  clusterHelper.setSectorListener(circleListener);
  mapAdapter = new VoiceRow(currentItem);
  savedState = savedInstanceState;
 }

}
