/*
 * A layout that inflates the map screen, binds the list container and the video list, and then
 * builds a map controller through MapWidgetBuilder with itself as the parent. Most public calls
 * forward to that controller and do nothing while it is null. It registers itself as the
 * controller's event listener and forwards popup clicks to popupListener. On detach it drops the
 * controller and the listeners, so init must run again before the map can be used.
 */
package com.zenlavik.map.widget.mapview;

import android.app.FragmentManager;
import android.content.Context;
import android.location.Location;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zenlavik.map.widget.FNHorizontalListView;
import com.zenlavik.map.widget.listener.MapLoadedListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import app.map.DeviceSupport;
import app.map.res.IdRes;
import app.map.LayoutRes;
import app.data.VideoFile;

/**
 * 地圖總佈局
 */
public class MapWidgetLayout<E> extends RelativeLayout implements MapEventListener {

    /**
     * Holds the context and host needed to build a map controller. The only constructor sets
     * supportMode to true, so build always takes the androidx branches.
     */
    public static class MapWidgetBuilder {
        private Context context;
        private Object host;
        private boolean supportMode;
        /**
         * Used only when the Gaode branch is chosen. The other branches use center.
         */
        private double[] defaultLocation = new double[]{39.909120, 116.397458};
        private LatLng center = new LatLng(25.030000, 121.300000);
        /**
         * 0 asks for the Google map and 1 for the Gaode map. Any other mode, or a provider that is
         * not available, falls through to NoOpMapWidget.
         */
        private int mode = 0;

        public MapWidgetBuilder(Context context, androidx.fragment.app.FragmentManager fragmentManager) {
            this.context = context;
            supportMode = true;
            host = fragmentManager;
        }

        public MapWidgetBuilder setMode(int mode) {
            this.mode = mode;
            return this;
        }


        /**
         * Package-private and called by init with this layout as the parent, so the map view is
         * placed inside it.
         */
        MapController build(ViewGroup parent) {
            if (mode == 0 && DeviceSupport.isGoogleAvailable()) {
                if (supportMode) {
                    return GoogleMapWidget.create(context, (androidx.fragment.app.FragmentManager) host, parent, center);
                } else {
                    return GoogleMapWidget.create(context, (FragmentManager) host, parent, center);
                }
            }
            if (mode == 1 && DeviceSupport.isAmapAvailable()) {
                com.amap.api.maps.model.LatLng latLng = new com.amap.api.maps.model.LatLng(defaultLocation[0], defaultLocation[1]);
                if (supportMode) {
                    return GaodeMapWidget.create(context, (androidx.fragment.app.FragmentManager) host, parent, latLng);
                } else {
                    return GaodeMapWidget.create(context, (FragmentManager) host, parent, latLng);
                }
            }

            // The fallback is reached when the requested provider is not available or the mode is
            // neither 0 nor 1.
            if (supportMode) {
                return NoOpMapWidget.create(context, (androidx.fragment.app.FragmentManager) host, parent, center);
            } else {
                return NoOpMapWidget.create(context, (FragmentManager) host, parent, center);
            }
        }
    }

    /**
     * Set by bindViews after inflation. The close button inside it hides it.
     */
    public RelativeLayout listContainer;
    public MapController<E> presenter;

    /**
     * Found inside listContainer. setOnItemClickListener does nothing while it is null.
     */
    public FNHorizontalListView videoList;

    /**
     * Gets onMapClick with the coordinates whenever a popup is clicked. It is cleared on detach.
     */
    public MapEventListener popupListener;

    /**
     * Set by setSelectedFileData, which never stores null.
     */
    public List<VideoFile> selectedFiles;


