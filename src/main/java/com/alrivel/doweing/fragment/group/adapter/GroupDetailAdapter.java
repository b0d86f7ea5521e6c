/*
 * Feeds a RecyclerView that shows the detail of a group post: a host-supplied main view, title and
 * body text, photo clusters, pins, route and drawing map previews, an add-comment row, comments, a
 * more button and error rows. Each DetailItem's type ordinal serves as the view type, which
 * onCreateViewHolder turns back into the enum to pick a layout and holder. onBindViewHolder then
 * branches on the holder's class, using item.type to tell route rows from drawing rows because
 * both share RouteViewHolder. Map rows create their map on first bind with the shared mapState
 * bundle, draw once the map is ready, and are resumed and paused as they attach and detach.
 * Clicks, comment submits and focus changes go out through one GroupDetailListener, which must be
 * set before a main-layout row is created.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.MapUiSettings;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.GroundOverlayConfig;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PolylineOptions2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.PhotoClusterView.PhotoClusterItem;
import com.alrivel.doweing.widget.PhotoClusterView.PhotoClusterView;

import java.util.ArrayList;

public class GroupDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Applied to every inflated row right after inflation in onCreateViewHolder, except the
     * host-supplied main layout.
     */
    private ResponsiveScaler scaler;
    /**
     * The caller's list itself, not a copy; positions index it directly in getItemViewType and
     * onBindViewHolder, so changes to it reach the adapter only through RecyclerView's notify
     * calls.
     */
    private ArrayList<DetailItem> items;
    /**
     * Shared loader used both to fill visible image views and, with throwaway ImageViews, to fetch
     * bitmaps for sizing photo clusters and for drawing overlays.
     */
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    /**
     * Passed to FNMapView.onCreate only the first time each route or drawing holder is bound, so
     * setting it later does not reach maps already created.
     */
    private Bundle mapState;
    /**
     * Every callback checks this for null and drops the action while it is unset; only
     * onCreateViewHolder throws without it, and only for the main-layout row.
     */
    private GroupDetailListener listener;

    public void setMapState(Bundle state) {
        mapState = state;
    }

    public void setListener(GroupDetailListener listener) {
        this.listener = listener;
    }

    /**
     * One instance shared by all photo clusters on photo and pin rows. A null pin sends the click
     * to onPhotoClicked and any other pin to onPinPhotoClicked, both with the clicked item's
     * photo; nothing happens without a listener.
     */
    private PhotoClusterView.OnClusterListener photoClickListener = new PhotoClusterView.OnClusterListener() {
        @Override
        public void onClusterClick(PointModel pin, ArrayList<CachedFile> files, PhotoClusterItem item) {
            if (listener != null) {
                if (pin == null) {
                    listener.onPhotoClicked(files, item.photo);
                } else {
                    listener.onPinPhotoClicked(pin, files, item.photo);
                }
            }
        }
    };

    /**
     * getMainLayout builds the view for the TYPE_MAIN_LAYOUT row and must not return null. The
     * value returned by onCommentSubmit decides whether the comment input is cleared.
     */
    public interface GroupDetailListener {
        View getMainLayout(ViewGroup parent);
        boolean onCommentSubmit(String comment);
        void onCommentFocusChanged(View view, boolean hasFocus);
        void onPhotoClicked(ArrayList<CachedFile> photos, CachedFile photo);
        void onPinPhotoClicked(PointModel pin, ArrayList<CachedFile> photos, CachedFile photo);
        void onPinClicked(PointModel pin);
        void onRouteClicked(PullRouteModel route);
        void onDrawingClicked(DrawingItem drawing);
        void onMoreClicked();
    }

    /**
     * Neither argument is checked; the scaler is used each time a non-main row is created, so a
     * null one fails there.
     */
    public GroupDetailAdapter(ArrayList<DetailItem> items, ResponsiveScaler scaler) {
        this.items = items;
        this.scaler = scaler;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the enum ordinal, which onCreateViewHolder maps back with values()[viewType]; both
     * sides rely on the same ordinal, so they stay in step.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.ordinal();
    }

    /**
     * Wraps the host-built view as is; onBindViewHolder has no branch for it, so the host's view
     * keeps whatever content it was built with.
     */
    private class MainViewHolder extends RecyclerView.ViewHolder {

        MainViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Shared by TYPE_TITLE and TYPE_BODY rows; onBindViewHolder restyles the same TextView on each
     * bind.
     */
    private class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        public TitleViewHolder(View parent) {
            super(parent);
            titleView = (TextView) parent.findViewById(R.id.tv_content);
        }
    }

    /**
     * Holds only the cluster view; its visibility and photos are set again on each bind.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        PhotoClusterView photoCluster;
        PhotoViewHolder(View parent) {
            super(parent);
            photoCluster = parent.findViewById(R.id.rv_album);
        }
    }

    /**
     * A bound pin row shows exactly one of emoji, speedLimit or icon over pinBackground, and
     * pinBackground also takes the pin click.
     */
    private class PinViewHolder extends RecyclerView.ViewHolder {
        FrameLayout pinBackground;
        TextView emoji;
        TextView speedLimit;
        TextView title;
        TextView description;
        ImageView icon;
        PhotoClusterView photoCluster;

        PinViewHolder(View parent) {
            super(parent);
            pinBackground = parent.findViewById(R.id.fl_pin_bg);
            emoji = parent.findViewById(R.id.tv_emoji);
            speedLimit = parent.findViewById(R.id.tv_speed_limit);
            title = parent.findViewById(R.id.tv_title);
            description = parent.findViewById(R.id.tv_description);
            icon = parent.findViewById(R.id.iv_pin_icon);
            photoCluster = parent.findViewById(R.id.rv_album);
        }
    }

    /**
     * Shared by route and drawing rows. mapProvider starts null and is filled by the map-ready
     * callback. While it is null, a bind creates the map; once it is set, a bind clears the map
     * and redraws. mapMask receives touches over the map.
     */
    private class RouteViewHolder extends RecyclerView.ViewHolder {
        FrameLayout iconBackground;
        ImageView icon;
        TextView title;
        FNMapView mapView;
        MapProvider mapProvider;
        View mapMask;

        RouteViewHolder(View parent) {
            super(parent);
            iconBackground = parent.findViewById(R.id.fl_icon_bg);
            icon = parent.findViewById(R.id.iv_icon);
            title = parent.findViewById(R.id.tv_title);
            mapView = parent.findViewById(R.id.map);
            mapMask =  parent.findViewById(R.id.map_mask);
        }
    }

    /**
     * Shows an icon and a label for content that failed, chosen in onBindViewHolder by the error's
     * type.
     */
    private class ErrorViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView message;

        ErrorViewHolder(View parent) {
            super(parent);
            LinearLayout main = parent.findViewById(R.id.main_layout);
            icon = parent.findViewById(R.id.iv_content_icon);
            message = parent.findViewById(R.id.tv_content_type);
        }
    }

    // Comment Section

    public class AddCommentViewHolder extends RecyclerView.ViewHolder {

        FNCropImageView avatar;
        EditText commentInput;
        ImageView sendButton;

        AddCommentViewHolder(View parent) {
            super(parent);

            avatar = parent.findViewById(R.id.img_comment_avatar);
            commentInput = parent.findViewById(R.id.et_comment);
            sendButton = parent.findViewById(R.id.img_send);
            // Lets the input's container itself hold focus in touch mode, so focus has a place to
            // go other than the EditText.
            ViewGroup inputParent = ((ViewGroup) commentInput.getParent());
            inputParent.setFocusableInTouchMode(true);

            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    private class CommentViewHolder extends RecyclerView.ViewHolder {

        FNCropImageView avatar;
        TextView memberName;
        TextView time;
        TextView content;
        ImageView more;

        CommentViewHolder(View parent) {
            super(parent);

            LinearLayout mainLayout = parent.findViewById(R.id.main_layout);
            avatar = parent.findViewById(R.id.img_comment_avatar);
            memberName = parent.findViewById(R.id.txt_member_name);
            time = parent.findViewById(R.id.txt_comment_time);
            content = parent.findViewById(R.id.txt_comment_content);
            more = parent.findViewById(R.id.img_more);

            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    private class MoreViewHolder extends RecyclerView.ViewHolder {

        LinearLayout mainLayout;

        MoreViewHolder(View parent) {
            super(parent);

            mainLayout = parent.findViewById(R.id.main_layout);
        }
    }

    // Angle in degrees (0..360) of the vector given by a longitude and a latitude difference
    private double bearing(double lng, double lat) {
        // Purely horizontal and purely vertical vectors are handled apart, which also keeps
        // atan(lat / lng) from dividing by zero; a zero vector returns 0. East gives 0, west 180,
        // north 270 and south 90, so angles grow clockwise from east.
        if (lat == 0) {
            return lng >= 0 ? 0 : 180;
        } else if (lng == 0) {
            return lat >= 0 ? 270 : 90;
        } else {
            // atan gives the counter-clockwise angle in (-90, 90), and negating it makes it
            // clockwise. Example: lng = 1, lat = 1 gives -45, then +360 and % 360 give 315.
            double bearing = -(Math.atan(lat / lng) / Math.PI * 180);
            // atan cannot tell (1, 1) from (-1, -1), so a westward vector gets a half turn added.
            // Example: lng = -1, lat = 1 gives atan(-1) = -45 degrees, negated to 45, plus 180
            // gives 225.
            if (lng < 0) {
                bearing += 180;
            }
            // Raises negative values (as low as -90) above zero before the modulo, so the result
            // falls in 0 to 360.
            bearing += 360;
            bearing = bearing % 360;
            return bearing;
        }
    }

    // Rotation of the drawing overlay, averaged from both edges that start at p1
    private float averageBearing(LatLng2 p1, LatLng2 p2, LatLng2 p3) {
        // bearing1 is the edge from p1 to p3, and bearing2 is the edge from p1 to p2 turned by 270
        // degrees. Example: p2 due east of p1 gives 0 + 270, and p3 due north gives 270, so both
        // edges agree on 270.
        float bearing1 = (float) bearing(p3.longitude - p1.longitude, p3.latitude - p1.latitude);
        float bearing2 = ((float) bearing(p2.longitude - p1.longitude, p2.latitude - p1.latitude) + 270) % 360;
        // Averages on the circle: when the two angles are 180 or more apart the plain mean points
        // the wrong way, so 360 is added first. Example: 350 and 10 differ by 340, giving (360 +
        // 360) / 2 = 360 rather than 180.
        float diff = Math.abs(bearing1 - bearing2);
        float sum = bearing1 + bearing2;
        return diff < 180 ? sum / 2 : (sum + 360) / 2;
    }

    /**
     * Wraps each Picture in a PhotoClusterItem, keeping the order; an empty list gives an empty
     * list.
     */
    private ArrayList<PhotoClusterItem> toClusterItems(ArrayList<Picture> photos) {
        ArrayList<PhotoClusterItem> items = new ArrayList<>();
        for (Picture photo : photos) {
            items.add(new PhotoClusterItem(photo));
        }
        return items;
    }

    /**
     * Places the drawing's picture as a ground overlay on the parallelogram spanned by its first
     * three points, with p1 as the shared corner, then fits the camera to all four corners once
     * the map has loaded. Returns at once without a map provider.
     */
    private void drawDrawing(Context context, MapProvider mapProvider, DrawingItem drawing) {
        if (mapProvider == null) return;

        LatLng2 p1 = drawing.getFirstPoint();
        LatLng2 p2 = drawing.getSecondPoint();
        LatLng2 p3 = drawing.getThirdPoint();

        float[] width = new float[1];
        // Location.distanceBetween writes the distance in meters into width[0]. The p1 to p2 edge
        // is truncated to whole meters, and the same array is then reused for the p1 to p3 edge.
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, width);
        int finalWidth = (int) width[0];

        Location.distanceBetween(p1.latitude, p1.longitude, p3.latitude, p3.longitude, width);
        int finalHeight = (int) width[0];

        GroundOverlayConfig config = new GroundOverlayConfig();
        config.setAnchor(0.5f, 0.5f);
        // The centre of the box around p2 and p3 is the midpoint of the diagonal opposite p1, i.e.
        // the parallelogram's centre. With the anchor at 0.5, 0.5, the image's centre sits there.
        LatLngBounds2.Builder latLngRectBuilder = new LatLngBounds2.Builder();
        latLngRectBuilder.include(p2);
        latLngRectBuilder.include(p3);
        config.setPosition(latLngRectBuilder.build().getCenter(), finalHeight, finalWidth);

        // Turns the image so its sides follow the two edges leaving p1.
        float rotate = averageBearing(p1, p2, p3);
        config.setBearing(rotate);

        // Same object as config; the final alias lets the anonymous listener reach it.
        final GroundOverlayConfig finalConfig = config;
        // The new ImageView only serves the loader. The bitmap arrives in onLoaded, which sets it
        // as the image and adds the overlay; failure and cancel add nothing.
        boolean loaded = imageLoader.displayImage(drawing.getPicture(), new ImageView(context),
                new ImageLoaderManager.LoadingListener<Picture, ImageView>() {
                    @Override
                    public void onStarted(Picture data, ImageView view, boolean cache) {

                    }

                    @Override
                    public void onLoaded(Picture data, ImageView view, Bitmap bitmap, boolean cache) {
                        finalConfig.setImage(BitmapDescriptorFactory2.fromBitmap(bitmap));
                        mapProvider.addGroundOverlay(finalConfig);
                    }

                    @Override
                    public void onFailed(Picture data, ImageView view, boolean cache) {

                    }

                    @Override
                    public void onCancelled(Picture data, ImageView view, boolean cache) {

                    }
                }, null);
        // When displayImage returns false, the overlay is still added, with a blank 1x1 bitmap in
        // place of the picture.
        if (!loaded) {
            config.setImage(BitmapDescriptorFactory2.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            mapProvider.addGroundOverlay(config);
        }

        // Fourth corner of the parallelogram spanned by p1, p2 and p3
        LatLng2 p4 = new LatLng2(
                p2.latitude + (p3.latitude - p1.latitude),
                p3.longitude - (p1.longitude - p2.longitude)
        );
        // Includes all four corners, because p4 = p2 + p3 - p1 can lie outside the box of the
        // first three. Example: p1 (0, 0), p2 (0, 1), p3 (1, 0) give p4 (1, 1).
        LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
        builder.include(p1);
        builder.include(p3);
        builder.include(p2);
        builder.include(p4);
        final LatLngBounds2 bounds = builder.build();

        // The camera moves only when the map reports it has loaded, and it fits the bounds with
        // zero padding.
        mapProvider.setOnMapLoadedListener(new MapProvider.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                mapProvider.updateCamera(CameraUpdateFactory2.latLngBounds(bounds, 0));
            }
        });
    }

    /**
     * Draws the route as a geodesic polyline of width 9 in the route's colour and, once the map
     * has loaded, fits the camera to its points. Color.parseColor throws IllegalArgumentException
     * for a colour string it cannot parse.
     */
    private void drawRoute(final FNMapView mapView, final MapProvider mapProvider, PullRouteModel route) {
        final ArrayList<LatLng2> latLngs = route.getPolyline();
        // A missing provider or an empty polyline draws nothing and leaves the camera where it
        // was.
        if(mapProvider == null || latLngs.size() == 0){
            return;
        }

        PolylineOptions2 options = new PolylineOptions2();
        options.setWidth(9);
        options.setColor(Color.parseColor(route.getColor()));
        options.setGeodesic(true);
        options.setPoints(latLngs);
        MapPolyline polygon = mapProvider.addPolyline(options);

        // The bounds come from the points held by the polyline the provider returned. Nothing more
        // is done if it returns no polyline or one without points.
        if (polygon == null || polygon.getPoints().size() <= 0){
            return;
        }
        LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
        for (LatLng2 latLng : polygon.getPoints()) {
            builder.include(latLng);
        }
        final LatLngBounds2 bounds = builder.build();

        mapProvider.setOnMapLoadedListener(new MapProvider.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                // Padding is a fifth of the map's shorter side, read after the map has loaded so
                // the view already has a size. Example: a 1000 by 400 view gives 400 / 5 = 80.
                int width = mapView.getWidth();
                int height = mapView.getHeight();
                if(width > height){
                    width = height;
                }
                int padding = width/5;
                mapProvider.updateCamera(CameraUpdateFactory2.latLngBounds(bounds, padding));
            }
        });
    }

    /**
     * Branches on the holder's class, and the route and drawing branches also test item.type. An
     * item whose needed payload (pin, route, drawing or error) is null makes the bind throw
     * IllegalArgumentException.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final DetailItem item = items.get(position);

        if(holder instanceof TitleViewHolder) {
            TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            switch (item.type){
                case TYPE_TITLE:
                    // Title and body share a holder, so colour, typeface and margins are set on
                    // every bind to undo the other type's style on a recycled view. A title gets
                    // bold text with 69 above and 23 below; a body gets normal text with 23 above
                    // and 69 below.
                    titleViewHolder.titleView.setText(item.text);
                    titleViewHolder.titleView.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.dw_gray1));
                    titleViewHolder.titleView.setTypeface(null, Typeface.BOLD);
                    LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) titleViewHolder.titleView.getLayoutParams();
                    layoutParams1.topMargin = 69;
                    layoutParams1.bottomMargin = 23;
                    titleViewHolder.titleView.setLayoutParams(layoutParams1);
                    break;
                case TYPE_BODY:
                    titleViewHolder.titleView.setText(item.text);
                    titleViewHolder.titleView.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.dw_gray3));
                    titleViewHolder.titleView.setTypeface(null, Typeface.NORMAL);
                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) titleViewHolder.titleView.getLayoutParams();
                    layoutParams2.topMargin = 23;
                    layoutParams2.bottomMargin = 69;
                    titleViewHolder.titleView.setLayoutParams(layoutParams2);
                    break;
            }
        } else if (holder instanceof PhotoViewHolder) {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;

            final ArrayList<Picture> photos = item.photos;
            // An empty list hides the cluster and returns from the whole bind, so the click
            // listener is not set on that pass.
            if (photos.size() == 0) {
                photoViewHolder.photoCluster.setVisibility(View.GONE);
                return;
            }
            photoViewHolder.photoCluster.setVisibility(View.VISIBLE);
            Picture pic = photos.get(0);
            // measure(0, 0) passes an unspecified size in both directions, so the cluster reports
            // its natural width. It is taken before loading and captured for the callbacks.
            holder.itemView.measure(0, 0);
            final int clusterWidth = photoViewHolder.photoCluster.getMeasuredWidth();
            photoViewHolder.photoCluster.setPin(item.pin);
            // Only the first photo is loaded, to learn its shape: the cluster is laid out as
            // landscape when width is at least height. For example, 1200 by 800 is landscape and
            // 800 by 1200 is not. A failed load falls back to landscape.
            boolean loaded = imageLoader.displayImage(pic, new ImageView(holder.itemView.getContext()),
                    new ImageLoaderManager.LoadingListener<CachedFile, ImageView>() {
                        @Override
                        public void onStarted(CachedFile data, ImageView view, boolean cache) {

                        }

                        @Override
                        public void onLoaded(CachedFile data, ImageView view, Bitmap bitmap, boolean cache) {
                            PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
                            photoViewHolder.photoCluster.setPhotos(toClusterItems(photos), bitmap.getWidth() >= bitmap.getHeight(), clusterWidth);
                        }

                        @Override
                        public void onFailed(CachedFile data, ImageView view, boolean cache) {
                            PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
                            photoViewHolder.photoCluster.setPhotos(toClusterItems(photos), true, clusterWidth);
                        }

                        @Override
                        public void onCancelled(CachedFile data, ImageView view, boolean cache) {

                        }
                    }, null);
            // A false return from displayImage lays the cluster out as landscape right away.
            if (!loaded) {
                photoViewHolder.photoCluster.setPhotos(toClusterItems(photos), true, clusterWidth);
            }
            photoViewHolder.photoCluster.setListener(photoClickListener);
        } else if(holder instanceof PinViewHolder) {
            PinViewHolder pinViewHolder = (PinViewHolder) holder;
            if(item.pin == null) {
                throw new IllegalArgumentException("pin is null");
            }

            // A pin without an emoji falls back to a fixed default, and a missing title shows as
            // empty text.
            String emojiStr = item.pin.getEmoji() == null ? "\uD83D\uDCCD" : item.pin.getEmoji();
            String titleStr = item.pin.getTitle() == null ? "" : item.pin.getTitle();
            String description = item.pin.getDescription();
            // A copy of the pin's photos, so the callbacks later work on this list rather than the
            // pin's own.
            final ArrayList<Picture> photos = new ArrayList<>(item.pin.getPhotos());

            pinViewHolder.title.setText(titleStr);

            // Every case sets the visibility of all three of emoji, speedLimit and icon, so a
            // recycled holder never keeps another type's view. Any type not listed shows the
            // emoji.
            switch (item.pin.getType()) {
                case CHECK_IN:
                    pinViewHolder.emoji.setVisibility(View.GONE);
                    pinViewHolder.speedLimit.setVisibility(View.GONE);
                    pinViewHolder.icon.setVisibility(View.VISIBLE);
                    pinViewHolder.pinBackground.setBackgroundResource(R.drawable.ic_pin_pin_bg_focus);
                    pinViewHolder.icon.setImageResource(R.drawable.icon_img_auto_checkin_2);
                    break;
                case SPEED_CAM:
                    // A speed-camera pin whose object is not a SpeedCamPoint shows two question
                    // marks instead of a limit.
                    String text = item.pin instanceof SpeedCamPoint ? String.valueOf(((SpeedCamPoint) item.pin).getSpeedLimit()) : "??";
                    pinViewHolder.emoji.setVisibility(View.GONE);
                    pinViewHolder.speedLimit.setVisibility(View.VISIBLE);
                    pinViewHolder.icon.setVisibility(View.GONE);
                    pinViewHolder.pinBackground.setBackgroundResource(R.drawable.icon_speed_limit);
                    pinViewHolder.speedLimit.setText(text);
                    break;
                case AUDIO_GUIDE:
                    pinViewHolder.emoji.setVisibility(View.GONE);
                    pinViewHolder.speedLimit.setVisibility(View.GONE);
                    pinViewHolder.icon.setVisibility(View.VISIBLE);
                    pinViewHolder.pinBackground.setBackgroundResource(R.drawable.ic_pin_pin_bg_focus);
                    pinViewHolder.icon.setImageResource(R.drawable.ic_pin_avg_point_focus);
                    break;
                default:
                    pinViewHolder.emoji.setVisibility(View.VISIBLE);
                    pinViewHolder.speedLimit.setVisibility(View.GONE);
                    pinViewHolder.icon.setVisibility(View.GONE);
                    pinViewHolder.pinBackground.setBackgroundResource(R.drawable.ic_pin_pin_bg_focus);
                    pinViewHolder.emoji.setText(emojiStr);
                    break;
            }

            TextView descriptionTextView = pinViewHolder.description;
            // A null description hides the text view; an empty one keeps it visible with no text.
            if (description != null) {
                descriptionTextView.setVisibility(View.VISIBLE);
                pinViewHolder.description.setText(description);
            } else {
                descriptionTextView.setVisibility(View.GONE);
            }

            // Uses the same first-photo sizing as the photo row, but an empty list only hides the
            // cluster without ending the bind, so the pin click below is still wired.
            if (photos.size() == 0) {
                pinViewHolder.photoCluster.setVisibility(View.GONE);
            } else {
                pinViewHolder.photoCluster.setVisibility(View.VISIBLE);
                Picture pic = photos.get(0);
                holder.itemView.measure(0, 0);
                final int clusterWidth = pinViewHolder.photoCluster.getMeasuredWidth();
                pinViewHolder.photoCluster.setPin(item.pin);
                boolean loaded = imageLoader.displayImage(pic, new ImageView(holder.itemView.getContext()),
                        new ImageLoaderManager.LoadingListener<Picture, ImageView>() {
                            @Override
                            public void onStarted(Picture data, ImageView view, boolean cache) {

                            }

                            @Override
                            public void onLoaded(Picture data, ImageView view, Bitmap bitmap, boolean cache) {
                                PinViewHolder pinViewHolder = (PinViewHolder) holder;
                                pinViewHolder.photoCluster.setPhotos(toClusterItems(photos), bitmap.getWidth() >= bitmap.getHeight(), clusterWidth);
                            }

                            @Override
                            public void onFailed(Picture data, ImageView view, boolean cache) {
                                PinViewHolder pinViewHolder = (PinViewHolder) holder;
                                pinViewHolder.photoCluster.setPhotos(toClusterItems(photos), true, clusterWidth);
                            }

                            @Override
                            public void onCancelled(Picture data, ImageView view, boolean cache) {

                            }
                        }, null);
                if (!loaded) {
                    pinViewHolder.photoCluster.setPhotos(toClusterItems(photos), true, clusterWidth);
                }
                pinViewHolder.photoCluster.setListener(photoClickListener);
            }

            // Reads item.pin when clicked, i.e. the item captured at this bind.
            pinViewHolder.pinBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPinClicked(item.pin);
                    }
                }
            });
        } else if(holder instanceof RouteViewHolder && item.type == DetailItem.DetailItemType.TYPE_ROUTE) {
            final RouteViewHolder routeViewHolder = (RouteViewHolder) holder;
            if(item.route == null) {
                throw new IllegalArgumentException("route is null");
            }
            routeViewHolder.icon.setImageResource(R.drawable.ic_pin_route_dk_normal);

            String titleStr = item.route.getTitle() == null ? "" : item.route.getTitle();
            routeViewHolder.title.setText(titleStr);

            // On a holder's first bind, the map is created from mapState, and the route is drawn
            // only when the ready callback supplies the provider. Later binds reuse the provider
            // and clear the map before drawing the new route.
            if (routeViewHolder.mapProvider == null) {
                routeViewHolder.mapView.onCreate(mapState);
                routeViewHolder.mapView.setOnMapLoadedListener(new MapReadyCallback() {
                    @Override
                    public void onMapReady(MapProvider mapProvider) {
                        // Stored on the holder so later binds skip map creation. Scroll and zoom
                        // gestures are turned off and rotation is left on, so the preview stays
                        // framed on the route.
                        routeViewHolder.mapProvider = mapProvider;
                        MapUiSettings uiSettings = mapProvider.getUiSettings();
                        uiSettings.setScrollGesturesEnabled(false);
                        uiSettings.setZoomGesturesEnabled(false);
                        uiSettings.setRotateGesturesEnabled(true);
                        drawRoute(routeViewHolder.mapView, routeViewHolder.mapProvider, item.route);
                    }
                });
            } else {
                routeViewHolder.mapProvider.clear();
                drawRoute(routeViewHolder.mapView, routeViewHolder.mapProvider, item.route);
            }

            routeViewHolder.iconBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRouteClicked(item.route);
                    }
                }
            });
            // On a press over the map, the row's parent is asked not to intercept the gesture.
            // Returning false leaves the event unconsumed by the mask.
            routeViewHolder.mapMask.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        routeViewHolder.itemView.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return false;
                }
            });
        } else if (holder instanceof AddCommentViewHolder) {
            final AddCommentViewHolder addCommentViewHolder = (AddCommentViewHolder) holder;
            UserItem user = item.author;
            if (user != null) {
                Picture avatar = user.getPicture();
                // A missing picture, or a false return from displayImage, shows the guest avatar;
                // so does a missing author below.
                boolean loaded = avatar != null && imageLoader.displayImage(avatar, addCommentViewHolder.avatar);
                if (!loaded) {
                    addCommentViewHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                }
            } else {
                addCommentViewHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
            }
            // The input is cleared only when a listener exists and its onCommentSubmit returns
            // true, so rejected text stays for editing.
            addCommentViewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean ret = false;
                    if (listener != null) {
                        ret = listener.onCommentSubmit(addCommentViewHolder.commentInput.getText().toString());
                    }
                    if (ret) {
                        addCommentViewHolder.commentInput.setText("");
                    }
                }
            });
            // Forwards every focus change of the input, gained or lost, to the listener.
            addCommentViewHolder.commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (listener != null) {
                        listener.onCommentFocusChanged(v, hasFocus);
                    }
                }
            });
        } else if (holder instanceof CommentViewHolder) {
            CommentViewHolder commentViewHolder = (CommentViewHolder) holder;

            UserItem user = item.author;
            // item.comment must be set: the time and content lines use it without a check, while a
            // missing author only blanks the name and avatar.
            CommentItem comment = item.comment;
            if (user != null) {
                Picture avatar = user.getPicture();
                boolean loaded = avatar != null && imageLoader.displayImage(avatar, commentViewHolder.avatar);
                if (!loaded) {
                    commentViewHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                }
                commentViewHolder.memberName.setText(user.getDisplayName());
            } else {
                commentViewHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                commentViewHolder.memberName.setText("");
            }
            // Shows the comment's updated time relative to now, formatted by TimeFormatter with
            // the row's context.
            commentViewHolder.time.setText(TimeFormatter.formatRelativeTime(holder.itemView.getContext(), comment.getUpdatedTime()));
            commentViewHolder.content.setText(comment.getContent());

            // INVISIBLE rather than GONE, so the button keeps its space in the layout; its click
            // handler does nothing.
            commentViewHolder.more.setVisibility(View.INVISIBLE);
            commentViewHolder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        } else if (holder instanceof MoreViewHolder) {
            MoreViewHolder moreViewHolder = (MoreViewHolder)holder;
            // The whole row is the click target for loading more.
            moreViewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMoreClicked();
                    }
                }
            });
        } else if(holder instanceof ErrorViewHolder){
            final ErrorViewHolder errorViewHolder = (ErrorViewHolder) holder;
            // Only POINT, ROUTE and DRAWING set an icon and label; any other type leaves what the
            // view already showed.
            if(item.error == null) {
                throw new IllegalArgumentException("postContentError is null");
            }
            switch (item.error.getType()) {
                case POINT:
                    errorViewHolder.icon.setImageResource(R.drawable.ic_pin_gen_point_dk_normal);
                    errorViewHolder.message.setText(R.string.title_chat_tool_box_pin);
                    break;
                case ROUTE:
                    errorViewHolder.icon.setImageResource(R.drawable.ic_pin_route_tracking_dk_normal);
                    errorViewHolder.message.setText(R.string.point_route_title);
                    break;
                case DRAWING:
                    errorViewHolder.icon.setImageResource(R.drawable.ic_pin_drawlines_dk_normal);
                    errorViewHolder.message.setText(R.string.group_filter_show_drawing);
                    break;
            }
        } else if (holder instanceof RouteViewHolder && item.type == DetailItem.DetailItemType.TYPE_DRAWING) {
            final RouteViewHolder routeDrawingViewHolder = (RouteViewHolder) holder;
            if (item.drawing == null) {
                throw new IllegalArgumentException("drawing is null");
            }
            routeDrawingViewHolder.icon.setImageResource(R.drawable.ic_pin_drawlines_dk_normal);
            // Drawings have no title field here, so the row shows the drawing label, a space and
            // the drawing id.
            String titleStr = holder.itemView.getContext().getString(R.string.group_filter_show_drawing) +
                    " " + item.drawing.getDrawingId();
            routeDrawingViewHolder.title.setText(titleStr);

            // Same map setup as the route branch, but drawDrawing runs once the map is ready, with
            // the row's context for the image loader.
            if (routeDrawingViewHolder.mapProvider == null) {
                routeDrawingViewHolder.mapView.onCreate(mapState);
                routeDrawingViewHolder.mapView.setOnMapLoadedListener(new MapReadyCallback() {
                    @Override
                    public void onMapReady(MapProvider mapProvider) {
                        routeDrawingViewHolder.mapProvider = mapProvider;
                        MapUiSettings uiSettings = mapProvider.getUiSettings();
                        uiSettings.setScrollGesturesEnabled(false);
                        uiSettings.setZoomGesturesEnabled(false);
                        uiSettings.setRotateGesturesEnabled(true);
                        drawDrawing(routeDrawingViewHolder.itemView.getContext(), routeDrawingViewHolder.mapProvider, item.drawing);
                    }
                });
            } else {
                routeDrawingViewHolder.mapProvider.clear();
                drawDrawing(routeDrawingViewHolder.itemView.getContext(), routeDrawingViewHolder.mapProvider, item.drawing);
            }
            routeDrawingViewHolder.iconBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDrawingClicked(item.drawing);
                    }
                }
            });
            // Same touch handling as the route row: a press over the map stops the parent from
            // intercepting, and the event is left unconsumed.
            routeDrawingViewHolder.mapMask.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        routeDrawingViewHolder.itemView.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Turns the view type back into the enum by ordinal. The main-layout row comes from the
     * listener, which must be set and must return a view. Every other type inflates its layout
     * without attaching it to the parent and passes it through the scaler. Title and body share
     * one layout, as do route and drawing. A type with no case returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DetailItem.DetailItemType type = DetailItem.DetailItemType.values()[viewType];
        RecyclerView.ViewHolder holder = null;
        View view;
        switch (type) {
            case TYPE_MAIN_LAYOUT:
                if (listener == null) {
                    throw new IllegalStateException("you need set listener and implemented getMainLayout().");
                }
                view = listener.getMainLayout(parent);
                if (view == null) {
                    throw new IllegalArgumentException("view == null");
                }
                holder = new MainViewHolder(view);
                break;
            case TYPE_TITLE:
            case TYPE_BODY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_post_sliding_up_item2, parent, false);
                scaler.scaleTree(view);
                holder = new TitleViewHolder(view);
                break;
            case TYPE_PHOTO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_post_sliding_up_item3, parent, false);
                scaler.scaleTree(view);
                holder = new PhotoViewHolder(view);
                break;
            case TYPE_PIN:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_post_sliding_up_item4, parent, false);
                scaler.scaleTree(view);
                holder = new PinViewHolder(view);
                break;
            case TYPE_DRAWING:
            case TYPE_ROUTE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_post_sliding_up_item5, parent, false);
                scaler.scaleTree(view);
                holder = new RouteViewHolder(view);
                break;
            case TYPE_ADD_COMMENT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_pin_sliding_up_item3, parent, false);
                scaler.scaleTree(view);
                holder = new AddCommentViewHolder(view);
                break;
            case TYPE_COMMENT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_pin_sliding_up_item4, parent, false);
                scaler.scaleTree(view);
                holder = new CommentViewHolder(view);
                break;
            case TYPE_MORE_BTN:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_pin_sliding_up_item5, parent, false);
                scaler.scaleTree(view);
                holder = new MoreViewHolder(view);
                break;
            case TYPE_ERROR:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_post_sliding_up_item6, parent, false);
                scaler.scaleTree(view);
                holder = new ErrorViewHolder(view);
                break;
        }
        return holder;
    }

    /**
     * Map views in route and drawing rows are resumed when their row attaches and paused when it
     * detaches, so the map follows the row on and off screen.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof RouteViewHolder) {
            ((RouteViewHolder) holder).mapView.onResume();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof RouteViewHolder) {
            ((RouteViewHolder) holder).mapView.onPause();
        }
    }

    /**
     * Only delegates to the superclass, so each holder keeps its map provider through recycling
     * and later binds clear and redraw that same map.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }
}
