/*
 * Draws map point markers of several kinds into bitmaps anchored at their bottom centre. The
 * constructor stacks three overlapping children in one 86 unit container: a text label, an icon
 * and a speed text. For each handled type, renderBitmap picks the background by focus and shows
 * exactly one child, chosen by the point's type. A null point gives a focused new-pin marker. The
 * same views are reused on every call, so each branch sets every child's visibility; otherwise the
 * previous call's state would show in the bitmap.
 */
package com.alrivel.doweing.fragment.group.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.widget.ResponsiveScaler;

public class PinWidget extends FrameLayout {

    private FrameLayout container;
    private TextView labelText;
    private ImageView iconView;
    private TextView speedText;

    public PinWidget(Context context) {
        super(context);

        container = new FrameLayout(context);
        // The container is 86 by 86 units before scaling; its background drawable is set at render
        // time.
        container.setLayoutParams(new LayoutParams(86, 86));
        addView(container);

        labelText = new TextView(context);
        labelText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        labelText.setGravity(Gravity.CENTER);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48.f);
        labelText.setTextColor(getContext().getResources().getColor(R.color.dw_white));
        labelText.setIncludeFontPadding(false);
        container.addView(labelText);
        // The cast works because FrameLayout.LayoutParams extends MarginLayoutParams. The -3 top
        // margin lifts the content 3 units, and the same shift is applied to all three children.
        MarginLayoutParams mlpLabel = (MarginLayoutParams) labelText.getLayoutParams();
        mlpLabel.topMargin = -3;
        labelText.setLayoutParams(mlpLabel);

        iconView = new ImageView(context);
        iconView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        iconView.setImageResource(R.drawable.icon_img_auto_checkin_1);
        container.addView(iconView);
        MarginLayoutParams mlpIcon = (MarginLayoutParams) iconView.getLayoutParams();
        mlpIcon.topMargin = -3;
        iconView.setLayoutParams(mlpIcon);

        speedText = new TextView(context);
        speedText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The speed text has its own background drawable and is shown only by the SPEED_CAM case.
        speedText.setBackgroundResource(R.drawable.icon_speed_limit_s);
        speedText.setGravity(Gravity.CENTER);
        speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28.f);
        speedText.setTextColor(getResources().getColor(R.color.dw_gray1));
        speedText.setIncludeFontPadding(false);
        container.addView(speedText);
        MarginLayoutParams mlpSpeed = (MarginLayoutParams) speedText.getLayoutParams();
        mlpSpeed.topMargin = -3;
        speedText.setLayoutParams(mlpSpeed);

        // Responsive scaling
        ResponsiveScaler scaler = new ResponsiveScaler(getContext(), 1080, 1920, 0);
        scaler.scaleTree(this);

        this.measure(0, 0);
        this.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    private Bitmap renderBitmap(float[] anchor, PointModel point, boolean focus) {
        // Bottom-centre anchor (0.5, 1.0), so the midpoint of the bitmap's bottom edge sits on the
        // map coordinate.
        if (anchor != null && anchor.length > 1) {
            // ANCHOR_BOTTOM
            anchor[0] = 0.5f;
            anchor[1] = 1.0f;
        }

        if (point != null) {
            switch (point.getType()) {
                case NORMAL: {
                    // The background depends on focus, and the emoji label is the only visible
                    // child.
                    if (!focus) {
                        container.setBackgroundResource(R.drawable.icon_pin_30_unread_s);
                    } else {
                        container.setBackgroundResource(R.drawable.icon_pin_30_focus_45);
                    }
                    iconView.setVisibility(GONE);
                    speedText.setVisibility(GONE);
                    labelText.setText(point.getEmoji());
                    labelText.setVisibility(VISIBLE);
                } break;
                case CHECK_IN: {
                    if (!focus) {
                        container.setBackgroundResource(R.drawable.icon_pininfor_pin_40);
                    } else {
                        container.setBackgroundResource(R.drawable.icon_pin_30_focus_45);
                    }

                    labelText.setVisibility(GONE);
                    speedText.setVisibility(GONE);
                    // The icon switches between two check-in drawables according to focus.
                    iconView.setImageResource(!focus ? R.drawable.icon_img_auto_checkin_1 : R.drawable.icon_img_auto_checkin_2);
                    iconView.setVisibility(VISIBLE);
                } break;
                case AUDIO_GUIDE: {
                    if (!focus) {
                        container.setBackgroundResource(R.drawable.icon_pininfor_pin_40);
                    } else {
                        container.setBackgroundResource(R.drawable.icon_pin_30_focus_45);
                    }

                    labelText.setVisibility(GONE);
                    speedText.setVisibility(GONE);
                    // The icon switches between the focused and normal audio-guide drawables, with
                    // the other two children hidden.
                    iconView.setImageResource(focus ? R.drawable.ic_pin_avg_point_focus : R.drawable.ic_pin_avg_point_normal);
                    iconView.setVisibility(View.VISIBLE);
                } break;
                case SPEED_CAM: {
                    if (!focus) {
                        container.setBackgroundResource(R.drawable.icon_pininfor_pin_40);
                    } else {
                        container.setBackgroundResource(R.drawable.icon_pin_30_focus_45);
                    }

                    labelText.setVisibility(GONE);
                    iconView.setVisibility(GONE);
                    // Only a SpeedCamPoint carries a limit; any other point of this type shows
                    // "??".
                    if (point instanceof SpeedCamPoint){
                        speedText.setText(String.valueOf(((SpeedCamPoint) point).getSpeedLimit()));
                    } else {
                        speedText.setText("??");
                    }
                    speedText.setVisibility(VISIBLE);
                } break;
            }
        } else {
            // A null point is always drawn focused, so its bitmap is enlarged 1.3 times even when
            // the caller passed false.
            focus = true;
            container.setBackgroundResource(R.drawable.icon_pin_30_focus_45);
            labelText.setVisibility(GONE);
            speedText.setVisibility(GONE);
            iconView.setImageResource(R.drawable.icon_new_pin);
            iconView.setVisibility(View.VISIBLE);
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (focus) {
            // Truncating int times float, so a measured width of 86 becomes 111.
            width *= 1.3f;
            height *= 1.3f;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is scaled to match, so the drawing fills the enlarged bitmap instead of
        // sitting in its top-left part.
        if (focus) {
            canvas.scale(1.3f, 1.3f);
        }
        draw(canvas);
        return bitmap;
    };

    /**
     * synchronized because the shared child views are changed and then drawn in sequence; two
     * concurrent calls could mix two points' settings in one bitmap.
     */
    public synchronized Bitmap captureBitmap(float[] anchor, PointModel point, boolean focus) {
        return renderBitmap(anchor, point, focus);
    }
}
