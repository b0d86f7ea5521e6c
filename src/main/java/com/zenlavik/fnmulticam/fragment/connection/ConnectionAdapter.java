/*
 * Binds a flat list of ConnectionItem entries to list rows: header entries show a section title,
 * and the other entries show one camera with buttons chosen by the item's type. Each row keeps a
 * ViewHolder in its tag. The holder's camera field lets checkCamera and uncheckCamera find the
 * visible row for a camera and flip its switch. Button taps and switch changes go to a single
 * Listener, and a switch change the listener rejects is turned back. The caller fills the items
 * list and then calls notifyDataSetChanged.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.net.ViewScaler;

import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.widget.BaseListAdapter;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNSwitch;

import java.util.ArrayList;

public class ConnectionAdapter extends BaseListAdapter {

    /**
     * Not copied: this is the caller's own list, read on every getCount and getView, so changes to
     * it show once the adapter is notified.
     */
    private ArrayList<ConnectionItem> items;
    /**
     * Set through setListView. While it is null, checkCamera and uncheckCamera only update the
     * camera's flag.
     */
    private FNListView listView;
    private ViewScaler scaler;
    private Activity activity;
    /**
     * May be null; every click handler checks it before calling, so taps with no listener do
     * nothing.
     */
    private Listener listener;

    /**
     * Callbacks for row actions. onSwitchChanged returns whether the change is accepted, and false
     * makes the row's switch go back to its old state.
     */
    public interface Listener {
        public void onSettings(CameraDevice camera);

        public void onConnect(CameraDevice camera);

        public void onDisconnect(CameraDevice camera);

        public void onPlayback(CameraDevice camera);

        public void onShare(CameraDevice camera);

        public void onRetry(CameraDevice camera);

        public boolean onSwitchChanged(CameraDevice camera, boolean isChecked);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Clears the camera's flag first, so rows that are off screen show the unchecked state when
     * getView binds them again. Only rows currently attached to the list are searched. The first
     * row whose holder has an equal camera gets its switch turned off; header rows hold a null
     * camera and are skipped.
     */
    public void uncheckCamera(CameraDevice camera) {
        camera.isSelected = false;

        if (listView == null) {
            return;
        }

        for (int i = 0; i < listView.getListChildCount(); ++i) {
            ViewHolder holder = (ViewHolder) listView.getListChildAt(i).getTag();

            if (holder != null && holder.camera != null && holder.camera.equals(camera)) {
                holder.switchView.setChecked(false);
                break;
            }
        }
    }

    public void setListView(FNListView listView) {
        this.listView = listView;
    }

    /**
     * Mirror of uncheckCamera: sets the flag, then turns on the switch of the first visible row
     * holding an equal camera.
     */
    public void checkCamera(CameraDevice camera) {
        camera.isSelected = true;

        if (listView == null)
            return;

        for (int i = 0; i < listView.getListChildCount(); ++i) {
            ViewHolder holder = (ViewHolder) listView.getListChildAt(i).getTag();
            if (holder != null && holder.camera != null && holder.camera.equals(camera)) {
                holder.switchView.setChecked(true);
                break;
            }
        }

    }

    /**
     * Cached child views of one row, plus the camera it is bound to; camera is null while the row
     * shows a header.
     */
    private class ViewHolder {
        public RelativeLayout itemLayout;
        public FrameLayout titleContainer;
        public TextView titleText;
        public TextView nameText;
        public FNSwitch switchView;
        public ImageView settingButton;
        public ImageView folderButton;
        public ImageView shareButton;
        public ImageView connectButton;
        public ImageView deleteButton;
        public CameraDevice camera;
    }

    /**
     * The scaler is built once here and applied in getView to each newly inflated row only, since
     * recycled rows were already scaled.
     */
    public ConnectionAdapter(Activity activity, ArrayList<ConnectionItem> items) {
        scaler = new ViewScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are just positions, so they change whenever the items list is rebuilt.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isHeader(int position) {
        return items.get(position).isHeader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.activity).inflate(LayoutRes.mc_adapter_connectionitem, null);
            scaler.scaleViewTree(convertView);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(IdRes.ll_item);
            holder.titleContainer = (FrameLayout) convertView.findViewById(IdRes.fl_title);
            holder.titleText = (TextView) convertView.findViewById(IdRes.txt_title);
            holder.nameText = (TextView) convertView.findViewById(IdRes.txt_name);
            holder.switchView = (FNSwitch) convertView.findViewById(IdRes.sw);
            holder.settingButton = (ImageView) convertView.findViewById(IdRes.img_setting);
            holder.folderButton = (ImageView) convertView.findViewById(IdRes.img_folder);
            holder.connectButton = (ImageView) convertView.findViewById(IdRes.img_connection);
            holder.deleteButton = (ImageView) convertView.findViewById(IdRes.img_delete);
            holder.shareButton = (ImageView) convertView.findViewById(IdRes.img_share);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ConnectionItem item = items.get(position);
        // A header hides the whole item layout and shows only the title. holder.camera is cleared
        // so checkCamera and uncheckCamera never match this row.
        if (item.isHeader) {
            holder.itemLayout.setVisibility(View.GONE);
            holder.titleText.setText(item.title);
            holder.titleContainer.setVisibility(View.VISIBLE);
            holder.camera = null;
        } else {
            holder.titleContainer.setVisibility(View.GONE);
            // Captured by the listeners created below. Rebinding the row replaces those listeners,
            // so each tap reports the camera the row shows at that moment.
            final CameraDevice camera = item.camera;
            holder.camera = camera;
            holder.nameText.setText(camera.name);
            holder.nameText.setSelected(true);

            if (item.type == ConnectionItem.ItemType.TYPE_CONNECTED) {
                holder.connectButton.setImageResource(DrawableRes.mc_connection_btn_disconnect);
                // Phone cameras get no disconnect button; other connected cameras show it.
                holder.connectButton.setVisibility(camera.type == CameraDevice.CameraType.CAMERA_PHONE ? View.GONE : View.VISIBLE);
                holder.connectButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDisconnect(camera);
                        }
                    }
                });
                holder.settingButton.setVisibility(View.VISIBLE);
                holder.settingButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onSettings(camera);
                        }
                    }
                });
                holder.folderButton.setVisibility(View.VISIBLE);
                holder.folderButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPlayback(camera);
                        }
                    }
                });
                holder.switchView.setVisibility(View.VISIBLE);
                // Shows camera.isSelected, the same flag that checkCamera and uncheckCamera
                // update.
                holder.switchView.setChecked(camera.isSelected);
                holder.switchView.setOnCheckedChangeListener(new FNSwitch.OnCheckedListener() {

                    @Override
                    public void onCheckedChanged(FNSwitch fns, boolean bCheck) {
                        if (listener != null) {
                            // False means the change was refused, for example when
                            // ConnectionFragment already holds four cameras in its group, so the
                            // switch is set back.
                            if (!listener.onSwitchChanged(camera, bCheck)) {
                                fns.setChecked(!bCheck);
                            }
                        }
                    }
                });
                // Sharing needs the camera's uid, so the button is hidden when the uid is null.
                holder.shareButton.setVisibility(camera.uid != null ? View.VISIBLE : View.GONE);
                holder.shareButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onShare(camera);
                        }
                    }
                });
                // The delete button is shown only on not-found rows.
                holder.deleteButton.setVisibility(View.GONE);
            } else if (item.type == ConnectionItem.ItemType.TYPE_SWITCHABLE) {
                holder.connectButton.setImageResource(DrawableRes.mc_connection_btn_connect);
                holder.connectButton.setVisibility(View.VISIBLE);
                holder.connectButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onConnect(camera);
                        }
                    }
                });
                holder.shareButton.setVisibility(camera.uid != null ? View.VISIBLE : View.GONE);
                holder.shareButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onShare(camera);
                        }
                    }
                });
                holder.settingButton.setVisibility(View.GONE);
                holder.folderButton.setVisibility(View.GONE);
                holder.switchView.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
            } else if (item.type == ConnectionItem.ItemType.TYPE_NOT_FOUND) {
                // A tap here is reported as onRetry, which ConnectionFragment uses to drop a
                // remote camera from its cache.
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRetry(camera);
                        }
                    }
                });
                holder.connectButton.setVisibility(View.GONE);
                holder.settingButton.setVisibility(View.GONE);
                holder.folderButton.setVisibility(View.GONE);
                holder.switchView.setVisibility(View.GONE);
                holder.shareButton.setVisibility(View.GONE);
            }

            // The background comes from the item, so ConnectionFragment picks each row's drawable
            // by section and camera type.
            holder.itemLayout.setBackgroundResource(item.backgroundRes);

            holder.itemLayout.setVisibility(View.VISIBLE);

        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return !this.isHeader(position);
    }

}
