/*
 * Shows a list of check-in items that can be filtered into checked-in, not-yet-checked-in or all,
 * and sorted by time or by name. The static show method hands the full item list and two counts to
 * a new instance before navigation, and onCreateView builds the views and runs refresh once. The
 * tab and spinner listeners change filterMode and sortMode, and each accepted change ends in
 * refresh. refresh redraws the tab counts and highlights, rebuilds filteredItems from allItems and
 * notifies the adapter. The adapter holds the same filteredItems list object, so that list is
 * cleared and refilled in place and never replaced.
 */
package com.alrivel.doweing.fragment.group;

import android.content.pm.ActivityInfo;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.group.view.checkin.CheckInAdapter;
import com.alrivel.doweing.fragment.group.view.checkin.CheckInItem;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNCropRelativeLayout;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CheckInListFragment extends BaseFragment {

    private static final int FILTER_MODE_ALL = 0;
    private static final int FILTER_MODE_CHECK_IN = 1;
    private static final int FILTER_MODE_NO_CHECK_IN = 2;

    private RecyclerView recyclerView;
    private CheckInAdapter checkInAdapter;
    private ResponsiveScaler scaler;
    private FNCropRelativeLayout cropLayout;
    private TextView checkInCountText;
    private TextView noCheckInCountText;
    private TextView checkInTab;
    private TextView noCheckInTab;
    private TextView allTab;
    private Spinner sortSpinner;

    /**
     * Supplied by show and only read here; applyFilter copies from it on every refresh.
     */
    private ArrayList<CheckInItem> allItems;
    /**
     * Created once and passed to CheckInAdapter in onCreateView, so it must remain this same
     * instance for the adapter to see new rows.
     */
    private ArrayList<CheckInItem> filteredItems = new ArrayList<>();
    private int[] counts; // [0] checked in, [1] not yet

    /**
     * The starting pair, the checked-in tab with newest first, matches the check_in_sort1 entries
     * that onCreateView loads into the spinner.
     */
    private int filterMode = 1; // 0: all, 1: checked in, 2: not yet
    private int sortMode = 0; // check-in: 0 latest, 1 oldest; all and no-check-in: 2 a-z, 3 z-a

    /**
     * Sets allItems and counts on the new instance before handing it to the navigator with
     * isPresent. refresh later reads all of allItems and counts[0] and counts[1], so both must be
     * non-null and counts must hold at least two values.
     */
    public static void show(ArrayList<CheckInItem> items, int[] counts, boolean isPresent) {
        CheckInListFragment fragment = new CheckInListFragment();
        fragment.allItems = items;
        fragment.counts = counts;
        FragmentNavigator.getInstance().showFragment(
                fragment,
                isPresent,
                1
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per fragment with a 1080 by 1920 reference size; onCreateView applies it to
        // the inflated tree as its last step.
        scaler = new ResponsiveScaler(
                requireContext(),
                1080, 1920,
                0);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Requests portrait only when another orientation is set, so an activity already in
        // portrait is not asked again.
        if (requireActivity().getRequestedOrientation() !=
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            );
        }
        getDrawerLayout().setDrawerLockMode(1);
        FNActionBar bar = getActionBar();
        bar.reset();
        bar.setCoverMode(false);
        bar.setAllowIndicatorShown(false);

        bar.setStartImage(R.drawable.ic_basic_close_normal, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Tracker.start();
                finish();
            }
        });

        bar.setTitleDefaultColor(getString(R.string.title_check_in_list), Gravity.CENTER, null);
        bar.show();

        View view = inflater.inflate(R.layout.fragment_check_in_list, container, false);

        cropLayout = view.findViewById(R.id.crl_check_in_layout);
        checkInCountText = view.findViewById(R.id.tv_check_in_count);
        noCheckInCountText = view.findViewById(R.id.tv_no_check_in_count);
        checkInTab = view.findViewById(R.id.tv_check_in);
        noCheckInTab = view.findViewById(R.id.tv_no_check_in);
        allTab = view.findViewById(R.id.tv_all);
        sortSpinner = view.findViewById(R.id.sp_sort);
        recyclerView = view.findViewById(R.id.rv_check_in);

        cropLayout.setRoundRectCrop(0f, 0f, 1f, 1f,
                0.028f, 0.019f,
                Path.Direction.CW);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives the shared filteredItems list, which stays empty until refresh
        // fills it.
        checkInAdapter = new CheckInAdapter(filteredItems);

        // Starts with the check_in_sort1 entries to match the initial checked-in filter;
        // changeFilter swaps in the other array when the filter moves.
        ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.check_in_sort1, android.R.layout.simple_spinner_dropdown_item);

        sortSpinner.setAdapter(sortAdapter);
        recyclerView.setAdapter(checkInAdapter);

        // Fills the list and tabs before the tab and spinner listeners are attached.
        refresh();

        checkInTab.setOnClickListener(tabClickListener);
        noCheckInTab.setOnClickListener(tabClickListener);
        allTab.setOnClickListener(tabClickListener);
        sortSpinner.setOnItemSelectedListener(sortSelectedListener);

        // Scaling runs after all other setup and covers the whole inflated tree.
        scaler.scaleTree(view);
        return view;
    }

    /**
     * Each tab asks changeFilter for its own mode and passes the current sortMode. A false result
     * means nothing changed, so refresh is skipped; for example, tapping the already selected
     * checked-in tab returns false and leaves the list as it is.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_check_in:
                    if (!changeFilter(FILTER_MODE_CHECK_IN, sortMode)) {
                        return;
                    }
                    break;
                case R.id.tv_no_check_in:
                    if (!changeFilter(FILTER_MODE_NO_CHECK_IN, sortMode)) {
                        return;
                    }
                    break;
                case R.id.tv_all:
                    if (!changeFilter(FILTER_MODE_ALL, sortMode)) {
                        return;
                    }
                    break;
                default:
                    return;
            }
            refresh();
        }
    };

    private AdapterView.OnItemSelectedListener sortSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A spinner position maps to a different sortMode under each filter. Under all or
            // not-checked-in, position 0 becomes 2 and 1 becomes 3, and any other position keeps
            // the current value. Under checked-in, the position is used directly. Every selection
            // refreshes, even when sortMode did not change.
            if (filterMode == FILTER_MODE_ALL || filterMode == FILTER_MODE_NO_CHECK_IN) {
                // 2 a-z, 3 z-a
                if (position == 0) {
                    sortMode = 2;
                } else if (position == 1) {
                    sortMode = 3;
                }
            } else if (filterMode == FILTER_MODE_CHECK_IN) {
                // 0 latest, 1 oldest
                sortMode = position;
            }
            refresh();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Switching to a new filter resets sortMode to that filter's first option and loads the
     * matching sort array into the spinner. Callers pass the current sortMode, so the second check
     * can differ only after such a reset, and the result is true exactly when the filter mode
     * changed. Example: going from checked-in (sortMode 0) to all sets sortMode to 2, and the
     * method returns true.
     */
    private boolean changeFilter(int filterMode, int sortMode) {
        boolean change = false;
        if (this.filterMode != filterMode) {
            change = true;
            this.filterMode = filterMode;
            if (this.filterMode == FILTER_MODE_ALL || this.filterMode == FILTER_MODE_NO_CHECK_IN) {
                this.sortMode = 2; // 2 a-z, 3 z-a
                ArrayAdapter<CharSequence> checkInAdapter = ArrayAdapter.createFromResource(getContext(),
                        R.array.check_in_sort2, android.R.layout.simple_spinner_dropdown_item);
                sortSpinner.setAdapter(checkInAdapter);
            } else if (this.filterMode == FILTER_MODE_CHECK_IN) {
                this.sortMode = 0; // 0 latest, 1 oldest
                ArrayAdapter<CharSequence> checkInAdapter = ArrayAdapter.createFromResource(getContext(),
                        R.array.check_in_sort1, android.R.layout.simple_spinner_dropdown_item);
                sortSpinner.setAdapter(checkInAdapter);
            }
        }

        if (this.sortMode != sortMode) {
            change = true;
        }

        return change;
    }

    /**
     * The adapter is notified last, after applyFilter has refilled the list it shares.
     */
    private void refresh() {
        updateTabs();
        applyFilter();
        checkInAdapter.notifyDataSetChanged();
    }

    private void updateTabs() {
        String checkInString = getContext().getString(R.string.title_checked_in_number);
        String noCheckInString = "．" + getContext().getString(R.string.title_no_check_in_number);
        // Each resource string holds a ${NUM} token that is replaced by a count. For counts of 3
        // and 5, the first label gets 3 and the second gets 5, and the second label is also led by
        // a separator character.
        checkInCountText.setText(checkInString.replace("${NUM}", String.valueOf(counts[0])));
        noCheckInCountText.setText(noCheckInString.replace("${NUM}", String.valueOf(counts[1])));

        // Exactly one tab gets the pressed background with white text, and the other two get the
        // plain border with the primary color. A filterMode outside 0 to 2 leaves the tabs as they
        // were.
        if (filterMode == FILTER_MODE_ALL) {
            checkInTab.setBackgroundResource(R.drawable.filter_shape_border);
            checkInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
            noCheckInTab.setBackgroundResource(R.drawable.filter_shape_border);
            noCheckInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
            allTab.setBackgroundResource(R.drawable.filter_shape_border_pressed);
            allTab.setTextColor(getContext().getResources().getColor(R.color.dw_white));
        } else if (filterMode == FILTER_MODE_CHECK_IN) {
            checkInTab.setBackgroundResource(R.drawable.filter_shape_border_pressed);
            checkInTab.setTextColor(getContext().getResources().getColor(R.color.dw_white));
            noCheckInTab.setBackgroundResource(R.drawable.filter_shape_border);
            noCheckInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
            allTab.setBackgroundResource(R.drawable.filter_shape_border);
            allTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
        } else if (filterMode == FILTER_MODE_NO_CHECK_IN) {
            checkInTab.setBackgroundResource(R.drawable.filter_shape_border);
            checkInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
            noCheckInTab.setBackgroundResource(R.drawable.filter_shape_border_pressed);
            noCheckInTab.setTextColor(getContext().getResources().getColor(R.color.dw_white));
            allTab.setBackgroundResource(R.drawable.filter_shape_border);
            allTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
        }
    }

    /**
     * Rebuilds filteredItems from allItems on every call. Items whose status is not 0, 1 or 2
     * appear only under the all filter.
     */
    private void applyFilter() {
        filteredItems.clear();
        // status 0 is not checked in; 1 and 2 count as checked in
        if (filterMode == FILTER_MODE_NO_CHECK_IN) {
            for (CheckInItem item : allItems) {
                if (item.status == 0) {
                    filteredItems.add(item);
                }
            }
        } else if (filterMode == FILTER_MODE_CHECK_IN) {
            for (CheckInItem item : allItems) {
                if (item.status == 1
                        || item.status == 2) {
                    filteredItems.add(item);
                }
            }
        } else if (filterMode == FILTER_MODE_ALL) {
            filteredItems.addAll(allItems);
        }
        // 0 latest, 1 oldest; 2 a-z, 3 z-a
        Collections.sort(filteredItems, new Comparator<CheckInItem>() {
            // The sort key follows sortMode. Mode 0 puts the larger time first, so times 100 and
            // 200 give 200 then 100, and mode 1 reverses that. Modes 2 and 3 order names with the
            // case-sensitive String.compareTo, and any other value falls back to newest first.
            // Collections.sort is stable, so ties keep their order from allItems.
            @Override
            public int compare(CheckInItem o1, CheckInItem o2) {
                if (sortMode == 0) {
                    return Long.compare(o2.time, o1.time);
                } else if (sortMode == 1) {
                    return Long.compare(o1.time, o2.time);
                } else if (sortMode == 2) {
                    return o1.name.compareTo(o2.name);
                } else if (sortMode == 3) {
                    return o2.name.compareTo(o1.name);
                } else {
                    return Long.compare(o2.time, o1.time);
                }
            }
        });

        // placeholder row when nobody has checked in yet
        if (filterMode == FILTER_MODE_CHECK_IN && filteredItems.size() == 0) {
            // This is added after sorting, so the single item built from nulls and zeros is the
            // only row when the checked-in filter matches nothing. It is never added under the
            // other filters.
            filteredItems.add(new CheckInItem(2, null, null, 0L, 0));
        }
    }
}
