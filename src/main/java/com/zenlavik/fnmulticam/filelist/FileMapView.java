/*
 * Shows files as markers on a map widget and lets the user open, download or share the files at a
 * tapped spot. loadFiles sends the files through a background MarkerFilterTask, whose result comes
 * back on the main thread to setupMapMarkers; that method puts each file that has GPS data at its
 * first point and records it in mapFiles. Marker, map and popup taps get matching points from the
 * widget, map them back to files through mapFiles, rebuild filesByName and push VideoFile rows to
 * the widget. FileMapAdapter draws those rows and looks each one up by name in filesByName.
 * Camera-source rows need setSourceConfig to be called first.
 */
package com.zenlavik.fnmulticam.filelist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.util.BitmapUtil;
import com.zenlavik.fnmulticam.widget.BaseListAdapter;
import com.zenlavik.map.widget.listener.MapLoadedListener;
import com.zenlavik.map.widget.mapview.MapController;
import com.zenlavik.map.widget.mapview.MapController.OnDataSelectListener;
import com.zenlavik.map.widget.mapview.MapController.OnMapClickListener;
import com.zenlavik.map.widget.mapview.MapEventListener;
import com.zenlavik.map.widget.mapview.MapPopupWindow;
import com.zenlavik.map.widget.mapview.MapWidgetLayout;
import app.device.net.ViewScaler;
import app.transfer.TransferStatus;
import app.map.DeviceSupport;
import app.data.GpsRecord;
import app.data.VideoFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FileMapView extends RelativeLayout implements MapEventListener, PreviewFragment.DeleteListener {
    private Activity activity = MainActivity.instance;
    private MapWidgetLayout<FileInfo> mapView;
    /**
     * Only files with a non-empty gpsPoints list are added here, since both setupMapMarkers and
     * addFileToMap check this. That lets findFileAt read gpsPoints.get(0) without a size check.
     */
    private List<FileInfo> mapFiles = Collections.synchronizedList(new ArrayList());
    /**
     * Set only by the map's load callback. Until then addFileToMap drops every file it is given.
     */
    private boolean mapReady = false;
    public int mapType;
    private FileMapAdapter adapter;
    private OnMapReadyListener readyListener;
    /**
     * Maps names to files for the rows currently shown. It is rebuilt on each marker, map or popup
     * selection so that the adapter and setItemClick can turn a VideoFile row back into its
     * FileInfo by name.
     */
    public HashMap<String, FileInfo> filesByName;
    private CameraDevice fileController;
    private com.zenlavik.fnmulticam.filelist.FolderFragment.SourceType sourceType;
    private ViewScaler mapHelper;
    private ArrayList<FileInfo> fileList;
    /**
     * True while a delayed re-check scheduled by addFileToMap is still outstanding, so a burst of
     * additions schedules just one check.
     */
    private boolean markerUpdatePending = false;
    FileManager fileManager;

    public FileMapView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {


        //Set the map type mode
        mapType = MapSettings.getInstance(activity.getApplication()).get(MapSettings.SettingKey.MAP_TYPE, 0);

        // Falls back when the saved map type is unsupported: type 0 if it is supported, otherwise
        // 1 if that is supported, otherwise 2. For example, a saved 1 that the device rejects
        // becomes 0 when 0 is supported.
        if (!DeviceSupport.isMapTypeSupported(mapType)) {
            if (DeviceSupport.isMapTypeSupported(0)) {
                mapType = 0;
            } else {
                mapType = DeviceSupport.isMapTypeSupported(1) ? 1 : 2;
            }
        }

        //get the instance of FileManager
        fileManager = FileManager.getInstance();
        //init new mapview
        mapView = new MapWidgetLayout<>(context);
        mapView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The file list container under the map is set to a height of 300 before the scaler is
        // applied to it. The same mapHelper later scales each inflated row in getView.
        ViewGroup.LayoutParams layoutParams = mapView.listContainer.getLayoutParams();
        layoutParams.height = 300;
        mapView.listContainer.setLayoutParams(layoutParams);
        addView(mapView);

        mapHelper = new ViewScaler(activity, 1080, 1920, 0);
        mapHelper.scaleViewTree(mapView.listContainer);
        // initMap depends on mapView and mapType being set above, since it builds the widget in
        // that mode.
        initMap();
    }

    /*
    Method to find the file info corresponding to the gps coordinates
     */
    private FileInfo findFileAt(double lat, double lon){
        // Matches by exact double equality against each file's first GPS point and returns the
        // first hit in mapFiles order. Two files sharing a point therefore resolve to the same
        // file, and a point with no match gives null.
        for(FileInfo fi: mapFiles){
            GpsRecord record = fi.gpsPoints.get(0);
            if(record!=null && record.getLatitude()==lat && record.getLongitude() == lon) return fi;
        }
        return null;
    }

    /*
    Method to configure the mapview
     */
    private void initMap() {
        adapter = new FileMapAdapter();
        if (mapView != null) {
            // The widget is built in the mode resolved in initView, using the activity's support
            // fragment manager. The activity must therefore be a FragmentActivity, or the cast
            // throws ClassCastException.
            MapWidgetLayout.MapWidgetBuilder mapWidgetBuilder = new MapWidgetLayout.MapWidgetBuilder(getContext(), ((FragmentActivity) activity).getSupportFragmentManager());
            mapWidgetBuilder.setMode(mapType);
            mapView.init(mapWidgetBuilder, new MapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    // The flag is set before the listener runs, so a listener that calls
                    // addFileToMap right away has its files accepted. A listener registered after
                    // the map has loaded is not called; callers can check isMapReady instead.
                    mapReady = true;
                    if (readyListener != null) {
                        readyListener.onMapReady(FileMapView.this);
                    }
                }
            });
            mapView.setPopwindowDisplayListener(this);
            // Both listeners are attached through mapView.presenter and are skipped without notice
            // if it is null at this point.
            setOnMarkerClickListener(markerClickListener);

            setOnMapClickListener(mapClickListener);
        }
    }

    private void setItemClick(int position) {
        // Taps that arrive while the list is scrolling are ignored. The row's FileInfo is fetched
        // by name from filesByName, so that map must match the current selectedFiles. The preview
        // also receives the full fileList passed to loadFiles.
        if (!mapView.videoList.scrolling) {
            PreviewFragment.open(filesByName.get(mapView.selectedFiles.get(position).getName()), fileList, fileController, this, true, false);
        }

    }

    //Listener to hide the file list when the map is clicked
    OnMapClickListener mapClickListener = new OnMapClickListener() {
        @Override
        public boolean onMapClick(double latitude, double longitude) {
            // Hides the row list on any map tap and always returns false.
            if (mapView.listContainer.getVisibility() == View.VISIBLE)
                mapView.listContainer.setVisibility(View.GONE);
            return false;
        }
    };

    //Listener for handle the selection of several markers
    OnDataSelectListener<FileInfo> markerClickListener = new OnDataSelectListener<FileInfo>() {

        @Override
        public boolean onSelect(ArrayList<FileInfo> datas) {
            // The file map and the VideoFile rows are rebuilt only when the widget has a popup
            // listener; otherwise the previous selection is kept, but the adapter is still reset
            // and the list shown. Each row's index is its position in datas. A repeated name keeps
            // only the last file in filesByName but still adds a row for each entry.
            if (mapView.popupListener != null) {
                ArrayList<VideoFile> videoFiles = new ArrayList<>();
                int index =0;
                if(filesByName!=null)filesByName.clear();
                filesByName = new HashMap<>();
                for(FileInfo file: datas){
                    filesByName.put(file.name,file);
                    videoFiles.add(new VideoFile(index,file.name, file.type.ordinal(),file.timestamp, file.gpsPoints.get(0),file.duration, file.getThumbDir().getAbsolutePath()));
                    index++;
                }
                mapView.setSelectedFileData(videoFiles);
            }

            mapView.videoList.setAdapter(adapter);
            mapView.listContainer.setVisibility(VISIBLE);

            return true;
        }

    };

    //Add markers to the map
    final void setupMapMarkers(List<FileInfo> files) {
        // Clears both the local list and the widget's markers first, so calling this again
        // replaces the previous set rather than adding to it. Files without GPS points get no
        // marker and are left out of mapFiles.
        mapFiles.clear();
        mapView.clear();
        GpsRecord last = null;
        for (FileInfo file : files) {
            if (file.gpsPoints != null && file.gpsPoints.size() > 0) {
                GpsRecord first = file.gpsPoints.get(0);
                double lat = first.getLatitude();
                double lon = first.getLongitude();
                mapView.selectItem(lat, lon, file);


                mapFiles.add(file);
                // find most recent file with gps datas
                if (last == null || last.getTime() < first.getTime()) {
                    last = first;
                }
            }
        }
        mapView.isTracking();
        // When no file has GPS data, the camera goes to a fixed default position at the same zoom
        // of 15.
        if (last == null) {
            //default location, no gps
            mapView.moveCamera(25.0300, 121.3000, 15f);
        } else {
            mapView.moveCamera(last.getLatitude(), last.getLongitude(), 15f);
        }
    }

    //Show the files located at the selected position
    @Override
    public void onMapClick(double lat, double lng) {
        ArrayList<VideoFile> list = new ArrayList<>();
        int index = 0;
        if(filesByName!=null)filesByName.clear();
        filesByName = new HashMap<>();
        // The widget returns the points for the tap, and each one is mapped back through
        // findFileAt. Keying filesByName by name drops repeated files and unmatched points.
        List<Pair<Double, Double>> points = mapView.stopRecording(lat, lng);
        for(Pair<Double, Double> pair: points){
            FileInfo file = findFileAt(pair.first,pair.second);
            if(file!=null){
                filesByName.put(file.name, file);
            }
        }
        List<FileInfo> files = new ArrayList(filesByName.values());
        // Rows are ordered by file name, and each row's index is its place in that order; files b
        // and a become rows a=0 and b=1.
        Collections.sort(files, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo o1, FileInfo o2) {
                return o1.name.compareTo(o2.name);
            }
        });
        for (FileInfo file : files) {
            if (file != null && (file.type == FileInfo.FileType.TYPE_VIDEO || file.type == FileInfo.FileType.TYPE_PHOTO)) {

                // For videos and photos, a file that needs a thumbnail is queued on fileManager
                // with the current fileController. A file that does not need one and is deletable
                // goes to enqueueDelete instead. Other types skip both steps but still get a row.
                if (file.needsThumb()) {
                    fileManager.addItem(fileController, file, false, 0);
                } else {
                    if (file.isDeletable()) {
                        fileManager.enqueueDelete(file, false);
                    }

                }
            }


            int ordinal = file.type.ordinal();
            list.add(new VideoFile(index,file.name, file.type.ordinal(),file.timestamp, file.gpsPoints.get(0),file.duration, file.getThumbDir().getAbsolutePath()));
            index++;
        }

        // Replaces the widget's selected rows, which FileMapAdapter reads through
        // mapView.selectedFiles.
        mapView.setSelectedFileData(list);
    }


    /**
     * Must be called before camera-source rows are drawn, since their download button uses the
     * stored controller. For map type 1 the popup listener is registered again.
     */
    public void setSourceConfig(CameraDevice fileController, com.zenlavik.fnmulticam.filelist.FolderFragment.SourceType sourceType) {
        this.sourceType = sourceType;
        this.fileController = fileController;
        if (mapType == 1) {
            mapView.setPopwindowDisplayListener(this);
        }
    }


    private void setOnMapClickListener(OnMapClickListener mapClickListener2) {
        MapController<FileInfo> mapController = mapView.presenter;
        if (mapController != null) {
            mapController.setMapClickListener(mapClickListener2);
        }
    }


    private void setOnMarkerClickListener(OnDataSelectListener<FileInfo> markerClickListener2) {
        MapController<FileInfo> mapController = mapView.presenter;
        if (mapController != null) {
            mapController.setDataSelectListener(markerClickListener2);
        }
    }

    /**
     * Holds a row's child views and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    private class ItemViewHolder {
        public ImageView downloadButton;
        public TextView durationText;
        public int position;
        public ProgressBar progressBar;
        public ImageView thumbnail;

        private ItemViewHolder() {
        }
    }

    public void addFileToMap( final FileInfo file){
        // Files are ignored until the map has loaded. Files without GPS points, or already in
        // mapFiles by equals, are ignored as well.
        if (mapReady && file.gpsPoints != null && file.gpsPoints.size() > 0) {
            if (!mapFiles.contains(file)) {
                GpsRecord first = file.gpsPoints.get(0);
                double lat = first.getLatitude();
                double lon = first.getLongitude();
                mapView.selectItem(lat, lon, file);
                mapFiles.add(file);
                // The first file added in a quiet period calls isTracking at once and schedules a
                // check 2000 ms later; files added during that window only add markers. If the
                // count captured here differs at the check, for example 5 captured and 8 present,
                // isTracking runs again. The flag then clears, so the next addition starts a new
                // window.
                if (!markerUpdatePending) {
                    markerUpdatePending = true;
                    final int count = mapFiles.size();
                    mapView.isTracking();
                    AppContext.runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            markerUpdatePending = false;
                            // refresh again if more files were added in the meantime
                            if (mapFiles.size()!=count) {
                                mapView.isTracking();
                            }
                        }
                    }, 2000);
                }
            }

        }
    }




    /**
     * Draws the rows of the current selection straight from mapView.selectedFiles, so its count
     * always follows the widget. No row is a header, so every row is enabled and each row's id is
     * its position.
     */
    public class FileMapAdapter extends BaseListAdapter {
        public FileMapAdapter() {
        }

        public boolean isEnabled(int i) {
            return !isHeader(i);
        }

        @Override
        public boolean isHeader(int i) {
            return false;
        }

        public int getCount() {
            return mapView.selectedFiles.size();
        }
        public Object getItem(int i) {
            return mapView.selectedFiles.get(i);
        }
        public long getItemId(int i) {
            return i;
        }

        public View getView(final int i, View view, ViewGroup viewGroup) {
            View itemView;
            final ItemViewHolder holder;
            // A new row is inflated, scaled and tagged with its holder; a recycled row reuses the
            // holder from its tag.
            if (view == null) {
                holder = new ItemViewHolder();
                itemView = LayoutInflater.from(getContext()).inflate(LayoutRes.mc_adapter_filemapitem, null);
                mapHelper.scaleViewTree(itemView);
                holder.thumbnail = (ImageView) itemView.findViewById(IdRes.item_image);
                holder.downloadButton = (ImageView) itemView.findViewById(IdRes.img_download);
                holder.durationText = (TextView) itemView.findViewById(IdRes.item_duration);
                holder.progressBar = (ProgressBar) itemView.findViewById(IdRes.pb);
                itemView.setTag(holder);
            } else {
                itemView = view;
                holder = (ItemViewHolder) view.getTag();
            }

            //Duration of the video
            if(mapView.selectedFiles.get(i).getType() == VideoFile.FileType.TYPE_VIDEO.ordinal()){
                holder.durationText.setText(mapView.selectedFiles.get(i).getDurationText());
                holder.durationText.setVisibility(VISIBLE);
                holder.thumbnail.setImageResource(DrawableIds.mc_video_file);
            }else{
                holder.durationText.setVisibility(GONE);
                holder.thumbnail.setImageResource(DrawableIds.mc_photo_file);
            }

            //Set the thumb bitmap
            if(mapView.selectedFiles.get(i).getPath() != null){
                Bitmap thumb = BitmapUtil.decodeBitmapFile(mapView.selectedFiles.get(i).getPath());
                if(thumb != null){
                    holder.thumbnail.setImageBitmap(thumb);
                }
            }
            holder.position = i;
            final FileInfo fileInfo = filesByName.get(mapView.selectedFiles.get(i).getName());

            //if the file list is from the camera
            if(sourceType == com.zenlavik.fnmulticam.filelist.FolderFragment.SourceType.TYPE_CAMERA) {
                // A startOffset of -1 marks a file that is not downloading. Otherwise progress is
                // startOffset*100/endOffset, so 250 of 1000 gives 25, and an endOffset of 0 shows
                // 0 instead of dividing by zero.
                boolean isDownLoading = fileInfo.startOffset != -1;
                if (isDownLoading) {
                    holder.progressBar.setProgress(fileInfo.endOffset != 0 ? (int) ((fileInfo.startOffset * 100) / fileInfo.endOffset) : 0);
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                }
                // A file not yet on local storage gets a start/pause toggle; a file that exists
                // gets a share button instead.
                if (!fileInfo.getFile().exists()) {
                    holder.downloadButton.setImageResource(isDownLoading ? DrawableIds.mc_file_download_pause : DrawableIds.mc_file_download_start);
                    final ItemViewHolder buttonHolder = holder;
                    holder.downloadButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View view) {
                            boolean isDownloading = fileInfo.startOffset != -1;
                            // Starting sets startOffset to getFileCacheDir().length() and
                            // endOffset to the full size, calls the controller, then resets the
                            // adapter so all rows redraw. Stopping calls deleteFile and sets both
                            // offsets back to -1 so the row reads as idle.
                            if (!isDownloading) {
                                fileInfo.startOffset = fileInfo.getFileCacheDir().length();
                                fileInfo.endOffset = fileInfo.size;
                                buttonHolder.downloadButton.setImageResource(DrawableIds.mc_file_download_pause);
                                buttonHolder.progressBar.setMax(100);
                                buttonHolder.progressBar.setProgress(fileInfo.endOffset != 0 ? (int) ((fileInfo.startOffset * 100) / fileInfo.endOffset) : 0);
                                buttonHolder.progressBar.setVisibility(View.VISIBLE);
                                fileController.deleteFileWithOptions(fileInfo, false, 1, true);
                                mapView.videoList.setAdapter(adapter);
                            } else {
                                fileController.deleteFile(fileInfo, false);
                                fileInfo.startOffset = -1;
                                fileInfo.endOffset = -1;
                                buttonHolder.downloadButton.setImageResource(DrawableIds.mc_file_download_start);
                                buttonHolder.progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    holder.downloadButton.setImageResource(DrawableIds.mc_folder_btn_share);
                    holder.downloadButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View view) {
                            fileManager.shareFiles(activity, new FileInfo[]{fileInfo});
                        }
                    });
                    holder.downloadButton.setVisibility(VISIBLE);
                }
            // if the file list is from local
            }else{
                // Local files never show progress, and the button always shares just this one
                // file.
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadButton.setImageResource(DrawableIds.mc_folder_btn_share);
                holder.downloadButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        fileManager.shareFiles(activity, new FileInfo[]{fileInfo});
                    }
                });
                holder.downloadButton.setVisibility(VISIBLE);
            }

            // Captures the position i, so a click opens whichever row sits at that index in the
            // current selection.
            itemView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    setItemClick(i);
                }

            });

            return itemView;
        }

    }

    public void onDownloadProgress(FileInfo fileInfo, long current, long total, TransferStatus transferStatus) {
        // Only a status other than DOWNLOADING redraws the rows, by resetting the adapter.
        // Progress reported while downloading does not update the rows here.
        if (transferStatus != TransferStatus.DOWNLOADING) {
            //refresh the list once the transfer is no longer running
            mapView.videoList.setAdapter(adapter);
        }
    }

    @Override
    public void onDelete(FileInfo... fileInfoArr) {

    }

    @Override
    public void onPopupClick(MapPopupWindow mapPopupWindow, double lat, double lng) {
        // Works like onMapClick, except that rows are split into separate photo and video lists
        // and no thumbnail or delete work is queued. Indices count every sorted file: with a
        // photo, a video and a photo in name order, the photos get 0 and 2 and the video gets 1.
        // Files of other types use up an index but join neither list.
        ArrayList<VideoFile> videos = new ArrayList<>();
        ArrayList<VideoFile> photos = new ArrayList<>();
        int index = 0;
        if(filesByName!=null)filesByName.clear();
        filesByName = new HashMap<>();
        List<Pair<Double, Double>> points = mapView.stopRecording(lat, lng);
        for(Pair<Double, Double> pair: points){
            FileInfo file = findFileAt(pair.first,pair.second);
            if(file!=null){
                filesByName.put(file.name, file);
            }
        }
        List<FileInfo> files = new ArrayList(filesByName.values());
        Collections.sort(files, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo o1, FileInfo o2) {
                return o1.name.compareTo(o2.name);
            }
        });
        for (FileInfo file : files) {

            int ordinal = file.type.ordinal();
            int nextIndex = index + 1;

            VideoFile videoFile = new VideoFile(index,file.name, file.type.ordinal(),file.timestamp, file.gpsPoints.get(0),file.duration, file.getThumbDir().getAbsolutePath());

            if (ordinal == FileInfo.FileType.TYPE_PHOTO.ordinal()) {
                photos.add(videoFile);
            }
            if (ordinal == FileInfo.FileType.TYPE_VIDEO.ordinal()){
                videos.add(videoFile);
            }

            index = nextIndex;
        }
        this.mapView.setSelectedPhotoData(photos);
        this.mapView.setSelectedVideoData(videos);
    }

    //////////////////////////////////////loadFiles/////////////////////////////////////////////////
    public void setTrackPoints(ArrayList<Location> track){
        // Draws the track line, and does nothing if the widget is missing.
        if (mapView != null) {
            mapView.drawPath(track);
        }
    }

    public void loadFiles(final ArrayList<FileInfo> files, final ArrayList<Location> track) {
        // The full list is kept for previews opened from a row. Filtering runs on a new thread,
        // and its result is posted back through a main-looper handler so that setupMapMarkers runs
        // on the main thread. A null list leaves the markers unchanged.
        this.fileList = files;

        mapView.setVisibility(VISIBLE);

        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new MarkerFilterTask(this, files, handler, track)).start();

    }

    public boolean isMapReady() {
        return mapReady;
    }

    public void refreshAdapter() {
        // Notifies the adapter in place, unlike the other refreshes here, which reset the adapter
        // on the list.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }

    }

    public void showFiles(ArrayList<FileInfo> fileInfoArrayList) {
        // Same as loadFiles, but with no track.
        loadFiles(fileInfoArrayList, null);
    }

    public void setOnMapReadyListener(OnMapReadyListener readyListener2) {
        readyListener = readyListener2;
    }

    public interface OnMapReadyListener {
        void onMapReady(FileMapView fileMapView);
    }

}
