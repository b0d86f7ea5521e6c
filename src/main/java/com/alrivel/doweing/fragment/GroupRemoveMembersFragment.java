/*
 * Lists a group's members, leaving out the current user, so they can be removed one at a time or
 * as a batch. Rows are SelectableMember wrappers in a list shared with RemoveMemberAdapter, which
 * reports long presses, toggles and single-remove taps through adapterListener. A long press opens
 * a bottom sheet whose Select all and Clear options re-query the members with the selectAll flag
 * set. The confirm button counts the selected rows. Confirming sends one kick request per member,
 * and the pendingRemovals counter lets only the last response report the outcome, reload the list
 * and leave remove mode.
 */
package com.alrivel.doweing.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.PairCallback;
import com.alrivel.doweing.data.callback.PairListConsumer;
import com.alrivel.doweing.fragment.group.adapter.RemoveMemberAdapter;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class GroupRemoveMembersFragment extends BaseFragment {
    private ResponsiveScaler scaler;
    private LoadingDialog progressDialog;
    GroupLocation group;
    /**
     * This is the same list instance handed to the adapter in onCreate. membersCallback clears and
     * refills it in place, so its indexes match adapter positions.
     */
    ArrayList<SelectableMember> members = new ArrayList<>();
    private FNListView memberList;
    private TextView confirmButton;
    private RemoveMemberAdapter memberAdapter;
    /**
     * Counts kick requests still waiting for a response. It is reset and raised when a batch is
     * confirmed, and lowered in each kick callback while the fragment is attached.
     */
    private int pendingRemovals = 0;

    /**
     * Pairs a member with its checkbox state. The adapter's toggle callback changes selected in
     * place, and updateConfirmButton and the confirm click read it.
     */
    public class SelectableMember {
        public final UserLocation member;
        public boolean selected;

        public SelectableMember(UserLocation member, boolean selected) {
            this.member = member;
            this.selected = selected;
        }
    }

    /**
     * Sets the selected value that every wrapper gets the next time membersCallback rebuilds the
     * list. Select all and Clear set it, and a finished batch resets it to false.
     */
    private boolean selectAll = false;

    private RemoveMemberAdapter.OnMemberActionListener adapterListener =
            new RemoveMemberAdapter.OnMemberActionListener() {
        @Override
        public void onItemLongPressed(int position) {
            // updateConfirmButton runs right after the sheet opens, so the button reflects any
            // selections the list still holds.
            showSelectDialog();
            updateConfirmButton();
        }

        @Override
        public void onMemberToggled(int position, UserLocation member, boolean selected) {
            Tracker.start();
            // Positions past the end of the current list are ignored, so a toggle for a row no
            // longer in members changes nothing.
            if (position <= members.size() - 1) {
                SelectableMember item = members.get(position);
                item.selected = selected;
                updateConfirmButton();
            }
        }

        @Override
        public void onItemRemoveClicked(int position) {
            // A single remove goes through the same confirmation as a batch, wrapped in a one-item
            // list.
            ArrayList<SelectableMember> items = new ArrayList<>();
            items.add(members.get(position));
            confirmKickMembers(items);
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Collects only the checked members, in list order. The button is only visible while
            // at least one member is checked.
            ArrayList<SelectableMember> items = new ArrayList<>();
            for (SelectableMember item : members) {
                if (item.selected) {
                    items.add(item);
                }
            }
            confirmKickMembers(items);
        }
    };

    private void kickMember(UserLocation member) {
        GroupApi.kickGroupUser(group, member, new PairCallback<GroupLocation, UserLocation>() {
            @Override
            public void onDataReady(ApiError error, GroupLocation groupLocation, UserLocation userLocation) {
                Tracker.start();
                // A response that arrives after the fragment is detached returns before
                // decrementing, since the dialogs below need an attached context.
                if (!isAdded()) {
                    return;
                }
                pendingRemovals--;
                // Only the response that brings the counter to zero shows a dialog. For example,
                // with three kicks, only the third response to arrive reports, and its error alone
                // decides between success and failure.
                if (pendingRemovals == 0) {
                    if (error == null) {
                        AlertDialogs.showInfoDialog(requireContext(),
                                getString(R.string.group_kick_member_title),
                                getString(R.string.msg_group_kick_member_successfully));
                    } else {
                        AlertDialogs.showApiErrorDialog(requireContext(),
                                getString(R.string.msg_group_kick_member_failed), error);
                    }
                    selectAll = false;
                    // Reloads the members with selectAll cleared, so the rebuilt rows start
                    // unchecked. membersCallback also hides the progress dialog shown at
                    // confirmation.
                    GroupApi.pullGroupUsers(group, membersCallback);
                    confirmButton.setVisibility(View.GONE);
                    memberAdapter.setRemoveMode(false);
                }
            }
        });
    }

    /**
     * The parameter shadows the field, so the confirm loop below kicks exactly the members passed
     * in. The list must not be empty, because element 0 is read for the name.
     */
    private void confirmKickMembers(ArrayList<SelectableMember> members) {
        Tracker.start();
        // Replace key
        String confirmMessage, replacement, key;
        // With several members, ${MEMBER} becomes the first name and ${NUMBER} the count of the
        // rest. For example, three selected gives the first name and 2. With one member, only
        // ${MEMBER} is replaced.
        if (members.size() > 1) {
            key = "${MEMBER}";
            confirmMessage = getString(R.string.alert_kick_members_confirm_message);
            confirmMessage = confirmMessage.replace(key, members.get(0).member.getName());
            key = "${NUMBER}";
            replacement = String.valueOf(members.size() - 1);
        } else {
            key = "${MEMBER}";
            confirmMessage = getString(R.string.alert_kick_member_confirm_message);
            replacement = members.get(0).member.getName();
        }
        // Performs the substitution still pending: ${NUMBER} for a batch, or ${MEMBER} for a
        // single member.
        confirmMessage = confirmMessage.replace(key, replacement);
        // Show dialog
        new FNAlertDialog(requireActivity(), 3)
                .setTitleText(getString(R.string.dialog_are_you_sure))
                .setContentText(confirmMessage)
                .setCancelText(getString(R.string.dialog_cancel))
                .setConfirmText(getString(R.string.confirm_remove))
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
                       showProgress();
                       // The counter is reset, then raised once per request sent, so the kick
                       // callbacks count it back down to zero.
                       pendingRemovals = 0;
                       for (SelectableMember item : members) {
                           kickMember(item.member);
                           pendingRemovals++;
                       }
                   }
        }).show();
    }

    /**
     * The group must be set before navigation, because onCreateView queries its users straight
     * away.
     */
    public static void show(boolean animate, UserItem user, GroupLocation group) {
        GroupRemoveMembersFragment fragment = new GroupRemoveMembersFragment();
        fragment.group = group;
        FragmentNavigator.getInstance().show(fragment, animate);
    }

    /**
     * Recounts the checked wrappers on each call. With an empty list the button is left as it is.
     * Two checked shows the button labelled with the remove text and (2); zero hides it.
     */
    private void updateConfirmButton() {
        if (members.size() > 0) {
            int selected = 0;
            for (SelectableMember item : members) {
                if (item.selected) {
                    selected++;
                }
            }
            confirmButton.setVisibility(selected > 0 ? View.VISIBLE : View.GONE);
            if (selected > 0) {
                confirmButton.setText(getString(R.string.confirm_remove) + " (" + selected + ")");
            }
        }
    }

    /**
     * Bottom sheet opened by a long press. Select only closes it, Select all and Clear rebuild the
     * list with everyone or no one checked, and Cancel or a tap outside leaves remove mode and
     * hides the confirm button.
     */
    private void showSelectDialog() {
        final Dialog dialog = new Dialog(requireContext(), R.style.BottomDialog);
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View dialogView = inflater.inflate(R.layout.dialog_remove_members, null);
        scaler.scaleTree(dialogView);
        dialog.setContentView(dialogView);

        TextView selectText = (TextView) dialogView.findViewById(R.id.txt_select);
        TextView selectAllText = (TextView) dialogView.findViewById(R.id.txt_select_all);
        TextView clearText = (TextView) dialogView.findViewById(R.id.txt_clear);
        TextView cancelText = (TextView) dialogView.findViewById(R.id.txt_cancel);

        ViewGroup.LayoutParams params = dialogView.getLayoutParams();
        // Stretches the sheet content to the full display width before it is anchored at the
        // bottom.
        params.width = requireContext().getResources().getDisplayMetrics().widthPixels;
        dialogView.setLayoutParams(params);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.show();

        // Android calls onCancel for a tap outside or a back press, not for the plain dismiss()
        // calls in the option handlers below.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                confirmButton.setVisibility(View.GONE);
                memberAdapter.setRemoveMode(false);
            }
        });

        selectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                dialog.dismiss();
            }
        });

        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                selectAll = true;
                // The list is rebuilt from a fresh query rather than flagged in place, so each new
                // wrapper takes the updated selectAll value.
                GroupApi.queryGroupUsers(group, membersCallback);
                dialog.dismiss();
            }
        });

        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                selectAll = false;
                GroupApi.queryGroupUsers(group, membersCallback);
                dialog.dismiss();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                confirmButton.setVisibility(View.GONE);
                memberAdapter.setRemoveMode(false);
                dialog.dismiss();
            }
        });
    }


    private void showProgress() {
        Tracker.start();
        // Creates at most one loading dialog. A second call while one is showing does nothing, and
        // hideProgress clears the field so the next call builds a new dialog.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(requireContext());
            progressDialog.show();
        }
    }

    private void hideProgress() {
        Tracker.start();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void finish() {
        // While remove mode is on, back leaves remove mode instead of closing the screen, so it
        // takes a second back press to leave the screen.
        if (memberAdapter.isRemoveMode()) {
            confirmButton.setVisibility(View.GONE);
            memberAdapter.setRemoveMode(false);
        } else {
            super.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
        // The adapter is built once here over the members list, so onCreateView only attaches it
        // and a recreated view keeps the same data.
        memberAdapter = new RemoveMemberAdapter(requireActivity(), members, adapterListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);

        // Title
        actionBar.setTitleDefaultColor(getString(R.string.group_kick_member_title), Gravity.CENTER, null);
        // Left item #1
        actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override public void onClick(View view) {
                Tracker.start();
                finish();
            }
        });
        actionBar.show();

        // Inflate the view
        View view = inflater.inflate(R.layout.fragment_group_remove_members, container, false);
        scaler.scaleTree(view);

        memberList = view.findViewById(R.id.lv_members);
        confirmButton = (TextView) view.findViewById(R.id.text_confirm_remove);

        scaler.scaleTree(view);
        memberList.setCacheColorHint(0);
        memberList.setSelector(R.color.transparent);
        memberList.setDividerHeight(0);

        memberList.setAdapter(memberAdapter);

        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(confirmClickListener);

        // The first load runs with selectAll false, so all rows start unchecked.
        GroupApi.queryGroupUsers(group, membersCallback);
        return view;
    }

    private PairListConsumer<GroupLocation, UserLocation> membersCallback = new PairListConsumer<GroupLocation, UserLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation groupLocation, ArrayList<UserLocation> userLocations) {
            Tracker.start();
            // Responses after detach are dropped, because requireContext and getString need an
            // attached fragment.
            if (!isAdded()) {
                return;
            }
            // Hides the loading dialog on every attached response, including the reload that
            // follows a batch of kicks.
            hideProgress();
            if (error == null) {
                members.clear();
                for (UserLocation member : userLocations) {
                    // The current user is left out, so they can never be selected for removal.
                    boolean myself = member.isOwn();
                    if (!myself) {
                        members.add(new SelectableMember(member, selectAll));
                    }
                }
                // Passes the same refilled list back to the adapter so it redraws from the new
                // contents.
                memberAdapter.setMembers(members);
                updateConfirmButton();
            } else {
                AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.group_kick_member_title), error);
            }
        }
    };
}
