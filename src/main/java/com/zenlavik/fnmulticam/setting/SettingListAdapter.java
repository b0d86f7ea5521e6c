/*
 * Binds SettingListItem rows into recycled list views: header rows show only their title, and
 * setting rows show the setting name plus one control chosen from its flags. On/off settings get a
 * switch whose toggle shows a progress dialog and applies the change on a worker thread. The
 * change goes through the CameraDevice when one was given and through AppSettings otherwise, then
 * the setting is broadcast through FragmentNavigator. isEnabled decides which rows are clickable
 * and also whether a row shows its next arrow, and refresh redraws every row.
 */
package com.zenlavik.fnmulticam.setting;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.message.AppSettings;
import com.zenlavik.fnmulticam.widget.FNSwitch;

import app.device.net.Logger;
import app.device.net.ViewScaler;

import java.util.ArrayList;

public class SettingListAdapter extends BaseAdapter {
    private ViewScaler screenHelper;
    private Activity activity;
    private ArrayList<SettingListItem> items;
    /**
     * Optional; when null, switch changes go straight to AppSettings and no canOperate check is
     * made.
     */
    private CameraDevice callback;

    public SettingListAdapter(Activity activity, ArrayList<SettingListItem> items, CameraDevice callback) {
        screenHelper = new ViewScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.items = items;
        this.callback = callback;
    }

    public void refresh(com.zenlavik.fnmulticam.prefs.SettingItem... modifiedSettings) {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are just positions, so ids change when rows are inserted or removed.
        return i;
    }

    /**
     * Only visible settings without on/off options are enabled; headers, hidden settings and
     * switch rows never respond to row taps. Example: a visible non-switch setting is enabled and
     * shows a next arrow unless it has a listener.
     */
    @Override
    public boolean isEnabled(int position) {
        SettingListItem item = items.get(position);
        if (item.isHeader)
            return false;

        final com.zenlavik.fnmulticam.prefs.SettingItem setting = item.setting;
        if (setting.visible && !setting.hasOnOffOptions)
            return true;

        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Views are inflated and scaled once per recycled row; the holder caches the lookups so
        // rebinding does no view search.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_settingitem, null);
            screenHelper.scaleViewTree(convertView);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(IdRes.ll_item);
            holder.titleView = (TextView) convertView.findViewById(IdRes.txt_title);
            holder.typeView = (TextView) convertView.findViewById(IdRes.txt_type);
            holder.statusView = (TextView) convertView.findViewById(IdRes.txt_status);
            holder.refreshView = (ImageView) convertView.findViewById(IdRes.img_refresh);
            holder.nextView = (ImageView) convertView.findViewById(IdRes.img_next);
            holder.switchView = (FNSwitch) convertView.findViewById(IdRes.sw);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        SettingListItem item = items.get(position);
        // Headers hide the whole setting layout and show only the title, while setting rows hide
        // the title, so a recycled row never keeps the other kind's views.
        if (item.isHeader) {
            holder.itemLayout.setVisibility(View.GONE);
            holder.titleView.setText(item.title);
            holder.titleView.setVisibility(View.VISIBLE);
        } else {
            final com.zenlavik.fnmulticam.prefs.SettingItem setting = item.setting;
            holder.titleView.setVisibility(View.GONE);
            holder.typeView.setText(setting.getTitle(activity));
            if (setting.hasOnOffOptions) {
                holder.statusView.setVisibility(View.GONE);
                holder.switchView.setChecked(setting.value.equals(""));
                // A new listener is set on every bind, capturing this row's setting, so a recycled
                // switch acts on the setting currently shown.
                holder.switchView.setOnCheckedChangeListener(new FNSwitch.OnCheckedListener() {
                    @Override
                    public void onCheckedChanged(FNSwitch fnswitch, final boolean isChecked) {
                        // If a bound camera's canOperate(true) returns false, the switch is set
                        // back to its previous state and nothing is applied.
                        if (callback != null && !callback.canOperate(true)) {
                            holder.switchView.setChecked(!isChecked);
                            return;
                        }

                        ProgressDialogHelper.show(activity, activity.getString(StringRes.fn_title_progressdialog)
                                , activity.getString(StringRes.fn_message_progressdialog));
                        // Applying runs on a new thread so the UI thread stays free while the
                        // progress dialog is up.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String value = isChecked ? "" : "";
                                // With a camera, success is read from
                                // startVideoWithPath(...).isSuccess; without one, from
                                // AppSettings.applySetting. Either way the result is logged and
                                // the setting is broadcast, so listeners re-read it even after a
                                // failure.
                                if (callback != null) {
                                    if (callback.startVideoWithPath(setting, value, true, true).isSuccess) {
                                        Logger.debug("SettingListAdapter", "set " + setting.key + ": " + value + " ==> success");
                                        FragmentNavigator.broadcastEffectsChanged(setting);
                                    } else {
                                        Logger.debug("SettingListAdapter", "set " + setting.key + ": " + value + " ==> fail");
                                        FragmentNavigator.broadcastEffectsChanged(setting);
                                    }
                                } else if (AppSettings.applySetting(setting, value, true)) {
                                    Logger.debug("SettingListAdapter", "set " + setting.key + ": " + value + " ==> success");
                                    FragmentNavigator.broadcastEffectsChanged(setting);
                                } else {
                                    Logger.debug("SettingListAdapter", "set " + setting.key + ": " + value + "  ==> fail");
                                    FragmentNavigator.broadcastEffectsChanged(setting);
                                }
                                // Reached after both the success and the failure paths.
                                ProgressDialogHelper.dismiss();
                            }
                        }).start();
                    }
                });
                holder.switchView.setVisibility(View.VISIBLE);
            } else {
                holder.switchView.setVisibility(View.GONE);
                // Non-switch rows show the value text only for editable settings.
                if (setting.editable) {
                    holder.statusView.setText(setting.getValueText(activity));
                    holder.statusView.setVisibility(View.VISIBLE);
                } else {
                    holder.statusView.setVisibility(View.GONE);
                }
            }

            // A setting with a listener shows a refresh icon that calls notifyListener in place of
            // the next arrow; otherwise the arrow appears only for rows isEnabled accepts.
            if (setting.hasListener) {
                holder.refreshView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setting.notifyListener();
                    }
                });
                holder.refreshView.setVisibility(View.VISIBLE);
                holder.nextView.setVisibility(View.GONE);
            } else {
                holder.refreshView.setVisibility(View.GONE);
                holder.nextView.setVisibility(isEnabled(position) ? View.VISIBLE : View.GONE);
            }
            holder.itemLayout.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Caches the row's child views, stored as the inflated view's tag.
     */
    private class ViewHolder {
        public RelativeLayout itemLayout;
        public TextView titleView;
        public TextView typeView;
        public TextView statusView;
        public ImageView refreshView;
        public ImageView nextView;
        public FNSwitch switchView;
    }
}
