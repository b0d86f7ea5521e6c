/*
 * Lists the channels the user owns, narrowed by an optional search text and category, with the
 * highest latest-post id first. Each load, whether the first query, a pull, a search or a reset,
 * goes through buildRequest and ends in channelLoader. channelLoader replaces channelsById and
 * calls refreshChannels, which rebuilds the rows and picks whether the list, empty or search-empty
 * view shows. While the view exists, dataListener is registered with the shared
 * RealtimeGroupManager and rebuilds rows when an event names a loaded channel. Tapping a row opens
 * the group map for that channel.
 */
package com.alrivel.doweing.group.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.AudioCategory;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealmObjectHolder;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.events.filter.EventDispatcher;
import com.alrivel.doweing.query.ContentQuery;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.f.account.group.GroupListItem;
import com.alrivel.doweing.ui.adapter.ChannelListAdapter;
import com.alrivel.doweing.util.Tracker;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import com.alrivel.doweing.fragment.group.GroupMapFragment;

public class SubscribedChannelFragment extends BaseFragment {

    private static final String TAG = SubscribedChannelFragment.class.getSimpleName();


    private View emptyView;
    private View searchEmptyView;
    private FNListView channelListView;

    /**
     * Must be set before the view is created; every query sends it, and row taps require it.
     */
    private UserItem user;
    private ChannelListAdapter channelAdapter;

    private ResponsiveScaler screenScaler;
    /**
     * Shared instance; dataListener joins it in onCreateView and leaves it in onDestroyView.
     */
    private RealtimeGroupManager channelSettings = RealtimeGroupManager.getInstance();

    /**
     * Keyed by channel id, so a duplicate id in a response keeps the later channel; its keys also
     * limit which events dataListener accepts.
     */
    private HashMap<Long, Group> channelsById = new HashMap<>();
    /**
     * Rows shown by the adapter; refreshChannels refills this same list in place rather than
     * replacing it.
     */
    private ArrayList<GroupListItem> channelItems = new ArrayList<>();

    /**
     * Current filter; null means no category or no keywords.
     */
    private AudioCategory selectedChannel = null;
    private String searchText = null;


    public void setUser(UserItem user) {
        this.user = user;
    }


    /**
     * Stores the filter before querying because buildRequest reads these fields. Results come back
     * through channelLoader, so the list changes only when the server answers.
     */
    public void searchChannels(String text, AudioCategory channel) {
        searchText = text;
        selectedChannel = channel;

        UserRemote.queryUserGroups(user, buildRequest(), channelLoader);
    }


    /**
     * Requests owned channel-visibility groups in the stored category. Null text sends an empty
     * keyword array, while "lake" sends ["lake"].
     */
    private ContentQuery buildRequest() {
        ContentQuery.Builder builder = new ContentQuery.Builder();
        builder.setOwn(true);
        builder.setVisibilities(Visibility.CHANNEL);
        builder.setCategory(selectedChannel);
        builder.setKeywords((searchText != null)? new String[]{searchText} : new String[0]);

        return builder.build();
    }


    /**
     * Rebuilds every row from channelsById each time rather than patching single rows, then
     * updates the adapter and view visibility.
     */
    private void refreshChannels() {
        Tracker.start();
        Tracker.Event timer1 = Tracker.newEvent();

        channelItems.clear();

        ArrayList<Group> channelArray = new ArrayList<>(channelsById.values());
        // Newest first, then by name
        Collections.sort(channelArray, new Comparator<Group>() {
            @Override
            public int compare(Group c1, Group c2) {
                // A missing latest post id counts as 0, so such channels sort after any with a
                // positive id; e.g. ids 50, 80 and null order as 80, 50, null, and equal ids fall
                // back to the name.
                long time1 = (c1.getLatestPostId() != null)? c1.getLatestPostId() : 0;
                long time2 = (c2.getLatestPostId() != null)? c2.getLatestPostId() : 0;

                int result = Long.compare(time2, time1);
                if (result != 0) return result;

                return c1.getNameOrEmpty().compareTo(c2.getNameOrEmpty());
            }
        });

        for (Group channel : channelArray) {
            GroupListItem item = new GroupListItem(channel, false);
            channelItems.add(item);
        }

        channelAdapter.notifyDataSetChanged();

        // The empty view shows only for an empty list with no search, and the search-empty view
        // only for an empty list during a search; for search "x" with no hits, the search-empty
        // view shows and the empty view hides.
        channelListView.setVisibility((channelItems.size() > 0)? View.VISIBLE : View.GONE);
        emptyView.setVisibility((searchText == null && channelItems.size() == 0)? View.VISIBLE:View.GONE);
        searchEmptyView.setVisibility((searchText != null && channelItems.size() == 0)? View.VISIBLE:View.GONE);

        timer1.record(TAG, "refreshChannelsView");
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenScaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
        // Made once per fragment instance over channelItems, so each new view reuses the same
        // adapter and rows.
        channelAdapter = new ChannelListAdapter(requireActivity(), channelItems, adapterListener);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_subscribed_channel, container, false);
        screenScaler.scaleTree(view);
        channelListView = view.findViewById(R.id.lv_channels);
        searchEmptyView = view.findViewById(R.id.search_group_empty);
        emptyView = view.findViewById(R.id.view_chanel_empty);

