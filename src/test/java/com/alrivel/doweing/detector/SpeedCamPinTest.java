/*
 * Opens a speed-camera pin form on a local group and opens the heading screen from row 5. It
 * touches the detector's touch area at the right edge and half height, then sends, and checks that
 * the form returns with "90°" in row 5. It then picks the second speed-limit entry in row 3 and
 * checks two things: the limit text reads 50, and row 7's range spinner is at its first entry.
 */
package com.alrivel.doweing.detector;

import static com.alrivel.doweing.detector.PinForm.activity;
import static com.alrivel.doweing.detector.PinForm.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrivel.doweing.enums.PoiType;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A speed-camera pin takes its heading from the detector screen, and its speed limit sets the
 * alert range that goes with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedCamPinTest {

    @Test
    public void headingFromTheDetectorAndRangeFromTheLimit() throws Exception {
        CreatePinFragment.open(PinForm.group(9650), null, PoiType.SPEED_CAM);
        shadowOf(Looper.getMainLooper()).idle();

        // Row 5's container swaps DetectorFragment into fl_main.
        row(5).findViewById(R.id.layout_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof DetectorFragment);
        // a touch straight right of the screen's centre aims east
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        activity.findViewById(R.id.touch_area).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width - 1, height / 2f, 0));
        // btn_send hands the heading back and returns the form to fl_main.
        activity.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof CreatePinFragment);
        assertEquals("90\u00b0", ((TextView) row(5).findViewById(R.id.tv_title)).getText().toString());

        // the user picks 50 km/h: a slow road's camera is announced from 300 m
        Spinner limit = row(3).findViewById(R.id.sp_items);
        long now = SystemClock.uptimeMillis();
        // As in AudioGuidePinTest, a touch goes to the spinner before its selection is changed.
        limit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        limit.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50", ((TextView) activity.findViewById(R.id.txt_speed_limit)).getText().toString());
        // Position 0 of row 7's spinner is the range that the test's comment ties to 50 km/h.
        assertEquals(0, ((Spinner) row(7).findViewById(R.id.sp_items)).getSelectedItemPosition());
    }
}
