/*
 * Single-choice list of voice message durations backed by VoiceSetting objects. Each row shows the
 * seconds inserted into a localized unit string and a check icon on the selected entry; a tap
 * makes the tapped entry the only selected one, redraws all rows and then tells the
 * OnItemSelectedListener.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;

public class VoiceMsgSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemSelectedListener {
        void onItemSelected(VoiceSetting item);
    }

    private ResponsiveScaler styler;
    private ArrayList<VoiceSetting> items;
    private OnItemSelectedListener listener;

    public VoiceMsgSettingsAdapter(ArrayList<VoiceSetting> items, ResponsiveScaler styler, OnItemSelectedListener listener) {
        this.items = items;
        this.styler = styler;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final VoiceSetting setting = items.get(position);
        SettingsViewHolder sHolder = (SettingsViewHolder) holder;

        String unit = sHolder.title.getResources().getString(R.string.unit_sec);
        // Any ${NUM} in the unit string is replaced by the seconds, so a 30-second setting fills
        // the placeholder with "30".
        sHolder.title.setText(unit.replace("${NUM}", String.valueOf(setting.getSeconds())));
        // GONE rather than INVISIBLE, so unselected rows reserve no space for the icon.
        sHolder.selectedIcon.setVisibility(setting.isSelected() ? View.VISIBLE : View.GONE);
        sHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // VoiceSetting does not override equals, so this compares identity: the tapped
                // object is selected and every other entry is cleared. Example: three entries, tap
                // the second, and the flags become false, true, false.
                for (VoiceSetting item : items) {
                    item.setSelected(item.equals(setting));
                }
                // All rows are rebound because the previously selected row may be anywhere in the
                // list; this happens before the listener call.
                notifyDataSetChanged();
                listener.onItemSelected(setting);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_group_voice_msg_settings_item, parent, false);
        styler.scaleTree(itemView);
        return new SettingsViewHolder(itemView);
    }

    private class SettingsViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView selectedIcon;
        LinearLayout container;

        SettingsViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_title);
            selectedIcon = itemView.findViewById(R.id.img_selected);
            container = itemView.findViewById(R.id.adapter_group_voice_msg_settings_item);
        }
    }
}
