/*
 * Lists the signed-in user's groups, keeps that list current, and turns the location-sharing
 * switch on each row into check-in start and stop calls. Loads go through UserRemote queries that
 * all report to loadCallback, which rebuilds groupsById and then either opens a pending group's
 * map or re-renders the list and syncs sharing state with CheckInManager. Realtime events,
 * track-id changes and invite pushes also lead back to a reload or a re-render. The owner and any
 * pending ids must be set before the view is created, because onCreateView starts the first load.
 * Listeners added in onCreateView are removed in onDestroyView.
 */
package com.alrivel.doweing.channel;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.zenlavik.fnmapkit.MapManager;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.AudioCategory;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.data.callback.GenericPairConsumer;
import com.alrivel.doweing.data.callback.ModelSingleConsumer;
import com.alrivel.doweing.data.callback.ValueModelConsumer;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.query.ContentQuery;
import com.alrivel.doweing.events.filter.EventDispatcher;
import com.alrivel.doweing.fragment.group.GroupMapFragment;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.callback.RouteListener;
import com.alrivel.doweing.callback.SwitchListener;
import com.alrivel.doweing.callback.TrackIdListener;
import com.alrivel.doweing.model.TrackRecord;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.CreateGroupFragment;
import com.alrivel.doweing.f.account.group.GroupListAdapter;
import com.alrivel.doweing.f.account.group.GroupListItem;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.alrivel.doweing.widget.FNSwitch;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Setters called before the view exists decide what is loaded and whether a map opens right after
 * loading.
 */
public class GroupListFragment extends BaseFragment
{
    private final static String TAG = GroupListFragment.class.getSimpleName();
    /**
     * Passed to every UserRemote call, so it must be set through setOwner before onCreateView
     * runs.
     */
    private UserItem owner;
    private LoadingDialog loadingDialog;
    /**
     * Id of a group to open once loading finishes. loadCallback nulls it whether or not the group
     * is in the result, so it takes effect on one load only.
     */
    private Long pendingGroupId = null;
    private Long pendingPinId = null;
    private Long pendingRouteId = null;
    private Long pendingDrawingId = null;
    private Long pendingPostId = null;

    private GuideManager tutorialGuide = GuideManager.getInstance();
    private RealtimeGroupManager dataManager = RealtimeGroupManager.getInstance();
    CheckInManager selectionManager = CheckInManager.getInstance();
    private MapManager mapManager = MapManager.getInstance();
    private ResponsiveScaler layoutScaler;
    /**
     * Passed to GroupMapFragment.launch with the pending group and reset to false right after that
     * launch.
     */
    private boolean openOnLoad = false;
    /**
     * A null keyword means no search is active. It decides which empty view refreshGroupsView
     * shows and whether buildQuery sends any keywords.
     */
    private String searchKeyword = null;
    private AudioCategory searchFilter = null;
    private GroupSelectionListener selectionListener;
    /**
     * Groups from the latest successful load, keyed by id. Each load clears and refills it, and
     * event listeners look groups up here by target id.
     */
    private HashMap<Long, Group> groupsById = new HashMap<>();
    /**
     * The rows given to the adapter in onCreate. refreshGroupsView rebuilds it as one title row
     * followed by one row per group, so a size of 1 means there are no groups.
     */
    private ArrayList<GroupListItem> listItems = new ArrayList<>();

