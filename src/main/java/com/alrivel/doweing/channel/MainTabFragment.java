/*
 * Hosts the three-page home screen: a ViewPager with a channel-tabs page, a group-list page and an
 * account page, each bound to a TabLayout tab with custom icon views. onCreate reads notification
 * extras and a VIEW deep link into pending group, point, route, drawing and post ids.
 * setupViewPager hands those ids to the first two pages when it first builds them, so the parsing
 * must run before onCreateView. Page listeners record the selected groups in two shared fields
 * that updateActionBar reads to decide whether the tracking indicator opens the group map. Channel
 * info popups lead to a confirm dialog, then joinGroup, which may switch pages or launch the map.
 */
package com.alrivel.doweing.channel;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.GroupMapFragment;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.callback.SizeListener;
import com.alrivel.doweing.model2.CloudApi;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.ModelSingleConsumer;
import com.alrivel.doweing.data.callback.NodeNotifier;
import com.alrivel.doweing.data.callback.ValuePairConsumer;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.CreateGroupFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.GroupInviteFragment;
import com.alrivel.doweing.f.account.group.FragmentListPagerAdapter;
import com.alrivel.doweing.group.map.ChannelInfoPopup;
import com.alrivel.doweing.group.map.ChannelTabsFragment;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the page-change callbacks, only onPageScrollStateChanged does any work; onPageSelected and
 * onPageScrolled are empty, and tab syncing is left to the TabLayout listener.
 */
