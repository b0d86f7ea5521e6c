/*
 * Shows a group's pins in a sliding-up panel whose RecyclerView is either a one-column list or a
 * two-column grid. setData and removePin store the pins and members and call loadPins. loadPins
 * bumps loadVersion and starts a PinLoadTask on a worker thread. That task's result reaches
 * PinRefreshRunnable, which fills the adapter, sizes the content to the panel state and posts
 * ScrollRefreshRunnable to look up addresses for the visible rows. loadVersion is shared with
 * those classes so that a stale load is dropped, and loadingAddresses is shared with the scroll
 * listener so that a drag stops an address pass.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.adapter.MapPin;
import com.alrivel.doweing.fragment.group.adapter.PinListAdapter;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class GroupClusterSlidingUpPanel extends SlidingUpPanel {
    /**
     * Also used by PinLoadTask as the tag of its timing event.
     */
    static final String TAG = GroupClusterSlidingUpPanel.class.getSimpleName();

    /**
     * One span in list mode and two in grid mode; PinRefreshRunnable sets the span count and
     * orientation on every refresh.
     */
    GridLayoutManager layoutManager;

    FrameLayout progressLayout;
    FrameLayout contentLayout;
    RecyclerView recyclerView;
    PinListAdapter adapter;
    LinearLayout emptyLayout;
    ImageView emptyImage;
    TextView emptyText, pinCount;

    private Group group;
    /**
     * The panel's own copies: setData replaces them and removePin shrinks them, and loadPins hands
     * them to PinLoadTask as they are.
     */
    private Collection<PointModel> pins = new ArrayList<>();
    private Collection<UserLocation> members = new ArrayList<>();

    /**
     * First visible position and pixel offset saved per filter, keyed by filterType, and written
     * out by onSaveInstanceState as flat triples.
     */
    private SparseArray<int[]> scrollStates = new SparseArray<>();
    /**
     * PinLoadTask builds rows only when this is 2; the pin button sets 2, but a restored state can
     * bring another value.
     */
    int filterType = 2;

    int displayMode = 0; // 0 for list mode; 1 for grid mode
    /**
     * Incremented by every loadPins call; PinLoadTask and PinRefreshRunnable compare their
     * captured copy with it and give up once a newer load has started.
     */
    int loadVersion = 0;

    private UserItem user;

    Listener listener;
    private ResponsiveScaler scaler;

    private RelativeLayout pinLayout;
    private ImageView modeSwitch;

    private TextView pinText;
    private ImageView pinIcon;

    /**
     * True while an address pass runs; volatile because the worker thread reads it in its loop
     * while the scroll listener clears it on the main thread.
     */
    private volatile boolean loadingAddresses = false;

    public GroupClusterSlidingUpPanel(Context context) {
        this(context, null);
    }

    public GroupClusterSlidingUpPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupClusterSlidingUpPanel(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaler = new ResponsiveScaler(context, 1080, 1920, 0);

        View panelView = LayoutInflater.from(context).inflate(R.layout.view_group_cluster_sliding_up,
                null, false);

        addView(panelView);
        // The whole inflated layout serves as the drag handle.
        setDragView(panelView);

        setPanelHeight(0);

        /* Skip the view setup in edit mode */
        if (isInEditMode()) return;

        pinLayout = panelView.findViewById(R.id.rl_pin);
        emptyLayout = panelView.findViewById(R.id.ll_content_empty);

        pinIcon = panelView.findViewById(R.id.img_pin);
        modeSwitch = panelView.findViewById(R.id.img_mode_switch);
        emptyImage = panelView.findViewById(R.id.img_content_empty);
        pinText = panelView.findViewById(R.id.txt_pin);

        recyclerView = panelView.findViewById(R.id.rv_main);
        emptyText = panelView.findViewById(R.id.txt_content_empty);
        pinCount = panelView.findViewById(R.id.txt_pin_count);

        contentLayout = panelView.findViewById(R.id.fl_content);
        progressLayout = panelView.findViewById(R.id.fl_progress);
        // Starts with one span; PinRefreshRunnable switches to two in grid mode.
        layoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(layoutManager);
        // Stops address lookups when a drag starts and begins a new pass when scrolling comes to
        // rest.
        recyclerView.addOnScrollListener(scrollListener);

        adapter = new PinListAdapter(scaler, new PinListAdapter.PinActionListener() {

            @Override
            public boolean isSelected(long pinId) {
                // With no listener, no pin counts as selected.
                return listener != null && listener.isSelected(pinId);
            }

            @Override
            public void onPointClick(PointModel pin) {
                if (listener != null) {
                    listener.onPinClick(GroupClusterSlidingUpPanel.this, pin);
                }

                // Rebinds every row so that isSelected is asked again after the click.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onPointMore(PointModel pin) {
                showMoreMenu(pin);
            }

            @Override
            public void onPointDislike(PointModel pin) {
            }
        });

        recyclerView.setAdapter(adapter);
        setScrollableView(recyclerView);

        LinearLayoutManager cadGridManager = new LinearLayoutManager(getContext());
        cadGridManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        pinLayout.setOnClickListener(clickListener);
        modeSwitch.setOnClickListener(clickListener);
    }

    /**
     * Reverse-geocodes the pin's coordinate in the device locale and returns the admin area
     * followed directly by the locality, with no separator; a missing part adds nothing. Returns
     * an empty string when the pin or coordinate is null, no address comes back, or the lookup
     * throws IOException. The call blocks, so its only caller is the address worker thread.
     */
    private String getAddressText(Context context, PointModel candidate) {
        String addressText = "";

        if (candidate != null) {
            LatLng2 latLng = candidate.getLatLng();

            if (latLng != null) {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                try {
                    List<Address> list = geocoder.getFromLocation(
                            latLng.latitude, latLng.longitude, 1);
                    if (list != null && list.size() > 0) {
                        Address address = list.get(0);
                        addressText += "" + (address.getAdminArea() != null ? address
                                .getAdminArea() : "")
                                + (address.getLocality() != null ? address.getLocality() : "");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return addressText;
    }

    /**
     * Updates the header icons to the current mode and filter, then bumps loadVersion and starts a
     * PinLoadTask for that version. With null pins the task builds no rows and PinRefreshRunnable
     * keeps the adapter's items, so callers pass null to re-lay out the current list (span count,
     * content height) without rebuilding it. focusSelected makes the refresh scroll to the
     * selected pin, and onLoaded runs only when no such scroll happened.
     */
    private void loadPins(Collection<PointModel> pins, Collection<UserLocation> members, boolean focusSelected, Runnable onLoaded) {
        Tracker.start();

        modeSwitch.setImageResource(displayMode == 0 ?
                R.drawable.ic_basic_grid_dk_normal
                : R.drawable.ic_basic_list_dk_normal);

        pinIcon.setImageResource(filterType == 2 ?
                R.drawable.icon_my_favorite_listbar_pin_selected
                : R.drawable.icon_my_favorite_listbar_pin);

        pinLayout.setBackgroundResource(filterType == 2 ?
                R.drawable.shadow_shape_pressed_bg
                : R.drawable.shadow_shape_bg);

        pinText.setTextColor(getResources().getColor(
                filterType == 2 ?
                        R.color.dw_white : R.color.dw_gray3));

        adapter.setListMode(this.displayMode == 0);
        loadVersion++;
        new RealmWorkerThread(new PinLoadTask(this, pins, loadVersion,
                members, focusSelected, onLoaded)).start();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Stays 0 for the mode switch; the pin button maps to filter 2.
            int function = 0;

            switch (v.getId()) {
                case R.id.img_mode_switch:
                    // Toggles between 0 and 1; the null-pin reload at the end of this method
                    // applies the new span count.
                    displayMode = displayMode == 0 ? 1 : 0;
                    break;

                case R.id.rl_pin:
                    function = 2;
                    break;
            }

            if (function != 0) {
                // Tapping the active filter again scrolls to the top and forgets that filter's
                // saved position, so switching back to it later starts at the top.
                if (function == filterType) {
                    recyclerView.smoothScrollToPosition(0);
                    scrollStates.remove(filterType);
                } else {
                    int[] currentState = new int[2];
                    // Records where the old filter's list stood: the first visible position and
                    // the edge of the first child. For example, position 5 with its top 30 px
                    // above the list is saved as [5, -30].
                    int scrollPosition = layoutManager.findFirstVisibleItemPosition();
                    int scrollOffset = 0;

                    if (layoutManager.getOrientation() == LinearLayoutManager.VERTICAL) {
                        scrollOffset = layoutManager.getChildCount() > 0 ? layoutManager.getDecoratedTop(layoutManager.getChildAt(0)) : 0;
                    } else {
                        scrollOffset = layoutManager.getChildCount() > 0 ? layoutManager.getDecoratedLeft(layoutManager.getChildAt(0)) : 0;
                    }

                    currentState[0] = scrollPosition;
                    currentState[1] = scrollOffset;
                    scrollStates.put(filterType, currentState);
                    filterType = function;

                    if (progressLayout.getVisibility() != View.VISIBLE) {
                        progressLayout.setVisibility(View.VISIBLE);
                    }

                    // After the reload, restores the new filter's saved position, or the top when
                    // none was saved; PinRefreshRunnable skips this callback when it scrolled to a
                    // selected pin.
                    loadPins(pins, members, true, new Runnable() {
                        public void run() {
                            int[] state = scrollStates.get(filterType);

                            if (state != null) {
                                layoutManager.scrollToPositionWithOffset(state[0], state[1]);
                            } else {
                                layoutManager.scrollToPositionWithOffset(0, 0);
                            }
                        }
                    });
                }
            } else {
                // Mode switch: re-lays out the existing items in the new mode and scrolls to the
                // selected pin.
                loadPins(null, null, true, null);
            }
        }
    };

    /**
     * Shows a bottom dialog of actions for a pin. Edit and delete get click handlers only when the
     * pin's user id equals the current user's; otherwise they are greyed and have no handler.
     * Share is greyed and has no handler for a pin that has a parent inside a SECRET group. The
     * method reads user and group, which only setData assigns, so setData must run first. Each
     * action calls the listener, if one is set, and dismisses the dialog.
     */
    private void showMoreMenu(final PointModel pin) {
        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pin_more_circle, null);

        scaler.scaleTree(contentView);
        dialog.setContentView(contentView);

        TextView btnEdit = (TextView) contentView.findViewById(R.id.txt_edit);
        TextView btnSend = (TextView) contentView.findViewById(R.id.txt_resend);
        TextView btnDelete = (TextView) contentView.findViewById(R.id.txt_delete);
        TextView btnShare = (TextView) contentView.findViewById(R.id.txt_share);
        TextView btnCancel = (TextView) contentView.findViewById(R.id.txt_cancel);

        btnEdit.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.GONE);
        btnShare.setVisibility(View.VISIBLE);
        btnDelete.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        // Full screen width, so the sheet spans the bottom edge.
        params.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(params);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

        dialog.show();

        if (pin.getUserId().equals(user.getUserId())) { // my own pin
            btnEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Tracker.start();
                    if (listener != null) {
                        listener.onEdit(GroupClusterSlidingUpPanel.this, pin);
                    }

                    dialog.dismiss();
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Tracker.start();

                    if (listener != null) {
                        listener.onDelete(GroupClusterSlidingUpPanel.this, pin);
                    }

                    dialog.dismiss();
                }
            });
        } else { // other users' pin
            btnDelete.setTextColor(getResources().getColor(R.color.dw_gray5));
            btnEdit.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        if (pin.getParentId() != null && this.group.getType() == com.alrivel.doweing.enums.Visibility.SECRET) {
            btnShare.setTextColor(getResources().getColor(R.color.dw_gray5));
        } else {
            btnShare.setVisibility(View.VISIBLE);
            btnShare.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Tracker.start();

                    if (listener != null) {
                        listener.onShare(GroupClusterSlidingUpPanel.this, pin);
                    }

                    dialog.dismiss();
                }
            });
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Tracker.start();
                dialog.dismiss();
            }
        });
    }

    /**
     * Fills in missing addresses for the rows on screen. The visible pins are copied on the
     * calling thread, then a worker geocodes each normal or audio-guide pin whose title is null
     * and posts the result back to the list. loadingAddresses prevents overlapping passes, and the
     * method returns at once when the adapter is empty.
     */
    final void loadVisibleAddresses() {
        if (this.adapter.getItemCount() == 0 || loadingAddresses) {
            return;
        }

        loadingAddresses = true;

        final int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
        final int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
        // The snapshot is taken here so that the worker never reads the adapter itself.
        final List<MapPin> visiblePins = new ArrayList<>();
        if (firstVisibleIndex != -1 && lastVisibleIndex != -1) {
            for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
                visiblePins.add(adapter.getItem(i));
            }
        }

        new Thread(new Runnable() {
            public void run() {

                // With no laid-out rows the flag is cleared here, so later passes still run.
                if (firstVisibleIndex == -1 || lastVisibleIndex == -1) {
                    loadingAddresses = false;
                    return;
                }

                for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
                    // i - firstVisibleIndex maps back into the snapshot; for example, rows 4 to 7
                    // read snapshot entries 0 to 3.
                    final MapPin pin = visiblePins.get(i - firstVisibleIndex);

                    // A drag, or the grid layout (its cells show no address), skips the remaining
                    // rows of this pass while the loop still runs to the end.
                    if (!loadingAddresses || !adapter.isListMode()) {
                        continue;
                    }

                    if (pin.type == MapPin.MapPinType.TYPE_NORMAL_PIN
                            || pin.type == MapPin.MapPinType.TYPE_AUDIO_GUIDE_PIN) {
                        if (pin.title == null) {
                            // An empty result is stored as well, so after a failed lookup the
                            // title is no longer null and this pin is not geocoded again.
                            final String title = getAddressText(getContext(), pin.time);

                            final int position = i;
                            recyclerView.post(new Runnable() {
                                public void run() {
                                    pin.title = title;
                                    // The list may have been reloaded during the lookup, so the
                                    // row is redrawn only if the same pin object still sits at
                                    // that position; the title is set on the pin either way.
                                    if (position < adapter.getItemCount() && adapter.getItem(position) == pin) {
                                        adapter.notifyItemChanged(position);
                                    }
                                }
                            });
                        }
                    }
                }

                // Also reached after a drag has cleared the flag, so this line only marks the pass
                // as finished.
                loadingAddresses = false;
            }
        }).start();
    }

    /**
     * Clears the flag that the worker checks on each row, so a running pass skips its remaining
     * rows.
     */
    private void stopAddressLoading() {
        loadingAddresses = false;
    }

    /**
     * Re-lays out the list whenever the panel settles into collapsed, anchored or expanded, so
     * that PinRefreshRunnable resizes the content area for the new state; a change out of HIDDEN
     * is ignored.
     */
    private SlidingUpPanel.PanelSlideListener slidingPanelSlideListener = new SlidingUpPanel.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState,
                                        SlidingUpPanel.PanelState newState) {
            if (previousState == SlidingUpPanel.PanelState.HIDDEN) return;

            switch (newState) {
                case COLLAPSED:
                case ANCHORED:
                case EXPANDED:
                    loadPins(null, null, false, null);
                    break;
            }
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // A drag cancels the current address pass; reaching idle starts a pass for the rows
            // now visible; the settling state does neither.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                stopAddressLoading();
            } else {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    loadVisibleAddresses();
                }
            }
        }
    };

    /**
     * Stores the group and user that showMoreMenu reads and copies both collections, so removePin
     * changes the panel's copy rather than the caller's; then reloads without focusing a
     * selection.
     */
    public void setData(Group group, UserItem user, Collection<PointModel> pins, Collection<UserLocation> members) {
        Tracker.start();

        this.group = group;
        this.user = user;
        this.pins = new ArrayList<>(pins);
        this.members = new ArrayList<>(members);

        loadPins(this.pins, this.members, false, null);
    }

    public void removePin(PointModel pin) {
        // Reloads only when the pin was present, and hides the panel once the last pin is gone,
        // after that reload has been started.
        if (pins.remove(pin)) {
            loadPins(pins, members, false, null);

            if (pins.size() == 0) {
                hidePanel();
            }
        }
    }

    public void hidePanel() {
        Tracker.start();
        setPanelState(SlidingUpPanel.PanelState.HIDDEN);
    }

    public boolean isHidden() {
        return getPanelState() == SlidingUpPanel.PanelState.HIDDEN;
    }

    /**
     * Moves the panel one stage down: expanded goes to anchored, and collapsed or anchored go to
     * hidden. Returns true when the state changed or the panel is being dragged (which is left
     * unchanged), and false when it is already hidden or in any other state.
     */
    public boolean togglePanel() {
        Tracker.start();
        SlidingUpPanel.PanelState newState;

        switch (getPanelState()) {
            case HIDDEN:
                return false;

            case EXPANDED:
                newState = SlidingUpPanel.PanelState.ANCHORED;
                break;

            case COLLAPSED: // Intend to fall through...
            case ANCHORED:
                newState = SlidingUpPanel.PanelState.HIDDEN;
                break;

            case DRAGGING:
                return true;

            default:
                return false;
        }

        setPanelState(newState);
        return true;
    }

    public void refresh() {
        Tracker.start();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Opens only a hidden panel, and to the anchored state; a panel that is already open keeps its
     * state.
     */
    public void showPanel() {
        Tracker.start();
        if (getPanelState() == SlidingUpPanel.PanelState.HIDDEN) {
            setPanelState(SlidingUpPanel.PanelState.ANCHORED);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so the slide listener is registered
        // only while the view is attached.
        addPanelSlideListener(slidingPanelSlideListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        removePanelSlideListener(slidingPanelSlideListener);
        super.onDetachedFromWindow();
    }

    /**
     * On a size change, sets the parallax offset to two sevenths of the new height; for example,
     * 1400 px gives 400. A zero height is skipped, and an unchanged offset is not set again.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            int height = b - t;
            if (height != 0) {
                int offset = height * 2 / 7;
                if (getParallaxOffset() != offset) {
                    setParallaxOffset(offset);
                }
            }
        }
    }

    /**
     * Reads what onSaveInstanceState wrote (mode, filter and scrollStates as flat triples) and
     * passes the wrapped superState on to the superclass. Reloads the current pins only when the
     * restored mode or filter differs from the present one. A state that is not a Bundle goes
     * straight to the superclass.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        boolean reload = false;

        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            int displayMode = bundle.getInt("mDisplayMode");
            int filterType = bundle.getInt("mFilter");
            ArrayList<Integer> listInstance = bundle.getIntegerArrayList("mListInstanceState");
            int[] listPosition;

            reload = displayMode != this.displayMode || filterType != this.filterType;
            this.displayMode = displayMode;
            this.filterType = filterType;

            if (listInstance != null) {
                // Steps by three: filter key, then position, then offset.
                for (int i = 0; i < listInstance.size(); i += 3) {
                    final int mode = listInstance.get(i);
                    listPosition = new int[2];
                    listPosition[0] = listInstance.get(i + 1);
                    listPosition[1] = listInstance.get(i + 2);
                    scrollStates.put(mode, listPosition);
                }
            }

            state = bundle.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
        if (reload) loadPins(pins, members, false, null);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the superclass state in a Bundle together with mode, filter and scrollStates
        // flattened as key, position, offset; for example, {2: [5, -30]} becomes [2, 5, -30].
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt("mDisplayMode", this.displayMode);
        bundle.putInt("mFilter", this.filterType);

        int key;
        int[] value;
        ArrayList<Integer> list = new ArrayList<>();

        for (int i = 0; i < this.scrollStates.size(); i++) {
            key = this.scrollStates.keyAt(i);
            value = this.scrollStates.valueAt(i);
            list.add(key);
            list.add(value[0]);
            list.add(value[1]);
        }

        bundle.putIntegerArrayList("mListInstanceState", list);
        return bundle;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The adapter calls isSelected, and so does PinRefreshRunnable when focusing a selected pin;
     * the other methods forward row taps and menu actions.
     */
    public interface Listener {
        void onPinClick(GroupClusterSlidingUpPanel panel, PointModel pin);

        boolean isSelected(long pinId);

        void onEdit(GroupClusterSlidingUpPanel panel, PointModel candidate);

        void onDelete(GroupClusterSlidingUpPanel panel, PointModel candidate);

        void onShare(GroupClusterSlidingUpPanel panel, PointModel candidate);
    }
}
