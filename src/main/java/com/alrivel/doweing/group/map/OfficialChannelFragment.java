/*
 * Lists channel groups for an account and lets the user subscribe or unsubscribe after a confirm
 * dialog. onCreateView starts CloudApi requests whose successful results go to channelListener,
 * which replaces channels and calls refreshChannelsView to sort them, rebuild the items list the
 * adapter was built on, and switch the empty views. setFilter stores a keyword and category that
 * buildQuery turns into a new query. A row tap opens ChannelInfoPopup or GroupMapFragment, row
 * buttons go to the confirm dialogs, and subscription results re-query the list and reach
 * ChannelChangeListener. account stays null until setAccount is called, and the join, quit and map
 * calls receive whatever it holds.
 */
package com.alrivel.doweing.group.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.f.account.group.GroupListItem;
import com.alrivel.doweing.ui.adapter.ChannelListAdapter;
import com.alrivel.doweing.model2.AudioCategory;
import com.alrivel.doweing.model2.CloudApi;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.ModelsListConsumer;
import com.alrivel.doweing.data.callback.ValueModelConsumer;
import com.alrivel.doweing.data.callback.ValuePairConsumer;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.query.ContentQuery;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import com.alrivel.doweing.fragment.group.GroupMapFragment;

/**
 * Fragment listing official channels and handling subscribe/unsubscribe.
 */
public class OfficialChannelFragment extends BaseFragment {

    private static final String TAG = OfficialChannelFragment.class.getSimpleName();

    private ResponsiveScaler scaler;

    private View rootView;

    private FNListView listView;

    private ImageView emptyImage;

    private TextView emptyText;

    private View searchEmptyView;

    private LoadingDialog loadingDialog;

    private ChannelListAdapter adapter;

    private ChannelChangeListener listener;
    /**
     * Raw groups from the last successful response; refreshChannelsView sorts this list in place
     * before copying it into items.
     */
    private ArrayList<Group> channels = new ArrayList<>();
    private UserItem account;

    private AudioCategory category = null;
    /**
     * The adapter receives this exact list in onCreate, so it is only cleared and refilled, never
     * reassigned, or the adapter would keep showing the old list.
     */
    private ArrayList<GroupListItem> items = new ArrayList<>();
    /**
     * Null means no keyword filter; it also decides whether an empty result shows emptyText or
     * searchEmptyView.
     */
    private String groupId = null;

