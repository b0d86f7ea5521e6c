/*
 * Checks under Robolectric that giving FNVRImageView a bitmap, with null as the second argument,
 * leaves a VrImageView as its first child.
 */
package com.zenlavik.fnmulticam.vrimageview;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.zenlavik.fnmulticam.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vr.view.VrImageView;

/** The photo view shows a picture in the VR view while a fisheye mode is stored. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class FNVRImageViewTest {

    @Test
    public void aPhotoInThe360ModeShowsInTheVrView() {
        // setup() drives the activity through create, start and resume, so the view is built on a
        // resumed activity's context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FNVRImageView view = new FNVRImageView(activity);
        view.setImage(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), null);
        // Only index 0 is checked, so the VR view must be added first; a 64 by 64 ARGB bitmap is
        // enough to reach that point.
        assertTrue(view.getChildAt(0) instanceof VrImageView);
    }
}
