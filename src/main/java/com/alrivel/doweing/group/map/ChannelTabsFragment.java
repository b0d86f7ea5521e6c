/*
 * Hosts a tabbed pager of channel lists with a shared search box and a horizontal category strip,
 * and applies the current text and category to whichever tab is showing. onCreateView binds the
 * views and fires three requests. The channel query's result decides whether a third tab for the
 * user's own channels is built, and a category query plus a category pull both rebuild the strip.
 * Typing, picking a category and changing page all funnel into applyFilter. The setters must run
 * before the channel response arrives, because setupTabs builds the pages once and copies the
 * user, the search flag and the pending ids into them at that moment.
 */
package com.alrivel.doweing.group.map;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.adapter.CategoryAdapter;
import com.alrivel.doweing.fragment.group.adapter.ChannelCategory;
import com.alrivel.doweing.model2.AudioCategory;
import com.alrivel.doweing.model2.CloudApi;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.data.callback.ListItemCallback;
import com.alrivel.doweing.data.callback.ModelsListConsumer;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.query.ContentQuery;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.ui.adapter.FragmentTabAdapter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ChannelTabsFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * Receives channels from the page at index 1: its onChannelFound is forwarded as onChannelInfo
     * and its onChannelSelected as onChannelPicked.
     */
    public interface ChannelActionListener {
        void onChannelInfo(Group channel);
        void onChannelPicked(Group channel);
    }


    private TabLayout tabs;
    private ViewPager pager;

    private EditText searchInput;
    private RecyclerView categoryList;

    private ResponsiveScaler screenScaler;
    private FragmentTabAdapter pagerAdapter;
    private CategoryAdapter categoryAdapter;

    /**
     * Optional; both forwards in searchListener check it for null, so those events are dropped
     * while it is unset.
     */
    private ChannelActionListener actionListener;
    private List<Fragment> pages = new ArrayList<>();
    /**
     * Backs the category strip; it is cleared and rebuilt on each successful category response,
     * with an "all" entry first.
     */
    private ArrayList<ChannelCategory> categories = new ArrayList<>();
    /**
     * Null until a category row is tapped; while null, every filter call passes a null category.
     */
    private ChannelCategory selectedCategory;

    private UserItem user;

    /**
     * Tab positions matching the order in which setupTabs adds pages and tabs: official, then the
     * page at index 1, then the owner's channels. Index 2 exists only when the user owns a
     * channel; otherwise no tab ever reports it.
     */
    private int officialTabIndex  = 0;
    private int searchTabIndex    = 1;
    private int myChannelTabIndex = 2;

    // Page Fragments
    private OfficialChannelFragment officialPage;
    private SubscribedChannelFragment myChannelPage;
    private SubscribedChannelFragment2 searchPage;

    /**
     * Pending ids for the page at index 1. Null means nothing is pending, and setupTabs forwards
     * only non-null values.
     */
    private Long groupId = null;
    private Long pinId = null;
    private Long routeId = null;
    private Long drawingId = null;
    private Long postId = null;
    /**
     * Copied into that page's setRefreshAfterLoad when the pages are built.
     */
    private boolean allowSearch = false;


    public void setActionListener(ChannelActionListener actionListener) {
        this.actionListener = actionListener;
    }


    public void setUser(UserItem user) {
        this.user = user;
    }


    public void setDrawingId(Long drawingId) {
        this.drawingId = drawingId;
    }


    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setAllowSearch(boolean allowed) {
        allowSearch = allowed;
    }

    public void setPinId(Long pinId) {
        this.pinId = pinId;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
    }

    public void setRouteId(Long routeId) {
        this.routeId = routeId;
    }


    /**
     * Registers this fragment as a page listener so onPageSelected refilters on each page change,
     * and hooks the text watcher so each edit refilters.
     */
    private void bindViews(View view) {
        pager = view.findViewById(R.id.pager);
        tabs = view.findViewById(R.id.tabs);

        searchInput = view.findViewById(R.id.et_search);
        categoryList = view.findViewById(R.id.rv_category);

        pager.addOnPageChangeListener(this);
        searchInput.addTextChangedListener(searchTextWatcher);
    }


    /**
     * Sends the search text and category to the page behind the selected tab. A non-empty box
     * passes its text, and an empty box passes null rather than "". For example, typing "bus" on
     * tab 0 calls officialPage.setFilter("bus", category), and clearing the box calls
     * setFilter(null, category). The owner tab uses searchChannels, which re-queries the server. A
     * selected position that matches no index does nothing. This relies on setupTabs having
     * created the pages.
     */
    private void applyFilter(AudioCategory category) {
        if (searchInput.getText() != null && searchInput.getText().length() > 0) {
            if (tabs.getSelectedTabPosition() == officialTabIndex) {
                officialPage.setFilter(searchInput.getText().toString(), category);

            } else if (tabs.getSelectedTabPosition() == searchTabIndex) {
                searchPage.setFilter(searchInput.getText().toString(), category);

            } else  if (tabs.getSelectedTabPosition() == myChannelTabIndex) {
                myChannelPage.searchChannels(searchInput.getText().toString(), category);
            }

        } else {
            if (tabs.getSelectedTabPosition() == officialTabIndex) {
                officialPage.setFilter(null, category);

            } else if (tabs.getSelectedTabPosition() == searchTabIndex) {
                searchPage.setFilter(null, category);

            } else  if (tabs.getSelectedTabPosition() == myChannelTabIndex) {
                myChannelPage.searchChannels(null, category);
            }
        }
    }


    /**
     * Builds the three page fragments only on the first call, while pagerAdapter is null, and
     * wires the user, listeners and pending ids into them. The owner page is always created but
     * joins the pager only when hasMyChannel is true. Later calls reuse the existing pages and
     * adapter.
     */
    private void setupTabs(boolean hasMyChannel) {
        if (pagerAdapter == null) {
            officialPage = new OfficialChannelFragment();
            searchPage = new SubscribedChannelFragment2();
            myChannelPage = new SubscribedChannelFragment();

            officialPage.setListener(officialListener);
            searchPage.setListener(searchListener);

            officialPage.setAccount(user);
            searchPage.setUser(user);
            myChannelPage.setUser(user);

            searchPage.setRefreshAfterLoad(allowSearch);
            if (groupId != null) {
                searchPage.setPendingId(groupId);
            }
            if (pinId != null) {
                searchPage.setPendingPinId(pinId);
            }
            if (routeId != null) {
                searchPage.setPendingRouteId(routeId);
            }

            if (drawingId != null) {
                searchPage.setPendingDrawingId(drawingId);
            }

            // This passes routeId, not postId, so setPendingRouteId receives whatever routeId
            // holds, possibly null.
            if (postId != null) {
                searchPage.setPendingRouteId(routeId);
            }

            if (postId != null) {
                searchPage.setPendingPostId(postId);
            }

            // Insertion order fixes the positions that officialTabIndex, searchTabIndex and
            // myChannelTabIndex assume.
            pages.clear();
            pages.add(officialPage);
            pages.add(searchPage);
            if (hasMyChannel) {
                pages.add(myChannelPage);
            }
            pagerAdapter = new FragmentTabAdapter(getChildFragmentManager(), pages);
        }

        // A limit equal to the page count, e.g. 3 with the owner tab, keeps every page alive off
        // screen, so none is torn down when swiped away.
        pager.setOffscreenPageLimit(pages.size());
        pager.setAdapter(pagerAdapter);

        // Links both directions: paging moves the tab indicator, and tapping a tab switches the
        // page.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));

        // Tabs are added in the same order as the pages, and the owner tab uses the same
        // hasMyChannel test, so tab and page counts match.
        TabLayout.Tab officialTab = tabs.newTab();
        officialTab.setText(R.string.channel_official_title);
        tabs.addTab(officialTab);

        TabLayout.Tab mySubTab = tabs.newTab();
        mySubTab.setText(R.string.channel_subscribed_title);
        tabs.addTab(mySubTab);

        if (hasMyChannel) {
            TabLayout.Tab myTab = tabs.newTab();
            myTab.setText(R.string.channel_title_my_channel);
            tabs.addTab(myTab);
        }
    }


    /**
     * Asks only for channel-visibility groups with no keyword or category; channelListener uses
     * the result only to detect whether the user owns one.
     */
    private ContentQuery buildRequest() {
        ContentQuery.Builder builder = new ContentQuery.Builder();
        builder.setVisibilities(Visibility.CHANNEL);

        return builder.build();
    }


    @Override
    public void onPageSelected(int position) {
        // Each selected page gets the current search text and category. A swipe reaches here
        // before the tab bar follows the pager, so the page's tab is selected first for
        // applyFilter to find it.
        tabs.selectTab(tabs.getTabAt(position));
        applyFilter((selectedCategory != null)? selectedCategory.getChannel() : null);
    }


    /**
     * Required by the listener interface; scrolling needs no work here.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }


    @Override
    public void onPageScrollStateChanged(int position) { }


    /**
     * Reapplies the current text and category to the visible tab; the text watcher calls it on
     * every edit.
     */
    public void reloadChannels() {
        applyFilter((selectedCategory != null)? selectedCategory.getChannel() : null);
    }


    /**
     * Works only after setupTabs has created the official page.
     */
    public void refreshOfficial() {
        officialPage.showSubscribeGuide();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the view because onCreateView scales the inflated tree with it, and the
        // category adapter is given it later.
        screenScaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_channel, container, false);
        screenScaler.scaleTree(view);
        bindViews(view);

        // The channel result decides the tab layout. Categories are both queried and pulled with
        // the same callback, so the strip may be built twice; each build clears the list first, so
        // entries never double.
        CloudApi.queryPublicGroups(buildRequest(), channelListener);
        CloudApi.queryCategories(categoryListener);
        CloudApi.pullCategories(categoryListener);

        return view;
    }


    /**
     * The isAdded check drops a response that arrives after the fragment is detached, before it
     * touches views or the child fragment manager used by setupTabs.
     */
    private ModelsListConsumer channelListener = new ModelsListConsumer() {
        @Override
        public void onDataReady(ApiError error, ArrayList<Group> items) {
            Tracker.start();
            if (!isAdded()) return;

            if (error == null) {
                // Scans until the first owned channel: for [A not owned, B owned] it stops at B
                // and builds three tabs. A failed request still builds the two standard tabs.
                boolean hasMyChannel = false;
                for (Group channel : items) {
                    if (channel.isOwner()) {
                        hasMyChannel = true;
                        break;
                    }
                }
                setupTabs(hasMyChannel);
            } else {
                setupTabs(false);
            }
        }
    };


    /**
     * After a subscription change on the official tab, the page at index 1 is handed to the
     * adapter as primary. An unsubscribe does this whatever the result; a subscribe does it only
     * on success.
     */
    private OfficialChannelFragment.ChannelChangeListener officialListener
            = new OfficialChannelFragment.ChannelChangeListener() {
        @Override
        public void onUnsubscribeResult(Group channel, boolean success) {
            pagerAdapter.setPrimaryFragment(pages.get(1));
        }

        @Override
        public void onSubscribeResult(Group channel, boolean success) {
            if (success) pagerAdapter.setPrimaryFragment(pages.get(1));
        }
    };


    /**
     * Relays channel events from the page at index 1 to actionListener.
     */
    private SubscribedChannelFragment2.ChannelActionListener searchListener
            = new SubscribedChannelFragment2.ChannelActionListener() {

        @Override
        public void onChannelFound(Group channel) {
            if (actionListener != null) actionListener.onChannelInfo(channel);
        }

        @Override
        public void onChannelSelected(Group channel) {
            if (actionListener != null) actionListener.onChannelPicked(channel);
        }

        // Sets page 1 and then page 0 as primary, so page 0 is the last one passed, regardless of
        // success.
        @Override
        public void onChannelLeft(Group channel, boolean success) {
            pagerAdapter.setPrimaryFragment(pages.get(1));
            pagerAdapter.setPrimaryFragment(pages.get(0));
        }
    };


    /**
     * Rebuilds the category strip on each successful answer; a failed answer leaves the current
     * strip as it is.
     */
    private ListItemCallback categoryListener = new ListItemCallback() {
        @Override
        public void onDataReady(ApiError error, ArrayList<AudioCategory> items) {
            Tracker.start();
            if (!isAdded()) return;

            if (error == null) {
                LinearLayoutManager layoutManager
                        = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
                categoryList.setLayoutManager(layoutManager);

                categories.clear();
                // The "all" entry is built with a null category and is the only entry built with
                // true as its last argument.
                categories.add(new ChannelCategory(null, getString(R.string.channel_type_all), null, true));
                for (AudioCategory channel : items) {
                    categories.add(new ChannelCategory(channel, channel.getDescription(), channel.getTitle(), false));
                }

                // A new adapter is made on each build, sharing the categories list, the scaler and
                // the tap listener.
                categoryAdapter = new CategoryAdapter(categories, screenScaler, categoryClickListener);
                categoryList.setAdapter(categoryAdapter);
            }
        }
    };


    /**
     * Only onTextChanged acts, so every edit, including clearing the box, refilters the visible
     * tab at once.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            reloadChannels();
        }


        @Override
        public void afterTextChanged(Editable s) { }
    };


    /**
     * Stores the tapped category so later page switches and text edits reuse it, then refilters
     * straight away.
     */
    private CategoryAdapter.OnCategoryClickListener categoryClickListener
            = new CategoryAdapter.OnCategoryClickListener() {
        @Override
        public void onCategoryClick(ChannelCategory category) {
            selectedCategory = category;
            applyFilter((selectedCategory != null)? selectedCategory.getChannel() : null);
        }
    };
}
