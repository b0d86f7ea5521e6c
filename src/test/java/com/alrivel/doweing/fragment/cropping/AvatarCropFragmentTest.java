/*
 * Checks that the avatar cropper returns the path of a non-empty JPEG to the fragment that asked
 * for it. A 400x300 blue PNG is written to the cache directory. MainActivity is built, and a
 * Caller fragment is shown through FragmentNavigator. Then AvatarCropFragment is opened for a
 * result with that fragment as its target. After the choose button is clicked, the test waits
 * until Caller's handleActivityResult has stored the returned Intent, then checks the result code
 * and the file.
 */
package com.alrivel.doweing.fragment.cropping;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The avatar cropper hands the caller the path of the square JPEG it cut from the picture.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarCropFragmentTest {

    /** Stands for the screen that asked for an avatar. */
    public static class Caller extends BaseFragment {
        /**
         * The Intent is kept in an AtomicReference because idleUntil polls it; a non-null value
         * means the result has arrived.
         */
        final AtomicReference<Intent> result = new AtomicReference<>();
        int resultCode;

        @Override
        public void handleActivityResult(int requestCode, int resultCode, Intent data) {
            // resultCode is written before the Intent is set, so once the poll sees the Intent the
            // code is already in place.
            this.resultCode = resultCode;
            result.set(data);
        }
    }

    @Test
    public void chooseReturnsTheCroppedFile() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The picture is 400x300, not square, so the cropper has to cut it down.
            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The activity must exist before FragmentNavigator can show the caller.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Caller caller = new Caller();
        // The caller is shown and the looper idled first, so it is attached when it becomes the
        // cropper's result target.
        FragmentNavigator.getInstance().show(caller, true);
        shadowOf(Looper.getMainLooper()).idle();

        // The cropper is opened with request code 3 and the caller as target.
        AvatarCropFragment.showForResult(picture.getAbsolutePath(), caller, 3);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_choose).performClick();
        idleUntil(() -> caller.result.get() != null);

        assertEquals(Activity.RESULT_OK, caller.resultCode);
        File avatar = new File(caller.result.get().getStringExtra("EXTRA_MEDIA_PATH"));
        // The input is a PNG, but the output name must end in .jpg; the length check shows the
        // file was actually written.
        assertTrue(avatar.getName().endsWith(".jpg"));
        assertTrue(avatar.length() > 0);
    }
}
