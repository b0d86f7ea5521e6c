/*
 * Renders the user's location marker into a bitmap, either as an avatar or, when the target
 * reports a speed, as a panel showing the speed with a km/h label. The constructor builds and lays
 * out the view tree once. captureBitmap sends each request to renderBitmap, on this instance or on
 * a new one depending on the self field. In avatar mode an image load may finish later. onLoaded
 * then restores self and, if the target still has no speed, draws again and passes the result to
 * SpeedSnapshotTarget.deliverBitmap. The target decides both the mode and the 1.3 times scaling.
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
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.FNCropRelativeLayout;
import com.alrivel.doweing.widget.ResponsiveScaler;

public class SpeedWidget extends FrameLayout {

    /*****************
     * Member
     ******************/
    private SpeedWidget self = this;
    private LinearLayout speedPanel;
    private TextView speedText, unitText;
    private ImageView iconView;

    /*****************
     * Constructor
     ******************/
    public interface SpeedSnapshotTarget {
        /**
         * Gets the bitmap drawn again after the avatar loads, and only if hasSpeed is false at
         * that moment.
         */
        void deliverBitmap(Bitmap image);

        /**
         * True makes both renders 1.3 times larger.
         */
        boolean isScaled();

        /**
         * Chooses the mode: true shows the speed panel and skips avatar loading entirely.
         */
        boolean hasSpeed();

        /**
         * A negative value shows "---"; any other value is converted to the km/h figure in
         * renderBitmap.
         */
        float getSpeed();
    }

    public SpeedWidget(Context context) {
        super(context);

        FrameLayout pin = new FrameLayout(context);
        pin.setLayoutParams(new LayoutParams(138, 138));
        pin.setPadding(12, 12, 12, 12);
        pin.setBackgroundResource(R.drawable.icon_avatar_circel_white_shadow);
        addView(pin);

        FNCropRelativeLayout avatarFrame = new FNCropRelativeLayout(context);
        avatarFrame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        avatarFrame.setBackgroundColor(getResources().getColor(R.color.dw_white));
        avatarFrame.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        pin.addView(avatarFrame);

        iconView = new ImageView(context);
        iconView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarFrame.addView(iconView);

        // The speed panel lies over the icon inside the same circle; each render hides one of the
        // two.
        speedPanel = new LinearLayout(context);
        speedPanel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        speedPanel.setOrientation(LinearLayout.VERTICAL);
        speedPanel.setGravity(Gravity.CENTER);
        speedPanel.setBackgroundColor(getResources().getColor(R.color.dw_primary));
        speedPanel.setGravity(Gravity.CENTER);
        avatarFrame.addView(speedPanel);

        speedText = new TextView(context);
        speedText.setGravity(Gravity.CENTER);
        speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 47.f);
        speedText.setTextColor(getResources().getColor(R.color.dw_white));
        speedText.setIncludeFontPadding(false);
        speedPanel.addView(speedText);

        MarginLayoutParams mlp = (MarginLayoutParams) speedText.getLayoutParams();
        // The cast holds because LinearLayout.LayoutParams extends MarginLayoutParams. The
        // negative bottom margin pulls the unit label 13 units closer to the number.
        mlp.bottomMargin = -13;
        speedText.setLayoutParams(mlp);

        unitText = new TextView(context);
        unitText.setGravity(Gravity.CENTER);
        unitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28.8f);
        unitText.setTextColor(getResources().getColor(R.color.dw_white));
        unitText.setText("km/h");
        unitText.setIncludeFontPadding(false);
        speedPanel.addView(unitText);

        // Responsive scaling
        ResponsiveScaler scaler = new ResponsiveScaler(getContext(), 1080, 1920, 0);
        scaler.scaleTree(this);

        // An UNSPECIFIED measure and a layout at the origin let draw() paint the tree without a
        // window.
        this.measure(0, 0);
        this.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /*****************
     * Operations
     ******************/
    private Bitmap renderBitmap(float[] anchor, UserLocation location, SpeedWidget.SpeedSnapshotTarget target) {
        final boolean hadSelf;
        // self starts as this and is cleared here, so a capture that overlaps a pending avatar
        // load renders on a new instance. onLoaded sets it back.
        if (self != null && self.equals(this)) {
            self = null;
            hadSelf = true;
        } else {
            hadSelf = false;
        }

        if (anchor != null && anchor.length > 1) {
            // ANCHOR_CENTER
            anchor[0] = 0.5f;
            anchor[1] = 0.5f;
        }

        // Avatar mode covers both a missing target and a target with no speed.
        if (target == null || !target.hasSpeed()) {
            speedPanel.setVisibility(View.GONE);
            if (location != null) {
                // Stays false during the displayFile call, so a load that finishes before
                // displayFile returns does not deliver a duplicate; the bitmap returned below
                // already holds that image.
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
                            self = SpeedWidget.this;
                        }

                        if (autoRender[0]) {
                            // hasSpeed is checked again when the load finishes, so an avatar that
                            // loads after the target has switched to speed mode is not delivered.
                            if (target != null && !target.hasSpeed()) {
                                int width = getMeasuredWidth();
                                int height = getMeasuredHeight();
                                boolean isScaled = target.isScaled();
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
                // A missing picture, or a false result from displayFile, falls back to the
                // placeholder drawable.
                if (!result) {
                    iconView.setImageResource(R.drawable.icon_tabbar_percenter);
                }
                autoRender[0] = true;
            } else {
                iconView.setImageResource(R.drawable.icon_tabbar_percenter);
            }
            // Visibility is set in both branches because the same views serve every call.
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
            float speed = target.getSpeed();
            if (speed >= 0) {
                // Multiplying by 3600 / 1000 (3.6) gives the number for the km/h label, and the
                // int cast truncates: 10 gives 36 and 13.9 gives 50.
                int speedKmPerHour = (int) (speed * 3600 / 1000);
                speedText.setText(String.valueOf(speedKmPerHour));
            } else {
                speedText.setText("---");
            }
            speedPanel.setVisibility(View.VISIBLE);
        }

        // This draw happens right away, so with a pending load it shows the icon's current
        // content; the loaded avatar comes later through deliverBitmap.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        boolean isScaled = target != null && target.isScaled();
        if (isScaled) {
            // The int is truncated, so a measured width of 138 becomes 179, and the canvas below
            // is scaled to match.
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
    public synchronized Bitmap captureBitmap(float[] anchor, UserLocation location, SpeedWidget.SpeedSnapshotTarget target) {
        if (self == null) {
            SpeedWidget widget = new SpeedWidget(getContext());
            return widget.renderBitmap(anchor, location, target);
        } else {
            return self.renderBitmap(anchor, location, target);
        }
    }
}
