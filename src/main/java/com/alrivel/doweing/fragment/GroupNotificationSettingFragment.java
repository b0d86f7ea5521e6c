/*
 * Shows a group's notification settings, where only the all-notifications switch leads to a server
 * call; the message and pin rows are hidden. show() stores the group on a new instance before
 * navigating, and onCreateView refreshes that group, sets up the action bar, seeds the all switch
 * and attaches one shared listener to all three switches. Flipping the all switch copies its state
 * onto the two hidden switches and sends the matching mute value for the group.
 */
package com.alrivel.doweing.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ModelCallback;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNSwitch;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;

public class GroupNotificationSettingFragment extends BaseFragment {
    private ResponsiveScaler scaler;
    private GroupLocation group;

    FNSwitch allSwitch;
    FNSwitch messageSwitch;
    FNSwitch pinSwitch;

    /**
     * The group must be set here before navigation, because onCreateView reads it with no null
     * check.
     */
    public static void show(boolean animate, GroupLocation group) {
        GroupNotificationSettingFragment fragment = new GroupNotificationSettingFragment();
        fragment.group = group;
        FragmentNavigator.getInstance().show(fragment, animate);
    }

    /**
     * One listener serves all three switches and branches on the view id. Only sw_all triggers any
     * work, so when the cascading setChecked calls below re-enter this listener with the other
     * ids, nothing more happens.
     */
    private FNSwitch.OnCheckedChangeListener switchListener = new FNSwitch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(FNSwitch view, boolean isChecked) {
            int id = view.getId();

            if (id == R.id.sw_all) {
                // XOR is true only when a switch differs from the new state, so only switches that
                // need to move are changed. For example, turning all off while message is on and
                // pin is already off changes only message.
                if (messageSwitch.isChecked() ^ isChecked) {
                    messageSwitch.setChecked(isChecked);
                }
                if (pinSwitch.isChecked() ^ isChecked) {
                    pinSwitch.setChecked(isChecked);
                }

                // The "all" switch is the inverse of muted: checked sends muted=false. The toast
                // reports the server result, not the local switch state; it takes the switch's
                // context, as the screen may be closed before the answer comes.
                GroupApi.setGroupMuted(group, !isChecked, new ModelCallback<GroupLocation>() {
                    @Override
                    public void onDataReady(ApiError error, GroupLocation location) {
                        (error == null ?
                                ToastHelper.showToast(view.getContext(), view.getContext().getString(R.string.alert_set_success_message), 0) :
                                ToastHelper.showToast(view.getContext(), error.message, 0)).show();
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per instance, so each onCreateView can scale its inflated tree with the
        // same scaler.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        group.refresh();

        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);

        // Title
        actionBar.setTitleDefaultColor(getString(R.string.title_group_notification_setting), Gravity.CENTER, null);
        // Left item #1
        actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override public void onClick(View view) {
                Tracker.start();
                // The back arrow closes this screen without saving anything else, since changes
                // are sent as soon as a switch flips.
                finish();
            }
        });

        actionBar.show();

        // Inflate the view
        View view = inflater.inflate(R.layout.fragment_group_notification_setting, container, false);
        scaler.scaleTree(view);

        allSwitch = view.findViewById(R.id.sw_all);
        messageSwitch = view.findViewById(R.id.sw_message);
        pinSwitch = view.findViewById(R.id.sw_pin);

        view.findViewById(R.id.ll_message_notification).setVisibility(View.GONE);
        view.findViewById(R.id.ll_pin_notification).setVisibility(View.GONE);

        // The switch is seeded before the listener is attached, so this initial state does not
        // fire setGroupMuted. It starts checked when the group is not public.
        allSwitch.setChecked(!group.isPublic());
        allSwitch.setOnCheckedChangeListener(switchListener);
        messageSwitch.setOnCheckedChangeListener(switchListener);
        pinSwitch.setOnCheckedChangeListener(switchListener);

        return view;
    }
}