public class MainTabFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private LayoutInflater inflater;
    private UserItem user;
    /**
     * Shared guide instance; unreadListener is registered with it only between onResume and
     * onPause.
     */
    private GuideManager guideHelper = GuideManager.getInstance();
    /**
     * Set by newInstance; when false, onCreate skips both the notification extras and the
     * deep-link handling.
     */
    private boolean fromNotification = false;
    /**
     * Starts true, and the parsing code only ever sets it to true, so onCreateView opens page 1
     * unless the four-argument newInstance passes false.
     */
    private boolean showGroupTab = true;

    /**
     * Set only for a "message.created" notification; passed to the pages as setAllowSearch and
     * setOpenOnLoad.
     */
    private boolean fromMessage = false;
    /**
     * A null id means no target; each non-null id is forwarded to both first pages, but only while
     * the pager adapter is being created.
     */
    private Long groupId = null, pointId = null, routeId = null, drawingId = null, postId = null;

    /**
     * Written by the two page listeners; when both are set, updateActionBar's tracking button
     * prefers groupSelection.
     */
    private Group channelSelection = null, groupSelection = null;
    private View rootView;

    /**
     * Built in onCreate against a 1080x1920 reference, so it exists before onCreateView or
     * createTabView uses it.
     */
    private ResponsiveScaler screenScaler;

    /**
     * The three arrays are parallel and indexed by tab position, which matches the order of pages;
     * setupTabs loops over tabTitles.length, so all must keep the same length as pages.
     */
    private int[] tabIcons = new int[]{
            R.drawable.icon_tabbar_channel,
            R.drawable.icon_tabbar_home,
            R.drawable.icon_tabbar_percenter
    };

    private int[] tabIconsSelected = new int[]{
            R.drawable.icon_tabbar_channel_selected,
            R.drawable.icon_tabbar_home_selected,
            R.drawable.icon_tabbar_percenter_selected
    };

    private int[] tabTitles = new int[]{
            R.string.title_channel,
            R.string.title_group_list,
            R.string.title_personal_center
    };

    /**
     * Order fixes the page indices used elsewhere: 0 is channelFragment, 1 is groupListFragment, 2
     * is personalFragment.
     */
    private List<Fragment> pages = new ArrayList<>();
    private ChannelTabsFragment channelFragment;
    private ChannelFragment groupListFragment;
    private UserAccountFragment personalFragment;
    private FragmentListPagerAdapter pagerAdapter;

    /**
     * Relies on the inflater saved by bindViews, so it may run only after bindViews; inflates with
     * no parent and scales the tab view the same way as the page.
     */
    private View createTabView(int position, boolean isFocused) {
        View view = inflater.inflate(R.layout.tab_item_main, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.tab_imageview);
        TextView textView = (TextView) view.findViewById(R.id.tab_textview);

        imageView.setBackgroundResource((isFocused) ? tabIconsSelected[position] : tabIcons[position]);
        textView.setText(getString(tabTitles[position]));

        screenScaler.scaleTree(view);
        return view;
    }

    /**
     * Reacts only to guide group 1 and picks an anchor from the position: 2 anchors on tab 1's
     * view, 3 on tab 2's view, and 4 on the first action-bar end image. For example, position 3
     * with three tabs shows the guide on tab 2 with index 3. The last argument is true only for
     * the action-bar anchor. When the tab or image is missing, parent stays null and nothing is
     * shown.
     */
    private SizeListener unreadListener = new SizeListener() {
        @Override
        public void onSizeChanged(int group, int position) {
            if (group == 1) {
                View parent = null;
                int parentIndex = 0;
                if (position == 2) {
                    if (tabLayout.getTabCount() >= 2) {
                        // anchor on the tab's custom view
                        parent = tabLayout.getTabAt(1).getCustomView();
                        parentIndex = 2;
                    }
                } else if (position == 3) {
                    if (tabLayout.getTabCount() >= 3) {
                        // anchor on the tab's custom view
                        parent = tabLayout.getTabAt(2).getCustomView();
                        parentIndex = 3;
                    }
                } else if (position == 4) {
                    ArrayList<ImageView> images = getActionBar().getEndImage();
                    if (images.size() > 0) {
                        parent = images.get(0);
                        parentIndex = 4;
                    }
                }
                if (parent != null) {
                    guideHelper.show(requireActivity(), parent, 1, parentIndex, (parentIndex == 4));
                }
            }
        }
    };

    /**
     * Registered on groupListFragment (page 1). A selection opens the info popup, whose subscribe
     * button leads to the confirm dialog. An unselect stores the given group and redraws the bar
     * for the current tab.
     */
    private ChannelFragment.ChannelStateListener channelListener = new ChannelFragment.ChannelStateListener() {
        @Override
        public void onChannelSelected(Group group) {
            new ChannelInfoPopup(requireActivity(), screenScaler).showChannelInfo(rootView, group, new ChannelInfoPopup.OnSubscribeClickListener() {
                @Override
                public void onSubscribe(Group group) {
                    showSubscribeDialog(group);
                }
            });
        }

        @Override
        public void onChannelUnselected(Group group) {
            channelSelection = group;
            updateActionBar(tabLayout.getSelectedTabPosition());
        }
    };

    /**
     * Registered on channelFragment (page 0); a pick stores the group and redraws the action bar
     * so the tracking button can open it.
     */
    private ChannelTabsFragment.ChannelActionListener groupListener = new ChannelTabsFragment.ChannelActionListener() {
        @Override
        public void onChannelInfo(Group group) {
            new ChannelInfoPopup(requireActivity(), screenScaler).showChannelInfo(rootView, group, new ChannelInfoPopup.OnSubscribeClickListener() {
                @Override
                public void onSubscribe(Group group) {
                    showSubscribeDialog(group);
                }
            });
        }

        @Override
        public void onChannelPicked(Group group) {
            groupSelection = group;
            updateActionBar(tabLayout.getSelectedTabPosition());
        }
    };

    /**
     * Acts only on ACTION_VIEW intents that carry data. Resource links are checked in a fixed
     * order (points, routes, posts), and a plain groups link is handled last. Tracing
     * ".../groups/12/points/34": the split yields the segments "groups", "12", "points", "34", so
     * groupId becomes 12 and pointId becomes 34, and both fields are set. A keyword missing from
     * the path leaves its local at 0, and 0 is what gets stored.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        String url;

        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            url = data.toString();
        } else {
            return;
        }
        long groupId = 0, pointId = 0;
        // Cuts from the last "?", so "…/points/34?ref=a" becomes "…/points/34" before the split;
        // otherwise the query would stick to the last id and fail to parse.
        if (url.contains("?")) {
            url = url.substring(0, url.lastIndexOf("?"));
        }

        if (url.contains("points") && url.contains("groups")) {
            List<String> strList = new ArrayList<>(Arrays.asList(url.split("/")));
            try {
                // The i + 1 bound keeps the last segment from being read as a keyword with no id
                // after it.
                for (int i = 0; i + 1 < strList.size(); i++) {
                    if (strList.get(i).equals("groups"))
                        groupId = Long.valueOf(strList.get(i + 1));
                    else if (strList.get(i).equals("points"))
                        pointId = Long.valueOf(strList.get(i + 1));
                }
            } catch (NumberFormatException e) {
                // A parse failure marks the link invalid with -1, so none of the fields below are
                // assigned.
                groupId = -1;
            }
            if (groupId != -1 && pointId != -1) {
                showGroupTab = true;
                this.groupId = groupId;
                this.pointId = pointId;
            }
        } else if (url.contains("routes") && url.contains("groups")) {
            // Same parse as the points branch, reusing the pointId local; its value is stored into
            // routeId.
            List<String> strList = new ArrayList<>(Arrays.asList(url.split("/")));
            try {
                for (int i = 0; i + 1 < strList.size(); i++) {
                    if (strList.get(i).equals("groups"))
                        groupId = Long.valueOf(strList.get(i + 1));
                    else if (strList.get(i).equals("routes"))
                        pointId = Long.valueOf(strList.get(i + 1));
                }
            } catch (NumberFormatException e) {
                groupId = -1;
            }
            if (groupId != -1 && pointId != -1) {
                showGroupTab = true;
                this.groupId = groupId;
                this.routeId = pointId;
            }
        } else if (url.contains("posts") && url.contains("groups")) {
            // Same parse again; the id that follows "posts" is stored into postId.
            List<String> strList = new ArrayList<>(Arrays.asList(url.split("/")));
            try {
                for (int i = 0; i + 1 < strList.size(); i++) {
                    if (strList.get(i).equals("groups"))
                        groupId = Long.valueOf(strList.get(i + 1));
                    else if (strList.get(i).equals("posts"))
                        pointId = Long.valueOf(strList.get(i + 1));
                }
            } catch (NumberFormatException e) {
                groupId = -1;
            }
            if (groupId != -1 && pointId != -1) {
                showGroupTab = true;
                this.groupId = groupId;
                this.postId = pointId;
            }
        } else if (url.contains("groups")) {
            // A link that names only a group uses Uri.getLastPathSegment, which excludes the
            // query, and then fetches the group to show its info popup.
            long id;
            try {
                id = Long.valueOf(data.getLastPathSegment());
            } catch (NumberFormatException e) {
                return;
            }
            GroupApi.pullGroup(id, new ModelSingleConsumer<Group>() {
                @Override
                public void onDataReady(ApiError apiError, Group group) {
                    if (apiError == null) {
                        new ChannelInfoPopup(requireActivity(), screenScaler).showChannelInfo(rootView, group, new ChannelInfoPopup.OnSubscribeClickListener() {
                            @Override
                            public void onSubscribe(Group group) {
                                showSubscribeDialog(group);
                            }
                        });
                    } else {
                        // A failed fetch shows the "group not exist" error dialog with the API
                        // error.
                        AlertDialogs.showApiErrorDialog(requireContext(), getString(R.string.alert_group_not_exist), apiError);
                    }
                }
            });
        }
    }

    /**
     * Registers this fragment as a page listener and saves an inflater from the view's context for
     * createTabView; it must run before setupViewPager and setupTabs.
     */
    private void bindViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager.addOnPageChangeListener(this);
        inflater = LayoutInflater.from(view.getContext());
    }

    /**
     * Reads the role from the group passed in, not from the group returned by the callback, and
     * stops if the fragment is no longer added. On success it reloads both lists and shows a
     * subscribed notice: an EXPECTANT role switches to page 1, an EMPTY role stops there, and any
     * other role opens the map. On an error, a non-EMPTY role counts as already joined, shows a
     * notice and opens the map. An error with an EMPTY role shows the error dialog.
     */
    private void joinGroup(Group group) {
        UserRemote.joinUserGroup(user, group, new ValuePairConsumer<UserItem, Group>() {
            @Override
            public void onDataReady(ApiError apiError, UserItem updated, Group modified) {
                Tracker.start();
                if (!isAdded()) return;

                if (apiError == null // join success
                        || group.getRole() != MemberRole2.EMPTY) { // already a member
                    if (apiError == null) {
                        groupListFragment.refreshResults();
                        channelFragment.reloadChannels();

                        AlertDialogs.showInfoDialog(requireContext(),
                                getString(R.string.alert_reminder_title),
                                getString(R.string.dialog_channel_subscribed));
                        if (group.getRole() == MemberRole2.EXPECTANT) {
                            viewPager.setCurrentItem(1);
                            return;
                        } else if (group.getRole() == MemberRole2.EMPTY) {
                            return;
                        }
                    } else {
                        AlertDialogs.showInfoDialog(requireContext(), getString(R.string.alert_reminder_title), getString(R.string.alert_already_a_member_message));
                    }
                    // The cast needs the group to be a GroupLocation at runtime; otherwise a
                    // ClassCastException is thrown.
                    GroupMapFragment.launch(false, user, (GroupLocation) group, false, false, null, null, null, null);
                } else {
                    AlertDialogs.showApiErrorDialog(requireContext(),
                            getString(R.string.alert_group_not_exist),
                            apiError);
                }
            }
        });
    }

    /**
     * Fields are set directly on the new instance before FragmentNavigator shows it; showGroupTab
     * keeps its default of true.
     */
    public static void newInstance(boolean backStack, UserItem user, boolean fromNotification) {
        MainTabFragment instance = new MainTabFragment();
        instance.user = user;
        instance.fromNotification = fromNotification;
        FragmentNavigator.getInstance().show(instance, backStack);
    }

    public static void newInstance(boolean backStack, UserItem user, boolean fromNotification, boolean showGroupTab) {
        MainTabFragment instance = new MainTabFragment();
        instance.user = user;
        instance.fromNotification = fromNotification;
        instance.showGroupTab = showGroupTab;
        FragmentNavigator.getInstance().show(instance, backStack);
    }

    /**
     * Cancel only dismisses. Confirm dismisses first and then calls joinGroup, so the join result
     * dialogs appear with this one already closed.
     */
    private void showSubscribeDialog(final Group group) {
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
                    public void onClick(FNAlertDialog sDialog) {
                        sDialog.dismiss();
                        joinGroup(group);
                    }
                })
                .show();
    }

    /**
     * Positions 0 and 1 show the tracking indicator only when a group has been selected, and
     * position 1 also adds a plus button that opens CreateGroupFragment. Position 2 sets only the
     * title and hides the end images. Any other position leaves the bar untouched.
     */
    private void updateActionBar(int position) {
        FNActionBar bar = getActionBar();

        switch (position) {
            case 0:
                bar.setTitleDefaultColor(getString(R.string.title_channel), Gravity.CENTER, null);
                bar.hideEndImages();
                if (channelSelection == null && groupSelection == null) {
                    getActionBar().setTrackingIndicator(false, null);
                } else {
                    // The click reads the selection fields when tapped, so a selection made after
                    // this call still decides which map opens.
                    getActionBar().setTrackingIndicator(true, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Tracker.start();
                            if (groupSelection != null) {
                                GroupMapFragment.launch(false, user, (GroupLocation) groupSelection, false, false, null, null, null, null);
                            } else if (channelSelection != null) {
                                GroupMapFragment.launch(false, user, (GroupLocation) channelSelection, false, false, null, null, null, null);
                            }
                        }
                    });
                }
                break;
            case 1:
                bar.setTitleDefaultColor(getString(R.string.title_group_list), Gravity.CENTER, null);
                getActionBar().hideEndImages();
                if (groupSelection != null || channelSelection != null) {
                    getActionBar().setTrackingIndicator(true, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Tracker.start();
                            if (groupSelection != null) {
                                GroupMapFragment.launch(false, user, (GroupLocation) groupSelection, false, false, null, null, null, null);
                            } else if (channelSelection != null) {
                                GroupMapFragment.launch(false, user, (GroupLocation) channelSelection, false, false, null, null, null, null);
                            }
                        }
                    });
                }
                bar.setEndImage(R.drawable.btn_com_plus_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tracker.start();
                        CreateGroupFragment.show(user, false);
                    }
                });
                break;
            case 2:
                bar.setTitleDefaultColor(getString(R.string.user_account_title), Gravity.CENTER, null);
                bar.hideEndImages();
                break;
        }
    }

    /**
     * Pages and the adapter are built only while pagerAdapter is null, so a later view creation
     * reuses the same fragments, and the pending ids are not applied a second time.
     */
    private void setupViewPager() {
        // initialize
        if (pagerAdapter == null) {
            // initialize first
            channelFragment = new ChannelTabsFragment();
            channelFragment.setUser(user);
            channelFragment.setActionListener(groupListener);
            channelFragment.setAllowSearch(fromMessage);
            groupListFragment = new ChannelFragment();
            groupListFragment.setUser(user);
            groupListFragment.setStateListener(channelListener);
            groupListFragment.setOpenOnLoad(fromMessage);

            if (groupId != null) {
                channelFragment.setGroupId(groupId);
                groupListFragment.setGroupId(groupId);
            }
            if (pointId != null) {
                channelFragment.setPinId(pointId);
                groupListFragment.setPinId(pointId);
            }
            if (routeId != null) {
                channelFragment.setRouteId(routeId);
                groupListFragment.setRouteId(routeId);
            }
            if (drawingId != null) {
                channelFragment.setDrawingId(drawingId);
                groupListFragment.setDrawingId(drawingId);
            }
            if (postId != null) {
                channelFragment.setPostId(postId);
                groupListFragment.setPostId(postId);
            }

            personalFragment = new UserAccountFragment();
            personalFragment.setUser(user);

            // add to pages
            pages.clear();
            pages.add(channelFragment);
            pages.add(groupListFragment);
            pages.add(personalFragment);
            pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), pages);
        }
        // render
        viewPager.setOffscreenPageLimit(pages.size());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // setupWithViewPager rebuilds the tabs from the adapter, which is why setupTabs must run
        // after this and not before.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Needs at least tabTitles.length tabs to exist; getTabAt returns null for a missing index.
     * Tab 0 starts with its selected icon because the pager starts on page 0.
     */
    private void setupTabs() {
        for (int i = 0, count = tabTitles.length; i < count; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (i == 0) {
                tab.setCustomView(createTabView(i, true));
                // show first guideline
                guideHelper.show(requireActivity(), tabLayout.getTabAt(0).getCustomView(), 1, 1, false);
            } else {
                tab.setCustomView(createTabView(i, false));
            }
        }
        // Swaps each tab's icon between its two array entries by position; only a real selection
        // also redraws the action bar.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.tab_imageview).setBackgroundResource(tabIconsSelected[tab.getPosition()]);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.tab_imageview).setBackgroundResource(tabIconsSelected[tab.getPosition()]);
                updateActionBar(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.tab_imageview).setBackgroundResource(tabIcons[tab.getPosition()]);
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Refreshes the official channels only when the pager settles into the idle state
        // while the channel page is showing.
        if (state == ViewPager.SCROLL_STATE_IDLE && viewPager.getCurrentItem() == 0) {
            // The check matters because the pager can report a state before the page fragment
            // exists.
            if (channelFragment != null) {
                channelFragment.refreshOfficial();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Push message
     */
    @Override
    public void onPushMessage(RemoteMessage message) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof BaseFragment && fragment.isResumed()) {
                BaseFragment baseFragment = (BaseFragment) fragment;
                baseFragment.onPushMessage(message);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the early return, so the scaler exists even when no notification is being
        // handled.
        screenScaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);

        if (!fromNotification) return;

        // Reads extras from the host activity's intent, not from fragment arguments; the "type"
        // key picks the branch.
        Intent intent = requireActivity().getIntent();
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        String type = (extras != null) ? extras.getString("type") : null;
        if (type != null) {
            JSONObject group, user, message, point;
            try {
                if (type.equals("user.invited")) {
                    if (extras.containsKey("group") && extras.containsKey("inviter")) {
                        group = new JSONObject(extras.getString("group"));
                        user = new JSONObject(extras.getString("inviter"));
                        this.showGroupTab = true;
                        // the invite page asks the user to accept the group, naming the inviter
                        GroupInviteFragment.open(false, this.user, user.getString("full_name"), group.getString("id"));
                    }
                } else if (type.equals("message.created")) {
                    if (extras.containsKey("group") && extras.containsKey("user")) {
                        group = new JSONObject(extras.getString("group"));
                        user = new JSONObject(extras.getString("user"));
                        this.showGroupTab = true;
                        // getLong returns a primitive that is boxed here, so the null check below
                        // always passes once this line succeeds.
                        groupId = group.getLong("id");
                        fromMessage = true;
                        if (groupId != null) {
                            message = new JSONObject(extras.getString("message"));
                            String resType = message.getString("resource_type");
                            if (resType.equals("point")) {
                                pointId = message.getLong("resource_id");
                            } else if (resType.equals("route")) {
                                routeId = message.getLong("resource_id");
                            } else if (resType.equals("drawing")) {
                                drawingId = message.getLong("resource_id");
                            }
                        }
                    }
                } else if (type.equals("comment.created")) {
                    if (extras.containsKey("group") && extras.containsKey("user") && extras.containsKey("point")) {
                        group = new JSONObject(extras.getString("group"));
                        user = new JSONObject(extras.getString("user"));
                        point = new JSONObject(extras.getString("point"));
                        this.showGroupTab = true;
                        groupId = group.getLong("id");
                        pointId = point.getLong("id");
                    }
                } else if (type.equals("auto_check_in")) {
                    // Both keys default to -1 when absent, and the ids are stored only when both
                    // are present.
                    long group_id = extras.getLong("group_id", -1);
                    long pin_id = extras.getLong("pin_id", -1);
                    if (group_id != -1 && pin_id != -1) {
                        this.showGroupTab = true;
                        this.groupId = group_id;
                        this.pointId = pin_id;
                    }
                } else if (type.equals("share_group")) {
                    long group_id = extras.getLong("group_id", -1);
                    if (group_id != -1) {
                        this.showGroupTab = true;
                        this.groupId = group_id;
                    }
                }
            } catch (JSONException e) {
                // A JSON failure leaves any ids set before it in place, and handleIntent still
                // runs afterwards.
                e.printStackTrace();
            }
        }
        // Runs after the extras, so ids from a deep link overwrite those taken from the
        // notification.
        handleIntent(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait is forced, the drawer is locked closed, and the action bar is reset before the
        // layout is built.
        user.refresh();
        // set orientation to portrait only
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // lock drawer
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // configure action bar
        FNActionBar bar = getActionBar();
        bar.reset();
        bar.setCoverMode(false);
        bar.setAllowIndicatorShown(true);
        bar.setStartImage(R.drawable.dw_home, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The home button closes this screen through finish.
                finish();
            }
        });
        // Runs before the views exist; this is possible because updateActionBar reads only the bar
        // and the two selection fields, not the tab layout.
        updateActionBar(0);
        bar.show();
        // scale view
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        rootView = view;
        screenScaler.scaleTree(view);
        // setup components
        bindViews(view);
        setupViewPager();
        setupTabs();

        // Switching to page 1 fires onTabSelected, which swaps the tab icons and redraws the bar
        // for the group list.
        if (showGroupTab)
            viewPager.setCurrentItem(1);
        // call api to update user
        UserRemote.pullUser(user, new NodeNotifier() {
            @Override
            public void onDataReady(ApiError apiError, UserItem refreshed) {
                Tracker.start();
                // The guard drops the result if the fragment was detached while the request was in
                // flight.
                if (!isAdded()) return;
                if (apiError == null) {
                    if (groupListFragment != null) {
                        // Hands the same user object to the pages that exist so they pick up the
                        // refreshed data.
                        groupListFragment.setUser(user);
                    }
                    if (personalFragment != null) {
                        personalFragment.setUser(user);
                    }
                }
            }
        });
        // update push token
        CloudApi.registerPushToken();
        // return
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener here, and adding it in onResume, means guide callbacks reach this
        // fragment only while it is resumed.
        guideHelper.removeListener(unreadListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        guideHelper.addListener(unreadListener);
    }
}
