/*
 * Shows one bitmap in one of two ways: as a flat ImageView that can be panned and pinch-zoomed
 * through a matrix, or inside a VrImageView. The choice comes from the stored "vr_fisheyes_mode"
 * preference, where 0 picks the flat view. setImage stores the bitmap, records the preferences it
 * was shown with, picks a lens mode from the image or a given size, writes that mode to
 * "vr_display_mode", and then calls applyVRSettings. Later, hasSettingsChanged compares the
 * current preferences with the recorded ones and redisplays the image when they differ. The
 * mode-switch methods forward codes to the VR view's library only when both exist, return whether
 * they did, and notify the OnVRImageListener.
 */
package com.zenlavik.fnmulticam.vrimageview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.util.SwipeDetector;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import app.device.net.Logger;
import vr.view.VrImageView;

public class FNVRImageView extends FrameLayout {

    /**
     * Lens mode codes are ordinals of PreferenceHelper.LensMode, so reordering that enum changes
     * the values detectVRMode writes.
     */
    public static final int modeNormal = PreferenceHelper.LensMode.MODE_NORMAL.ordinal();
    public static final int modeSingleFisheyes = PreferenceHelper.LensMode.MODE_SINGLE_FISHEYES.ordinal();
    public static final int modeHalfDewarp = PreferenceHelper.LensMode.MODE_HALF_DEWARP.ordinal();
    public static final int modeFullDewarp;

    static {
        PreferenceHelper.LensMode.MODE_DUAL_FISHEYES.ordinal();
        modeFullDewarp = PreferenceHelper.LensMode.MODE_FULL_DEWARP.ordinal();
    }

    /**
     * These are static, so every instance shares the last recorded preference values: setImage
     * writes them and hasSettingsChanged compares against them.
     */
    private static int lastFisheyesMode = 0;
    private static int lastSettings = 0;
    private static int lastDirection = 0;
    /**
     * Last measured size. setImage sets viewWidth to -1 so that the next onMeasure sees a mismatch
     * and resets the scale for the new image.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Fit-inside scale computed in onMeasure. resetScale applies it and clampZoom treats it as the
     * lower zoom bound.
     */
    private float minScale = 1.0f;
    private float imgIntrinsicWidth;
    private float imgIntrinsicHeight;
    /**
     * Displayed image bounds in view coordinates after the last fitImageToBounds; they stay zero
     * until the first fit.
     */
    private float imgWidth;
    private float imgHeight;
    private float imgTop;
    private float imgBottom;
    private float imgLeft;
    private float imgRight;

    /**
     * matrix is the live transform on imageView. savedMatrix snapshots it at ACTION_DOWN, so each
     * move is computed from the gesture start rather than accumulated, and clampZoom restores it
     * when zoom exceeds 15.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    private SwipeDetector gestureDetector;
    private boolean multiTouch;

    /**
     * The mode is DRAG after the first finger goes down, ZOOM once a second finger lands farther
     * than the touch slop, and NONE after any finger lifts.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int touchMode = NONE;

    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger spacing when the second pointer went down. The zoom factor is the current spacing
     * divided by it, so 200 px at start and 300 px now gives 1.5.
     */
    private float lastDistance = 1.f;
    private ImageView settingsButton;
    private ImageSettingLayout settingLayout;
    private RelativeLayout controllerLayout;
    private View.OnClickListener scaleClickListener;
    private ImageView scaleButton;
    private OnVRImageListener vrImageListener;
    private ImageView imageView;

    /**
     * Settings opens only when this view is at least half the display height; otherwise a toast
     * asks for full screen. For example, on a 1920-pixel-tall display, a 900-pixel-tall view gets
     * the toast. The scale click is forwarded only if an external listener is set.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int vId = v.getId();
            if (vId == IdRes.img_settings) {
                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                if(getHeight() < metrics.heightPixels / 2) { //not in full screen
                    AppContext.showToast(StringRes.fn_msg_switch_to_full_screen, 0);
                } else {
                    if(settingLayout.isShown()) {
                        settingLayout.hide();
                    } else {
                        settingLayout.show(FNVRImageView.this);//show setting layout
                    }
                }
            } else if(vId == IdRes.img_scale && scaleClickListener != null) {
                scaleClickListener.onClick(v);
            }
        }
    };
    private Context context;
    /**
     * Set once a zoom move happens and cleared by resetScale.
     */
    private boolean scaled;
    /**
     * Starts false, so onTouchEvent hands events to FrameLayout until setScalable(true) is called.
     */
    private boolean scalable = false;
    /**
     * Created lazily by showVRView and reused afterwards.
     */
    private VrImageView vrView;

