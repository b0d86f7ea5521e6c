/*
 * Feeds a RecyclerView with map pins of four kinds, and each pin is drawn as either a list row or
 * a grid cell. The view type packs the pin kind and the current list/grid flag into one integer.
 * onCreateViewHolder unpacks it to inflate and scale one of eight layouts, and onBindViewHolder
 * fills that holder from the pin. Distances are measured from the last GPS fix, and check-in pins
 * get a time-window caption built from their start and end strings. Row taps, "more" taps and the
 * selection highlight go through an optional PinActionListener. The `items` list and the
 * `listMode` flag are the only state shared by the methods.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.content.Context;
import android.graphics.Path;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.CheckInPoint;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.util.CommonUtils;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import com.alrivel.doweing.enums.PoiType;

/**
 * Adapter over a private snapshot of MapPin objects. Creation and binding both branch on the pin's
 * MapPinType and on `listMode`, so the two switch statements must list the same cases in the same
 * pairing of type to holder class.
 */
public class PinListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Applied to every freshly inflated row tree before its holder is built, so each layout is
     * scaled exactly once per holder rather than on every bind.
     */
    private ResponsiveScaler scaler;

    /**
     * May be null; every click handler and selection check tests it first, so the list still
     * renders without a listener, with no highlight and with inert taps.
     */
    private PinActionListener listener;

    /**
     * Shared loader whose displayFile result (true or false) decides whether a row shows the
     * loaded image or falls back to an emoji or placeholder drawable.
     */
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    /**
     * Replaced as a whole by setItems and only read elsewhere, so positions stay stable between
     * notify calls.
     */
    private ArrayList<MapPin> items = new ArrayList<>();

    /**
     * True selects the list layouts and false the grid layouts; it is also the low bit of every
     * view type.
     */
    private boolean listMode = true;

    /**
     * Returns the straight-line distance in metres from the last known GPS location to the point,
     * or -1 when it cannot be measured. Every bind branch turns the result into a label of the
     * form "850.00 m" or "2.35 km".
     */
    private float distanceTo(PointModel time) {
        Location location = GpsManager.getInstance().getLastLocation();
        // With no GPS fix yet, or no point, the method falls through to the -1 sentinel instead of
        // measuring from a missing origin.
        if (location != null && time != null) {
            LatLng2 latLng = time.getLatLng();
            if (latLng != null) {
                float[] results = new float[1];
                // Location.distanceBetween writes the distance in metres into results[0]. The
                // one-element array is all that is needed because the bearing slots are not
                // requested.
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), latLng.latitude, latLng.longitude, results);

                return results[0];
            }
        }

        // -1 is the "unknown" marker; callers test `distance > -1.f` and keep the "?? km" text in
        // that case.
        return -1.f;
    }

    /**
     * Builds the caption for a check-in point's active period by comparing its start and end
     * strings with the current time. A start in the future gives "not yet" with days or a
     * countdown. An end in the past gives "ended". A start with no end gives "forever". Anything
     * else gives "remaining" with days or a countdown. Non-check-in points get an empty string.
     */
    private String getCheckInText(Context context, PointModel p) {
        // Both the type tag and the runtime class are checked, so the cast below cannot fail even
        // if a point carries the CHECK_IN tag with a different class.
        if (p != null && p.getType() == PoiType.CHECK_IN && p instanceof CheckInPoint) {
            CheckInPoint point = (CheckInPoint) p;
            // The getters must not return null here, since length() is called on them. When both
            // strings are empty the point has no window and the final else returns "forever".
            if (point.getStartTime().length() > 0 || point.getEndTime().length() > 0) {
                Date dateS = null;
                Date dateE = null;

                // Only non-empty strings are parsed. A string that fails to parse leaves its date
                // null, and the branches below then treat it like a missing bound.
                if (point.getStartTime().length() > 0) {
                    dateS = TimeFormatter.parseUtc(point.getStartTime(), "yyyy-MM-dd HH:mm:ss");
                }

                if (point.getEndTime().length() > 0) {
                    dateE = TimeFormatter.parseUtc(point.getEndTime(), "yyyy-MM-dd HH:mm:ss");
                }

                // The future-start test comes first, so a not-yet-open window reports "not yet"
                // even when its end is also set.
                if (dateS != null && dateS.getTime() > System.currentTimeMillis()) {
                    // Milliseconds until the start become whole seconds. The cast to int truncates
                    // toward zero, so 5,999 ms gives 5 seconds.
                    int seconds = (int) ((dateS.getTime() - System.currentTimeMillis()) / 1000);
                    // Integer division gives whole days. For example, 90,000 s gives 1 day ("not
                    // yet" with the day count), while 86,399 s gives 0 days and uses the hh:mm:ss
                    // countdown instead.
                    int days = seconds / (60 * 60 * 24);

                    if (days > 0) {
                        // The day count is substituted for the ${DAY} token in the localized
                        // template.
                        return context.getString(R.string.point_checkin_card_duration_not_yet).replace("${DAY}", String.valueOf(days));
                    } else {
                        return context.getString(R.string.point_checkin_card_duration_not_yet_countdown).replace("${NUM}", formatCountdown(seconds));
                    }

                } else if (dateE != null && dateE.getTime() < System.currentTimeMillis()) {
                    // Reached when the start has passed or is missing and the end lies in the
                    // past.
                    return context.getString(R.string.point_checkin_card_duration_end);
                } else if (dateS != null && dateE == null) {
                    // A parsed start that has already passed, with no parsed end, means the window
                    // stays open.
                    return context.getString(R.string.title_check_in_forever);
                } else {
                    // Counts the seconds left until the end. In this branch the end is not in the
                    // past, so the value is not negative. When neither date parsed, the target is
                    // the current time, so the result is about zero and the countdown form shows
                    // "00:00:00".
                    int seconds = (int) ((((dateE != null) ? dateE : new Date()).getTime() - System.currentTimeMillis()) / 1000);
                    int days = seconds / (60 * 60 * 24);

                    // As in the future-start case, a full day or more shows the day count and
                    // anything shorter shows an hh:mm:ss countdown.
                    if (days > 0) {
                        return context.getString(R.string.point_checkin_card_duration_remaining).replace("${DAY}", String.valueOf(days));
                    } else {
                        return context.getString(R.string.point_checkin_card_duration_remaining_countdown).replace("${NUM}", formatCountdown(seconds));
                    }
                }
            } else {
                // Both time strings are empty, so the point carries no window at all.
                return context.getString(R.string.title_check_in_forever);
            }
        }
        // Non-check-in or null points get an empty caption, which leaves the period text blank.
        return "";
    }

    /**
     * Splits a second count into hours, minutes and seconds. For example, 3,725 s gives h = 1, m =
     * (3725 - 3600) / 60 = 2 and s = 5, shown as "01:02:05". Callers reach it only when the day
     * count is 0, so hours stay below 24 for non-negative input.
     */
    private String formatCountdown(int seconds) {
        int h = seconds / (60 * 60);
        int m = (seconds - (h * 60 * 60)) / 60;
        int s = seconds - (h * 60 * 60) - (m * 60);

        // Each field is zero-padded to two digits with the device locale, so the digits follow
        // that locale's numbering.
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Both collaborators are fixed for the adapter's life. The scaler is used on every holder
     * creation and must not be null; the listener may be null.
     */
    public PinListAdapter(ResponsiveScaler scaler, PinActionListener listener) {
        this.scaler = scaler;
        this.listener = listener;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
     */
    public MapPin getItem(int position) {
        return items.get(position);
    }

    /**
     * Copies the given list, so later changes by the caller do not reach the adapter, and a null
     * argument throws. No notify call is made here, so the RecyclerView shows the new items only
     * once the caller notifies the adapter.
     */
    public void setItems(ArrayList<MapPin> items) {
        this.items = new ArrayList<>(items);
    }

    /**
     * Changes the view type reported for every position, but nothing is redrawn until the adapter
     * is notified. Binding casts holders using this flag, so it should change only together with a
     * notify that rebuilds rows.
     */
    public void setListMode(boolean listMode) {
        this.listMode = listMode;
    }

    /**
     * Returns a copy, so callers cannot change the adapter's list through it.
     */
    public ArrayList<MapPin> getItems() {
        return new ArrayList<>(items);
    }

    public boolean isListMode() {
        return listMode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Encodes the pin kind and the layout mode as ordinal * 2 + mode, with 0 for list and 1
        // for grid. For example, a type with ordinal 1 gives 2 in list mode and 3 in grid mode, so
        // RecyclerView keeps list and grid holders in separate recycle pools.
        return items.get(position).type.ordinal() * 2 + (listMode ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Integer division by 2 drops the mode bit and recovers the enum ordinal. For example,
        // view type 3 maps back to ordinal 1. The list or grid layout is then chosen from the
        // current flag.
        switch (MapPin.MapPinType.values()[viewType / 2]) {
            case TYPE_NORMAL_PIN:
                if (listMode) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_normal_pin_list_item, parent, false);
                    // Scaling the whole inflated tree before the holder is built means each
                    // holder's views are scaled exactly once, at creation.
                    scaler.scaleTree(view);

                    return new NormalListHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_normal_pin_grid_item, parent, false);
                    scaler.scaleTree(view);

                    return new NormalGridHolder(view);
                }
            case TYPE_CHECK_IN_PIN:
                if (listMode) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_check_in_pin_list_item, parent, false);
                    scaler.scaleTree(view);

                    return new CheckInListHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_check_in_pin_grid_item, parent, false);
                    scaler.scaleTree(view);

                    return new CheckInGridHolder(view);
                }
            case TYPE_AUDIO_GUIDE_PIN:
                if (listMode) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_audio_guide_pin_list_item, parent, false);
                    scaler.scaleTree(view);

                    return new AudioGuideListHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_audio_guide_pin_grid_item, parent, false);
                    scaler.scaleTree(view);

                    return new AudioGuideGridHolder(view);
                }
            case TYPE_SPEED_CAM_PIN:
                if (listMode) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_speed_cam_pin_list_item, parent, false);
                    scaler.scaleTree(view);

                    return new SpeedCamListHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_speed_cam_pin_grid_item, parent, false);
                    scaler.scaleTree(view);

                    return new SpeedCamGridHolder(view);
                }
        }

        // Reached only for a MapPinType constant that none of the cases above handles.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled, so every branch sets each visibility, image, text and listener it
        // uses on every bind. Otherwise a row could keep another pin's state. Every branch reads
        // `pin.time` without a null check, so each bound pin must have one.
        final MapPin pin = items.get(position);
        switch (pin.type) {
            case TYPE_NORMAL_PIN:
                if (listMode) {
                    // The cast depends on `listMode` matching the mode the holder was created for.
                    // A list holder in grid mode would throw ClassCastException.
                    final NormalListHolder h = (NormalListHolder) holder;
                    h.mediaImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // When the pin has no media file, or the loader reports it could not show it,
                    // the row shows the point's emoji as text in place of the image. Both
                    // visibilities are always set so a recycled row never shows both.
                    if (pin.location == null || !imageLoader.displayFile(pin.location, h.mediaImage)) {
                        h.mediaText.setVisibility(View.VISIBLE);
                        h.mediaText.setText(pin.time.getEmoji());
                        h.mediaImage.setVisibility(View.GONE);
                    } else {
                        h.mediaText.setVisibility(View.GONE);
                        h.mediaImage.setVisibility(View.VISIBLE);
                    }

                    // Any missing link in the group's picture chain, or a failed load, gives the
                    // guest avatar drawable.
                    if (pin.group == null || pin.group.getPicture() == null || !imageLoader.displayFile(pin.group.getPicture(), h.avatarImage)) {
                        h.avatarImage.setImageResource(R.drawable.group_avatar_guest);
                    }

                    h.titleText.setText(pin.time.getTitle());
                    h.infoText.setVisibility(View.GONE);
                    // For example, 850 m is shown as "850.00 m" and 2,345 m as "2.35 km" (distance
                    // / 1000). The unknown sentinel -1 keeps "?? km".
                    float distance = distanceTo(pin.time);
                    String distanceInfo = "?? km";
                    if (distance > -1.f) {
                        if (distance < 1000.f) {
                            distanceInfo = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceInfo = String.format(Locale.getDefault(), "%.2f km", distance / 1000.f);
                        }
                    }
                    h.distanceText.setText(distanceInfo);
                    // A null or empty description shows the localized default text instead, so the
                    // line is never blank.
                    h.descriptionText.setText(pin.time.getDescription() != null && !pin.time.getDescription().equals("") ? pin.time.getDescription() : h.descriptionText.getContext().getString(R.string.point_description_default_value));
                    h.endIcon1.setImageResource(R.drawable.btn_com_dislike);
                    h.endIcon1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointDislike(pin.time);
                            }
                        }
                    });
                    h.endIcon1.setVisibility(View.GONE);
                    h.endIcon2.setImageResource(R.drawable.btn_com_more_vertical);
                    h.endIcon2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointMore(pin.time);
                            }
                        }
                    });
                    h.endIcon2.setVisibility(View.VISIBLE);
                    // Selection is looked up by point id on each bind. A row is highlighted only
                    // when a listener exists and reports the id as selected; otherwise the
                    // background is reset to transparent.
                    h.selectFrame.setBackgroundResource(((listener != null) && listener.isSelected(pin.time.getId())) ? R.drawable.shape_boder_press : R.color.transparent);
                    // The anonymous listener captures this bind's final `pin`. Rebinding replaces
                    // it, so a recycled row never reports its previous pin.
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointClick(pin.time);
                            }
                        }
                    });
                } else {
                    // The grid cell has no avatar, description or dislike icon. It shows the pin's
                    // own title as the address line and a single "more" button.
                    final NormalGridHolder h = (NormalGridHolder) holder;
                    h.mediaImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (pin.location == null || !imageLoader.displayFile(pin.location, h.mediaImage)) {
                        h.mediaText.setVisibility(View.VISIBLE);
                        h.mediaText.setText(pin.time.getEmoji());
                        h.mediaImage.setVisibility(View.GONE);
                    } else {
                        h.mediaText.setVisibility(View.GONE);
                        h.mediaImage.setVisibility(View.VISIBLE);
                    }

                    h.titleText.setText(pin.time.getTitle());
                    float distance = distanceTo(pin.time);
                    String distanceInfo = "?? km";
                    if (distance > -1.f) {
                        if (distance < 1000.f) {
                            distanceInfo = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceInfo = String.format(Locale.getDefault(), "%.2f km", distance / 1000.f);
                        }
                    }
                    h.distanceText.setText(distanceInfo);
                    // Filled from MapPin.title rather than from the point model, unlike the title
                    // line above it.
                    h.addressText.setText(pin.title);
                    h.moreButton.setImageResource(R.drawable.btn_com_more_vertical);
                    h.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointMore(pin.time);
                            }
                        }
                    });
                    h.moreButton.setVisibility(View.VISIBLE);
                    h.selectFrame.setBackgroundResource(((listener != null) && listener.isSelected(pin.time.getId())) ? R.drawable.shape_boder_press : R.color.transparent);
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointClick(pin.time);
                            }
                        }
                    });
                }
                break;
            case TYPE_CHECK_IN_PIN:
                if (listMode) {
                    final CheckInListHolder h = (CheckInListHolder) holder;
                    h.mediaImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Check-in rows fall back to a placeholder if location is null or the load
                    // fails, so a recycled holder does not keep another pin's image.
                    if (pin.location == null || !imageLoader.displayFile(pin.location, h.mediaImage)) {
                        h.mediaImage.setImageResource(R.drawable.place_holder_pic2);
                    }

                    if (pin.group == null || pin.group.getPicture() == null || !imageLoader.displayFile(pin.group.getPicture(), h.avatarImage)) {
                        h.avatarImage.setImageResource(R.drawable.group_avatar_guest);
                    }

                    // Both counters use the ${NUM} token. The second label is prefixed with the
                    // separator character that also joins the speed-cam info parts.
                    String p1Text = h.infoText.getContext().getString(R.string.title_checked_in_number);
                    String p2Text = "\uff0e" + h.info2Text.getContext().getString(R.string.title_no_check_in_number);

                    // checkedIds must hold at least two entries: index 0 feeds the first counter
                    // label and index 1 the second.
                    h.infoText.setText(p1Text.replace("${NUM}", String.valueOf(pin.checkedIds[0])));
                    h.info2Text.setText(p2Text.replace("${NUM}", String.valueOf(pin.checkedIds[1])));

                    float distance = distanceTo(pin.time);
                    String distanceInfo = "?? km";
                    if (distance > -1.f) {
                        if (distance < 1000.f) {
                            distanceInfo = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceInfo = String.format(Locale.getDefault(), "%.2f km", distance / 1000.f);
                        }
                    }
                    h.distanceText.setText(distanceInfo);
                    h.titleText.setText(pin.time.getTitle());

                    // The caption is recomputed against the current clock each time the row binds,
                    // so a countdown stays at the value it had when the row was last bound.
                    h.periodText.setText(getCheckInText(h.periodText.getContext(), pin.time));
                    // In check-in rows the first end icon is hidden and given no click action;
                    // only the "more" icon is active.
                    h.endIcon1.setVisibility(View.GONE);
                    h.endIcon2.setImageResource(R.drawable.btn_com_more_vertical);
                    h.endIcon2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointMore(pin.time);
                            }
                        }
                    });
                    h.endIcon2.setVisibility(View.VISIBLE);
                    h.selectFrame.setBackgroundResource(((listener != null) && listener.isSelected(pin.time.getId())) ? R.drawable.shape_boder_press : R.color.transparent);
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointClick(pin.time);
                            }
                        }
                    });
                } else {
                    // The grid cell shows neither avatar nor distance; otherwise it is filled like
                    // the list row.
                    final CheckInGridHolder h = (CheckInGridHolder) holder;
                    h.mediaImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (pin.location == null || !imageLoader.displayFile(pin.location, h.mediaImage)) {
                        h.mediaImage.setImageResource(R.drawable.place_holder_pic2);
                    }

                    String p1Text = h.infoText.getContext().getString(R.string.title_checked_in_number);
                    String p2Text = "\uff0e" + h.info2Text.getContext().getString(R.string.title_no_check_in_number);

                    h.infoText.setText(p1Text.replace("${NUM}", String.valueOf(pin.checkedIds[0])));
                    h.info2Text.setText(p2Text.replace("${NUM}", String.valueOf(pin.checkedIds[1])));

                    h.titleText.setText(pin.time.getTitle());
                    h.periodText.setText(getCheckInText(h.periodText.getContext(), pin.time));
                    h.moreButton.setImageResource(R.drawable.btn_com_more_vertical);
                    h.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointMore(pin.time);
                            }
                        }
                    });
                    h.moreButton.setVisibility(View.VISIBLE);
                    h.selectFrame.setBackgroundResource(((listener != null) && listener.isSelected(pin.time.getId())) ? R.drawable.shape_boder_press : R.color.transparent);
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointClick(pin.time);
                            }
                        }
                    });
                }
                break;
            case TYPE_AUDIO_GUIDE_PIN:
                if (listMode) {
                    final AudioGuideListHolder h = (AudioGuideListHolder) holder;
                    // Audio-guide rows have no emoji view, so a missing or failed media image
                    // falls back to the placeholder drawable.
                    h.mediaImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (pin.location == null || !imageLoader.displayFile(pin.location, h.mediaImage)) {
                        h.mediaImage.setImageResource(R.drawable.place_holder_pic2);
                    }

                    if (pin.group == null || pin.group.getPicture() == null || !imageLoader.displayFile(pin.group.getPicture(), h.avatarImage)) {
                        h.avatarImage.setImageResource(R.drawable.group_avatar_guest);
                    }

                    h.titleText.setText(pin.time.getTitle());
                    // The info line is unused for audio guides and stays hidden on every bind.
                    h.infoText.setVisibility(View.GONE);
                    float distance = distanceTo(pin.time);
                    String distanceInfo = "?? km";
                    if (distance > -1.f) {
                        if (distance < 1000.f) {
                            distanceInfo = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceInfo = String.format(Locale.getDefault(), "%.2f km", distance / 1000.f);
                        }
                    }
                    h.distanceText.setText(distanceInfo);
                    h.descriptionText.setText(pin.time.getDescription() != null && !pin.time.getDescription().equals("") ? pin.time.getDescription() : h.descriptionText.getContext().getString(R.string.point_description_default_value));
                    h.endIcon1.setImageResource(R.drawable.btn_com_dislike);
                    h.endIcon1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointDislike(pin.time);
                            }
                        }
                    });
                    h.endIcon1.setVisibility(View.GONE);
                    h.endIcon2.setImageResource(R.drawable.btn_com_more_vertical);
                    h.endIcon2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointMore(pin.time);
                            }
                        }
                    });
                    h.endIcon2.setVisibility(View.VISIBLE);
                    h.selectFrame.setBackgroundResource(((listener != null) && listener.isSelected(pin.time.getId())) ? R.drawable.shape_boder_press : R.color.transparent);
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointClick(pin.time);
                            }
                        }
                    });
                } else {
                    // The grid cell shows the pin title as the address line, like the normal-pin
                    // grid.
                    final AudioGuideGridHolder h = (AudioGuideGridHolder) holder;
                    h.mediaImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (pin.location == null || !imageLoader.displayFile(pin.location, h.mediaImage)) {
                        h.mediaImage.setImageResource(R.drawable.place_holder_pic2);
                    }

                    h.titleText.setText(pin.time.getTitle());
                    float distance = distanceTo(pin.time);
                    String distanceInfo = "?? km";
                    if (distance > -1.f) {
                        if (distance < 1000.f) {
                            distanceInfo = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceInfo = String.format(Locale.getDefault(), "%.2f km", distance / 1000.f);
                        }
                    }
                    h.distanceText.setText(distanceInfo);
                    h.addressText.setText(pin.title);
                    h.moreButton.setImageResource(R.drawable.btn_com_more_vertical);
                    h.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointMore(pin.time);
                            }
                        }
                    });
                    h.moreButton.setVisibility(View.VISIBLE);
                    h.selectFrame.setBackgroundResource(((listener != null) && listener.isSelected(pin.time.getId())) ? R.drawable.shape_boder_press : R.color.transparent);
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointClick(pin.time);
                            }
                        }
                    });
                }
                break;
            case TYPE_SPEED_CAM_PIN:
                if (listMode) {
                    final SpeedCamListHolder h = (SpeedCamListHolder) holder;
                    // The detailed speed-camera fields are read only when the point is really a
                    // SpeedCamPoint. Otherwise the "??" fallback below fills the same three views
                    // so recycled values are cleared.
                    if (pin.time.getType() == PoiType.SPEED_CAM && pin.time instanceof SpeedCamPoint) {
                        SpeedCamPoint point = (SpeedCamPoint) pin.time;
                        ArrayList<String> infoList = new ArrayList<>();
                        String seperator = "\uff0e";
                        String unspecifiedKey = h.typeText.getContext().getString(R.string.point_unselected_item);
                        String typeName = h.typeText.getContext().getString(R.string.point_speed_cam_card_title);
                        // The literal direction "none" selects the localized "all directions"
                        // label; any other value is shown with a degree sign appended.
                        // getDirection() must not return null here.
                        String direction = point.getDirection().equals("none") ?
                                h.infoText.getContext().getString(R.string.point_speed_cam_direction_all_directions) : point.getDirection() + "°";
                        // The altitude code is turned into display text by SpeedCamPoint's label
                        // lookup, using the row's context for localization.
                        String altitude = SpeedCamPoint.getLocalizedLabel(h.typeText.getContext(), point.getAltitude()) ;
                        infoList.add(direction);
                        infoList.add(altitude);

                        h.speedLimitText.setText(String.valueOf(point.getSpeedLimit()));
                        // The localized camera-type label replaces the ${TYPE} token of the card
                        // title. The grid cell uses the bare label instead.
                        h.typeText.setText(typeName.replace("${TYPE}", SpeedCamPoint.getLocalizedLabel(h.typeText.getContext(), point.getCameraType())));
                        // Direction and altitude are joined with the separator; the "unselected
                        // item" label is passed as the third argument to joinStrings.
                        h.infoText.setText(CommonUtils.joinStrings(infoList, seperator, unspecifiedKey));
                    } else {
                        // With no SpeedCamPoint data the limit shows "??", the type falls back to
                        // the generic speed-camera label and the info line is cleared.
                        h.speedLimitText.setText("??");
                        h.typeText.setText(R.string.pin_type_speed_cam);
                        h.infoText.setText("");
                    }

                    float distance = distanceTo(pin.time);
                    String distanceInfo = "?? km";
                    if (distance > -1.f) {
                        if (distance < 1000.f) {
                            distanceInfo = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceInfo = String.format(Locale.getDefault(), "%.2f km", distance / 1000.f);
                        }
                    }
                    h.distanceText.setText(distanceInfo);
                    h.descriptionText.setText(pin.time.getDescription() != null && !pin.time.getDescription().equals("") ? pin.time.getDescription() : h.descriptionText.getContext().getString(R.string.point_description_default_value));
                    // Unlike the other pin kinds, this icon bypasses the listener and opens the
                    // error-report dialog itself, using the icon's context and the pin's point.
                    h.endIcon1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SpeedCamManager.showErrorReportDialog(h.endIcon1.getContext(), pin.time, h.endIcon1.getContext().getString(R.string.alert_quick_error_report_title), null);
                        }
                    });
                    h.endIcon2.setImageResource(R.drawable.btn_com_more_vertical);
                    h.endIcon2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointMore(pin.time);
                            }
                        }
                    });
                    h.endIcon2.setVisibility(View.VISIBLE);
                    h.selectFrame.setBackgroundResource(((listener != null) && listener.isSelected(pin.time.getId())) ? R.drawable.shape_boder_press : R.color.transparent);
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointClick(pin.time);
                            }
                        }
                    });
                } else {
                    final SpeedCamGridHolder h = (SpeedCamGridHolder) holder;
                    if (pin.time.getType() == PoiType.SPEED_CAM && pin.time instanceof SpeedCamPoint) {
                        SpeedCamPoint point = (SpeedCamPoint) pin.time;
                        ArrayList<String> infoList = new ArrayList<>();
                        String seperator = "\uff0e";
                        String unspecifiedKey = h.typeText.getContext().getString(R.string.point_unselected_item);
                        String direction = point.getDirection().equals("none") ?
                                h.infoText.getContext().getString(R.string.point_speed_cam_direction_all_directions) : point.getDirection() + "°";
                        String altitude = SpeedCamPoint.getLocalizedLabel(h.typeText.getContext(), point.getAltitude()) ;
                        infoList.add(direction);
                        infoList.add(altitude);

                        h.speedLimitText.setText(String.valueOf(point.getSpeedLimit()));
                        // The grid cell shows the camera-type label alone, without the card-title
                        // template used by the list row.
                        h.typeText.setText(SpeedCamPoint.getLocalizedLabel(h.typeText.getContext(), point.getCameraType()));
                        h.infoText.setText(CommonUtils.joinStrings(infoList, seperator, unspecifiedKey));
                    } else {
                        h.speedLimitText.setText("??");
                        h.typeText.setText(R.string.pin_type_speed_cam);
                        h.infoText.setText("");
                    }

                    float distance = distanceTo(pin.time);
                    String distanceInfo = "?? km";
                    if (distance > -1.f) {
                        if (distance < 1000.f) {
                            distanceInfo = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceInfo = String.format(Locale.getDefault(), "%.2f km", distance / 1000.f);
                        }
                    }
                    h.distanceText.setText(distanceInfo);
                    // The grid speed-camera cell has no description and no error-report icon;
                    // "more" is its only button.
                    h.moreButton.setImageResource(R.drawable.btn_com_more_vertical);
                    h.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointMore(pin.time);
                            }
                        }
                    });
                    h.moreButton.setVisibility(View.VISIBLE);
                    h.selectFrame.setBackgroundResource(((listener != null) && listener.isSelected(pin.time.getId())) ? R.drawable.shape_boder_press : R.color.transparent);
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onPointClick(pin.time);
                            }
                        }
                    });
                }
                break;
            // Any other pin type leaves the holder as it was.
            default:
        }
    }

    /**
     * Holders cache their child views once at creation, so binding does no view lookups. Views
     * missing from the layout would be null and fail when bound.
     */
    private class NormalListHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;

        TextView titleText;
        TextView infoText;
        TextView distanceText;
        TextView descriptionText;
        TextView mediaText;
        FNCropImageView mediaImage;
        FNCropImageView avatarImage;
        ImageView endIcon1;
        ImageView endIcon2;

        NormalListHolder(View itemView) {
            super(itemView);

            selectFrame = itemView.findViewById(R.id.fl_select);
            titleText = itemView.findViewById(R.id.txt_title);
            infoText = itemView.findViewById(R.id.txt_info);
            distanceText = itemView.findViewById(R.id.txt_distance);
            descriptionText = itemView.findViewById(R.id.txt_description);
            mediaText = itemView.findViewById(R.id.text_media);
            mediaImage = itemView.findViewById(R.id.img_media);
            avatarImage = itemView.findViewById(R.id.img_avatar);
            endIcon1 = itemView.findViewById(R.id.img_end1);
            endIcon2 = itemView.findViewById(R.id.img_end2);

            // Crop shapes are set once here and are not changed by binding, so they survive
            // recycling. The avatar gets a circular crop and the media image a rounded rectangle.
            avatarImage.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
            mediaImage.setRoundRectCrop(0, 0, 1f, 1f, 0.1f, 0.1f, Path.Direction.CW);
        }
    }

    /**
     * Grid holder for normal pins. It has an emoji text view alongside the media image, like its
     * list counterpart.
     */
    private class NormalGridHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;

        TextView titleText;
        TextView distanceText;
        TextView addressText;
        TextView mediaText;
        FNCropImageView mediaImage;
        ImageView moreButton;

        NormalGridHolder(View itemView) {
            super(itemView);

            selectFrame = itemView.findViewById(R.id.fl_select);
            titleText = itemView.findViewById(R.id.txt_title);
            distanceText = itemView.findViewById(R.id.txt_distance);
            addressText = itemView.findViewById(R.id.txt_address);
            mediaText = itemView.findViewById(R.id.text_media);
            mediaImage = itemView.findViewById(R.id.img_media);
            moreButton = itemView.findViewById(R.id.img_more);

            mediaImage.setRoundRectCrop(0, 0, 1f, 1f, 0.1f, 0.1f, Path.Direction.CW);
        }
    }

    /**
     * List holder for check-in pins, with two counter labels and a period caption in place of a
     * description.
     */
    private class CheckInListHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;

        TextView titleText;
        TextView infoText;
        TextView info2Text;
        TextView distanceText;
        TextView periodText;
        FNCropImageView mediaImage;
        FNCropImageView avatarImage;
        ImageView endIcon1;
        ImageView endIcon2;

        CheckInListHolder(View itemView) {
            super(itemView);

            selectFrame = itemView.findViewById(R.id.fl_select);
            titleText = itemView.findViewById(R.id.txt_title);
            infoText = itemView.findViewById(R.id.txt_info);
            info2Text = itemView.findViewById(R.id.txt_info2);
            distanceText = itemView.findViewById(R.id.txt_distance);
            periodText = itemView.findViewById(R.id.txt_period);
            mediaImage = itemView.findViewById(R.id.img_media);
            avatarImage = itemView.findViewById(R.id.img_avatar);
            endIcon1 = itemView.findViewById(R.id.img_end1);
            endIcon2 = itemView.findViewById(R.id.img_end2);

            avatarImage.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
            // Check-in and audio-guide list images use 0.0625 for the corner values of the crop,
            // while normal pins and the audio-guide grid cell use 0.1.
            mediaImage.setRoundRectCrop(0, 0, 1f, 1f, 0.0625f, 0.0625f, Path.Direction.CW);
        }
    }

    /**
     * Grid holder for check-in pins. It has no distance view, which matches its bind branch.
     */
    private class CheckInGridHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;

        TextView titleText;
        TextView infoText;
        TextView info2Text;
        TextView periodText;
        FNCropImageView mediaImage;
        ImageView moreButton;

        CheckInGridHolder(View itemView) {
            super(itemView);

            selectFrame = itemView.findViewById(R.id.fl_select);
            titleText = itemView.findViewById(R.id.txt_title);
            infoText = itemView.findViewById(R.id.txt_info);
            info2Text = itemView.findViewById(R.id.txt_info2);
            periodText = itemView.findViewById(R.id.txt_period);
            mediaImage = itemView.findViewById(R.id.img_media);
            moreButton = itemView.findViewById(R.id.img_more);

            mediaImage.setRoundRectCrop(0, 0, 1f, 1f, 0.0625f, 0.0625f, Path.Direction.CW);
        }
    }

    /**
     * List holder for audio-guide pins, laid out like the normal-pin list row but without an emoji
     * view.
     */
    private class AudioGuideListHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;

        TextView titleText;
        TextView infoText;
        TextView distanceText;
        TextView descriptionText;
        FNCropImageView mediaImage;
        FNCropImageView avatarImage;
        ImageView endIcon1;
        ImageView endIcon2;

        AudioGuideListHolder(View itemView) {
            super(itemView);

            selectFrame = itemView.findViewById(R.id.fl_select);
            titleText = itemView.findViewById(R.id.txt_title);
            infoText = itemView.findViewById(R.id.txt_info);
            distanceText = itemView.findViewById(R.id.txt_distance);
            descriptionText = itemView.findViewById(R.id.txt_description);
            mediaImage = itemView.findViewById(R.id.img_media);
            avatarImage = itemView.findViewById(R.id.img_avatar);
            endIcon1 = itemView.findViewById(R.id.img_end1);
            endIcon2 = itemView.findViewById(R.id.img_end2);

            avatarImage.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
            mediaImage.setRoundRectCrop(0, 0, 1f, 1f, 0.0625f, 0.0625f, Path.Direction.CW);
        }
    }

    /**
     * Grid holder for audio-guide pins, laid out like the normal-pin grid cell but without an
     * emoji view.
     */
    private class AudioGuideGridHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;

        TextView titleText;
        TextView distanceText;
        TextView addressText;
        FNCropImageView mediaImage;
        ImageView moreButton;

        AudioGuideGridHolder(View itemView) {
            super(itemView);

            selectFrame = itemView.findViewById(R.id.fl_select);
            titleText = itemView.findViewById(R.id.txt_title);
            distanceText = itemView.findViewById(R.id.txt_distance);
            addressText = itemView.findViewById(R.id.txt_address);
            mediaImage = itemView.findViewById(R.id.img_media);
            moreButton = itemView.findViewById(R.id.img_more);

            mediaImage.setRoundRectCrop(0, 0, 1f, 1f, 0.1f, 0.1f, Path.Direction.CW);
        }
    }

    /**
     * Speed-camera holders have no image views, so no image loading or crop setup happens for
     * them.
     */
    private class SpeedCamListHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;

        TextView speedLimitText;
        TextView typeText;
        TextView infoText;
        TextView distanceText;
        TextView descriptionText;
        ImageView endIcon1;
        ImageView endIcon2;

        SpeedCamListHolder(View itemView) {
            super(itemView);

            selectFrame = itemView.findViewById(R.id.fl_select);
            speedLimitText = itemView.findViewById(R.id.txt_speed_limit);
            typeText = itemView.findViewById(R.id.txt_type);
            infoText = itemView.findViewById(R.id.txt_info);
            distanceText = itemView.findViewById(R.id.txt_distance);
            descriptionText = itemView.findViewById(R.id.txt_description);
            endIcon1 = itemView.findViewById(R.id.img_end1);
            endIcon2 = itemView.findViewById(R.id.img_end2);
        }
    }

    /**
     * Grid holder for speed cameras. It keeps the limit, type, info and distance texts but has no
     * description.
     */
    private class SpeedCamGridHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;

        TextView speedLimitText;
        TextView typeText;
        TextView infoText;
        TextView distanceText;
        ImageView moreButton;

        SpeedCamGridHolder(View itemView) {
            super(itemView);

            selectFrame = itemView.findViewById(R.id.fl_select);
            speedLimitText = itemView.findViewById(R.id.txt_speed_limit);
            typeText = itemView.findViewById(R.id.txt_type);
            infoText = itemView.findViewById(R.id.txt_info);
            distanceText = itemView.findViewById(R.id.txt_distance);
            moreButton = itemView.findViewById(R.id.img_more);
        }
    }

    /**
     * Receives the row actions. Clicks pass the pin's point model, while selection is asked by
     * numeric id on each bind.
     */
    public interface PinActionListener {
        void onPointClick(PointModel point);

        void onPointDislike(PointModel point);

        void onPointMore(PointModel point);

        /**
         * Called during every bind to choose the highlight, so it should answer quickly.
         */
        boolean isSelected(long id);
    }
}
