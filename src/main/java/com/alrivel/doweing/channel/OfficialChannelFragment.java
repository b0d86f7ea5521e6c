/*
 * Lists the public groups a session can join, limited to open and closed visibility, and lets the
 * user subscribe, unsubscribe or cancel a pending application. buildQuery turns the stored keyword
 * and category into a query, and CloudApi delivers results to loadCallback, which replaces
 * channels and calls refreshGroupsView to sort them and rebuild the rows the adapter shows. User
 * actions come from the adapter callbacks set in onCreate or from row clicks, pass through
 * confirmation dialogs, and show the loading dialog before a UserRemote request. Each request
 * callback hides the loading dialog, re-runs the query on success and shows a result dialog.
 * setSession supplies the session that the join, quit and group-screen calls send.
 */
package com.alrivel.doweing.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.GroupMapFragment;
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
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.f.account.group.GroupListItem;
import com.alrivel.doweing.group.map.ChannelInfoPopup;
import com.alrivel.doweing.ui.adapter.ChannelListAdapter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OfficialChannelFragment extends BaseFragment {

    /**
     * Sends the join request for the current session. The callback does nothing when the fragment
     * is detached, because requireContext and getString throw once it is no longer attached.
     */
    private void subscribeChannel(final Group channel) {
        UserRemote.joinUserGroup(this.session, channel, new ValuePairConsumer<UserItem, Group>() {
            @Override
            public void onDataReady(ApiError apiError, UserItem user, Group group) {

                Tracker.start();

                if (!OfficialChannelFragment.this.isAdded()) {

                    return;
                }

                OfficialChannelFragment.this.hideLoading();

                if (apiError == null) {

                    // Re-running the same query refreshes the rows so the joined group shows its
                    // new role; the result arrives later through loadCallback.
                    CloudApi.queryPublicGroups(OfficialChannelFragment.this.buildQuery(), loadCallback);

                    AlertDialogs.showInfoDialog(
                            OfficialChannelFragment.this.requireContext(),
                            OfficialChannelFragment.this.getString(R.string.alert_reminder_title),
                            OfficialChannelFragment.this.getString(R.string.dialog_channel_subscribed)
                    );
                } else {

                    AlertDialogs.showApiErrorDialog(
                            OfficialChannelFragment.this.requireContext(),
                            OfficialChannelFragment.this.getString(R.string.dialog_channel_subscribed_failed),
                            apiError
                    );
                }

                // The listener is told about the join through onChannelSubscribed, with true
                // only when apiError is null.
                if (OfficialChannelFragment.this.listener != null) {

                    OfficialChannelFragment.this.listener.onChannelSubscribed(channel, apiError == null);
                }
            }
        });
    }

    /**
     * Withdraws a pending application with the same quit request used for leaving a group. Unlike
     * subscribe and unsubscribe, it does not notify the listener.
     */
    private void cancelApply(final GroupLocation channel) {

        UserRemote.quitUserGroup(this.session, channel, new ValueModelConsumer<UserItem, GroupLocation>() {
            @Override
            public void onDataReady(ApiError apiError, UserItem user, GroupLocation group) {

                Tracker.start();

                if (!OfficialChannelFragment.this.isAdded()) {

                    return;
                }

                OfficialChannelFragment.this.hideLoading();

                if (apiError == null) {

                    // On success the list is reloaded so the row no longer shows the pending
                    // state.
                    CloudApi.queryPublicGroups(OfficialChannelFragment.this.buildQuery(), loadCallback);

                    AlertDialogs.showInfoDialog(
                            OfficialChannelFragment.this.requireContext(),
                            OfficialChannelFragment.this.getString(R.string.group_cancel_apply_title),
                            OfficialChannelFragment.this.getString(R.string.msg_group_cancel_apply_successfully)
                    );
                } else {

                    AlertDialogs.showApiErrorDialog(
                            OfficialChannelFragment.this.requireContext(),
                            OfficialChannelFragment.this.getString(R.string.msg_group_cancel_apply_failed),
                            apiError
                    );
                }
            }
        });
    }

    private void unsubscribeChannel(final Group channel) {
        // On leaving the channel, the listener is told through onChannelUnsubscribed, with the
        // success flag. The early returns only skip that call, since the dialogs have already been
        // shown.
        UserRemote.quitUserGroup(this.session, channel, new ValueModelConsumer<UserItem, Group>() {
            @Override
            public void onDataReady(ApiError apiError, UserItem user, Group group) {

                Tracker.start();

                if (!OfficialChannelFragment.this.isAdded()) {

                    return;
                }

                OfficialChannelFragment.this.hideLoading();

                if (apiError == null) {

                    CloudApi.queryPublicGroups(OfficialChannelFragment.this.buildQuery(), loadCallback);

                    AlertDialogs.showInfoDialog(
                            OfficialChannelFragment.this.requireContext(),
                            OfficialChannelFragment.this.getString(R.string.alert_reminder_title),
                            OfficialChannelFragment.this.getString(R.string.dialog_unsubscribe_channel_success)
                    );

                    if (OfficialChannelFragment.this.listener == null) {

                        return;
                    }

                    OfficialChannelFragment.this.listener.onChannelUnsubscribed(channel, true);
                } else {

                    AlertDialogs.showApiErrorDialog(
                            OfficialChannelFragment.this.requireContext(),
                            OfficialChannelFragment.this.getString(R.string.dialog_leave_group_failed),
                            apiError
                    );

                    if (OfficialChannelFragment.this.listener == null) {

                        return;
                    }

                    OfficialChannelFragment.this.listener.onChannelUnsubscribed(channel, false);
                }
            }
        });
    }

    /**
     * Cancel only closes the dialog. Confirm closes it, shows the loading dialog and starts the
     * join, whose callback hides the loading dialog again.
     */
    private void confirmSubscribe(final Group channel) {

        Tracker.start();

        FNAlertDialog dialog =
                new FNAlertDialog(OfficialChannelFragment.this.requireActivity(), 0)
                        .setTitleText(OfficialChannelFragment.this.getString(R.string.dialog_are_you_sure))
                        .setContentText(OfficialChannelFragment.this.getString(R.string.dialog_subscribe_channel))
                        .setCancelText(OfficialChannelFragment.this.getString(R.string.dialog_cancel))
                        .setConfirmText(OfficialChannelFragment.this.getString(R.string.dialog_ok))
                        .showCancelButton(true)
                        .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(FNAlertDialog sweetAlertDialog) {

                                sweetAlertDialog.dismiss();
                            }
                        }).setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(FNAlertDialog sDialog) {

                                sDialog.dismiss();

                                OfficialChannelFragment.this.showLoading();

                                OfficialChannelFragment.this.subscribeChannel(channel);
                            }
                        });

        dialog.show();
    }

    /**
     * Same confirmation flow as confirmSubscribe, but confirming starts the quit request in
     * unsubscribeChannel.
     */
    private void confirmUnsubscribe(final Group channel) {

        Tracker.start();

        FNAlertDialog dialog =
                new FNAlertDialog(OfficialChannelFragment.this.requireActivity(), 0)
                        .setTitleText(OfficialChannelFragment.this.getString(R.string.dialog_are_you_sure))
                        .setContentText(OfficialChannelFragment.this.getString(R.string.dialog_unsubscribe_channel))
                        .setCancelText(OfficialChannelFragment.this.getString(R.string.dialog_cancel))
                        .setConfirmText(OfficialChannelFragment.this.getString(R.string.dialog_ok))
                        .showCancelButton(true)
                        .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(FNAlertDialog sweetAlertDialog) {

                                sweetAlertDialog.dismiss();
                            }
                        }).setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(FNAlertDialog sDialog) {

                                sDialog.dismiss();

                                OfficialChannelFragment.this.showLoading();

                                OfficialChannelFragment.this.unsubscribeChannel(channel);
                            }
                        });

        dialog.show();
    }

    private static final String TAG = OfficialChannelFragment.class.getSimpleName();

    /**
     * Groups from the latest successful load. loadCallback replaces its contents and
     * refreshGroupsView sorts it in place.
     */
    private ArrayList<Group> channels = new ArrayList<Group>();
    /**
     * Category from the last search call. buildQuery reads it, so every later reload, including
     * those after subscribe or unsubscribe, keeps the same filter.
     */
    private AudioCategory filter = null;
    /**
     * Rows shown by the list. The same list instance is given to ChannelListAdapter in onCreate,
     * so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<GroupListItem> items = new ArrayList<GroupListItem>();
    /**
     * Keyword from the last search call. A non-null value also makes refreshGroupsView show the
     * search-empty view instead of the general empty icon and text.
     */
    private String keyword = null;

    private View rootView;
    private FNListView listView;
    private TextView emptyText;
    private ImageView emptyIcon;
    private View searchEmptyView;
    private ResponsiveScaler screenScaler;

    private ChannelListAdapter adapter;

    private UserItem session;
    /**
     * Non-null only while a loading dialog is open; showLoading and hideLoading keep this true.
     */
    private LoadingDialog loadingDialog;

    private ChannelActionListener listener;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            Tracker.start();

            // Positions at or past items.size() have no group behind them and are ignored.
            if (i >= items.size()) {

                return;
            }

            final Group channel = items.get(i).group;

            // Rows with a pending application react to no click here; cancelling them goes through
            // the adapter's onChannelCancel instead.
            boolean isGroupPendingStatus = (channel.getRole() == MemberRole2.EXPECTANT);

            if (isGroupPendingStatus) {

                return;
            }

            // Members open the group; non-members get the channel info popup to subscribe
            if (channel.getRole() != MemberRole2.EMPTY) {

                // The group is passed as a GroupLocation, with the remaining launch arguments
                // fixed to false or null.
                GroupMapFragment.launch(
                    false, session, (GroupLocation) channel, false, false, null, null, null, null
                );
            } else {

                // The popup's subscribe button leads to the same confirmation dialog as the
                // adapter's subscribe action.
                new ChannelInfoPopup(OfficialChannelFragment.this.requireActivity(), screenScaler).showChannelInfo(
                    rootView,
                    channel,
                    new ChannelInfoPopup.OnSubscribeClickListener() {
                        @Override
                        public void onSubscribe(Group channel) {

                            OfficialChannelFragment.this.confirmSubscribe(channel);
                        }
                    }
                );
            }
        }
    };

    /**
     * Sorts channels by the strings getNameOrEmpty returns, using String.compareTo, which is
     * case-sensitive: "Zoo" sorts before "apple" because uppercase letters have lower code points.
     * It then rebuilds items, notifies the adapter and sets the visibility of the list and of the
     * empty views.
     */
    private void refreshGroupsView() {

        Tracker.start();

        Tracker.Event e = Tracker.newEvent();

        this.items.clear();

        Collections.sort(this.channels, new Comparator<Group>() {
            @Override
            public int compare(Group x, Group y) {

                final String left = x.getNameOrEmpty();
                final String right = y.getNameOrEmpty();

                return left.compareTo(right);
            }
        });

        for (Group i : this.channels) {

            GroupListItem item = new GroupListItem(i, true);

            this.items.add(item);
        }

        this.adapter.notifyDataSetChanged();

        // With zero rows the list view is removed from layout (GONE), so only one of the empty
        // views takes the space.
        this.listView.setVisibility(this.items.size() > 0 ? View.VISIBLE : View.GONE);

        // Without a keyword an empty result shows the general empty icon and text. With a keyword
        // it shows the search-empty view instead, so only one kind of empty state is visible at a
        // time.
        if (this.keyword == null) {

            this.emptyIcon.setVisibility(this.items.size() == 0 ? View.VISIBLE : View.GONE);
            this.emptyText.setVisibility(this.items.size() == 0 ? View.VISIBLE : View.GONE);

            this.searchEmptyView.setVisibility(View.GONE);
        } else {

            this.searchEmptyView.setVisibility(this.items.size() == 0 ? View.VISIBLE : View.GONE);

            this.emptyIcon.setVisibility(View.GONE);
            this.emptyText.setVisibility(View.GONE);
        }

        e.record(TAG, "refreshGroupsView");
    }

    /**
     * Creates a dialog only when none is open, so repeated calls do not stack dialogs.
     */
    private void showLoading() {

        Tracker.start();

        if (this.loadingDialog == null) {

            this.loadingDialog = new LoadingDialog(this.requireContext());

            this.loadingDialog.show();
        }
    }

    /**
     * Clearing the reference after dismissing lets the next showLoading create a new dialog.
     */
    private void hideLoading() {

        Tracker.start();

        if (this.loadingDialog != null) {

            this.loadingDialog.dismiss();

            this.loadingDialog = null;
        }
    }

    /**
     * Shared by the initial load, search and the reloads after each request. On error the previous
     * list stays on screen unchanged. When the fragment is detached the result is dropped, because
     * refreshGroupsView touches views.
     */
    private ModelsListConsumer loadCallback = new ModelsListConsumer() {
        @Override
        public void onDataReady(ApiError error, ArrayList<Group> models) {

            Tracker.start();

            if (!isAdded()) {

                return;
            }

            if (error == null) {

                channels.clear();

                channels.addAll(models);

                refreshGroupsView();
            }
        }
    };

    /**
     * requestResult is true when the join or quit request finished without an ApiError.
     */
    public interface ChannelActionListener {

        void onChannelSubscribed(Group channel, boolean requestResult);

        void onChannelUnsubscribed(Group channel, boolean requestResult);
    }

    /**
     * Registers a subscribe/unsubscribe listener
     * @param listener - a listener object
     */
    public void setChannelListener(ChannelActionListener listener) {

        this.listener = listener;
    }

    /**
     * Sets the user session used for the group requests
     * @param session - user session
     */
    public void setSession(UserItem session) {

        this.session = session;
    }

    /**
     * Both values are kept after this call and reused by every later buildQuery. Passing a null
     * keyword leaves search mode for the empty-state views.
     */
    public void search(String keyword, AudioCategory category) {

        this.keyword = keyword;

        this.filter = category;

        CloudApi.queryPublicGroups(this.buildQuery(), this.loadCallback);
    }

    /**
     * Example: keyword "news" with a null filter gives visibilities OPEN and CLOSED, a null
     * category and keywords ["news"]. A null keyword gives an empty keyword array.
     */
    public ContentQuery buildQuery() {

        ContentQuery.Builder builder = new ContentQuery.Builder();

        builder.setVisibilities(
                Visibility.OPEN,
                Visibility.CLOSED
        );

        builder.setCategory(this.filter);

        builder.setKeywords(
                this.keyword != null ? new String[] { this.keyword } : new String[0]
        );

        ContentQuery query = builder.build();

        return query;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Reference size 1080 by 1920, used by scaleTree in onCreateView and by the channel info
        // popup.
        this.screenScaler = new ResponsiveScaler(this.requireContext(), 1080, 1920, 0);

        // The adapter is built here, before any view exists, and it wraps the items list. Cancel
        // goes straight to loading and cancelApply with no confirmation dialog.
        this.adapter = new ChannelListAdapter(this.requireActivity(), this.items, new ChannelListAdapter.ChannelActionListener() {
            @Override
            public void onChannelCancel(GroupLocation channel) {

                OfficialChannelFragment.this.showLoading();

                OfficialChannelFragment.this.cancelApply(channel);
            }

            @Override
            public void onChannelSubscribe(GroupLocation channel, boolean subscribed) {

                // The subscribed flag picks the dialog: not yet subscribed offers to subscribe,
                // subscribed offers to unsubscribe.
                if (!subscribed) {

                    OfficialChannelFragment.this.confirmSubscribe(channel);
                } else {

                    OfficialChannelFragment.this.confirmUnsubscribe(channel);
                }
            }
        });
    }

    /**
     * For a fragment, this is called to create a fragment's view.
     * @param inflater - to inflate layout
     * @param container - a parent container
     * @param savedInstanceState - not used
     * @return - a fragment's view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.fragment_official_channel, container, false);

        this.listView = this.rootView.findViewById(R.id.lv_channels);

        this.emptyIcon = this.rootView.findViewById(R.id.img_empty);
        this.emptyText = this.rootView.findViewById(R.id.text_empty);

        this.searchEmptyView = this.rootView.findViewById(R.id.search_group_empty);

        // Scaling runs after the child views are found but before they are configured, and it
        // applies to the whole inflated tree.
        this.screenScaler.scaleTree(this.rootView);

        // Transparent cache hint, transparent selector and zero divider height leave the row
        // layouts to draw the whole look.
        this.listView.setCacheColorHint(0x00000000);
        this.listView.setSelector(R.color.transparent);
        this.listView.setDividerHeight(0);
        this.listView.setOnItemClickListener(this.itemClickListener);

        this.listView.setAdapter(this.adapter);

        // Both calls use the same query and callback, so loadCallback may run twice; each
        // successful delivery replaces the list.
        CloudApi.queryPublicGroups(this.buildQuery(), this.loadCallback);

        CloudApi.pullPublicGroups(this.buildQuery(), this.loadCallback);

        return this.rootView;
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    @Override
    public void onResume() {

        // Sets only the list and the general empty views from the current rows. searchEmptyView
        // keeps whatever refreshGroupsView last set.
        super.onResume();

        this.listView.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);

        this.emptyIcon.setVisibility(this.items.size() == 0 ? View.VISIBLE : View.GONE);
        this.emptyText.setVisibility(this.items.size() == 0 ? View.VISIBLE : View.GONE);
    }
}
