package com.alrivel.doweing.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model3.Book;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A speed-camera pin takes its heading from the detector screen, and its speed limit sets the
 * alert range that goes with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedCamPinTest {

    private MainActivity activity;

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.rv_info);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void headingFromTheDetectorAndRangeFromTheLimit() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Book book = StoreFixture.group(realm, 9650, "open", "Riders");
        StoreFixture.join(realm, book, StoreFixture.user(realm, 9651, "Ann"), "owner");
        realm.commitTransaction();
        CreatePinFragment.open((GroupLocation) StoreFixture.load(9650), null, PoiType.SPEED_CAM);
        shadowOf(Looper.getMainLooper()).idle();

        row(5).findViewById(R.id.layout_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof DetectorFragment);
        // a touch straight right of the screen's centre aims east
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        activity.findViewById(R.id.touch_area).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width - 1, height / 2f, 0));
        activity.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof CreatePinFragment);
        assertEquals("90\u00b0", ((TextView) row(5).findViewById(R.id.tv_title)).getText().toString());

        // the user picks 50 km/h: a slow road's camera is announced from 300 m
        Spinner limit = row(3).findViewById(R.id.sp_items);
        long now = SystemClock.uptimeMillis();
        limit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        limit.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50", ((TextView) activity.findViewById(R.id.txt_speed_limit)).getText().toString());
        assertEquals(0, ((Spinner) row(7).findViewById(R.id.sp_items)).getSelectedItemPosition());
    }
}
