/*
 * Builds the main activity, opens an empty bulletin editor through show with null and false
 * arguments, and idles the main looper so the fragment transaction commits before the main
 * container is checked. Tapping the editor's end button with no title typed must raise an alert
 * whose content text is the create-failure message.
 */
package com.alrivel.doweing.bulletin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A bulletin needs a title: confirming an empty form only explains why nothing is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class BulletinEditFragmentTest {

    @Test
    public void emptyTitleIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BulletinEditFragment.show(null, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof BulletinEditFragment);

        // No text has been entered, so this tap is expected to raise an alert rather than post
        // anything.
        activity.findViewById(R.id.txt_end).performClick();
        FNAlertDialog dialog = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.alert_bulletin_create_fail_message), dialog.getContentText());
    }
}
