/*
 * Shows a full-screen popup for one tracked route, with the author's avatar and name, duration,
 * title, date and a small map that draws the route with its distance and average speed. show
 * inflates a fresh layout on each call and fills the texts through bindInfo. It then draws the
 * route either when a newly created map is ready or at once on the stored map handle. drawRoute
 * splits the route at zero coordinates, sums the distance between points that follow each other,
 * fits the camera and writes distance and speed. Tapping the popup calls dismiss, which destroys
 * the map and clears the handle.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.MapUiSettings;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PolylineOptions2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.adapter.MapObject;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TrackingInfoPopup implements View.OnClickListener {
    private Context context;
    private ResponsiveScaler host;
    private MapObject detail;
    private Bundle arguments;
    private PopupWindow popup;
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    /**
     * Set in onMapReady and cleared by dismiss. show checks it to choose between creating the map
     * and redrawing at once.
     */
    private MapProvider mapHandle;

    private FNMapView map;
    private FNCropImageView avatar;
    private TextView title;
    private TextView location;
    private TextView timeText;
    private TextView distanceText;
    private TextView speedText;
    private TextView speedTitle;
    private TextView descriptionText;
    private TextView dateText;

    public TrackingInfoPopup(Context context, ResponsiveScaler host, Bundle arguments, MapObject detail) {
        this.context = context;
        this.host = host;
        this.detail = detail;
    }

    /**
     * 計算兩經緯度之間的距離 (單位：公里)
     * @param p1 座標 1
     * @param p2 座標 2
     * @return 兩座標的距離
     */
    private float distanceKm(LatLng2 p1, LatLng2 p2) {
        // Location.distanceBetween writes metres into result[0], so 2500 m is returned as 2.5.
        float[] result = new float[1];
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, result);
        return result[0] / 1000f;
    }

    private void drawRoute(FNMapView map, MapProvider mapHandle, PullRouteModel route) {
        // Polylines added to the map. They are read back afterwards to build the camera bounds.
        ArrayList<LatLng2> coordinates = route.getPolyline();
        ArrayList<MapPolyline> polygons = new ArrayList<>();
        //在地圖上描述路徑
        if (mapHandle != null && coordinates.size() != 0) {
            PolylineOptions2 polyOptions = new PolylineOptions2();
            polyOptions.setWidth(9f);
            // route.getColor() must be a colour string that Color.parseColor accepts, or that call
            // throws IllegalArgumentException.
            polyOptions.setColor(Color.parseColor(route.getColor()));
            polyOptions.setGeodesic(true);

            LatLng2 lastGeo = null;
            float totalDistance = 0;
            for (LatLng2 geo : coordinates) {
                // a point with a zero coordinate splits the route into a new line
                if (geo.latitude == 0 || geo.longitude == 0) {
                    // The line built so far is added even when it has no points, for example after
                    // two zero points in a row. Resetting lastGeo keeps the gap out of the
                    // distance: for A, B, a zero point, C, D the total is AB plus CD.
                    polygons.add(mapHandle.addPolyline(polyOptions));
                    polyOptions = new PolylineOptions2();
                    polyOptions.setWidth(9f);
                    polyOptions.setColor(Color.parseColor(route.getColor()));
                    polyOptions.setGeodesic(true);

                    lastGeo = null;
                    continue;
                }
                polyOptions.addPoint(geo);
                if (lastGeo != null) {
                    totalDistance += distanceKm(geo, lastGeo);
                }
                lastGeo = geo;
            }
            // The points after the last split are added here as the final polyline.
            polygons.add(mapHandle.addPolyline(polyOptions));

            LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
            boolean singlePoint = true;
            for (MapPolyline polygon : polygons) {
                if (polygon.getPoints().size() > 0) {
                    for (LatLng2 point : polygon.getPoints()) {
                        builder.include(point);
                        singlePoint = false;
                    }
                }
            }

            // The camera moves only when at least one polyline has a point. A route with a single
            // point still moves it.
            if (!singlePoint) {
                LatLngBounds2 bounds = builder.build();
                //調整攝影機，使照到我們要呈現的區域
                int width = map.getWidth();
                int height = map.getHeight();
                // The padding is a fifth of the smaller side. For a 1080 by 720 map it is 720 / 5
                // = 144.
                int size = width > height ? height : width;
                mapHandle.updateCamera(CameraUpdateFactory2.latLngBounds(bounds, size / 5));
            }

            //設定文字
            if (route.getTrackingDuration() != null && totalDistance > 0) {
                DecimalFormat df = new DecimalFormat("##0.00");
                // Distance in km times 3,600,000 divided by getTrackingDuration(), read as milliseconds,
                // gives km/h. For example, 5 km over 1,800,000 gives 10.00. The texts keep their
                // layout defaults when sortOrder is null or the distance is 0, which also rules
                // out a division by a missing value.
                float speed = totalDistance * 1000f * 3600f / (float) route.getTrackingDuration().intValue();
                speedText.setText(String.valueOf(df.format(speed)));
                distanceText.setText(String.valueOf(df.format(totalDistance)));
            }
        }
    }

    private void bindInfo() {
        boolean isAvatarSet = false;
        // The guest icon is shown when there is no author, when there is no picture, or when
        // displayFile returns false.
        if (detail.author != null) {
            Picture pic = detail.author.getPicture();
            if (pic != null) {
                isAvatarSet = imageLoader.displayFile(pic, avatar);
            }
            if (!isAvatarSet) {
                //沒cache到，呈現預設icon
                avatar.setImageResource(R.drawable.group_avatar_guest);
            }
            String author = detail.author.getDisplayName();
            title.setText(author);
        } else {
            //沒cache到，呈現預設icon
            avatar.setImageResource(R.drawable.group_avatar_guest);
            title.setText("");
        }

        // Each text keeps its layout default when the route is null or when that value is missing.
        // A created time of 0 or less counts as missing.
        if (detail.route != null) {
            //已知訊息
            if (detail.route.getTrackingDuration() != null) {
                // getTrackingDuration() is divided by 1000 because the formatter takes seconds.
                String time = TimeFormatter.formatUtcTime(detail.route.getTrackingDuration() / 1000);
                timeText.setText(time);
            }
            if (detail.route.getTitle() != null) {
                descriptionText.setText(detail.route.getTitle());
            }
            if (detail.route.getCreatedTime() > 0) {
                String date = TimeFormatter.formatMillis(detail.route.getCreatedTime(), "yyyy-MM-dd");
                dateText.setText(date);
            }

            //未知訊息
            location.setVisibility(View.GONE);
        }
    }

    public void dismiss() {
        Tracker.start();
        if (popup != null) {
            popup.dismiss();
        }
        map.onDestroy();
        // Clearing the handle makes the next show create the map again and wait for onMapReady.
        mapHandle = null;
    }

    /**
     * Inflates and binds a new view on every call. The first call, and any call after dismiss(),
     * creates the map and draws the route once the map is ready. Otherwise the stored map handle
     * is reused and cleared before drawing again.
     */
    public void show(View anchor) {
        Tracker.start();
        // The layout is inflated without a parent, because the PopupWindow below becomes its
        // container.
        View view = LayoutInflater.from(context).inflate(R.layout.view_group_tracking_info, null);
        // The tree is scaled before its views are looked up and filled.
        host.scaleTree(view);

        map = view.findViewById(R.id.map);
        avatar = view.findViewById(R.id.img_avatar);
        title = view.findViewById(R.id.txt_title);
        location = view.findViewById(R.id.txt_location);
        timeText = view.findViewById(R.id.txt_time_value);
        distanceText = view.findViewById(R.id.txt_distance_value);
        speedText = view.findViewById(R.id.txt_speed_value);
        speedTitle = view.findViewById(R.id.txt_speed_title);
        descriptionText = view.findViewById(R.id.txt_description);
        dateText = view.findViewById(R.id.txt_date);

        String speedUnit = context.getString(R.string.unit_speed);
        // The ${NUM} placeholder is removed, so the speed title shows only the unit part of the
        // string.
        speedUnit = speedUnit.replace("${NUM}", "");
        speedTitle.setText(speedUnit);
        avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        // bindInfo writes to the views found just above, so it must run after them.
        bindInfo();

        //設定地圖
        if (mapHandle == null) {
            map.onCreate(arguments);
            map.setOnMapLoadedListener(new MapReadyCallback() {
                @Override
                public void onMapReady(MapProvider map) {
                    // TrackingInfoPopup.this.map is the FNMapView field; the callback parameter of
                    // the same name is the provider.
                    TrackingInfoPopup.this.mapHandle = map;
                    MapUiSettings settings = map.getUiSettings();
                    settings.setZoomControlsEnabled(false);
                    settings.setCompassEnabled(false);
                    settings.setMyLocationButtonEnabled(false);
                    // drawRoute runs here because the map handle exists only once this callback
                    // fires. drawRoute does nothing while the handle is null.
                    drawRoute(TrackingInfoPopup.this.map, TrackingInfoPopup.this.mapHandle, detail.route);
                }
            });
        } else {
            // clear removes the polylines from the earlier show before the route is drawn again.
            mapHandle.clear();
            drawRoute(map, mapHandle, detail.route);
        }

        view.setSoundEffectsEnabled(false);
        // A tap anywhere on the root view closes the popup.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The popup fills the whole window and takes focus.
        popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setAnimationStyle(R.style.popup_animation);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {

    }
}
