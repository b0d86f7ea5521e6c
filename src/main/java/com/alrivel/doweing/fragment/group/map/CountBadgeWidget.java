/*
 * Renders a round avatar pin with a small count bubble into an offscreen bitmap for use as a map
 * marker image. The constructor builds, scales and lays out the view tree once. captureBitmap
 * passes each request to renderBitmap, which sets the count and the avatar, then draws the tree
 * onto a transparent ARGB_8888 bitmap. While an avatar load may still be pending, the self field
 * is cleared so that overlapping captures use a new instance. When that load finishes, the widget
 * draws again and hands the result to BadgeSnapshotTarget.
 */
package com.alrivel.doweing.fragment.group.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.FNCropRelativeLayout;
import com.alrivel.doweing.widget.FNCropTextView;
import com.alrivel.doweing.widget.ResponsiveScaler;

public class CountBadgeWidget extends FrameLayout {

    /*****************
     * Member
     ******************/
    private CountBadgeWidget self = this;
    /**
     * Small bubble text that shows the count, drawn over the lower right of the pin.
     */
    private FNCropTextView countText;
    /**
     * Avatar image inside the circle; renderBitmap fills it from the loader or with a placeholder
     * drawable.
     */
    private ImageView iconView;

    /*****************
     * Constructor
     ******************/
    public interface BadgeSnapshotTarget {
        /**
         * Receives the bitmap drawn again after the avatar finishes loading. It is called only
         * from onLoaded, never for the bitmap that renderBitmap returns directly.
         */
        void deliverBitmap(Bitmap image);

        /**
         * True makes both renders 1.3 times larger, in the bitmap size and in the canvas scale.
         */
        boolean isScaled();
    }

    public CountBadgeWidget(Context context) {
        super(context);

        FrameLayout pin = new FrameLayout(context);
        // The pin is 138 by 138 units before scaling, and the 12 unit padding leaves a 114 unit
        // area inside the shadow background.
        pin.setLayoutParams(new LayoutParams(138, 138));
        pin.setPadding(12, 12, 12, 12);
        pin.setBackgroundResource(R.drawable.icon_avatar_circel_white_shadow);
        addView(pin);

        FNCropRelativeLayout avatarFrame = new FNCropRelativeLayout(context);
        avatarFrame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        avatarFrame.setBackgroundColor(getResources().getColor(R.color.dw_secondary));
        avatarFrame.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        pin.addView(avatarFrame);

        iconView = new ImageView(context);
        // The icon matches the parent in both directions, so it covers the whole circle.
        iconView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        iconView.setScaleType(ScaleType.CENTER_CROP);
        avatarFrame.addView(iconView);

        countText = new FNCropTextView(context);
        // The 58 unit bubble is added to this frame after the pin, so it is drawn on top of the
        // pin.
        countText.setLayoutParams(new LayoutParams(58, 58));
        countText.cropToCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        countText.setBackgroundColor(getResources().getColor(R.color.dw_primary));
        countText.setGravity(Gravity.CENTER);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25.92f);
        countText.setTextColor(getResources().getColor(R.color.dw_white));
        countText.setIncludeFontPadding(false);
        addView(countText);

        MarginLayoutParams mlp = (MarginLayoutParams) countText.getLayoutParams();
        // Pushes the bubble toward the lower right: 78 + 58 = 136 and 75 + 58 = 133, both inside
        // the 138 unit pin, so the pin alone sets the frame size.
        mlp.setMargins(78, 75, 0, 0);
        countText.setLayoutParams(mlp);

        // Responsive scaling
        ResponsiveScaler scaler = new ResponsiveScaler(getContext(), 1080, 1920, 0);
        scaler.scaleTree(this);

