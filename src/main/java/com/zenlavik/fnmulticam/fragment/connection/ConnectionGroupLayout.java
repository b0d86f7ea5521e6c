/*
 * Shows up to four camera tiles in a grid that fills this layout, with a placeholder tile when no
 * camera is present. Each child carries two view tags: its grid slot under mc_position, and its
 * CameraDevice (or a string for the placeholder) under mc_camera. Children enter through the
 * overridden addView, which assigns the next slot and attaches the touch listener. They leave
 * through removeView, which closes the gap in slot numbers, and layoutChildren then turns slot
 * numbers into margins and sizes. Dragging a tile swaps slots with the tile under the finger,
 * while a tap without movement reports the tile's camera to the click listener.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.net.ViewScaler;

import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.util.SwipeDetector;

import java.util.ArrayList;
import java.util.Arrays;

public class ConnectionGroupLayout extends RelativeLayout {
    /**
     * Receives the camera of a tile that was touched and released without moving; the placeholder
     * tile never triggers it.
     */
    public interface OnCameraClickListener{
        void onCameraClick(CameraDevice device);
    }
    /**
     * Placeholder tile, created once and attached again whenever the last camera is removed.
     */
    private View defaultView;
    private SwipeDetector touchTracker;
    /**
     * Raw touch position minus the tile's translation at ACTION_DOWN, so that translation = raw
     * position − this value keeps the finger's offset inside the tile while dragging.
     */
    private float downRawX, downRawY;
    /**
     * Slot of the tile being dragged, or -1 when no drag is active; layoutChildren leaves that
     * tile's params untouched.
     */
    private int dragFromPosition = -1;
    /**
     * Last measured size, used so a relayout is posted only when the size changes.
     */
    private int lastWidth, lastHeight;
    private OnCameraClickListener cameraClickListener;

    public ConnectionGroupLayout(Context context) {
        super(context);
        initView();
    }

    public ConnectionGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ConnectionGroupLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Without splitting, a second finger is not dispatched to another tile as its own gesture,
        // which would overwrite the shared drag fields.
        setMotionEventSplittingEnabled(false);
        defaultView = LayoutInflater.from(getContext()).inflate(LayoutRes.mc_adapter_connectiongroupitem, null);
        TextView nameTxt = (TextView) defaultView.findViewById(IdRes.txt_name);
        nameTxt.setText(StringRes.fn_title_no_live_view);
        nameTxt.setTextColor(Color.WHITE);
        nameTxt.setBackgroundResource(ColorRes.mc_connection_default_preview_bg);
        nameTxt.setSelected(true);
        // The string tag marks the placeholder: it fails the CameraDevice checks in getCameraList
        // and the tap handler, and never equals a device in removeCamera.
        defaultView.setTag(IdRes.mc_camera, "default_camera");
        // Goes through the overridden addView, so the placeholder gets slot 0 and the touch
        // listener.
        addView(defaultView);
    }

    /**
     * Maps each child's slot to margins and size for the current child count: one child fills the
     * view, two split it into left and right halves, three put slot 0 across the top half and
     * slots 1 and 2 side by side below, and four form a 2x2 grid. At 1080x1920 with three
     * children, slot 2 gets leftMargin 540, topMargin 960 and size 540x960.
     */
    private void layoutChildren() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Children added through the overridden addView carry this tag.
            int position = (int) child.getTag(IdRes.mc_position);
            // The dragged tile keeps its params while it follows the finger; it is placed again on
            // ACTION_UP.
            if (position == dragFromPosition)
                continue;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child.getLayoutParams();
            if (childCount == 1) {
                lp.topMargin = 0;
                lp.leftMargin = 0;
                lp.width = LayoutParams.MATCH_PARENT;
                lp.height = LayoutParams.MATCH_PARENT;
            } else if (childCount == 2) {
                if (position == 0) {
                    lp.topMargin = 0;
                    lp.leftMargin = 0;
                    lp.width = getWidth() / 2;
                    lp.height = LayoutParams.MATCH_PARENT;
                } else if (position == 1) {
                    lp.topMargin = 0;
                    lp.leftMargin = getWidth() / 2;
                    lp.width = getWidth() / 2;
                    lp.height = LayoutParams.MATCH_PARENT;
                }
            } else if (childCount == 3) {
                if (position == 0) {
                    lp.topMargin = 0;
                    lp.leftMargin = 0;
                    lp.width = LayoutParams.MATCH_PARENT;
                    lp.height = getHeight() / 2;
                } else if (position == 1) {
                    lp.topMargin = getHeight() / 2;
                    lp.leftMargin = 0;
                    lp.width = getWidth() / 2;
                    lp.height = getHeight() / 2;
                } else if (position == 2) {
                    lp.topMargin = getHeight() / 2;
                    lp.leftMargin = getWidth() / 2;
                    lp.width = getWidth() / 2;
                    lp.height = getHeight() / 2;
                }
            } else if (childCount == 4) {
                if (position == 0) {
                    lp.topMargin = 0;
                    lp.leftMargin = 0;
                    lp.width = getWidth() / 2;
                    lp.height = getHeight() / 2;
                } else if (position == 1) {
                    lp.topMargin = 0;
                    lp.leftMargin = getWidth() / 2;
                    lp.width = getWidth() / 2;
                    lp.height = getHeight() / 2;
                } else if (position == 2) {
                    lp.topMargin = getHeight() / 2;
                    lp.leftMargin = 0;
                    lp.width = getWidth() / 2;
                    lp.height = getHeight() / 2;
                } else if (position == 3) {
                    lp.topMargin = getHeight() / 2;
                    lp.leftMargin = getWidth() / 2;
                    lp.width = getWidth() / 2;
                    lp.height = getHeight() / 2;
                }
            }
            child.setLayoutParams(lp);
        }
    }

    /**
     * Removes the first tile whose camera tag equals device, then brings back the placeholder if
     * no tile is left, so the layout is not left empty.
     */
    public void removeCamera(CameraDevice device) {
        if(device == null)
            return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTag(IdRes.mc_camera).equals(device)) {
                removeView(child);
                break;
            }
        }
        if (getChildCount() == 0) {
            addView(defaultView);
        }
    }

    /**
     * Adds a tile showing the device name on the given background; the context must be an Activity
     * because of the cast below. With four tiles already shown, the overridden addView returns
     * without adding the new tile.
     */
    public void addCamera(CameraDevice device, int bgRes) {
        if(device == null)
            return;
        // The placeholder leaves as soon as a real camera is added. It is removed only while it is
        // attached, so its old slot never renumbers the cameras.
        if (defaultView.getParent() == this)
            removeView(defaultView);
        Activity activity = (Activity) getContext();
        ViewScaler scaler = new ViewScaler(activity, 1080, 1920, 0);
        View view = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_connectiongroupitem, null);
        scaler.scaleViewTree(view);
        TextView nameTxt = (TextView) view.findViewById(IdRes.txt_name);
        nameTxt.setText(device.name);
        nameTxt.setBackgroundResource(bgRes);
        nameTxt.setSelected(true);
        view.setTag(IdRes.mc_camera, device);
        addView(view);
    }

    /**
     * Every addView overload of ViewGroup ends here. The new child's slot is the child count
     * before insertion; for example, with slots 0 and 1 in use the new child gets slot 2 and the
     * grid switches to the three-tile arrangement.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (getChildCount() > 3) {
            return;
        }
        child.setOnTouchListener(touchListener);
        child.setTag(IdRes.mc_position, getChildCount());
        super.addView(child, index, params);
        layoutChildren();
    }

    /**
     * Counts the placeholder too, so it returns 1 when no camera is shown.
     */
    public int getCameraCount() {
        return getChildCount();
    }
    /**
     * Orders cameras by grid slot rather than by child order, which bringToFront changes. Slots
     * without a CameraDevice stay null, so with only the placeholder shown the result is a
     * one-element list holding null.
     */
    public ArrayList<CameraDevice> getCameraList() {
        CameraDevice[] cameraList = new CameraDevice[getChildCount()];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTag(IdRes.mc_camera) instanceof CameraDevice)
                cameraList[(Integer) child.getTag(IdRes.mc_position)] = (CameraDevice) child.getTag(IdRes.mc_camera);
        }
        return new ArrayList<>(Arrays.asList(cameraList));
    }

    /**
     * Handles drag-to-swap and tap for each tile; a SwipeDetector created per gesture decides
     * whether the touch has moved.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float eventX = event.getRawX();
            float eventY = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchTracker = new SwipeDetector(view.getContext());
                    touchTracker.handleTouchEvent(event);
                    downRawX = eventX - view.getTranslationX();
                    downRawY = eventY - view.getTranslationY();
                    // Records the tile's slot so layoutChildren skips it and a swap knows which
                    // slot it leaves.
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (view == child) {
                            dragFromPosition = (int) child.getTag(IdRes.mc_position);
                        }
                    }
                    // Draws the dragged tile above the others; this reorders children but not
                    // their slot tags.
                    view.bringToFront();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchTracker.handleTouchEvent(event);
                    // Until the detector reports movement the tile stays put, so small jitters
                    // still count as a tap.
                    if (touchTracker.hasMoved()) {
                        view.setTranslationX(eventX - downRawX);
                        view.setTranslationY(eventY - downRawY);
                        for (int i = 0; i < getChildCount(); i++) {
                            View swapItem = getChildAt(i);
                            if (swapItem != view) {
                                // view.getX() includes the translation and event.getX() is
                                // relative to the tile, so their sum is the finger position in
                                // this layout's coordinates.
                                float centerX = view.getX() + event.getX();
                                float centerY = view.getY() + event.getY();
                                // Swap grid positions with the child under the touch point
                                if (centerX > swapItem.getX() && centerX < swapItem.getX() + swapItem.getWidth()
                                        && centerY > swapItem.getY() && centerY < swapItem.getY() + swapItem.getHeight()) {
                                    // Dragging slot 0 over slot 3 gives the dragged tile slot 3
                                    // and the other tile slot 0; the relayout then moves only the
                                    // other tile into the vacated slot, since the dragged one is
                                    // skipped.
                                    int newPosition = (int) swapItem.getTag(IdRes.mc_position);
                                    view.setTag(IdRes.mc_position, newPosition);
                                    swapItem.setTag(IdRes.mc_position, dragFromPosition);
                                    dragFromPosition = newPosition;
                                    layoutChildren();
                                    // Only one swap per move event.
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Translation and the drag slot are cleared first, so the relayout after a
                    // drag snaps the dropped tile into its current slot's margins.
                    view.setTranslationX(0);
                    view.setTranslationY(0);
                    dragFromPosition = -1;
                    // A touch that never moved is a tap: the tile's camera is reported if it holds
                    // one, and the placeholder's string tag is ignored.
                    if (!touchTracker.hasMoved()) {
                        Object object = view.getTag(IdRes.mc_camera);
                        if (object != null) {
                            if (cameraClickListener != null && object instanceof CameraDevice)
                                cameraClickListener.onCameraClick((CameraDevice) object);
                        }
                        return true;
                    }
                    layoutChildren();
                    return true;
            }
            return true;
        }
    };

    /**
     * getWidth() and getHeight(), which layoutChildren reads, take the new size only after the
     * layout pass, so the relayout is posted to run afterwards, and only when the measured size
     * differs from the last one.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (lastWidth != width || lastHeight != height) {
            lastWidth = width;
            lastHeight = height;
            post(new Runnable() {
                @Override
                public void run() {
                    int newWidth = getMeasuredWidth();
                    int newHeight = getMeasuredHeight();
                    // The posted relayout is skipped when both measured dimensions differ from the
                    // recorded size.
                    if (lastWidth != newWidth && lastHeight != newHeight)
                        return;
                    layoutChildren();
                }
            });
        }
    }

    /**
     * Removes the view, then moves each slot above the removed one down by one so slots stay
     * 0..n-1, as layoutChildren and the array in getCameraList require. For example, removing slot
     * 1 of three turns slot 2 into slot 1; a view without a slot tag leaves the numbers unchanged.
     */
    @Override
    public void removeView(View view) {
        super.removeView(view);
        int viewPosition = -1;
        if (view != null && view.getTag(IdRes.mc_position) != null)
            viewPosition = (int) view.getTag(IdRes.mc_position);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int newPosition = (int)child.getTag(IdRes.mc_position);
            if (viewPosition != -1 && newPosition > viewPosition)
                child.setTag(IdRes.mc_position, newPosition - 1);
        }
        layoutChildren();
    }

    /**
     * Passing null stops tap reports, since the tap handler checks for a null listener.
     */
    public void setOnCameraClickListener(OnCameraClickListener listener){
        this.cameraClickListener = listener;
    }
}