    private void bindViews() {
        // Only works after the layout has been inflated into this view, which the constructor does
        // first.
        listContainer = (RelativeLayout) findViewById(IdRes.list_container);
        ImageButton close = (ImageButton) listContainer.findViewById(IdRes.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the container only while it is visible, using GONE so it takes no space.
                if (listContainer.getVisibility() == View.VISIBLE) {
                    listContainer.setVisibility(View.GONE);
                }
            }
        });


        videoList = (FNHorizontalListView) listContainer.findViewById(IdRes.video_list);

    }

    public MapWidgetLayout(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Attaches the inflated views to this layout, so bindViews can find them with
        // findViewById.
        inflater.inflate(LayoutRes.mc_file_map, this, true);

        bindViews();

    }


    public void init(MapWidgetBuilder mapBuilder, MapLoadedListener readyListener) {
        // If build returns null, nothing is wired, and every null-checked method below does
        // nothing.
        presenter = mapBuilder.build(this);
        if (presenter != null) {
            presenter.setReadyListener(readyListener);
            // Registers this layout as the controller's event listener, so popup clicks arrive at
            // onPopupClick.
            presenter.setListener(this);

            if (presenter instanceof GoogleMapWidget) {
            } else if (presenter instanceof GaodeMapWidget) {
            }
        }
    }

    @Override
    public void onPopupClick(MapPopupWindow popWindow, double lat, double lng) {
        if (popupListener != null) {
            popupListener.onMapClick(lat, lng);
        }
    }

    public void clear() {
        if (presenter != null) {
            presenter.clear();
        }
    }

    public void drawPath(ArrayList<Location> locations) {
        if (presenter != null) {
            presenter.drawPath(locations);
        }
    }

    public boolean selectItem(double latitude, double longitude, E object) {
        if (presenter != null) {
            return presenter.selectItem(latitude, longitude, object);
        }
        return false;
    }

    /**
     * Unlike the other forwards, it does not check presenter, so it must only be called between
     * init and detach.
     */
    public ArrayList<Pair<Double, Double>> stopRecording(double lat, double lng) {
        return presenter.getPoints(lat, lng);
    }


    private void setOnMapClickListener(MapController.OnMapClickListener listener) {
        if (presenter != null) {
            presenter.setMapClickListener(listener);
        }
    }


    @Override
    public void onMapClick(double lat, double lng) {

    }

    /**
     * 地圖是否在追蹤模式
     */
    public boolean isTracking() {
        // Returns false when there is no controller, for example before init or after detach.
        return (this.presenter != null) ? this.presenter.isTracking() : false;
    }

    public void moveCamera(double lat, double lng, float zoom) {
        if (presenter != null) {
            presenter.moveCamera(lat, lng, zoom);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (presenter != null) {
            // Unhooks this layout from the controller before dropping it, so the controller holds
            // no listener reference back to the layout.
            presenter.setListener((MapEventListener) null);
            popupListener = null;
            this.presenter = null;
        }
    }

    /**
     * Passes the adapter to the controller's setEventListener, and does nothing while there is no
     * controller.
     */
    public void setInfoWindowAdapter(MapController.InfoWindowAdapter infoWindowAdapter) {
        if (presenter != null) {
            presenter.setEventListener(infoWindowAdapter);
        }
    }

    /**
     * The position goes straight to the controller's setMapType.
     */
    public void setMode(int pos) {
        if (presenter != null) {
            presenter.setMapType(pos);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener click) {
        if (videoList != null) {
            this.videoList.setOnItemClickListener(click);
        }
    }

    public void setPopwindowDisplayListener(MapEventListener listener) {
        this.popupListener = listener;
    }

    /**
     * 設置影片的列表
     */
    public void setSelectedFileData(List<VideoFile> files) {
        // Null becomes a new empty list. Otherwise the caller's own list is stored, so later
        // changes made through it show up here.
        selectedFiles = (files == null) ? new ArrayList<VideoFile>() : files;
    }

    public void setSelectedVideoData(List<VideoFile> files) {
        List<VideoFile> videoFileList = (files == null) ? new ArrayList<VideoFile>() : files;
    }

    public void setSelectedPhotoData(List<VideoFile> files) {
        List<VideoFile> videoFileList = (files == null) ? new ArrayList<VideoFile>() : files;
    }
}
