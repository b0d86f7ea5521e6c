/*
 * Shows a channel's announcement messages as a searchable, newest-first list and lets the current
 * user select, edit or delete them. The caller must set user and channel through launch before the
 * view is built. onCreateView registers a realtime listener and sends four GroupApi requests.
 * Message results go through setBulletins into the bulletins map, and member results go through
 * refreshMembersView into the members map. Realtime events change the same maps, and every
 * bulletin change ends in refreshList, which rebuilds the items list shared with the adapter.
 * Deleting shows a confirmation, then a progress dialog, then calls MessageActions.deleteMessage
 * and re-queries the messages on success.
 */
package com.alrivel.doweing.bulletin;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.bulletin.adapter.BulletinListAdapter;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.MessageActions;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.ItemConsumer;
import com.alrivel.doweing.data.callback.ModelListConsumer;
import com.alrivel.doweing.data.callback.PairListConsumer;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.events.filter.EventDispatcher;
import com.alrivel.doweing.query.FlagFilter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class BulletinBoardFragment extends BaseFragment implements SearchView.OnQueryTextListener {
    public static final String TAG = BulletinBoardFragment.class.getSimpleName();
    private LinearLayout nonBulletinLayout;
    private RelativeLayout hasBulletinLayout;
    private SearchView searchView;
    private RecyclerView bulletinList;
    private Button topButton;
    private BulletinListAdapter adapter;
    private LinearLayoutManager layoutManager;

    private ResponsiveScaler scaler;
    private PieProgressDialog progressDialog;

    /**
     * The same singleton manager gets bulletinListener added in onCreateView and removed in
     * onDestroyView, so each view lifetime registers it once.
     */
    private RealtimeGroupManager realtimeGroupManager = RealtimeGroupManager.getInstance();

    /**
     * Only launch sets user and channel. onCreateView and every listener dereference them without
     * a null check, so the fragment must be created through launch.
     */
    private UserItem user;
    private GroupLocation channel;
    /**
     * Members are keyed by user id. refreshMembersView adds only members whose role is EXPECTANT.
     */
    private HashMap<Long, UserLocation> members = new HashMap<>();
    /**
     * Announcements are keyed by message id and are the source for items. Putting the same id
     * again replaces the entry rather than adding a duplicate.
     */
    private HashMap<Long, Message2> bulletins = new HashMap<>();
    /**
     * The adapter receives this exact list in its constructor, so refreshList changes it in place
     * with clear and addAll instead of assigning a new list. Positions reported by the adapter are
     * used as indices into it.
     */
    private ArrayList<Announcement> items = new ArrayList<>();

    public static void launch(UserItem user, GroupLocation channel, boolean isStack) {
        BulletinBoardFragment instance = new BulletinBoardFragment();
        instance.user = user;
        instance.channel = channel;

        FragmentNavigator.getInstance().show(instance, isStack);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One scaler per fragment instance is reused for both the main layout tree and the bottom
        // dialog tree in showMoreMenu.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Orientation
        int orientation = requireActivity().getRequestedOrientation();

        // The screen is forced to portrait only when another orientation is requested, which
        // avoids a redundant orientation request.
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Hide Drawer
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Action Bar
        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                finish();
            }
        });
        actionBar.setTitleDefaultColor(getString(R.string.title_bulletin), Gravity.CENTER, null);
        // The plus button is hidden only when the channel is of type CHANNEL and the user is not
        // its owner. For any other visibility type every member gets it.
        if (channel.getType() == Visibility.CHANNEL && !channel.isOwner()) {
            // do nothing
        } else {
            actionBar.setEndImage(R.drawable.btn_com_plus_more, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.start();
                    BulletinEditFragment.show(channel, false, null);
                }
            });
        }
        actionBar.show();

        View rootView = inflater.inflate(R.layout.fragment_bulletin_board_list, container, false);

        // The tree is scaled right after inflation, before the views are looked up and configured.
        scaler.scaleTree(rootView);

        // Layouts
        nonBulletinLayout = (LinearLayout) rootView.findViewById(R.id.ll_non_bulletin);
        hasBulletinLayout = (RelativeLayout) rootView.findViewById(R.id.rl_has_bulletin);

        searchView = (SearchView) rootView.findViewById(R.id.sv_search);
        bulletinList = (RecyclerView) rootView.findViewById(R.id.rv_bulletin_list);
        topButton = (Button) rootView.findViewById(R.id.btn_top);

        // Bulletin List
        layoutManager = new LinearLayoutManager(requireContext());
        DividerItemDecoration divider = new DividerItemDecoration(requireContext(),
                layoutManager.getOrientation());
        // The adapter is built with the shared items list, so later changes to items appear after
        // notifyDataSetChanged.
        adapter = new BulletinListAdapter(user, channel, items, scaler);

        // Setup views
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(getString(R.string.text_search));
        searchView.setOnQueryTextListener(this);
        bulletinList.setLayoutManager(layoutManager);
        bulletinList.setAdapter(adapter);
        bulletinList.addItemDecoration(divider);
        bulletinList.addOnScrollListener(scrollListener);
        adapter.setItemListener(adapterListener);
        topButton.setOnClickListener(topClickListener);

        // Data loading
        realtimeGroupManager.addListener(bulletinListener);

        FlagFilter.Builder builder = new FlagFilter.Builder();
        builder.setAnnouncement(true);
        FlagFilter filter = builder.build();

        // Both a query and a pull are sent for users and for messages, using the same callbacks.
        // Each callback can therefore run more than once, and each successful run replaces the
        // state it manages.
        GroupApi.queryGroupUsers(channel, membersCallback);
        GroupApi.queryGroupMessages(channel, filter, bulletinsCallback);
        GroupApi.pullGroupUsers(channel, membersCallback);
        GroupApi.pullGroupMessages(channel, filter, bulletinsCallback);
        // Empty view
        updateEmptyView();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        realtimeGroupManager.removeListener(bulletinListener);
        super.onDestroyView();
    }

    /**
     * The position captured when the menu opened is read from items only when the user confirms,
     * so it indexes whatever list is current at that moment.
     */
    private void confirmDelete(final int position) {
        FNAlertDialog alertDialog = new FNAlertDialog(requireContext());
        alertDialog.setTitleText(getString(R.string.alert_bulletin_delete_title))
                .setContentText(getString(R.string.alert_bulletin_delete_message))
                .setCancelText(getString(R.string.confirm_decline))
                .setConfirmText(getString(R.string.confirm_delete))
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        showLoading();
                        // The loading dialog is shown before the delete request; the request's
                        // callback hides it on both success and failure.
                        deleteBulletin(items.get(position).getSource());
                    }
                })
                .show();

    }

    /**
     * Keeps the input order, which refreshList has already sorted. Messages whose content has zero
     * length are left out, so bulletins can hold entries that never appear in the list.
     */
    private ArrayList<Announcement> buildItems(ArrayList<Message2> bulletins) {
        ArrayList<Announcement> items = new ArrayList<>();

        for (Message2 m : bulletins) {
            if (m.getContent().length() == 0) {
                continue;
            }

            Announcement item = new Announcement(m);
            items.add(item);
        }

        return items;
    }

    /**
     * Builds a full-width bottom-sheet dialog with select, edit, delete and cancel actions for the
     * item at the given position.
     */
    private void showMoreMenu(final int position) {
        final Dialog moreDialog = new Dialog(requireContext(), R.style.BottomDialog);
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View moreDialogView = inflater.inflate(R.layout.dialog_bulletin_board_more_circle, null);

        scaler.scaleTree(moreDialogView);
        moreDialog.setContentView(moreDialogView);
        TextView select = (TextView) moreDialogView.findViewById(R.id.txt_select);
        TextView edit = (TextView) moreDialogView.findViewById(R.id.txt_edit);
        TextView delete = (TextView) moreDialogView.findViewById(R.id.txt_delete);
        TextView cancel = (TextView) moreDialogView.findViewById(R.id.txt_cancel);

        // The layout params exist here because setContentView has attached the view. Setting the
        // width to the display width makes the sheet span the screen.
        ViewGroup.LayoutParams lp = moreDialogView.getLayoutParams();
        lp.width = getResources().getDisplayMetrics().widthPixels;
        moreDialogView.setLayoutParams(lp);
        moreDialog.getWindow().setGravity(Gravity.BOTTOM);
        moreDialog.setCanceledOnTouchOutside(true);
        moreDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        moreDialog.show();

        // Only the author may edit. For anyone else the edit row is disabled and greyed out, and a
        // disabled view does not deliver the click listener attached below.
        if (user.getUserId() != items.get(position).getSource().getUserId()) {
            edit.setEnabled(false);
            edit.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_gen_edit_normal, 0, 0, 0);
            edit.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                moreDialog.dismiss();

                // The anchor is kept only when item 0 still has a laid-out view. For example, a
                // list at the top with its first row pushed up 40px gives anchor 0 and offset -40.
                // If item 0 has scrolled out of the layout, the anchor is NO_POSITION and the
                // offset is 0.
                View topView = layoutManager.findViewByPosition(0);
                int anchorPosition = layoutManager.findFirstVisibleItemPosition();
                int topOffset = topView != null ? topView.getTop() : 0;

                if (topView == null) {
                    anchorPosition = RecyclerView.NO_POSITION;
                }

                // The whole bulletins map is passed along with the tapped position, so the
                // selection screen can rebuild the same list state.
                BulletinSelectFragment.show(user, channel, bulletins, false, position, anchorPosition, topOffset);
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                moreDialog.dismiss();

                BulletinEditFragment.show(channel, false, items.get(position));
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                moreDialog.dismiss();

                confirmDelete(position);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                moreDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Each keystroke re-filters through the adapter's filter. Returning false leaves
        // SearchView's default handling in place.
        adapter.getFilter().filter(s);

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // A submit applies the same filter as a text change, so pressing enter adds no behaviour
        // of its own.
        adapter.getFilter().filter(s);

        return false;
    }

    /**
     * Rebuilds items from the map on every bulletin change. Sorting by createdAt descending turns
     * timestamps 100, 300, 200 into 300, 200, 100. The current query is re-applied after the
     * rebuild so the shown rows still match the search text.
     */
    private void refreshList() {
        items.clear();

        ArrayList<Message2> bulletinsArr = new ArrayList<>(bulletins.values());

        // sort by createdAt, newest first
        Collections.sort(bulletinsArr, new Comparator<Message2>() {
            @Override
            public int compare(Message2 m1, Message2 m2) {
                return Long.compare(m2.getCreatedAt(), m1.getCreatedAt());
            }
        });

        items.addAll(buildItems(bulletinsArr));
        adapter.notifyDataSetChanged();
        adapter.getFilter().filter(searchView.getQuery());
        updateEmptyView();
    }

    private void updateEmptyView() {
        // The choice uses the unfiltered items list, so a search that matches nothing still shows
        // the list layout rather than the empty layout.
        if (items.size() == 0) {
            nonBulletinLayout.setVisibility(View.VISIBLE);
            hasBulletinLayout.setVisibility(View.GONE);
        } else {
            nonBulletinLayout.setVisibility(View.GONE);
            hasBulletinLayout.setVisibility(View.VISIBLE);
        }
    }

    private BulletinListAdapter.OnItemActionListener adapterListener = new BulletinListAdapter.OnItemActionListener() {
        @Override
        public void onMoreClick(int position) {
            showMoreMenu(position);
        }

        @Override
        public void onItemLongPress(int position) {
            // A long press opens selection only for the channel owner or the bulletin's author.
            // Anyone else is ignored.
            if (!channel.isOwner()
                    && user.getUserId() != items.get(position).getSource().getUserId()) {
                // do nothing
                return;
            }

            View topView = layoutManager.findViewByPosition(0);
            int anchorPosition = layoutManager.findFirstVisibleItemPosition();
            int topOffset = topView != null ? topView.getTop() : 0;

            if (topView == null) {
                anchorPosition = RecyclerView.NO_POSITION;
            }

            BulletinSelectFragment.show(user, channel, bulletins, false, position, anchorPosition, topOffset);
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Scrolling down (dy > 0) hides the top button, while scrolling up or a zero-delta
            // layout pass shows it. For example, dy = 12 hides it and dy = -5 shows it.
            int visibility = (dy <= 0) ? View.VISIBLE : View.GONE;
            topButton.setVisibility(visibility);
        }
    };

    private View.OnClickListener topClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Acts only when the click comes from the top button itself, jumping to the first row
            // without animation.
            if (view.getId() == R.id.btn_top) {
                bulletinList.scrollToPosition(0);
            }
        }
    };

    private EventDispatcher bulletinListener = new EventDispatcher() {
        @Override
        protected Long[] getAllowedIds() {
            // Limits the events this listener receives to those for the current channel's id.
            return new Long[]{channel.getId()};
        }

        @Override
        protected Long[] getAllowedTargets() {
            return null;
        }

        // A single-member event triggers a full member pull only when that user id is not yet in
        // members.
        @Override
        public void dispatchEvent(long groupId, long memberId) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            UserLocation member = members.get(memberId);

            if (member == null) {
                GroupApi.pullGroupUsers(channel, membersCallback);
            }
        }

        @Override
        public void handleEvent(long groupId, long[] memberIds) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            boolean needSync = false;

            for (long memberId : memberIds) {
                // The flags are ORed so one unknown id among many is enough to trigger a single
                // pull. An empty array triggers no pull.
                needSync |= members.get(memberId) == null;
            }

            if (needSync) {
                GroupApi.pullGroupUsers(channel, membersCallback);
            }
        }

        // An announcement arriving through this path is removed from the map before the list is
        // rebuilt. Non-announcement messages are ignored.
        @Override
        public void dispatchEvent(long groupId, Message2 message2) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (message2.isAnnouncement()) {
                bulletins.remove(message2.getMessageId());
                refreshList();
            }
        }

        // An announcement arriving through this path is added to the map, or replaces the entry
        // with the same id, before the list is rebuilt.
        @Override
        public void handleEvent(long groupId, Message2 message2) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (message2.isAnnouncement()) {
                bulletins.put(message2.getMessageId(), message2);
                refreshList();
            }
        }

        @Override
        public void dispatchAsync(long groupId, Message2 message2) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // After the remove and put, the map holds the new message under its id, whether or not
            // that id was already present.
            if (message2.isAnnouncement()) {
                bulletins.remove(message2.getMessageId());
                bulletins.put(message2.getMessageId(), message2);
                refreshList();
            }
        }

        // Unlike the other handlers this one has no isAdded check. It repeats only the pull
        // requests, not the queries, with the same announcement filter as onCreateView.
        @Override
        public void onReset() {
            GroupApi.pullGroupUsers(channel, membersCallback);

            FlagFilter.Builder builder = new FlagFilter.Builder();
            builder.setAnnouncement(true);
            FlagFilter filter = builder.build();

            GroupApi.pullGroupMessages(channel, filter, bulletinsCallback);
        }
    };

    /**
     * A null member fails fast instead of being stored under a null key.
     */
    private void addMember(UserLocation member) {
        Tracker.start();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        members.put(member.getUserId(), member);
    }

    private void removeMember(UserLocation member) {
        Tracker.start();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        members.remove(member.getUserId());
    }

    /**
     * Replaces the whole map with the response, so any announcement missing from it disappears
     * from the list. If two messages share an id, the later one wins.
     */
    private void setBulletins(ArrayList<Message2> bulletins) {
        Tracker.start();
        if (bulletins == null) {
            throw new IllegalArgumentException("bulletins == null");
        }

        this.bulletins.clear();

        for (Message2 b : bulletins) {
            this.bulletins.put(b.getMessageId(), b);
        }

        refreshList();
    }

    private ModelListConsumer<GroupLocation> bulletinsCallback = new ModelListConsumer<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation group, ArrayList<Message2> messages) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            // On error the current maps and list stay as they are, and nothing is shown to the
            // user.
            if (error == null) {
                setBulletins(messages);
            }
        }
    };

    private PairListConsumer<GroupLocation, UserLocation> membersCallback = new PairListConsumer<GroupLocation, UserLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation group, ArrayList<UserLocation> members) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                refreshMembersView(members);
            }
        }
    };

    private void refreshMembersView(ArrayList<UserLocation> members) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        if (members == null) {
            throw new IllegalArgumentException("members == null");
        }

        // This copy starts as "everyone currently known". Each incoming EXPECTANT member already
        // present is struck off it, and whatever remains afterwards is removed from members.
        Collection<UserLocation> removedMembers = new ArrayList<>(this.members.values());

        for (UserLocation m : members) {
            // For a non-EXPECTANT member the short-circuit skips the remove call, so that member
            // is never added. An EXPECTANT member already present is struck off and kept, which
            // relies on UserLocation's equals, and the existing object stays in the map. Only
            // EXPECTANT members not yet present are added.
            if (m.getRole() != MemberRole2.EXPECTANT || removedMembers.remove(m)) {
                continue;
            }

            addMember(m);
        }

        for (UserLocation m : removedMembers) {
            removeMember(m);
        }

        // Records the size of the incoming list, not the size of the resulting members map.
        event.record(TAG, "refreshMembersView: memberSize(): " + members.size());
    }

    /**
     * On success the announcements are re-queried rather than removed locally, so the list
     * reflects the server state through bulletinsCallback.
     */
    private void deleteBulletin(Message2 message) {

        MessageActions.deleteMessage(message, new ItemConsumer() {
            @Override
            public void onDataReady(ApiError error, Message2 bulletin) {
                Tracker.start();
                if (!isAdded()) {
                    return;
                }
                // Closing the progress dialog before branching means both the success path and the
                // failure path dismiss it.
                hideLoading();

                if (error == null) {
                    FlagFilter.Builder builder = new FlagFilter.Builder();
                    builder.setAnnouncement(true);
                    FlagFilter filter = builder.build();
                    GroupApi.queryGroupMessages(channel, filter, bulletinsCallback);
                }else{
                    FNAlertDialog alertDialog;
                    // On failure the error's message is shown in a one-button alert, and the
                    // bulletin stays in the list.
                    alertDialog = new FNAlertDialog(requireContext(), 1);
                    alertDialog.setTitleText(getString(R.string.alert_bulletin_delete_fail_message))
                            .setContentText(error.message)
                            .showCancelButton(false)
                            .setConfirmText(getString(R.string.confirm_gotIt))
                            .show();
                }
            }
        });
    }

    /**
     * Reuses an existing dialog if one is present. Because hideLoading clears the field, a new
     * dialog is normally created for each delete.
     */
    private void showLoading() {
        Tracker.start();
        if (progressDialog != null) {
            progressDialog.show();
        } else {
            progressDialog = new PieProgressDialog(requireContext());
            progressDialog.show();
        }
    }

    private void hideLoading() {
        Tracker.start();
        if (progressDialog != null) {
            // Clearing the field after dismissing lets the next showLoading build a new dialog,
            // and makes a second hideLoading call do nothing.
            progressDialog.cancel();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
