/*
 * Builds the map screen's action bar and overlay visibility from a bit-flag mode held in editMode.
 * updateActionBar decodes the flags and picks one branch in the order group, select-place, draw,
 * route, track, after a map-only check that hides the chrome. Each branch wires the title, the
 * start and end buttons and their listeners, and some of those listeners change editMode and call
 * updateActionBar again. Sharing toggles go through CheckInManager, write the sharing fields on a
 * RealmWorkerThread, and hand the completion Runnable back to the main thread. A location-search
 * check and a sliding-panel check run after the mode branch and override what it set.
 */
package com.alrivel.doweing.group.map;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.DrawingToolBarPopup;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.TrackingGroup;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.model2.enums.MemberRole;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.callback.SwitchListener;
import com.alrivel.doweing.model.TrackRecord;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.bulletin2.BulletinPullerBar;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment whose chrome is rebuilt by updateActionBar from editMode, the member, bulletin and pin
 * collections, and the views held in the fields below.
 */
public class GroupMapFragment extends BaseFragment {
    private ImageView mapIcon;

    private ImageView zoomButton;

    private ImageView compassButton;
    ImageView markerIcon;

    private ImageView autoTrackingIcon;
    private GroupMemberPopup memberPanel;
    private PullRouteModel selectedRoute;
    private GroupPanel memberListPanel;
    private DrawingToolBarPopup routeController;
    private View routeBarView;
    private View chatContainer;
    private View bottomBarView;
    private View bottomView;
    private View chatView;
    DrawerView drawerView;
    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;
    private BulletinPullerBar bulletinPanel;
    private String pendingSearchText;
    private PinItemView pinItemView;
    private GroupLocationSearchView locationSearchView;
    private PinTracker pinTracker;
    UserItem currentGroup;
    GroupLocation currentUser;
    GroupPinSlidingUpPanel pinPanel;
    GroupBottomChatPanel chatPanel;
    GroupPostSlidingUpPanel postPanel;
    private RelativeLayout rootLayout;
    private RelativeLayout bulletinBar;
    private ImageView floatingIcon;
    /**
     * The four managers are taken from their getInstance singletons once, when the fragment is
     * constructed, and reused by every listener built in updateActionBar.
     */
    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager accountManager = CheckInManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    private SpeedCamManager speedCamManager = SpeedCamManager.getInstance();
    /**
     * Member locations keyed by id; its size is the total shown in the group title, and its values
     * are handed to memberPanel when the title is tapped.
     */
    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    /**
     * Only its emptiness is read here: a non-empty map makes the group branch show the bulletin
     * panel or bar.
     */
    private HashMap<Long, Message2> bulletinMap = new HashMap<>();
    HashMap<Long, DrawingItem> drawingMap = new HashMap<>();
    /**
     * Pins scanned after location sharing starts successfully; each one that
     * SpeedCamManager.shouldAlert accepts for the current group is passed to registerAutoCheckIn.
     */
    private ArrayList<PinSector> pendingPins = new ArrayList<>();
    /**
     * A non-empty list makes the compass button visible in group mode.
     */
    private ArrayList<PinSector> audioGuides = new ArrayList<>();
    // bit flags selecting which screen mode the map is in
    int editMode = 1;
    /**
     * Nullable boxed id; it stays null unless other code assigns it.
     */
    private Long pendingFocusId = null;
    /**
     * Compared with currentUser's id to decide whether autoTrackingIcon is shown; null keeps the
     * icon hidden.
     */
    private TrackingGroup focusedGroup = null;