    /**
     * Inflates the control layout into this view, binds its controls, then inserts a MATRIX-scaled
     * ImageView at index 0 so it sits beneath the inflated controls.
     */
    public FNVRImageView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View windForecastView = inflater.inflate(LayoutRes.mc_ui_vr_image_ctrl, this, true);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        bindViews(windForecastView);

        addView(imageView, 0);
    }

    /**
     * Same setup as the one-argument constructor, used for inflation from XML.
     */
    public FNVRImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View windForecastView = inflater.inflate(LayoutRes.mc_ui_vr_image_ctrl, this, true);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        bindViews(windForecastView);

        addView(imageView, 0);
    }

    /**
     * Euclidean distance between the first two pointers, so the event must carry at least two. For
     * example, pointers at (0,0) and (30,40) give 50.
     */
    private float distance(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((x * x) + (y * y));
    }

    /**
     * Square images give single fisheye. Exact 2:1 images give half dewarp up to 1920x1080 and
     * full dewarp above that. Anything else, including zero or negative sizes, gives normal. For
     * example, 1920x960 is half dewarp, 3840x1920 is full dewarp, and 1920x1080 is normal because
     * it is not 2:1.
     */
    private int detectVRMode(int width, int height) {
        int mode = modeNormal;

        if (width > 0 && height > 0) {
            if (width == height) {
                mode = modeSingleFisheyes;
            } else if (width == height * 2) {
                if (width <= 1920 && height <= 1080) {
                    mode = modeHalfDewarp;
                } else {
                    mode = modeFullDewarp;
                }
            }
        }
        Logger.debug("FNVRImageView", "detectVRMode(): VR Mode = " + mode + ", width = " + width + ", height = " + height);
        return mode;
    }

    /**
     * The ImageView is always removed first. A VrImageView is created only once, from the first
     * non-null bitmap; later calls re-add the same view at index 0 and pass it a non-null bitmap.
     */
    private void showVRView(Bitmap bitmap) {
        if(imageView != null) {
            removeView(imageView);
        }
        if (bitmap != null && vrView == null) {
            vrView = new VrImageView(context);
            vrView.setBitmap(bitmap);
            addView(vrView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if(vrView != null) {
            if (bitmap != null) {
                vrView.setBitmap(bitmap);
            }
            // Removing before re-adding puts vrView back at index 0 beneath the controls, even
            // after showPlainImage detached it.
            removeView(vrView);
            addView(vrView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Writes the centre of the first two pointers into the given point; it serves as the pivot for
     * pinch zoom.
     */
    private void setMidpoint(PointF mid, MotionEvent event) {
        mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * The casts assume the inflated layout holds these ids with these view types. The settings
     * button and controller start invisible until setControllerShown(true).
     */
    private void bindViews(View v) {
        settingLayout = (ImageSettingLayout) v.findViewById(IdRes.vr_image_setting);
        controllerLayout = (RelativeLayout) v.findViewById(IdRes.rl_seek);
        settingsButton = (ImageView) v.findViewById(IdRes.img_settings);
        scaleButton = (ImageView) v.findViewById(IdRes.img_scale);

        settingsButton.setOnClickListener(clickListener);
        scaleButton.setOnClickListener(clickListener);

        settingsButton.setVisibility(INVISIBLE);
        controllerLayout.setVisibility(INVISIBLE);
    }

    /**
     * Returns false and does nothing when no VR view or library exists yet, such as before any
     * bitmap was shown in VR mode.
     */
    private boolean switchDisplayMode(Activity activity, int mode) {
        if(vrView != null && vrView.getVRLibrary() != null) {
            vrView.getVRLibrary().switchDisplayMode(activity, mode);
            return true;
        }
        return false;
    }

    /**
     * Same guard as switchDisplayMode; the mode code is passed through unchanged.
     */
    private boolean switchProjectionMode(Activity activity, int mode) {
        if(vrView != null && vrView.getVRLibrary() != null) {
            vrView.getVRLibrary().switchProjectionMode(activity, mode);
            return true;
        }
        return false;
    }

    /**
     * Maps the image's intrinsic rectangle through matrix, then translates it so a side smaller
     * than the view is centred and a larger side leaves no gap at either edge. For example, in a
     * 1000-wide view, an image mapped to 100..700 gets transX = 500 - 400 = 100 and moves to
     * 200..800. If the image is mapped 1200 wide with its left edge at 50, transX is -50.
     */
    private void fitImageToBounds() {

        Matrix m = new Matrix();
        m.set(matrix);
        float transX = 0;
        float transY = 0;

        RectF drawableRect = new RectF(0, 0, imgIntrinsicWidth, imgIntrinsicHeight);
        m.mapRect(drawableRect);

        // horizontal alignment
        if (drawableRect.width() < getMeasuredWidth())
            transX = (getMeasuredWidth() / 2) - (drawableRect.left + (drawableRect.width() / 2));
        else if (drawableRect.left > 0)
            transX = -drawableRect.left;
        else if (drawableRect.right < getMeasuredWidth())
            transX = getMeasuredWidth() - drawableRect.right;

        // vertical alignment
        if (drawableRect.height() < getMeasuredHeight())
            transY = (getMeasuredHeight() / 2) - (drawableRect.top + (drawableRect.height() / 2));
        else if (drawableRect.top > 0)
            transY = -drawableRect.top;
        else if (drawableRect.bottom < getMeasuredHeight())
            transY = getMeasuredHeight() - drawableRect.bottom;

        matrix.postTranslate(transX, transY);
        imageView.setImageMatrix(matrix);

        // save this data
        imgWidth = drawableRect.width();
        imgHeight = drawableRect.height();
        imgTop = drawableRect.top + transY;
        imgBottom = drawableRect.bottom + transY;
        imgLeft = drawableRect.left + transX;
        imgRight = drawableRect.right + transX;
    }

    /**
     * Limits apply only after a zoom gesture. Below minScale the image resets to fit, and above 15
     * it returns to the gesture-start matrix. Only MSCALE_X is checked, which works because
     * postScale always scales both axes equally. The image is refitted in every case.
     */
    private void clampZoom() {
        float values[] = new float[9];
        matrix.getValues(values);
        if (touchMode == ZOOM) {

            if (values[Matrix.MSCALE_X] < minScale) {
                resetScale();
            } else if (values[Matrix.MSCALE_X] > 15) {
                matrix.set(savedMatrix);
                imageView.setImageMatrix(matrix);
            }
        }
        fitImageToBounds();
    }

    /**
     * A stored fisheye mode of 0 switches to the flat image. The stored control mode is then
     * applied in all cases, which does nothing when no VR view exists.
     */
    public void applyVRSettings() {
        PreferenceHelper.getInt("vr_display_mode", 0);
        int fisheyesMode = PreferenceHelper.getInt("vr_fisheyes_mode", PreferenceHelper.CameraMode.MODE_360_VR.ordinal());
        PreferenceHelper.getInt("vr_settings", 0);
        PreferenceHelper.getInt("vr_direction", 0);
        PreferenceHelper.LensMode.MODE_SINGLE_FISHEYES.ordinal();
        if (fisheyesMode == 0) {
            showPlainImage();
        }
        applyControlSetting((Activity) getContext());
    }

    /**
     * Last image given to setImage, kept so hasSettingsChanged and showPlainImage can redisplay
     * it.
     */
    private Bitmap bitmap;

    /**
     * A non-empty size string of the form WIDTHxHEIGHT overrides the bitmap's own dimensions for
     * mode detection. For example, "3840x1920" with a 1920x960 bitmap gives full dewarp. A null
     * image writes no new display mode.
     */
    public void setImage(Bitmap image, String size) {
        bitmap = image;
        // Forces the next onMeasure to reset the scale for this image.
        viewWidth = -1;

        // Recorded before display, so hasSettingsChanged later compares against the preferences
        // this image was shown with.
        lastFisheyesMode = PreferenceHelper.getInt("vr_fisheyes_mode", PreferenceHelper.CameraMode.MODE_360_VR.ordinal());
        lastSettings = PreferenceHelper.getInt("vr_settings", 0);
        lastDirection = PreferenceHelper.getInt("vr_direction", 0);


        if(lastFisheyesMode == 0) {
            imageView.setImageBitmap(image);
        } else {
            showVRView(image);
        }

        if(image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            // If the width is not numeric, both bitmap dimensions are kept. If the width parses
            // but the height does not, the parsed width is paired with the bitmap height. For
            // example, "4000xabc" with a 2000x1000 bitmap gives 4000x1000, which detects as
            // normal.
            if (size != null && size.length() > 0) {
                String[] sizes = size.split("x");
                try {
                    if (sizes[0] != null && sizes[1] != null) {
                        width = Integer.parseInt(sizes[0]);
                        try {
                            height = Integer.parseInt(sizes[1]);
                        } catch (NumberFormatException e) {
                        }
                    }
                } catch (NumberFormatException ex) {
                }
            }
            PreferenceHelper.putInt("vr_display_mode", detectVRMode(width, height));
        }

        applyVRSettings();
    }

    /**
     * Type 1 sends display code 102 and any other type sends 101. The listener is notified even
     * when nothing was applied.
     */
    public boolean setTouchControl(int type) {
        boolean applied = false;
        if (type == 1) {
            applied = switchDisplayMode((Activity) context, 102);
        } else {
            applied = switchDisplayMode((Activity) context, 101);
        }

        if(vrImageListener != null) {
            vrImageListener.onVRImageChanged();
        }
        return applied;
    }

    /**
     * Only types 1 and 3 map to a projection code, chosen by the enable flag. Other types return
     * false but still notify the listener.
     */
    public boolean setControlMode(int type, boolean enable) {
        boolean applied = false;
        if (enable) {
            if (type == 3) {
                applied = switchProjectionMode((Activity) context, 220);
            } else if (type == 1) {
                applied = switchProjectionMode((Activity) context, 218);
            }
        } else {
            if (type == 3) {
                applied = switchProjectionMode((Activity) context, 214);
            } else if (type == 1) {
                applied = switchProjectionMode((Activity) context, 205);
            }
        }
        if(vrImageListener != null) {
            vrImageListener.onVRImageChanged();
        }
        return applied;
    }

    /**
     * When a VR view exists without motion support, the preference is overridden to 2 before
     * matching. The matched control-mode ordinal then selects interactive type 1, 2 or 3. A value
     * matching none of them applies nothing and returns false.
     */
    public boolean applyControlSetting(Activity activity) {
        boolean applied = false;
        int type = PreferenceHelper.getInt("vr_control", 0);
        if(vrView != null && vrView.getMotionSupport() != true) {
            type = 2;
        }

        if (type == PreferenceHelper.ControlMode.CONTROL_MOTION.ordinal()) {
            applied = setMotionControl(activity, 1);
        } else if (type == PreferenceHelper.ControlMode.CONTROL_TOUCH.ordinal()) {
            applied = setMotionControl(activity, 2);
        } else if (type == PreferenceHelper.ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal()) {
            applied = setMotionControl(activity, 3);
        }
        if(vrImageListener != null) {
            vrImageListener.onVRImageChanged();
        }
        return applied;
    }

    /**
     * Falls back to interactive mode 2 when motion is unsupported, so a request for 1 or 3 may end
     * up as 2. Returns false only when no VR view or library exists.
     */
    public boolean setMotionControl(Activity activity, int controlType) {
        if(vrView != null && vrView.getVRLibrary() != null) {
            if(vrView.getMotionSupport()) {
                vrView.getVRLibrary().switchInteractiveMode(activity, controlType);
            } else {
                vrView.getVRLibrary().switchInteractiveMode(activity, 2);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The callback is not stored, so it takes effect only if a VR view with a library already
     * exists; otherwise this returns false.
     */
    public boolean setVRCallback(app.pose.MotionInput.PlayerEvent callback) {
        if(vrView != null && vrView.getVRLibrary() != null) {
            vrView.getVRLibrary().setEventListener(callback);
            return true;
        }
        return false;
    }

    /**
     * True once a second finger has touched during the current gesture, or once the swipe detector
     * reports movement; onTouchEvent uses this to consume events.
     */
    public boolean isTouchReady() {
        if (multiTouch || (gestureDetector != null && gestureDetector.hasMoved())) {
            return true;
        }
        return false;
    }

    /**
     * Same type and enable mapping as setControlMode, with different projection codes.
     */
    public boolean setMotionMode(int type, boolean enable) {
        boolean applied = false;
        if (enable) {
            if (type == 3) {
                applied = switchProjectionMode((Activity) context, 219);
            } else if (type == 1) {
                applied = switchProjectionMode((Activity) context, 217);
            }
        } else {
            if (type == 3) {
                applied = switchProjectionMode((Activity) context, 215);
            } else if (type == 1) {
                applied = switchProjectionMode((Activity) context, 212);
            }
        }
        if(vrImageListener != null) {
            vrImageListener.onVRImageChanged();
        }
        return applied;
    }

    public boolean isControllerShown() {
        if (controllerLayout.getVisibility() == View.VISIBLE ) {
            return true;
        }
        return false;
    }

    /**
     * Same type and enable mapping again: only types 1 and 3 apply anything, yet the listener is
     * always called.
     */
    public boolean setTouchMode(int type, boolean enable) {
        boolean applied = false;
        if (enable) {
            if (type == 3) {
                applied = switchProjectionMode((Activity) context, 221);
            } else if (type == 1) {
                applied = switchProjectionMode((Activity) context, 201);
            }
        } else {
            if (type == 3) {
                applied = switchProjectionMode((Activity) context, 213);
            } else if (type == 1) {
                applied = switchProjectionMode((Activity) context, 203);
            }
        }
        if(vrImageListener != null) {
            vrImageListener.onVRImageChanged();
        }
        return applied;
    }

    public boolean isScaled() {
        return scaled;
    }

    /**
     * When the preferences are unchanged, nothing is redisplayed. On a change, the stored bitmap
     * is shown in the newly selected form and the VR settings are reapplied.
     */
    public boolean hasSettingsChanged() {
        int fishMode = PreferenceHelper.getInt("vr_fisheyes_mode", PreferenceHelper.CameraMode.MODE_360_VR.ordinal());
        int settings = PreferenceHelper.getInt("vr_settings", 0);
        int direction = PreferenceHelper.getInt("vr_direction", 0);

        if(fishMode == lastFisheyesMode && settings == lastSettings && direction == lastDirection) {

            lastFisheyesMode = fishMode;
            lastSettings = settings;
            lastDirection = direction;

            return false;
        }

        // The recorded last values are updated on this path, so a later call reports a change only
        // when the settings differ again.
        lastFisheyesMode = fishMode;
        lastSettings = settings;
        lastDirection = direction;
        // As in setImage, fisheye mode 0 selects the flat ImageView.
        if(fishMode == 0) {
            imageView.setImageBitmap(bitmap);
        } else {
            showVRView(bitmap);
        }
        applyVRSettings();

        return true;
    }

    /**
     * setScale replaces the whole matrix, so any earlier translation is dropped, and
     * fitImageToBounds then recentres the image. For example, a 4000x2000 image in a 1000x800 view
     * gets minScale 0.25, giving 1000x500 with transY 150.
     */
    public void resetScale() {
        matrix.set(imageView.getImageMatrix());
        matrix.setScale(minScale, minScale);
        imageView.setImageMatrix(matrix);
        fitImageToBounds();
        scaled = false;
    }

    /**
     * With no stored bitmap, nothing changes and this returns false. The VR view is detached but
     * kept in vrView, so showVRView can re-add it later.
     */
    public boolean showPlainImage() {
        boolean applied = false;
        if(bitmap != null) {
            if(vrView != null) {
                removeView(vrView);
            }
            // A view that still has a parent cannot be added again, so it is removed first;
            // re-adding also puts it back at index 0.
            removeView(imageView);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(VISIBLE);
            addView(imageView, 0);
            applied = true;
            if(vrImageListener != null) {
                vrImageListener.onVRImageChanged();
            }
        }
        return applied;
    }

    public float getImgBottom() {
        return imgBottom;
    }

    public float getImgHeight() {
        return imgHeight;
    }

    public float getImgLeft() {
        return imgLeft;
    }

    public float getImgRight() {
        return imgRight;
    }

    public float getImgTop() {
        return imgTop;
    }

    public float getImgWidth() {
        return imgWidth;
    }

    /**
     * Returns false when no VR view has been created.
     */
    public boolean getMotionSupport() {

        if (vrView != null) {
            return vrView.getMotionSupport();
        }
        return false;
    }

    //----------------------------------------------------- Parents Methods
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // minScale is derived from the flat image's drawable; with no drawable, the scale state is
        // left untouched.
        if (imageView != null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            Drawable d = imageView.getDrawable();
            if (d != null) {

                imgIntrinsicWidth = d.getIntrinsicWidth();
                imgIntrinsicHeight = d.getIntrinsicHeight();
                // The intrinsic fields are floats, so this is float division. For example, a
                // 1080x720 view and a 2000x1000 image give min(0.54, 0.72) = 0.54.
                minScale = Math.min(width / imgIntrinsicWidth, height / imgIntrinsicHeight);

                // The scale is reset only when the view size changes or a new image was set, so
                // zoom and pan survive plain re-layouts.
                if (viewWidth != width || viewHeight != height) {
                    viewWidth = width;
                    viewHeight = height;
                    resetScale();
                }
            }
        }
    }

    /**
     * Pinch and drag change only the flat ImageView's matrix. The event is consumed once
     * isTouchReady reports a gesture or FrameLayout accepts it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null)
            return false;

        if(!scalable) {
            return super.onTouchEvent(event);
        }
        int eventAction = event.getAction();
        switch (eventAction & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                // A new detector is created per gesture, so hasMoved reflects only the current
                // one. Later cases use it and depend on ACTION_DOWN having created it.
                gestureDetector = new SwipeDetector(getContext());
                gestureDetector.handleTouchEvent(event);

                multiTouch = false;

                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = DRAG;
                break;

            // Lifting any finger ends the gesture: clampZoom settles the transform, and a
            // remaining finger does not resume dragging because the mode becomes NONE.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                clampZoom();
                touchMode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                // The start distance is stored even under the slop, but zoom only begins when the
                // fingers are farther apart than the slop.
                lastDistance = distance(event);
                if (distance(event) > gestureDetector.getTouchSlop()) {
                    setMidpoint(midPoint, event);
                    touchMode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                gestureDetector.handleTouchEvent(event);

                // Drag offsets are measured from the gesture start, and fitImageToBounds pulls the
                // edges back, so an image smaller than the view stays centred.
                if (touchMode == DRAG) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    fitImageToBounds();

                } else if (touchMode == ZOOM) {
                    scaled = true;
                    float dist = distance(event);
                    if (dist > gestureDetector.getTouchSlop()) {
                        matrix.set(savedMatrix);
                        float scale = dist / lastDistance;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                imageView.setImageMatrix(matrix);
                break;
        }
        if (isTouchReady() || super.onTouchEvent(event)) {
            return true;
        }

        return false;
    }

    //----------------------------------------------------- Public Methods

    public void setControllerShown(boolean shown) {
        // The settings button and controller toggle together; the scale button is left as it is.
        settingsButton.setVisibility(shown ? View.VISIBLE : INVISIBLE);
        controllerLayout.setVisibility(shown ? View.VISIBLE : INVISIBLE);
    }

    /**
     * Only swaps the scale button icon; layout size is changed elsewhere.
     */
    public void setFullScreen(boolean isFull) {
        if(isFull) {
            scaleButton.setImageResource(DrawableIds.mc_file_btn_scale_down);
        } else {
            scaleButton.setImageResource(DrawableIds.mc_file_btn_scale_up);
        }
    }

    public void setOnScaleClickListener(View.OnClickListener scaleClickListener) {
        this.scaleClickListener = scaleClickListener;
    }

    public void setOnVRImageListener(OnVRImageListener listener) {
        vrImageListener = listener;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    /**
     * Called after each mode-switch or control method, whether or not it applied, and after
     * showPlainImage succeeds.
     */
    public interface OnVRImageListener  {
        void onVRImageChanged();
    }
}
