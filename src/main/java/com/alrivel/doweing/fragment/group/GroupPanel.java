/*
 * Drives a side drawer that shows one group's function grid, member list, location-sharing panel
 * and channel list, switching between them as tabs and hosting member-management actions. The
 * constructor wires views, adapters and listeners once; bindGroup must then supply the user and
 * group before the tab and empty-view logic can read the group's type and the caller's role.
 * updateMembers and updateChannels rebuild the backing lists in place, which the adapters share.
 * Role changes and kicks run through a menu, a confirm dialog, a loading dialog and a GroupApi
 * call whose result reports back through DrawerCallback. The selected tab lives in a static field,
 * so it carries over to later panels.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.bulletin.BulletinBoardFragment;
import com.alrivel.doweing.channel.MainTabFragment;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.GroupSettingsFragment;
import com.alrivel.doweing.fragment.group.adapter.ChannelItem;
import com.alrivel.doweing.fragment.group.adapter.GroupFunctionItem;
import com.alrivel.doweing.fragment.group.adapter.GroupListItem;
import com.alrivel.doweing.fragment.group.adapter.GroupMemberAdapter;
import com.alrivel.doweing.fragment.group.adapter.GroupFunctionAdapter;
import com.alrivel.doweing.fragment.group.adapter.ChannelListAdapter;
import com.alrivel.doweing.fragment.invite.InviteHomeFragment;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.SocialEnvironment;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNGridView;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.alrivel.doweing.widget.FNSwitch;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Collection;
import com.alrivel.doweing.data.callback.PairCallback;
import com.alrivel.doweing.data.callback.PairValueConsumer;

public class GroupPanel {

    private static final String TAG = "k";

    /**
     * Kinds of entries in the function grid; createFunctionItems builds one item per constant.
     */
    public enum GroupFunction {
        FUNCTION_DASHCAM,
        FUNCTION_DRAW_LINE,
        FUNCTION_SEARCH_LOCATION
    }

    /**
     * Tabs selectTab can switch to; TAB_BULLETIN_BOARD only opens the drawer, because the bulletin
     * board opens as its own fragment.
     */
    public enum GroupTab {
        TAB_FUNCTION,
        TAB_MEMBERS,
        TAB_SHARING,
        TAB_CHANNEL,
        TAB_BULLETIN_BOARD
    }

    /**
     * Receives drawer lifecycle events and member changes; it is only called after
     * setDrawerCallback, and the role-change and kick result handlers call onMembersChanged
     * without a null check, so it must be set before those actions run.
     */
    public interface DrawerCallback {
        void onDrawerClosed();

        /**
         * The list holds one entry per row of channelItems, taken in order, so the header row at
         * index 0 contributes its channel field as well.
         */
        void onDrawerOpened(ArrayList<GroupLocation> channelList);

        /**
         * Called when group members list changed.
         */
        void onMembersChanged();
    }

    private Context context;
    private Activity activity;
    private View rootView;
    private ResponsiveScaler dialogHelper;
    private DrawerLayout drawerLayout;

    private RealtimeGroupManager realtimeManager = RealtimeGroupManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private GuideManager guideManager = GuideManager.getInstance();

    private FNCropImageView avatarView;     // Group's avatar image.
    private ImageView functionIcon;         // Function tab.
    private ImageView memberIcon;           // Member tab.
    private TextView groupNameView;         // Group name.
    private TextView memberLabel;           // Member tab text.
    private TextView sharingLabel;           // Sharing tab text
    private TextView channelLabel;          // Channel tab text.
    private FNGridView functionGrid;           // Contents list for functions.
    private FNListView memberList;             // Contents list for members.
    private FNListView channelList;            // Contents list for channels.
    private ImageView settingIcon;          // Setting icon.
    private LinearLayout addMemberLayout;   // Group add member tab layout.
    private LinearLayout approveMemberLayout;   // Group approve member tab layout.
    private LinearLayout shareLinkLayout;   // Share group link tab layout.
    private ImageView addMemberIcon;        // Group add member tab.
    /**
     * Tab icon for the location-sharing panel; its selected and unselected images are swapped by
     * tabClickListener.
     */
    private ImageView sharingIcon;

    private ImageView channelIcon;          // Group channel tab.
    private ImageView bulletinIcon;         // Bulletin board tab.
    private ImageView newApproveIcon;     // Group new approve mark.
    private GroupSharingControlPanel sharingControlPanel;
    private View emptyView;             // Empty list view.
    private ImageView emptyIcon;        // Empty view icon.
    private TextView emptyTitle;        // Empty view title text.
    private TextView emptySubtitle;     // Empty view subtitle text.
    private LinearLayout memberLayout;  // Member tab.
    private LinearLayout channelLayout; // Channel tab.
    private LinearLayout bulletinLayout;// Bulletin board tab.
    private RelativeLayout groupTypeLayout; // Group type layout.
    private TextView groupTypeText;     // Group type.
    private TextView groupTypeBg;       // Group type background.
    private GroupFunctionAdapter functionAdapter;
    private GroupMemberAdapter memberAdapter;
    private ChannelListAdapter channelAdapter;
    private DrawerCallback drawerCallback;

    /**
     * Static, so every GroupPanel instance shares it and a newly built panel starts on whatever
     * tab the last one left selected; updateGroupType reads it to decide whether the member action
     * rows show.
     */
    private static GroupTab currentTab = GroupTab.TAB_MEMBERS;  // Default selected tab.
    /**
     * Shared with memberAdapter, so it is cleared and refilled in place by updateMembers rather
     * than replaced; layout is online header, online members, offline header, offline members.
     */
    private ArrayList<GroupListItem> memberItems = new ArrayList<>();
    /**
     * Shared with channelAdapter; index 0 is always a header row added by updateChannels, and
     * channel rows follow it.
     */
    private ArrayList<ChannelItem> channelItems = new ArrayList<>();
    private UserItem user;
    private GroupLocation group;
    /**
     * Member pinned to the top of the online section by updateMembers, shown with distance -1
     * instead of a measured value.
     */
    private UserLocation selectedMember;
    /**
     * Non-null only while a role change or kick request is in flight; showLoading and hideLoading
     * keep at most one dialog open.
     */
    private LoadingDialog loadingDialog;
    /**
     * Ticks the sharing countdown once a second on the main thread using message 0; each tick
     * reschedules itself only while the sharing panel is visible and still sharing, so hiding the
     * panel or ending sharing stops the chain.
     */
    private Handler sharingTimer = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Checked on every tick because the tab can change between ticks; without it
                    // the countdown would keep updating a hidden panel.
                    if (sharingControlPanel.getVisibility() == View.VISIBLE && sharingControlPanel.isSharing()) {
                        sharingControlPanel.updateCountdown();
                        sendEmptyMessageDelayed(0, 1000);
                    }
                    break;
            }
        }
    };

    /**
     * Looks up every view from the parent fragment's content view, while contentView is kept only
     * as the anchor for the member profile popup. Adapters are created here over the live
     * memberItems and channelItems lists, so later updates only need notifyDataSetChanged.
     */
    public GroupPanel(BaseFragment parent, View contentView, ResponsiveScaler dialogHelper) {
        this.context = parent.getContext();
        this.activity = parent.requireActivity();
        this.rootView = contentView;
        this.dialogHelper = dialogHelper;
        this.drawerLayout = parent.getDrawerLayout();

        View content = parent.getContentView();
        // A clickable container consumes touches that land on empty parts of the drawer instead of
        // letting them fall through to views underneath.
        content.setClickable(true);

        avatarView = content.findViewById(R.id.group_avatar);
        functionIcon = content.findViewById(R.id.img_group_function);
        memberIcon = content.findViewById(R.id.img_group_member);
        groupNameView = content.findViewById(R.id.group_name);
        memberLabel = content.findViewById(R.id.text_group_member);
        TextView addMemberLabel = content.findViewById(R.id.text_group_addmember);
        sharingLabel = content.findViewById(R.id.text_group_sharing);
        channelLabel = content.findViewById(R.id.text_group_channel);
        TextView bulletinBoardLabel = content.findViewById(R.id.text_group_bulletin_board);
        functionGrid = content.findViewById(R.id.gridview_group_function);
        memberList = content.findViewById(R.id.listview_group_member);
        channelList = content.findViewById(R.id.listview_group_channel);
        settingIcon = content.findViewById(R.id.group_setting);

        addMemberLayout = content.findViewById(R.id.ll_group_addmember);
        approveMemberLayout = content.findViewById(R.id.ll_group_approvemember);
        shareLinkLayout = content.findViewById(R.id.ll_group_share_link);
        addMemberIcon = content.findViewById(R.id.img_group_addmember);
        sharingIcon = content.findViewById(R.id.img_group_sharing);
        channelIcon = content.findViewById(R.id.img_group_channel);
        bulletinIcon = content.findViewById(R.id.img_group_bulletin_board);
        newApproveIcon = content.findViewById(R.id.img_new_approve);

        sharingControlPanel = content.findViewById(R.id.group_sharing_control_panel);

        emptyView = content.findViewById(R.id.view_empty);
        emptyIcon = content.findViewById(R.id.img_empty_icon);
        emptyTitle = content.findViewById(R.id.txt_empty_title);
        emptySubtitle = content.findViewById(R.id.txt_empty_subtitle);

        LinearLayout functionLayout = content.findViewById(R.id.ll_group_function);
        memberLayout = content.findViewById(R.id.ll_group_member);
        channelLayout = content.findViewById(R.id.ll_group_channel);
        LinearLayout sharngLayout = content.findViewById(R.id.ll_group_sharing);
        bulletinLayout = content.findViewById(R.id.ll_group_bulletin_board);
        groupTypeLayout = content.findViewById(R.id.rl_group_type);
        groupTypeText = content.findViewById(R.id.txt_group_type);
        groupTypeBg = content.findViewById(R.id.txt_group_type_bg);

        ////////////////////////////////////////////////////////////////////////////////////////////
        // Layout customization.
        ////////////////////////////////////////////////////////////////////////////////////////////
        avatarView.setCircleCrop(0.5F, 0.5F, 0.5F, Path.Direction.CW);

        ////////////////////////////////////////////////////////////////////////////////////////////
        // Initialize function grid view, list view and adapter.
        ////////////////////////////////////////////////////////////////////////////////////////////
        ArrayList<GroupFunctionItem> list = createFunctionItems();
        // Three fixed function items, laid out as a single row by the three-column grid set below.
        functionAdapter = new GroupFunctionAdapter(parent.getContext(), list, dialogHelper);
        functionGrid.setNumColumns(3);
        functionGrid.setAdapter(functionAdapter);
        functionGrid.setCacheColorHint(0);
        functionGrid.setSelector(R.color.transparent);
        functionGrid.setDividerHeight(0);
        // The same itemClickListener is shared by all three lists; it decides what was clicked by
        // which list is visible, not by the parent argument.
        functionGrid.setOnItemClickListener(itemClickListener);

        memberAdapter = new GroupMemberAdapter(parent.getContext(), memberItems, dialogHelper);
        memberAdapter.setListener(memberMoreListener);
        memberList.setAdapter(memberAdapter);
        memberList.setCacheColorHint(0);
        memberList.setSelector(R.color.transparent);
        memberList.setDividerHeight(0);
        memberList.setOnItemClickListener(itemClickListener);

        channelAdapter = new ChannelListAdapter(parent.getContext(), channelItems, dialogHelper);
        channelAdapter.setListener(channelShareListener);
        channelList.setAdapter(channelAdapter);
        channelList.setCacheColorHint(0);
        channelList.setSelector(R.color.transparent);
        channelList.setDividerHeight(0);
        channelList.setOnItemClickListener(itemClickListener);

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Set click listeners for tabs and setting icon.
        ///////////////////////////////////////////////////////////////////////////////////////////
        groupNameView.setOnClickListener(tabClickListener);
        avatarView.setOnClickListener(tabClickListener);
        functionIcon.setOnClickListener(tabClickListener);
        memberIcon.setOnClickListener(tabClickListener);
        sharingIcon.setOnClickListener(tabClickListener);
        channelIcon.setOnClickListener(tabClickListener);
        settingIcon.setOnClickListener(tabClickListener);
        addMemberLayout.setOnClickListener(tabClickListener);
        shareLinkLayout.setOnClickListener(tabClickListener);
        approveMemberLayout.setOnClickListener(tabClickListener);
        // Every tab icon, the setting icon and the three member action rows share
        // tabClickListener, which branches on the view id.
        bulletinIcon.setOnClickListener(tabClickListener);

        ////////////////////////////////////////////////////////////////////////////////////////////
        // Register drawer listener.
        ////////////////////////////////////////////////////////////////////////////////////////////
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int i) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Re-evaluates the empty state on close because the lists may have been rebuilt
                // while the drawer was open; this reads group, so bindGroup must have run before
                // the first close.
                if (currentTab.equals(GroupTab.TAB_MEMBERS)) {
                    // updateMembers always adds two header rows, so three or fewer rows means at
                    // most one actual member, e.g. headers plus the user alone gives 3 and shows
                    // the empty view.
                    updateEmptyView(
                            memberItems.size() <= 3, GroupTab.TAB_MEMBERS);
                }
                else if (currentTab.equals(GroupTab.TAB_CHANNEL)) {
                    // One row is the header alone, meaning no channels have been added.
                    updateEmptyView(
                            channelItems.size() <= 1, GroupTab.TAB_CHANNEL);
                }

                if (drawerCallback != null) {
                    drawerCallback.onDrawerClosed();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (drawerCallback != null) {
                    // Builds a fresh list so the callback cannot alter channelItems, which the
                    // channel adapter reads directly.
                    ArrayList<GroupLocation> channels = new ArrayList<>();

                    if (channelItems != null) {
                        for (ChannelItem item : channelItems) {
                            channels.add(item.channel);
                        }
                    }

                    drawerCallback.onDrawerOpened(channels);
                }
            }
        });
    }

    /**
     * Sends the new role to the server; the caller has already shown the loading dialog, which the
     * result handler closes on both success and failure before showing an info or error dialog.
     */
    private void changeMemberRole(UserLocation member, MemberRole2 role) {
        GroupApi.promoteGroupUser(group, member, role, new PairValueConsumer<GroupLocation, UserLocation>() {
            @Override
            public void onDataReady(ApiError error, GroupLocation groupLocation, UserLocation userLocation) {
                Tracker.start();
                hideLoading();

                if (error == null) {
                    AlertDialogs.showInfoDialog(context,
                            activity.getResources().getString(R.string.group_edit_role_title),
                            activity.getResources().getString(R.string.msg_group_edit_role_successfully));
                    // On success the owner of the callback is asked to reload members, which in
                    // turn leads to updateMembers repopulating the list.
                    drawerCallback.onMembersChanged();
                }
                else {
                    AlertDialogs.showApiErrorDialog(context,
                            activity.getResources().getString(R.string.msg_group_edit_role_failed),
                            error);
                }
            }
        });
    }

    /**
     * Shows the empty placeholder configured for the given tab when isEmpty is true and hides it
     * otherwise; any tab other than members or channels returns without touching the placeholder.
     */
    private void updateEmptyView(boolean isEmpty, GroupTab tab) {
        switch (tab) {
            case TAB_MEMBERS:
                if (isEmpty) {
                    Visibility visibility = group.getType();
                    MemberRole2 role = group.getRole();
                    // The invite link is offered to owners and administrators of a closed group
                    // and to anyone in a secret group; e.g. a plain member of a closed group sees
                    // the title but no subtitle link.
                    boolean enableAdd = visibility == Visibility.CLOSED &&
                                (role == MemberRole2.ADMINISTRATOR || role == MemberRole2.OWNER) ||
                            (visibility == Visibility.SECRET);

                    emptyView.setVisibility(View.VISIBLE);
                    emptyIcon.setImageResource(R.drawable.empty_com_memberlist);
                    emptyTitle.setText(R.string.title_group_member_list_empty);
                    emptySubtitle.setText(R.string.subtitle_group_member_list_empty);
                    emptySubtitle.setVisibility(enableAdd ? View.VISIBLE : View.GONE);
                    // Subtitle is shown as an underlined link.
                    emptySubtitle.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    emptySubtitle.getPaint().setAntiAlias(true);
                    // The listener is replaced on each call, so the subtitle always acts for the
                    // tab most recently shown.
                    emptySubtitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeDrawer();
                            // Closes the drawer first so the invite screen is not covered by it.
                            InviteHomeFragment.open(false, group);
                        }
                    });
                    // Returns early so the trailing GONE below only runs when the list is not
                    // empty.
                    return;
                }
                break;

            case TAB_CHANNEL:
                if (isEmpty) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyIcon.setImageResource(R.drawable.empty_functionlist_channel);
                    emptyTitle.setText(R.string.title_group_channel_list_empty);
                    emptySubtitle.setText(R.string.subtitle_group_channel_list_empty);
                    // Subtitle is shown as an underlined link.
                    emptySubtitle.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    emptySubtitle.getPaint().setAntiAlias(true);
                    emptySubtitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeDrawer();
                            // Links to the channel browser so the user can find channels to add.
                            MainTabFragment.newInstance(true, SocialEnvironment.getInstance().getEnvironment(), false, false);
                        }
                    });
                    return;
                }
                break;

            default:
                return;
        }

        emptyView.setVisibility(View.GONE);
    }

    /**
     * Asks for confirmation before promoting the member to administrator; only the confirm button
     * shows the loading dialog and sends the request, and cancel just dismisses.
     */
    private void confirmAdmin(final UserLocation member) {
        Tracker.start();
        String sb = activity.getString(R.string.group_edit_role_admin);
        new FNAlertDialog(activity, 3)
                .setTitleText(activity.getString(R.string.dialog_are_you_sure))
                .setContentText(sb)
                .setCancelText(activity.getString(R.string.dialog_cancel))
                .setConfirmText(activity.getString(R.string.confirm_yes))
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
                        changeMemberRole(member, MemberRole2.ADMINISTRATOR);
                    }
                })
                .show();
    }

    /**
     * Same confirm flow as confirmAdmin, but sets the role to plain member.
     */
    private void confirmMember(final UserLocation member) {
        Tracker.start();
        String sb = activity.getString(R.string.group_edit_role_member);
        new FNAlertDialog(activity, 3)
                .setTitleText(activity.getString(R.string.dialog_are_you_sure))
                .setContentText(sb)
                .setCancelText(activity.getString(R.string.dialog_cancel))
                .setConfirmText(activity.getString(R.string.confirm_yes))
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
                        changeMemberRole(member, MemberRole2.MEMBER);
                    }
                })
                .show();
    }

    /**
     * Same confirm flow as confirmAdmin, but makes the chosen member the owner.
     */
    private void confirmOwner(final UserLocation member) {
        Tracker.start();
        String sb = activity.getString(R.string.group_edit_role_owner);
        new FNAlertDialog(activity, 3)
                .setTitleText(activity.getString(R.string.dialog_are_you_sure))
                .setContentText(sb)
                .setCancelText(activity.getString(R.string.dialog_cancel))
                .setConfirmText(activity.getString(R.string.confirm_yes))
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
                        changeMemberRole(member, MemberRole2.OWNER);
                    }
                })
                .show();
    }

    /**
     * Removes the member from the group on the server; like changeMemberRole, the result handler
     * closes the loading dialog before reporting success or failure.
     */
    private void kickMember(UserLocation member) {
        GroupApi.kickGroupUser(group, member, new PairCallback<GroupLocation, UserLocation>() {
            @Override
            public void onDataReady(ApiError apiError, GroupLocation group, UserLocation member) {
                Tracker.start();
                hideLoading();

                if (apiError == null) {
                    AlertDialogs.showInfoDialog(context,
                            activity.getResources().getString(R.string.group_kick_member_title),
                            activity.getResources().getString(R.string.msg_group_kick_member_successfully));
                    // Triggers a member reload so the removed member drops out of the list.
                    drawerCallback.onMembersChanged();
                }
                else {
                    AlertDialogs.showApiErrorDialog(context,
                            activity.getResources().getString(R.string.msg_group_kick_member_failed),
                            apiError);
                }
            }
        });
    }

    /**
     * Builds the confirmation text by replacing the ${MEMBER} placeholder in the string resource
     * with the member's display name, then kicks only if the user confirms.
     */
    private void confirmKick(UserLocation member) {
        Tracker.start();
        String content = activity.getString(R.string.alert_kick_member_confirm_message);
        content = content.replace("${MEMBER}", member.getDisplayName());

        new FNAlertDialog(activity, 3)
                .setTitleText(activity.getString(R.string.dialog_are_you_sure))
                .setContentText(content)
                .setCancelText(activity.getString(R.string.dialog_cancel))
                .setConfirmText(activity.getString(R.string.confirm_remove))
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
                        kickMember(member);
                    }
                })
                .show();
    }

    /**
     * Returns the fixed entries shown in the function grid, one per GroupFunction constant, each
     * with a label and icon.
     */
    private ArrayList<GroupFunctionItem> createFunctionItems() {
        Tracker.start();
        ArrayList<GroupFunctionItem> items = new ArrayList<>();

        items.add(new GroupFunctionItem(GroupFunction.FUNCTION_DASHCAM, "行車紀錄器", R.drawable.group_dashcam));
        items.add(new GroupFunctionItem(GroupFunction.FUNCTION_DRAW_LINE, "畫路線", R.drawable.group_drawline));
        items.add(new GroupFunctionItem(GroupFunction.FUNCTION_SEARCH_LOCATION, "搜尋地點", R.drawable.group_searchloctaion));

        return items;
    }

    /**
     * Opens a bottom sheet of role actions for one member, gating each action on the caller's own
     * role in the group rather than on the target's role.
     */
    private void showMemberMenu(final UserLocation member) {
        final Dialog dialog = new Dialog(context, R.style.BottomDialog);
        final View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_assign_member_role, null);
        MemberRole2 role = group.getRole();
        // Only an owner may assign any role; owners and administrators may both remove members,
        // e.g. an administrator sees every assign option greyed and only the remove option active.
        final boolean ownerEnabled = role == MemberRole2.OWNER;
        final boolean adminEnabled = role == MemberRole2.OWNER;
        final boolean memberEnabled = role == MemberRole2.OWNER;
        final boolean kickEnabled = role == MemberRole2.OWNER || role == MemberRole2.ADMINISTRATOR;
        dialogHelper.scaleTree(contentView);
        dialog.setContentView(contentView);

        TextView assignOwner = contentView.findViewById(R.id.txt_assign_owner);
        TextView assignAdmin = contentView.findViewById(R.id.txt_assign_admin);
        TextView assignMember = contentView.findViewById(R.id.txt_assign_member);
        TextView kickOut = contentView.findViewById(R.id.txt_kick_out);
        TextView cancel = contentView.findViewById(R.id.txt_cancel);

        // Disabled options are still shown but in the lighter grey; their click handlers below
        // ignore taps when the matching flag is false.
        assignOwner.setTextColor(activity.getResources().getColor(ownerEnabled ? R.color.dw_gray3 : R.color.dw_gray6));
        assignAdmin.setTextColor(activity.getResources().getColor(adminEnabled ? R.color.dw_gray3 : R.color.dw_gray6));
        assignMember.setTextColor(activity.getResources().getColor(memberEnabled ? R.color.dw_gray3 : R.color.dw_gray6));
        kickOut.setTextColor(activity.getResources().getColor(kickEnabled ? R.color.dw_gray3 : R.color.dw_gray6));

        // Stretches the sheet to the full screen width; this works on the params that
        // setContentView has just attached to the view.
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = activity.getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true); //設置窗口可取消
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation); // 添加动画.
        dialog.show();

        assignOwner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                // The sheet stays open on a disabled tap, so the user can still pick another
                // option or cancel.
                if (ownerEnabled) {
                    dialog.dismiss();
                    confirmOwner(member);
                }
            }
        });

        assignAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                if (adminEnabled) {
                    dialog.dismiss();
                    confirmAdmin(member);
                }
            }
        });

        assignMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                if (memberEnabled) {
                    dialog.dismiss();
                    confirmMember(member);
                }
            }
        });

        kickOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                if (kickEnabled) {
                    dialog.dismiss();
                    confirmKick(member);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows or hides the tabs and member action rows for the bound group's type and the caller's
     * role, then sets the type badge text, colour and background; it reads currentTab, so it is
     * rerun after each tab switch.
     */
    private void updateGroupType() {
        Visibility visibility = group.getType();
        MemberRole2 role = group.getRole();
        // Only a channel-type group hides these for non-staff; e.g. a member of a CHANNEL group
        // loses the member and bulletin tabs, while its owner keeps them.
        boolean canReadBulletinBoard = (role == MemberRole2.OWNER || role == MemberRole2.ADMINISTRATOR) ||
                (visibility != Visibility.CHANNEL);
        // Approving join requests applies only to closed groups run by an owner or administrator.
        boolean enableApprove = visibility == Visibility.CLOSED &&
                (role == MemberRole2.OWNER || role == MemberRole2.ADMINISTRATOR);
        boolean enableAdd = visibility == Visibility.CLOSED &&
                    (role == MemberRole2.OWNER || role == MemberRole2.ADMINISTRATOR) ||
                (visibility == Visibility.SECRET);
        // A share link is offered for every type except secret.
        boolean enableShare = visibility == Visibility.CLOSED || visibility == Visibility.OPEN || visibility == Visibility.CHANNEL;

        memberLayout.setVisibility(canReadBulletinBoard ? View.VISIBLE : View.GONE);
        bulletinLayout.setVisibility(canReadBulletinBoard ? View.VISIBLE : View.GONE);
        // A channel-type group does not list channels of its own, so that tab is hidden for it.
        channelLayout.setVisibility(visibility == Visibility.CHANNEL ? View.GONE : View.VISIBLE);
        // The three member action rows belong to the member tab, so they show only while it is
        // selected and its rule allows them.
        approveMemberLayout.setVisibility((currentTab == GroupTab.TAB_MEMBERS && enableApprove) ? View.VISIBLE : View.GONE);
        addMemberLayout.setVisibility((currentTab == GroupTab.TAB_MEMBERS && enableAdd) ? View.VISIBLE : View.GONE);
        shareLinkLayout.setVisibility((currentTab == GroupTab.TAB_MEMBERS && enableShare) ? View.VISIBLE : View.GONE);

        switch (visibility) {
            case SECRET:
                groupTypeLayout.setVisibility(View.VISIBLE);
                groupTypeText.setTextColor(activity.getResources().getColor(R.color.dw_danger));
                groupTypeText.setText(R.string.group_type_private_title);
                groupTypeBg.setBackgroundResource(R.drawable.security_group_bg);
                break;

            case CLOSED:
                groupTypeLayout.setVisibility(View.VISIBLE);
                groupTypeText.setTextColor(activity.getResources().getColor(R.color.dw_primary));
                groupTypeText.setText(R.string.group_type_closed_title);
                groupTypeBg.setBackgroundResource(R.drawable.open_closed_group_bg);
                break;

            case OPEN:
                groupTypeLayout.setVisibility(View.VISIBLE);
                groupTypeText.setTextColor(activity.getResources().getColor(R.color.dw_primary));
                groupTypeText.setText(R.string.group_type_public_title);
                groupTypeBg.setBackgroundResource(R.drawable.open_closed_group_bg);
                break;

            case CHANNEL:
                groupTypeLayout.setVisibility(View.VISIBLE);
                groupTypeText.setTextColor(activity.getResources().getColor(R.color.dw_danger));
                groupTypeText.setText(R.string.channel_official_title);
                groupTypeBg.setBackgroundResource(R.drawable.security_group_bg);
                break;

            // Any other type hides the badge instead of leaving text from a previously bound
            // group.
            default:
                groupTypeLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Creates the dialog only when none is showing, so a second call while a request is in flight
     * does not stack another dialog.
     */
    private void showLoading() {
        Tracker.start();
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        Tracker.start();
        // Clearing the reference lets the next showLoading create a fresh dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void closeDrawer() {
        Tracker.start();
        drawerLayout.closeDrawers();
    }

    /**
     * Section 1 points the guide at the add-member icon and section 2 at the channel icon; any
     * other section, or a missing view, shows nothing.
     */
    public void showGuide(int section) {
        if (activity == null) {
            return;
        }

        if (addMemberIcon != null && section == 1) {
            guideManager.show(activity, addMemberIcon, 4, 1, false);
        }
        else if (channelIcon != null && section == 2) {
            guideManager.show(activity, channelIcon, 4, 2, true);
        }
    }

    /**
     * Handles every tab icon and action row by id. Tab icons swap images and label colours, show
     * one content view and record currentTab, then fall through to updateGroupType; action rows
     * close the drawer, open another screen and return early, as do the avatar, name and unknown
     * ids.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Tracker.start();
            int id = view.getId();

            // Avatar and name taps are accepted but do nothing, and return before updateGroupType.
            if (id == R.id.group_avatar || id == R.id.group_name) {
                return;
            }

            if (id == R.id.img_group_function) {
                functionIcon.setImageResource(R.drawable.group_functionlist_selected);
                memberIcon.setImageResource(R.drawable.group_memberlist);
                sharingIcon.setImageResource(R.drawable.group_position_signal);
                channelIcon.setImageResource(R.drawable.group_channel);
                memberLabel.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                channelLabel.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                sharingLabel.setTextColor(activity.getResources().getColor(R.color.dw_gray3));

                functionGrid.setVisibility(View.VISIBLE);
                functionAdapter.notifyDataSetChanged();
                memberList.setVisibility(View.GONE);
                channelList.setVisibility(View.GONE);
                // Functions never have an empty state, so any placeholder left by another tab is
                // hidden.
                emptyView.setVisibility(View.GONE);
                sharingControlPanel.setVisibility(View.GONE);

                currentTab = GroupTab.TAB_FUNCTION;
            }
            else if (id == R.id.img_group_member) {
                functionIcon.setImageResource(R.drawable.group_functionlist);
                memberIcon.setImageResource(R.drawable.group_memberlist_selected);
                sharingIcon.setImageResource(R.drawable.group_position_signal);
                channelIcon.setImageResource(R.drawable.group_channel);
                memberLabel.setTextColor(activity.getResources().getColor(R.color.dw_primary));
                channelLabel.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                sharingLabel.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                memberList.setVisibility(View.VISIBLE);
                memberAdapter.notifyDataSetChanged();
                functionGrid.setVisibility(View.GONE);
                channelList.setVisibility(View.GONE);
                sharingControlPanel.setVisibility(View.GONE);
                // Sets the empty state right away because member rows are already in memoryitems
                // at this point; with two headers plus one member (3 rows) the placeholder
                // appears.
                updateEmptyView(memberItems.size() <= 3, GroupTab.TAB_MEMBERS);

                currentTab = GroupTab.TAB_MEMBERS;
            }
            else if (id == R.id.img_group_sharing) {
                functionIcon.setImageResource(R.drawable.group_functionlist);
                memberIcon.setImageResource(R.drawable.group_memberlist);
                sharingIcon.setImageResource(R.drawable.group_position_signal_selected);
                channelIcon.setImageResource(R.drawable.group_channel);
                memberLabel.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                channelLabel.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                sharingLabel.setTextColor(activity.getResources().getColor(R.color.dw_primary));
                memberList.setVisibility(View.GONE);
                functionGrid.setVisibility(View.GONE);
                channelList.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                // Refreshes the panel before it becomes visible so the first frame already shows
                // current sharing data.
                sharingControlPanel.refresh();
                sharingControlPanel.setVisibility(View.VISIBLE);

                // Clears any pending tick before starting a new one, so repeated taps on this tab
                // never run two countdown chains at once.
                sharingTimer.removeMessages(0);

                if (sharingControlPanel.isSharing()) {
                    sharingTimer.sendEmptyMessageDelayed(0, 1000);
                }

                currentTab = GroupTab.TAB_SHARING;
            }
            else if (id == R.id.img_group_channel) {
                functionIcon.setImageResource(R.drawable.group_functionlist);
                memberIcon.setImageResource(R.drawable.group_memberlist);
                sharingIcon.setImageResource(R.drawable.group_position_signal);
                channelIcon.setImageResource(R.drawable.group_channel_selected);
                memberLabel.setTextColor(activity.getResources().getColor(R.color.dw_gray3));
                channelLabel.setTextColor(activity.getResources().getColor(R.color.dw_primary));
                sharingLabel.setTextColor(activity.getResources().getColor(R.color.dw_gray3));

                memberList.setVisibility(View.GONE);
                functionGrid.setVisibility(View.GONE);
                sharingControlPanel.setVisibility(View.GONE);
                channelList.setVisibility(View.VISIBLE);
                channelAdapter.notifyDataSetChanged();

                // Deferred until the list has laid out its rows, so getListChildAt can find the
                // first channel's row and the empty check sees the list after
                // notifyDataSetChanged.
                channelList.post(new Runnable() {
                    @Override
                    public void run() {
                        // Item 0 is the header, so a channel exists only beyond it.
                        if (channelItems.size() > 1) {
                            // Find the display switch of the first channel.
                            View itemLayout = channelList.getListChildAt(1);
                            // Row 1 is the first channel row because row 0 is the header added by
                            // updateChannels.
                            View itemView = itemLayout.findViewById(R.id.sw_channel);

                            // Show guide
                            if (itemView != null) {
                                // The guide points at that row's display switch, if the row has
                                // one.
                                guideManager.show(activity, itemView, 5, 1, true);
                            }
                        }

                        updateEmptyView(channelItems.size() <= 1, GroupTab.TAB_CHANNEL);
                    }
                });

                currentTab = GroupTab.TAB_CHANNEL;
            }
            else if (id == R.id.group_setting) {
                closeDrawer();
                GroupSettingsFragment.open(false, user, group);
                return;
            }
            else if (id == R.id.ll_group_addmember) {
                closeDrawer();
                InviteHomeFragment.open(false, group);
                return;
            }
            else if (id == R.id.img_group_bulletin_board) {
                closeDrawer();
                BulletinBoardFragment.launch(user, group, false);
                return;
            }
            else if (id == R.id.ll_group_approvemember) {
                closeDrawer();
                // Join-request approval screen for the bound group; the row is only visible when
                // updateGroupType allowed it.
                GroupApproveMemberFragment.open(false, group);
                return;
            }
            else if (id == R.id.ll_group_share_link) {
                closeDrawer();

                // Uses the system share sheet with the group's encoded id as plain text, so any
                // installed app that accepts text can carry the link.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.group_share_link_title));
                sendIntent.putExtra(Intent.EXTRA_TEXT, group.getEncodedId());
                activity.startActivity(Intent.createChooser(sendIntent,
                        activity.getString(R.string.group_share_link_title)));
                return;
            }
            else {
                return;
            }

            // Reached only by the four tab icons, so the member action rows and tab visibility
            // follow the tab just chosen.
            updateGroupType();
        }
    };

    /**
     * Simulates a tap on the matching tab icon so selection runs exactly the same code as a user
     * tap, then opens the drawer on the end side; a null tab does nothing, not even opening the
     * drawer.
     */
    public void selectTab(GroupTab tab) {
        Tracker.start();
        if (tab != null) {
            switch (tab) {
                case TAB_FUNCTION:
                    tabClickListener.onClick(functionIcon);
                    break;

                case TAB_MEMBERS:
                    tabClickListener.onClick(memberIcon);
                    break;

                case TAB_SHARING:
                    tabClickListener.onClick(sharingIcon);
                    break;

                case TAB_CHANNEL:
                    tabClickListener.onClick(channelIcon);
                    break;

                case TAB_BULLETIN_BOARD:
                    break;
            }

            drawerLayout.openDrawer(Gravity.END);
        }
    }

    public void setDrawerCallback(DrawerCallback callback) {
        this.drawerCallback = callback;
    }

    /**
     * Must run before any tab switch, drawer close or member action, since those read group. It
     * sets the header name and avatar, then passes the group to the sharing panel and both
     * adapters, and recomputes tab visibility.
     */
    public void bindGroup(UserItem user, GroupLocation group) {
        Tracker.start();
        this.user = user;
        this.group = group;

        groupNameView.setText(group.getName());

        Picture avatarFile = group.getCoverPhoto();

        if (avatarFile != null) {
            // displayFile returning false falls back to the guest avatar, the same image used when
            // the group has no cover photo.
            if (!imageLoader.displayFile(avatarFile, avatarView)) {
                avatarView.setImageResource(R.drawable.group_avatar_guest);
            }
        } else {
            avatarView.setImageResource(R.drawable.group_avatar_guest);
        }
        sharingControlPanel.setData(activity, group);
        updateGroupType();

        memberAdapter.setGroup(group);
        memberAdapter.onGroupChanged(this.user);
        channelAdapter.setChecker(group);
    }

    public void setSelectedMember(UserLocation selectedMember) {
        this.selectedMember = selectedMember;
    }

    /**
     * Rebuilds memberItems as online members first and offline after, each section with a title
     * row. E.g. A online, B offline, C online and selected gives [C, A, B] after the loop with
     * onlineCount 2; the offline title goes in at 2 and the online title at 0, giving [online, C,
     * A, offline, B].
     */
    public void updateMembers(Collection<UserLocation> members) {
        Tracker.start();

        //online/offline list.
        memberItems.clear();

        ArrayList<Long> onlineIds = realtimeManager.getSubscriberIds(group);
        int onlineCount = 0;

        for (UserLocation member : members) {
            long userId = member.getUserId();

            // Online means the member's user id is among the realtime subscribers of this group.
            if (onlineIds.contains(member.getUserId())) {
                GeoLocation loc = member.getLocation();
                Location myLocation = gpsManager.getLastLocation();
                // Stays 0 when either the member's or this device's location is unknown; otherwise
                // distanceBetween writes the distance in metres into slot 0.
                float[] distance = { 0.0F };

                if (loc != null && myLocation != null) {
                    Location.distanceBetween(
                            loc.getLatitude(), loc.getLongitude(),
                            myLocation.getLatitude(), myLocation.getLongitude(),
                            distance);
                }

                if (selectedMember != null && selectedMember.getUserId() == userId) {
                    // The selected member jumps to the top with distance -1 but still counts
                    // toward onlineCount, so the later online members keep their order after it.
                    memberItems.add(0, new GroupListItem(member, true, -1, false));
                }
                else {
                    // Inserting at onlineCount keeps online members in arrival order and always
                    // ahead of the offline ones appended below.
                    memberItems.add(onlineCount, new GroupListItem(member, true, distance[0], false));
                }

                onlineCount++;
            } else {
                memberItems.add(new GroupListItem(member, false, 0, false));
            }
        }

        // Placed at onlineCount before the online title is added at 0, so it lands right after the
        // last online member.
        memberItems.add(onlineCount, new GroupListItem(context.getString(R.string.group_member_offline_title)));

        // First item.
        memberItems.add(0, new GroupListItem(context.getString(R.string.group_member_online_title)));

        // A hidden list is not notified here; the member tab's click handler notifies the adapter
        // when the list becomes visible.
        if (memberList.getVisibility() == View.VISIBLE) {
            memberAdapter.notifyDataSetChanged();
        }

        // Restarts the countdown because membership changes can alter sharing state; removing
        // pending ticks first keeps a single chain running.
        if (sharingControlPanel.getVisibility() == View.VISIBLE) {
            sharingControlPanel.refresh();
            sharingTimer.removeMessages(0);

            if (sharingControlPanel.isSharing()) {
                sharingTimer.sendEmptyMessageDelayed(0, 1000);
            }
        }
    }

    public void setNewApproveVisible(boolean visible) {
        newApproveIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds channelItems with one unchecked row per channel after a header row at index 0; an
     * empty collection leaves just the header, which the empty check treats as no channels.
     */
    public void updateChannels(Collection<GroupLocation> channels) {
        Tracker.start();
        channelItems.clear();

        for (GroupLocation channel : channels) {
            channelItems.add(new ChannelItem(channel, false));
        }

        channelItems.add(0, new ChannelItem(context.getString(R.string.text_new)));

        if (channelList.getVisibility() == View.VISIBLE) {
            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the role and removal menu for the member whose more button was tapped in the member
     * list.
     */
    private GroupMemberAdapter.OnMemberMoreClickListener memberMoreListener = new GroupMemberAdapter.OnMemberMoreClickListener() {

        @Override
        public void onMemberMoreClick(GroupMemberAdapter adapter, View view, int position, UserLocation member) {
            Logger.debug(TAG, "onMemberMoreClick(" + position + "): " + member);
            Tracker.start();
            showMemberMenu(member);
        }

    };

    /**
     * Receives share and display-switch events from the channel rows; a share tap is only logged.
     */
    private ChannelListAdapter.ChannelListener channelShareListener = new ChannelListAdapter.ChannelListener() {

        @Override
        public void onShareClicked(ChannelListAdapter adapter, View view, int position, Group channel) {
            Logger.debug(TAG, "onChannelShareClick(" + position + "): " + channel);
            Tracker.start();
        }

        @Override
        public void onChannelChecked(Group channel, FNSwitch view, final boolean enabled) {
            Logger.debug(TAG, "onChannelDisplayEnabled(" + enabled + "): " + channel);
            Tracker.start();

            for (final ChannelItem channelItem : channelItems) {
                // Skip new channel list item.
                if (channelItem.channel == null) {
                    continue;
                }

                if (channelItem.channel.equals(channel)) {
                    RealmWorkerThread worker = new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            group.setMember(channelItem.channel, enabled);
                        }
                    });

                    worker.start();
                }
            }
        }

    };

    /**
     * Function taps are only logged; member taps open a profile popup anchored on the root view,
     * and choosing a user in it closes the drawer.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Tracker.start();
            if (functionGrid.getVisibility() == View.VISIBLE) {
                GroupFunctionItem item = functionAdapter.getItem(position);
                Logger.debug(TAG, "onItemClick(" + position + "): " + item.kind);
            } else if (memberList.getVisibility() == View.VISIBLE) {
                GroupListItem item = memberAdapter.getItem(position);
                Logger.debug(TAG, "onItemClick(" + position + "): " + item.member);

                UserProfilePopup popup = new UserProfilePopup(context, dialogHelper);
                popup.show(rootView, item.member, new UserProfilePopup.OnUserSelectListener() {
                    @Override
                    public void onUserSelected(UserLocation user) {
                        closeDrawer();
                    }
                });
            }
        }

    };

    /**
     * The drawer is always used on the end side, matching openDrawer and selectTab.
     */
    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.END);
    }

    /**
     * Returns true when the back press was used to close the drawer, so the caller should not
     * handle it further.
     */
    public boolean onBackPressed() {
        Tracker.start();
        if (isDrawerOpen()) {
            closeDrawer();
            return true;
        }
        else {
            return false;
        }
    }

    public void openDrawer() {
        Tracker.start();
        drawerLayout.openDrawer(Gravity.END);
    }

}
