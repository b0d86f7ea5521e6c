/*
 * Builds the pages of a ViewPager from a list of group items, one page per item, choosing the
 * layout by the item's file type. A picture page shows a thumbnail first, then loads the full
 * image into a zoomable view with a percentage readout. A 2:1 image gets a VR button, and a
 * location line is filled in by geocoding on a background thread. A video page shows a thumbnail
 * and a play button; pressing it creates a VrVideoView on demand, driven by a play/pause button
 * and a seek bar. Each page's holder is stored as the view's tag and in one of two lists;
 * destroyItem takes it out of the list and calls recycleView, and releaseAll cancels loads for all
 * pages still in the lists.
 */
package com.alrivel.doweing.preview2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.VrImageFragment;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.VideoItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;
import vr.view.PlayerEventListener;
import vr.view.VrVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PreviewPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
    /**
     * Used only as the label when the geocoding event is recorded in showAddress.
     */
    private static final String TAG= "a";

    /**
     * Views of one picture page; the holder is the page view's tag, so recycleView and releaseAll
     * can reach the views without searching the tree.
     */
    private class ImageHolder {
        FNImageView         image;
        ImageView           vrIndicator, thumbnail, errorIcon, endButton;
        TextView            progressText, descriptionText;
        RelativeLayout      bottomControls;
        LinearLayout        locationLayout;
        TextView            locationText;
    }

    /**
     * Views of one video page; player stays null until the play button is first pressed.
     */
    private class VideoHolder {
        ImageView       thumbnail, playButton, errorIcon, playerPlayButton;
        RelativeLayout  playerControls, bottomControls;
        TextView        descriptionText;
        TextView        durationText, timeText;
        FrameLayout     container;
        VrVideoView player;
        SeekBar         seekBar;
        /**
         * True while no playback is running: before play is pressed and after stop, error or
         * completion. recycleView only calls player.stop() when this is false, which is also the
         * only time player is sure to be non-null.
         */
        boolean         finished = true;
    }

    private Activity                    activity;
    /**
     * Held by reference, so getCount and getItem always read the list's current contents.
     */
    private ArrayList<GroupListItem>    items;
    private ResponsiveScaler            scaler;
    /**
     * Set true in the constructor; read when pages are built and passed to the listener on each
     * touch.
     */
    private boolean                     controlsVisible;

    private ImageLoaderManager          imageLoader = ImageLoaderManager.getInstance();

    /**
     * Null until setListener is called; every use checks for null first, so pages work without a
     * listener.
     */
    private OnPreviewListener           listener;

    /**
     * Pages currently instantiated and not yet destroyed: added in instantiateItem, removed in
     * destroyItem, walked by releaseAll.
     */
    private ArrayList<ImageHolder>      imageHolders = new ArrayList<>();
    private ArrayList<VideoHolder>      videoHolders = new ArrayList<>();

    public interface OnPreviewListener {
        void onPreviewClick(CachedFile file);
        void onTouchToggle(boolean isCtrlActive);
    }

    public PreviewPagerAdapter(Activity activity, ArrayList<GroupListItem> items, ResponsiveScaler scaler) {
        this.activity           = activity;
        this.items              = items;
        this.scaler    = scaler;
        this.controlsVisible    = true;
        this.listener           = null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The object returned by instantiateItem is the page view itself, so identity is enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        Object holder;

        final GroupListItem item            = getItem(position);
        CachedFile          cachedFile      = item.file;

        if(cachedFile instanceof Picture) {
            final Picture picture = (Picture) cachedFile;

            ImageHolder imageHolder = new ImageHolder();
            holder = imageHolder;
            imageHolders.add(imageHolder);

            view    = LayoutInflater.from(activity).inflate(R.layout.adapter_preview_vrimage,container,false);
            // Scaling is applied to the whole inflated tree before any view is looked up or
            // changed.
            scaler.scaleTree(view);

            imageHolder.image = (FNImageView) view.findViewById(R.id.img_preview);
            imageHolder.bottomControls = (RelativeLayout) view.findViewById(R.id.rl_bot_ctrl);

            imageHolder.errorIcon = (ImageView) view.findViewById(R.id.img_error);
            imageHolder.thumbnail = (ImageView) view.findViewById(R.id.img_thumbnail);

            imageHolder.descriptionText = (TextView) view.findViewById(R.id.txt_description);
            imageHolder.endButton = (ImageView) view.findViewById(R.id.img_ctrl_end);

            imageHolder.vrIndicator = (ImageView) view.findViewById(R.id.img_vr_indicator);
            imageHolder.progressText = (TextView) view.findViewById(R.id.txt_progress);

            ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_preview);

            imageHolder.locationLayout = (LinearLayout) view.findViewById(R.id.ll_location);
            imageHolder.locationText = (TextView) view.findViewById(R.id.txt_location);

            imageHolder.errorIcon.setVisibility(View.GONE);
            imageHolder.progressText.setVisibility(View.GONE);
            imageHolder.errorIcon.setVisibility(View.GONE);

            // When this call returns false the thumbnail is set to no bitmap.
            if (!imageLoader.displayImage(picture, imageHolder.thumbnail)) {
                imageHolder.thumbnail.setImageBitmap(null);
            }

            String description = item.description;
            if (description != null) {
                imageHolder.descriptionText.setText(description);
            }

            // Visible controls are shown at half opacity.
            if (controlsVisible) {
                imageHolder.bottomControls.setAlpha(0.5f);
                imageHolder.bottomControls.setVisibility(View.VISIBLE);
                imageHolder.descriptionText.setVisibility(View.VISIBLE);
            } else {
                imageHolder.bottomControls.setVisibility(View.INVISIBLE);
                imageHolder.descriptionText.setVisibility(View.INVISIBLE);
            }

            // This overrides the description visibility set just above. With controlsVisible false
            // and a description of "x", the text still ends up VISIBLE. Without a description it
            // is INVISIBLE even when controls are shown.
            imageHolder.descriptionText.setVisibility(item.description != null ? View.VISIBLE : View.INVISIBLE);

            // INVISIBLE rather than GONE keeps the location row's space in the layout.
            if (item.location == null) {
                imageHolder.locationLayout.setVisibility(View.INVISIBLE);
            } else {
                imageHolder.locationLayout.setVisibility(View.VISIBLE);
                showAddress(imageHolder.locationText, item.location);
            }

            imageHolder.endButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPreviewClick(picture);
                    }
                }
            });

            // Returning false lets the image view still get every event for its own handling. Only
            // the final finger lift counts, because ACTION_MASK strips the pointer index and
            // lifting a non-last finger gives ACTION_POINTER_UP. The adapter only reports
            // controlsVisible and does not change it here.
            imageHolder.image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    final int actionCode = action & MotionEvent.ACTION_MASK;

                    if (actionCode == MotionEvent.ACTION_UP) {
                        if (listener != null) {
                            listener.onTouchToggle(controlsVisible);
                        }
                    }

                    return false;
                }
            });

            // Second load for the same picture, into the full view, with callbacks that drive the
            // progress text, the thumbnail and the VR button.
            imageLoader.displayImage(
                    picture,
                    imageHolder.image,
                    new ImageLoaderManager.LoadingListener<Picture, FNImageView>() {
                        @Override
                        public void onStarted(Picture picture, FNImageView image, boolean fromCache) {
                            // Cleared first so the previous page's text is not shown before the
                            // first onProgress.
                            imageHolder.progressText.setText("");
                            imageHolder.progressText.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoaded(final Picture picture, FNImageView image, Bitmap bitmap, boolean fromCache) {
                            // The thumbnail is hidden and zooming is enabled only once a real
                            // bitmap is present.
                            imageHolder.thumbnail.setVisibility(View.GONE);
                            imageHolder.progressText.setVisibility(View.GONE);

                            imageHolder.image.setImageBitmap(bitmap);
                            imageHolder.image.setScalable(true);

                            imageHolder.vrIndicator.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String path = null;

                                    if (picture != null) {
                                        if (picture.getLocalFile().exists()) {
                                            path = "file://" + picture.getLocalFile().getAbsolutePath();
                                        } else if (picture.getRemoteUrl() != null) {
                                            path = picture.getRemoteUrl();
                                        }
                                    }

                                    VrImageFragment.open(false, path);
                                }
                            });

                            // A 4096x2048 bitmap passes the check below (2048*2 == 4096) and shows
                            // the VR button; 4000x2048 does not, and the button stays GONE.
                            int w = bitmap.getWidth();
                            int h = bitmap.getHeight();

                            // A 2:1 image is treated as a 360 panorama
                            imageHolder.vrIndicator.setVisibility(w == h * 2 ? View.VISIBLE : View.GONE);
                        }

                        @Override
                        public void onFailed(Picture picture, FNImageView image, boolean fromCache) {
                            // On failure only the percentage is hidden; the thumbnail stays and
                            // the error icon remains GONE.
                            imageHolder.progressText.setVisibility(View.GONE);
                        }

                        @Override
                        public void onCancelled(Picture picture, FNImageView image, boolean fromCache) {
                        }
                    },

                    new ImageLoaderManager.ProgressListener<Picture, FNImageView>() {
                        @Override
                        public void onProgress(Picture picture, FNImageView image, int current, int total, boolean fromCache) {
                            // Integer division gives a whole percentage, and "%%" prints a literal
                            // percent sign. current 3 of total 8 gives 300/8 = 37, shown as "37
                            // %".
                            imageHolder.progressText.setText(String.format(Locale.getDefault(), "%d %%", (100 * current) / total));
                        }
                    }
            );
        }
        else if(cachedFile instanceof VideoItem){
            final VideoItem video   = (VideoItem) cachedFile;

            VideoHolder videoHolder = new VideoHolder();
            holder = videoHolder;
            videoHolders.add(videoHolder);

            view = LayoutInflater.from(activity).inflate(R.layout.adapter_preview_vrvideo,container,false);
            scaler.scaleTree(view);

            videoHolder.container = (FrameLayout) view.findViewById(R.id.fl_preview);
            videoHolder.playerControls = (RelativeLayout) view.findViewById(R.id.rl_player_ctrl);
            videoHolder.bottomControls = (RelativeLayout) view.findViewById(R.id.rl_bot_ctrl);

            videoHolder.errorIcon = (ImageView) view.findViewById(R.id.img_error);
            videoHolder.thumbnail = (ImageView) view.findViewById(R.id.img_thumbnail);
            videoHolder.playButton = (ImageView) view.findViewById(R.id.img_play);
            videoHolder.playerPlayButton = (ImageView)view.findViewById(R.id.img_player_play);
            final ImageView endButton = (ImageView) view.findViewById(R.id.img_ctrl_end);
            videoHolder.durationText = (TextView)view.findViewById(R.id.txt_player_duration);
            videoHolder.descriptionText = (TextView) view.findViewById(R.id.txt_description);
            videoHolder.timeText = (TextView)view.findViewById(R.id.txt_player_time);
            videoHolder.seekBar = (SeekBar)view.findViewById(R.id.sp_player_time);

            // Video pages hide the bottom controls whatever controlsVisible is.
            videoHolder.bottomControls.setVisibility(View.GONE);

            videoHolder.errorIcon.setVisibility(View.GONE);
            videoHolder.playButton.setVisibility(View.VISIBLE);
            videoHolder.playerControls.setVisibility(View.GONE);
            videoHolder.errorIcon.setVisibility(View.GONE);

            if(!imageLoader.displayImage(video,videoHolder.thumbnail)){
                videoHolder.thumbnail.setImageBitmap(null);
            }

            String description = item.description;
            // The text is only set when controls are visible; the description's visibility is not
            // changed here.
            if(description != null && controlsVisible){
                videoHolder.descriptionText.setText(description);
            }

            String path = null;
            if (video.isLocalOnly()) {
                path = "file://" + video.getLocalFile().getAbsolutePath();
            } else if (video.getRemoteUrl() != null) {
                path = video.getRemoteUrl();
            }
            final String playPath = path;

            // Each press builds a new VrVideoView, adds it to the container, registers the event
            // listener and only then starts loading. This ensures every callback finds the player
            // already attached.
            videoHolder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();

                    videoHolder.thumbnail.setVisibility(View.GONE);
                    videoHolder.playButton.setVisibility(View.GONE);
                    // Set before loading so recycleView stops this player if the page is destroyed
                    // mid-playback.
                    videoHolder.finished = false;

                    videoHolder.player = new VrVideoView(activity);

                    videoHolder.player.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

                    videoHolder.container.addView(videoHolder.player);
                    videoHolder.player.getVRLibrary().init(activity,207);
                    videoHolder.player.setOnFN360PlayerListener(new PlayerEventListener() {
                        @Override
                        public void onStop() {
                            // Stop, error and completion all undo the play press the same way.
                            // They remove the player view, bring back the thumbnail and play
                            // button, hide the controls and mark the holder finished. The player
                            // reference itself stays in the holder.
                            Tracker.start();
                            videoHolder.finished = true;

                            videoHolder.container.removeAllViews();

                            videoHolder.thumbnail.setVisibility(View.VISIBLE);
                            videoHolder.playButton.setVisibility(View.VISIBLE);
                            videoHolder.playerControls.setVisibility(View.GONE);
                        }

                        @Override
                        public void onProgress(long currentTime, long totalTime) {
                            Tracker.start();
                            // durationText shows the current position and timeText the total.
                            videoHolder.durationText.setText(TimeFormatter.formatDuration(currentTime));
                            videoHolder.timeText.setText(TimeFormatter.formatDuration(totalTime));
                            // The cast applies to currentTime before dividing, so the bar counts
                            // whole seconds: 65400 gives 65. seekTo multiplies by 1000, which
                            // matches this scale.
                            videoHolder.seekBar.setProgress((int) currentTime / 1000);
                            videoHolder.seekBar.setMax((int) totalTime / 1000);
                        }


                        @Override
                        public void onError() {
                            Tracker.start();

                            videoHolder.finished = true;

                            videoHolder.container.removeAllViews();

                            videoHolder.thumbnail.setVisibility(View.VISIBLE);
                            videoHolder.playButton.setVisibility(View.VISIBLE);
                            videoHolder.playerControls.setVisibility(View.GONE);

                            ToastHelper.showToast(activity, "p2p player onError", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPause() {
                            Tracker.start();

                            // Shows the play icon whenever the player reports a pause.
                            videoHolder.playerPlayButton.setImageResource(R.drawable.btn_com_play_voice_white);
                        }

                        @Override
                        public void onRenderingStart() {
                            Tracker.start();

                            // onRenderingStart marks the start of playback: the button shows pause, the
                            // counters go back to zero, and the player controls are revealed.
                            videoHolder.playerPlayButton.setImageResource(R.drawable.btn_com_paulse_white);
                            videoHolder.durationText.setText("0:00");
                            videoHolder.timeText.setText("-0:00");
                            videoHolder.seekBar.setProgress(0);
                            videoHolder.seekBar.setMax(0);
                            videoHolder.playerControls.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFpsChanged(boolean fov, float duration) {
                        }

                        @Override
                        public void onCompletion() {
                            Tracker.start();
                            videoHolder.finished = true;

                            videoHolder.container.removeAllViews();

                            videoHolder.thumbnail.setVisibility(View.VISIBLE);
                            videoHolder.playButton.setVisibility(View.VISIBLE);
                            videoHolder.playerControls.setVisibility(View.GONE);

                            ToastHelper.showToast(activity, "p2p player onCompletion", Toast.LENGTH_SHORT).show();
                        }
                    });

                    videoHolder.player.loadVideo(Uri.parse(playPath));
                }
            });

            // This button sits inside playerControls, which is only made visible by
            // onRenderingStart, so a player exists when it is tapped. The icon is switched before
            // the player is paused or resumed.
            videoHolder.playerPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();

                    if(videoHolder.player.isPlaying()){
                        videoHolder.playerPlayButton.setImageResource(R.drawable.btn_com_play_voice_white);
                        videoHolder.player.pause();
                    }
                    else{
                        videoHolder.playerPlayButton.setImageResource(R.drawable.btn_com_paulse_white);
                        videoHolder.player.resume();
                    }
                }
            });

            // Only user drags seek. The setProgress calls in onProgress arrive with fromUser
            // false, so they do not loop back into seekTo. Progress 65 seeks to 65000.
            videoHolder.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    Tracker.start();
                    if(fromUser){
                        videoHolder.player.seekTo(seekBar.getProgress()*1000);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    Tracker.start();
                    // Playback is paused for the whole drag and resumed when it ends, even if it
                    // was paused before the drag.
                    videoHolder.playerPlayButton.setImageResource(R.drawable.btn_com_play_voice_white);
                    videoHolder.player.pause();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Tracker.start();
                    videoHolder.playerPlayButton.setImageResource(R.drawable.btn_com_paulse_white);
                    videoHolder.player.resume();
                }
            });
        }
        else{
            // Nothing is added to the container for an unsupported file.
            return null;
        }

        // The holder is kept on the view so destroyItem and recycleView can find it from the page
        // object alone.
        view.setTag(holder);

        // The view is returned as the page key, matching the identity check in isViewFromObject.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // Null is the key returned for an unsupported item, so there is nothing to remove.
        if (view == null) {
            return;
        }
        // The tag is in at most one list; removing it from the other has no effect.
        imageHolders.remove(view.getTag());
        videoHolders.remove(view.getTag());
        // Loads are cancelled and any running player stopped before the view leaves the container.
        recycleView(view);
        container.removeView(view);
    }

    public void setListener(OnPreviewListener listener) {
        this.listener = listener;
    }

    public GroupListItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns true only when a running player was stopped. For a picture page only the thumbnail
     * load is cancelled here. A null or unknown tag does nothing and returns false.
     */
    public boolean recycleView(View view) {
        Object tag = view.getTag();

        if (tag != null && tag instanceof ImageHolder) {
            ImageHolder imageHolder = (ImageHolder) tag;

            imageLoader.cancelDisplay(imageHolder.thumbnail);
        } else if (tag != null && tag instanceof VideoHolder) {
            VideoHolder videoHolder = (VideoHolder) tag;
            imageLoader.cancelDisplay(videoHolder.thumbnail);

            // Not finished means play was pressed with no stop, error or completion since, so
            // player was set by the play handler.
            if (!videoHolder.finished) {
                videoHolder.player.stop();
                return true;
            }
        }

        return false;
    }

    /**
     * Only cancels loads; players are not stopped and the holder lists are not cleared.
     */
    public void releaseAll() {
        // Every page not yet destroyed is in one of the two holder lists; their loads are cancelled.
        for (final ImageHolder holder : imageHolders) {
            imageLoader.cancelDisplay(holder.image);
            imageLoader.cancelDisplay(holder.thumbnail);
        }

        for (VideoHolder holder : videoHolders) {
            imageLoader.cancelDisplay(holder.thumbnail);
        }
    }

    /**
     * The raw coordinates are shown at once, then a background thread asks the Geocoder for one
     * address. The text is replaced only when a result arrives; if there is no result or an
     * IOException occurs, the coordinates stay. The event is recorded after the try block on
     * either path.
     */
    private void showAddress(final TextView view, final LatLng2 latLng) {
        Tracker.start();
        view.setText(String.format("%s, %s", latLng.latitude, latLng.longitude));

        new Thread(new Runnable() {
            @Override
            public void run() {
                Tracker.Event event = Tracker.newEvent();
                Geocoder geocoder = new Geocoder(activity, Locale.getDefault());

                try {
                    List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);

                        String country = address.getCountryName();
                        String state = address.getAdminArea();
                        String city = address.getLocality();
                        String route = address.getThoroughfare();
                        String street = address.getSubThoroughfare();

                        // Missing parts become empty strings. Country "A", state "B", city "C",
                        // route "D" and street "7" give "A-BCD7"; with only a country it is "A-".
                        final String text = String.format("%s-%s%s%s%s",
                                country == null ? "" : country,
                                state == null ? "" : state,
                                city == null ? "" : city,
                                route == null ? "" : route,
                                street == null ? "" : street);

                        // The text change is posted to the view because the lookup runs off the UI
                        // thread.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setText(text);
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                event.record(TAG, "txtConvertToAddress");
            }
        }).start();
    }
}
