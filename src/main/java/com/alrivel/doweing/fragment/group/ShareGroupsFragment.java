/*
 * Lets the user choose groups to share a point, route or drawing with. Typing in the search box
 * asks UserRemote for the filter user's open, closed and secret groups that match the typed
 * keyword. The reply refills the item list with unselected entries, leaving out the current group,
 * then sorts the list and updates the empty-state views. The adapter shares that item list with
 * open()'s caller, and the selection listener keeps selectedCount up to date. Confirm sends one
 * share request per selected TYPE_NONE item, chosen by the share target's type, and finishes once
 * every reply has arrived. With nothing selected, confirm just finishes.
 */
package com.alrivel.doweing.fragment.group;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.data.callback.ModelEventConsumer;
import com.alrivel.doweing.data.callback.ModelRequestConsumer;
import com.alrivel.doweing.data.callback.ModelSecondaryConsumer;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.group.adapter.SharingMemberAdapter;
import com.alrivel.doweing.fragment.group.adapter.SharingMemberItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.DrawingSync;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.PointManager;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmObjectHolder;
import com.alrivel.doweing.model2.RouteService;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.query.ContentQuery;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import com.alrivel.doweing.enums.MemberRole2;

public class ShareGroupsFragment extends BaseFragment {

    private static final String TAG = ShareGroupsFragment.class.getSimpleName();

    /**
     * Left out of every search result by id comparison.
     */
    private Group currentGroup;
    private UserItem groupFilter;
    private ResponsiveScaler scaler;
    private FNListView groupList;
    private EditText searchInput;
    private TextView confirmButton;
    private View emptyView;
    private View searchEmptyView;

    private RealmObjectHolder shareTarget;
    private SharingMemberAdapter groupAdapter;
    private ArrayList<Group> allGroups = new ArrayList<>();
    /**
     * Holds every listed item, selected or not. Each item's selected flag marks the choice. This
     * same list instance backs the adapter.
     */
    private ArrayList<SharingMemberItem> selectedGroups = new ArrayList<>();

    /**
     * Recomputed on every selection change. The confirm handler uses it to decide between sending
     * requests and just finishing.
     */
    private int selectedCount = 0;
    /**
     * Null means no search text is present. refreshGroupsView uses it to choose which empty view
     * to show.
     */
    private String searchKeyword = null;

    /**
     * The passed list is used directly, not copied. Later searches clear and refill it, so the
     * caller sees those changes.
     */
    public static void open(final Group group, final UserItem filter, boolean addToStack, final ArrayList<SharingMemberItem> selected, RealmObjectHolder target) {
        ShareGroupsFragment fragment = new ShareGroupsFragment();
        fragment.currentGroup = group;
        fragment.groupFilter = filter;
        fragment.selectedGroups = selected;
        fragment.shareTarget = target;
        FragmentNavigator.getInstance().show(fragment, addToStack);
    }

    private void search(final String keyword) {
        // Set before the request, so the reply's refresh shows the empty view that matches the
        // latest typed text.
        searchKeyword = keyword;
        UserRemote.queryUserGroups(groupFilter, buildQuery(), groupsLoadedCallback);
    }

    private ContentQuery buildQuery() {
        ContentQuery.Builder builder = new ContentQuery.Builder();
        builder.setVisibilities(Visibility.OPEN, Visibility.CLOSED, Visibility.SECRET);
        // With no keyword, an empty keyword array is sent, so the query filters only by
        // visibility.
        builder.setKeywords(searchKeyword != null ? new String[] {searchKeyword} : new String[0]);
        return builder.build();
    }

