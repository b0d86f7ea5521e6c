package com.alrivel.doweing.fragment.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alrivel.doweing.detector.CreatePinFragment;
import com.amap.api.maps.TextureMapView;
import com.zenlavik.nv.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * A long press on the group map offers the pin kinds at the pressed place; a kind opens the new
 * pin's form.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapLongPressTest {

    private static TextureMapView mapView(View view) {
        if (view instanceof TextureMapView) return (TextureMapView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextureMapView found = mapView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Before
    public void clearStore() {
        GroupMapHost.clearStore();
    }

    @Test
    public void longPressOffersThePinKindsAndOpensTheNewPin() throws Exception {
        GroupMapFragment fragment = GroupMapHost.open(9540, null, null);
        TextureMapView map = mapView(fragment.getView());
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, 40, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 40, 40, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        View normalPin = fragment.getView().findViewById(R.id.ll_normal_point);
        assertEquals(View.VISIBLE, normalPin.getVisibility());
        normalPin.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.requireActivity().getSupportFragmentManager().findFragmentById(R.id.fl_main)
                instanceof CreatePinFragment);
    }
}
