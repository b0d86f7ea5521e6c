package com.alrivel.doweing.fragment.group.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The speed-camera photo view with its background shown: the image sits inside the background with
 * the same inset on every side.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResizeAnimationImageViewTest {

    @Test
    public void imageSitsCentredInsideTheBackground() {
        ResizeAnimationImageView view = new ResizeAnimationImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.resizeBackVisible, "true").build());
        view.setImageDrawable(new ColorDrawable(Color.RED));
        view.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // the default inset, 28.8 px, on the left and on the right of the middle row
        int first = 0;
        while (bitmap.getPixel(first, 100) != Color.RED) {
            first++;
        }
        int last = 199;
        while (bitmap.getPixel(last, 100) != Color.RED) {
            last--;
        }
        assertEquals(29, first);
        assertEquals(29, 199 - last);
    }
}