    private GenericModelListConsumer<UserItem> groupsLoadedCallback = new GenericModelListConsumer<UserItem>() {
        @Override
        public void onDataReady(ApiError error, UserItem refer, ArrayList<Group> groups) {
            Tracker.start();
            // Replies that arrive after the fragment is detached are dropped, because views and
            // resources are no longer available.
            if (!isAdded()) {
                return;
            }

            // On error, the lists and views keep what they showed before.
            if (error == null) {
                allGroups.clear();
                allGroups.addAll(groups);

                // Cleared and refilled in place rather than reassigned, so the adapter built in
                // onCreate keeps reading this list. Every rebuilt item starts unselected, so a new
                // search drops earlier choices.
                selectedGroups.clear();
                for (Group group : groups) {
                    // Filter current group
                    if (group.getId() != currentGroup.getId()) {
                        selectedGroups.add(new SharingMemberItem(group, false));
                    }
                }

                refreshGroupsView();
            }
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Empty text becomes null, so clearing the box re-queries without keywords and
            // switches back to the plain empty view.
            search(searchInput.getText() != null && searchInput.getText().length() > 0 ? searchInput.getText().toString() : null);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private SharingMemberAdapter.SharingSelectListener selectionListener = new SharingMemberAdapter.SharingSelectListener() {
        @Override
        public void onItemSelected(SharingMemberItem item) {
            // Counts from zero over all adapter items instead of adjusting for the changed item,
            // so the count cannot drift.
            selectedCount = 0;

            for (SharingMemberItem selectedItem : groupAdapter.getItems()) {
                if (selectedItem.selected) {
                    selectedCount++;
                }
            }

            // For example, 2 selected gives the primary background with white "confirm" text. 0
            // selected gives the light background with primary-coloured "cancel" text.
            if (selectedCount > 0) {
                confirmButton.setBackgroundColor(getResources().getColor(R.color.dw_primary));
                confirmButton.setTextColor(getResources().getColor(R.color.dw_white));
                confirmButton.setText(R.string.confirm_confirm);
            } else {
                confirmButton.setBackgroundColor(getResources().getColor(R.color.dw_primary_light));
                confirmButton.setTextColor(getResources().getColor(R.color.dw_primary));
                confirmButton.setText(R.string.confirm_cancel);
            }
        }
    };


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Tracker.start();
            SharingMemberItem targetItem = selectedGroups.get(position);
        }
    };

