/*
 * Builds and runs a group map screen: onCreateView inflates the layout, finds two map views,
 * several sliding panels and popups, binds one shared click listener and many panel listeners,
 * then sends GroupApi and UserRemote queries whose results arrive through callback fields.
 * onResume repeats those requests as pull calls with the same callbacks, and onPause and onResume
 * pair up map, pin panel, blink and layout-listener work. onDestroyView saves the visible pin,
 * visible post and camera position into fields, and the next onCreateView restores them. Listeners
 * added in onCreateView on the tracking, realtime and group-data singletons are removed in
 * onDestroyView. The id-keyed maps and pending flags live on the fragment, not the view, so they
 * outlast a view rebuild.
 */
package com.alrivel.doweing.group.map;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.MapUiSettings;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.DrawingToolBarPopup;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupFilterPopup;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.GroupPopupView;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.bulletin.BulletinPopup;
import com.alrivel.doweing.bulletin2.BulletinPullerBar;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.ChatMessage;
import com.alrivel.doweing.model2.Drawing;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.MediaItem;
import com.alrivel.doweing.model2.Member;
import com.alrivel.doweing.model2.Pin;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.User;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.model2.enums.MemberRole;
import com.alrivel.doweing.model2.query.ItemFilter;
import com.alrivel.doweing.tracking.GroupDataManager;
import com.alrivel.doweing.tracking.TrackingManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment containing the Android group status map view.
 */
public class GroupMapFragment extends BaseFragment {
	/**
	 * Used as the log tag for the Tracker event logged at the end of each lifecycle method.
	 */
	static final String TAG = GroupMapFragment.class.getSimpleName();

	private ImageView showAllMemberButton;
	private ImageView mapSwitchButton;
	private ImageView positionIcon;
	/**
	 * Null until the main map view reports ready while the fragment is still added, so every
	 * lifecycle method checks it before use.
	 */
	MapProvider map;
	private ImageView showAllMemberIcon;
	/**
	 * Provider of the secondary map; its ready callback turns off zoom, compass and scroll
	 * gestures, so it only shows a fixed camera.
	 */
	private MapProvider mapOverlay;
	private ImageView mapSwitchIcon;
	private ImageView checkInButton;
	private ImageView audioGuideButton;
	private ImageView searchLocButton;
	ImageView newMsgIcon;
	private ImageView autoTrackingButton;
	/**
	 * Filled in onDestroyView from the live map just before destroyMapFunction runs; stays null if
	 * the map never became ready.
	 */
	private CameraState cameraPosition;
	private FNUnreadImageView bulletinBoardButton;
	private TextView sendLocText;
	private GroupMemberPopup memberPanel;
	private GroupFilterPopup filterPanel;
	private GroupPanel memberListPanel;
	private DrawingToolBarPopup drawingToolBar;
	private View emergencyCallView;
	private View bottomSheetView;
	private View moreView;
	private View showAllMemberView;
	private View mapSwitchView;
	private View chatView;
	DrawerView drawerView;
	private CreateRouteView createRouteView;
	/**
	 * Read once in onCreateView and cleared before the chat panel is expanded, so one request
	 * causes one expansion.
	 */
	private boolean pendingChatExpand;
	private CreateTrackingView createTrackingView;
	/**
	 * Consumed the same way: reset to false before the sharing tab is selected in onCreateView.
	 */
	private boolean pendingSharingTab;
	private BulletinPopup bulletinPopup;
	private BulletinPullerBar bulletinPuller;
	private GroupPopupView checkInPanel;
	private GroupPopupView loadingPanel;
	private GroupPopupView pinInfoPanel;
	private GroupLocationSearchView locationSearchView;
	private PinTracker pinTracker;
	private CheckInListDialog infoDialog;
	User currentUser;
	Group currentGroup;
	private ResponsiveScaler colorDialogHelper;
	private RelativeLayout rootView;
	private FNMapView mapView;
	private FNMapView secondMapView;
	GroupPinSlidingUpPanel pinPanel;
	GroupMediaSlidingUpPanel mediaPanel;
	GroupClusterSlidingUpPanel clusterPanel;
	GroupBottomChatPanel chatPanel;
	/**
	 * Set in onDestroyView only when the pin panel is visible; the next onCreateView restores it,
	 * clears it and hides the action bar.
	 */
	private Pin pendingPin;
	GroupPostSlidingUpPanel postPanel;
	/**
	 * Same save-and-restore cycle as pendingPin, for a post shown collapsed in the post panel.
	 */
	private Post pendingPost;
	private RelativeLayout functionLayout;
	private RelativeLayout bulletinBoardLayout;
	private ImageView positionButton;
	private ImageView moreButton;
	/**
	 * The four managers are fetched as singletons when the fragment is built; listeners attached
	 * to them in onCreateView are detached in onDestroyView.
	 */
	private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
	private TrackingManager trackingManager = TrackingManager.getInstance();
	private GroupViewManager viewManager = GroupViewManager.getInstance();
	private GroupDataManager groupDataManager = GroupDataManager.getInstance();

