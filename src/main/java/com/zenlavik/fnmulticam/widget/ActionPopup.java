/*
 * Shows adapter-supplied views as a vertical menu inside a full-screen popup whose dimmed backdrop
 * dismisses it when tapped. Tapping an item reports its adapter position to the ItemClickListener
 * and then dismisses the popup. A static reference to the last shown popup lets each show call
 * first dismiss whichever popup was shown before. On API 24 the drop-down calls are turned into
 * showAtLocation with computed screen coordinates. On API 25 the popup is sized to the screen
 * minus the anchor offsets, and it is resized when the orientation changes.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.StyleRes;

public class ActionPopup extends PopupWindow implements View.OnClickListener {
    /**
     * Shared by all instances; set by each show path and cleared in dismiss.
     */
    private static ActionPopup shownPopup;

    private LinearLayout itemContainer;
    /**
     * Starts false and is never reset, so the slide-in runs only on the first changed layout of
     * this instance.
     */
    private boolean animationPlayed;
    private WindowManager windowManager;
    /**
     * Screen coordinates where the popup content begins; they are subtracted from the screen size
     * in updateSizeForOrientation.
     */
    private int xOffset;
    private int yOffset;
    private View anchor;

    private ItemClickListener listener;

    public ActionPopup(final Context context, boolean paddingRight) {
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setAnimationStyle(StyleRes.mc_PopupAnimation);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // The root fills the popup window, so it receives configuration changes while the popup is
        // shown.
        LinearLayout root = new LinearLayout(context) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);

                updateSizeForOrientation(newConfig.orientation, true);
            }
        };
        // The root has no position tag, so a tap outside the items only dismisses the popup.
        root.setOnClickListener(this);
        root.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
        animationPlayed = false;

        itemContainer = new LinearLayout(context) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);

                // Play animation once only
                if (changed && !animationPlayed) {
                    animationPlayed = true;

                    int count = itemContainer.getChildCount();
                    // The container height is split evenly among the items; for example, 300 px
                    // with 3 items gives 100 px, so item 0 starts 100 px higher, item 2 starts 300
                    // px higher, and all slide into place over 200 ms.
                    int itemHeight = count > 0 ? ((b - t) / count) : 0;

                    for (int i = 0; i < count; i++) {
                        View item = itemContainer.getChildAt(i);

                        TranslateAnimation ani = new TranslateAnimation(0, 0, -(i + 1) * itemHeight, 0);
                        ani.setDuration(200);
                        item.startAnimation(ani);
                    }
                }
            }
        };
        itemContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        // Without this, the items line up at the start edge.
        if (!paddingRight) root.setGravity(Gravity.END);
        root.addView(itemContainer);

        // An empty drawable gives the window a non-null background while drawing nothing over the
        // root's own dim background.
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setContentView(root);
    }

    /**
     * Only acts on API 25 after a show call has set the anchor. The screen's shorter side is width
     * in portrait and height in landscape, so the result does not depend on how getSize reported
     * the display. For example, with 1080x1920 in portrait and yOffset 300, the size is 1080x1620.
     */
    private void updateSizeForOrientation(int orientation, boolean updateView) {
        if (anchor != null && Build.VERSION.SDK_INT == 25) {
            int width, height;

            Point screenSize = new Point();
            windowManager.getDefaultDisplay().getSize(screenSize);

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = screenSize.x < screenSize.y ? screenSize.x : screenSize.y;
                height = screenSize.x > screenSize.y ? screenSize.x : screenSize.y;
            } else {
                width = screenSize.x > screenSize.y ? screenSize.x : screenSize.y;
                height = screenSize.x < screenSize.y ? screenSize.x : screenSize.y;
            }

            // updateView is true only when called from a configuration change on the showing
            // window; the show methods pass false so the size is set before showing.
            if (updateView) {
                // Update current popup window
                update(anchor, width - xOffset, height - yOffset);
            } else {
                // Set for later update
                setWidth(width - xOffset);
                setHeight(height - yOffset);
            }
        }
    }

    /**
     * A non-null adapter appends views after any existing children; null removes them all. Each
     * view is tagged with its adapter index, and views that are null are skipped without shifting
     * the indices of the others.
     */
    public void setAdapter(ListAdapter adapter) {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); ++i) {
                View v = adapter.getView(i, null, null);
                if (v != null) {
                    v.setTag(IdRes.mc_position, i);
                    v.setOnClickListener(this);
                    itemContainer.addView(v);
                }
            }
        } else {
            itemContainer.removeAllViews();
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        shownPopup = null;
    }

    @Override
    public void onClick(View v) {
        // The listener runs before dismiss, so it can still use the popup.
        Object position = v.getTag(IdRes.mc_position);
        if (position != null && listener != null)
            listener.onItemClick(this, v, (Integer) position);
        dismiss();
    }

    @Override
    public void showAsDropDown(View anchor) {
        int[] location = new int[2];
        // For example, an anchor at (40, 100) that is 60 px tall gives offsets (40, 160), the
        // point just below its bottom edge.
        anchor.getLocationOnScreen(location);
        xOffset = location[0];
        yOffset = location[1] + anchor.getHeight();

        this.anchor = anchor;
        updateSizeForOrientation(anchor.getResources().getConfiguration().orientation, false);

        // On API 24 the call goes through this class's showAtLocation, which also dismisses the
        // previously shown popup and records this one.
        if (Build.VERSION.SDK_INT != 24) {
            if (shownPopup != null && shownPopup.isShowing()) shownPopup.dismiss();
            super.showAsDropDown(anchor);
            shownPopup = this;
        } else showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // xoff and yoff are added on top of the anchor's bottom-left corner; for example, (40,
        // 100), height 60, xoff 10 and yoff 5 give (50, 165).
        xOffset = location[0] + xoff;
        yOffset = location[1] + anchor.getHeight() + yoff;

        this.anchor = anchor;
        updateSizeForOrientation(anchor.getResources().getConfiguration().orientation, false);

        if (Build.VERSION.SDK_INT != 24) {
            if (shownPopup != null && shownPopup.isShowing()) shownPopup.dismiss();
            super.showAsDropDown(anchor, xoff, yoff);
            shownPopup = this;
        } else showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        xOffset = location[0] + xoff;
        yOffset = location[1] + anchor.getHeight() + yoff;

        this.anchor = anchor;
        updateSizeForOrientation(anchor.getResources().getConfiguration().orientation, false);

        if (Build.VERSION.SDK_INT != 24) {
            if (shownPopup != null && shownPopup.isShowing()) shownPopup.dismiss();
            super.showAsDropDown(anchor, xoff, yoff, gravity);
            shownPopup = this;
        } else showAtLocation(anchor, gravity, xOffset, yOffset);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Stores the coordinates and parent so later orientation resizes measure from this point.
        xOffset = x;
        yOffset = y;
        anchor = parent;

        if (shownPopup != null && shownPopup.isShowing()) shownPopup.dismiss();
        super.showAtLocation(parent, gravity, x, y);
        shownPopup = this;
    }

    public interface ItemClickListener {
        void onItemClick(ActionPopup parent, View v, int position);
    }
}
