/*
 * Shows a full-screen popup that lists the groups being shared to, refreshes their countdowns once
 * a second, and reports the close, stop-all, add-time and row actions to a SharingListener. The
 * constructor builds the adapter over the items list. setGroups fills that list, sorts it and sets
 * the title, and show builds the view, opens the window and starts the tick messages. The handler
 * keeps posting ticks while the window is showing, and dismiss removes them. setGroups may be
 * called before or after show, because show reads the stored title and the adapter shares the
 * list.
 */
package com.alrivel.doweing.channel;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.f.account.group.SharingGroupAdapter;
import com.alrivel.doweing.f.account.group.SharingItem;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SharingPopup {

    /**
     * Close, stop-all and add-time only notify the listener; the popup does not dismiss itself for
     * them.
     */
    public interface SharingListener {

        void onClose(SharingPopup view);

        void onStopAll(SharingPopup view);

        void onAddTime(SharingPopup view, int duration);

        void onGroupSelected(SharingPopup view, Group channel);
    }

    private Context context;
    private ResponsiveScaler screenScaler;

    private ArrayList<SharingItem> items = new ArrayList<SharingItem>();
    private SharingGroupAdapter adapter;

    private PopupWindow popupWindow;
    private ImageView sharingIcon;
    private TextView titleText;
    private TextView closeText;
    private LinearLayout listContainer;
    private ListView listView;
    private Button stopAllButton;
    private Button addTimeButton;

    /**
     * Stays empty until setGroups builds a message.
     */
    private String title = "";

    private SharingListener listener;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            Tracker.start();

            // The adapter row's item field is the group handed to the listener.
            SharingItem item = SharingPopup.this.adapter.getItem(i);

            if (SharingPopup.this.listener != null) {

                SharingPopup.this.listener.onGroupSelected(SharingPopup.this, item.item);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Tracker.start();

            int id = view.getId();

            if (id == R.id.txt_close) {

                if (listener != null) {

                    listener.onClose(SharingPopup.this);
                }
            } else if (id == R.id.btn_stop_all) {

                if (listener != null) {

                    listener.onStopAll(SharingPopup.this);
                }
            } else if (id == R.id.btn_add_time) {

                if (listener != null) {

                    // The duration is always 1800, thirty times sixty.
                    listener.onAddTime(SharingPopup.this, 30 * 60);
                }
            } else {

                // Only the panel reaches this branch. root is made clickable in show so that taps
                // on the content are consumed there, which means only taps on the dimmed area
                // dismiss the popup.
                dismiss();
            }
        }
    };

    /**
     * Removing the pending tick stops the countdown loop. If show was never called, this is all
     * that happens.
     */
    public void dismiss() {

        Tracker.start();

        handler.removeMessages(0);

        if (popupWindow != null) {

            popupWindow.dismiss();
        }
    }

    /**
     * What = 0 is the countdown tick. The loop ends on its own once the window is no longer
     * showing, so closing by back press or outside touch also stops it at the next tick.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what != 0 || !isShowing()) {

                return;
            }

            adapter.refreshCountdowns();

            sendEmptyMessageDelayed(0, 1 * 1000);
        }
    };

    /**
     * Each call builds a new view tree and window. The list height is capped at a third of the
     * screen: with 1920 pixels, maxHeight is 640.
     */
    public void show(View view) {

        Tracker.start();

        View root = LayoutInflater.from(this.context).inflate(R.layout.view_sharing_group_list, null);

        this.screenScaler.scaleTree(root);

        this.sharingIcon = (ImageView)root.findViewById(R.id.img_sharing);
        this.titleText = (TextView)root.findViewById(R.id.txt_title);
        this.closeText = (TextView) root.findViewById(R.id.txt_close);
        this.listContainer = (LinearLayout)root.findViewById(R.id.ll_list);
        this.stopAllButton = (Button)root.findViewById(R.id.btn_stop_all);
        this.addTimeButton = (Button)root.findViewById(R.id.btn_add_time);

        LinearLayout panel = new LinearLayout(this.context);

        panel.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
        panel.setGravity(Gravity.BOTTOM);
        panel.addView(root);

        this.titleText.setText(this.title);

        final int maxHeight = context.getResources().getDisplayMetrics().heightPixels / 3;

        this.listView = new ListView(this.context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                // Only sizes above the cap are changed, and they become AT_MOST 640, so a short
                // list still wraps its rows.
                if (MeasureSpec.getSize(heightMeasureSpec) > maxHeight) {

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        this.listContainer.addView(this.listView);

        this.listView.setCacheColorHint(0x00000000);
        this.listView.setSelector(R.color.transparent);
        this.listView.setDividerHeight(0);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this.itemClickListener);

        // The icon animation is started looping only when it is not already running.
        Drawable drawable = this.sharingIcon.getDrawable();
        if (drawable instanceof AnimationDrawable) {

            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;

            boolean isRunning = animationDrawable.isRunning();

            if (!isRunning) {

                animationDrawable.setOneShot(false);

                animationDrawable.run();
            }
        }

        root.setClickable(true);

        panel.setOnClickListener(this.clickListener);

        this.closeText.setOnClickListener(this.clickListener);

        this.stopAllButton.setOnClickListener(this.clickListener);

        this.addTimeButton.setOnClickListener(this.clickListener);

        this.popupWindow = new PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popupWindow.setAnimationStyle(R.style.popup_animation);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        // Clearing pending ticks before posting keeps a single tick chain if show is called again.
        handler.removeMessages(0);

        handler.sendEmptyMessageDelayed(0, 1 * 1000);
    }

    /**
     * Sorts the caller's list in place by end time, earliest first, then rebuilds items. One group
     * puts its name into the single-group message. Any other count, zero included, puts the count
     * into the multi-group message: 3 groups give "3".
     */
    public void setGroups(ArrayList<GroupLocation> groups) {

        Tracker.start();

        this.items.clear();

        Collections.sort(groups, new Comparator<GroupLocation>() {
            @Override
            public int compare(GroupLocation lhs, GroupLocation rhs) {
                return Long.compare(lhs.getEndTime(), rhs.getEndTime());
            }
        });

        for (GroupLocation group : groups) {

            this.items.add(new SharingItem(group));
        }

        if (groups.size() == 1) {

            this.title = this.context.getString(R.string.sharing_single_group_message).replace("${GROUP_NAME}", groups.get(0).getNameOrEmpty());
        } else {

            this.title = this.context.getString(R.string.sharing_multi_groups_message).replace("${GROUP_COUNT}", String.valueOf(groups.size()));
        }

        // Views exist only after show, so they are updated here only while showing; otherwise show
        // picks up the title and rows later.
        if (this.isShowing()) {

            this.titleText.setText(this.title);

            this.adapter.notifyDataSetChanged();
        }
    }

    public boolean isShowing() {

        return this.popupWindow != null && this.popupWindow.isShowing();
    }

    public SharingPopup(Context context, SharingListener listener) {

        this.listener = listener;

        this.context = context;

        this.screenScaler = new ResponsiveScaler(this.context, 1080, 1920, 0);

        // The adapter receives this same items list, so the in-place changes in setGroups are what
        // it displays.
        this.adapter = new SharingGroupAdapter(this.context, this.items, this.screenScaler);
    }
}
