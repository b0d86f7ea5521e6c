package com.alrivel.doweing.channel;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ListItemCallback;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.group.adapter.CategoryAdapter;
import com.alrivel.doweing.fragment.group.adapter.ChannelCategory;
import com.alrivel.doweing.group.map.SubscribedChannelFragment2;
import com.alrivel.doweing.model2.AudioCategory;
import com.alrivel.doweing.model2.CloudApi;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.ui.adapter.FragmentTabAdapter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ChannelFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    // Tab/content controls used to host the "my channels" and official channel browsers.
    private TabLayout tabs;
    private ViewPager pager;
    private FragmentTabAdapter pagerAdapter;

    private List<Fragment> fragments = new ArrayList<>();
    private OfficialChannelFragment exploreFragment;
    private GroupListFragment myFragment;

    private EditText searchInput;
    private RecyclerView categoryList;
    private ArrayList<ChannelCategory> groups = new ArrayList<>();
    private CategoryAdapter groupAdapter;
    private ChannelCategory selectedItem;
    private ResponsiveScaler scaler;

    private ChannelStateListener stateListener;

    private int mineTabIndex = 0;
    private int exploreTabIndex = 1;
    private UserItem user;

    private Long groupId = null;
    private Long pinId = null;
    private Long routeId = null;
    private Long drawingId = null;
    private Long postId = null;

    private boolean openOnLoad = false;

    public ChannelFragment() {
        // Created but never registered anywhere.
        new SubscribedChannelFragment2.ChannelActionListener() {
            @Override
            public void onChannelSelected(Group group) {}
            @Override
            public void onChannelLeft(Group from, boolean isAdded) {
                pagerAdapter.setPrimaryFragment(fragments.get(exploreTabIndex));
                pagerAdapter.setPrimaryFragment(fragments.get(mineTabIndex));
            }
            @Override
            public void onChannelFound(Group group) {}
        };
    }

    // Report channel changes coming from the official channel tab.
    private OfficialChannelFragment.ChannelActionListener tabListener = new OfficialChannelFragment.ChannelActionListener() {
        @Override
        public void onChannelUnsubscribed(Group channel, boolean subNew) {
            // Any unsubscribe, even a failed one, makes the "mine" tab primary again.
            pagerAdapter.setPrimaryFragment(fragments.get(mineTabIndex));
        }

        @Override
        public void onChannelSubscribed(Group channel, boolean isActive) {
            // The "mine" tab is brought forward only when the subscription went through.
            if(isActive) {
                pagerAdapter.setPrimaryFragment(fragments.get(mineTabIndex));
            }
        }
    };

    // Forward "my channels" selection changes to the state listener.
    private GroupListFragment.GroupSelectionListener myChannelsListener = new GroupListFragment.GroupSelectionListener() {
        @Override
        public void onGroupSelected(Group group) {
            // The state listener is optional, so with none set, selection changes are simply
            // dropped.
            if(stateListener != null) {
                stateListener.onChannelSelected(group);
            }
        }

        @Override
        public void onGroupActivated(Group from) {
            if(stateListener != null) {
                stateListener.onChannelUnselected(from);
            }
        }
    };

    // Bind the controls that participate in channel browsing and search.
    private void bindViews(View v) {
        pager = v.findViewById(R.id.pager);
        tabs = v.findViewById(R.id.tabs);
        searchInput = v.findViewById(R.id.et_search);
        categoryList = v.findViewById(R.id.rv_category);

        pager.addOnPageChangeListener(this);
        searchInput.addTextChangedListener(searchWatcher);
    }

    // Search against the currently visible channel list and optionally apply a category filter.
    private void runSearch(AudioCategory cat) {
        // An empty or missing query is passed on as null rather than "", so the children get one
        // value meaning "no text".
        if(searchInput.getText() != null && searchInput.getText().length() > 0) {
            // If the selected tab is neither index, as before any tab is selected, nothing is
            // searched.
            if(tabs.getSelectedTabPosition() == mineTabIndex) {
                myFragment.applySearch(searchInput.getText().toString(), cat);
            } else if(tabs.getSelectedTabPosition() == exploreTabIndex) {
                exploreFragment.search(searchInput.getText().toString(), cat);
            }
        } else {
            if(tabs.getSelectedTabPosition() == mineTabIndex) {
                myFragment.applySearch(null, cat);
            } else if(tabs.getSelectedTabPosition() == exploreTabIndex) {
                exploreFragment.search(null, cat);
            }
        }
    }

    // Create the child tabs once, then attach them to the pager and tab bar.
    private void setupTabs() {
        // The child tabs and adapter are built only on the first call. Later view recreations
        // reuse the same children, so the pending values below are handed over only once.
        if(pagerAdapter == null) {
            myFragment = new GroupListFragment();
            exploreFragment = new OfficialChannelFragment();
            exploreFragment.setChannelListener(tabListener);
            exploreFragment.setSession(user);
            myFragment.setSelectionListener(myChannelsListener);
            myFragment.setOwner(user);
            // When openOnLoad is false the child is told not to open on load.
            myFragment.setOpenOnLoad(openOnLoad);
            // Each pending value is passed on only when it was set. A null leaves the child's own
            // default in place.
            if(groupId != null) {
                myFragment.setPendingGroupId(groupId);
            }
            if(pinId != null) {
                myFragment.setPendingPinId(pinId);
            }
            if(routeId != null) {
                myFragment.setPendingRouteId(routeId);
            }
            if(drawingId != null) {
                myFragment.setPendingDrawingId(drawingId);
            }
            if(postId != null) {
                myFragment.setPendingPostId(postId);
            }
            // The list order sets the tab order: "mine" first, explore second, matching
            // mineTabIndex 0 and exploreTabIndex 1 and the titles added below.
            fragments.clear();
            fragments.add(myFragment);
            fragments.add(exploreFragment);
            pagerAdapter = new FragmentTabAdapter(getChildFragmentManager(), fragments);
        }

        // Keeping every page offscreen means both tabs stay alive when hidden, so the search and
        // category filter can reach either child without it being recreated.
        pager.setOffscreenPageLimit(fragments.size());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));

        TabLayout.Tab tab = tabs.newTab();
        tab.setText(R.string.filter_mine_title);
        tabs.addTab(tab);

        tab = tabs.newTab();
        tab.setText(R.string.title_explore);
        tabs.addTab(tab);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Once the pager settles (idle), the search reruns on the tab now selected.
        if(state == ViewPager.SCROLL_STATE_IDLE) {
            runSearch(selectedItem != null ? selectedItem.getChannel() : null);
        }
    }

    @Override
    public void onPageSelected(int position) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    // Listener notified when a channel is selected or unselected.
    public void setStateListener(ChannelStateListener listener) {
        this.stateListener = listener;
    }

    // Defer the user until the child tabs are created.
    public void setUser(UserItem user) {
        this.user = user;
    }

    public void setDrawingId(Long id) {
        this.drawingId = id;
    }

    public void setGroupId(Long id) {
        this.groupId = id;
    }

    public void setOpenOnLoad(boolean openOnLoad) {
        this.openOnLoad = openOnLoad;
    }

    public void setPinId(Long id) {
        this.pinId = id;
    }

    public void setPostId(Long id) {
        this.postId = id;
    }

    // Stored until the child tabs are created.
    public void setRouteId(Long id) {
        this.routeId = id;
    }

    // Reapply the current query and category filter.
    public void refreshResults() {
        runSearch(selectedItem != null ? selectedItem.getChannel() : null);
    }

    // Rerun the current search whenever the search box changes.
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshResults();
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    // Create the view scaler used for this screen's layout.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The scaler is built here, before any view exists, because onCreateView and the category
        // adapter both rely on it.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    // Load categories and render the channel browser chrome.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channel, container, false);

        // Scaling runs before the views are bound, so every bound control already has its final
        // size.
        scaler.scaleTree(v);

        bindViews(v);
        setupTabs();
        // Both requests use the same callback, and the rail shows whichever result arrives last.
        CloudApi.queryCategories(channelListCallback);
        CloudApi.pullCategories(channelListCallback);
        return v;
    }

    // Refresh the category rail after the backend reports new audio categories.
    private ListItemCallback channelListCallback = new ListItemCallback() {
        @Override
        public void onDataReady(ApiError apiError, ArrayList<AudioCategory> list) {
            Tracker.start();
            // The callback can arrive after this fragment has been detached. Touching views or
            // getString then would fail, so the result is dropped.
            if (!isAdded()) {
                return;
            }

            // On an error the category rail keeps whatever it showed before.
            if (apiError == null) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                categoryList.setLayoutManager(layoutManager);

                // The rail is rebuilt from scratch on every callback. Both queryCategories and
                // pullCategories report here, so it can be rebuilt twice.
                groups.clear();
                // The leading "all" entry carries a null category and starts selected. Choosing it
                // therefore runs the search with no category filter.
                groups.add(new ChannelCategory(null, getString(R.string.channel_type_all), null,true));
                for (AudioCategory category : list) {
                    groups.add(new ChannelCategory(category, category.getDescription(), category.getTitle(), false));
                }
                // A new adapter replaces the old one, so earlier chip state is not carried over.
                groupAdapter = new CategoryAdapter(groups, scaler, groupItemListener);
                categoryList.setAdapter(groupAdapter);
            }
        }
    };

    // Refilter the child list when the user selects a category chip.
    private CategoryAdapter.OnCategoryClickListener groupItemListener = new CategoryAdapter.OnCategoryClickListener() {
        @Override
        public void onCategoryClick(ChannelCategory category) {
            // A null category clears the filter for the next search.
            selectedItem = category;
            runSearch(selectedItem != null ? selectedItem.getChannel() : null);
        }
    };

    // Notify the owning screen when a channel becomes active or stops being active.
    public interface ChannelStateListener {
        void onChannelSelected(Group group);
        void onChannelUnselected(Group group);
    }
}
