/*
 * Renders a round marker that shows only a number into a bitmap. It uses the same shadowed pin and
 * circle frame as the badge widget, but centres the count inside the circle in larger text. The
 * view tree is built, scaled and laid out once in the constructor, and captureBitmap draws it
 * again for each count with no asynchronous loading.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.widget.FNCropRelativeLayout;
import com.alrivel.doweing.widget.ResponsiveScaler;

public class CountWidget extends FrameLayout {

    /*****************
     * Member
     ******************/
    private TextView countText;

    /*****************
     * Constructor
     ******************/
    public CountWidget(Context context) {
        super(context);

        FrameLayout pin = new FrameLayout(context);
        pin.setLayoutParams(new LayoutParams(138, 138));
        pin.setPadding(12, 12, 12, 12);
        pin.setBackgroundResource(R.drawable.icon_avatar_circel_white_shadow);
        addView(pin);

        FNCropRelativeLayout avatarFrame = new FNCropRelativeLayout(context);
        avatarFrame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        avatarFrame.setBackgroundColor(getResources().getColor(R.color.dw_secondary));
        avatarFrame.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        pin.addView(avatarFrame);

        countText = new TextView(context);
        // Filling the parent in both directions, together with CENTER gravity, centres the number
        // across the whole circle.
        countText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        countText.setGravity(Gravity.CENTER);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 54.72f);
        countText.setTextColor(getResources().getColor(R.color.dw_white));
        countText.setIncludeFontPadding(false);
        avatarFrame.addView(countText);

        // Responsive scaling
        ResponsiveScaler scaler = new ResponsiveScaler(getContext(), 1080, 1920, 0);
        scaler.scaleTree(this);

        // An UNSPECIFIED measure, followed by layout at the origin, gives the tree a size so
        // draw() works without a window.
        this.measure(0, 0);
        this.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /*****************
     * Operations
     ******************/
    private Bitmap renderBitmap(float[] anchor, int count, boolean focus) {
        // Centre anchor (0.5, 0.5) is written into the caller's array only when it holds at least
        // two entries.
        if (anchor != null && anchor.length > 1) {
            // ANCHOR_CENTER
            anchor[0] = 0.5f;
            anchor[1] = 0.5f;
        }

        // Caps the display the same way as the badge: 150 gives "99+" and 42 gives "42".
        countText.setText(count > 99 ? "99+" : String.valueOf(count));

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Focus enlarges the output 1.3 times. The int is truncated, so 138 becomes 179, and the
        // canvas scale makes the drawing fill the larger bitmap.
        if (focus) {
            width *= 1.3f;
            height *= 1.3f;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        if (focus) {
            canvas.scale(1.3f, 1.3f);
        }
        draw(canvas);
        return bitmap;
    }

    /**
     * synchronized stops two callers from changing this instance's text between setText and draw.
     */
    public synchronized Bitmap captureBitmap(float[] anchor, int count, boolean focus) {
        return renderBitmap(anchor, count, focus);
    }
}
