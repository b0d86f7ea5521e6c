/*
 * Shows a two-column grid of group members in a drop-down popup under an anchor view and reports
 * which member the user taps. updateMembers rebuilds the item list that the grid adapter reads. It
 * puts realtime subscribers first, each with its distance from the device's last known location,
 * and puts the current group, if one is set, at the very front. show refreshes that list, inflates
 * and scales the layout, binds the adapter and click listener, and opens a new PopupWindow on
 * every call. dismiss and isShowing act on whichever window show created last.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.adapter.GridMemberItem;
import com.alrivel.doweing.fragment.group.adapter.MemberGridAdapter;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNGridView;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Collection;

public class GroupMemberPopup {

    public interface OnMemberSelectedListener {
        void onMemberSelected(GroupMemberPopup popup, UserLocation item);
    }

    private Context context;
    private View anchorView;
    private OnMemberSelectedListener listener;

    private PopupWindow popupWindow;

    private UserLocation currentGroup;

    private MemberGridAdapter memberAdapter;
    /**
     * Handed to the adapter once in the constructor; updateMembers changes it in place, so the
     * adapter sees new contents without being replaced.
     */
    private ArrayList<GridMemberItem> memberItems = new ArrayList<>();

    private ResponsiveScaler dialogHost;
    private GpsManager locationManager = GpsManager.getInstance();
    private RealtimeGroupManager settings = RealtimeGroupManager.getInstance();

    public GroupMemberPopup(Context context, View anchorView, ResponsiveScaler dialogHost) {
        this.context = context;
        this.anchorView = anchorView;
        this.dialogHost = dialogHost;
        memberAdapter = new MemberGridAdapter(this.context, memberItems, this.dialogHost);
    }

    /**
     * Does nothing until show has created a window.
     */
    public void dismiss() {
        Tracker.start();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

    }

    public void setListener(OnMemberSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Subscribers keep their input order and come before non-subscribers, which are appended.
     * position counts the subscribers added so far, so each later subscriber lands just before the
     * first non-subscriber. Example: members A (subscriber), N (not), C (current group,
     * subscriber), B (subscriber) build [A], then [A, N], then [C, A, N], then [C, A, B, N].
     */
    public void updateMembers(GroupLocation group, Collection<UserLocation> members) {
        Tracker.start();
        memberItems.clear();

        //Get realtime manager subscribers
        ArrayList<Long> subscribers = settings.getSubscriberIds(group);

        int position = 0;

        for (UserLocation member: members) {

            long userId = member.getUserId();
            if (subscribers.contains(member.getUserId())) {

                GeoLocation location = member.getLocation();
                Location myLocation = locationManager.getLastLocation();

                // Stays at zero when either location is missing, so such a subscriber shows
                // distance 0.
                float[] result = new float[1];
                if (location != null && myLocation != null) {
                    // Writes the distance in meters into result[0]; swapping the two points would
                    // give the same value.
                    Location.distanceBetween(
                            location.getLatitude(),
                            location.getLongitude(),
                            myLocation.getLatitude(),
                            myLocation.getLongitude(),
                            result);
                }

                // Add current group to header of grid
                if (currentGroup != null && currentGroup.getUserId() == userId) {
                    // The current group always takes index 0 and gets -1 instead of a measured
                    // distance.
                    memberItems.add(0, new GridMemberItem(member, true, -1.0f, false));
                } else {
                    memberItems.add(position, new GridMemberItem(member, true, result[0], false));
                }
                position++;

            } else {
                // Non-subscribers get a zero distance, and the second argument is false where
                // subscribers pass true.
                memberItems.add(new GridMemberItem(member, false, 0.0f, false));
            }
        }

        // On the first show the window does not exist yet, so this is skipped and setAdapter reads
        // the fresh list instead.
        if (isShowing()) {
            memberAdapter.notifyDataSetChanged();
        }
    }

    public void setCurrentGroup(UserLocation currentGroup) {
        this.currentGroup = currentGroup;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Tracker.start();

            // Position indexes memberItems through the adapter, so index 0 is the current group
            // whenever one was set and present in the members.
            GridMemberItem item = memberAdapter.getItem(position);
            if (listener != null) {
                listener.onMemberSelected(GroupMemberPopup.this, item.member);
            }
        }
    };

    public void show(GroupLocation group, Collection<UserLocation> members) {
        Tracker.start();

        updateMembers(group, members);

        View rootView = LayoutInflater.from(context).inflate(R.layout.view_group_member, null);
        dialogHost.scaleTree(rootView);

        FNGridView gridView = (FNGridView) rootView.findViewById(R.id.gridview_member);
        gridView.setCacheColorHint(0);
        gridView.setSelector(R.color.transparent);

        gridView.setNumColumns(2);
        gridView.setSideRatio(3.84f/10);

        gridView.setAdapter(memberAdapter);
        gridView.setOnItemClickListener(itemClickListener);

        // -1 and -2 are the platform's MATCH_PARENT width and WRAP_CONTENT height, and true makes
        // the window focusable.
        popupWindow = new PopupWindow(rootView, -1, -2, true);
        popupWindow.setAnimationStyle(R.style.up_down_animation);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(this.anchorView);
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }
}