    /**
     * Rebuilds the action bar and shows or hides the overlays for the current editMode, and runs
     * again whenever a listener changes the mode. If several flags are set, the first matching
     * branch wins in the order group, select place, draw, route, track. For example, editMode 0x5
     * gives the group layout, and drawMode only matters for drawerView's visibility further down.
     */
    final void updateActionBar() {
        // Each test masks one bit and compares it with that same bit, so 16 here is 0x10 and 64
        // below is 0x40.
        boolean mapOnlyMode = (editMode & 0x10) == 16;
        boolean groupMode = (editMode & 1) == 1;
        boolean selectPlaceMode = (editMode & 2) == 2;
        boolean drawMode = (editMode & 4) == 4;
        boolean routeMode = (editMode & 8) == 8;
        boolean trackMode = (editMode & 0x40) == 64;
        FNActionBar actionBar = getActionBar();
        // The map-only flag hides all chrome unless the route flag is also set. For example, 0x18
        // falls through to the route branch, while 0x11 hides the bar, the root layout, the chat
        // panel and both map buttons.
        if (mapOnlyMode && !routeMode) {
            actionBar.hide();
            rootLayout.setVisibility(View.GONE);
            chatPanel.setVisibility(View.GONE);
            zoomButton.setVisibility(View.GONE);
            compassButton.setVisibility(View.GONE);
        } else {
            // update action bar
            actionBar.reset();
            if (groupMode) {
                actionBar.applyCover(true, getResources().getColor(R.color.dw_white), 1.0F);
                // The id is captured before the listener is built, so the stop-sharing dialog
                // removes the check-in for the group shown when the bar was built.
                long userId = currentUser.getId();
                actionBar.setGroupSharing(true, userId,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // The first listener opens the member list on its sharing tab.
                                memberListPanel.selectTab(GroupPanel.GroupTab.TAB_SHARING);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // The stop-sharing action is attached to the cancel-click
                                // listener, and that button is labelled with the btn_ok string.
                                // The confirm button carries the confirm_cancel label and has no
                                // listener set here.
                                new FNAlertDialog(requireContext(), 3)
                                        .setTitleText(getString(R.string.alert_reminder_title))
                                        .setContentText(getString(R.string.alert_sharing_stop_group_message))
                                        .setConfirmText(getString(R.string.confirm_cancel))
                                        .setCancelText(getString(R.string.btn_ok))
                                        .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(FNAlertDialog fnAlertDialog) {
                                                fnAlertDialog.dismiss();
                                                // removeCheckIn reports through
                                                // SwitchListener.onToggle. On success the sharing
                                                // flag is cleared on a Realm worker thread and done
                                                // is posted back to the main thread. On failure done
                                                // runs at once with nothing changed.
                                                accountManager.removeCheckIn(userId, new SwitchListener() {
                                                    @Override
                                                    public void onToggle(boolean succ, Runnable done) {
                                                        if (succ) {
                                                            // The Realm write goes on its own worker thread, so
                                                            // done must be marshalled back with runOnMain before
                                                            // it touches views.
                                                            new RealmWorkerThread(new RealmThreadTask() {
                                                                @Override
                                                                public void run() {
                                                                    currentUser.setSharing(false);
                                                                    runOnMain(done);
                                                                }
                                                            }).start();
                                                        } else {
                                                            done.run();
                                                        }
                                                    }
                                                });
                                            }
                                        }).show();
                            }
                        });

                // Only group mode unlocks the navigation drawer; every other branch locks it
                // closed.
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                // current group title
                if (currentUser.isOwner() || currentUser.getRole() == MemberRole.ADMINISTRATOR) {
                    String title = new StringBuilder()
                            .append(currentUser.getName())
                            .append(" (")
                            .append(groupManager.getSubscriberIds(currentUser).size())
                            .append("/")
                            .append(memberMap.size())
                            .append(")").toString();
                    // Both title variants attach the same listener, which opens memberPanel with
                    // the current member collection; only the title text differs.
                    actionBar.setTitleDefaultColor(title, Gravity.START, new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Tracker.start();
                            memberPanel.show(currentUser, memberMap.values());
                        }
                    });
                } else {
                    String title = new StringBuilder()
                            .append(currentUser.getName())
                            .append(" (")
                            .append(memberMap.size())
                            .append(")").toString();
                    actionBar.setTitleDefaultColor(title, Gravity.START, new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Tracker.start();
                            memberPanel.show(currentUser, memberMap.values());
                        }
                    });
                }
                actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Tracker.start();
                        finish2();
                    }
                });
                // Only owners and administrators get the position-signal toggle. Its icon is
                // chosen from getActiveIds when the bar is built, so it changes only when
                // updateActionBar runs again.
                if (currentUser.isOwner() || currentUser.getRole() == MemberRole.ADMINISTRATOR) {
                    actionBar.setEndImage(
                            accountManager.getActiveIds().contains(currentUser.getId())
                                    ? R.drawable.btn_nav_position_signal_on
                                    : R.drawable.btn_nav_position_signal_off,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    Tracker.start();
                                    // Membership in getActiveIds is checked again at click time,
                                    // so a tap stops sharing when the group is active and starts
                                    // it otherwise, whatever icon is shown.
                                    if (accountManager.getActiveIds().contains(currentUser.getId())) {
                                        accountManager.removeCheckIn(currentUser.getId(), new SwitchListener() {
                                            @Override
                                            public void onToggle(boolean succ, Runnable done) {
                                                if (succ) {
                                                    new RealmWorkerThread(new RealmThreadTask() {
                                                        @Override
                                                        public void run() {
                                                            currentUser.setSharing(false);
                                                            runOnMain(done);
                                                        }
                                                    }).start();
                                                } else {
                                                    done.run();
                                                }
                                            }
                                        });
                                    } else {
                                        // share for eight hours
                                        long endTime = System.currentTimeMillis() + 28800000L;
                                        // The record carries the group's own track mode and
                                        // interval, so sharing starts with the group's configured
                                        // settings.
                                        TrackRecord record = new TrackRecord(currentUser.getId(), endTime,
                                                currentUser.getTrackMode(), currentUser.getTrackInterval());
                                        accountManager.startCheckInRecord(requireActivity(), record, new SwitchListener() {
                                            @Override
                                            public void onToggle(boolean succ, Runnable done) {
                                                if (succ) {
                                                    new RealmWorkerThread(new RealmThreadTask() {
                                                        @Override
                                                        public void run() {
                                                            // The sharing flag, duration and end time are
                                                            // written together on the worker thread before
                                                            // control returns to the main thread.
                                                            currentUser.setSharing(true);
                                                            currentUser.setShareDuration(28800000L);
                                                            currentUser.setShareEndTime(endTime);
                                                            runOnMain(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // done runs first, then pendingPins is scanned. The
                                                                    // alert check uses currentGroup's id, while the
                                                                    // record above uses currentUser's id.
                                                                    done.run();
                                                                    for (PinSector sector : pendingPins) {
                                                                        if (SpeedCamManager.shouldAlert(sector.pin, currentGroup.getId())) {
                                                                            registerAutoCheckIn(sector.pin);
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }).start();
                                                } else {
                                                    done.run();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                }

                // This second end image is added for every role. When the member list is open, a
                // tap closes it. When it is closed, owners and administrators open the whole panel
                // and other roles jump to the sharing tab.
                actionBar.setEndImage(
                        R.drawable.btn_nav_more_vertical,
                        currentUser.isOwner() || currentUser.getRole() == MemberRole.ADMINISTRATOR
                                ? new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                Tracker.start();
                                if (memberListPanel.isOpen()) {
                                    memberListPanel.close();
                                } else {
                                    memberListPanel.open();
                                }
                            }
                        }
                                : new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                Tracker.start();
                                if (memberListPanel.isOpen()) {
                                    memberListPanel.close();
                                } else {
                                    memberListPanel.selectTab(GroupPanel.GroupTab.TAB_SHARING);
                                }
                            }
                        });

                // With no bulletins, neither bulletin view is touched here. Otherwise a collapsed
                // panel shows only the compact bar, and an expanded panel is shown with the bar
                // hidden.
                if (this.bulletinMap.size() > 0) { // 公告
                    if (this.bulletinPanel.isCollapsed()) {
                        bulletinBar.setVisibility(View.VISIBLE);
                    } else {
                        bulletinPanel.setVisibility(View.VISIBLE);
                        bulletinBar.setVisibility(View.GONE);
                    }
                }

                // The zoom button depends on shouldShowZoomButton, and the compass on whether any
                // audio guides are loaded.
                zoomButton.setVisibility(this.shouldShowZoomButton() ? View.VISIBLE : View.GONE); // 適當縮放
                compassButton.setVisibility(this.audioGuides.size() > 0 ? View.VISIBLE : View.GONE); // 導覽

                bottomView.setVisibility(View.VISIBLE);
                chatContainer.setVisibility(View.VISIBLE);
                bottomBarView.setVisibility(View.VISIBLE);

                // The chat message view is hidden for owners and administrators and shown to every
                // other role.
                chatView.setVisibility(currentUser.isOwner() || currentUser.getRole() == MemberRole.ADMINISTRATOR ? View.GONE : View.VISIBLE); // 聊天訊息
            } else if (selectPlaceMode) {
                // Select-place mode locks the drawer and hides all bottom, chat, bulletin and
                // map-button views so that only the map and the bar remain.
                actionBar.applyCover(true, getResources().getColor(R.color.dw_white), 1.0F);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // title
                actionBar.setTitleDefaultColor(getString(R.string.title_drawing_select_place), Gravity.CENTER, null);
                actionBar.setHint(getString(R.string.drawing_select_place_message));
                actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Tracker.start();
                        finish2();
                    }
                });
                // Start clears and arms drawerView with the primary pen colour and drawingListener
                // before changing the mode. Assigning 4 replaces every flag, including map-only,
                // so the recursive updateActionBar takes the draw branch. The tool popup is shown
                // after the bar has been rebuilt.
                actionBar.setEndText(getString(R.string.confirm_start), getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Tracker.start();
                        drawerView.clear();
                        drawerView.setDrawable(true);
                        drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                        drawerView.setOnDrawingListener(drawingListener);
                        // switch to drawing mode
                        editMode = 4;
                        updateActionBar();
                        routeController.show(getView());
                        routeController.setOnToolListener(toolBarListener);
                    }
                });
                bottomView.setVisibility(View.GONE);
                chatContainer.setVisibility(View.GONE);
                bottomBarView.setVisibility(View.GONE);
                this.bulletinPanel.setVisibility(View.GONE);
                bulletinBar.setVisibility(View.GONE);
                zoomButton.setVisibility(View.GONE);
                compassButton.setVisibility(View.GONE);
            } else if (drawMode) {
                actionBar.applyCover(true, getResources().getColor(R.color.dw_white), 1.0F);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // title
                actionBar.setTitleDefaultColor(getString(R.string.title_drawing_draw), Gravity.CENTER, null);
                actionBar.setHint(getString(R.string.drawing_draw_message));
                actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Tracker.start();
                        finish2();
                    }
                });
                // Finish shows a progress dialog, dismisses the tool popup and checks
                // connectivity. Only a live connection goes on to fetchVisibleRegion; without one
                // the dialog is dismissed here and a no-network alert is shown.
                actionBar.setEndText(getString(R.string.confirm_finish), getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Tracker.start();
                        ensureProgressDialog();
                        routeController.dismiss();
                        ConnectionReceiver.checkConnectivity(requireContext(), new ConnectionReceiver.ConnectionListener() {
                            @Override
                            public void onConnectionChecked(boolean connected) {
                                if (connected) {
                                    fetchVisibleRegion();
                                } else {
                                    dismissProgressDialog();
                                    AlertDialogs.showTextDialog(
                                            requireContext(),
                                            getString(R.string.title_create_drawing),
                                            getString(R.string.msg_no_network)

                                    );
                                }
                            }
                        });
                    }
                });
                // Draw mode hides the bulletin views and map buttons but leaves the bottom and
                // chat containers as the previous mode set them.
                this.bulletinPanel.setVisibility(View.GONE);
                bulletinBar.setVisibility(View.GONE);
                zoomButton.setVisibility(View.GONE);
                compassButton.setVisibility(View.GONE);
            } else if (routeMode) { // update route
                // Route mode uses a primary-coloured cover and a white close icon, and its title
                // is an editable field.
                actionBar.applyCover(true, getResources().getColor(R.color.dw_primary), 1.0F);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // title
                final FNActionBar titleBar = actionBar;
                // Rebuilds the end button each time it runs, because its colour and the save path
                // depend on how many points the route has. With 1 point the label is grey and a
                // tap does nothing. With 2 or more it is white and a tap checks connectivity, then
                // saves.
                final Runnable actionBarUpadate = new Runnable() {
                    @Override
                    public void run() {
                        int color = getResources().getColor(
                                createRouteView.getRoutePoints().length > 1 ? R.color.dw_white : R.color.dw_gray5);
                        titleBar.setEndText(getString(R.string.confirm_confirm), color,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        Tracker.start();
                                        // The point count is checked again at tap time, so a tap
                                        // on a stale white button after points were removed still
                                        // does nothing.
                                        if (createRouteView.getRoutePoints().length > 1) {
                                            ensureProgressDialog();
                                            ConnectionReceiver.checkConnectivity(requireContext(), new ConnectionReceiver.ConnectionListener() {
                                                @Override
                                                public void onConnectionChecked(boolean connected) {
                                                    if (connected) {
                                                        saveRoute();
                                                    } else {
                                                        dismissProgressDialog();
                                                        // A null selectedRoute means a new route is being
                                                        // created, so the alert title picks the
                                                        // create-failed or update-failed message.
                                                        AlertDialogs.showTextDialog(
                                                                requireContext(),
                                                                selectedRoute == null ? getString(R.string.msg_create_route_failed) : getString(R.string.msg_update_route_failed),
                                                                getString(R.string.msg_no_network)
                                                        );
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                };
                String member = currentGroup.getDisplayName();
                // The ${MEMBER} placeholder is replaced with currentGroup's display name. For
                // example, a template of "${MEMBER} route" with the name "Amy" gives "Amy route".
                String defaultTitle = getString(R.string.title_member_route).replace("${MEMBER}", member);
                // The default is seeded only when nothing is stored, so text typed earlier
                // survives every later updateActionBar call in route or track mode.
                if (this.pendingSearchText == null) {
                    this.pendingSearchText = defaultTitle;
                }
                // The current text is shown in white, with the default title as a faded hint when
                // the field is empty.
                actionBar.setEditTitle(pendingSearchText,
                        getResources().getColor(R.color.dw_white),
                        defaultTitle,
                        getResources().getColor(R.color.dw_gray7_50),
                        Gravity.CENTER,
                        new TextWatcher() {
                            @Override
                            public void beforeTextChanged(final CharSequence s,
                                                          final int start,
                                                          final int count,
                                                          final int after) {
                            }

                            @Override
                            public void onTextChanged(final CharSequence s, final int start,
                                                      final int before,
                                                      final int count) {
                                // Each keystroke stores the whole field text and refreshes the end
                                // button, so the route confirm colour is recomputed after every
                                // edit.
                                pendingSearchText = s.toString();
                                actionBarUpadate.run();
                            }

                            @Override
                            public void afterTextChanged(final Editable s) {
                            }
                        });
                // Run once now so the end button exists before the user types anything.
                actionBarUpadate.run();
                actionBar.setStartImage(R.drawable.btn_nav_x_close_white, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Tracker.start();
                        finish2();
                    }
                });
                this.bulletinPanel.setVisibility(View.GONE);
                bulletinBar.setVisibility(View.GONE);
                zoomButton.setVisibility(View.GONE);
                compassButton.setVisibility(View.GONE);
            } else if (trackMode) {
                // Track mode mirrors route mode's cover, drawer lock and editable title, but its
                // end button is always white and only toggles the GPS info on createTrackingView.
                actionBar.applyCover(true, getResources().getColor(R.color.dw_primary), 1.0F);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // title
                final FNActionBar titleBar = actionBar;
                final Runnable actionBarUpadate = new Runnable() {
                    @Override
                    public void run() {
                        int color = getResources().getColor(R.color.dw_white);
                        titleBar.setEndText(getString(R.string.btn_detail), color, new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                Tracker.start();
                                createTrackingView.toggleGpsInfo();
                            }
                        });
                    }
                };
                String member = currentGroup.getDisplayName();
                String defaultTitle = getString(R.string.title_member_route).replace("${MEMBER}", member);
                if (this.pendingSearchText == null) {
                    this.pendingSearchText = defaultTitle;
                }
                actionBar.setEditTitle(pendingSearchText,
                        getResources().getColor(R.color.dw_white),
                        defaultTitle,
                        getResources().getColor(R.color.dw_gray7_50),
                        Gravity.CENTER,
                        new TextWatcher() {
                            @Override
                            public void beforeTextChanged(final CharSequence s,
                                                          final int start,
                                                          final int count,
                                                          final int after) {
                            }

                            @Override
                            public void onTextChanged(final CharSequence s, final int start,
                                                      final int before,
                                                      final int count) {
                                pendingSearchText = s.toString();
                                actionBarUpadate.run();
                            }

                            @Override
                            public void afterTextChanged(final Editable s) {
                            }
                        });
                actionBarUpadate.run();
                // Before leaving, the back button applies the same autoTrackingIcon rule used at
                // the end of this method, using the view's state at tap time.
                actionBar.setStartImage(R.drawable.ic_basic_arrow_left_dk_normal, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Tracker.start();
                        autoTrackingIcon.setVisibility(createTrackingView.getTrackingState() != 0 &&
                                createTrackingView.getVisibility() == View.GONE &&
                                focusedGroup != null &&
                                focusedGroup.getGroupId() == currentUser.getId()
                                ? View.VISIBLE : View.GONE);
                        finish2();
                    }
                });
                this.bulletinPanel.setVisibility(View.GONE);
                bulletinBar.setVisibility(View.GONE);
                zoomButton.setVisibility(View.GONE);
                compassButton.setVisibility(View.GONE);
            }

            // The location search overlay is checked after the mode branch, so when it is visible
            // its plain, non-cover bar with the pin-place title and back button replaces whatever
            // the branch set, and the bulletin views stay hidden.
            if (locationSearchView.getVisibility() == View.VISIBLE) {
                actionBar.setCoverMode(false);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // title
                actionBar.setTitleDefaultColor(getString(R.string.title_pin_place), Gravity.CENTER, null);
                actionBar.hideHint();
                actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Tracker.start();
                        finish2();
                    }
                });
                this.bulletinPanel.setVisibility(View.GONE);
                bulletinBar.setVisibility(View.GONE);
            }
            // Any expanded sliding panel hides the bar, and this overrides the show or hide state
            // every branch left behind.
            if (pinPanel.isExpanded() || chatPanel.isExpanded() || postPanel.isExpanded()) {
                actionBar.hide();
            } else {
                actionBar.show();
            }

            // Visibility is set from the decoded flags, so each overlay tracks its own bit rather
            // than the branch taken. For example, with 0x5 both the group root layout and
            // drawerView are shown.
            rootLayout.setVisibility(groupMode || selectPlaceMode ? View.VISIBLE : View.GONE);
            chatPanel.setVisibility(groupMode ? View.VISIBLE : View.GONE);
            drawerView.setVisibility(drawMode ? View.VISIBLE : View.GONE);
            createRouteView.setVisibility(routeMode ? View.VISIBLE : View.GONE);
            createTrackingView.setVisibility(trackMode ? View.VISIBLE : View.GONE);
            // The icon shows only when tracking is active, the tracking view is hidden, and the
            // focused tracking group is the current one; a null focusedGroup always hides it.
            autoTrackingIcon.setVisibility(createTrackingView.getTrackingState() != 0 &&
                    createTrackingView.getVisibility() == View.GONE &&
                    focusedGroup != null &&
                    focusedGroup.getGroupId() == currentUser.getId()
                    ? View.VISIBLE : View.GONE);

            // The cast needs rootLayout's parent to be a RelativeLayout, and setLayoutParams
            // re-applies the changed margins.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
            // Owners and administrators get a bottom margin equal to chat_keyboard_height, and
            // every other role gets 0.
            params.setMargins(0, 0, 0, currentUser.isOwner() || currentUser.getRole() == MemberRole.ADMINISTRATOR //動態調整聊天
                    ? this.getResources().getDimensionPixelOffset(R.dimen.chat_keyboard_height)
                    : 0);
            rootLayout.setLayoutParams(params);
        }
    }

}
