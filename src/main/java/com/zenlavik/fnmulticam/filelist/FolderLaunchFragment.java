/*
 * Shows a portrait list of places to browse clips from, namely local folders known to AppContext
 * plus each remote or OTG camera, and opens the chosen one in FolderFragment or, for the external
 * root entry, in EditingLaunchFragment. The static open method first decides whether the list page
 * is needed at all, jumping straight to one folder or camera when the choice is clear. loadFolders
 * fills the shared items list, the adapter draws rows from it and the click listener reads it back
 * by position, so all three depend on the same order. The list is rebuilt when the view is created
 * and whenever onClipsChanged delivers a camera list.
 */
package com.zenlavik.fnmulticam.filelist;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.editor.EditingLaunchFragment;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.widget.FNActionBar.ActionBarListener;

import app.device.net.ViewScaler;
import com.github.mjdev.libaums.fs.UsbFile;

import java.util.ArrayList;

public class FolderLaunchFragment extends PageFragment {
    private ViewScaler screenScaler;
    private ListView listView;
    /**
     * Shared by loadFolders, the adapter and the click listener, so row position N is always
     * items.get(N). It is cleared and refilled in place, never reassigned, so the adapter keeps
     * reading the same list.
     */
    private ArrayList<FolderItem> items = new ArrayList<FolderItem>();
    /**
     * One row of the list. Local rows carry only a path, while camera rows also keep the camera
     * and its connectionInfo as extraInfo.
     */
    private class FolderItem {
        public FolderFragment.SourceType type;
        public int iconRes;
        public int backgroundRes;
        public String title;
        public UsbFile extraInfo;
        public CameraDevice camera;
        public String path;
        public FolderItem(int icon, int background, String title, String path) {
            this.type = FolderFragment.SourceType.TYPE_LOCAL;
            this.iconRes = icon;
            this.backgroundRes = background;
            this.title = title;
            this.path = path;
            this.extraInfo = null;
            this.camera = null;
        }
        /**
         * Every camera row is typed TYPE_CAMERA, whether the camera is remote or OTG; the click
         * listener tells them apart by camera.type. path comes from camera.state.lastError, as it
         * does in open, and camera must be non-null because it is dereferenced here.
         */
        public FolderItem(int icon, int background, String title, CameraDevice camera) {
            this.type = FolderFragment.SourceType.TYPE_CAMERA;
            this.iconRes = icon;
            this.backgroundRes = background;
            this.title = title;
            this.path = camera.state.lastError;
            this.extraInfo = camera.state.connectionInfo;
            this.camera = camera;
        }
    }