    /**
     * Runs after confirmSubscribe has called showLoading, so the callback's hideLoading closes
     * that dialog; on success the list is queried again so the row shows the new state.
     */
    private void subscribeChannel(final Group group) {
        UserRemote.joinUserGroup(account, group, new ValuePairConsumer<UserItem, Group>() {
            @Override
            public void onDataReady(ApiError error, UserItem user, Group result) {
                Tracker.start();
                // Once detached, requireContext and getString would throw, so the callback stops
                // here and neither dialogs nor listener run.
                if (!isAdded())
                    return;

                hideLoading();
                if (error == null) {
                    CloudApi.queryPublicGroups(buildQuery(), channelListener);
                    AlertDialogs.showInfoDialog(requireContext(), getString(R.string.alert_reminder_title),
                            getString(R.string.dialog_channel_subscribed));
                } else {
                    AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.dialog_channel_subscribed_failed), error);
                }

                // Reached on both success and failure, with the flag telling which.
                if (listener != null) {
                    listener.onSubscribeResult(group, error == null);
                }
            }
        });
    }

    /**
     * Mirrors subscribeChannel, but the listener call sits inside each branch, reporting true
     * after success and false after an error.
     */
    private void unsubscribeChannel(final Group group) {
        UserRemote.quitUserGroup(account, group, new ValueModelConsumer<UserItem, Group>() {
            @Override
            public void onDataReady(ApiError error, UserItem user, Group result) {
                Tracker.start();
                if (!isAdded())
                    return;

                hideLoading();
                if (error == null) {
                    CloudApi.queryPublicGroups(buildQuery(), channelListener);
                    AlertDialogs.showInfoDialog(requireContext(), getString(R.string.alert_reminder_title),
                            getString(R.string.dialog_unsubscribe_channel_success));
                    if (listener != null) {
                        listener.onUnsubscribeResult(group, true);
                    }
                } else {
                    AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.dialog_leave_group_failed), error);
                    if (listener != null) {
                        listener.onUnsubscribeResult(group, false);
                    }
                }
            }
        });
    }

    /**
     * The Cancel button only closes the dialog; Confirm closes it, opens the loading dialog and
     * then starts the join request.
     */
    private void confirmSubscribe(final Group group) {
        Tracker.start();
        new FNAlertDialog(requireActivity(), 0)
                .setTitleText(getString(R.string.dialog_are_you_sure))
                .setContentText(getString(R.string.dialog_subscribe_channel))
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
                        subscribeChannel(group);
                    }
                })
                .show();
    }

    /**
     * Same flow as confirmSubscribe, ending in the quit request.
     */
    private void confirmUnsubscribe(final Group group) {
        Tracker.start();
        new FNAlertDialog(requireActivity(), 0)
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
                        unsubscribeChannel(group);
                    }
                })
                .show();
    }

    private AdapterView.OnItemClickListener itemClickListener
            = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Tracker.start();
            // Positions at or past items.size() are ignored, so only rows backed by an item act.
            if (i < items.size()) {
                Group channel = items.get(i).group;
                // A channel whose role is EMPTY gets the info popup, whose Subscribe button leads
                // back into confirmSubscribe; any other role opens the map screen for that
                // channel.
                if (channel.getRole() == MemberRole2.EMPTY) {
                    ChannelInfoPopup popup = new ChannelInfoPopup(requireActivity(), scaler);
                    popup.showChannelInfo(rootView, channel, new ChannelInfoPopup.OnSubscribeClickListener() {
                        @Override
                        public void onSubscribe(Group group) {
                            confirmSubscribe(group);
                        }
                    });
                } else {
                    // The cast assumes every channel with a role is a GroupLocation; any other Group
                    // subclass throws ClassCastException here.
                    GroupMapFragment.launch(false, account,
                        (GroupLocation) channel, false,false, null, null, null, null);
                }
            }
        }
    };

    /**
     * Shared by every query in this fragment, so whichever successful response arrives last
     * decides the list; on an error the current list is left as it is.
     */
    private ModelsListConsumer channelListener = new ModelsListConsumer() {
        @Override
        public void onDataReady(ApiError error, ArrayList<Group> data) {
            Tracker.start();
            if (!isAdded())
                return;

            if (error == null) {
                channels.clear();
                channels.addAll(data);
                refreshChannelsView();
            }
        }
    };

    private ChannelListAdapter.ChannelActionListener adapterListener
            = new ChannelListAdapter.ChannelActionListener() {
        @Override
        public void onChannelCancel(GroupLocation group) {
        }

        // The adapter reports the row's current state: not subscribed leads to the subscribe
        // dialog, subscribed to the unsubscribe dialog.
        @Override
        public void onChannelSubscribe(GroupLocation group, boolean isOfficialSubscribed) {
            if (!isOfficialSubscribed) {
                confirmSubscribe(group);
            } else {
                confirmUnsubscribe(group);
            }
        }
    };

    /**
     * Always limited to CHANNEL visibility; a groupId of "abc" becomes the keyword array ["abc"],
     * and a null groupId gives an empty array, while the category is passed through even when
     * null.
     */
    private ContentQuery buildQuery() {
        ContentQuery.Builder builder = new ContentQuery.Builder();
        builder.setVisibilities(Visibility.CHANNEL);
        builder.setKeywords(groupId != null ? new String[]{ groupId } : new String[0]);
        builder.setCategory(category);
        return builder.build();
    }

    private void refreshChannelsView() {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();
        items.clear();
        // Id 75 goes first, then channels with a code, then the rest by name
        Collections.sort(channels, new Comparator<Group>() {
            @Override
            public int compare(Group channel1, Group channel2) {
                // If exactly one of the pair has id 75 it wins: ids 75 and 12 give -1, and ids 12
                // and 75 give 1.
                if(channel1.getId() == 75L || channel2.getId() == 75L) {
                    return ((channel1.getId() != 75L) ? 1 : -1);
                } else {
                    // Channels with a code come before channels without one. Name order applies
                    // when both codes are null or both codes are set.
                    if ((channel1.getCode() == null) == (channel2.getCode() == null)) {
                        return channel1.getNameOrEmpty().compareTo(channel2.getNameOrEmpty());
                    }
                    // Reached only when exactly one code is null; channel1 without a code and
                    // channel2 with one gives 1, placing channel2 first.
                    return (channel1.getCode() == null) ? 1 : -1;
                }
            }
        });
        for (Group member : channels) {
            items.add(new GroupListItem(member, true));
        }
        // Must follow the rebuild of items, because the adapter reads that same list.
        adapter.notifyDataSetChanged();

        listView.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);
        emptyImage.setVisibility(items.size() == 0 ? View.VISIBLE: View.GONE);
        // With no results, a set groupId shows searchEmptyView instead of emptyText, so exactly
        // one of the two appears, while emptyImage shows in both cases.
        emptyText.setVisibility(groupId == null && items.size() == 0 ? View.VISIBLE: View.GONE);
        searchEmptyView.setVisibility(groupId != null && items.size() == 0 ? View.VISIBLE: View.GONE);
        event.record(TAG, "refreshChannelsView");
    }

    /**
     * A dialog is only created when none is held, so a second call while one is showing adds
     * nothing.
     */
    private void showLoading() {
        Tracker.start();
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(requireContext());
            loadingDialog.show();
        }
    }

    /**
     * Clearing the field lets the next showLoading create a fresh dialog.
     */
    private void hideLoading() {
        Tracker.start();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void setListener(ChannelChangeListener listener) {
        this.listener = listener;
    }

    public void setAccount(UserItem account) {
        this.account = account;
    }

    /**
     * Both values replace the old filter, and the query is issued at once, its result arriving
     * through channelListener.
     */
    public void setFilter(String groupId, AudioCategory category) {
        this.groupId = groupId;
        this.category = category;
        CloudApi.queryPublicGroups(buildQuery(), channelListener);
    }

    public void showSubscribeGuide() {
        // Needs the first row's view to exist; with an empty list, a row not yet created, or no
        // img_subscribe view in it, no guide is shown.
        if (listView.getCount() > 0 && listView.getListChildAt(0) != null) {
            View anchor = listView.getListChildAt(0).findViewById(R.id.img_subscribe);
            if (anchor != null) {
                GuideManager.getInstance().show(requireActivity(), anchor, 0, 1, true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, not in onCreateView, so the fragment layout and each ChannelInfoPopup
        // opened from a row click use the same instance.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
        adapter = new ChannelListAdapter(requireActivity(), items, adapterListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_official_channel, container, false);
        listView = rootView.findViewById(R.id.lv_channels);
        emptyImage = rootView.findViewById(R.id.img_empty);
        emptyText = rootView.findViewById(R.id.text_empty);
        searchEmptyView = rootView.findViewById(R.id.search_group_empty);
        scaler.scaleTree(rootView);

        listView.setCacheColorHint(0);
        listView.setSelector(R.color.transparent);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        // Each of the first two requests reports to channelListener directly; the third reports
        // only to its own callback, which on success runs the public query again, so the list can
        // refresh up to three times.
        CloudApi.queryPublicGroups(buildQuery(), channelListener);
        CloudApi.pullPublicGroups(buildQuery(), channelListener);
        CloudApi.queryClientGroups(buildQuery(), new ModelsListConsumer() {
            @Override
            public void onDataReady(ApiError error, ArrayList<Group> data) {
                if (error == null) {
                    CloudApi.queryPublicGroups(buildQuery(), channelListener);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Reapplies visibility from the current items without rebuilding them; unlike
     * refreshChannelsView, emptyText here depends only on whether items is empty.
     */
    @Override
    public void onResume() {
        super.onResume();
        listView.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);
        emptyImage.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        emptyText.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Receives the outcome of each finished subscribe or unsubscribe request, with ok true only
     * when the API reported no error.
     */
    public interface ChannelChangeListener {
        void onUnsubscribeResult(Group group, boolean ok);

        void onSubscribeResult(Group group, boolean ok);
    }

}
