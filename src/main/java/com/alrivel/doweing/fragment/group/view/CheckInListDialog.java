/*
 * Shows a dialog that lists each group member against a group pin's check-in comments, with tabs
 * to filter members and a spinner to pick the sort order. setData stores the members and the pin,
 * rebuildItems turns them into allItems, and refreshView recolours the tabs, filters and sorts
 * allItems into visibleItems, and notifies the adapter. The tab and spinner listeners change
 * filterType and sortType and then call refreshView, while switchFilter swaps the spinner's choice
 * list whenever the filter changes. Filter codes are 0 for all, 1 for checked in and 2 for not
 * checked in; sort codes 0 and 1 order by time, and 2 and 3 order by name.
 */
package com.alrivel.doweing.fragment.group.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Path;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.view.checkin.CheckInAdapter;
import com.alrivel.doweing.fragment.group.view.checkin.CheckInItem;
import com.alrivel.doweing.model2.CheckInComment;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.widget.FNCropRelativeLayout;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class CheckInListDialog extends Dialog {

    /**
     * Card that holds the list; initView crops its corners to a rounded rectangle and fixes its
     * size.
     */
    private FNCropRelativeLayout checkInLayout;

    /**
     * Header counts, filled by updateTabs from the two entries of the count array, with ${NUM}
     * replaced in each label.
     */
    private TextView checkInCountText;
    private TextView noCheckInCountText;

    /**
     * Filter tabs; updateTabs gives the selected one the pressed border and white text, and the
     * other two the plain border and primary colour.
     */
    private TextView checkInTab;
    private TextView noCheckInTab;
    private TextView allTab;

    /**
     * Its list is check_in_sort1 under the checked-in filter and check_in_sort2 under the other
     * two filters; sortSelectedListener maps the chosen position to sortType.
     */
    private Spinner sortSpinner;

    private RecyclerView recyclerView;

    private CheckInAdapter adapter;

    /**
     * Set together by setData; both stay null until then, and rebuildItems does nothing while
     * either is null.
     */
    private Collection<UserLocation> members;
    private PointModel groupPin;

    /**
     * One entry per member, in the members collection's iteration order; only rebuildItems changes
     * it.
     */
    private ArrayList<CheckInItem> allItems = new ArrayList<>();
    /**
     * Filtered and sorted subset of allItems handed to the adapter; applyFilter clears and refills
     * this same instance instead of assigning a new list.
     */
    private ArrayList<CheckInItem> visibleItems = new ArrayList<>();
    /**
     * 0 = all, 1 = checked in (status 1 or 2), 2 = not checked in (status 0); the dialog opens on
     * the checked-in tab.
     */
    private int filterType = 1;
    /**
     * 0 = newest time first, 1 = oldest first, 2 = ascending name, 3 = descending name; any other
     * value falls back to newest first.
     */
    private int sortType = 0;

    public CheckInListDialog(@NonNull Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // Reference size 1080 by 1920; scaleTree is only called at the end of this method, once
        // every view and the card size below are in place.
        ResponsiveScaler scaler = new ResponsiveScaler(context, 1080, 1920, 0);

        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_check_in_list);

        checkInLayout = findViewById(R.id.crl_check_in_layout);

        checkInCountText = findViewById(R.id.tv_check_in_count);
        noCheckInCountText = findViewById(R.id.tv_no_check_in_count);

        checkInTab = findViewById(R.id.tv_check_in);
        noCheckInTab = findViewById(R.id.tv_no_check_in);
        allTab = findViewById(R.id.tv_all);

        sortSpinner = findViewById(R.id.sp_sort);

        recyclerView = findViewById(R.id.rv_check_in);

        checkInLayout.setRoundRectCrop(0, 0, 1, 1, 0.028f, 0.019f, Path.Direction.CW);

        // The cast requires the card's parent in the layout to be a LinearLayout; the size 1022 by
        // 1504 is set before scaleTree runs.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) checkInLayout.getLayoutParams();
        layoutParams.width = 1022;
        layoutParams.height = 1504;

        checkInLayout.setLayoutParams(layoutParams);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // The adapter is given visibleItems itself, and applyFilter keeps that instance and only
        // changes its contents.
        adapter = new CheckInAdapter(visibleItems);

        // The starting list matches the starting filter 1, whose spinner positions map directly to
        // sortType 0 and 1.
        ArrayAdapter<CharSequence> sa = ArrayAdapter.createFromResource(getContext(), R.array.check_in_sort1, android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sa);

        recyclerView.setAdapter(adapter);

        // Draws the tabs and an empty list before any data is set, because allItems is still empty
        // at this point.
        refreshView();

        checkInTab.setOnClickListener(tabClickListener);
        noCheckInTab.setOnClickListener(tabClickListener);
        allTab.setOnClickListener(tabClickListener);

        sortSpinner.setOnItemSelectedListener(sortSelectedListener);

        scaler.scaleTree(findViewById(R.id.main_layout));
    }

    /**
     * Each tab passes the current sortType for comparison; a tap on the tab that is already
     * selected makes switchFilter return false, so nothing is redrawn.
     */
    private View.OnClickListener tabClickListener = (v) -> {
        switch (v.getId()) {
            case R.id.tv_check_in:
                if (!switchFilter(1, sortType))
                    return;
                break;
            case R.id.tv_no_check_in:
                if (!switchFilter(2, sortType))
                    return;
                break;
            case R.id.tv_all:
                if (!switchFilter(0, sortType))
                    return;
                break;
            default:
                return;
        }

        refreshView();
    };

    private AdapterView.OnItemSelectedListener sortSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Under filters 0 and 2 the spinner shows check_in_sort2: position 0 means ascending
            // name (2) and position 1 descending name (3), and any other position leaves sortType
            // unchanged.
            if (filterType == 0 || filterType == 2) {
                if (position == 0)
                    sortType = 2;
                else if (position == 1)
                    sortType = 3;
            } else if (filterType == 1) {
                // Under filter 1 the position is used directly, so position 0 is newest first and
                // position 1 is oldest first.
                sortType = position;
            }

            // Redraws even when the selection maps to the sortType already in use.
            refreshView();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Stores the new filter, resets sortType to that filter's default, installs the matching
     * spinner list and reports whether a redraw is needed. Example: on filter 1 with sortType 1,
     * switchFilter(0, 1) sets filterType 0 and sortType 2, loads check_in_sort2 and returns true;
     * switchFilter(1, 1) while already on filter 1 changes nothing and returns false.
     */
    private boolean switchFilter(int filterType, int sortType) {
        boolean result = false;
        if (this.filterType != filterType) {
            this.filterType = filterType;

            Integer sortRsc = null;

            // Filters 0 and 2 default to ascending name, and filter 1 to newest first; a
            // filterType outside 0 to 2 leaves sortType and the spinner untouched.
            if (this.filterType == 0 || this.filterType == 2) {
                this.sortType = 2;
                sortRsc = R.array.check_in_sort2;
            } else if (this.filterType == 1) {
                this.sortType = 0;
                sortRsc = R.array.check_in_sort1;
            }

            if (sortRsc != null) {
                ArrayAdapter<CharSequence> sa = ArrayAdapter.createFromResource(getContext(), sortRsc, android.R.layout.simple_spinner_dropdown_item);
                sortSpinner.setAdapter(sa);
            }

            result = true;
        }

        // Callers pass the current sortType, so the two values can only differ after the reset
        // above; with those callers the result is true exactly when the filter changed.
        if (this.sortType != sortType) {
            result = true;
        }

        return result;
    }

    /**
     * For each member, scans every comment on the pin for the first CheckInComment with that
     * member's user id, so the cost grows with the number of members times the number of comments.
     */
    private void rebuildItems() {
        // Keeps the previous allItems when either input is missing.
        if (members == null || groupPin == null)
            return;

        allItems.clear();

        ArrayList<CommentItem> checkIns = groupPin.getComments();

        for (UserLocation every : members) {
            UserItem target = every;
            CheckInComment checkIn = null;
            for (CommentItem ci : checkIns) {
                if (ci instanceof CheckInComment && ci.getUserId() == target.getUserId()) {
                    checkIn = (CheckInComment) ci;
                    break;
                }
            }

            Picture picture = target.getPicture();
            String name = target.getDisplayName();
            if (checkIn != null) {
                long checkTime = checkIn.getCreatedTime();
                // Status 1 when the check-in method equals METHODS[0], otherwise 2; filter 1 shows
                // both as checked in.
                int status = checkIn.getMethod().equals(CheckInComment.METHODS[0]) ? 1 : 2;
                allItems.add(new CheckInItem(0, picture, name, checkTime, status));
            } else {
                // No check-in gives time 0 and status 0, which is what filter 2 selects.
                allItems.add(new CheckInItem(0, picture, name, 0, 0));
            }
        }
    }

    private void updateTabs() {
        // Entry 0 of the result feeds the checked-in label and entry 1 the not-checked-in label.
        int[] checkCount = SpeedCamManager.countMatchingPins(members, groupPin);

        String checkedCountTag = getContext().getString(R.string.title_checked_in_number);
        // The second label is prefixed with a dot that separates it from the first.
        String noCheckCountTag = "．" + getContext().getString(R.string.title_no_check_in_number);

        // ${NUM} in each string resource is replaced by the count written as decimal text.
        checkInCountText.setText(checkedCountTag.replace("${NUM}", String.valueOf(checkCount[0])));
        noCheckInCountText.setText(noCheckCountTag.replace("${NUM}", String.valueOf(checkCount[1])));

        // Only the tab that matches filterType gets the pressed look; an unknown filterType leaves
        // all three tabs as they were.
        if (filterType == 0) {
            checkInTab.setBackgroundResource(R.drawable.filter_shape_border);
            checkInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));

            noCheckInTab.setBackgroundResource(R.drawable.filter_shape_border);
            noCheckInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));

            allTab.setBackgroundResource(R.drawable.filter_shape_border_pressed);
            allTab.setTextColor(getContext().getResources().getColor(R.color.dw_white));
        } else if (filterType == 1) {
            checkInTab.setBackgroundResource(R.drawable.filter_shape_border_pressed);
            checkInTab.setTextColor(getContext().getResources().getColor(R.color.dw_white));

            noCheckInTab.setBackgroundResource(R.drawable.filter_shape_border);
            noCheckInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));

            allTab.setBackgroundResource(R.drawable.filter_shape_border);
            allTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
        } else if (filterType == 2) {
            checkInTab.setBackgroundResource(R.drawable.filter_shape_border);
            checkInTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));

            noCheckInTab.setBackgroundResource(R.drawable.filter_shape_border_pressed);
            noCheckInTab.setTextColor(getContext().getResources().getColor(R.color.dw_white));

            allTab.setBackgroundResource(R.drawable.filter_shape_border);
            allTab.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
        }
    }

    /**
     * Filters and then sorts; clearing first ensures visibleItems holds only the current filter's
     * items, in the order sortType sets.
     */
    private void applyFilter() {
        visibleItems.clear();

        if (filterType == 0) {
            visibleItems.addAll(allItems);
        } else if (filterType == 1) {
            for (CheckInItem each : allItems) {
                if (each.status == 1 || each.status == 2) {
                    visibleItems.add(each);
                }
            }
        } else if (filterType == 2) {
            for (CheckInItem each : allItems) {
                if (each.status == 0) {
                    visibleItems.add(each);
                }
            }
        }

        // Example with times 500, 900 and 100: sortType 0 gives 900, 500, 100 and sortType 1 gives
        // 100, 500, 900.
        Collections.sort(visibleItems, new Comparator<CheckInItem>() {
            @Override
            public int compare(CheckInItem o1, CheckInItem o2) {
                if (sortType == 0) {
                    return Long.compare(o2.time, o1.time);
                } else if (sortType == 1) {
                    return Long.compare(o1.time, o2.time);
                } else if (sortType == 2) {
                    // Name order uses String.compareTo, which compares character codes and so is
                    // case-sensitive.
                    return o1.name.compareTo(o2.name);
                } else if (sortType == 3) {
                    return o2.name.compareTo(o1.name);
                }

                return Long.compare(o2.time, o1.time);
            }
        });
    }

    /**
     * Call after the stored members or the pin's comments change, since nothing else rebuilds
     * allItems.
     */
    public void refreshData() {
        rebuildItems();
        refreshView();
    }

    /**
     * A null argument is ignored, and any earlier data stays on screen.
     */
    public void setData(Collection<UserLocation> members, PointModel groupPin) {
        if (members == null || groupPin == null)
            return;

        this.members = members;
        this.groupPin = groupPin;

        refreshData();
    }

    /**
     * Returns null until setData has been given a non-null pin.
     */
    public PointModel getGroupPin() {
        return groupPin;
    }

    /**
     * Order matters: applyFilter refills visibleItems before the adapter is notified, so the list
     * redraws with the new contents.
     */
    public void refreshView() {
        updateTabs();
        applyFilter();
        adapter.notifyDataSetChanged();
    }
}