	/**
	 * Id-keyed caches read by onCreateView to fill the panels; being fragment fields, their
	 * contents survive a view rebuild.
	 */
	HashMap<Long, Member> memberMap = new HashMap<>();
	HashMap<Long, Pin> pinMap = new HashMap<>();
	HashMap<Long, ChatMessage> chatMap = new HashMap<>();
	HashMap<Long, Drawing> drawingMap = new HashMap<>();
	HashMap<Long, MediaItem> mediaMap = new HashMap<>();
	HashMap<Long, Post> postMap = new HashMap<>();

	/**
	 * Its size alone decides whether the audio guide button is visible when the view is built.
	 */
	private ArrayList<PinSector> audioGuides = new ArrayList<>();

	/**
	 * Reset to true at the end of every onCreateView, so each new view starts in its first-layout
	 * state.
	 */
	private boolean firstLayout = true;

	/**
	 * Callback and listeners.
	 */

	private GroupBottomChatPanel.GroupPanelListener chatPanelListener = new GroupChatPanelListener(this);

	/**
	 * Closing the bulletin popup minimizes the puller bar and shows the bulletin board layout
	 * again.
	 */
	private BulletinPopup.OnCloseListener bulletinCloseListener = new BulletinPopup.OnCloseListener() {
		@Override
		public void onClose() {
			bulletinPuller.setMinimize(true);
			bulletinBoardLayout.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Clears both open flags and tears down child panels before showing the popup with the
	 * bulletinMap values, so the popup is never shown over other panels.
	 */
	private BulletinPullerBar.PullerClickListener bulletinBarClickListener = new BulletinPullerBar.PullerClickListener() {
		@Override
		public void onClick(View v) {
			bulletinManualOpen = false;
			bulletinAutoOpen = false;
			destroyChildPanels();
			bulletinPopup.show(bulletinMap.values());
		}
	};

	/**
	 * Only onRefresh acts: it re-queries group users into the same callback used at creation; the
	 * other two events are ignored.
	 */
	private GroupPanel.DrawerCallback drawerCallback = new GroupPanel.DrawerCallback() {
		@Override
		public void onDrawerClosed() {

		}

		@Override
		public void onMembersChanged(ArrayList<Group> groups) {

		}

		@Override
		public void onRefresh() {
			GroupApi.queryGroupUsers(currentGroup, groupUsersCallback);
		}
	};

	/**
	 * Fragment lifecycle
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Created before any work so the log call at the end covers the whole method.
		Tracker.Event event = Tracker.newEvent();

		// Both objects are reloaded first because nearly every later step reads the group's id,
		// role or message state.
		currentUser.reload();
		currentGroup.reload();

		// Portrait is requested only when a different orientation is set, which avoids a repeated
		// request.
		if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		getDrawerLayout().setDrawerLockMode(0);

		FNActionBar actionBar = getActionBar();

		// Cleared to null again in onDestroyView, so the active group matches this view's
		// lifetime.
		trackingManager.setActiveGroupId(Long.valueOf(currentGroup.getId()));
		groupManager.addListener(realtimeListener);

		// Initialize components and panels, bind listeners.
		View root = inflater.inflate(R.layout.fragment_group, container, false);
		// Scaling runs on the whole inflated tree before the lookups below, so every found view is
		// already scaled.
		colorDialogHelper.scaleTree(root);

		rootView = (RelativeLayout)root.findViewById(R.id.main_view);
		mapView = (FNMapView)root.findViewById(R.id.map_group);
		// Built from the context rather than found in the layout; it still gets the same onCreate,
		// onResume, onPause and onDestroy calls as mapView.
		secondMapView = new FNMapView(requireContext());

		pinPanel = (GroupPinSlidingUpPanel) root.findViewById(R.id.pin_sliding_up_panel);
		mediaPanel = (GroupMediaSlidingUpPanel)root.findViewById(R.id.media_sliding_up_panel);
		clusterPanel = (GroupClusterSlidingUpPanel)root.findViewById(R.id.cluster_sliding_up_panel);
		chatPanel = (GroupBottomChatPanel)root.findViewById(R.id.chat_panel);
		postPanel = (GroupPostSlidingUpPanel)root.findViewById(R.id.post_sliding_up_panel);

		functionLayout = (RelativeLayout)root.findViewById(R.id.rl_function);
		bulletinBoardLayout = (RelativeLayout)root.findViewById(R.id.view_bulletin_board);
		positionButton = (ImageView)root.findViewById(R.id.img_position);
		positionIcon = (ImageView)root.findViewById(R.id.img_position_icon);
		moreButton = (ImageView)root.findViewById(R.id.img_more);
		searchLocButton = (ImageView)root.findViewById(R.id.img_search_loc);
		ImageView searchLocIcon = (ImageView)root.findViewById(R.id.img_search_loc_icon);
		showAllMemberButton = (ImageView)root.findViewById(R.id.img_show_all_member);
		showAllMemberIcon = (ImageView)root.findViewById(R.id.img_show_all_member_icon);
		mapSwitchButton = (ImageView)root.findViewById(R.id.img_map_switch);
		mapSwitchIcon = (ImageView)root.findViewById(R.id.img_map_switch_icon);
		bulletinBoardButton = (FNUnreadImageView)root.findViewById(R.id.img_bulletin_board);
		checkInButton = (ImageView)root.findViewById(R.id.img_check_in);
		// Visible only when hasPendingItems returns true, otherwise GONE so it takes no space.
		checkInButton.setVisibility(hasPendingItems() ? View.VISIBLE : View.GONE);
		audioGuideButton = (ImageView)root.findViewById(R.id.img_audio_guide);
		audioGuideButton.setVisibility(audioGuides.size() > 0 ? View.VISIBLE : View.GONE);
		drawerView = (DrawerView)root.findViewById(R.id.drawer_view);
		createRouteView = (CreateRouteView)root.findViewById(R.id.create_route_view);
		createTrackingView = (CreateTrackingView)root.findViewById(R.id.create_tracking_view);

		autoTrackingButton = (ImageView)root.findViewById(R.id.img_auto_tracking);
		// Always starts hidden, whatever the group state.
		autoTrackingButton.setVisibility(View.GONE);

		sendLocText = (TextView)root.findViewById(R.id.txt_sned_loc);
		emergencyCallView = root.findViewById(R.id.view_emergency_call);
		locationSearchView = (GroupLocationSearchView)root.findViewById(R.id.searchview_search_location);

		moreView = root.findViewById(R.id.view_more);
		root.findViewById(R.id.view_search_loc);
		showAllMemberView = root.findViewById(R.id.view_show_all_member);
		root.findViewById(R.id.searchview_search_location);
		mapSwitchView = root.findViewById(R.id.view_map_switch);
		chatView = root.findViewById(R.id.view_chat);
		newMsgIcon = (ImageView)root.findViewById(R.id.img_new_msg);

		memberListPanel = new GroupPanel(this, root, colorDialogHelper);
		memberPanel = new GroupMemberPopup(requireContext(), actionBar, colorDialogHelper);
		filterPanel = new GroupFilterPopup(requireContext(), actionBar, colorDialogHelper);
		drawingToolBar = new DrawingToolBarPopup(requireActivity(), colorDialogHelper);
		bulletinPuller = new BulletinPullerBar(requireContext());
		bulletinPopup = new BulletinPopup(currentUser, currentGroup, requireContext(), actionBar, colorDialogHelper);

		// Scaled separately because the puller bar is built in code and is not part of the
		// inflated tree.
		colorDialogHelper.scaleTree(bulletinPuller);

		// The container is cleared before the puller is added, so repeated view creation leaves
		// one puller; it then starts hidden.
		getActionBar().clearContainer();
		getActionBar().getContainer().addView(bulletinPuller);
		bulletinPuller.setVisibility(View.GONE);

		// The tag stores the same resource id as the image, so later code can read which icon is
		// shown from the tag.
		mapSwitchIcon.setImageResource(R.drawable.icon_img_satellite);
		mapSwitchIcon.setTag(R.drawable.icon_img_satellite);

		chatPanel.initialize(colorDialogHelper);
		memberListPanel.bindGroup(currentUser, currentGroup);
		memberListPanel.setDrawerCallback(drawerCallback);

		updateActionBar();

		mapView.onCreate(savedInstanceState);
		// The isAdded guard drops a ready event that arrives after the fragment is detached; map
		// is assigned before initMap so code reached from initMap already sees it.
		mapView.setOnMapLoadedListener(new MapReadyCallback() {
			@Override
			public void onMapReady(final MapProvider provider) {
				if (!isAdded())
					return;

				map = provider;
				initMap(provider);
			}
		});

		secondMapView.onCreate(savedInstanceState);
		secondMapView.setOnMapLoadedListener(new MapReadyCallback() {
			@Override
			public void onMapReady(MapProvider provider) {
				if (!isAdded())
					return;

				mapOverlay = provider;
				MapUiSettings setting = provider.getUiSettings();
				setting.setZoomEnabled(false);
				setting.setCompassEnabled(false);
				setting.setScrollGesturesEnabled(false);

				// Falls back to a fixed coordinate when no location resolves, then centres the
				// overlay camera there at zoom 15.
				LatLng2 currentLocation = resolveCurrentLocation();
				if (currentLocation == null) {
					currentLocation = new LatLng2(25.040038 , 121.560245);
				}
				CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder();
				builder.setTarget(currentLocation);
				builder.setZoom(15.0f);
				CameraState cameraPosition = builder.build();
				mapOverlay.updateCamera(CameraUpdateFactory2.cameraPosition(cameraPosition));
			}
		});

		// The pin panel gets the saved state in the same order as the map views before its
		// listeners and group are set.
		pinPanel.onCreate(savedInstanceState);
		// Only the group whose id is 120 shows the send-location text and the emergency call view;
		// for every other group their visibility is left as the layout defines it.
		if (currentGroup.getId() == 120L) {
			sendLocText.setVisibility(View.VISIBLE);
			emergencyCallView.setVisibility(View.VISIBLE);
		}
		pinPanel.addSheetListener(pinSheetListener);
		pinPanel.setListener(pinPanelListener);
		pinPanel.setGroup(currentGroup);

		mediaPanel.addSheetListener(mediaSheetListener);
		mediaPanel.setListener(mediaPanelListener);
		mediaPanel.setGroup(currentGroup);
		mediaPanel.setCategoryMask(46, 8);

		clusterPanel.addSheetListener(clusterSheetListener);
		clusterPanel.setListener(clusterPanelListener);

		postPanel.addSheetListener(postSheetListener);
		postPanel.setListener(postPanelListener);
		postPanel.setGroup(currentGroup);

		chatPanel.setGroupBottomChatPanelListener(chatPanelListener);

		// All twelve views share one listener, which must tell them apart by the clicked view.
		positionButton.setOnClickListener(viewClickListener);
		moreButton.setOnClickListener(viewClickListener);
		showAllMemberButton.setOnClickListener(viewClickListener);
		mapSwitchButton.setOnClickListener(viewClickListener);
		bulletinBoardButton.setOnClickListener(viewClickListener);
		checkInButton.setOnClickListener(viewClickListener);
		audioGuideButton.setOnClickListener(viewClickListener);
		searchLocButton.setOnClickListener(viewClickListener);
		autoTrackingButton.setOnClickListener(viewClickListener);
		sendLocText.setOnClickListener(viewClickListener);
		emergencyCallView.setOnClickListener(viewClickListener);
		chatView.setOnClickListener(viewClickListener);

		memberPanel.setListener(memberPanelListener);
		filterPanel.setFilterListener(filterListener);
		createRouteView.setListener(createRouteListener);
		createTrackingView.setListener(createTrackingListener);
		bulletinPopup.setCloseListener(bulletinCloseListener);
		bulletinPuller.setListener(bulletinBarClickListener);

		locationSearchView.setListener(locationSearchListener);

		ItemFilter.Builder filterBuilder;

		// Each request reports through its own callback field, so results are handled outside this
		// method.
		GroupApi.queryGroupUsers(currentGroup, groupUsersCallback);

		// add
		filterBuilder = new ItemFilter.Builder();
		filterBuilder.setIncludeDeleted(false);
		final ItemFilter addFilter = filterBuilder.build();
		GroupApi.queryItems(currentGroup, addFilter, addedItemsCallback);

		// delete
		filterBuilder = new ItemFilter.Builder();
		filterBuilder.setIncludeDeleted(true);
		final ItemFilter removeFilter = filterBuilder.build();
		GroupApi.queryItems(currentGroup, removeFilter, removedItemsCallback);

		// other query
		GroupApi.queryItems(currentGroup, null, membersCallback);
		GroupApi.queryItems(currentGroup, null, postsCallback);
		GroupApi.queryItems(currentGroup, null, mediaItemsCallback);
		GroupApi.queryItems(currentGroup, null, tracksCallback);
		UserRemote.queryUserGroups(currentUser, null, groupsCallback);

		// initialize if memberMap size > 0
		if (memberMap.size() > 0) {

			// find matched member
			for (Member member : memberMap.values()) {
				// The loop has no break, so if several members share the current user's id the
				// panels end up holding the last one iterated.
				if (member.getUserId() == currentUser.getId()) {
					pinPanel.setUserMember(member);
					memberPanel.setCurrentMember(member);
					chatPanel.setUserMember(member);
					memberListPanel.setSelectedMember(member);
					postPanel.setUserMember(member);
				}
			}

			memberListPanel.updateMembers(memberMap.values());
			// Chat gets the full caches, so its contents reflect whatever the maps hold right now.
			chatPanel.refresh(memberMap.values(), chatMap.values(), pinMap, drawingMap, mediaMap, postMap);

			mediaPanel.loadItems(currentUser, pinMap.values(), drawingMap.values(),
					mediaMap.values(), postMap.values(), memberMap.values());
		}

		if (pendingChatExpand) {
			pendingChatExpand = false;
			chatPanel.expandPanel();
		}

		MemberRole role = currentGroup.getRole();
		// Any role other than OWNER or ADMINISTRATOR, including null, hides the chat panel.
		if (role != MemberRole.OWNER && role != MemberRole.ADMINISTRATOR) {
			chatPanel.hidePanel();
		}

		trackingManager.addCheckInListener(checkInListener);
		trackingManager.addLocationListener(locationListener);

		if (pendingSharingTab) {
			pendingSharingTab = false;
			memberListPanel.selectTab(GroupPanel.GroupTab.TAB_SHARING);
		}

		// The pin is restored with the current member list, cleared so it is not restored twice,
		// and the action bar is hidden to make room.
		if (pendingPin != null) {
			pinPanel.restorePin(pendingPin, memberMap.values());
			pendingPin = null;
			getActionBar().hide();
		}

		if (pendingPost != null) {
			postPanel.showPostCollapsed(pendingPost, memberMap.values());
			pendingPost = null;
			getActionBar().hide();
		}

		// The new-message state is shown in two places: the chat panel indicator and the separate
		// icon.
		if (currentGroup.hasNewMessages()) {
			chatPanel.setNewMsgIndicator(true);
			newMsgIcon.setVisibility(View.VISIBLE);

		}

		groupDataManager.addStateListener(statusListener);

		firstLayout = true;

		event.log(TAG, "onCreateView");
		return root;
	}

	@Override
	public void onDestroyView() {

		Tracker.Event event = Tracker.newEvent();

		// Removes the puller bar that onCreateView placed in the action bar container.
		getActionBar().clearContainer();
		setNorthUp(false);

		// keep state
		if (!pinPanel.isHidden()) {
			pendingPin = pinPanel.getCurrentPin();
		}

		if(!postPanel.isHidden()) {
			pendingPost = postPanel.getCurrentPost();
		}

		// remember map position
		if (map != null) {
			cameraPosition = map.getCameraPosition();
			destroyMapFunction();
		}

		// Sheet listeners are detached so the panels no longer call back into this fragment after
		// its view is gone.
		pinPanel.removeSheetListener(pinSheetListener);
		mediaPanel.removeSheetListener(mediaSheetListener);
		clusterPanel.removeSheetListener(clusterSheetListener);
		postPanel.removeSheetListener(postSheetListener);

		trackingManager.setActiveGroupId((Long) null);
		groupManager.removeListener(realtimeListener);

		mapView.onDestroy();
		secondMapView.onDestroy();

		pinPanel.release();

		trackingManager.removeCheckInListener(checkInListener);
		trackingManager.removeLocationListener(locationListener);

		// Each popup is dismissed only if it is showing, so null or already closed popups are left
		// alone.
		if (isCheckInPanelShowing()) {
			checkInPanel.dismiss();
		}

		if (isInfoDialogShowing()) {
			infoDialog.dismiss();
		}

		if (isLoadingPanelShowing()) {
			loadingPanel.dismiss();
		}

		if (isPinInfoPanelShowing()) {
			pinInfoPanel.dismiss();
		}

		groupDataManager.removeStateListener(statusListener);

		event.log(TAG, "onDestroyView");

		// The superclass runs last, after all cleanup that still needs the views.
		super.onDestroyView();
	}

	@Override
	public void onPause() {

		Tracker.Event event = Tracker.newEvent();

		// Pairs with the add in onResume, so at most one layout listener is attached while
		// resumed.
		getActionBar().removeOnLayoutChangeListener(layoutChangeListener);
		// Cancels the pending blink message that onResume posts, then stops any blink already
		// running.
		blinkHandler.removeMessages(1);
		stopBlinking();

		// The group's enabled flag is written on a RealmWorkerThread instead of the UI thread.
		new RealmWorkerThread(new RealmThreadTask() {
			@Override
			public void run() {
				currentGroup.setEnabled(false);
			}
		}).start();

		// My-location is switched off while paused; onResume turns it back on only during route
		// creation.
		if (map != null) {
			map.setMyLocationEnabled(false);
		}

		mapView.onPause();
		secondMapView.onPause();
		pinPanel.pause();

		event.log(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		// The superclass runs first, unlike onPause, where it runs last.
		super.onResume();

		Tracker.Event event = Tracker.newEvent();

		// Mirrors the creation-time queries as pull calls with the same filters and callbacks, so
		// both paths feed the same handlers.
		GroupApi.pullGroupUsers(currentGroup, groupUsersCallback);

		ItemFilter.Builder filterBuilder;

		// add
		filterBuilder = new ItemFilter.Builder();
		filterBuilder.setIncludeDeleted(false);
		final ItemFilter addFilter = filterBuilder.build();
		GroupApi.pullItems(currentGroup, addFilter, addedItemsCallback);

		// delete
		filterBuilder = new ItemFilter.Builder();
		filterBuilder.setIncludeDeleted(true);
		final ItemFilter removeFilter = filterBuilder.build();
		GroupApi.pullItems(currentGroup, removeFilter, removedItemsCallback);

		GroupApi.pullItems(currentGroup, null, membersCallback);
		GroupApi.pullItems(currentGroup, null, postsCallback);
		GroupApi.pullItems(currentGroup, null, mediaItemsCallback);
		GroupApi.pullItems(currentGroup, null, tracksCallback);

		getActionBar().addOnLayoutChangeListener(layoutChangeListener);

		mapView.onResume();
		secondMapView.onResume();

		pinPanel.resume();

		// Connects the realtime manager whose listener was registered in onCreateView.
		groupManager.connect();

		// Needs both a ready map and an active route creation; otherwise my-location stays off.
		if (map != null && isCreatingRoute()) {
			map.setMyLocationEnabled(true);
		}

		// Posts blink message 1 after 2500 ms; onPause removes it if it has not run yet.
		blinkHandler.sendEmptyMessageDelayed(1, 2500L);

		event.log(TAG, "onResume");
	}

	/**
	 * enabled and file are fixed at construction, while caption is mutable and starts null because
	 * the constructor does not set it.
	 */
	private class Entry {
		String caption;
		final boolean enabled;
		final CachedFile file;

		Entry(boolean enabled, CachedFile file) {
			this.enabled = enabled;
			this.file = file;
		}
	}
}
