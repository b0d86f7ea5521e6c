package com.alrivel.doweing.fragment.group;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.base.bulletin.BulletinListPanel;
import com.alrivel.doweing.base.bulletin.view.BulletinBoardView;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.GroupInfoCardView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.callback.SwitchListener;
import com.alrivel.doweing.model.TrackRecord;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupDetail;
import com.alrivel.doweing.model2.GroupRoute;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.ProgressOverlay;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

    private ImageView locateButton;

    private ImageView mapLayerButton;

    private ImageView compassButton;

    private ImageView addPinButton;

    private ImageView backButton;

    private ImageView trackingIndicator;

    private LocationController locationController;

    private GroupRoute editingRoute;

    private GroupPanel drawerListener;

    private DrawingTipHelper checkInHelper;

    private View bottomBar;

    private View overlayViewR;

    private View overlayViewS;

    DrawerView drawerView;

    ProgressOverlay progressOverlay;

    private CreateRouteView createRouteView;

    private CreateTrackingView createTrackingView;

    private BulletinListPanel bottomListPanel;

    private BulletinBoardView bulletinBoardView;

    private String currentGroupId;

    private GroupLocationSearchView locationSearchView;

    private GroupInfoCardView infoCardView;

    UserItem groupInfo;

    GroupDetail currentGroup;

    GroupPinSlidingUpPanel pinPanel;

    GroupBottomChatPanel chatPanel;

    GroupPostSlidingUpPanel postPanel;

    private RelativeLayout topLayout;

    private RelativeLayout bottomLayout;

    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();

    private CheckInManager cacheManager = CheckInManager.getInstance();

    private GpsManager locationManager = GpsManager.getInstance();

    private GuideManager cacheManager2 = GuideManager.getInstance();

    private SpeedCamManager viewManager = SpeedCamManager.getInstance();

    HashMap<Long, UserLocation> memberMap = new HashMap<>();

    HashMap<Long, Message2> chatMap = new HashMap<>();

    private HashMap<Long, Message2> bulletinsById = new HashMap<>();

    private ArrayList<PinSector> pinItems = new ArrayList<>();

    private ArrayList<PinSector> audioGuides = new ArrayList<>();

    // 畫面模式位元旗標
    int cameraLockFlags = 1;

    private Long groupIdD = null;

    private Group selectedUser = null;

    private int expectantCount = 0;

    /**
     * Adds two end buttons: the location-sharing toggle, then the drawer menu. A guide is then
     * anchored to the last end image.
     */
    private void setupActionBarButtons() {

        FNActionBar bar = getActionBar();

        // The icon reflects the sharing state at the time the bar is built; it is refreshed only
        // when applyViewState runs again.
        bar.setEndImage(
            cacheManager.getSharingGroupIds().contains(Long.valueOf(currentGroup.getId())) ? R.drawable.btn_nav_position_signal_on : R.drawable.btn_nav_position_signal_off,
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Tracker.start();
                    // The id is passed here without Long.valueOf. The sharing state is read again
                    // on each click, so the button toggles against the current state.
                    if (cacheManager.getSharingGroupIds().contains(currentGroup.getId())) {
                        cacheManager.stopSharing(
                            Long.valueOf(currentGroup.getId()),
                            new SwitchListener() {

                                @Override
                                public void onToggle(boolean enabled, final Runnable c) {
                                    // Only a successful toggle writes to the group model. It does
                                    // so on a Realm worker thread, then posts the completion
                                    // runnable c back to the view.
                                    if (enabled) {
                                        new RealmWorkerThread(
                                            new RealmThreadTask() {

                                                @Override
                                                public void run() {
                                                    currentGroup.setLocationSharing(false);
                                                    post(c);
                                                }
                                            }
                                        )
                                            .start();
                                    } else {
                                        // On failure, c runs right away and the model is not
                                        // changed.
                                        c.run();
                                    }
                                }
                            }
                        );
                    } else {
                        // 分享時間限制 8 小時
                        final long l = System.currentTimeMillis() + (1000L * 60 * 60 * 8);
                        // The sharing expiry l is computed once, so the record and the stored
                        // expiry always hold the same timestamp.
                        TrackRecord b = new TrackRecord(currentGroup.getId(), l, currentGroup.getSharingTitle(), currentGroup.getSharingDescription());
                        cacheManager.startSharing(
                            GroupMapFragment.this.requireActivity(),
                            b,
                            new SwitchListener() {

                                @Override
                                public void onToggle(boolean enabled, final Runnable c) {
                                    if (enabled) {
                                        new RealmWorkerThread(
                                            new RealmThreadTask() {

                                                @Override
                                                public void run() {
                                                    currentGroup.setLocationSharing(true);
                                                    // The duration matches the 8 hours used for l: 8 ×
                                                    // 60 × 60 × 1000 = 28,800,000 ms.
                                                    currentGroup.setSharingDuration(1000L * 60 * 60 * 8);
                                                    currentGroup.setSharingExpiry(l);
                                                    post(
                                                        new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                c.run();
                                                                // After sharing starts, receivers are registered
                                                                // only for pins that SpeedCamManager.shouldAlert
                                                                // reports for this user.
                                                                for (PinSector p : pinItems) {
                                                                    if (SpeedCamManager.shouldAlert(p.pin, groupInfo.getUserId())) {
                                                                        registerPinReceiver(p.pin);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    );
                                                }
                                            }
                                        )
                                            .start();
                                    } else {
                                        c.run();
                                    }
                                }
                            }
                        );
                    }
                }
            }
        );

        bar.setEndImage(
            R.drawable.btn_nav_more_vertical,
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Tracker.start();
                    if (drawerListener.isDrawerOpen()) {
                        drawerListener.closeDrawer();
                    } else {
                        drawerListener.openDrawer();
                    }
                }
            }
        );

        // The last end image is the menu button added just above.
        final ArrayList imageL = bar.getEndImage();
        if (imageL.size() > 0) {
            ((ImageView) imageL.get(imageL.size() - 1)).post(
                new Runnable() {

                    @Override
                    public void run() {
                        Tracker.start();
                        // The post runs later, so the fragment may already be detached;
                        // requireActivity() would throw in that case.
                        if (!isAdded()) {
                            return;
                        }
                        // The size is checked again because the list may change before the posted
                        // runnable runs.
                        if (imageL.size() > 0) {
                            cacheManager2.showGuide(
                                GroupMapFragment.this.requireActivity(),
                                (View) imageL.get(imageL.size() - 1),
                                3,
                                1,
                                true
                            );
                        }
                    }
                }
            );
        }
    }

    /**
     * 狀態顯示
     * 要統一切換tab要在這邊切換
     */
    final void applyViewState() {
        // cameraLockFlags is a bit set: 0x01 group mode, 0x02 selecting a place, 0x04 drawing,
        // 0x08 route editing, 0x10 bar hidden, 0x40 tracking. The mode branches below are tested
        // in that order, so if several mode bits are set, the first one wins; for example flags
        // 0x05 shows group mode, not drawing.
        boolean isBarHidden = (cameraLockFlags & 0x10) == 16;
        boolean isGroupMode = (cameraLockFlags & 1) == 1;
        boolean isSelectingPlace = (cameraLockFlags & 2) == 2;
        boolean isDrawing = (cameraLockFlags & 4) == 4;
        boolean isRouteEditing = (cameraLockFlags & 8) == 8;
        boolean isTrackingMode = (cameraLockFlags & 0x40) == 64;

        FNActionBar bar = getActionBar();

        // The bar-hidden bit is ignored while route editing, so flags 0x18 still draws the
        // route-editing bar instead of hiding everything.
        if (isBarHidden && !isRouteEditing) {
            bar.hide();
            topLayout.setVisibility(View.GONE);
            chatPanel.setVisibility(View.GONE);
            addPinButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
        } else {
            bar.reset();
            // bar.reset() clears the bar, so every branch below must set up its own title, start
            // image and end views after this point.
            bar.setNewApproveIndicator(expectantCount > 0);
            if (isGroupMode) {
                // Group mode needs currentGroup to be set; getId() is called on it directly.
                bar.applyCover(true, getResources().getColor(R.color.dw_white), 1f);
                // groupId is captured as a final local so the stop-sharing dialog acts on the
                // group that was shown when the bar was built.
                final long groupId = currentGroup.getId();

                bar.setGroupSharing(
                    true,
                    groupId,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            drawerListener.selectTab(GroupPanel.GroupTab.TAB_SHARING);
                        }
                    },
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            new FNAlertDialog(requireContext(), 3)
                                .setTitleText(getString(R.string.alert_reminder_title))
                                .setContentText(getString(R.string.alert_sharing_stop_group_message))
                                .setConfirmText(getString(R.string.confirm_cancel))
                                .setCancelText(getString(R.string.btn_ok))
                                .setCancelClickListener(
                                    new FNAlertDialog.OnSweetClickListener() {

                                        @Override
                                        public void onClick(FNAlertDialog sDialog) {
                                            sDialog.dismiss();
                                            cacheManager.stopSharing(
                                                Long.valueOf(groupId),
                                                new SwitchListener() {

                                                    @Override
                                                    public void onToggle(boolean enabled, final Runnable c) {
                                                        if (enabled) {
                                                            new RealmWorkerThread(
                                                                new RealmThreadTask() {

                                                                    @Override
                                                                    public void run() {
                                                                        currentGroup.setLocationSharing(false);
                                                                        post(c);
                                                                    }
                                                                }
                                                            )
                                                                .start();
                                                        } else {
                                                            c.run();
                                                        }
                                                    }
                                                }
                                            );
                                        }
                                    }
                                )
                                .show();
                        }
                    }
                );
                // Only group mode unlocks the drawer; every other mode locks it closed so a swipe
                // cannot open the group panel mid-task.
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                // The title shows online members against all known members, for example "Team
                // (3/7)" when 3 of the 7 entries in memberMap are online.
                bar.setTitleDefaultColor(
                    currentGroup.getName() + " (" + groupManager.getOnlineMembers(currentGroup).size() + "/" + memberMap.size() + ")",
                    Gravity.START,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            locationController.show(currentGroup, memberMap.values());
                        }
                    }
                );

                bar.setStartImage(
                    R.drawable.btn_nav_arrow_left_back,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            finish2();
                        }
                    }
                );

                // This runs after reset() on every state change, so the sharing and menu buttons
                // are re-added each time rather than piling up.
                setupActionBarButtons();
                // With no bulletins, the bulletin board and bottom layout keep whatever visibility
                // they already had.
                if (bulletinsById.size() > 0) {
                    if (bulletinBoardView.isMinimized()) {
                        bottomLayout.setVisibility(View.VISIBLE);
                    } else {
                        bulletinBoardView.setVisibility(View.VISIBLE);
                        bottomLayout.setVisibility(View.GONE);
                    }
                }

                // addPinButton and backButton are reused here as indicators for unseen pins and
                // audio guides.
                addPinButton.setVisibility(hasUnseenPins() ? View.VISIBLE : View.GONE);
                backButton.setVisibility(audioGuides.size() > 0 ? View.VISIBLE : View.GONE);

                overlayViewS.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                overlayViewR.setVisibility(View.VISIBLE);
            } else if (isSelectingPlace) {
                bar.applyCover(true, getResources().getColor(R.color.dw_white), 1f);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                bar.setTitleDefaultColor(getString(R.string.title_drawing_select_place), Gravity.CENTER, null);
                bar.setHint(getString(R.string.drawing_select_place_message));
                bar.setStartImage(
                    R.drawable.btn_nav_arrow_left_back,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            finish2();
                        }
                    }
                );
                bar.setEndText(
                    getString(R.string.confirm_start),
                    getResources().getColor(R.color.dw_primary),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            drawerView.clearDrawing();
                            drawerView.setDrawable(true);
                            drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                            drawerView.setOnDrawingListener(drawingListener);
                            // Assigning 4 replaces every other bit, including bar-hidden, so the
                            // screen moves straight from place selection to drawing only.
                            cameraLockFlags = 4;
                            applyViewState();
                            // checkInHelper is shown only after applyViewState has rebuilt the
                            // views for drawing mode.
                            checkInHelper.show(getView());
                            checkInHelper.setListener(drawingHintCallback);
                        }
                    }
                );
                overlayViewS.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                overlayViewR.setVisibility(View.GONE);

                bulletinBoardView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                addPinButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
            } else if (isDrawing) {
                bar.applyCover(true, getResources().getColor(R.color.dw_white), 1f);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                bar.setTitleDefaultColor(getString(R.string.title_drawing_draw), Gravity.CENTER, null);
                bar.setHint(getString(R.string.drawing_draw_message));
                bar.setStartImage(
                    R.drawable.btn_nav_arrow_left_back,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            finish2();
                        }
                    }
                );
                bar.setEndText(
                    getString(R.string.confirm_finish),
                    getResources().getColor(R.color.dw_primary),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            // The progress overlay is shown before the asynchronous connectivity
                            // check, so the no-network path must hide it again.
                            createRouteProgress();
                            // The drawing tip is dismissed before the result is known, so it does
                            // not come back if the network check fails.
                            checkInHelper.dismiss();
                            ConnectionReceiver.checkConnectivity(
                                requireContext(),
                                new ConnectionReceiver.ConnectionListener() {

                                    @Override
                                    public void onConnectionChecked(boolean isConnected) {
                                        if (isConnected) fetchMapRegion();
                                        else {
                                            hideRouteProgress();
                                            AlertDialogs.showTextDialog(requireContext(), getString(R.string.title_create_drawing), getString(R.string.msg_no_network));
                                        }
                                    }
                                }
                            );
                        }
                    }
                );
                bulletinBoardView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);

                addPinButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
            } else if (isRouteEditing) {
                bar.applyCover(true, getResources().getColor(R.color.dw_primary), 1f);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                // action rebuilds the Confirm button; it runs now and again on each title edit, so
                // its color always matches the current route.
                Runnable action = new Runnable() {

                    @Override
                    public void run() {
                        // A route needs at least two points. With fewer, the button is grayed out
                        // and its click does nothing.
                        int colorId = createRouteView.getRoutePoints().length > 1 ? R.color.dw_white : R.color.dw_gray5;
                        bar.setEndText(
                            getString(R.string.confirm_confirm),
                            getResources().getColor(colorId),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Tracker.start();
                                    if (createRouteView.getRoutePoints().length > 1) {
                                        createRouteProgress();

                                        ConnectionReceiver.checkConnectivity(
                                            requireContext(),
                                            new ConnectionReceiver.ConnectionListener() {

                                                @Override
                                                public void onConnectionChecked(boolean isConnected) {
                                                    // saveRoute() is called from the connectivity
                                                    // callback; the progress overlay stays up until that
                                                    // path clears it.
                                                    if (isConnected) saveRoute();
                                                    else {
                                                        hideRouteProgress();
                                                        AlertDialogs.showTextDialog(
                                                            requireContext(),
                                                            editingRoute == null ? getString(R.string.msg_create_route_failed) : getString(R.string.msg_update_route_failed),
                                                            getString(R.string.msg_no_network)
                                                        );
                                                    }
                                                }
                                            }
                                        );
                                    }
                                }
                            }
                        );
                    }
                };

                final String handle = groupInfo.getDisplayName();
                // The default title replaces the ${MEMBER} token with the user's display name; it
                // is also passed as the hint shown when the field is empty.
                String defaultMsg = getString(R.string.title_member_route).replace("${MEMBER}", handle);
                // currentGroupId stores the editable title text here, not a group id. It is seeded
                // with the default only once and then keeps the user's edits.
                if (currentGroupId == null) {
                    currentGroupId = defaultMsg;
                }
                bar.setEditableTitle(
                    currentGroupId,
                    getResources().getColor(R.color.dw_white),
                    defaultMsg,
                    getResources().getColor(R.color.dw_gray7_50),
                    Gravity.CENTER,
                    new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Every keystroke writes the title back and rebuilds the end button.
                            currentGroupId = s.toString();
                            action.run();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    }
                );

                action.run();

                bar.setStartImage(
                    R.drawable.btn_nav_x_close_white,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            // After finish2(), the tracking indicator is recomputed, since leaving
                            // route editing can reveal a tracking session running in the
                            // background.
                            finish2();
                            trackingIndicator.setVisibility(
                                createTrackingView.getTrackingState() != 0 && createTrackingView.getVisibility() == View.GONE && selectedUser != null && selectedUser.getGroupId() == currentGroup.getId()
                                    ? View.VISIBLE
                                    : View.GONE
                            );
                        }
                    }
                );

                bulletinBoardView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);

                addPinButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
            } else if (isTrackingMode) {
                bar.applyCover(true, getResources().getColor(R.color.dw_primary), 1f);
                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                Runnable action = new Runnable() {

                    @Override
                    public void run() {
                        // In tracking mode the Details button is always white; it never depends on
                        // the title, although action is still re-run on each edit.
                        int colorId = R.color.dw_white;
                        bar.setEndText(
                            getString(R.string.btn_detail),
                            getResources().getColor(colorId),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Tracker.start();
                                    createTrackingView.toggleGpsInfo();
                                }
                            }
                        );
                    }
                };
                final String handle = groupInfo.getDisplayName();
                String defaultMsg = getString(R.string.title_member_route).replace("${MEMBER}", handle);
                // Route editing and tracking share currentGroupId, so a title typed in one mode
                // carries over to the other.
                if (currentGroupId == null) {
                    currentGroupId = defaultMsg;
                }
                bar.setEditableTitle(
                    currentGroupId,
                    getResources().getColor(R.color.dw_white),
                    defaultMsg,
                    getResources().getColor(R.color.dw_gray7_50),
                    Gravity.CENTER,
                    new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            currentGroupId = s.toString();
                            action.run();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    }
                );
                action.run();

                bar.setStartImage(
                    R.drawable.ic_basic_arrow_left_dk_normal,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            finish2();
                        }
                    }
                );

                bulletinBoardView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                addPinButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
            }

            // The location search view overrides whatever the mode branch built: it drops the
            // cover, locks the drawer and replaces the end views.
            if (locationSearchView.getVisibility() == View.VISIBLE) {
                bar.setCoverMode(false);

                bar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                bar.setTitleDefaultColor(getString(R.string.title_pin_place), Gravity.CENTER, null);
                bar.resetEndViews();
                bar.setStartImage(
                    R.drawable.btn_nav_arrow_left_back,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Tracker.start();
                            finish2();
                        }
                    }
                );
                bulletinBoardView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
            }

            // Any expanded or anchored panel, or an open chat, hides the bar. This runs after the
            // mode branches, so it overrides their bar.show state.
            if (
                pinPanel.isPanelExpanded() ||
                chatPanel.isChatOpen() ||
                postPanel.isPanelExpanded() ||
                pinPanel.getPanelState() == SlidingUpPanel.PanelState.ANCHORED ||
                postPanel.getPanelState() == SlidingUpPanel.PanelState.ANCHORED
            ) {
                bar.hide();
            } else {
                bar.show();
            }

            // Views tied to a mode are shown only for their own mode bit, so leaving a mode hides
            // its view.
            topLayout.setVisibility((isGroupMode || isSelectingPlace) ? View.VISIBLE : View.GONE);
            chatPanel.setVisibility(isGroupMode ? View.VISIBLE : View.GONE);
            drawerView.setVisibility(isDrawing ? View.VISIBLE : View.GONE);
            createRouteView.setVisibility(isRouteEditing ? View.VISIBLE : View.GONE);
            createTrackingView.setVisibility(isTrackingMode ? View.VISIBLE : View.GONE);
            // The indicator appears only when tracking is running but its view is hidden, and the
            // tracked user belongs to the group currently shown.
            trackingIndicator.setVisibility(
                (
                        createTrackingView.getTrackingState() != 0 &&
                        createTrackingView.getVisibility() == View.GONE &&
                        selectedUser != null &&
                        selectedUser.getGroupId() == currentGroup.getId()
                    )
                    ? View.VISIBLE
                    : View.GONE
            );
        }
    }

    /**
     * Hands every bulletin to the list panel and sets the board title from the newest one.
     */
    private void updateTitleFromLatestPost() {
        bottomListPanel.setBulletins(bulletinsById.values());
        // 轉換列表
        ArrayList<Message2> bulletins = new ArrayList<>(bulletinsById.values());
        Collections.sort(
            bulletins,
            new Comparator<Message2>() {

                @Override
                public int compare(Message2 item1, Message2 item2) {
                    // Arguments are reversed to sort newest first by creation time.
                    return Long.compare(item2.getCreatedAt(), item1.getCreatedAt());
                }
            }
        );

        // With no bulletins, the board title is left as it was rather than cleared.
        if (bulletins.size() > 0) {
            Message2 bulletin = bulletins.get(0);
            // A limit of 2 keeps only the first line as the title; for example "Meet\nat 5" gives
            // "Meet". split always returns at least one element, so content[0] exists.
            String[] content = bulletin.getContent().split("\n", 2);
            bulletinBoardView.setTitle(content.length > 0 ? content[0] : "");
        }
    }
}
