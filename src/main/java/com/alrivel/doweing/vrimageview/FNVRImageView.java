/*
 * Shows one bitmap either as a flat ImageView that can be dragged and pinch-zoomed, or through a
 * VrImageView whose library is switched among projection, display and interactive modes. setImage
 * stores the bitmap and detects a dewarp mode from the resolution or bitmap size, saving it as
 * "vr_display_mode". It then calls applySavedSettings, which reads the preferences back and picks
 * either the static view or the projection and motion calls. Whichever image child is active sits
 * at index 0, beneath the inflated controls. Many mode setters notify OnVRImageListener and return
 * false when the VR library is not available.
 */
package com.alrivel.doweing.vrimageview;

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
import android.widget.Toast;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.TouchDirectionTracker;

import vr.view.VrImageView;

public class FNVRImageView extends FrameLayout {

    /**
     * These are ordinals of PreferenceStore.DewarpMode, so they compare directly with the int
     * stored under "vr_display_mode".
     */
    public static final int VR_MODE_NORMAL = PreferenceStore.DewarpMode.MODE_NORMAL.ordinal();
    public static final int VR_MODE_SINGLE_FISHEYES = PreferenceStore.DewarpMode.MODE_SINGLE_FISHEYES.ordinal();
    public static final int VR_MODE_HALF_DEWARP = PreferenceStore.DewarpMode.MODE_HALF_DEWARP.ordinal();
    public static final int VR_MODE_FULL_DEWARP = PreferenceStore.DewarpMode.MODE_FULL_DEWARP.ordinal();
    /**
     * Static, so it is shared by all instances. setImage reloads it from preferences; a value of 0
     * sends the bitmap to the flat view instead of the VR view.
     */
    private static int lastFisheyesMode;
    private Context context;
    /**
     * The matrix applied to the flat view. savedMatrix is the snapshot taken at ACTION_DOWN: drag
     * and pinch rebuild from it on every move, and it is restored when zoom goes above 15.
     */
    private Matrix drawMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private ImageView imageView;
    private ImageView settingsButton;
    private ImageView scaleButton;
    private VrImageView vrView;
    private Bitmap sourceBitmap;
    /**
     * Drawable size read in onMeasure; updateImageBounds maps this rectangle through drawMatrix.
     */
    private float imageIntrinsicWidth;
    private float imageIntrinsicHeight;
    /**
     * Fit-to-view scale computed in onMeasure; pinches that end below it snap back to it.
     */
    private float minScale = 1.0f;
    /**
     * 0 idle, 1 one-finger drag, 2 pinch.
     */
    private int touchMode = 0;
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger spacing when the second pointer went down; the pinch scale is the current spacing
     * divided by this.
     */
    private float startDistance = 1f;
    /**
     * Last measured size. setImage sets viewWidth to -1 so the next onMeasure resets the matrix
     * for the new image.
     */
    private int viewWidth;
    private int viewHeight;
    private ImageSettingLayout settingLayout;
    private View seekLayout;
    private TouchDirectionTracker touchTracker;
    private OnVRImageListener vrImageListener;
    private View.OnClickListener scaleClickListener;
    /**
     * Settings opens only when this view is at least half the screen height. With a 1920-pixel
     * screen, a view 800 high is below 960, so a toast is shown instead. The scale button only
     * forwards to the external listener.
     */
    private View.OnClickListener controlClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final int id = view.getId();
            if (id == R.id.img_settings) {
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
                if (getHeight() < (dm.heightPixels / 2)) {
                    MyApplication.showToast(R.string.msg_switch_to_full_screen, Toast.LENGTH_SHORT);
                } else {
                    if (settingLayout.isShown()) {
                        settingLayout.hide();
                    } else {
                        settingLayout.show(FNVRImageView.this);
                    }
                }
            } else if (id == R.id.img_scale) {
                if (scaleClickListener != null) {
                    scaleClickListener.onClick(view);
                }
            }
        }
    };
    /**
     * When false, touches go to the default FrameLayout handling and the matrix is never touched.
     */
    private boolean scalable = false;
    /**
     * On-screen image bounds as of the last updateImageBounds, read through the getters.
     */
    private float imgTop;
    private float imgRight;
    private float imgBottom;
    private float imgLeft;
    private float imgHeight;
    private float imgWidth;

    /**
     * Controls are inflated and attached first; the flat view then goes in at index 0 so it draws
     * beneath them. Later mode calls cast the context to Activity.
     */
    public FNVRImageView(Context context) {
        super(context);
        this.context = context;
        final LayoutInflater inflater = LayoutInflater.from(context);
        View control = inflater.inflate(R.layout.ui_vr_image_ctrl, this, true);
        imageView = new ImageView(this.context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        initViews(control);
        addView(imageView, 0);
    }

    public FNVRImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.context = ctx;
        final LayoutInflater inflater = LayoutInflater.from(context);
        View control = inflater.inflate(R.layout.ui_vr_image_ctrl, this, true);
        imageView = new ImageView(this.context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        initViews(control);
        addView(imageView, 0);
    }

    /**
     * Square gives single fisheye, and width equal to twice the height gives full dewarp; anything
     * else, or non-positive sizes, gives normal. For example, 1920x960 gives full dewarp and
     * 1920x1080 gives normal. Half dewarp is never returned here.
     */
    private int detectVRMode(int width, int height) {
        int vrMode = VR_MODE_NORMAL;
        if (width > 0 && height > 0) {
            if (width == height) {
                vrMode = VR_MODE_SINGLE_FISHEYES;
            } else if (width == height * 2) {
                vrMode = VR_MODE_FULL_DEWARP;
            }
        }
        Logger.info("FNVRImageView", "detectVRMode(): VR Mode = " + vrMode + ", width = " + width + ", height = " + height);
        return vrMode;
    }

    /** Determine the distance between the first two fingers */
    private float spacing(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * The flat image view is always taken off. The VR view is made only once; on later calls it is
     * moved back to index 0, and a non-null bitmap is set on it.
     */
    private void setVrBitmap(Bitmap bitmap) {
        if (imageView != null) {
            removeView(imageView);
        }
        // With a null bitmap and no VR view yet, neither image child is added, leaving only the
        // controls.
        if (bitmap != null && vrView == null) {
            vrView = new VrImageView(context);
            vrView.setBitmap(bitmap);
            addView(vrView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (vrView != null) {
            if (bitmap != null) {
                vrView.setBitmap(bitmap);
            }
            // Removing and re-adding moves an existing VR view back to index 0 under the controls,
            // for example after showStaticImage.
            removeView(vrView);
            addView(vrView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Midpoint of the first two pointers, used as the fixed pivot of a pinch.
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        final float xSum = event.getX(0) + event.getX(1);
        final float ySum = event.getY(0) + event.getY(1);
        point.set(xSum / 2f, ySum / 2f);
    }

    /**
     * The scale button starts gone, and the settings button and seek bar stay hidden until
     * setControllerShown(true); both buttons share controlClickListener.
     */
    private void initViews(View view) {
        settingLayout = (ImageSettingLayout) view.findViewById(R.id.vr_image_setting);
        seekLayout = view.findViewById(R.id.ll_seek);
        settingsButton = (ImageView) view.findViewById(R.id.img_settings);
        scaleButton = (ImageView) view.findViewById(R.id.img_scale);
        scaleButton.setVisibility(View.GONE);
        settingsButton.setOnClickListener(controlClickListener);
        scaleButton.setOnClickListener(controlClickListener);
        settingsButton.setVisibility(View.INVISIBLE);
        seekLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Control modes 0, 1 and 2 each select one projection code; any other value changes nothing
     * and returns false.
     */
    private boolean applyDewarpMode(int controlMode) {
        boolean ret = false;
        if (controlMode == 1) {
            ret = applyVrMode((Activity) context, 220);
        } else if (controlMode == 0) {
            ret = applyVrMode((Activity) context, 221);
        } else if (controlMode == 2) {
            ret = applyVrMode((Activity) context, 219);
        }
        return ret;
    }

    /**
     * Returns false while there is no VR view or library, for example before any VR bitmap was
     * set.
     */
    private boolean playVrAction(Activity activity, int action) {
        if (vrView != null && vrView.getVRLibrary() != null) {
            vrView.getVRLibrary().switchDisplayMode(activity, action);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same 0/1/2 mapping as applyDewarpMode, with the codes used for full dewarp.
     */
    private boolean applyFullDewarpMode(int controlMode) {
        boolean ret = false;
        if (controlMode == 1) {
            ret = applyVrMode((Activity) context, 223);
        } else if (controlMode == 0) {
            ret = applyVrMode((Activity) context, 224);
        } else if (controlMode == 2) {
            ret = applyVrMode((Activity) context, 222);
        }
        return ret;
    }

    /**
     * Every projection switch in this class goes through here, so each mode setter reports false
     * when no VR library exists.
     */
    private boolean applyVrMode(Activity activity, int mode) {
        if (vrView != null && vrView.getVRLibrary() != null) {
            vrView.getVRLibrary().switchProjectionMode(activity, mode);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Half-dewarp codes for control modes 0, 1 and 2; other values return false.
     */
    private boolean applyHalfDewarpMode(int controlMode) {
        boolean ret = false;
        if (controlMode == 1) {
            ret = applyVrMode((Activity) context, 218);
        } else if (controlMode == 0) {
            ret = applyVrMode((Activity) context, 201);
        } else if (controlMode == 2) {
            ret = applyVrMode((Activity) context, 217);
        }
        return ret;
    }

    /**
     * Single-fisheye codes for control modes 0, 1 and 2; other values return false.
     */
    private boolean applySingleFisheyesMode(int controlMode) {
        boolean ret = false;
        if (controlMode == 1) {
            ret = applyVrMode((Activity) context, 214);
        } else if (controlMode == 0) {
            ret = applyVrMode((Activity) context, 213);
        } else if (controlMode == 2) {
            ret = applyVrMode((Activity) context, 215);
        }
        return ret;
    }

    /**
     * Each axis is handled on its own. An image smaller than the view is centred; otherwise the
     * edge showing a gap is pulled back to the border. With a view 1000 wide, an image 800 wide at
     * left 50 gets deltaX 500-450=50. One 1500 wide at left -600 ends at 900, so it gets deltaX
     * 100.
     */
    private void updateImageBounds() {
        Matrix matrix = new Matrix();
        matrix.set(drawMatrix);
        RectF rect = new RectF(0, 0, imageIntrinsicWidth, imageIntrinsicHeight);
        matrix.mapRect(rect);
        float deltaX = 0, deltaY = 0;

        if (rect.width() < getMeasuredWidth()) {
            deltaX = getMeasuredWidth() / 2 - (rect.left + rect.width() / 2f);
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < getMeasuredWidth()) {
            deltaX = getMeasuredWidth() - rect.right;
        }

        if (rect.height() < getMeasuredHeight()) {
            deltaY = getMeasuredHeight() / 2 - (rect.top + rect.height() / 2f);
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < getMeasuredHeight()) {
            deltaY = getMeasuredHeight() - rect.bottom;
        }

        drawMatrix.postTranslate(deltaX, deltaY);
        imageView.setImageMatrix(drawMatrix);
        // Width and height are unaffected by translation, so the unshifted rect gives them; the
        // edges add the shift.
        imgWidth = rect.width();
        imgHeight = rect.height();
        imgTop = rect.top + deltaY;
        imgBottom = rect.bottom + deltaY;
        imgLeft = rect.left + deltaX;
        imgRight = rect.right + deltaX;
    }

    /**
     * Normal-mode codes for control modes 0, 1 and 2; other values return false.
     */
    private boolean applyNormalMode(int controlMode) {
        boolean ret = false;
        if (controlMode == 1) {
            ret = applyVrMode((Activity) context, 205);
        } else if (controlMode == 0) {
            ret = applyVrMode((Activity) context, 203);
        } else if (controlMode == 2) {
            ret = applyVrMode((Activity) context, 212);
        }
        return ret;
    }

    /**
     * Only a pinch is corrected. With minScale 0.5, a pinch ending at 0.3 resets to 0.5, and one
     * past 15 reverts to the gesture's starting matrix. Either way the bounds are clamped
     * afterwards.
     */
    private void resetBoundsOnUp() {
        float[] values = new float[9];
        drawMatrix.getValues(values);
        if (touchMode == 2) {
            // State when in scaling mode
            if (values[Matrix.MSCALE_X] < minScale) {
                resetToMinScale();
            } else if (values[Matrix.MSCALE_X] > 15) {
                drawMatrix.set(savedMatrix);
                imageView.setImageMatrix(drawMatrix);
            }
        }
        updateImageBounds();
    }

    /**
     * The vr_direction preference is passed as the control mode.
     */
    public void applySavedSettings() {
        final int displayMode = PreferenceStore.getIntPref("vr_display_mode", 0);
        final int fisheyesMode = PreferenceStore.getIntPref("vr_fisheyes_mode",
                PreferenceStore.DisplayMode.MODE_360_VR.ordinal());
        final int lastSetting = PreferenceStore.getIntPref("vr_settings", 0);
        final int direction = PreferenceStore.getIntPref("vr_direction", 0);
        // VR display happens only for a detected fisheye or dewarp layout combined with a
        // non-normal fisheye preference. After setImage with a 16:9 bitmap, detectVRMode stores
        // normal, so the static image is shown.
        if ((displayMode == PreferenceStore.DewarpMode.MODE_SINGLE_FISHEYES.ordinal()
                || displayMode == PreferenceStore.DewarpMode.MODE_HALF_DEWARP.ordinal()
                || displayMode == PreferenceStore.DewarpMode.MODE_FULL_DEWARP.ordinal()) &&
                fisheyesMode != PreferenceStore.DisplayMode.MODE_NORMAL.ordinal()) {
            if (fisheyesMode == PreferenceStore.DisplayMode.MODE_360_VR.ordinal()) {
                applyDisplayMode(direction, displayMode);
                setMotionMode(lastSetting);
            } else if (fisheyesMode == PreferenceStore.DisplayMode.MODE_SEGMENTATION_4IN1.ordinal()) { // Segmentation
                applyDisplayMode(direction, displayMode);
                setMotionMode(lastSetting);
                resetView();
            } else if (fisheyesMode == PreferenceStore.DisplayMode.MODE_BALL.ordinal()) {
                setDisplayMode(direction, displayMode);
                setMotionMode(0);
            } else if (fisheyesMode == PreferenceStore.DisplayMode.MODE_ASTEROID.ordinal()) {
                resetVrMode();
                setMotionMode(0);
            } else if (fisheyesMode == PreferenceStore.DewarpMode.MODE_HALF_DEWARP.ordinal()
                    || fisheyesMode == PreferenceStore.DewarpMode.MODE_FULL_DEWARP.ordinal()) {
                applyDisplayMode(direction, displayMode);
                setMotionMode(lastSetting);
            }
        } else {
            showStaticImage();
        }
        // Runs on both branches; with no VR view, applyControl returns false and the listener is
        // still notified.
        applyVrControlFromSettings((Activity) getContext());
    }

    /**
     * A non-empty resolution such as "1920x960" overrides the bitmap size. Parse failures are
     * swallowed and keep whatever was already assigned, so if only the height fails, the width
     * comes from the string. A null bitmap leaves the stored display mode unchanged.
     */
    public void setImage(Bitmap bitmap, String resolution) {
        sourceBitmap = bitmap;
        // Makes the next onMeasure see a size change and fit the new image.
        viewWidth = -1;
        int width;
        int height;
        lastFisheyesMode = PreferenceStore.getIntPref("vr_fisheyes_mode",
                PreferenceStore.DisplayMode.MODE_360_VR.ordinal());
        int lastSetting = PreferenceStore.getIntPref("vr_settings", 0);
        int direction = PreferenceStore.getIntPref("vr_direction", 0);
        if (lastFisheyesMode == 0) {
            imageView.setImageBitmap(bitmap);
        } else {
            setVrBitmap(bitmap);
        }
        if (bitmap != null) {
            // Detect the VR mode from the resolution ("WIDTHxHEIGHT") or the bitmap size
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            if (resolution != null && resolution.length() > 0) {
                String[] strings = resolution.split("x");
                try {
                    if (strings.length > 1 && strings[0] != null && strings[1] != null) {
                        width = Integer.parseInt(strings[0]);
                        height = Integer.parseInt(strings[1]);
                    }
                } catch (NumberFormatException e) {
                }
            }
            PreferenceStore.setIntPref("vr_display_mode",
                    detectVRMode(width, height));
        }
        applySavedSettings();
    }

    /**
     * 1 selects one display action, and any other value selects the other.
     */
    public boolean setMotionMode(int controlMode) {
        boolean ret;
        if (controlMode == 1) {
            ret = playVrAction((Activity) context, 102);
        } else {
            ret = playVrAction((Activity) context, 101);
        }
        if (vrImageListener != null)
            vrImageListener.onImageChanged();
        return ret;
    }

    /**
     * The second argument is a DewarpMode ordinal; that is what applySavedSettings passes. Half or
     * full dewarp uses the dewarp codes, and everything else uses the single-fisheye codes.
     */
    public boolean setDisplayMode(int controlMode, int direction) {
        setVrBitmap(sourceBitmap);
        boolean ret;
        if (direction == VR_MODE_HALF_DEWARP || direction == VR_MODE_FULL_DEWARP) {
            ret = applyDewarpMode(controlMode);
        } else {
            ret = applySingleFisheyesMode(controlMode);
        }
        if (vrImageListener != null)
            vrImageListener.onImageChanged();
        return ret;
    }

    /**
     * Only control modes 3 and 1 are handled; any other value returns false but still notifies the
     * listener.
     */
    public boolean setFisheyeMode(int controlMode, boolean upside) {
        boolean ret = false;
        if (upside) {
            if (controlMode == 3) {
                ret = applyVrMode((Activity) context, 220);
            } else if (controlMode == 1) {
                ret = applyVrMode((Activity) context, 218);
            }
        } else {
            if (controlMode == 3) {
                ret = applyVrMode((Activity) context, 214);
            } else if (controlMode == 1) {
                ret = applyVrMode((Activity) context, 205);
            }
        }
        if (vrImageListener != null)
            vrImageListener.onImageChanged();
        return ret;
    }

    /**
     * Without motion support, interactive mode 2 is forced whatever state was requested.
     */
    public boolean applyControl(Activity activity, int fishEyesState) {
        if (vrView != null && vrView.getVRLibrary() != null) {
            if (vrView.getMotionSupport()) {
                vrView.getVRLibrary().switchInteractiveMode(activity, fishEyesState);
            } else {
                vrView.getVRLibrary().switchInteractiveMode(activity, 2);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the VR view lacks motion support, the stored choice is overridden with 2 before
     * matching. A value matching no ControlMode ordinal returns false.
     */
    public boolean applyVrControlFromSettings(Activity activity) {
        // Set default motion control type (Motion | Touch | Motion + Touch)
        int controlMode = PreferenceStore.getIntPref("vr_control", 0);
        boolean ret = false;
        if(vrView!=null && !vrView.getMotionSupport()) {
            controlMode = 2;
        }
        if (controlMode == PreferenceStore.ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal()) { // Motion + Touch
            ret = applyControl(activity, 3);
        } else if (controlMode == PreferenceStore.ControlMode.CONTROL_MOTION.ordinal()) { // Motion
            ret = applyControl(activity, 1);
        } else if (controlMode == PreferenceStore.ControlMode.CONTROL_TOUCH.ordinal()) { // Touch
            ret = applyControl(activity, 2);
        }
        if (vrImageListener != null)
            vrImageListener.onImageChanged();
        return ret;
    }

    /**
     * setScale replaces the whole matrix, dropping any pan and zoom; updateImageBounds then
     * centres the fitted image.
     */
    public void resetToMinScale() {
        drawMatrix.set(imageView.getImageMatrix());
        drawMatrix.setScale(minScale, minScale);
        imageView.setImageMatrix(drawMatrix);
        updateImageBounds();
    }

    /**
     * Full dewarp and half dewarp get their own code tables; every other value falls to the
     * normal-mode codes.
     */
    public boolean applyDisplayMode(int controlMode, int lastSetting) {
        setVrBitmap(sourceBitmap);
        boolean ret;
        if (lastSetting == VR_MODE_FULL_DEWARP) {
            ret = applyFullDewarpMode(controlMode);
        } else if (lastSetting == VR_MODE_HALF_DEWARP) {
            ret = applyHalfDewarpMode(controlMode);
        } else {
            ret = applyNormalMode(controlMode);
        }
        if (vrImageListener != null)
            vrImageListener.onImageChanged();
        return ret;
    }

    /**
     * Handles modes 3 and 1 only, choosing between two code pairs by the upside flag; other values
     * return false.
     */
    public boolean setVrDirection(int controlMode, boolean upside) {
        boolean ret = false;
        if (upside) {
            if (controlMode == 3) {
                ret = applyVrMode((Activity) context, 219);
            } else if (controlMode == 1) {
                ret = applyVrMode((Activity) context, 217);
            }
        } else {
            if (controlMode == 3) {
                ret = applyVrMode((Activity) context, 215);
            } else if (controlMode == 1) {
                ret = applyVrMode((Activity) context, 212);
            }
        }
        if (vrImageListener != null)
            vrImageListener.onImageChanged();
        return ret;
    }

    /**
     * The listener is notified before the display action runs, and even when that action returns
     * false.
     */
    public boolean resetView() {
        setVrBitmap(sourceBitmap);
        if (vrImageListener != null)
            vrImageListener.onImageChanged();
        return playVrAction((Activity) context, 103);
    }

    /**
     * Handles modes 3 and 1 only; other values return false but still notify the listener.
     */
    public boolean setSettingMode(int controlMode, boolean upside) {
        boolean ret = false;
        if (upside) {
            if (controlMode == 3) {
                ret = applyVrMode((Activity) context, 221);
            } else if (controlMode == 1) {
                ret = applyVrMode((Activity) context, 201);
            }
        } else {
            if (controlMode == 3) {
                ret = applyVrMode((Activity) context, 213);
            } else if (controlMode == 1) {
                ret = applyVrMode((Activity) context, 203);
            }
        }
        if (vrImageListener != null)
            vrImageListener.onImageChanged();
        return ret;
    }

    /**
     * Unlike the other setters, it does not notify the listener.
     */
    public boolean resetVrMode() {
        return applyVrMode((Activity) context, 225);
    }

    /**
     * Does nothing and returns false without a source bitmap. The VR view is detached but kept in
     * its field, so setVrBitmap can re-add it later.
     */
    public boolean showStaticImage() {
        boolean ret = false;
        if (sourceBitmap != null) {
            if (vrView != null) {
                removeView(vrView);
            }
            removeView(imageView);
            imageView.setImageBitmap(sourceBitmap);
            imageView.setVisibility(View.VISIBLE);
            addView(imageView, 0);
            ret = true;
            if (vrImageListener != null)
                vrImageListener.onImageChanged();
        }
        return ret;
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
     * False while no VR view has been created.
     */
    public boolean getMotionSupport() {
        if (vrView != null) {
            return vrView.getMotionSupport();
        } else {
            return false;
        }
    }

    /**
     * The fit scale is recomputed on every measure, but the matrix reset only happens on a size
     * change. With a view 1080x1920 and an image 4000x2000, minScale is min(0.27, 0.96) = 0.27.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (imageView == null)
            return;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        Drawable drawable = imageView.getDrawable();
        // Null while the VR view shows the bitmap, so no scaling state is computed then.
        if (drawable == null) {
            return;
        }
        imageIntrinsicWidth = drawable.getIntrinsicWidth();
        imageIntrinsicHeight = drawable.getIntrinsicHeight();

        minScale = Math.min(width / imageIntrinsicWidth, height / imageIntrinsicHeight);
        // The matrix resets only when the size has changed or a new image was set, so remeasuring
        // at the same size keeps the user's zoom and pan.
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width;
            viewHeight = height;
            resetToMinScale();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null)
            return false;
        if (!scalable)
            return super.onTouchEvent(event);
        // Masking lets the second finger's POINTER_DOWN and POINTER_UP reach their own cases.
        int actionMasked = (event.getAction() & MotionEvent.ACTION_MASK);
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                touchTracker = new TouchDirectionTracker(getContext());
                touchTracker.onTouchEvent(event);
                savedMatrix.set(drawMatrix);
                startPoint.set(event.getX(), event.getY());
                // Mark the mode as being dragged
                touchMode = 1;
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture: touchMode becomes 0, so the remaining finger's
            // moves do nothing until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                resetBoundsOnUp();
                touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = spacing(event);
                // A pinch starts only when the fingers are farther apart than the slop; the
                // midpoint is fixed now as the pivot.
                if (spacing(event) > touchTracker.getTouchSlop()) {
                    computeMidPoint(midPoint, event);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchTracker.onTouchEvent(event);
                if (touchMode == 1) {
                    drawMatrix.set(savedMatrix);
                    // Offsets are measured from the touch-down point and applied to the snapshot,
                    // so each move sets the total drag rather than adding a step.
                    drawMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    updateImageBounds();
                } else if (touchMode == 2) {
                    float endDistance = spacing(event);
                    if (endDistance > touchTracker.getTouchSlop()) {
                        drawMatrix.set(savedMatrix);
                        // For example, spacing 200 at start and 300 now gives 1.5 times the
                        // snapshot about the midpoint. Bounds are not clamped until the finger
                        // lifts.
                        float scale = (endDistance / startDistance);
                        drawMatrix.postScale(scale, scale,
                                midPoint.x, midPoint.y);
                    }
                }
                imageView.setImageMatrix(drawMatrix);
                break;
        }
        // Every event is consumed while scalable.
        return true;
    }

    public void setControllerShown(boolean shown) {
        settingsButton.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        seekLayout.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    public void setFullScreen(boolean fullScreen) {
        // Picks the icon that matches the current full-screen state.
        scaleButton.setImageResource(fullScreen ? R.drawable.file_btn_scale_down : R.drawable.file_btn_scale_up);
    }

    public void setOnScaleClickListener(View.OnClickListener listener) {
        this.scaleClickListener = listener;
    }

    public void setOnVRImageListener(OnVRImageListener listener) {
        this.vrImageListener = listener;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    /**
     * Called after the display, motion, control and static-image setters run.
     */
    public interface OnVRImageListener {
        void onImageChanged();
    }
}