        // A MeasureSpec of 0 means UNSPECIFIED, so each child takes its requested size. Measuring
        // and laying out here lets draw() paint the tree offscreen without it being attached to a
        // window.
        this.measure(0, 0);
        this.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /*****************
     * Operations
     ******************/
    private Bitmap renderBitmap(float[] anchor, UserLocation location, int count, BadgeSnapshotTarget target) {
        // self starts as this. Clearing it while an avatar load may be pending makes captureBitmap
        // render any overlapping request with a new instance instead of this one, and onLoaded
        // sets it back.
        final boolean hadSelf;
        if (self != null && self.equals(this)) {
            self = null;
            hadSelf = true;
        } else {
            hadSelf = false;
        }

        // Writes the marker anchor into the caller's array; a null array or a one-element array is
        // left untouched.
        if (anchor != null && anchor.length > 1) {
            // ANCHOR_CENTER
            anchor[0] = 0.5f;
            anchor[1] = 0.5f;
        }

        // Counts above 99 show as "99+", so 100 gives "99+" and 7 gives "7"; negative numbers
        // print as they are.
        countText.setText(count > 99 ? "99+" : String.valueOf(count));

        if (location != null) {
            // An array lets the anonymous listener read a flag that is set after displayFile
            // returns. If the load finishes inside the displayFile call, the flag is still false
            // and no second bitmap is delivered, because the bitmap returned below already
            // includes the image.
            final boolean[] autoRender = {false};
            Picture avatar = location.getPicture();
            ImageLoaderManager ilm = ImageLoaderManager.getInstance();
            boolean result = avatar != null && ilm.displayFile(avatar, iconView, new ImageLoaderManager.LoadingListener<Picture, ImageView>() {
                @Override
                public void onStarted(Picture s, ImageView v, boolean alreadyExists) {

                }

                @Override
                public void onLoaded(Picture s, ImageView v, Bitmap img, boolean alreadyExists) {
                    v.setImageBitmap(img);

                    if (hadSelf) {
                        self = CountBadgeWidget.this;
                    }

                    if (autoRender[0]) {
                        if (target != null) {
                            int width = getMeasuredWidth();
                            int height = getMeasuredHeight();
                            boolean isScaled = target.isScaled();
                            if (isScaled) {
                                // An int times a float is truncated, so a measured width of 138
                                // becomes 179.
                                width *= 1.3f;
                                height *= 1.3f;
                            }
                            Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
                            bitmap.eraseColor(Color.TRANSPARENT);
                            Canvas canvas = new Canvas(bitmap);
                            if (isScaled) {
                                canvas.scale(1.3f, 1.3f);
                            }
                            draw(canvas);
                            target.deliverBitmap(bitmap);
                        }
                    }
                }

                @Override
                public void onCancelled(Picture s, ImageView v, boolean alreadyExists) {

                }

                @Override
                public void onFailed(Picture s, ImageView v, boolean alreadyExists) {

                }
            }, null);
            // A missing picture, or a false result from displayFile, falls back to the placeholder
            // drawable.
            if (!result) {
                iconView.setImageResource(R.drawable.icon_tabbar_percenter);
            }
            autoRender[0] = true;
        } else {
            iconView.setImageResource(R.drawable.icon_tabbar_percenter);
        }

        // This draw happens right away, so while a load is pending it shows whatever iconView
        // already held; the finished image arrives later through target.deliverBitmap.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        boolean isScaled = target != null && target.isScaled();
        if (isScaled) {
            width *= 1.3f;
            height *= 1.3f;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        if (isScaled) {
            canvas.scale(1.3f, 1.3f);
        }
        draw(canvas);
        return bitmap;
    }

    /**
     * synchronized runs captures on one instance one at a time. self is only ever this or null, so
     * a null self means a load on this instance may be pending, and a new widget renders instead.
     */
    public synchronized Bitmap captureBitmap(float[] anchor, UserLocation location, int count, BadgeSnapshotTarget target) {
        if (self == null) {
            CountBadgeWidget widget = new CountBadgeWidget(getContext());
            return widget.renderBitmap(anchor, location, count, target);
        } else {
            return self.renderBitmap(anchor, location, count, target);
        }
    }
}
