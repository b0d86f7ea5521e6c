/*
 * Serves only as a namespace for PlayerEvent and holds no state or logic.
 */
package app.pose;

import android.view.MotionEvent;

/**
 * Touch input of the 360 viewers (VrVideoView, VrImageView): their VR library hands each touch on
 * the view to a PlayerEvent.
 */
public class MotionInput {

    /** Receives the touches on a 360 view. */
    public interface PlayerEvent {
        void onMotionEvent(MotionEvent motionEvent);
    }
}
