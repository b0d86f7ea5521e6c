/*
 * A list screen for the user's subscribed channels, leaving out the ones the user owns. It loads
 * them through UserRemote with a query built from the current keyword and category. Every
 * successful load replaces channelMap, and refreshChannelsView sorts that map into displayItems,
 * which the adapter shows. Realtime events from the shared RealtimeGroupManager refresh single
 * channels, and a reset loads the list again. The pending ids and refresh flag must be set before
 * a load runs: a matching channel then opens GroupMapFragment, and an unmatched pendingId is
 * fetched on its own. Leaving a channel goes through a confirm dialog and a loading dialog, then
 * reports the result to the listener.
 */
package com.alrivel.doweing.group.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.f.account.group.GroupListItem;
import com.alrivel.doweing.ui.adapter.ChannelListAdapter;
import com.alrivel.doweing.model2.AudioCategory;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealmObjectHolder;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.data.callback.ModelSingleConsumer;
import com.alrivel.doweing.data.callback.ValueModelConsumer;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.events.filter.EventDispatcher;
import com.alrivel.doweing.query.ContentQuery;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.callback.RouteListener;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.fnmulticam.widget.FNListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import com.alrivel.doweing.fragment.group.GroupMapFragment;

public class SubscribedChannelFragment2 extends BaseFragment {

    private static final String TAG = SubscribedChannelFragment2.class.getSimpleName();

    /**
     * onChannelLeft carries the result of a leave request. onChannelSelected gets the last locked
     * channel of a load, or null. onChannelFound gets a pending channel the user is not a member
     * of.
     */
    public interface ChannelActionListener {
        void onChannelLeft(Group channel, boolean success);
        void onChannelSelected(Group channel);
        void onChannelFound(Group channel);
    }

    // UI Components
    private ResponsiveScaler scaler;
    private FNListView listView;
    private View emptyView;
    private View emptySearchView;
    private ChannelListAdapter adapter;
    private ChannelActionListener listener;
    private LoadingDialog loadingDialog;

    // Members
    private RealtimeGroupManager eventBus = RealtimeGroupManager.getInstance();
    private CheckInManager session = CheckInManager.getInstance();
    /**
     * Channels from the last successful load, keyed by id, with owned channels left out. It feeds
     * both the event filter and the list rows.
     */
    private HashMap<Long, Group> channelMap = new HashMap<>();
    private AudioCategory category = null;
    /**
     * The adapter holds this same list from onCreate, so it must be changed in place and then
     * followed by notifyDataSetChanged. Assigning a new list would cut off the adapter.
     */
    private ArrayList<GroupListItem> displayItems = new ArrayList<>();
    /**
     * The channel to open once loaded. It is set back to null in loadCallback, both when it
     * matches an item and when a separate lookup starts.
     */
    private Long pendingId = null;
    private UserItem user;
    /**
     * These pending ids and refreshAfterLoad are passed to GroupMapFragment.launch only when the
     * pending channel matches a loaded GroupLocation.
     */
    private Long pendingPinId = null;
    private Long pendingRouteId = null;
    private Long pendingDrawingId = null;
    private Long pendingPostId = null;
    private String keyword = null;
    private boolean refreshAfterLoad = false;

    // Event Routines & Listeners
    private EventDispatcher channelEventListener = new EventDispatcher() {

        @Override
        protected Long[] getAllowedIds() {
            // A snapshot of the loaded channel ids at call time, so events are limited to channels
            // in the last result. It is empty until the first load succeeds.
            return channelMap.keySet().toArray(new Long[0]);
        }

        @Override
        protected Long[] getAllowedTargets() {
            return null;
        }

        @Override
        public void dispatchEvent(final long id, Message2 message) {
            // Ids missing from the map are ignored. Otherwise the stored object is refreshed and
            // the whole list is rebuilt, because the sort order depends on each channel's latest
            // post id.
            final RealmObjectHolder channel = channelMap.get(id);
            if (channel == null) {
                return;
            }

            channel.refresh();
            refreshChannelsView();
        }

        @Override
        public void handleEvent(final long id, Message2 message) {
            RealmObjectHolder channel = channelMap.get(id);
            if (channel == null) {
                return;
            }

            channel.refresh();
            refreshChannelsView();
        }

        @Override
        public void onReset() {
            // Loads again with the current keyword and category, and loadCallback rebuilds the map
            // from the result.
            UserRemote.pullUserGroups(user, buildQuery(), loadCallback);
        }
    };

