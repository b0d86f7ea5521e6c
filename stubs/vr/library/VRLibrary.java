/*
 * Only records the modes it is switched to and hands touches to the listener; it draws nothing.
 */
package vr.library;

import android.app.Activity;
import android.view.MotionEvent;

import app.pose.MotionInput;

/**
 * Stand-in for the 360-degree VR player library behind vr.view.VrVideoView and VrImageView (a
 * vendor library no registry serves). The real one renders the video or bitmap on a sphere with
 * OpenGL; this plain stand-in keeps the display, projection and interactive modes it is switched
 * to and passes touches to the event listener, and draws nothing.
 */
public class VRLibrary {
    private int displayMode;
    private int projectionMode;
    private int interactiveMode;
    private MotionInput.PlayerEvent eventListener;

    public void init(Activity activity, int projectionMode) {
        this.projectionMode = projectionMode;
    }

    public void switchDisplayMode(Activity activity, int mode) {
        displayMode = mode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void switchProjectionMode(Activity activity, int mode) {
        projectionMode = mode;
    }

    public int getProjectionMode() {
        return projectionMode;
    }

    public void switchInteractiveMode(Activity activity, int mode) {
        interactiveMode = mode;
    }

    public void setEventListener(MotionInput.PlayerEvent listener) {
        eventListener = listener;
    }

    /** Hands a touch on the view to the event listener; true when one took it. */
    public boolean handleTouchEvent(MotionEvent event) {
        MotionInput.PlayerEvent l = eventListener;
        if (l == null)
            return false;
        l.onMotionEvent(event);
        return true;
    }
}
