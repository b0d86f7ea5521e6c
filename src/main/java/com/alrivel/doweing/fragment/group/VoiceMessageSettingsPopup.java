/*
 * Full-screen popup that lets the user pick an interval for sending voice messages. It lists the
 * fixed INTERVALS as rows and marks the one stored under the voice_message_send_settings
 * preference. Tapping a row only updates the static selectedInterval. Confirm writes that value to
 * the preference and closes the popup, while back closes it without saving. show has to create the
 * adapter before loadIntervals, because loadIntervals fills the shared items list in place and
 * then notifies that adapter.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.fragment.group.adapter.VoiceMsgSettingsAdapter;
import com.alrivel.doweing.fragment.group.adapter.VoiceSetting;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class VoiceMessageSettingsPopup {

    private Context context;
    private ResponsiveScaler host;
    private PopupWindow popup;
    private RecyclerView recyclerView;
    private ImageView backButton;
    private TextView confirmButton;
    private VoiceMsgSettingsAdapter adapter;
    /**
     * This list is passed to the adapter and refilled in place by loadIntervals, so the adapter
     * and the popup always see the same rows.
     */
    private ArrayList<VoiceSetting> items = new ArrayList<>();
    /**
     * These values are passed to VoiceSetting in this order, one row each. The first is the
     * default when nothing is stored.
     */
    private static final int[] INTERVALS = {5, 10, 15, 30};
    /**
     * This is static, so the last tapped interval is shared by all instances and kept between
     * shows. It is read back from the preference when the popup opens.
     */
    private static int selectedInterval = INTERVALS[0];


    /**
     * The listener only records the tapped interval. It does not touch the preference, so taps
     * count only if confirm follows.
     */
    private VoiceMsgSettingsAdapter.OnItemSelectedListener onItemSelectedListener = new VoiceMsgSettingsAdapter.OnItemSelectedListener() {
        @Override
        public void onItemSelected(VoiceSetting item) {
            selectedInterval = item.getSeconds();
        }
    };

    public VoiceMessageSettingsPopup(Context context, ResponsiveScaler host) {
        this.context = context;
        this.host = host;
    }

    private void loadIntervals() {
        Tracker.newEvent();
        // If the stored value is not one of INTERVALS, no row is marked, but selectedInterval
        // still takes that value. Confirming without a tap then writes it back unchanged.
        int intervalSetting = PreferenceStore.getIntPref("voice_message_send_settings", INTERVALS[0]);
        selectedInterval = intervalSetting;
        // The list is cleared first so that showing the popup again does not add the rows twice.
        items.clear();
        for (int i = 0; i < INTERVALS.length; i++) {
            boolean selected = INTERVALS[i] == intervalSetting;
            items.add(new VoiceSetting(INTERVALS[i], selected));
        }
        // The adapter from show must already exist, or this call would fail.
        adapter.notifyDataSetChanged();
    }

    public void dismiss() {
        Tracker.start();
        if (popup != null) {
            popup.dismiss();
        }
    }

    public void show(View anchor) {
        Tracker.start();
        View layer = LayoutInflater.from(context).inflate(R.layout.view_group_voice_msg_settings, null);
        host.scaleTree(layer);

        recyclerView = layer.findViewById(R.id.rv_info);
        backButton = layer.findViewById(R.id.img_back);
        confirmButton = layer.findViewById(R.id.txt_confirm);

        adapter = new VoiceMsgSettingsAdapter(items, host, onItemSelectedListener);
        recyclerView.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the popup without saving. selectedInterval is reset from the
                // preference the next time the popup is shown.
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the last tapped interval, or the stored interval if nothing was
                // tapped this time.
                PreferenceStore.setIntPref("voice_message_send_settings", selectedInterval);
                dismiss();
            }
        });

        // A grid with one span, and every item spanning 1, lays out each interval as a full-width
        // row.
        GridLayoutManager lm = new GridLayoutManager(context, 1);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return 1;
            }
        });
        recyclerView.setLayoutManager(lm);

        // This runs after the adapter is set, because it notifies that adapter.
        loadIntervals();

        layer.setSoundEffectsEnabled(false);

        popup = new PopupWindow(layer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setAnimationStyle(R.style.popup_animation);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // Unlike the back button, tapping the background has no handler on the root view. The
        // popup is centred over the anchor's window.
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
