/*
 * Holds the map screen state for one group: id-keyed tables of members, pins, bulletins and
 * drawings, the markers and overlays drawn for them, and the listener objects that the map and
 * child views call back into. When a marker is tapped, the info-window adapter builds a popup for
 * the first member-type item found there, and that popup's handlers select items, move the camera
 * or open panels. The tracking-view listener starts, pauses and finishes tracking through
 * TrackingManager and writes the group's sharing flag on a Realm worker thread. The layout
 * listener keeps the bulletin bar placed relative to another view's height.
 */
package com.alrivel.doweing.group.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMap;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.model.LatLng;
import com.zenlavik.fnmapkit.model.LatLngBounds;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.Polyline;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.layer.MapLayerManager;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapItemManager;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.GroupMapOverlayView;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.group.chat.ChatPanel;
import com.alrivel.doweing.group.chat.bubble.ChatBubbleView;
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
import com.alrivel.doweing.model2.type.MessageType;
import com.alrivel.doweing.enums.PostTarget;
import com.alrivel.doweing.tracking.TrackingManager;
import com.alrivel.doweing.tracking.listener.TrackFinishCallback;
import com.alrivel.doweing.callback.TrackIdListener;
import com.alrivel.doweing.model.TrackRecord;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.CustomToast;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupMapFragment extends BaseFragment{
	/**
	 * Tag used for the debug log lines written when overlay popups are clicked.
	 */
	static final String TAG = GroupMapFragment.class.getSimpleName();

	private FNMapView mapView;
	FNMap map;

	private View overlayLayout;
	private ImageView overlayIcon;
	private ImageView zoomButton;
	private RelativeLayout bulletinBar;
	private ImageView autoTrackingIcon;
	private ImageView chatIconView;

	private GroupPanel groupPanel;
	private GroupMapItemManager markerManager;
	private GroupMapItemManager chatMarkerAdapter;
	private CreateRouteView createRouteView;
	private CreateTrackingView createTrackingView;
	private ChatPanel chatPanel;
	private ChatBubbleView chatBubble;
	private MapLayerManager layerManager;
	GroupPinSlidingUpPanel pinPanel;
	GroupMediaSlidingUpPanel mediaPanel;
	private GroupLocationSearchView locationSearchView;
	GroupClusterSlidingUpPanel clusterPanel;

	/**
	 * Set to true when a pin popup is opened while the media or cluster panel is not visible; the
	 * chat bubble click clears both again.
	 */
	boolean mediaPanelWasHidden, clusterPanelWasHidden;
	private PieProgressDialog loadingDialog;
	private PinItemView audioGuideView;

	private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
	private TrackingManager trackingManager = TrackingManager.getInstance();
	private GpsManager gpsManager = GpsManager.getInstance();

	ImageLoaderManager appUtils = ImageLoaderManager.getInstance();
	private ResponsiveScaler responsiveScaler;
	private SpeedCamManager cardManager = SpeedCamManager.getInstance();

	/**
	 * Model tables keyed by id; pinMap is what the show-pins toggles iterate and what comment
	 * popups resolve their target pin from.
	 */
	HashMap<Long, UserLocation> memberMap = new HashMap<>(); // members
	HashMap<Long, PointModel> pinMap = new HashMap<>(); // pins
	private HashMap<Long, Message2> bulletinMap = new HashMap<>(); // bulletins
	HashMap<Long, DrawingItem> drawingsById = new HashMap<Long, DrawingItem>(); // drawings

	/**
	 * Map objects built from the model tables, keyed by the same ids; whether an id is present in
	 * pinMarkers decides if a pin marker is added again.
	 */
	private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>(); // member markers
	HashMap<Long, GroupMapItem> pinMarkers = new HashMap<>(); // pin markers
	private HashMap<Long, MapOverlay> drawingOverlays = new HashMap<>(); // drawing overlays
	/**
	 * Route id to its polylines; getValues is treated as returning null when a route has none yet,
	 * in which case the lines are created on demand.
	 */
	private MultiValueMap <Long, Polyline> markerCache = new MultiValueMap<>(); // route id vs polylines
	UserItem currentUser;
	GroupLocation currentGroup;
	private UserLocation selectedMember;

	/**
	 * Forces the first layout pass to place the bulletin bar even if the bottom edge did not
	 * change.
	 */
	private boolean firstLayout = true; // layout
	/**
	 * Set to currentGroup when tracking starts and cleared on cancel or finish; the auto-tracking
	 * icon compares it with the current group.
	 */
	private Group focusedGroup = null;

	/**
	 * Builds the popup for a tapped marker by looking up every item both item managers hold at
	 * that marker and returning a view for the first usable one.
	 */
	private FNMap.InfoWindowAdapter markerViewFactory = new FNMap.InfoWindowAdapter() {
		@Override
		public View getInfoWindow(MapMarker marker) {
			Tracker.start();

			// Until both managers exist there is nothing to look up, so no custom view is
			// returned.
			if (markerManager == null || chatMarkerAdapter == null) return null;
			LinkedHashMap<GroupMapItem, Object> items = markerManager.getItemsAt(marker);
			// The marker manager's items are inserted first, so the insertion-ordered map tries
			// them first; a chat item under the same key replaces the value but keeps the earlier
			// position.
			items.putAll(chatMarkerAdapter.getItemsAt(marker));

			for (Map.Entry<GroupMapItem, Object> entry : items.entrySet()) {
				GroupMapItem mapItem = entry.getKey();
				Object object = entry.getValue();
				// Only member-type items are considered, and entries without a value are skipped;
				// the first entry whose value is one of the five handled classes ends the loop
				// with a return.
				if (mapItem.type != GroupMapItem.ItemType.TYPE_MEMBER) continue;
				if (object == null) continue;

				GroupMapOverlayView mapOverlayView;
				if (object instanceof Message2) {
					Message2 bulletin = (Message2) object;
					mapOverlayView = new GroupMapOverlayView(requireContext(), bulletin, new GroupMapOverlayView.OverlayListener<Message2>() {
						@Override
						public void onClick(GroupMapOverlayView view, Message2 obj) {
							Logger.debug(TAG, "onMarkerViewClick: " + obj);
							if (obj.getType() == MessageType.PICTURE_SEND) {
								showPictureMessage(obj);
							}
						}

						@Override
						public void onLongClick(GroupMapOverlayView overlayView, Message2 bulletin) {
							showChatOnMarker(bulletin);
						}

						@Override
						public void onMenuClick(GroupMapOverlayView overlayView, Message2 bulletin) {
							showChatOnMarker(bulletin);
						}
					});

				} else if (object instanceof PointModel) {
					PointModel point = (PointModel) object;
					mapOverlayView = new GroupMapOverlayView(requireContext(), point, new GroupMapOverlayView.OverlayListener<PointModel>() {
						@Override
						public void onClick(GroupMapOverlayView overlayView, PointModel point) {
							Logger.debug(TAG, "onMarkerViewClick: " + point);
							// The pin is selected only if it has a marker, and the camera moves
							// only when the marker lies outside the visible map.
							GroupMapItem mapItem = pinMarkers.get(point.getId());
							if (mapItem != null) {
								selectMapItem(mapItem);
								selectMember(null);
								LatLng latLng = mapItem.getPosition();
								if (isOutOfMap(latLng)) {
									moveCamera(latLng, false);
								}
							}

							if (!mediaPanel.isPanelVisible()) {
								mediaPanelWasHidden = true;
							}
							if (!clusterPanel.isPanelVisible()) {
								clusterPanelWasHidden = true;
							}
							pinPanel.showPin(point, memberMap.values());
						}

						@Override
						public void onLongClick(GroupMapOverlayView overlayView, PointModel point) {
							hidePinInfo(point);
						}

						@Override
						public void onMenuClick(GroupMapOverlayView overlayView, PointModel point) {
							hidePinInfo(point);
						}
					});

				} else if (object instanceof DrawingItem) {
					DrawingItem drawing = (DrawingItem) object;
					mapOverlayView = new GroupMapOverlayView(requireContext(), drawing, new GroupMapOverlayView.OverlayListener<DrawingItem>() {
						@Override
						public void onClick(GroupMapOverlayView overlayView2, DrawingItem item) {
							Logger.debug(TAG, "onMarkerViewClick: " + item);
							// A drawing with no overlay yet gets one created here; if creation
							// yields null, nothing is selected and the camera stays put.
							MapOverlay overlay = drawingOverlays.get(item.getId());
							if (overlay == null)
								overlay = createDrawingOverlay(drawing);

							if (overlay != null) {
								selectMapItem(null);
								selectMember(null);

								if (map != null) {
									LatLng tl = drawing.getTopLeft(), tr = drawing.getTopRight(), bl = drawing.getBottomLeft();
									// the fourth corner completes the parallelogram
									LatLng br = new LatLng(tr.latitude + (bl.latitude - tl.latitude), bl.longitude - (tl.longitude - tr.longitude));

									// Example: tl (10, 20), tr (10, 30), bl (0, 20) give br (0,
									// 30), so the bounds cover the whole drawing; padding is zero.
									LatLngBounds.Builder builder = new LatLngBounds.Builder();
									builder.include(tl);
									builder.include(bl);
									builder.include(tr);
									builder.include(br);
									LatLngBounds latLngBounds = builder.build();
									map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
								}
							}
						}

						@Override
						public void onLongClick(GroupMapOverlayView overlayView, DrawingItem item) {
							removeDrawing(item);
						}

						@Override
						public void onMenuClick(GroupMapOverlayView overlayView, DrawingItem item) {
							removeDrawing(item);
						}
					});

				} else if (object instanceof PullRouteModel) {
					PullRouteModel route = (PullRouteModel) object;
					mapOverlayView = new GroupMapOverlayView(requireContext(), route, new GroupMapOverlayView.OverlayListener<PullRouteModel>() {
						@Override
						public void onClick(GroupMapOverlayView view, PullRouteModel model) {
							Logger.debug(TAG, "onMarkerViewClick: " + model);
							// Route lines come from the cache or are built now; the bounds include
							// every point of every non-empty polyline.
							ArrayList<Polyline> lines = markerCache.getValues(route.getId());
							if (lines == null)
								lines = createRouteLines(route);

							if (lines != null) {
								selectMapItem(null);
								selectMember(null);
								LatLngBounds.Builder builder = new LatLngBounds.Builder();
								for (Polyline polyline : lines) {
									if (map != null && polyline.getPoints().size() > 0) {
										for (LatLng point : polyline.getPoints()) {
											builder.include(point);
										}
									}
								}

								LatLngBounds latLngBounds = builder.build();
								int width = mapView.getWidth();
								int height = mapView.getHeight();
								// Padding is a fifth of the shorter map side, e.g. a 1080 by 1920
								// view gives 1080 / 5 = 216.
								int paddingSize = (width > height ? height : width) / 5;
								map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, paddingSize));
							}
						}

						@Override
						public void onLongClick(GroupMapOverlayView view, PullRouteModel model) {
							updateRoute(model);
						}

						@Override
						public void onMenuClick(GroupMapOverlayView view, PullRouteModel model) {
							updateRoute(model);
						}
					});

				} else if (object instanceof CommentItem) {
					CommentItem comment = (CommentItem) object;
					mapOverlayView = new GroupMapOverlayView(requireContext(), comment, new GroupMapOverlayView.OverlayListener<CommentItem>() {
						@Override
						public void onClick(GroupMapOverlayView view, CommentItem model) {
							// A comment on a pin selects the pin looked up in pinMap by the
							// comment's target id.
							if (model.getTarget() == PostTarget.POINT) {
								PointModel point = pinMap.get(model.getTargetId());
								selectPin(point);

							} else if (model.getTarget() == PostTarget.POST) {
							}
						}

						@Override
						public void onLongClick(GroupMapOverlayView view, CommentItem model) {
							showCommentOptions(model);
						}

						@Override
						public void onMenuClick(GroupMapOverlayView view, CommentItem model) {
							showCommentOptions(model);
						}
					});
				} else continue;

				// The popup is scaled by the responsive scaler before it is handed back to the
				// map.
				responsiveScaler.scaleTree(mapOverlayView);
				return mapOverlayView;
			}

			return null;
		}
	};

	/**
	 * Every callback refreshes the member list in the group panel; toasts appear only when the
	 * current group's id is in the reported list.
	 */
	private TrackIdListener groupListener = new TrackIdListener() {
		@Override
		public void onTrackRecordsUpdated(HashMap<Long, TrackRecord> trackRecords) {
			groupPanel.updateMembers(memberMap.values());
		}

		@Override
		public void onSharingStopped(ArrayList<Long> list) {
			updateActionBar();
			groupPanel.updateMembers(memberMap.values());
			if (list.contains(currentGroup.getId())) {
				CustomToast.makeText(requireContext(), getString(R.string.toast_sharing_stop), 0).show();
			}
		}

		@Override
		public void onSharingStarted(ArrayList<Long> list) {
			updateActionBar();
			groupPanel.updateMembers(memberMap.values());
			if (list.contains(currentGroup.getId())) {
				// The group name is substituted into the string's placeholder.
				CustomToast.makeText(requireContext(), (getString(R.string.toast_sharing_add_1h).
						replace("${GROUP_NAME}", currentGroup.getName())), 0).show();
			}
		}
	};

	/**
	 * Reacts to the route creation view: closing shows the search view again, and edit-mode
	 * changes refresh the action bar.
	 */
	private CreateRouteView.Listener routeViewListener = new CreateRouteView.Listener() {
		@Override
		public void onClose(CreateRouteView view) {
			locationSearchView.setVisibility(View.VISIBLE);
			updateActionBar();
		}

		@Override
		public void onEditModeChanged(CreateRouteView view, boolean enabled) {
			updateActionBar();
		}

		@Override
		public void onMyLocationClick(CreateRouteView view) {
			// The camera moves only when a current location is available.
			LatLng location = getMyLocation();
			if (location != null) {
				moveCamera(location, true);
			}
		}

		@Override
		public void onShowPinsChanged(CreateRouteView view, boolean show) {
			// Showing adds a marker for each pin that has a location and no marker yet; hiding
			// removes each pin's marker. Markers are refreshed once after the whole batch.
			for (PointModel point : pinMap.values()) {
				if (show) {
					if (!pinMarkers.containsKey(point.getId())) {
						LatLng location = point.getLocation();
						if (location != null) {
							addPinMarker(point, location, false);
						}
					}
					continue;
				}
				removePinMarker(point, false);
			}
			refreshMarkers();
		}
	};

	/**
	 * Forwards tracking controls from the tracking view to TrackingManager and keeps focusedGroup
	 * and the group's sharing flag in step with them.
	 */
	private CreateTrackingView.Listener trackingViewListener = new CreateTrackingView.Listener() {
		@Override
		public void onTrackingPause() {
			trackingManager.pauseTracking();
		}

		@Override
		public void onPositionClick(CreateTrackingView view) {
			// Nothing happens until the current user appears in memberMap.
			final UserLocation me = memberMap.get(currentUser.getId());
			if (me != null) {
				// A second tap while the user is already selected toggles heading mode and swaps
				// the icon to match.
				if (selectedMember != null && selectedMember.equals(me)) {
					setHeadingMode(!isHeadingMode());
					createTrackingView.setPositionIcon(isHeadingMode() ? R.drawable.icon_img_north_niddie
							: R.drawable.icon_img_my_position);
				} else {
					selectMapItem(memberMarkers.get(me.getId()));
					LatLng location = getMyLocation();
					if (location != null) {
						// The user is selected when the camera animation finishes and also when it
						// is cancelled, so an interrupted animation still ends with the user
						// selected.
						animateCameraTo(location, true, new FNMap.CancelableCallback() {
							@Override
							public void onCancel() {
								selectMember(me);
							}

							@Override
							public void onFinish() {
								selectMember(me);
							}
						});
					}
				}
			}
		}

		@Override
		public void onShowPinsChanged(CreateTrackingView view, boolean show) {
			for (PointModel point : pinMap.values()) {
				if (show) {
					if (!pinMarkers.containsKey(point.getId())) {
						LatLng location = point.getLocation();
						if (location != null) {
							addPinMarker(point, location, false);
						}
					}
					continue;
				}
				removePinMarker(point, false);
			}
			refreshMarkers();
		}

		@Override
		public void onTrackingCancel() {
			// Stopping tracking clears focusedGroup and turns sharing off, the reverse of
			// onTrackingStart.
			trackingManager.stopTracking();
			focusedGroup = null;
			// The sharing flag is written on a Realm worker thread rather than in this callback.
			new RealmWorkerThread(new RealmThreadTask() {
				@Override
				public void run() {
					currentGroup.setSharing(false);
				}
			}).start();
		}

		@Override
		public void onMenuClick(CreateTrackingView view) {
			showTrackingOptions();
		}

		@Override
		public void onTrackingFinish() {
			trackingManager.finishTracking(new TrackFinishCallback() {
				@Override
				public void onTrackFinished(ArrayList<LatLng> points, double distance, float speed, long duration) {
					Tracker.start();
					// The route color's hex string has its first two digits dropped, e.g.
					// 0xFFFF8800 gives "ffff8800", then "ff8800", then "#ff8800".
					String color = "#" + Integer.toHexString(createRouteView.getRouteColor()).substring(2, 8);
					String editTitleText = getTitleBar().getEditTitleText();
					// An empty title field falls back to the field's hint text.
					String title = editTitleText.length() == 0 ? getTitleBar().getEditTitleHintText() : editTitleText;
					// The recorded points become the route geometry, and the duration is cast from
					// long to int.
					createRoute(title, Integer.valueOf((int) duration), color, points.toArray(new LatLng[0]));
					focusedGroup = null;
					new RealmWorkerThread(new RealmThreadTask() {
						@Override
						public void run() {
							currentGroup.setSharing(false);
						}
					}).start();
				}
			});
		}

		@Override
		public void onTrackingResume() {
			trackingManager.resumeTracking();
		}

		@Override
		public void onTrackingStateChanged() {
			updateTrackingState();
			// The icon is visible only while tracking is active, the tracking view is gone and the
			// focused group is the current group.
			autoTrackingIcon.setVisibility(createTrackingView.getTrackingState() != 0 && createTrackingView.getVisibility() == View.GONE
					&& focusedGroup != null && focusedGroup.getId() == currentGroup.getId() ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onTrackingStart() {
			// Tracking starts for the current group's id before focusedGroup is set and sharing is
			// switched on.
			trackingManager.startTracking(Long.valueOf(currentGroup.getId()));
			focusedGroup = currentGroup;
			new RealmWorkerThread(new RealmThreadTask() {
				@Override
				public void run() {
					currentGroup.setSharing(true);
				}
			}).start();
		}
	};

	private ChatPanel.OnMinimizeListener chatMinimizeListener = new ChatPanel.OnMinimizeListener() {
		@Override
		public void onMinimize() {
			// Minimizing the chat shrinks the bubble and brings the bulletin bar back.
			chatBubble.setMinimize(true);
			bulletinBar.setVisibility(View.VISIBLE);
		}
	};

	private ChatBubbleView.OnBubbleClickListener chatBubbleClickListener = new ChatBubbleView.OnBubbleClickListener() {
		@Override
		public void onClick(View view) {
			// Both hidden flags are cleared before the sliding panels are hidden, then the chat
			// opens with every bulletin.
			clusterPanelWasHidden = false;
			mediaPanelWasHidden = false;
			hideSlidingPanels();
			chatPanel.showMessages(bulletinMap.values());
		}
	};

	private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// Later passes that leave the bottom edge unchanged are ignored.
			if (bottom == oldBottom && !firstLayout) {
				return;
			}
			firstLayout = false;
			// keep the bar just below the observed view
			int topMargin = view.getHeight() + 28;
			// Example: an observed view 120 pixels tall gives a top margin of 148.
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bulletinBar.getLayoutParams();
			layoutParams.topMargin = topMargin;
			bulletinBar.setLayoutParams(layoutParams);
		}
	};

}