        screenScaler.scaleTree(view);

        channelListView.setCacheColorHint(0);
        channelListView.setSelector(R.color.transparent);
        channelListView.setDividerHeight(0);
        channelListView.setOnItemClickListener(itemClickListener);
        channelListView.setAdapter(channelAdapter);

        // Both the query and the pull answer into channelLoader, and each answer replaces the
        // whole map, so whichever arrives last decides the rows.
        UserRemote.queryUserGroups(user, buildRequest(), channelLoader);
        UserRemote.pullUserGroups(user, buildRequest(), channelLoader);
        // Paired with the removal in onDestroyView, so the listener lives only as long as the
        // view.
        channelSettings.addListener(dataListener);

        return view;
    }


    @Override
    public void onDestroyView() {
        channelSettings.removeListener(dataListener);
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Unlike refreshChannels, this shows the empty view for any empty list, whatever the
        // search text.
        channelListView.setVisibility((channelItems.size() > 0)? View.VISIBLE : View.GONE);
        emptyView.setVisibility((channelItems.size() == 0)? View.VISIBLE:View.GONE);
    }


    /**
     * Reacts to shared group events only for channels currently loaded.
     */
    private EventDispatcher dataListener = new EventDispatcher() {
        @Override
        public void onReset() {
            // Pulls the list again with the current filter.
            UserRemote.pullUserGroups(user, buildRequest(), channelLoader);
        }

        @Override
        public void handleEvent(long id, Message2 message2) {
            // Events for ids that are not loaded are dropped; a match refreshes the stored channel
            // object before the rows are rebuilt.
            RealmObjectHolder dbChannel = channelsById.get(id);
            if (dbChannel == null) return;

            dbChannel.refresh();

            refreshChannels();
        }

        @Override
        public void dispatchEvent(long id, Message2 message2) {
            // Rebuilds the rows for a loaded channel without refreshing its object first.
            RealmObjectHolder dbChannel = channelsById.get(id);
            if (dbChannel == null) return;

            refreshChannels();
        }

        @Override
        protected Long[] getAllowedIds() {
            // Builds a fresh array from the current keys on each call, so it follows every reload.
            return channelsById.keySet().toArray(new Long[0]);
        }

        @Override
        protected Long[] getAllowedTargets() {
            return null;
        }
    };


    private GenericModelListConsumer<UserItem> channelLoader = new GenericModelListConsumer<UserItem>() {
        @Override
        public void onDataReady(ApiError error, UserItem model, ArrayList<Group> channels) {
            Tracker.start();
            // Drops answers that arrive after detach. On success the map is replaced, not merged,
            // so channels missing from the answer disappear; on error the previous rows stay.
            if (!isAdded()) return;

            if (error == null) {
                channelsById.clear();
                for (Group channel : channels) {
                    channelsById.put(channel.getId(), channel);
                }
                refreshChannels();
            }
        }
    };


    private ChannelListAdapter.ChannelActionListener adapterListener
            = new ChannelListAdapter.ChannelActionListener() {

        @Override
        public void onChannelSubscribe(GroupLocation session, boolean sender) {
        }

        @Override
        public void onChannelCancel(GroupLocation session) {
        }
    };



    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Tracker.start();
            // Runs only for a position inside the rows and only when a user is set; the row's
            // group is cast to GroupLocation and opened with the current user.
            if (position <= channelItems.size() -1 && user != null) {
                GroupLocation item = (GroupLocation) channelItems.get(position).group;
                GroupMapFragment.launch(false, user, item, false,
                        false, null, null, null, null);
            }
        }
    };

}
