/*
 * ImageView for panoramic photos that routes touches to a VRLibrary instance and can report
 * whether the device has a gyroscope. setBitmap simply sets the image on the view.
 */
package vr.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.widget.ImageView;

import vr.library.VRLibrary;

/**
 * 360-degree photo view: shows a bitmap through the VR library, which also gets its touches.
 */
public class VrImageView extends ImageView {
    private final VRLibrary vrLibrary = new VRLibrary();

    public VrImageView(Context context) {
        super(context);
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public VRLibrary getVRLibrary() {
        return vrLibrary;
    }

    /** True when the device has a gyroscope, so the view can follow the phone's motion. */
    public boolean getMotionSupport() {
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service also counts as no support.
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The library sees each touch first, and the ImageView handles it only when the library
        // returns false.
        return vrLibrary.handleTouchEvent(event) || super.onTouchEvent(event);
    }
}
