/*
 * Shows group members waiting for approval and lets the user accept or hide each one. The list is
 * rebuilt each time the view is created: loadMembers puts a label row first, shows the loading
 * dialog and asks GroupApi for the group's users, and membersCallback keeps only expectant,
 * non-hidden users and hands the shared members list to the adapter. Accepting calls
 * GroupApi.approveGroupUser, and hiding sets the user's hidden flag on a RealmWorkerThread; both
 * paths then remove the matching row and show a result dialog. The search box filters a copy of
 * members and never changes the list itself.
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
import com.alrivel.doweing.fragment.group.adapter.MemberApproveAdapter;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.PairListConsumer;
import com.alrivel.doweing.data.callback.PairModelConsumer;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class GroupApproveMemberFragment extends BaseFragment {
    private static final String TAG = GroupApproveMemberFragment.class.getSimpleName();
    private GroupLocation group;
    private ResponsiveScaler screenScaler;
    private EditText searchInput;
    private RecyclerView membersList;
    /**
     * Rows shown by the adapter, which is built on this same list in onCreate. After loadMembers
     * the first row is the label row. Accept and hide remove rows from it, while search only
     * builds filtered copies.
     */
    private ArrayList<ApproveItem> members = new ArrayList<>();
    /**
     * Non-null only while a loading dialog is on screen, so showLoading and hideLoading show or
     * dismiss at most one dialog however often they are called.
     */
    private LoadingDialog loadingDialog;

    /**
     * Row actions from the adapter. Accept and hide each show the loading dialog first, and the
     * dialog is dismissed when the server or worker result arrives.
     */
    private MemberApproveAdapter.ApproveListener actionListener = new MemberApproveAdapter.ApproveListener() {

        @Override
        public void onLabelClick() {
            // The label row leads to the hidden-members screen for the same group, where hidden
            // applicants can be restored.
            GroupHiddenMemberFragment.open(false, group);
        }

        @Override
        public void onAccept(int position, ApproveItem data) {
            showLoading();
            approveMember(data.member);
        }

        // The more button has no effect here.
        @Override
        public void onMore(int position, ApproveItem data) {

        }

        @Override
        public void onHide(int position, ApproveItem data) {
            showLoading();
            final UserItem user = data.member;
            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    // Runs on the worker thread and only sets the user's hidden flag. Because
                    // membersCallback skips hidden users, this user stays off the list on later
                    // loads.
                    user.setHidden(true);

                    post(new Runnable() {
                        @Override
                        public void run() {
                            Tracker.start();
                            // The fragment may have been removed while the worker ran. Without
                            // this check, requireContext and getString below would throw.
                            if (!isAdded())
                                return;

                            hideLoading();
                            // Finds the row by user id, not by position. The position refers to
                            // whatever list the adapter shows, which may be a filtered copy. If no
                            // row matches, the list is only redrawn.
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

                            // Hands the full list back to the adapter, so any search filter on
                            // screen is dropped until the text changes again.
                            adapter.setItems(members);
                            AlertDialogs.showInfoDialog(requireContext(), getString(R.string.title_review_application),
                                    getString(R.string.msg_group_hide_member_success));
                        }
                    });
                }
            }).start();
        }
    };
    private MemberApproveAdapter adapter;
    /**
     * Result of pullGroupUsers. Rows are appended to members, which loadMembers has already reset
     * to just the label row.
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
                        // Only expectant members that are not hidden become rows. For example,
                        // from users [approved A, expectant B, expectant hidden C], only B is
                        // added after the label.
                        if (member.getRole() == MemberRole2.EXPECTANT && !member.isHidden())
                            members.add(ApproveItem.ofMember(member.getDisplayName(), member.getGender(),
                                    member.getRegionName(requireContext()), member.getPicture(), member));
                    }

                    adapter.setItems(members);
                } else {
                    // A success with no user list is treated as an error. The exception is thrown
                    // after the loading dialog has already been dismissed.
                    throw new IllegalArgumentException("users == null");
                }

                event.record(GroupApproveMemberFragment.TAG, "onListGroupUsers: userSize(): " + users.size());
            } else {
                AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.title_review_application), apiError);
            }
        }
    };

    /**
     * Sends the approval for one member. On success, the callback removes the row whose user id
     * matches the member it receives. Otherwise it shows the failure text with the API error.
     */
    private void approveMember(final UserLocation pairVal) {
        PairModelConsumer<GroupLocation, UserLocation> userConsumer = new PairModelConsumer<GroupLocation, UserLocation>() {
            @Override
            public void onDataReady(ApiError apiError, GroupLocation groupLocationArg, final UserLocation member) {
                Tracker.start();

                if (!isAdded())
                    return;

                hideLoading();
                if (apiError == null) {
                    ApproveItem item = null;

                    for (ApproveItem it : members) {
                        UserItem u2 = it.member;
                        if (u2 != null && u2.getUserId() == member.getUserId()) {
                            item = it;
                            break;
                        }
                    }

                    if (item != null)
                        members.remove(item);

                    adapter.setItems(members);
                    AlertDialogs.showInfoDialog(requireContext(), getString(R.string.title_review_application),
                            getString(R.string.msg_group_approve_member_success));
                    return;
                }

                // On failure the row stays, and the failure text is passed where the other calls
                // pass a title.
                final String message = getString(R.string.msg_group_approve_member_failed);
                AlertDialogs.showApiErrorDialog(requireContext(), message, apiError);
            }
        };

        GroupApi.approveGroupUser(this.group, pairVal, userConsumer);
    }

    /**
     * The group is set on the new instance before navigation, so it is in place when onCreate and
     * onCreateView run. The open flag is passed straight to FragmentNavigator.show.
     */
    public static void open(boolean open, GroupLocation groupInfo) {
        GroupApproveMemberFragment fragment = new GroupApproveMemberFragment();
        fragment.group = groupInfo;

        FragmentNavigator navigator = FragmentNavigator.getInstance();
        navigator.show(fragment, open);
    }

    /**
     * Called from onCreateView, so each recreation of the view clears the list and reloads it from
     * the server.
     */
    private void loadMembers() {
        Tracker.newEvent();

        this.members.clear();
        this.members.add(ApproveItem.ofLabel());
        this.showLoading();

        GroupApi.pullGroupUsers(this.group, this.membersCallback);
    }

    /**
     * Does nothing while a dialog is already showing, so nested calls keep a single dialog.
     */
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
        // The adapter is built once per fragment instance with the members list, and a view
        // created later reuses it.
        this.adapter = new MemberApproveAdapter(requireContext(), this.members, this.screenScaler, this.actionListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requests portrait only when the activity is not already set to portrait.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The drawer stays closed and cannot be swiped open on this screen.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar bar = getActionBar();
        bar.reset();
        bar.setCoverColor(false, getResources().getColor(R.color.dw_white));
        bar.setAllowIndicatorShown(false);
        bar.setTitle(getString(R.string.title_review_application),
                getResources().getColor(R.color.dw_gray1), Gravity.CENTER, null);
        bar.setStartImage(R.drawable.btn_nav_arrow_left_75, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                finish();
            }
        });
        bar.show();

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
                // Reads the whole current text, so each change filters members from scratch.
                // Matching is a case-sensitive contains, and an empty query matches every member.
                String keywords = searchInput.getText().toString();

                ArrayList<ApproveItem> filtered = new ArrayList<>();
                for (ApproveItem item : members) {
                    // The label row always passes. For example, with rows [label, "Anna", "Bob"]
                    // and the query "An", the adapter gets [label, "Anna"].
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
        // One column, with every item one span wide, so the grid works as a plain vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 1);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        this.membersList.setLayoutManager(layoutManager);
        this.membersList.setAdapter(this.adapter);

        // Loading starts after the adapter is attached, so the rows appear once membersCallback
        // calls setItems.
        this.loadMembers();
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
