/*
 * Re-exposes three style ids from the generated R class as constants of this package: one dialog
 * style and two popup animations.
 */
package com.zenlavik.fnmulticam;

import com.zenlavik.nv.camera.R;

/**
 * The styles of the camera dialogs and popups.
 */
public final class StyleRes {
    public static final int mc_Disclaimer_Dialog = R.style.mc_Disclaimer_Dialog;
    public static final int mc_PopupAnimation = R.style.mc_PopupAnimation;
    public static final int mc_PopupAnimationFromBottomToTop = R.style.mc_PopupAnimationFromBottomToTop;
}