    private void refreshGroupsView() {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        // Most recent first; ties put pending, then invited groups first, then order by name
        Collections.sort(selectedGroups, new Comparator<SharingMemberItem>() {
            @Override
            public int compare(SharingMemberItem p1, SharingMemberItem p2) {
                // The values are taken crosswise: lastUpdated1 is p2's time and lastUpdated2 is
                // p1's. So Long.compare puts the newer item first. For example, p1 at 200 and p2
                // at 100 gives compare(100, 200) = -1, so p1 sorts first.
                Long lastUpdated1 = 0L, lastUpdated2 = 0L;

                if (p1.member != null && p2.member != null) {
                    lastUpdated1 = p2.member.getUpdatedAt();
                    lastUpdated2 = p1.member.getUpdatedAt();
                    int result = Long.compare(lastUpdated1, lastUpdated2);

                    // Each flag is true if either item has the role. On equal times, an EXPECTANT
                    // item is placed before the other item, then an INVITEE item likewise, and
                    // otherwise the items fall back to name order.
                    boolean pinned1 = (p1.member.getRole() == MemberRole2.EXPECTANT || p2.member.getRole() == MemberRole2.EXPECTANT);
                    boolean pinned2 = p1.member.getRole() == MemberRole2.INVITEE || p2.member.getRole() == MemberRole2.INVITEE;

                    if (result == 0) {
                        if (pinned1) {
                            result = p1.member.getRole() != null && p1.member.getRole() == MemberRole2.EXPECTANT ? -1 : 1;
                        } else if (pinned2){
                            result = p1.member.getRole() != null && p1.member.getRole() == MemberRole2.INVITEE ? -1 : 1;
                        } else {
                            // String.compareTo orders by UTF-16 code units, so names are
                            // case-sensitive and uppercase sorts before lowercase.
                            result = p1.member.getName().compareTo(p2.member.getName());
                        }
                    }

                    return result;
                } else {
                    // An item without a member compares equal to any other item, so it keeps no
                    // defined position.
                    return 0;
                }
            }
        });

        // The sort works in place on the adapter's list, so the adapter only needs to be told to
        // redraw.
        groupAdapter.notifyDataSetChanged();

        // The list opened from the share sheet still holds the sheet's chooser entry, which has no
        // group; a loaded list holds groups only.
        boolean empty = true;
        // An empty list also counts as empty, because the loop never runs and the starting true
        // remains.
        for (SharingMemberItem item : selectedGroups) {
            empty &= item.member == null;
        }

        // Only one of the two empty views can be visible at a time. The search variant is used
        // while a keyword is set.
        if (searchKeyword == null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            searchEmptyView.setVisibility(View.GONE);
        } else {
            searchEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        event.record(TAG, "refreshGroupsView");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
        // Created once over selectedGroups. This works only because later code mutates that list
        // and never replaces it.
        groupAdapter = new SharingMemberAdapter(requireContext(), selectedGroups, selectionListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FNActionBar actionBar = this.getActionBar();
        // Clears the shared action bar's previous setup before this screen's close button and
        // title are applied.
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setTitleDefaultColor(
                this.getString(R.string.title_select_share_groups),
                Gravity.CENTER,
                null);
        actionBar.setStartImage(R.drawable.btn_nav_x_close_black, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                finish();
            }
        });
        actionBar.show();

        View root = inflater.inflate(R.layout.fragment_group_sharing_list, container, false);
        scaler.scaleTree(root);

        groupList = root.findViewById(R.id.lv_groups);
        emptyView = root.findViewById(R.id.group_empty);
        searchEmptyView = root.findViewById(R.id.search_group_empty);
        searchInput = root.findViewById(R.id.et_search);
        confirmButton = root.findViewById(R.id.txt_button);

        // Transparent cache hint, transparent selector and zero divider mean the list draws no
        // highlight or separator of its own.
        groupList.setCacheColorHint(0);
        groupList.setSelector(R.color.transparent);
        groupList.setDividerHeight(0);
        groupList.setOnItemClickListener(itemClickListener);
        groupList.setAdapter(groupAdapter);
        searchInput.addTextChangedListener(searchWatcher);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One-element arrays let the anonymous reply callbacks change these counters.
                // shareCount tracks requests still awaiting a reply, and successCount tracks
                // replies without an error.
                final int[] shareCount = {0};
                final int[] successCount = {0};

                if (selectedCount > 0) {
                    for (SharingMemberItem selectedItem : groupAdapter.getItems()) {
                        // Only items that are selected and in state TYPE_NONE get a request. Other
                        // selected items are skipped.
                        if (selectedItem.selected && selectedItem.state.equals(SharingMemberItem.SelectState.TYPE_NONE)) {
                            if (shareTarget != null) {
                                // Pending share requests
                                shareCount[0]++;
                                if (shareTarget instanceof PointModel) {
                                    PointManager.sharePoint((PointModel) shareTarget, selectedItem.member, new ModelSecondaryConsumer<Group>() {
                                        @Override
                                        public void onDataReady(ApiError error, Group refer, PointModel point) {
                                            // Each reply lowers the pending count, and the last
                                            // reply shows the summary and closes the screen. For
                                            // example, with 3 sent and 1 failing, one failure
                                            // toast appears, and after the third reply "${NUM}"
                                            // becomes 2 in the success toast.
                                            shareCount[0]--;
                                            if (error == null) {
                                                successCount[0]++;
                                            } else {
                                                // The server's error message is appended in
                                                // parentheses to the localized failure text.
                                                ToastHelper.showToast(requireContext(), getString(R.string.msg_share_point_fail) + "(" + error.message + ")", 0).show();
                                            }

                                            if (shareCount[0] <= 0) {
                                                if (successCount[0] > 0) {
                                                    ToastHelper.showToast(requireContext(), getString(R.string.msg_share_point_success).replace("${NUM}", String.valueOf(successCount[0])), 0).show();
                                                }

                                                finish();
                                            }

                                        }
                                    });
                                } else if (shareTarget instanceof PullRouteModel) {
                                    // Same counting and finishing as the point branch, using the
                                    // route messages.
                                    RouteService.shareRoute((PullRouteModel) shareTarget, selectedItem.member, new ModelEventConsumer<Group>() {
                                        @Override
                                        public void onDataReady(ApiError error, Group refer, PullRouteModel route) {
                                            shareCount[0]--;
                                            if (error == null) {
                                                successCount[0]++;
                                            } else {
                                                ToastHelper.showToast(requireContext(), getString(R.string.msg_share_route_fail) + "(" + error.message + ")", 0).show();
                                            }

                                            if (shareCount[0] <= 0) {
                                                if (successCount[0] > 0) {
                                                    ToastHelper.showToast(requireContext(), getString(R.string.msg_share_route_success).replace("${NUM}", String.valueOf(successCount[0])), 0).show();
                                                }

                                                finish();
                                            }
                                        }
                                    });
                                } else if (shareTarget instanceof DrawingItem) {
                                    // Same counting and finishing as the point branch, using the
                                    // drawing messages.
                                    DrawingSync.shareDrawing((DrawingItem) shareTarget, selectedItem.member, new ModelRequestConsumer<Group>() {
                                        @Override
                                        public void onDataReady(ApiError error, Group refer, DrawingItem drawing) {
                                            shareCount[0]--;
                                            if (error == null) {
                                                successCount[0]++;
                                            } else {
                                                ToastHelper.showToast(requireContext(), getString(R.string.msg_share_drawing_fail) + "(" + error.message + ")", 0).show();
                                            }

                                            if (shareCount[0] <= 0) {
                                                if (successCount[0] > 0) {
                                                    ToastHelper.showToast(requireContext(), getString(R.string.msg_share_drawing_success).replace("${NUM}", String.valueOf(successCount[0])), 0).show();
                                                }

                                                finish();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // With no selection, the button acts as cancel, matching its label.
                    finish();
                }
            }
        });

        // Shows the list given to open() straight away. No query runs until the search text
        // changes.
        refreshGroupsView();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
