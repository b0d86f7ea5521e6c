/*
 * Shows a mixed list of map items (regular, check-in, audio-guide and speed-camera points, media
 * files, drawings, routes and posts) in a RecyclerView, each kind in either a list or a grid
 * layout. getItemViewType packs the item's kind and the current listMode flag into one integer.
 * onCreateViewHolder unpacks it, inflates the matching layout and passes it through the
 * ResponsiveScaler, and onBindViewHolder fills that holder from the MapObject at the position. The
 * ItemActionListener receives every tap and answers every "is this selected" question, so
 * selection state lives outside the adapter. The adapter itself keeps only its own copy of the
 * items, an optional route used for distances, and the listMode, selecting and compact flags that
 * decide which controls a row shows.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CheckInPoint;
import com.alrivel.doweing.model2.ContentWrapper;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.util.CommonUtils;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.enums.ContentSection;

/**
 * Every bind replaces each click listener it uses and sets the visibility of each view it touches,
 * because RecyclerView hands back holders that still carry the previous item's images, texts,
 * visibilities and handlers.
 */
public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * scaleTree is called on every view created in onCreateViewHolder before the holder looks up
     * its children, so this must be non-null by the time the first row is created.
     */
    private ResponsiveScaler owner;
    /**
     * May be null. Every click handler and every selection query checks it first, so with no
     * listener all rows show as unselected and taps do nothing. The one exception is the
     * speed-camera error report button, which opens its dialog without the listener.
     */
    private ItemActionListener listener;
    /**
     * Shared loader instance. The binds treat the boolean from displayImage as whether the picture
     * was shown. When it is false they fall back to a placeholder drawable, the point's emoji
     * text, the guest avatar or a null bitmap, depending on the row.
     */
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    /**
     * Read only by distanceTo, as the reference position when GPS has no last location. It may
     * stay null, in which case rows without a GPS fix show an unknown distance.
     */
    private UserLocation route;
    /**
     * The adapter's private list. setItems copies what it is given and getItems hands out a copy,
     * so changes to either outside list never reach this one.
     */
    private ArrayList<MapObject> items = new ArrayList<>();
    /**
     * True selects list layouts, false selects grid layouts. The flag feeds both the view type and
     * the holder cast in onBindViewHolder, and RecyclerView keeps holders of the two layouts in
     * separate pools because their view types differ.
     */
    private boolean listMode = true;
    /**
     * While true, binds show the select checkbox and hide the trailing buttons. While false, the
     * checkbox is hidden.
     */
    private boolean selecting = false;
    /**
     * Set once in the constructor. It hides the whole trailing area in list rows and the more or
     * end buttons in grid cells, whatever the item type.
     */
    private boolean compact = false;

    /**
     * None of the arguments is checked here. owner is needed as soon as RecyclerView creates its
     * first holder, and listener may be null for a read-only list.
     */
    public MediaListAdapter(ResponsiveScaler owner, boolean compact, ItemActionListener listener) {
        this.owner = owner;
        this.compact = compact;
        this.listener = listener;
    }

    /**
     * Returns the straight-line distance in metres between a reference position and the point, or
     * -1 when either side is unknown. The reference is the last location from GpsManager; only
     * when that is null is the route's location used. A null point, or a point without
     * coordinates, also gives -1.
     */
    private float distanceTo(PointModel pointModel) {
        LatLng2 center = null;
        Location location = GpsManager.getInstance().getLastLocation();
        if (location != null) {
            center = new LatLng2(location.getLatitude(), location.getLongitude());
        }
        // Reached only without a GPS fix. The route and its location may both be null, in which
        // case center stays null and the method returns -1.
        if (center == null && route != null && route.getLocation() != null) {
            center = route.getLocation().toPosition();
        }
        if (center != null && pointModel != null && pointModel.getLatLng() != null) {
            // Location.distanceBetween writes the distance in metres into the first element. One
            // slot is enough because the bearing values it can also write are not needed here.
            float[] results = new float[1];
            Location.distanceBetween(center.latitude, center.longitude, pointModel.getLatLng().latitude,
                    pointModel.getLatLng().longitude, results);
            return results[0];
        }
        // Sentinel for "unknown". Every bind tests distance > -1 before formatting, so a distance
        // of exactly 0 still counts as known and shows as 0.00 m.
        return -1;
    }

    /**
     * Builds the availability text for a check-in point from its start and end strings, parsed as
     * UTC with the pattern yyyy-MM-dd HH:mm:ss. An empty string means that bound is open. The
     * cases are tried in order: not yet started, already ended, started with no end, otherwise the
     * time left before the end. Any item that is not a CHECK_IN CheckInPoint gets an empty string.
     */
    private String getCheckInLabel(Context context, PointModel item) {
        String label = "";
        // Both the PoiType check and the instanceof test must pass before the cast. A CHECK_IN
        // item of another class therefore gets the empty label and its period text stays blank.
        if (item != null && item.getType() == PoiType.CHECK_IN && item instanceof CheckInPoint) {
            CheckInPoint checkInPoint = (CheckInPoint) item;
            // 無限制
            if (checkInPoint.getStartTime().length() <= 0 &&
                    checkInPoint.getEndTime().length() <= 0) {
                label = context.getString(R.string.title_check_in_forever);
            } else {
                // If parseUtc returns null for a non-empty string, that bound is treated below
                // exactly like an open one.
                Date startTime = null;
                if (checkInPoint.getStartTime().length() > 0) {
                    startTime = TimeFormatter.parseUtc(checkInPoint.getStartTime(), "yyyy-MM-dd HH:mm:ss");
                }
                Date endTime = null;
                if (checkInPoint.getEndTime().length() > 0) {
                    endTime = TimeFormatter.parseUtc(checkInPoint.getEndTime(), "yyyy-MM-dd HH:mm:ss");
                }
                // A future start is checked first, so a window whose start and end both lie ahead
                // shows the time until it opens. Whole days come from integer division by 86400.
                // For example, 200000 seconds gives 2 days and uses the day template, while 50000
                // seconds gives 0 days and falls to the countdown, shown as 13:53:20.
                if (startTime != null && startTime.getTime() > System.currentTimeMillis()) {
                    int seconds = (int) ((startTime.getTime() - System.currentTimeMillis()) / 1000);
                    int day = seconds / 86400;
                    if (day > 0) {
                        label = context.getString(R.string.point_checkin_card_duration_not_yet).replace("${DAY}", String.valueOf(day));
                    } else {
                        label = context.getString(R.string.point_checkin_card_duration_not_yet_countdown).replace("${NUM}", formatCountdown(seconds));
                    }
                } else if (endTime != null && endTime.getTime() < System.currentTimeMillis()) {
                    label = context.getString(R.string.point_checkin_card_duration_end);
                } else if (startTime != null && endTime == null) {
                    label = context.getString(R.string.title_check_in_forever);
                } else {
                    // Reached when the end lies ahead, or when neither date parsed; in that last
                    // case the current time is used as the end and the countdown comes out near
                    // 00:00:00. With an end 3 days and 1 hour away, seconds is 262800 and day is
                    // 3, so the remaining-days template gets 3.
                    int seconds = (int) (((endTime == null ? new Date() : endTime).getTime() - System.currentTimeMillis()) / 1000);
                    int day = seconds / 86400;
                    if (day > 0) {
                        label = context.getString(R.string.point_checkin_card_duration_remaining).replace("${DAY}", String.valueOf(day));
                    } else {
                        label = context.getString(R.string.point_checkin_card_duration_remaining_countdown).replace("${NUM}", formatCountdown(seconds));
                    }
                }
            }
        }
        return label;

    }

    /**
     * Splits a second count into zero-padded hours, minutes and seconds. For example, 3725 seconds
     * gives 1 hour, 2 minutes and 5 seconds, shown as 01:02:05. Hours are not wrapped at 24, but
     * both callers pass only counts under one day, because they use the day template for anything
     * longer. The default locale decides the digits that String.format produces.
     */
    private String formatCountdown(int seconds) {
        int hour = seconds / 3600;
        int minute = (seconds - hour * 3600) / 60;
        int second = seconds - hour * 3600 - minute * 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Bounds-checked lookup that returns null for negative or too-large positions, such as
     * RecyclerView.NO_POSITION, instead of throwing like the direct get calls in the bind methods.
     */
    public MapObject getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Changes only the fallback reference for distances. Rows already on screen keep their old
     * distance text until they are bound again.
     */
    public void setRoute(UserLocation route) {
        this.route = route;
    }

    /**
     * Stores a copy, and a null argument makes the ArrayList copy constructor throw. Nothing here
     * notifies RecyclerView, so the caller has to refresh the adapter before the new items appear.
     */
    public void setItems(ArrayList<MapObject> items) {
        this.items = new ArrayList<>(items);
    }

    /**
     * Affects later getItemViewType, onCreateViewHolder and onBindViewHolder calls. Because the
     * flag is part of the view type, a full refresh after changing it makes RecyclerView create
     * holders of the new layout instead of binding old ones.
     */
    public void setListMode(boolean listMode) {
        this.listMode = listMode;
    }

    /**
     * A fresh copy on every call, so callers may sort or change it freely. The adapter sees such
     * changes only if they are passed back through setItems.
     */
    public ArrayList<MapObject> getItems() {
        return new ArrayList<>(items);
    }

    /**
     * Takes effect row by row as rows are bound again. Rows on screen keep their checkbox
     * visibility until then.
     */
    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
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
        // No bounds check; RecyclerView only asks for positions below getItemCount. For example,
        // ordinal 3 in grid mode gives 3 * 2 + 1 = 7, and onCreateViewHolder halves 7 back to
        // ordinal 3.
        MapObject.ObjectType type = items.get(position).type;
        // even view types are list layouts, odd ones grid layouts
        int viewType = type.ordinal() * 2 + (listMode ? 0 : 1);
        return viewType;
    }

    /**
     * Chooses a branch by item type, then by listMode, and casts the holder to the class
     * onCreateViewHolder built for that same pair. Click handlers capture the final item, so a tap
     * always reports the item that was bound when the handler was set, and binding again replaces
     * those handlers.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Read without a bounds check, like getItemViewType; RecyclerView passes only positions
        // within the current count.
        final MapObject item = items.get(position);
        // Declared once for all branches; each branch recomputes both before it writes the
        // distance text.
        float distance;
        String distanceString;
        switch (item.type) {
            case TYPE_NORMAL_PIN:
                // Regular point in list form: an image or emoji, the author avatar, the title, the
                // distance, a description, the trailing buttons and the selection state.
                if (listMode) {
                    NormalPinListHolder holder = (NormalPinListHolder) viewHolder;
                    holder.media.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // When there is no media, or the loader cannot show it, the point's emoji text
                    // takes the image slot. Exactly one of the two views is visible after this
                    // step, whatever the holder showed before.
                    if (item.media != null && imageLoader.displayImage(item.media, holder.media)) {
                        holder.textMedia.setVisibility(View.GONE);
                        holder.media.setVisibility(View.VISIBLE);
                    } else {
                        holder.textMedia.setVisibility(View.VISIBLE);
                        holder.textMedia.setText(item.pin.getEmoji());
                        holder.media.setVisibility(View.GONE);
                    }
                    // A missing author and an author without a loadable picture both end with the
                    // guest avatar drawable, so a previous row's avatar never stays on screen.
                    if (item.author != null) {
                        Picture picture = item.author.getPicture();
                        if (picture == null || !imageLoader.displayImage(picture, holder.avatar)) {
                            holder.avatar.setImageResource(R.drawable.group_avatar_guest);
                        }
                    } else {
                        holder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    }
                    holder.title.setText(item.pin.getTitle());
                    // This list layout has an info line that regular points do not use; it is
                    // hidden on every bind.
                    holder.info.setVisibility(View.GONE);
                    distance = distanceTo(item.pin);
                    // Shown unchanged when distanceTo returns -1. Known values under 1000 are
                    // printed as metres with two decimals, so 850 becomes 850.00 m. Larger values
                    // are divided by 1000, so 1534.2 becomes 1.53 km.
                    distanceString = "?? km";
                    if (distance > -1) {
                        if (distance < 1000) {
                            distanceString = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceString = String.format(Locale.getDefault(), "%.2f km", distance / 1000);
                        }
                    }
                    holder.distance.setText(distanceString);
                    // A null or empty description is replaced by the default description string
                    // from resources.
                    holder.description.setText(item.pin.getDescription() != null && !item.pin.getDescription().equals("") ? item.pin.getDescription() :
                            holder.description.getContext().getString(R.string.point_description_default_value));
                    holder.end1.setImageResource(R.drawable.btn_com_dislike);
                    holder.end1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointDislike(item.pin);
                            }
                        }
                    });
                    holder.end1.setVisibility(View.GONE);
                    // The second trailing button always opens the point's more menu through
                    // onPointMore and is made visible here before the compact and selecting
                    // checks.
                    holder.end2.setImageResource(R.drawable.btn_com_more_vertical);
                    holder.end2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointMore(item.pin);
                            }
                        }
                    });
                    holder.end2.setVisibility(View.VISIBLE);
                    // Selection is held by the listener and keyed by the point id. The checkbox
                    // icon here and the border below each ask the listener separately.
                    holder.select.setImageResource(listener != null && listener.isPointSelected(item.pin.getId()) ?
                            R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                    holder.select.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onItemSelect(item);
                            }
                        }
                    });
                    // A selected point gets the pressed border drawable as the frame background;
                    // otherwise the frame is cleared to the transparent color.
                    holder.selectFrame.setBackgroundResource(listener != null && listener.isPointSelected(item.pin.getId()) ? R.drawable.shape_boder_press : R.color.transparent);
                    // Tapping anywhere else on the row opens the point through onPointClick, while
                    // the checkbox and trailing buttons carry their own handlers.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointClick(item.pin);
                            }
                        }
                    });
                    // compact is applied first and selecting second, so selecting hides the
                    // trailing area even in full mode. The else branch here restores the area on a
                    // holder last bound while compact was false but selecting was true.
                    if (compact) {
                        holder.endLayout.setVisibility(View.GONE);
                    } else {
                        holder.endLayout.setVisibility(View.VISIBLE);
                    }
                    if (selecting) {
                        holder.endLayout.setVisibility(View.GONE);
                        holder.select.setVisibility(View.VISIBLE);
                    } else {
                        holder.select.setVisibility(View.GONE);
                    }
                } else {
                    // Grid form keeps the image or emoji, the title, the distance and an address
                    // line, with a single more button instead of the trailing area.
                    NormalPinGridHolder holder = (NormalPinGridHolder) viewHolder;
                    holder.media.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Same emoji fallback as the list row: if there is no media or loading fails,
                    // the emoji text replaces the image.
                    if (item.media != null && imageLoader.displayImage(item.media, holder.media)) {
                        holder.textMedia.setVisibility(View.GONE);
                        holder.media.setVisibility(View.VISIBLE);
                    } else {
                        holder.textMedia.setVisibility(View.VISIBLE);
                        holder.textMedia.setText(item.pin.getEmoji());
                        holder.media.setVisibility(View.GONE);
                    }
                    holder.title.setText(item.pin.getTitle());
                    distance = distanceTo(item.pin);
                    distanceString = "?? km";
                    if (distance > -1) {
                        if (distance < 1000) {
                            distanceString = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceString = String.format(Locale.getDefault(), "%.2f km", distance / 1000);
                        }
                    }
                    holder.distance.setText(distanceString);
                    // The address line shows the MapObject's own title field, not the point's
                    // title set just above.
                    holder.address.setText(item.title);
                    holder.more.setImageResource(R.drawable.btn_com_more_vertical);
                    holder.more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointMore(item.pin);
                            }
                        }
                    });
                    // Made visible before the compact and selecting checks, so a cell hidden by
                    // either flag on its last bind shows the button again when neither applies
                    // now.
                    holder.more.setVisibility(View.VISIBLE);
                    holder.select.setImageResource(listener != null && listener.isPointSelected(item.pin.getId()) ?
                            R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                    holder.select.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onItemSelect(item);
                            }
                        }
                    });
                    holder.selectFrame.setBackgroundResource(listener != null && listener.isPointSelected(item.pin.getId()) ? R.drawable.shape_boder_press : R.color.transparent);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointClick(item.pin);
                            }
                        }
                    });
                    // Only hides, never shows; the earlier setVisibility call is what resets the
                    // button for full mode.
                    if (compact) {
                        holder.more.setVisibility(View.GONE);
                    }
                    if (selecting) {
                        holder.more.setVisibility(View.GONE);
                        holder.select.setVisibility(View.VISIBLE);
                    } else {
                        holder.select.setVisibility(View.GONE);
                    }
                }
                // Each case returns as soon as its holder is bound; nothing after the switch runs.
                return;
            case TYPE_CHECK_IN_PIN:
                // Check-in point in list form: an image with a picture placeholder, the avatar,
                // two counts, the distance, the title and the time-window text built by
                // getCheckInLabel.
                if (listMode) {
                    CheckInListHolder holder = (CheckInListHolder) viewHolder;
                    holder.media.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Unlike regular points there is no emoji text. Missing media or a failed load
                    // falls back to a placeholder drawable, so the image slot is never left empty.
                    if (item.media == null || !imageLoader.displayImage(item.media, holder.media)) {
                        holder.media.setImageResource(R.drawable.place_holder_pic2);
                    }
                    if (item.author != null) {
                        Picture picture = item.author.getPicture();
                        if (picture == null || !imageLoader.displayImage(picture, holder.avatar)) {
                            holder.avatar.setImageResource(R.drawable.group_avatar_guest);
                        }
                    } else {
                        holder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    }
                    // Both templates contain ${NUM}. The first element of checkInIndices fills the
                    // checked-in template and the second fills the other one, so the array needs
                    // at least two elements or the bind throws. The second text is prefixed with
                    // the same separator character used between speed-camera details.
                    String info = holder.info.getContext().getString(R.string.title_checked_in_number);
                    String info2 = "．" + holder.info2.getContext().getString(R.string.title_no_check_in_number);
                    holder.info.setText(info.replace("${NUM}", String.valueOf(item.checkInIndices[0])));
                    holder.info2.setText(info2.replace("${NUM}", String.valueOf(item.checkInIndices[1])));
                    distance = distanceTo(item.pin);
                    distanceString = "?? km";
                    if (distance > -1) {
                        if (distance < 1000) {
                            distanceString = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceString = String.format(Locale.getDefault(), "%.2f km", distance / 1000);
                        }
                    }
                    holder.distance.setText(distanceString);
                    holder.title.setText(item.pin.getTitle());
                    // Recomputed from the current clock on every bind. A countdown shown here does
                    // not tick on its own; it changes only when the row is bound again.
                    holder.period.setText(getCheckInLabel(holder.period.getContext(), item.pin));
                    // The first trailing button is hidden for check-in rows, and no image or
                    // handler is set on it here.
                    holder.end1.setVisibility(View.GONE);
                    holder.end2.setImageResource(R.drawable.btn_com_more_vertical);
                    holder.end2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointMore(item.pin);
                            }
                        }
                    });
                    holder.end2.setVisibility(View.VISIBLE);
                    holder.select.setImageResource(listener != null && listener.isPointSelected(item.pin.getId()) ?
                            R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                    holder.select.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onItemSelect(item);
                            }
                        }
                    });
                    holder.selectFrame.setBackgroundResource(listener != null && listener.isPointSelected(item.pin.getId()) ? R.drawable.shape_boder_press : R.color.transparent);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointClick(item.pin);
                            }
                        }
                    });
                    // Same rule as regular points: compact hides the trailing area, selecting
                    // hides it regardless, and the full-mode else branch restores it on reuse.
                    if (compact) {
                        holder.endLayout.setVisibility(View.GONE);
                    } else {
                        holder.endLayout.setVisibility(View.VISIBLE);
                    }
                    if (selecting) {
                        holder.endLayout.setVisibility(View.GONE);
                        holder.select.setVisibility(View.VISIBLE);
                    } else {
                        holder.select.setVisibility(View.GONE);
                    }
                } else {
                    // Grid form drops the avatar and the distance, keeping the two counts, the
                    // title, the time window and the more button.
                    CheckInGridHolder holder = (CheckInGridHolder) viewHolder;
                    holder.media.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The empty if body means a successful load needs no further step; only
                    // missing media or a failed load sets the placeholder.
                    if (item.media != null && imageLoader.displayImage(item.media, holder.media)) {
                    } else {
                        holder.media.setImageResource(R.drawable.place_holder_pic2);
                    }
                    // Same count templates as the list row, so the same two-element rule applies
                    // to checkInIndices.
                    String info = holder.info.getContext().getString(R.string.title_checked_in_number);
                    String info2 = "．" + holder.info2.getContext().getString(R.string.title_no_check_in_number);
                    holder.info.setText(info.replace("${NUM}", String.valueOf(item.checkInIndices[0])));
                    holder.info2.setText(info2.replace("${NUM}", String.valueOf(item.checkInIndices[1])));
                    holder.title.setText(item.pin.getTitle());
                    holder.period.setText(getCheckInLabel(holder.period.getContext(), item.pin));
                    holder.more.setImageResource(R.drawable.btn_com_more_vertical);
                    holder.more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointMore(item.pin);
                            }
                        }
                    });
                    holder.more.setVisibility(View.VISIBLE);
                    holder.select.setImageResource(listener != null && listener.isPointSelected(item.pin.getId()) ?
                            R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                    holder.select.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onItemSelect(item);
                            }
                        }
                    });
                    holder.selectFrame.setBackgroundResource(listener != null && listener.isPointSelected(item.pin.getId()) ? R.drawable.shape_boder_press : R.color.transparent);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointClick(item.pin);
                            }
                        }
                    });
                    // compact and selecting can only hide the more button; the earlier
                    // setVisibility call brings it back for cells that need it.
                    if (compact) {
                        holder.more.setVisibility(View.GONE);
                    }
                    if (selecting) {
                        holder.more.setVisibility(View.GONE);
                        holder.select.setVisibility(View.VISIBLE);
                    } else {
                        holder.select.setVisibility(View.GONE);
                    }
                }
                return;
            case TYPE_AUDIO_GUIDE_PIN:
                // Audio-guide list rows follow the regular-point list steps, except that missing
                // or failed media shows a placeholder drawable instead of an emoji text.
                if (listMode) {
                    AudioGuideListHolder holder = (AudioGuideListHolder) viewHolder;
                    holder.media.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (item.media == null || !imageLoader.displayImage(item.media, holder.media)) {
                        holder.media.setImageResource(R.drawable.place_holder_pic2);
                    }
                    if (item.author != null) {
                        Picture picture = item.author.getPicture();
                        if (picture == null || !imageLoader.displayImage(picture, holder.avatar)) {
                            holder.avatar.setImageResource(R.drawable.group_avatar_guest);
                        }
                    } else {
                        holder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    }
                    holder.title.setText(item.pin.getTitle());
                    // The info line is unused for audio guides and hidden on every bind, as for
                    // regular points.
                    holder.info.setVisibility(View.GONE);
                    distance = distanceTo(item.pin);
                    distanceString = "?? km";
                    if (distance > -1) {
                        if (distance < 1000) {
                            distanceString = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceString = String.format(Locale.getDefault(), "%.2f km", distance / 1000);
                        }
                    }
                    holder.distance.setText(distanceString);
                    // The default description string is shown when the point's description is null
                    // or empty.
                    holder.description.setText(item.pin.getDescription() != null && !item.pin.getDescription().equals("") ? item.pin.getDescription() :
                            holder.description.getContext().getString(R.string.point_description_default_value));
                    holder.end1.setImageResource(R.drawable.btn_com_dislike);
                    holder.end1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointDislike(item.pin);
                            }
                        }
                    });
                    holder.end1.setVisibility(View.GONE);
                    holder.end2.setImageResource(R.drawable.btn_com_more_vertical);
                    holder.end2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointMore(item.pin);
                            }
                        }
                    });
                    holder.end2.setVisibility(View.VISIBLE);
                    holder.select.setImageResource(listener != null && listener.isPointSelected(item.pin.getId()) ?
                            R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                    holder.select.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onItemSelect(item);
                            }
                        }
                    });
                    holder.selectFrame.setBackgroundResource(listener != null && listener.isPointSelected(item.pin.getId()) ? R.drawable.shape_boder_press : R.color.transparent);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointClick(item.pin);
                            }
                        }
                    });
                    if (compact) {
                        holder.endLayout.setVisibility(View.GONE);
                    } else {
                        holder.endLayout.setVisibility(View.VISIBLE);
                    }
                    if (selecting) {
                        holder.endLayout.setVisibility(View.GONE);
                        holder.select.setVisibility(View.VISIBLE);
                    } else {
                        holder.select.setVisibility(View.GONE);
                    }
                } else {
                    // Audio-guide grid cell: the same steps as the regular-point grid cell, but
                    // without the emoji fallback; the address line again shows the item's own
                    // title.
                    AudioGuideGridHolder holder = (AudioGuideGridHolder) viewHolder;
                    holder.media.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Only failure or missing media needs action, so the success branch is empty
                    // and the placeholder is set in the else branch.
                    if (item.media != null && imageLoader.displayImage(item.media, holder.media)) {
                    } else {
                        holder.media.setImageResource(R.drawable.place_holder_pic2);
                    }
                    holder.title.setText(item.pin.getTitle());
                    distance = distanceTo(item.pin);
                    distanceString = "?? km";
                    if (distance > -1) {
                        if (distance < 1000) {
                            distanceString = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceString = String.format(Locale.getDefault(), "%.2f km", distance / 1000);
                        }
                    }
                    holder.distance.setText(distanceString);
                    holder.address.setText(item.title);
                    holder.more.setImageResource(R.drawable.btn_com_more_vertical);
                    holder.more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointMore(item.pin);
                            }
                        }
                    });
                    holder.more.setVisibility(View.VISIBLE);
                    holder.select.setImageResource(listener != null && listener.isPointSelected(item.pin.getId()) ?
                            R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                    holder.select.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onItemSelect(item);
                            }
                        }
                    });
                    holder.selectFrame.setBackgroundResource(listener != null && listener.isPointSelected(item.pin.getId()) ? R.drawable.shape_boder_press : R.color.transparent);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointClick(item.pin);
                            }
                        }
                    });
                    if (compact) {
                        holder.more.setVisibility(View.GONE);
                    }
                    if (selecting) {
                        holder.more.setVisibility(View.GONE);
                        holder.select.setVisibility(View.VISIBLE);
                    } else {
                        holder.select.setVisibility(View.GONE);
                    }
                }
                return;
            case TYPE_SPEED_CAM_PIN:
                // Speed-camera list row: the speed limit, a camera-type title, a detail line of
                // direction and altitude label, the distance and the description, with no image or
                // avatar views at all.
                if (listMode) {
                    final SpeedCamListHolder holder = (SpeedCamListHolder) viewHolder;
                    // Only a SPEED_CAM SpeedCamPoint has camera fields. Any other pin shows ?? for
                    // the limit, the generic speed-camera type string and an empty detail line.
                    if (item.pin.getType() == PoiType.SPEED_CAM &&
                            item.pin instanceof SpeedCamPoint) {
                        SpeedCamPoint speedCamPoint = (SpeedCamPoint) item.pin;
                        ArrayList<String> subTitles = new ArrayList<>();
                        String unselected = holder.type.getContext().getString(R.string.point_unselected_item);
                        String type = holder.type.getContext().getString(R.string.point_speed_cam_card_title);
                        // A direction of "none" becomes the all-directions string. Any other value
                        // is shown as is with a degree sign appended, so "90" becomes 90°.
                        String direction = speedCamPoint.getDirection().equals("none") ? holder.info.getContext().getString(R.string.point_speed_cam_direction_all_directions) :
                                speedCamPoint.getDirection() + "°";
                        // getLocalizedLabel turns the stored altitude value into display text
                        // using the row's context; the same helper turns the camera type into text
                        // below.
                        String shape = (SpeedCamPoint.getLocalizedLabel(holder.type.getContext(), speedCamPoint.getAltitude()));

                        subTitles.add(direction);
                        subTitles.add(shape);

                        holder.speedLimit.setText(String.valueOf(speedCamPoint.getSpeedLimit()));
                        // The list card fills the ${TYPE} slot of the card-title template, while
                        // the grid card further down shows the type label alone.
                        type = type.replace("${TYPE}", (SpeedCamPoint.getLocalizedLabel(holder.type.getContext(), speedCamPoint.getCameraType())));
                        holder.type.setText(type);
                        // Direction and altitude label are joined with the separator character,
                        // with the unselected-item string passed to joinStrings as its third
                        // argument.
                        String info = CommonUtils.joinStrings(subTitles, "．", unselected);
                        holder.info.setText(info);
                    } else {
                        holder.speedLimit.setText("??");
                        holder.type.setText(R.string.pin_type_speed_cam);
                        holder.info.setText("");
                    }
                    distance = distanceTo(item.pin);
                    distanceString = "?? km";
                    if (distance > -1) {
                        if (distance < 1000) {
                            distanceString = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceString = String.format(Locale.getDefault(), "%.2f km", distance / 1000);
                        }
                    }
                    holder.distance.setText(distanceString);
                    holder.description.setText(item.pin.getDescription() != null && !item.pin.getDescription().equals("") ? item.pin.getDescription() :
                            holder.description.getContext().getString(R.string.point_description_default_value));
                    // Opens the quick error report dialog straight through SpeedCamManager rather
                    // than through the listener, so it works even when no listener is set. The
                    // holder is final so this handler can reach end1's context. Its image and
                    // visibility are left as the layout defines them.
                    holder.end1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SpeedCamManager.showErrorReportDialog(holder.end1.getContext(), item.pin,
                                    holder.end1.getContext().getString(R.string.alert_quick_error_report_title), null);
                        }
                    });
                    holder.end2.setImageResource(R.drawable.btn_com_more_vertical);
                    holder.end2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointMore(item.pin);
                            }
                        }
                    });
                    holder.end2.setVisibility(View.VISIBLE);
                    holder.select.setImageResource(listener != null && listener.isPointSelected(item.pin.getId()) ?
                            R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                    holder.select.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onItemSelect(item);
                            }
                        }
                    });
                    // Speed cameras share the point selection keyed by id, so a camera and any
                    // other point with the same id would show the same selected state.
                    holder.selectFrame.setBackgroundResource(listener != null && listener.isPointSelected(item.pin.getId()) ? R.drawable.shape_boder_press : R.color.transparent);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointClick(item.pin);
                            }
                        }
                    });
                    // Same ordering as the other list rows: compact first, then selecting, which
                    // overrides compact.
                    if (compact) {
                        holder.endLayout.setVisibility(View.GONE);
                    } else {
                        holder.endLayout.setVisibility(View.VISIBLE);
                    }
                    if (selecting) {
                        holder.endLayout.setVisibility(View.GONE);
                        holder.select.setVisibility(View.VISIBLE);
                    } else {
                        holder.select.setVisibility(View.GONE);
                    }
                } else {
                    // Grid form keeps the limit, the plain type label, the detail line and the
                    // distance, but has no description and no error report button.
                    SpeedCamGridHolder holder = (SpeedCamGridHolder) viewHolder;
                    if (item.pin.getType() == PoiType.SPEED_CAM &&
                            item.pin instanceof SpeedCamPoint) {
                        SpeedCamPoint speedCamPoint = (SpeedCamPoint) item.pin;
                        ArrayList<String> subTitles = new ArrayList<>();
                        String unselected = holder.type.getContext().getString(R.string.point_unselected_item);
                        String direction = speedCamPoint.getDirection().equals("none") ? holder.info.getContext().getString(R.string.point_speed_cam_direction_all_directions) :
                                speedCamPoint.getDirection() + "°";
                        String shape = (SpeedCamPoint.getLocalizedLabel(holder.type.getContext(), speedCamPoint.getAltitude()));

                        subTitles.add(direction);
                        subTitles.add(shape);

                        holder.speedLimit.setText(String.valueOf(speedCamPoint.getSpeedLimit()));
                        // Unlike the list card, the type label is not wrapped in the card-title
                        // template.
                        holder.type.setText(SpeedCamPoint.getLocalizedLabel(holder.type.getContext(), speedCamPoint.getCameraType()));
                        String info = CommonUtils.joinStrings(subTitles, "．", unselected);
                        holder.info.setText(info);
                    } else {
                        holder.speedLimit.setText("??");
                        holder.type.setText(R.string.pin_type_speed_cam);
                        holder.info.setText("");
                    }
                    distance = distanceTo(item.pin);
                    distanceString = "?? km";
                    if (distance > -1) {
                        if (distance < 1000) {
                            distanceString = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceString = String.format(Locale.getDefault(), "%.2f km", distance / 1000);
                        }
                    }
                    holder.distance.setText(distanceString);
                    holder.more.setImageResource(R.drawable.btn_com_more_vertical);
                    holder.more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointMore(item.pin);
                            }
                        }
                    });
                    holder.more.setVisibility(View.VISIBLE);
                    holder.select.setImageResource(listener != null && listener.isPointSelected(item.pin.getId()) ?
                            R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                    holder.select.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onItemSelect(item);
                            }
                        }
                    });
                    holder.selectFrame.setBackgroundResource(listener != null && listener.isPointSelected(item.pin.getId()) ? R.drawable.shape_boder_press : R.color.transparent);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPointClick(item.pin);
                            }
                        }
                    });
                    // compact and selecting only hide the more button; it was made visible a few
                    // steps earlier for this bind.
                    if (compact) {
                        holder.more.setVisibility(View.GONE);
                    }
                    if (selecting) {
                        holder.more.setVisibility(View.GONE);
                        holder.select.setVisibility(View.VISIBLE);
                    } else {
                        holder.select.setVisibility(View.GONE);
                    }

                }
                return;
            // Drawings, routes and media items share one list holder class and one grid holder
            // class. Each inner branch sets the background, scale type, image, date, title, play
            // icon and all end buttons, so the shared class shows only the parts that type needs.
            case TYPE_DRAWING:
            case TYPE_ROUTE:
            case TYPE_MEDIA:
                if (listMode) {
                    MediaListHolder holder = (MediaListHolder) viewHolder;
                    // Unlike the point rows, these rows also show the author's display name. A
                    // null author clears the name and falls back to the guest avatar.
                    if (item.author != null) {
                        Picture picture = item.author.getPicture();
                        if (picture == null || !imageLoader.displayImage(picture, holder.avatar)) {
                            holder.avatar.setImageResource(R.drawable.group_avatar_guest);
                        }
                        holder.name.setText(item.author.getDisplayName());
                    } else {
                        holder.avatar.setImageResource(R.drawable.group_avatar_guest);
                        holder.name.setText("");
                    }
                    holder.name.setVisibility(View.VISIBLE);
                    // If item.pin is null, distanceTo returns -1 and the distance reads as
                    // unknown.
                    distance = distanceTo(item.pin);
                    distanceString = "?? km";
                    if (distance > -1) {
                        if (distance < 1000) {
                            distanceString = String.format(Locale.getDefault(), "%.2f m", distance);
                        } else {
                            distanceString = String.format(Locale.getDefault(), "%.2f km", distance / 1000);
                        }
                    }
                    holder.distance.setText(distanceString);
                    // Media items crop to fill the slot on a gray background; drawings and routes
                    // below fit inside it on white.
                    if (item.type == MapObject.ObjectType.TYPE_MEDIA) {
                        holder.media.setBackgroundColor(holder.media.getResources().getColor(R.color.dw_gray1));
                        holder.media.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // A failed load clears the bitmap, so an image from the holder's previous
                        // item does not stay visible.
                        if (!imageLoader.displayImage(item.media, holder.media)) {
                            holder.media.setImageBitmap(null);
                        }
                        holder.date.setText(TimeFormatter.formatMillis(item.media.getSize(), "yyyy-MM-dd HH:mm:ss"));
                        holder.date.setVisibility(View.VISIBLE);
                        holder.title.setVisibility(View.GONE);
                        holder.play.setVisibility(View.GONE);
                        // Media rows show none of the three trailing buttons; selection works by
                        // tapping the image instead.
                        holder.end1.setVisibility(View.GONE);
                        holder.end2.setVisibility(View.GONE);
                        holder.end3.setVisibility(View.GONE);
                        // The border of a media row follows the selection of its owning point, not
                        // of the file itself.
                        holder.selectFrame.setBackgroundResource(listener != null && listener.isPointSelected(item.pin.getId()) ? R.drawable.shape_boder_press : R.color.transparent);
                        // Tapping the image toggles. If the owning point is reported selected it
                        // calls onPointPhotoDeselect, otherwise onPointPhotoSelect, and both
                        // receive the point and the media file.
                        holder.media.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    if (listener.isPointSelected(item.pin.getId())) {
                                        listener.onPointPhotoDeselect(item.pin, item.media);
                                    } else {
                                        listener.onPointPhotoSelect(item.pin, item.media);
                                    }
                                }
                            }
                        });
                    } else if (item.type == MapObject.ObjectType.TYPE_DRAWING) {
                        // Drawings show their picture fitted inside the slot on white; a failed
                        // load clears the bitmap.
                        holder.media.setBackgroundColor(holder.media.getResources().getColor(R.color.dw_white));
                        holder.media.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        if (!imageLoader.displayImage(item.drawing.getPicture(), holder.media)) {
                            holder.media.setImageBitmap(null);
                        }
                        // The date comes from the drawing's created time, formatted with seconds.
                        holder.date.setText(TimeFormatter.formatMillis(item.drawing.getCreatedTime(), "yyyy-MM-dd HH:mm:ss"));
                        holder.date.setVisibility(View.VISIBLE);
                        holder.title.setVisibility(View.GONE);
                        holder.play.setVisibility(View.GONE);

                        // Drawings keep one trailing button, which opens the drawing's more menu;
                        // the other two are hidden.
                        holder.end1.setImageResource(R.drawable.btn_com_more_vertical);
                        holder.end1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onDrawingMore(item.drawing);
                                }
                            }
                        });
                        holder.end1.setVisibility(View.VISIBLE);
                        holder.end2.setVisibility(View.GONE);
                        holder.end3.setVisibility(View.GONE);

                        // Drawing selection is asked through isDrawingSelected with getDrawingId,
                        // for both the icon and the border.
                        holder.select.setImageResource(listener != null && listener.isDrawingSelected(item.drawing.getDrawingId()) ?
                                R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                        holder.select.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onItemSelect(item);
                                }
                            }
                        });
                        holder.selectFrame.setBackgroundResource(listener != null && listener.isDrawingSelected(item.drawing.getDrawingId()) ? R.drawable.shape_boder_press : R.color.transparent);
                        holder.media.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onDrawingClick(item.drawing);
                                }
                            }
                        });
                    } else if (item.type == MapObject.ObjectType.TYPE_ROUTE) {
                        // Routes have no picture of their own; a fixed route drawable fills the
                        // image slot and the route title is shown above the date.
                        holder.media.setBackgroundColor(holder.media.getResources().getColor(R.color.dw_white));
                        holder.media.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        holder.media.setImageResource(R.drawable.icon_my_favorite_listbar_route_bg);
                        holder.date.setText(TimeFormatter.formatMillis(item.route.getCreatedTime(), "yyyy-MM-dd HH:mm:ss"));
                        holder.date.setVisibility(View.VISIBLE);
                        holder.title.setText(item.route.getTitle());
                        holder.title.setVisibility(View.VISIBLE);
                        holder.play.setVisibility(View.GONE);

                        holder.end1.setImageResource(R.drawable.btn_com_more_vertical);
                        holder.end1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onRouteMore(item.route);
                                }
                            }
                        });
                        // The second trailing button reports the whole MapObject through
                        // onItemReport, not the route alone.
                        holder.end2.setImageResource(R.drawable.ic_gen_report_normal);
                        holder.end2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onItemReport(item);
                                }
                            }
                        });
                        holder.end1.setVisibility(View.VISIBLE);
                        holder.end2.setVisibility(View.VISIBLE);
                        holder.end3.setVisibility(View.GONE);

                        // Route selection is asked through isRouteSelected with the route id, both
                        // here and for the border.
                        holder.select.setImageResource(listener != null && listener.isRouteSelected(item.route.getId()) ?
                                R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                        holder.select.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onItemSelect(item);
                                }
                            }
                        });
                        holder.selectFrame.setBackgroundResource(listener != null && listener.isRouteSelected(item.route.getId()) ? R.drawable.shape_boder_press : R.color.transparent);
                        // Tapping the image opens the route through onRouteClick; taps elsewhere
                        // on the row set no handler for routes.
                        holder.media.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onRouteClick(item.route);
                                }
                            }
                        });
                    }
                    // The same compact and selecting order as the point rows, applied to every
                    // type that shares this holder.
                    if (compact) {
                        holder.endLayout.setVisibility(View.GONE);
                    } else {
                        holder.endLayout.setVisibility(View.VISIBLE);
                    }
                    if (selecting) {
                        holder.endLayout.setVisibility(View.GONE);
                        holder.select.setVisibility(View.VISIBLE);
                    } else {
                        holder.select.setVisibility(View.GONE);
                    }
                } else {
                    // Grid cells show only the image, the border, the end buttons and the
                    // checkbox; there is no name, date, title or distance.
                    MediaGridHolder holder = (MediaGridHolder) viewHolder;
                    if (item.type == MapObject.ObjectType.TYPE_MEDIA) {
                        holder.media.setBackgroundColor(holder.media.getResources().getColor(R.color.dw_gray1));
                        holder.media.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (!imageLoader.displayImage(item.media, holder.media)) {
                            holder.media.setImageBitmap(null);
                        }
                        // Media cells hide both end buttons; the image tap below toggles the photo
                        // selection exactly as in the list row.
                        holder.play.setVisibility(View.GONE);
                        holder.end1.setVisibility(View.GONE);
                        holder.end2.setVisibility(View.GONE);
                        holder.selectFrame.setBackgroundResource(listener != null && listener.isPointSelected(item.pin.getId()) ? R.drawable.shape_boder_press : R.color.transparent);
                        holder.media.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    if (listener.isPointSelected(item.pin.getId())) {
                                        listener.onPointPhotoDeselect(item.pin, item.media);
                                    } else {
                                        listener.onPointPhotoSelect(item.pin, item.media);
                                    }
                                }
                            }
                        });
                    } else if (item.type == MapObject.ObjectType.TYPE_DRAWING) {
                        // Drawing cells fit the picture on white and keep only end1 for the more
                        // menu.
                        holder.media.setBackgroundColor(holder.media.getResources().getColor(R.color.dw_white));
                        holder.media.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        if (!imageLoader.displayImage(item.drawing.getPicture(), holder.media)) {
                            holder.media.setImageBitmap(null);
                        }
                        holder.play.setVisibility(View.GONE);

                        holder.end1.setImageResource(R.drawable.btn_com_more_vertical);
                        holder.end1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onDrawingMore(item.drawing);
                                }
                            }
                        });
                        holder.end1.setVisibility(View.VISIBLE);
                        holder.end2.setVisibility(View.GONE);

                        holder.select.setImageResource(listener != null && listener.isDrawingSelected(item.drawing.getDrawingId()) ?
                                R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                        holder.select.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onItemSelect(item);
                                }
                            }
                        });
                        holder.selectFrame.setBackgroundResource(listener != null && listener.isDrawingSelected(item.drawing.getDrawingId()) ? R.drawable.shape_boder_press : R.color.transparent);
                        holder.media.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onDrawingClick(item.drawing);
                                }
                            }
                        });
                    } else if (item.type == MapObject.ObjectType.TYPE_ROUTE) {
                        // Route cells use the fixed route drawable and keep only end1 for the more
                        // menu; the grid form has no report button.
                        holder.media.setBackgroundColor(holder.media.getResources().getColor(R.color.dw_white));
                        holder.media.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        holder.media.setImageResource(R.drawable.icon_my_favorite_listbar_route_bg);
                        holder.play.setVisibility(View.GONE);

                        holder.end1.setImageResource(R.drawable.btn_com_more_vertical);
                        holder.end1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onRouteMore(item.route);
                                }
                            }
                        });
                        holder.end1.setVisibility(View.VISIBLE);
                        holder.end2.setVisibility(View.GONE);

                        holder.select.setImageResource(listener != null && listener.isRouteSelected(item.route.getId()) ?
                                R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                        holder.select.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onItemSelect(item);
                                }
                            }
                        });
                        holder.selectFrame.setBackgroundResource(listener != null && listener.isRouteSelected(item.route.getId()) ? R.drawable.shape_boder_press : R.color.transparent);
                        holder.media.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onRouteClick(item.route);
                                }
                            }
                        });
                    }
                    // Grid cells have no trailing layout, so compact and selecting hide both end
                    // buttons one by one. The per-type visibility calls above restore them when a
                    // cell is reused without those flags.
                    if (compact) {
                        holder.end1.setVisibility(View.GONE);
                        holder.end2.setVisibility(View.GONE);
                    }
                    if (selecting) {
                        holder.end1.setVisibility(View.GONE);
                        holder.end2.setVisibility(View.GONE);
                        holder.select.setVisibility(View.VISIBLE);
                    } else {
                        holder.select.setVisibility(View.GONE);
                    }
                }
                return;
            // Post list row: the cover, title, owner avatar, name and region, and the update date.
            // The selected state swaps the owner block for a detail button.
            case TYPE_POST:
                if (listMode) {
                    PostListHolder holder = (PostListHolder) viewHolder;
                    // item.post may be null, and then the captured post is null in every click
                    // handler below as well.
                    Post post = item.post;
                    if (item.author != null) {
                        Picture picture = item.author.getPicture();
                        if (picture == null || !imageLoader.displayImage(picture, holder.avatar)) {
                            holder.avatar.setImageResource(R.drawable.group_avatar_guest);
                        }
                        holder.ownerName.setText(item.author.getDisplayName());
                        // getRegionName takes the view's context, so the region text follows the
                        // current resources.
                        holder.ownerRegion.setText(item.author.getRegionName(holder.ownerRegion.getContext()));
                    } else {
                        holder.avatar.setImageResource(R.drawable.group_avatar_guest);
                        holder.ownerName.setText("");
                        holder.ownerRegion.setText("");
                    }
                    // A null post leaves the title and date blank and shows the cover placeholder
                    // drawable.
                    holder.title.setText(post == null ? "" : post.getTitle());
                    if (post == null) {
                        holder.creationDate.setText("");
                        holder.cover.setImageResource(R.drawable.post_cover_place_holder);
                    } else {
                        // The date shown is the post's updated time, formatted as yyyy-MM-dd
                        // without a clock time, even though the view is called creationDate.
                        holder.creationDate.setText(TimeFormatter.formatMillis(post.getUpdatedTime(), "yyyy-MM-dd"));
                        if (post.getPicture() == null || !imageLoader.displayImage(post.getPicture(), holder.cover)) {
                            holder.cover.setImageResource(R.drawable.post_cover_place_holder);
                        }
                    }
                    // Selection is kept by the listener and keyed by the post id. A null listener
                    // or a null post counts as not selected.
                    boolean detail = listener != null && post != null && listener.isPostSelected(post.getPostId());
                    // Posts show selection by switching to detail mode rather than through a
                    // checkbox: the detail button replaces the owner block and the frame gets the
                    // pressed border.
                    if (detail) {
                        holder.detail.setVisibility(View.VISIBLE);
                        holder.ownerInfo.setVisibility(View.GONE);
                        holder.selectFrame.setBackgroundResource(R.drawable.shape_boder_press);
                    } else {
                        holder.detail.setVisibility(View.GONE);
                        holder.ownerInfo.setVisibility(View.VISIBLE);
                        holder.selectFrame.setBackgroundResource(R.color.transparent);
                    }
                    holder.creationDate.setVisibility(View.VISIBLE);
                    // Favorite, expand and the info block are hidden on every bind, whatever the
                    // selection state.
                    holder.favorite.setVisibility(View.GONE);
                    holder.expand.setVisibility(View.GONE);
                    holder.info.setVisibility(View.GONE);
                    holder.favorite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPostFavorite(post);
                            }
                        }
                    });
                    holder.more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPostMore(post);
                            }
                        }
                    });
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPostClick(post);
                            }
                        }
                    });
                    // The detail button is visible only in detail mode, and it leads to
                    // onPostDetailClick rather than onPostClick.
                    holder.detail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPostDetailClick(post);
                            }
                        }
                    });
                } else {
                    // Post grid cell: the cover, avatar, title, date and three counts built from
                    // the post's content blocks.
                    PostGridHolder holder = (PostGridHolder) viewHolder;
                    Post post = item.post;
                    if (item.author != null) {
                        Picture picture = item.author.getPicture();
                        if (picture == null || !imageLoader.displayImage(picture, holder.avatar)) {
                            holder.avatar.setImageResource(R.drawable.group_avatar_guest);
                        }
                    } else {
                        holder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    }
                    // Without a post the counts read ?? instead of 0, so a missing post is not
                    // shown as an empty one.
                    if (post == null) {
                        holder.title.setText("");
                        holder.creationDate.setText("");
                        holder.pinCount.setText("??");
                        holder.routeCount.setText("??");
                        holder.pictureCount.setText("??");
                        holder.cover.setImageResource(R.drawable.post_cover_place_holder);
                    } else {
                        // For example, blocks of one POINT with 3 photos, one ARRAY holding 2
                        // PICTURE entries and 1 other entry, and one ROUTE give 1 pin, 1 route and
                        // 5 pictures.
                        int pinCount = 0;
                        int routeCount = 0;
                        int pictureCount = 0;

                        // getBlocks must not return null. Each block's value is cast by its type,
                        // so POINT values must be PointModel and ARRAY values an ArrayList of
                        // ContentWrapper, or the cast throws. Block types not listed in the switch
                        // add nothing.
                        for (ContentWrapper cw : post.getBlocks()) {
                            switch (cw.getType()) {
                                case POINT:
                                    pinCount++;
                                    // A point adds one to the pins and all of its photos to the
                                    // picture total; getPhotos must not be null.
                                    pictureCount += ((PointModel) cw.getValue()).getPhotos().size();
                                    break;
                                case ROUTE:
                                    routeCount++;
                                    break;
                                case ARRAY:
                                    // Inside an array only PICTURE entries count, one each; points
                                    // or routes nested in an array are not counted as pins or
                                    // routes.
                                    for (ContentWrapper cw2 : ((ArrayList<ContentWrapper>) cw.getValue())) {
                                        if (cw2.getType() == ContentSection.PICTURE) {
                                            pictureCount++;
                                        }
                                    }
                                    break;
                            }
                        }
                        holder.title.setText(post.getTitle());
                        holder.creationDate.setText(TimeFormatter.formatMillis(post.getUpdatedTime(), "yyyy-MM-dd"));
                        holder.pinCount.setText(String.valueOf(pinCount));
                        holder.routeCount.setText(String.valueOf(routeCount));
                        holder.pictureCount.setText(String.valueOf(pictureCount));
                        if (post.getPicture() == null || !imageLoader.displayImage(post.getPicture(), holder.cover)) {
                            holder.cover.setImageResource(R.drawable.post_cover_place_holder);
                        }
                    }
                    // Same detail rule as the list row, except that here the detail button
                    // replaces the info block instead of the owner block.
                    boolean detail = listener != null && post != null && listener.isPostSelected(post.getPostId());
                    if (detail) {
                        holder.detail.setVisibility(View.VISIBLE);
                        holder.info.setVisibility(View.GONE);
                        holder.selectFrame.setBackgroundResource(R.drawable.shape_boder_press);
                    } else {
                        holder.detail.setVisibility(View.GONE);
                        holder.info.setVisibility(View.VISIBLE);
                        holder.selectFrame.setBackgroundResource(R.color.transparent);
                    }
                    holder.creationDate.setVisibility(View.VISIBLE);
                    holder.favorite.setVisibility(View.GONE);
                    // The rating block is hidden on every bind, and favorite is hidden as well.
                    holder.ratingInfo.setVisibility(View.GONE);
                    holder.favorite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPostFavorite(post);
                            }
                        }
                    });
                    holder.more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPostMore(post);
                            }
                        }
                    });
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPostClick(post);
                            }
                        }
                    });
                    holder.detail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPostDetailClick(post);
                            }
                        }
                    });
                }
                return;
            default:
                return;
        }
    }

    /**
     * Halving the view type drops the list/grid bit and gives back the enum ordinal. The layout
     * itself is chosen by the listMode field, which matches the dropped bit as long as the flag
     * has not changed since getItemViewType was called. Every new view goes through
     * owner.scaleTree before the holder reads its children.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type not produced by getItemViewType can index past values() and throw
        // ArrayIndexOutOfBoundsException.
        MapObject.ObjectType type = MapObject.ObjectType.values()[viewType / 2];

        switch (type) {
            case TYPE_NORMAL_PIN:
                if (listMode) {
                    // Inflating with attachToRoot false uses the parent only for layout
                    // parameters; RecyclerView adds the view to the list itself.
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_normal_pin_list_item,
                            parent, false);
                    owner.scaleTree(view);
                    return new NormalPinListHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_normal_pin_grid_item,
                            parent, false);
                    owner.scaleTree(view);
                    return new NormalPinGridHolder(view);
                }
            case TYPE_CHECK_IN_PIN:
                if (listMode) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_check_in_pin_list_item,
                            parent, false);
                    owner.scaleTree(view);
                    return new CheckInListHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_check_in_pin_grid_item,
                            parent, false);
                    owner.scaleTree(view);
                    return new CheckInGridHolder(view);
                }
            case TYPE_AUDIO_GUIDE_PIN:
                if (listMode) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_audio_guide_pin_list_item,
                            parent, false);
                    owner.scaleTree(view);
                    return new AudioGuideListHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_audio_guide_pin_grid_item,
                            parent, false);
                    owner.scaleTree(view);
                    return new AudioGuideGridHolder(view);
                }
            case TYPE_SPEED_CAM_PIN:
                if (listMode) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_speed_cam_pin_list_item,
                            parent, false);
                    owner.scaleTree(view);
                    return new SpeedCamListHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_speed_cam_pin_grid_item,
                            parent, false);
                    owner.scaleTree(view);
                    return new SpeedCamGridHolder(view);
                }
            case TYPE_DRAWING:
            case TYPE_ROUTE:
            case TYPE_MEDIA:
                if (listMode) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_media_list_item,
                            parent, false);
                    owner.scaleTree(view);
                    return new MediaListHolder(view);
                }
                // Grid media cells are wrapped in an ExactWidthFrameLayout so that their height
                // follows their width. The inner layout is inflated against the frame for its
                // layout parameters and then added to it.
                ExactWidthFrameLayout frame = new ExactWidthFrameLayout(parent.getContext());
                frame.addView(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_media_grid_item,
                        frame, false));
                // scaleTree receives the wrapper frame, with the inflated grid layout already
                // added inside it.
                owner.scaleTree(frame);
                return new MediaGridHolder(frame);
            case TYPE_POST:
                if (listMode) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_post_list_item,
                            parent, false);
                    owner.scaleTree(view);
                    return new PostListHolder(view);
                }
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_group_media_sliding_up_post_grid_item,
                        parent, false);
                owner.scaleTree(view);
                return new PostGridHolder(view);
            default:
                return null;
        }
    }

    /**
     * Looks up every child view once, when the holder is created, so binds never call
     * findViewById. The crop shapes are also set here, once, because they never depend on the
     * bound item.
     */
    private class NormalPinListHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;
        TextView title;
        TextView info;
        TextView distance;
        TextView description;
        TextView textMedia;
        FNCropImageView media;
        FNCropImageView avatar;
        ImageView end1;
        ImageView end2;
        ImageView select;
        LinearLayout endLayout;

        NormalPinListHolder(View itemView) {
            super(itemView);
            selectFrame = itemView.findViewById(R.id.fl_select);
            title = itemView.findViewById(R.id.txt_title);
            info = itemView.findViewById(R.id.txt_info);
            distance = itemView.findViewById(R.id.txt_distance);
            description = itemView.findViewById(R.id.txt_description);
            textMedia = itemView.findViewById(R.id.text_media);
            media = itemView.findViewById(R.id.img_media);
            avatar = itemView.findViewById(R.id.img_avatar);
            end1 = itemView.findViewById(R.id.img_end1);
            end2 = itemView.findViewById(R.id.img_end2);
            select = itemView.findViewById(R.id.iv_select);
            endLayout = itemView.findViewById(R.id.ll_end);
            // The avatar gets a circle crop and the media view a rounded rectangle. The corner
            // fractions vary by holder: 0.1 here and in the audio-guide grid, 0.0625 for the
            // check-in and audio-guide list images.
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
            media.setRoundRectCrop(0, 0, 1, 1, 0.1f, 0.1f, Path.Direction.CW);
        }
    }

    /**
     * The grid holder has no avatar, info, description or trailing layout; the single more button
     * takes the trailing area's place.
     */
    private class NormalPinGridHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;
        TextView title;
        TextView distance;
        TextView address;
        TextView textMedia;
        FNCropImageView media;
        ImageView more;
        ImageView select;

        NormalPinGridHolder(View itemView) {
            super(itemView);
            selectFrame = itemView.findViewById(R.id.fl_select);
            title = itemView.findViewById(R.id.txt_title);
            distance = itemView.findViewById(R.id.txt_distance);
            address = itemView.findViewById(R.id.txt_address);
            textMedia = itemView.findViewById(R.id.text_media);
            media = itemView.findViewById(R.id.img_media);
            more = itemView.findViewById(R.id.img_more);
            select = itemView.findViewById(R.id.iv_select);
            media.setRoundRectCrop(0, 0, 1, 1, 0.1f, 0.1f, Path.Direction.CW);
        }
    }

    /**
     * Adds a second info text for the other count and a period text for the check-in window; it
     * has no description or emoji text.
     */
    private class CheckInListHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;
        TextView title;
        TextView info;
        TextView info2;
        TextView distance;
        TextView period;
        FNCropImageView media;
        FNCropImageView avatar;
        ImageView end1;
        ImageView end2;
        ImageView select;
        LinearLayout endLayout;

        CheckInListHolder(View itemView) {
            super(itemView);
            selectFrame = itemView.findViewById(R.id.fl_select);
            title = itemView.findViewById(R.id.txt_title);
            info = itemView.findViewById(R.id.txt_info);
            info2 = itemView.findViewById(R.id.txt_info2);
            distance = itemView.findViewById(R.id.txt_distance);
            period = itemView.findViewById(R.id.txt_period);
            media = itemView.findViewById(R.id.img_media);
            avatar = itemView.findViewById(R.id.img_avatar);
            end1 = itemView.findViewById(R.id.img_end1);
            end2 = itemView.findViewById(R.id.img_end2);
            select = itemView.findViewById(R.id.iv_select);
            endLayout = itemView.findViewById(R.id.ll_end);
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
            media.setRoundRectCrop(0, 0, 1, 1, 0.0625f, 0.0625f, Path.Direction.CW);
        }
    }

    /**
     * Check-in grid holder: counts, period and title, with no avatar or distance view.
     */
    private class CheckInGridHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;
        TextView title;
        TextView info;
        TextView info2;
        TextView period;
        FNCropImageView media;
        ImageView more;
        ImageView select;

        CheckInGridHolder(View itemView) {
            super(itemView);
            selectFrame = itemView.findViewById(R.id.fl_select);
            title = itemView.findViewById(R.id.txt_title);
            info = itemView.findViewById(R.id.txt_info);
            info2 = itemView.findViewById(R.id.txt_info2);
            period = itemView.findViewById(R.id.txt_period);
            media = itemView.findViewById(R.id.img_media);
            more = itemView.findViewById(R.id.img_more);
            select = itemView.findViewById(R.id.iv_select);
            media.setRoundRectCrop(0, 0, 1, 1, 0.0625f, 0.0625f, Path.Direction.CW);
        }
    }

    /**
     * Mirrors the regular-point list holder without the emoji text view, since audio guides fall
     * back to a placeholder drawable.
     */
    private class AudioGuideListHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;
        TextView title;
        TextView info;
        TextView distance;
        TextView description;
        FNCropImageView media;
        FNCropImageView avatar;
        ImageView end1;
        ImageView end2;
        ImageView select;
        LinearLayout endLayout;

        AudioGuideListHolder(View itemView) {
            super(itemView);
            selectFrame = itemView.findViewById(R.id.fl_select);
            title = itemView.findViewById(R.id.txt_title);
            info = itemView.findViewById(R.id.txt_info);
            distance = itemView.findViewById(R.id.txt_distance);
            description = itemView.findViewById(R.id.txt_description);
            media = itemView.findViewById(R.id.img_media);
            avatar = itemView.findViewById(R.id.img_avatar);
            end1 = itemView.findViewById(R.id.img_end1);
            end2 = itemView.findViewById(R.id.img_end2);
            select = itemView.findViewById(R.id.iv_select);
            endLayout = itemView.findViewById(R.id.ll_end);
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
            media.setRoundRectCrop(0, 0, 1, 1, 0.0625f, 0.0625f, Path.Direction.CW);
        }
    }

    /**
     * Mirrors the regular-point grid holder without the emoji text view.
     */
    private class AudioGuideGridHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;
        TextView title;
        TextView distance;
        TextView address;
        FNCropImageView media;
        ImageView more;
        ImageView select;

        AudioGuideGridHolder(View itemView) {
            super(itemView);
            selectFrame = itemView.findViewById(R.id.fl_select);
            title = itemView.findViewById(R.id.txt_title);
            distance = itemView.findViewById(R.id.txt_distance);
            address = itemView.findViewById(R.id.txt_address);
            media = itemView.findViewById(R.id.img_media);
            more = itemView.findViewById(R.id.img_more);
            select = itemView.findViewById(R.id.iv_select);
            media.setRoundRectCrop(0, 0, 1, 1, 0.1f, 0.1f, Path.Direction.CW);
        }
    }

    /**
     * Speed-camera holders have no image views, so no crop shapes are set; end1 holds the error
     * report button.
     */
    private class SpeedCamListHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;
        TextView speedLimit;
        TextView type;
        TextView info;
        TextView distance;
        TextView description;
        ImageView end1;
        ImageView end2;
        ImageView select;
        LinearLayout endLayout;

        SpeedCamListHolder(View itemView) {
            super(itemView);
            selectFrame = itemView.findViewById(R.id.fl_select);
            speedLimit = itemView.findViewById(R.id.txt_speed_limit);
            type = itemView.findViewById(R.id.txt_type);
            info = itemView.findViewById(R.id.txt_info);
            distance = itemView.findViewById(R.id.txt_distance);
            description = itemView.findViewById(R.id.txt_description);
            end1 = itemView.findViewById(R.id.img_end1);
            end2 = itemView.findViewById(R.id.img_end2);
            select = itemView.findViewById(R.id.iv_select);
            endLayout = itemView.findViewById(R.id.ll_end);
        }
    }

    /**
     * The grid speed-camera holder drops the description and the two end buttons, keeping one more
     * button.
     */
    private class SpeedCamGridHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;
        TextView speedLimit;
        TextView type;
        TextView info;
        TextView distance;
        ImageView more;
        ImageView select;

        SpeedCamGridHolder(View itemView) {
            super(itemView);
            selectFrame = itemView.findViewById(R.id.fl_select);
            speedLimit = itemView.findViewById(R.id.txt_speed_limit);
            type = itemView.findViewById(R.id.txt_type);
            info = itemView.findViewById(R.id.txt_info);
            distance = itemView.findViewById(R.id.txt_distance);
            more = itemView.findViewById(R.id.img_more);
            select = itemView.findViewById(R.id.iv_select);
        }
    }

    /**
     * One holder class serves media, drawing and route list rows; the three end buttons and the
     * title and play views are switched per type during binding.
     */
    private class MediaListHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;
        TextView name;
        TextView distance;
        TextView date;
        TextView title;
        FNCropImageView media;
        FNCropImageView avatar;
        ImageView play;
        ImageView end1;
        ImageView end2;
        ImageView end3;
        ImageView select;
        LinearLayout endLayout;

        MediaListHolder(View itemView) {
            super(itemView);
            selectFrame = itemView.findViewById(R.id.fl_select);
            name = itemView.findViewById(R.id.txt_name);
            distance = itemView.findViewById(R.id.txt_distance);
            date = itemView.findViewById(R.id.txt_date);
            title = itemView.findViewById(R.id.txt_title);
            media = itemView.findViewById(R.id.img_media);
            avatar = itemView.findViewById(R.id.img_avatar);
            play = itemView.findViewById(R.id.img_play);
            end1 = itemView.findViewById(R.id.img_end1);
            end2 = itemView.findViewById(R.id.img_end2);
            end3 = itemView.findViewById(R.id.img_end3);
            select = itemView.findViewById(R.id.iv_select);
            endLayout = itemView.findViewById(R.id.ll_end);
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
            media.setRoundRectCrop(0, 0, 1, 1, 0.025f, 0.025f, Path.Direction.CW);
        }
    }

    /**
     * Its itemView is the ExactWidthFrameLayout wrapper, and findViewById searches through it into
     * the inflated grid layout. media is a plain ImageView here, so no crop is applied.
     */
    private class MediaGridHolder extends RecyclerView.ViewHolder {
        FrameLayout selectFrame;
        ImageView media;
        ImageView play;
        ImageView end1;
        ImageView end2;
        ImageView select;

        MediaGridHolder(View itemView) {
            super(itemView);
            selectFrame = itemView.findViewById(R.id.fl_select);
            media = itemView.findViewById(R.id.img_media);
            play = itemView.findViewById(R.id.img_play);
            end1 = itemView.findViewById(R.id.img_end1);
            end2 = itemView.findViewById(R.id.img_end2);
            select = itemView.findViewById(R.id.iv_select);
        }
    }

    /**
     * Post list holder: the owner block and the info block are LinearLayouts whose visibility the
     * bind switches as a whole.
     */
    private class PostListHolder extends RecyclerView.ViewHolder {
        FNCropImageView cover;
        FNCropImageView avatar;
        TextView creationDate;
        TextView title;
        TextView ownerName;
        TextView ownerRegion;
        TextView detail;
        ImageView favorite;
        ImageView more;
        ImageView expand;
        FrameLayout selectFrame;
        LinearLayout ownerInfo;
        LinearLayout info;

        PostListHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_cover);
            avatar = itemView.findViewById(R.id.iv_avatar);
            creationDate = itemView.findViewById(R.id.tv_creation_date);
            title = itemView.findViewById(R.id.tv_title);
            ownerName = itemView.findViewById(R.id.tv_owner_name);
            ownerRegion = itemView.findViewById(R.id.tv_owner_region);
            detail = itemView.findViewById(R.id.tv_detail);
            favorite = itemView.findViewById(R.id.iv_favorite);
            more = itemView.findViewById(R.id.iv_more);
            expand = itemView.findViewById(R.id.iv_expend);
            selectFrame = itemView.findViewById(R.id.fl_select);
            ownerInfo = itemView.findViewById(R.id.ll_owner_info);
            info = itemView.findViewById(R.id.ll_info);
            cover.setRoundRectCrop(0, 0, 1, 1, 0.023f, 0.036f, Path.Direction.CW);
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    /**
     * Post grid holder: the three count texts are filled from the post's blocks, and the rating
     * block is always hidden during binding.
     */
    private class PostGridHolder extends RecyclerView.ViewHolder {
        FNCropImageView cover;
        FNCropImageView avatar;
        TextView title;
        TextView creationDate;
        TextView pinCount;
        TextView routeCount;
        TextView pictureCount;
        TextView detail;
        LinearLayout info;
        LinearLayout ratingInfo;
        ImageView favorite;
        ImageView more;
        FrameLayout selectFrame;

        PostGridHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_cover);
            avatar = itemView.findViewById(R.id.iv_avatar);
            title = itemView.findViewById(R.id.tv_title);
            creationDate = itemView.findViewById(R.id.tv_creation_date);
            pinCount = itemView.findViewById(R.id.tv_pin_count);
            routeCount = itemView.findViewById(R.id.tv_route_count);
            pictureCount = itemView.findViewById(R.id.tv_picture_count);
            detail = itemView.findViewById(R.id.tv_detail);
            info = itemView.findViewById(R.id.ll_info);
            ratingInfo = itemView.findViewById(R.id.ll_rating_info);
            favorite = itemView.findViewById(R.id.iv_favorite);
            more = itemView.findViewById(R.id.iv_more);
            selectFrame = itemView.findViewById(R.id.fl_select);
            cover.setRoundRectCrop(0, 0, 1, 1, 0.062f, 0.062f, Path.Direction.CW);
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    /**
     * Makes its height equal to its width whenever the width is exact. For example, a width spec
     * of exactly 360 pixels turns the height spec into exactly 360, giving a square cell. With an
     * AT_MOST or UNSPECIFIED width, the parent's height spec passes through unchanged.
     */
    private class ExactWidthFrameLayout extends FrameLayout {
        public ExactWidthFrameLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ?
                            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY) :
                            heightMeasureSpec);
        }
    }

    /**
     * Receives every tap from the rows and answers the selection questions asked during binding.
     * The adapter never stores selection itself, so after the implementer changes what the
     * is-selected methods return, the affected rows have to be bound again to show it.
     */
    public interface ItemActionListener {
        /**
         * Fired by a tap anywhere on a post row or cell; the post may be null when the item had
         * none.
         */
        void onPostClick(Post post);

        /**
         * Fired by tapping the image of a route row or cell.
         */
        void onRouteClick(PullRouteModel route);

        void onDrawingClick(DrawingItem drawing);

        /**
         * Asked for point rows and for media rows, keyed by the point id. It is asked again on
         * each media tap, to choose between the photo select and deselect callbacks.
         */
        boolean isPointSelected(long id);

        void onPointClick(PointModel point);

        /**
         * Called with the owning point and the media file when the point is not reported selected
         * at tap time.
         */
        void onPointPhotoSelect(PointModel pin, CachedFile photo);

        void onPostDetailClick(Post post);

        void onRouteMore(PullRouteModel route);

        void onDrawingMore(DrawingItem drawing);

        boolean isRouteSelected(long id);

        /**
         * Receives the whole MapObject; only the report button of route list rows calls it.
         */
        void onItemReport(MapObject item);

        /**
         * Wired to the first trailing button of regular and audio-guide list rows.
         */
        void onPointDislike(PointModel pin);

        void onPointPhotoDeselect(PointModel pin, CachedFile photo);

        void onPostMore(Post post);

        /**
         * Keyed by getDrawingId, and asked twice per drawing bind, once for the icon and once for
         * the border.
         */
        boolean isDrawingSelected(long id);

        void onPointMore(PointModel pin);

        void onPostFavorite(Post post);

        /**
         * A true answer puts a post row into detail mode instead of showing a checkbox.
         */
        boolean isPostSelected(long id);

        /**
         * Fired by the select checkbox of point, drawing and route rows, with the whole MapObject
         * so one callback covers every type.
         */
        void onItemSelect(MapObject item);
    }
}
