/*
 * Builds a full-screen dialog around a ViewPager2 whose pages come from a caller's adapter wrapped
 * in LoopAdapter, and plays a circular reveal on show and a circular collapse before dismissal.
 * The constructor builds the view tree once. Each show() creates a new Dialog, attaches the same
 * container and registers the page callback, and the dismiss listener unregisters it again.
 * Outside mode 1 the callback maps pager positions back to the caller's indices and dismisses when
 * a mask page is selected, so swiping past either end closes the dialog. Mode 1 instead adds a
 * hide button and a peeking, scaled layout for neighbouring pages.
 */
package com.alrivel.doweing.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.widget.ResponsiveScaler;

public class SlidingDialog {

    private Context context;
    private int mode;
    private RelativeLayout root;
    private ViewPager2 pager;
    private LinearLayout container;
    private Dialog dialog;
    private RecyclerView.Adapter adapter;
    private DialogPageListener listener;
    private boolean cancelable = true;
    private ImageView hideButton;

    private ResponsiveScaler scaler;
    private boolean layoutInitialized = false;

    public SlidingDialog(Context context, int mode) {
        this.context = context;
        this.mode = mode;
        // Built with a 1080 by 1920 reference size and applied to the container tree on every
        // show().
        scaler = new ResponsiveScaler(context, 1080, 1920, 1);

        ViewGroup.LayoutParams container_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams pager_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        ViewGroup.LayoutParams outer_layout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup.LayoutParams layout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout layout = new LinearLayout(context);
        FrameLayout inner_layout = new FrameLayout(context);
        root = new RelativeLayout(context);
        root.setLayoutParams(layout_params);
        pager = new ViewPager2(context);
        pager.setLayoutParams(pager_params);
        // Starts as the pager itself, so outside mode 1 the final addView adds the pager after
        // root; mode 1 adds the pager itself and swaps this for the hide button, which then sits
        // above the pager.
        View close_button = pager;

        if (this.mode == 1) {
            RecyclerView r = null;
            // Looks among the pager's children for its inner RecyclerView so the spacing
            // decoration and unclipped drawing apply to the page items themselves.
            for(int i = 0; i<pager.getChildCount(); i++)
                if (pager.getChildAt(i) instanceof RecyclerView) {
                    r = (RecyclerView)pager.getChildAt(i);
                    r.addItemDecoration(new SpacingDecoration());
                    r.setClipChildren(false);
                }
            if (r != null) {
                pager.setOffscreenPageLimit(1);
                pager.setPageTransformer(new ScaleTransformer());
                // Left and right padding, combined with clipping turned off, leaves room where the
                // neighbouring pages stay partly visible.
                pager.setPadding(100,0,50,0);
                pager.setClipChildren(false);
                pager.setClipToPadding(false);
            } else {
                // Without an inner RecyclerView the pages are only separated by a 30 px margin.
                pager.setPageTransformer(new MarginPageTransformer(30));
            }
            FrameLayout.LayoutParams hide_button_params = new FrameLayout.LayoutParams(
                    172,
                    172
            );
            hide_button_params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            hide_button_params.bottomMargin = 70;
            hideButton = new ImageView(context);
            hideButton.setLayoutParams(hide_button_params);
            hideButton.setImageResource(R.drawable.btn_aci_dialog_hide);
            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapses the view; the collapse then dismisses the dialog when it ends.
                    animateVisibility(false);
                }
            });
            close_button = hideButton;
            inner_layout.addView(root);
            inner_layout.addView(pager);
        } else {
            inner_layout.addView(root);
        }
        inner_layout.addView(close_button);
        inner_layout.setLayoutParams(outer_layout_params);
        layout.setLayoutParams(container_params);
        layout.setGravity(Gravity.CENTER);
        layout.addView(inner_layout);
        // The container is the view given to the dialog and the one the circular animations run
        // on.
        container = layout;
    }

    public void dismiss() {
        // Closes at once without the collapse animation; does nothing if the dialog was never
        // shown or is already closed.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public void setPage(int page, boolean animate) {
        pager.setCurrentItem(page, animate);
    }

    public void setAdapter(RecyclerView.Adapter _adapter) {
        // Each call wraps the adapter in a new LoopAdapter, so getAdapter() returns the wrapper,
        // whose count includes the masks; null clears the pager.
        adapter = _adapter != null ? new LoopAdapter(_adapter, mode) : null;
        pager.setAdapter(adapter);
    }

    public void setListener(DialogPageListener _listener) {
        listener = _listener;
    }

    /*
     * Outside mode 1 the first and last pages are masks: values are shifted by one
     * and reaching a mask page dismisses the dialog
     */
    private ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
            if (listener != null) {
                // The position > 0 guard keeps scrolling out of the leading mask at 0 instead of
                // -1; between adapter positions 2 and 3 the listener gets 1.
                if (mode != 1 && position > 0)
                    position -= 1;
                listener.onPageScrolled(position, positionOffset, positionOffsetPixel);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (mode != 1 && adapter != null) {
                // Dismisses on the first and last adapter positions, the masks; with 3 real pages
                // (count 5), positions 0 and 4 dismiss.
                if (position == 0 || position == adapter.getItemCount() - 1) {
                    dismiss();
                    return;
                }
            }
            if (listener != null) {
                // Real pages are at 1 or more here, so the listener gets a 0-based index: adapter
                // position 1 reports 0.
                if (mode != 1 && position > 0)
                    position -= 1;
                listener.onPageSelected(position);
            }
        }
    };

    public void animateVisibility(final boolean visible) {
        // The dialog is captured now, so the end listener dismisses the dialog that was current
        // when the animation began, even if show() later replaces the field.
        final View view = container;
        final Dialog temp_dialog = dialog;
        int width = view.getWidth();
        int height = view.getHeight();

        // Radius large enough to cover the whole view
        int radius = (int)Math.hypot(width, height);

        int centerX = 0;
        int centerY = 0;
        if (hideButton != null) {
            // Centred on the hide button horizontally and 56 px below its bottom edge; without a
            // button the screen centre is used.
            centerX = (int)(hideButton.getX() + (hideButton.getWidth()/2));
            centerY = (int)(hideButton.getY()) + hideButton.getHeight() + 56;
        } else {
            centerX = view.getContext().getResources().getDisplayMetrics().widthPixels / 2;
            centerY = view.getContext().getResources().getDisplayMetrics().heightPixels / 2;
        }

        Animator animator = null;
        if (visible) {
            animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, 0, radius);
            // Made visible as the reveal is created, so it grows from radius 0 instead of
            // appearing all at once.
            view.setVisibility(View.VISIBLE);
        } else {
            // A collapse needs a dialog to dismiss, so before the first show() this does nothing.
            if (temp_dialog == null) return;
            animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, radius, 0);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    temp_dialog.dismiss();
                    // Leaves the view hidden after the collapse; the next reveal sets it visible
                    // again.
                    view.setVisibility(View.INVISIBLE);
                }
            });
        }
        animator.setDuration(400);
        animator.start();
    }

    public RelativeLayout getRootLayout() {
        return root;
    }

    public int getCurrentPosition() {
        // Returns the caller's index, or 0 when there is no adapter or it is empty.
        int position = 0;
        if (mode == 1) {
            if (adapter != null) {
                if (adapter.getItemCount() > 0) {
                    position = pager.getCurrentItem();
                }
            }
        } else {
            if (adapter != null) {
                if (adapter.getItemCount() > 0) {
                    // Subtracts the leading mask, so adapter position 3 gives 2; if the pager sits
                    // on the leading mask this yields -1.
                    position = pager.getCurrentItem() - 1;
                }
            }
        }
        return position;
    }

    public RecyclerView.Adapter getAdapter() {
        // Returns the LoopAdapter wrapper, not the adapter passed to setAdapter.
        return adapter;
    }

    public ViewPager2 getPager() {
        return pager;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Runs once, before the first show, when the root and pager exist; subclasses add their own
     * views to the root here.
     */
    public void initLayout() {
    }

    public void show() {
        // The flag keeps initLayout() to a single run across repeated show() calls.
        if (!layoutInitialized) {
            layoutInitialized = true;
            initLayout();
        }

        // A new Dialog is created on every call, replacing the previous reference.
        dialog = new Dialog(context, R.style.SlidingDismissDialog);

        scaler.scaleTree(container);
        // The container may still belong to an earlier dialog's content view, and a view with a
        // parent cannot be added to another, so it is detached first.
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);

        Window window = dialog.getWindow();
        if (window != null) {
            // The window takes the pager's width and height, which the constructor set to
            // MATCH_PARENT.
            ViewGroup.LayoutParams params = pager.getLayoutParams();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = params.width;
            layoutParams.height = params.height;
            window.setAttributes(layoutParams);
        }

        if (mode != 1) {
            if (adapter != null) {
                if (adapter.getItemCount() > 0) {
                    // The dialog never opens on a mask page: with a count of 5, position 0 moves
                    // to 1 and position 4 moves to 3, without animation.
                    if (pager.getCurrentItem() == 0) {
                        pager.setCurrentItem(1, false);
                    } else if (pager.getCurrentItem() == adapter.getItemCount() - 1) {
                        pager.setCurrentItem(adapter.getItemCount() - 2, false);
                    }
                }
            }
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The reveal starts once the window is shown, when the container has a measured
                // size to compute the radius from.
                animateVisibility(true);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Pairs with the registration at the end of show(), so repeated shows do not stack
                // callbacks.
                pager.unregisterOnPageChangeCallback(pageChangeListener);
                if (listener != null) {
                    listener.onDismiss(dialog);
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back plays the collapse, which dismisses at its end, and returning true
                    // consumes the key so the dialog is not cancelled at once.
                    animateVisibility(false);
                    return true;
                }
                return false;
            }
        });

        dialog.setCancelable(cancelable);
        dialog.show();
        // Registered after the starting page is set above, so that jump is neither reported to the
        // listener nor treated as reaching a mask.
        pager.registerOnPageChangeCallback(pageChangeListener);
    }

    class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Adds a 50 px gap to the right of each page item.
            outRect.right = 50;
        }
    }

    class ScaleTransformer implements ViewPager2.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            float scaleFactor = 0.100000024f;
            // The scale shrinks linearly with distance from the centre: position 0 gives 1,
            // position 0.5 gives about 0.95, and positions -1 and 1 give about 0.9.
            float scale = 1 + (scaleFactor * position) * (position < 0 ? 1 : -1);
            // Pivots on the edge that faces the centre page, so shrunken neighbours stay next to
            // it rather than drifting away.
            view.setPivotX(position < 0 ? view.getWidth() : 0);
            view.setPivotY(view.getHeight() / 2.0f);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    /**
     * Outside mode 1 the positions are the caller's own indices with the masks removed; onDismiss
     * fires on every dismissal path.
     */
    public interface DialogPageListener {
        void onPageSelected(int position);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixel);

        void onPageScrollStateChanged(int state);

        void onDismiss(DialogInterface dialog);
    }

}
