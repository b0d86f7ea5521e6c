/*
 * Lists expectant group members that have been hidden and lets the user unhide them, using the
 * same layout and row model as GroupApproveMemberFragment. Unlike that screen, loading starts in
 * onCreate, so the list is fetched once per fragment instance and a recreated view reuses the rows
 * already in members. membersCallback keeps only expectant, hidden users after the label row.
 * Unhiding clears the flag on a RealmWorkerThread, then removes the row and shows a success
 * dialog, and the search box filters a copy of members without changing the list.
 */
package com.alrivel.doweing.fragment.group;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.adapter.ApproveItem;
import com.alrivel.doweing.fragment.group.adapter.MemberHiddenAdapter;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.PairListConsumer;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class GroupHiddenMemberFragment extends BaseFragment {
    private static final String TAG = GroupHiddenMemberFragment.class.getSimpleName();
    private GroupLocation group;
    private ResponsiveScaler screenScaler;
    private EditText searchInput;
    private RecyclerView membersList;
    /**
     * Shared with the adapter built in onCreate. It starts with the label row once loadMembers has
     * run, and only unhide removes rows from it.
     */
    private ArrayList<ApproveItem> members = new ArrayList<>();
    /**
     * Set only while a loading dialog is showing, so repeated showLoading calls open a single
     * dialog and hideLoading does nothing when none is open.
     */
    private LoadingDialog loadingDialog;
    private MemberHiddenAdapter.HiddenListener actionListener = new MemberHiddenAdapter.HiddenListener() {

        @Override
        public void onUnhide(int position, ApproveItem data) {
            // Shows the loading dialog before the worker starts; the posted runnable dismisses it.
            showLoading();
            final UserItem user = data.member;
            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    // Clears the hidden flag on the worker thread; this undoes what onHide sets
                    // in GroupApproveMemberFragment.
                    user.setHidden(false);

                    post(new Runnable() {
                        @Override
                        public void run() {
                            Tracker.start();
                            // Stops if the fragment left the screen while the worker ran, since
                            // requireContext and getString need an attached fragment.
                            if (!isAdded())
                                return;

                            hideLoading();
                            // Matches by user id because the position comes from whatever list the
                            // adapter shows, possibly a filtered copy. Once unhidden, the user is
                            // dropped here and passes the approve screen's filter on its next
                            // load.
                            ApproveItem item = null;
                            for (ApproveItem it : members) {
                                UserItem u2 = it.member;
                                if (u2 != null && u2.getUserId() == user.getUserId()) {
                                    item = it;
                                    break;
                                }
                            }

                            if (item != null)
                                members.remove(item);

                            // Passing members resets any search filter shown on screen.
                            adapter.setItems(members);
                            AlertDialogs.showInfoDialog(requireContext(), getString(R.string.confirm_unhide),
                                    getString(R.string.alert_set_success_message));
                        }
                    });
                }
            }).start();
        }
    };
    private MemberHiddenAdapter adapter;
    /**
     * Appends to members, which loadMembers has reset to the label row.
     */
    private PairListConsumer<GroupLocation, UserLocation> membersCallback = new PairListConsumer<GroupLocation, UserLocation>() {
        @Override
        public void onDataReady(ApiError apiError, GroupLocation groupArg, ArrayList<UserLocation> users) {
            Tracker.start();
            Tracker.Event event = Tracker.newEvent();

            if (!isAdded())
                return;

            hideLoading();
            if (apiError == null) {
                if (users != null) {
                    for (UserLocation member : users) {
                        // Keeps only expectant users that are hidden. For example, from [expectant
                        // A, expectant hidden B, approved hidden C], only B gets a row.
                        if (member.getRole() == MemberRole2.EXPECTANT && member.isHidden())
                            members.add(ApproveItem.ofMember(member.getDisplayName(), member.getGender(),
                                    member.getRegionName(requireContext()), member.getPicture(), member));
                    }

                    adapter.setItems(members);
                } else {
                    // A success without a user list is treated as an error, thrown after the
                    // dialog has been dismissed.
                    throw new IllegalArgumentException("users == null");
                }

                event.record(GroupHiddenMemberFragment.TAG, "onListGroupUsers: userSize(): " + users.size());
            } else {
                // The error dialog uses the screen's title.
                AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.title_hidden_list), apiError);
            }
        }
    };
    /**
     * Sets the group before navigating, because loadMembers in onCreate reads it.
     */
    public static void open(boolean open, GroupLocation groupInfo) {
        GroupHiddenMemberFragment fragment = new GroupHiddenMemberFragment();
        fragment.group = groupInfo;

        FragmentNavigator navigator = FragmentNavigator.getInstance();
        navigator.show(fragment, open);
    }

    /**
     * Resets the list to the label row and shows the loading dialog before the request. It runs
     * from onCreate, where requireContext in showLoading already has a context.
     */
    private void loadMembers() {
        this.members.clear();
        this.members.add(ApproveItem.ofLabel());
        this.showLoading();

        GroupApi.pullGroupUsers(this.group, this.membersCallback);
    }

    private void showLoading() {
        Tracker.start();

        if (this.loadingDialog == null) {
            LoadingDialog dialog = new LoadingDialog(this.requireContext());
            dialog.show();
            this.loadingDialog = dialog;
        }
    }

    private void hideLoading() {
        Tracker.start();

        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    @Override
    public void hideKeyboard() {
        super.hideKeyboard();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.screenScaler = new ResponsiveScaler(this.requireContext(), 1080, 1920, 0);
        this.adapter = new MemberHiddenAdapter(requireContext(), this.members, this.screenScaler, this.actionListener);

        // Loading here rather than in onCreateView means a recreated view keeps the current rows
        // without a new request.
        this.loadMembers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requests portrait only when the activity is set to another orientation.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The drawer stays closed and cannot be swiped open on this screen.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar bar = getActionBar();
        bar.reset();
        bar.setCoverColor(false, getResources().getColor(R.color.dw_white));
        bar.setAllowIndicatorShown(false);
        bar.setTitle(getString(R.string.title_hidden_list),
                getResources().getColor(R.color.dw_gray1), Gravity.CENTER, null);
        bar.setStartImage(R.drawable.btn_nav_arrow_left_75, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                finish();
            }
        });
        bar.show();

        // Reuses the approve screen's layout, with the same search field and list ids.
        View content = inflater.inflate(R.layout.fragment_group_member_approve, container, false);
        this.screenScaler.scaleTree(content);

        content.findViewById(R.id.rl_search);
        this.searchInput = content.findViewById(R.id.et_search);
        this.membersList = content.findViewById(R.id.rv_info);
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters the full list on each change. Matching is case-sensitive, and an empty
                // query keeps every member.
                String keywords = searchInput.getText().toString();

                ArrayList<ApproveItem> filtered = new ArrayList<>();
                for (ApproveItem item : members) {
                    // The label row is always kept. For example, rows [label, "Mia", "Tom"] with
                    // the query "o" give [label, "Tom"].
                    if (item.type.equals(ApproveItem.ItemType.TYPE_LABEL) || (item.type.equals(ApproveItem.ItemType.TYPE_MEMBER) && item.name.contains(keywords))) {
                        filtered.add(item);
                    }
                }

                adapter.setItems(filtered);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // empty
            }
        });
        // One span per item in a one-column grid, which lays out as a plain list.
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 1);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        this.membersList.setLayoutManager(layoutManager);
        this.membersList.setAdapter(this.adapter);

        // No load happens here; the request was already sent from onCreate, and its callback fills
        // the adapter.
        return content;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