    // API Callbacks
    private GenericModelListConsumer<UserItem> loadCallback = new GenericModelListConsumer<UserItem>() {

        @Override
        public void onDataReady(ApiError err, UserItem user, ArrayList<Group> items) {
            Tracker.start();
            // A result can come back after the fragment has been detached. Without this guard, the
            // later requireContext and getString calls would throw.
            if (!isAdded()) {
                return;
            }

            if (err == null) {
                channelMap.clear();

                Group pendingGroup = null;
                for (Group item : items) {
                    final long channelId = item.getId();

                    // The pending match is checked before the owner filter, so an owned channel
                    // can still be launched even though it is never listed.
                    if (pendingId != null && channelId == pendingId) {
                        pendingId = null;
                        pendingGroup = item;
                    }

                    // ignore owned-channels
                    if (item.isOwner()) {
                        continue;
                    }
                    channelMap.put(channelId, item);
                }

                // When the pending channel is a GroupLocation, the map opens instead. In this
                // branch the list is not rebuilt and processChannels does not run.
                if (pendingGroup instanceof GroupLocation) {
                    final GroupLocation location = (GroupLocation) pendingGroup;
                    GroupMapFragment.launch(false, SubscribedChannelFragment2.this.user, location, refreshAfterLoad, false, pendingPinId, pendingRouteId, pendingDrawingId, pendingPostId);
                    // The pending ids and refresh flag apply to a single launch and are cleared so
                    // a later load does not reuse them.
                    pendingPinId = null;
                    pendingRouteId = null;
                    pendingDrawingId = null;
                    pendingPostId = null;
                    refreshAfterLoad = false;
                } else {
                    refreshChannelsView();
                    processChannels(items);
                }

                // A pendingId that is still set means no item in this result matched it. The group
                // is fetched by id, and onChannelFound fires only for a CHANNEL the user holds no
                // role in.
                if (pendingId != null) {
                    // the pending group might not exist in the current search query result
                    GroupApi.pullGroup(pendingId, new ModelSingleConsumer<Group>() {

                        @Override
                        public void onDataReady(ApiError err, Group group) {
                            if (!isAdded()) {
                                return;
                            }
                            if (err == null) {
                                if (group.getRole().equals(MemberRole2.EMPTY) && group.getType().equals(Visibility.CHANNEL)) {
                                    if (listener != null) {
                                        listener.onChannelFound(group);
                                    }
                                }
                            } else {
                                AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.alert_group_not_exist), err);
                            }
                        }
                    });

                    // Cleared at once, so a second load that arrives before the response does not
                    // start another lookup.
                    pendingId = null;
                }
            }
        }
    };

    // UI Callbacks
    private ChannelListAdapter.ChannelActionListener adapterClickListener = new ChannelListAdapter.ChannelActionListener() {

        @Override
        public void onChannelSubscribe(GroupLocation location, boolean isSubscribed) {
            // Only a subscribed channel leads to the unsubscribe confirmation. Tapping an
            // unsubscribed one does nothing here.
            if (isSubscribed) {
                showUnsubscribeDialog(location);
            }
        }

        @Override
        public void onChannelCancel(GroupLocation location) {

        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Tracker.start();
            // Positions past the loaded items are ignored, as are items that do not hold a
            // GroupLocation.
            if (position <= displayItems.size() - 1) {
                // Taps are dropped until a user has been set, because launch needs one.
                if (user == null) {
                    return;
                }

                GroupListItem item = displayItems.get(position);
                if (!(item.group instanceof GroupLocation)) {
                    return;
                }
                final GroupLocation location = (GroupLocation) item.group;
                // Opening from a tap passes no pending ids and no refresh flag, unlike the pending
                // launch in loadCallback.
                GroupMapFragment.launch(false, user, location, false, false, null, null, null, null);
            }
        }
    };

    // Public methods
    public void setListener(ChannelActionListener listener) {
        this.listener = listener;
    }

    public void setUser(UserItem user) {
        this.user = user;
    }

    public void setPendingDrawingId(Long pendingDrawingId) {
        this.pendingDrawingId = pendingDrawingId;
    }

    /**
     * Stores the filter and queries at once. Only queryUserGroups runs here, while onCreateView
     * also calls pullUserGroups.
     */
    public void setFilter(String keyword, AudioCategory category) {
        this.keyword = keyword;
        this.category = category;

        UserRemote.queryUserGroups(this.user, this.buildQuery(), loadCallback);
    }

    public void setPendingId(Long id) {
        pendingId = id;
    }

    public void setRefreshAfterLoad(boolean refreshAfterLoad) {
        this.refreshAfterLoad = refreshAfterLoad;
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

    // Override Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scaler works against a 1080 by 1920 reference layout.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
        adapter = new ChannelListAdapter(requireActivity(), displayItems, adapterClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscribed_channel, container, false);
        scaler.scaleTree(view);

        listView = view.findViewById(R.id.lv_channels);
        emptyView = view.findViewById(R.id.view_chanel_empty);
        emptySearchView = view.findViewById(R.id.search_group_empty);

        scaler.scaleTree(view);

        // Transparent cache hint and selector, and zero-height dividers, so the list adds no
        // highlight or separators of its own.
        listView.setCacheColorHint(0x00000000);
        listView.setSelector(R.color.transparent);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        // Load channels
        UserRemote.queryUserGroups(this.user, this.buildQuery(), loadCallback);
        UserRemote.pullUserGroups(this.user, this.buildQuery(), loadCallback);

        // The listener is registered while the view exists and removed in onDestroyView, so events
        // do not rebuild views that are gone.
        eventBus.addListener(channelEventListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        eventBus.removeListener(channelEventListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies visibility from displayItems. Unlike refreshChannelsView, it shows emptyView
        // even while a keyword is set and leaves emptySearchView alone.
        listView.setVisibility(displayItems.size() > 0 ? View.VISIBLE : View.GONE);
        if (displayItems.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    // Private methods
    private void leaveChannel(final Group group) {
        // The loading dialog shown by the confirm button is hidden before the result dialog opens.
        // The channel is not removed from channelMap here.
        UserRemote.quitUserGroup(this.user, group, new ValueModelConsumer<UserItem, Group>() {

            @Override
            public void onDataReady(ApiError err, UserItem key, Group value) {
                Tracker.start();
                if (!isAdded()) {
                    return;
                }
                hideLoading();

                if (err == null) {
                    AlertDialogs.showInfoDialog(requireContext(), getString(R.string.alert_reminder_title), getString(R.string.dialog_unsubscribe_channel_success));
                    if (listener != null) {
                        listener.onChannelLeft(group, true);
                    }
                } else {
                    AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.dialog_leave_group_failed), err);
                    if (listener != null) {
                        listener.onChannelLeft(group, false);
                    }
                }
            }
        });
    }

    private void processChannels(ArrayList<Group> list) {
        Tracker.start();
        // Read once before the loop, so setCurrentId calls inside it do not change which channel
        // gets unpinned. Each locked location becomes the session's current id in turn, so the
        // last locked one wins.
        final Long currentId = session.getCurrentId();
        // the last locked channel in the list
        Group selected = null;

        for (Group group : list) {
            if (group instanceof GroupLocation) {
                final long groupId = group.getId();
                final GroupLocation location = (GroupLocation)group;

                if (location.isLocked()) {
                    session.setCurrentId(groupId);
                    // The pin change runs on a RealmWorkerThread, not on the calling thread.
                    new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            location.setPinned(true);
                        }
                    }).start();
                    selected = group;
                } else if (currentId != null && currentId == groupId) {
                    session.setSessionListener((RouteListener) null);

                    new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            location.setPinned(false);
                        }
                    }).start();
                }
            }
        }

        // Gets null when no GroupLocation in the list is locked. The list given here still
        // includes owned channels.
        if (listener != null) {
            listener.onChannelSelected(selected);
        }
    }

    private void showUnsubscribeDialog(final Group group) {
        Tracker.start();
        // Confirming dismisses the dialog, shows the loading dialog and then sends the leave
        // request. Cancelling only dismisses it.
        FNAlertDialog dialog = new FNAlertDialog(requireActivity(), 0);
        dialog
                .setTitleText(getString(R.string.dialog_are_you_sure))
                .setContentText(getString(R.string.dialog_unsubscribe_channel))
                .setCancelText(getString(R.string.dialog_cancel))
                .setConfirmText(getString(R.string.dialog_ok))
                .showCancelButton(true)
                .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        showLoading();
                        leaveChannel(group);
                    }
                })
                .show();
    }

    /**
     * Visibility is always CHANNEL and the category may be null. A keyword of "news" gives the
     * array ["news"], and a null keyword gives an empty array.
     */
    private ContentQuery buildQuery() {
        ContentQuery.Builder builder = new ContentQuery.Builder();
        builder.setVisibilities(Visibility.CHANNEL);
        builder.setCategory(category);
        builder.setKeywords(keyword != null ? new String[] { keyword } : new String[0]);

        return builder.build();
    }

    private void refreshChannelsView() {
        Tracker.start();
        Tracker.Event tracker = Tracker.newEvent();

        displayItems.clear();

        ArrayList<Group> row = new ArrayList<>(channelMap.values());
        // Apart from channel 75, channels are sorted by latest post id, newest first, with null
        // counted as 0, and ties are broken by name. For example, posts 30 and 12 put 30 first,
        // and two channels with no posts sort alphabetically.
        Collections.sort(row, new Comparator<Group>() {
            @Override
            public int compare(Group lhs, Group rhs) {
                // keep channel 75 at the top
                if(lhs.getId() == 75L || rhs.getId() == 75L) {
                    return (lhs.getId() == 75L ? - 1 : 1);
                }

                Long lv = lhs.getLatestPostId();
                Long rv = rhs.getLatestPostId();
                int diff = Long.compare((rv != null ? rv : 0), (lv != null ? lv : 0));
                if (diff == 0) {
                    diff = lhs.getNameOrEmpty().compareTo(rhs.getNameOrEmpty());
                }

                return diff;
            }
        });

        for(Group item : row) {
            displayItems.add(new GroupListItem(item, false));
        }

        adapter.notifyDataSetChanged();
        listView.setVisibility(displayItems.size() > 0 ? View.VISIBLE : View.GONE);

        // With no results, emptyView shows when no keyword is set and emptySearchView shows during
        // a search. Both hide once there are rows.
        emptyView.setVisibility((keyword == null && displayItems.size() == 0) ? View.VISIBLE : View.GONE);
        emptySearchView.setVisibility((keyword != null && displayItems.size() == 0) ? View.VISIBLE : View.GONE);

        tracker.record(TAG, "refreshChannelsView");
    }

    private void showLoading() {
        Tracker.start();
        // Only one loading dialog exists at a time, so repeated calls do nothing until hideLoading
        // clears the reference.
        if (loadingDialog == null) {
            LoadingDialog dialog = new LoadingDialog(requireContext());
            dialog.show();
            loadingDialog = dialog;
        }
    }

    private void hideLoading() {
        Tracker.start();
        // Clearing the field lets the next showLoading create a new dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