    private Button createGroupButton;
    private GroupListAdapter adapter;
    private FNListView listView;
    private View emptyView, searchEmptyView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // init resizer
        layoutScaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);

        // The adapter is built here rather than in onCreateView, so the same instance survives
        // view recreation.
        adapter = new GroupListAdapter(requireContext(), listItems, groupActionListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_group_list, container, false);

        // apply responsive scale
        layoutScaler.scaleTree(view);

        // query views
        listView = view.findViewById(R.id.lv_groups);
        emptyView = view.findViewById(R.id.group_empty);
        searchEmptyView = view.findViewById(R.id.search_group_empty);
        createGroupButton = view.findViewById(R.id.btn_create_group);

        // bind listeners
        createGroupButton.setOnClickListener(createClickListener);

        // setup list view
        listView.setCacheColorHint(0);
        listView.setSelector(R.color.transparent);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        // Two loads are started with the same query and callback; each completed response runs
        // loadCallback again and rebuilds the list.
        UserRemote.queryUserGroups(owner, buildQuery(), loadCallback);
        UserRemote.pullUserGroups(owner, buildQuery(), loadCallback);

        // These registrations are undone in onDestroyView. Keeping the two sides paired stops
        // callbacks from reaching a fragment whose views are gone.
        selectionManager.addCheckInListener(groupEventListener);
        dataManager.addListener(dataChangeListener);

        return view; // returning the layout file after inflating
    }


    @Override
    public void onDestroyView()
    {
        // Removal happens before super.onDestroyView so no event can arrive while the views are
        // being released.
        dataManager.removeListener(dataChangeListener);
        selectionManager.removeCheckInListener(groupEventListener);

        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Only the title row is present, so no groups were loaded and the empty placeholder is
        // shown.
        if (listItems.size() == 1)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);

    }

    /**
     * Opens a group's map when its row is tapped. Title rows and groups that are not GroupLocation
     * do nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Tracker.start();
            GroupListItem item = listItems.get(position);
            if (!item.isTitle && item.group instanceof GroupLocation)
            {
                String[] neededPermissions = mapManager.getRequiredPermissions(requireContext());

                // An EXPECTANT or INVITEE role means the user has not joined yet, so the map is
                // not opened for them.
                boolean expectant = item.group.getRole() == MemberRole2.EXPECTANT;
                boolean invitee = item.group.getRole() == MemberRole2.INVITEE;

                if (neededPermissions.length != 0)
                {
                    // When map permissions are still missing, this tap only asks for them. The
                    // user must tap again after granting them to open the map.
                    ActivityCompat.requestPermissions(requireActivity(), neededPermissions, 0);
                }
                else if (!(expectant || invitee))
                {
                    // only joined members open the group map
                    GroupMapFragment.launch(false, owner, (GroupLocation) item.group, false, false,null,null, null, null);
                }
            }
        }
    };

    private GroupListAdapter.GroupActionListener groupActionListener = new GroupItemActions(this);

    /**
     * Static class that holds an explicit fragment reference and sends row button actions back to
     * the fragment's methods.
     */
    static class GroupItemActions implements GroupListAdapter.GroupActionListener
    {
        final GroupListFragment fragment;

        GroupItemActions(GroupListFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onReject(Group group)
        {
            // Rejecting applies only to pending invitations. For any other role the tap has no
            // effect and no loading dialog is shown.
            if (group.getRole() == MemberRole2.INVITEE)
            {
                fragment.ensureLoadingDialog();
                fragment.rejectInvitation(group);
            }
        }

        /**
         * Switching on starts an eight-hour check-in and saves the enabled state. Switching off
         * removes the check-in. When CheckInManager reports failure, the switch is moved back so
         * the UI matches the real state.
         */
        @Override
        public void onLocationChanged(final GroupLocation location, final FNSwitch switchView, boolean active)
        {
            if (active)
            {
                final long now = System.currentTimeMillis();
                // The end time is eight hours from now: DateUtils.HOUR_IN_MILLIS * 8 = 28,800,000
                // ms added to the current clock.
                final long endTime = now + DateUtils.HOUR_IN_MILLIS * 8 ;
                final TrackRecord record = new TrackRecord(location.getId(), endTime, location.getInterval(), location.getPrecision());
                fragment.selectionManager.startCheckInRecord(fragment.requireActivity(), record, new SwitchListener()
                {
                    @Override
                    public void onToggle(boolean enabled, final Runnable runnable)
                    {
                        if (enabled)
                        {
                            // The group fields are written on a RealmWorkerThread; the completion
                            // runnable and toast are then posted back via post.
                            new RealmWorkerThread(new RealmThreadTask() {
                                @Override
                                public void run() {
                                    location.setEnabled(true);
                                    location.setDuration(DateUtils.HOUR_IN_MILLIS * 8);
                                    location.setEndTime(endTime);
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            runnable.run();
                                            // The ${GROUP_NAME} placeholder in the toast text is
                                            // replaced with the group's name, or an empty string.
                                            ToastHelper.showToast(fragment.requireContext(), fragment.getString(R.string.toast_sharing_add_1h).replace("${GROUP_NAME}", location.getNameOrEmpty()), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            // Start failed, so the switch is set back to off after the manager's
                            // runnable has run.
                            runnable.run();
                            switchView.setChecked(false);
                        }
                    }
                });
            } else {
                fragment.selectionManager.removeCheckIn(location.getId(), new SwitchListener() {
                    @Override
                    public void onToggle(boolean enabled, final Runnable runnable)
                    {
                        if (enabled)
                        {
                            new RealmWorkerThread(new RealmThreadTask() {
                                @Override
                                public void run() {
                                    // Only the enabled flag is cleared. The stored end time and
                                    // duration are left as they are.
                                    location.setEnabled(false);
                                    post(runnable);
                                }
                            }).start();
                        } else
                        {
                            // Removal failed, so the switch is set back to on, because sharing is
                            // still active.
                            runnable.run();
                            switchView.setChecked(true);
                        }
                    }
                });
            }
        }

        /**
         * Accepting and cancelling show the shared loading dialog first. The matching request
         * callback dismisses it.
         */
        @Override
        public void onAccept(Group item)
        {
            fragment.ensureLoadingDialog();
            fragment.acceptInvitation(item);
        }

        @Override
        public void onCancel(Group group)
        {
            fragment.ensureLoadingDialog();
            fragment.cancelApply(group);
        }
    }

    /**
     * Accepts an invitation on the server. On success it re-queries the list so the group's new
     * role appears; on failure it shows the API error.
     */
    private void acceptInvitation(final Group group)
    {
        UserRemote.acceptUserGroup(this.owner, group, new GenericPairConsumer<UserItem, Group>()
        {
            @Override
            public void onDataReady(ApiError err, UserItem owner, Group group)
            {
                Tracker.start();
                // The response may arrive after the fragment has been detached. Returning early
                // avoids requireContext throwing, and the loading dialog is not dismissed on that
                // path.
                if (!isAdded())
                {
                    return;
                }
                dismissLoadingDialog();
                if (err == null)
                {
                    // The outer owner field is used because the callback's own owner parameter
                    // hides it.
                    UserRemote.queryUserGroups(GroupListFragment.this.owner, buildQuery(), loadCallback);
                    AlertDialogs.showInfoDialog(requireContext(), getString(R.string.dialog_invitation_accepted), getString(R.string.dialog_invitation_accepted));
                }
                else
                {
                    AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.dialog_invitation_accept_failed), err);
                }
            }
        });
    }

    /**
     * Rejecting an invitation uses the same quit call as leaving a group. The flow is the same as
     * acceptInvitation except for the dialog texts.
     */
    private void rejectInvitation(final Group group)
    {
        UserRemote.quitUserGroup(owner, group, new ValueModelConsumer<UserItem, Group>()
        {
            @Override
            public void onDataReady(ApiError err, UserItem owner, Group group)
            {
                Tracker.start();
                if (!isAdded())
                {
                    return;
                }
                dismissLoadingDialog();
                if (err == null)
                {
                    UserRemote.queryUserGroups(GroupListFragment.this.owner, buildQuery(), loadCallback);
                    AlertDialogs.showInfoDialog(requireContext(), getString(R.string.dialog_invitation_rejected), getString(R.string.dialog_invitation_rejected));
                }
                else
                {
                    AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.dialog_invitation_reject_failed), err);
                }
            }
        });
    }

    /**
     * Reacts to realtime group messages. Only groups already in groupsById are refreshed, and a
     * reset pulls the whole list again.
     */
    private EventDispatcher dataChangeListener = new EventDispatcher()
    {

        @Override
        public void handleEvent(long targetId, Message2 message2)
        {
            // Events for groups that are not loaded are ignored, so nothing is re-rendered for
            // them.
            Group data = groupsById.get(targetId);
            if (data == null)
            {
                return;
            }
            data.refresh();
            refreshGroupsView();
        }

        @Override
        protected Long[] getAllowedIds()
        {
            // The allowed ids come from a fresh copy of the current keys. Ids from a newer load
            // take effect without registering again.
            return groupsById.keySet().toArray(new Long[0]);
        }

        @Override
        public void dispatchEvent(long targetId, Message2 event)
        {
            Group data = groupsById.get(targetId);
            if (data == null)
            {
                return;
            }
            data.refresh();
            refreshGroupsView();
        }

        @Override
        protected Long[] getAllowedTargets()
        {
            return null;
        }

        // After a reset the local state may be stale, so the full group list is pulled from the
        // server again.
        @Override
        public void onReset()
        {
            UserRemote.pullUserGroups(owner, buildQuery(), loadCallback);

        }
    };
    /**
     * Shared completion handler for every list load: initial, after accept, reject or cancel,
     * after a search, after a reset and after an invite push.
     */
    private GenericModelListConsumer<UserItem> loadCallback = new GenericModelListConsumer<UserItem>()
    {
        @Override
        public void onDataReady(ApiError error, UserItem owner, ArrayList<Group> groups)
        {
            Tracker.start();
            if (!isAdded())
            {
                return;
            }
            // On error the current list and groupsById are kept, and no dialog is shown.
            if (error == null)
            {
                // The map is rebuilt from scratch, so groups missing from this response disappear
                // from the list.
                groupsById.clear();
                Group targetModel = null;
                for (Group item : groups)
                {
                    long id = item.getId();
                    // The pending id is cleared as soon as it matches, so the map for that group
                    // opens once per setPendingGroupId call.
                    if (pendingGroupId != null && id == pendingGroupId)
                    {
                        pendingGroupId = null;
                        targetModel = item;
                    }
                    groupsById.put(id, item);
                }

                // A matched location group opens its map with the pending pin, route, drawing and
                // post ids. The list is not re-rendered on this path. A matched group of another
                // type falls through to the normal refresh.
                if ((targetModel instanceof GroupLocation))
                {
                    GroupMapFragment.launch(false, GroupListFragment.this.owner, (GroupLocation) targetModel, openOnLoad, false, pendingPinId, pendingRouteId, pendingDrawingId, pendingPostId);
                    // The detail ids are cleared only after a launch. Until then they stay set for
                    // the next matching load.
                    pendingPinId = null;
                    pendingRouteId = null;
                    pendingDrawingId = null;
                    pendingPostId = null;
                    openOnLoad = false;
                } else
                {
                    // Order matters: the list is rendered first, then sharing state is synced,
                    // then the locked group is reported to the listener.
                    refreshGroupsView();
                    applyGroupSettings();
                    refreshActiveGroupState();
                }
                // pending group is not in the user's list: load it on its own
                if (pendingGroupId != null)
                {
                    // The pending id was not in the user's list, so the group is fetched on its
                    // own.
                    GroupApi.pullGroup(pendingGroupId, new ModelSingleConsumer<Group>()
                    {

                        @Override
                        public void onDataReady(ApiError err, Group group)
                        {
                            if (err == null)
                            {
                                // The group is handed to the listener only if the user has no role
                                // in it (EMPTY) and it is not a CHANNEL. Other outcomes are
                                // dropped without notice.
                                if (group.getRole().equals(MemberRole2.EMPTY) && !group.getType().equals(Visibility.CHANNEL) && selectionListener != null)
                                {
                                    selectionListener.onGroupSelected(group);
                                }

                            } else if (isAdded())
                            {
                                AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.alert_group_not_exist), err);
                            }
                        }

                    });
                    // Cleared right after the request is sent, so a reload that finishes before
                    // this response does not fetch the group a second time.
                    pendingGroupId = null;
                }
            }
        }
    };

    /**
     * Withdraws a pending join request with the same quit call as rejectInvitation. On success it
     * re-queries the list and confirms with a dialog.
     */
    private void cancelApply(final Group group)
    {
        UserRemote.quitUserGroup(this.owner, group, new ValueModelConsumer<UserItem, Group>()
        {
            @Override
            public void onDataReady(ApiError err, UserItem owner, Group group)
            {
                Tracker.start();
                if (!isAdded())
                {
                    return;
                }
                dismissLoadingDialog();
                if (err == null)
                {
                    UserRemote.queryUserGroups(GroupListFragment.this.owner, buildQuery(), loadCallback);
                    AlertDialogs.showInfoDialog(requireContext(), getString(R.string.group_cancel_apply_title), getString(R.string.msg_group_cancel_apply_successfully));
                }
                else
                {
                    AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.msg_group_cancel_apply_failed), err);
                }
            }
        });
    }

    /**
     * 應用每個群組設定，若是有超時或未啟用則移除
     */
    private void applyGroupSettings()
    {
        Tracker.start();
        // Sorts each location group by stored state against the active check-ins. Enabled,
        // unexpired and inactive groups get a record to start. Enabled, expired and inactive
        // groups are disabled. Groups that are active but disabled or expired are collected to
        // stop. Example: with now = 1000, a group enabled until 2000 and not active is started; if
        // its end were 500 it would be disabled instead.
        ArrayList<Long> ids = selectionManager.getActiveIds();
        HashMap<Long, TrackRecord> trackRecords = new HashMap<>();
        ArrayList<Long> groupIds = new ArrayList<>();
        final long now = System.currentTimeMillis();
        for (Group group : groupsById.values())
        {
            if (group instanceof GroupLocation)
            {
                final GroupLocation location = (GroupLocation) group;
                long groupId = location.getId();
                if (location.isEnabled())
                {
                    long endTime = location.getEndTime();
                    // Unexpired and already active: nothing to do, so the loop skips to the next
                    // group.
                    if (endTime > now)
                    {
                        if (!ids.contains(groupId))
                        {
                            TrackRecord record = new TrackRecord(groupId, endTime, location.getInterval(), location.getPrecision());
                            trackRecords.put(groupId, record);
                        }
                        continue;
                    } else if (!ids.contains(groupId))
                    {
                        // Expired without an active check-in: only the stored flag is cleared, and
                        // no manager call is needed.
                        new RealmWorkerThread(new RealmThreadTask() {
                            @Override
                            public void run() {
                                location.setEnabled(false);
                            }
                        }).start();
                        continue;
                    }
                } else if (!ids.contains(groupId))
                {
                    // Neither enabled nor active already matches, so the group is skipped.
                    continue;
                }
                // Reached only for active groups that are disabled or expired, whose check-in must
                // be stopped.
                groupIds.add(groupId);
            }
        }
        // This runs even when there are no records, with an empty list.
        selectionManager.startCheckIn(requireActivity(), new ArrayList<>(trackRecords.values()), new SwitchListener()
        {

            @Override
            public void onToggle(boolean success, final Runnable done)
            {
                if (success)
                {
                    done.run();
                } else
                {
                    // On failure each attempted group's enabled flag is reset to whether the
                    // manager reports it active now, then the list is re-rendered.
                    final ArrayList<Long> updatedIds = selectionManager.getActiveIds();
                    new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            // The values are copied into a new list before iterating on the worker
                            // thread.
                            ArrayList<Group> groupDataList = new ArrayList<>(groupsById.values());
                            for (Group group : groupDataList) {
                                if (group instanceof GroupLocation) {
                                    if (trackRecords.containsKey(group.getId())) {
                                        ((GroupLocation) group).setEnabled(updatedIds.contains(group.getId()));
                                    }
                                }
                            }
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    done.run();
                                    refreshGroupsView();
                                }
                            });
                        }
                    }).start();
                }
            }
        });
        // Stops the collected check-ins. On failure only the groups in groupIds are synced to the
        // manager's active ids, as in the start path above.
        selectionManager.removeCheckIns(groupIds.toArray(new Long[0]), new SwitchListener() {
            @Override
            public void onToggle(boolean success, final Runnable done)
            {
                if (success) {
                    done.run();
                } else {
                    final ArrayList<Long> updatedIds = selectionManager.getActiveIds();
                    new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run()
                        {
                            for (Group group : new ArrayList<>(groupsById.values())) {
                                if (group instanceof GroupLocation) {
                                    if (groupIds.contains(group.getId())) {
                                        ((GroupLocation) group).setEnabled(updatedIds.contains(group.getId()));
                                    }
                                }
                            }
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    done.run();
                                    refreshGroupsView();
                                }
                            });
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Makes the locked location group the current one and pins it, unpins the previous current
     * group if it is not locked, and reports the locked group, or null, to the listener.
     */
    private void refreshActiveGroupState()
    {
        Tracker.start();
        Long currentId = selectionManager.getCurrentId();
        Group current = null;
        for (Group group : groupsById.values())
        {
            if (group instanceof GroupLocation)
            {
                final GroupLocation location = (GroupLocation) group;
                long id = location.getId();
                // A locked group becomes current. With several locked groups, the one visited last
                // in HashMap order wins.
                if (location.isLocked())
                {
                    current = group;
                    selectionManager.setCurrentId(id);
                    new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            location.setPinned(true);
                        }
                    }).start();
                    continue;
                }
                // The previous current group is no longer locked, so its route listener is cleared
                // and it is unpinned. The manager's current id itself is not reset here.
                if (currentId != null && currentId == id)
                {
                    selectionManager.setSessionListener((RouteListener) null);
                    new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            location.setPinned(false);
                        }
                    }).start();
                }
            }
        }
        // The field is read into a local once, so the null check and the call use the same
        // reference.
        GroupSelectionListener listener = selectionListener;
        if (listener != null)
        {
            listener.onGroupActivated(current);
        }
    }

    /**
     * Rebuilds the rows from groupsById, sorts them, notifies the adapter, schedules the tutorial
     * hint and picks the empty view that fits.
     */
    private void refreshGroupsView()
    {
        Tracker.start();
        Tracker.Event tracker = Tracker.newEvent();
        listItems.clear();
        // The title row has a null group. The comparator returns 0 whenever either group is null.
        listItems.add(new GroupListItem(getString(R.string.group_private_title)));
        for (Group group : groupsById.values())
        {
            listItems.add(new GroupListItem(group, false));
        }
        Collections.sort(listItems, new Comparator<GroupListItem>()
        {
            @Override
            public int compare(GroupListItem e1, GroupListItem e2)
            {
                // Groups with the newer latest post id come first, with a missing id counted as 0.
                // Example: ids 12 and 7 give Long.compare(7, 12) = -1, so 12 sorts first. Ties go
                // to EXPECTANT, then INVITEE, then by name.
                if (e1.group != null && e2.group != null)
                {
                    long e2Id = e2.group.getLatestPostId() != null ? e2.group.getLatestPostId() : 0;
                    long e1Id = e1.group.getLatestPostId() != null ? e1.group.getLatestPostId() : 0;
                    int c = Long.compare(e2Id, e1Id);

                    boolean e1i = e1.group.getRole() == MemberRole2.EXPECTANT;
                    boolean e2i = e2.group.getRole() == MemberRole2.EXPECTANT;

                    boolean e1e = e1.group.getRole() == MemberRole2.INVITEE;
                    boolean e2e = e2.group.getRole() == MemberRole2.INVITEE;

                    if (c == 0)
                    {
                        if (e1i || e2i)
                        {
                            return e1.group.getRole() == MemberRole2.EXPECTANT ? -1 : 1;
                        } else if (e1e || e2e)
                        {
                            return e1.group.getRole() == MemberRole2.INVITEE ? -1 : 1;
                        } else
                        {
                            return e1.group.getNameOrEmpty().compareTo(e2.group.getNameOrEmpty());
                        }
                    } else
                    {
                        return c;
                    }
                }
                return 0;
            }
        });
        adapter.notifyDataSetChanged();
        // Posted so the check runs after the list has laid out its rows. Row 1 is the first group
        // after the title, and the tutorial points at its location switch.
        listView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (groupsById.size() > 0 && listView.getListChildCount() > 1)
                {
                    View view = listView.getListChildAt(1);
                    View swChecked = view.findViewById(R.id.sw_location);
                    tutorialGuide.show(requireActivity(), swChecked, 2, 1, true);
                }
            }
        });

        // During a search an empty result shows the search placeholder instead of the normal one.
        // The other placeholder is always hidden.
        if (searchKeyword == null)
        {
            emptyView.setVisibility(listItems.size() == 1 ? View.VISIBLE : View.GONE);
            searchEmptyView.setVisibility(View.GONE);
        } else
        {
            searchEmptyView.setVisibility(listItems.size() == 1 ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(View.GONE);
        }
        tracker.record(TAG, "refreshGroupsView");
    }

    /**
     * Builds the query from the current search state. It always asks for OPEN, CLOSED and SECRET
     * groups, and sends an empty keyword array when no search is active.
     */
    private ContentQuery buildQuery()
    {
        ContentQuery.Builder builder = new ContentQuery.Builder();
        builder.setVisibilities(Visibility.OPEN, Visibility.CLOSED, Visibility.SECRET);
        builder.setCategory(searchFilter);
        builder.setKeywords(searchKeyword != null ? new String[]{searchKeyword} : new String[0]);
        return builder.build();
    }

    /**
     * At most one loading dialog exists at a time. A second call while one is showing does
     * nothing, and dismissLoadingDialog resets the field so a new one can be shown.
     */
    final void ensureLoadingDialog()
    {
        Tracker.start();
        if (loadingDialog == null)
        {
            LoadingDialog loadingDialog = new LoadingDialog(requireContext());
            loadingDialog.show();
            this.loadingDialog = loadingDialog;
        }
    }

    private void dismissLoadingDialog()
    {
        Tracker.start();
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Receives onGroupActivated after each normal load and onGroupSelected for pending groups the
     * user has not joined. Null turns both off.
     */
    public void setSelectionListener(GroupSelectionListener selectionListener)
    {
        this.selectionListener = selectionListener;
    }

    /**
     * Must be called before the view is created, because onCreateView uses the owner right away.
     */
    public void setOwner(UserItem owner)
    {
        this.owner = owner;
    }

    /**
     * An invite push with type user.invited and both group and inviter keys triggers a fresh pull,
     * so the new invitation appears. All other pushes are ignored.
     */
    @Override
    public void onPushMessage(RemoteMessage message2)
    {
        Map<String, String> data = message2.getData();
        String event = data.get("type");
        if (event != null && event.equals("user.invited") && data.containsKey("group") && data.containsKey("inviter"))
        {
            UserRemote.pullUserGroups(owner, buildQuery(), loadCallback);
        }
    }

    private View.OnClickListener createClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Tracker.start();
            CreateGroupFragment.show(owner, false);
        }
    };

    /**
     * Stores the search state used by buildQuery and reloads. Passing a null keyword switches back
     * to the normal empty view.
     */
    public void applySearch(String keyword, AudioCategory category)
    {
        searchKeyword = keyword;
        searchFilter = category;

        UserRemote.queryUserGroups(owner, buildQuery(), loadCallback);
    }

    /**
     * Takes effect on the next completed load, in which the map opens or the group is fetched on
     * its own.
     */
    public void setPendingGroupId(Long pendingGroupId)
    {
        this.pendingGroupId = pendingGroupId;
    }

    public void setOpenOnLoad(boolean openOnLoad)
    {
        this.openOnLoad = openOnLoad;
    }

    public void setPendingPinId(Long pendingPinId) {
        this.pendingPinId = pendingPinId;
    }

    public void setPendingPostId(Long pendingPostId) {
        this.pendingPostId = pendingPostId;
    }

    public void setPendingRouteId(Long pendingRouteId) {
        this.pendingRouteId = pendingRouteId;
    }

    public void setPendingDrawingId(Long pendingDrawingId) {
        this.pendingDrawingId = pendingDrawingId;
    }

    /**
     * Reacts to CheckInManager track changes by refreshing the affected loaded groups off the main
     * thread, then re-rendering the list on it.
     */
    private TrackIdListener groupEventListener = new TrackIdListener()
    {
        @Override
        public void onTrackIdsChanged(final ArrayList<Long> ids)
        {
            // Ids that are not in groupsById are skipped. The list is re-rendered even if none
            // matched.
            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    for (Long id : ids) {
                        Group group = groupsById.get(id);
                        if (group != null) {
                            group.refresh();
                        }
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            refreshGroupsView();
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onTrackMapChanged(HashMap<Long, TrackRecord> trackMap)
        {

        }

        @Override
        public void onTrackIdsRemoved(final ArrayList<Long> ids)
        {
            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    for (Long id : ids) {
                        Group group = groupsById.get(id);
                        if (group != null) {
                            group.refresh();
                        }
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            refreshGroupsView();
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Implemented by the host to learn which group is locked after a load, and which pending
     * unjoined group was fetched.
     */
    public interface GroupSelectionListener
    {
        /**
         * Called after the groups load with the locked group, or null if there is none.
         *
         * @param group the activated group
         */
        void onGroupActivated(@Nullable Group group);

        /**
         * Called when a pending group that the user has not joined was loaded.
         *
         * @param group the selected group
         */
        void onGroupSelected(@Nullable Group group);
    }
}