    private class ViewHolder {
        public LinearLayout background;
        public ImageView thumbnail;
        public TextView label;
    }

    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderItem item = items.get(position);
            ViewHolder holder;
            // View recycling: a row is inflated, scaled and looked up only on first use, with the
            // child views cached in a ViewHolder tag. Reused rows skip that work and only get the
            // three fields below rebound, so no icon, text or background from an earlier item
            // remains.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(LayoutRes.mc_adapter_folderitem,null);
                screenScaler.scaleViewTree(convertView);
                holder.background = (LinearLayout) convertView.findViewById(IdRes.ll_bg);
                holder.thumbnail = (ImageView)convertView.findViewById(IdRes.img_thumb);
                holder.label = (TextView)convertView.findViewById(IdRes.txt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.thumbnail.setImageResource(item.iconRes);
            holder.label.setText(item.title);
            holder.background.setBackgroundResource(item.backgroundRes);
            return convertView;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener =new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FolderItem item = items.get(position);

            // A camera that cannot start playback mode swallows the click, so no page opens.
            CameraDevice cam = item.camera;
            if (cam != null) {
                if (!cam.canStartMode(true, CameraDevice.CameraMode.MODE_PLAYBACK)) {
                    return;
                };
            }

            if (item.path == null) {
                if (item.type.equals(FolderFragment.SourceType.TYPE_TRACKING)) {

                }
            }

            // The external root row does not open a folder browser; it goes to the editing
            // launcher pointed at dcimDir instead.
            if (item.path.equals(AppContext.externalRootDir)) {
                EditingLaunchFragment.openFromProject(getContext(), item.type, AppContext.dcimDir, null, item.camera, null, null, false);
            } else if (item.camera != null && item.camera.type == CameraDevice.CameraType.CAMERA_OTG) {
                FolderFragment.newInstance(getContext(), item.type, item.path, item.extraInfo, item.camera, null, null, false);
            } else {
                FolderFragment.newInstance(getContext(), item.type, item.path, null, item.camera, null, null, false);
            }
        }
    };

    // Opens a single source directly when the choice is clear, otherwise shows the folder chooser page.
    public static void open(Context context, boolean launchLiveFragment, boolean forward) {
        // Works on a copy of the camera list, counting remote and OTG cameras and keeping the last
        // of each type seen. firstRemote and firstOTG are read only when their count is exactly 1,
        // so the last one seen is then the only one.
        ArrayList<CameraDevice> cams = CameraDevice.copyCameraList();
        int countRemote = 0;
        int countOTG = 0;
        CameraDevice firstRemote = null;
        CameraDevice firstOTG = null;
        for (CameraDevice cam : cams) {
            if (cam.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                countRemote++;
                firstRemote = cam;
            } else if (cam.type == CameraDevice.CameraType.CAMERA_OTG) {
                countOTG++;
                firstOTG = cam;
            }
        }

        // With launchLiveFragment set, no folder choice is made and the live page is shown
        // instead.
        if (launchLiveFragment) {
            LiveFragment.showLiveFragment(true);
        } else {
            // Checks run in priority order. For example, with no remote camera and a dcimDir set,
            // dcimDir opens even if an OTG camera is attached. With no dcimDir or tempDir and
            // exactly one OTG camera, that camera opens. Exactly one remote camera opens it
            // directly whatever local folders exist.
            if (countRemote == 0 && AppContext.dcimDir != null) {
                FolderFragment.newInstance(context, FolderFragment.SourceType.TYPE_LOCAL, AppContext.dcimDir, null, null, null, null, false);
            } else if (countRemote == 0 && AppContext.tempDir != null) {
                FolderFragment.newInstance(context, FolderFragment.SourceType.TYPE_LOCAL, AppContext.tempDir, null, null, null, null, false);
            } else if (countRemote == 0 && countOTG == 1) {
                FolderFragment.newInstance(context, FolderFragment.SourceType.TYPE_OTG, firstOTG.state.lastError, firstOTG.state.connectionInfo, firstOTG, null, null, false);
            } else if (countRemote == 1) {
                FolderFragment.newInstance(context, FolderFragment.SourceType.TYPE_CAMERA, firstRemote.state.lastError, null, firstRemote, null, null, false);
            } else {
                // Reached with two or more remote cameras, or with none, no local folders and zero
                // or several OTG cameras.
                PageFragment fragment = (PageFragment) new FolderLaunchFragment();
                FragmentNavigator.replace(fragment, forward);
            }
        }
    }

    /**
     * Rebuilds the list from scratch. The order is app folder, phone folder, SD folder, then cameras in list
     * order, and list positions are the indices the click listener reads back from items.
     */
    private void loadFolders(ArrayList<CameraDevice> cams) {
        // Clearing first means each call shows only the current folders and cameras. Cameras that
        // are neither remote nor OTG get no row.
        items.clear();

        if (AppContext.dcimDir != null) {
            items.add(new FolderItem(DrawableIds.mc_folder_local, DrawableIds.mc_folder_local_bg, getString(StringRes.fn_title_phone_app_folder), AppContext.dcimDir));
        }
        if (AppContext.externalRootDir != null) {
            items.add(new FolderItem(DrawableIds.mc_folder_local, DrawableIds.mc_folder_local_bg, getString(StringRes.fn_title_phone_folder), AppContext.externalRootDir));
        }
        if (AppContext.tempDir != null) {
            items.add(new FolderItem(DrawableIds.mc_folder_local_sd, DrawableIds.mc_folder_local_sd_bg, getString(StringRes.fn_title_phone_sd_folder), AppContext.tempDir));
        }

        for (CameraDevice cam : cams) {
            if (cam.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                items.add(new FolderItem(DrawableIds.mc_folder_camera, DrawableIds.mc_folder_camera_bg,cam.name, cam));
            } else if (cam.type == CameraDevice.CameraType.CAMERA_OTG) {
                items.add(new FolderItem(DrawableIds.mc_folder_camera, DrawableIds.mc_folder_camera_bg,cam.name, cam));
            }
        }

        // Must follow the list changes so the ListView redraws its rows and click positions match
        // the new order.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClipsChanged(ArrayList<CameraDevice> cams) {
        // Rows are rebuilt from the camera list passed in rather than from a fresh copy.
        loadFolders(cams);
    }

    @Override
    public void goBack() {
        // Back from this page always returns to the live page.
        LiveFragment.showLiveFragment(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here because both onCreateView and the adapter's getView use it to scale
        // inflated views, so it has to exist before the view is built.
        screenScaler = new ViewScaler(getActivity(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the activity to portrait and resets the shared action bar to a bare title with no
        // left icon, items or popup listener before showing it.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setCoverMode(false);
        getActionBar().setLeftIcon(0, null);
        getActionBar().hideAllItems();
        getActionBar().setTitleAndMsg(getString(StringRes.fn_title_file_broswer), null);
        getActionBar().setPopupListener((ActionBarListener) null, false);
        getActionBar().show();

        View content = inflater.inflate(LayoutRes.mc_fragment_folder_launch, null);
        screenScaler.scaleViewTree(content);
        listView = (ListView)content.findViewById(IdRes.lv);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setSelector(ColorIds.transparent);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        // The list is filled only after the adapter is attached, so its notifyDataSetChanged
        // reaches the ListView.
        loadFolders(CameraDevice.copyCameraList());
        return content;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter drops the ListView's link to it when the view is torn down;
        // listView is assigned again on the next onCreateView.
        listView.setAdapter(null);
        super.onDestroyView();
    }
}
