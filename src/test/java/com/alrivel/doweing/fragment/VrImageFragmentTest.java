/*
 * Checks the 360 photo viewer's glasses toggle and its display-mode choice, both kept as ordinals
 * in PreferenceStore. The preferences are set first, then a 400x200 picture from
 * PreviewFragmentTest is opened by its file URI. Once the picture is in and the buttons are set
 * up, the glasses button flips the vr_settings profile each time it is clicked. Choosing the flat
 * mode through the mode dialog's list and its confirm button hides the glasses and
 * camera-direction buttons. The list helper finds the dialog's list by searching the view tree.
 */
package com.alrivel.doweing.fragment;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.alrivel.doweing.preview.PreviewFragmentTest.pictures;

/**
 * The 360 photo viewer loads the picture, switches VR glasses on and off, and shows only the
 * buttons the chosen display mode has.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VrImageFragmentTest {

    /**
     * Depth-first search for the first ListView under a view. It returns the view itself if it is
     * one, recurses into ViewGroup children in order, and returns null when none is found.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void glassesAndDisplayMode() throws Exception {
        // Both preferences are written before SocialHost is built, so the viewer starts in the
        // normal profile and 360 VR mode. They are stored as enum ordinals.
        PreferenceStore.setIntPref("vr_settings", PreferenceStore.SettingsProfile.SETTINGS_NORMAL.ordinal());
        PreferenceStore.setIntPref("vr_fisheyes_mode", PreferenceStore.DisplayMode.MODE_360_VR.ordinal());
        SocialHost host = new SocialHost();
        // The 400x200 picture is twice as wide as it is tall.
        CachedFile panorama = pictures(400, 200).get(0);

        VrImageFragment.open(false, "file://" + panorama.getLocalFile().getAbsolutePath());
        SocialHost.idle();
        View glass = host.activity.findViewById(R.id.img_glass);
        // the buttons are set up once the picture is in: no motion sensor here, so no motion control
        View control = host.activity.findViewById(R.id.img_vr_control);
        // The wait ends only when the motion-control button turns GONE, so a picture that never
        // loads leaves the test waiting.
        idleUntil(() -> control.getVisibility() == View.GONE);
        assertEquals(View.GONE, control.getVisibility());
        assertEquals(View.VISIBLE, glass.getVisibility());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.img_cam_direct).getVisibility());

        // Each click flips vr_settings: normal to VR, then back. The -1 default makes an unset
        // preference fail the assertion.
        glass.performClick();
        assertEquals(PreferenceStore.SettingsProfile.SETTINGS_VR.ordinal(), PreferenceStore.getIntPref("vr_settings", -1));
        glass.performClick();
        assertEquals(PreferenceStore.SettingsProfile.SETTINGS_NORMAL.ordinal(), PreferenceStore.getIntPref("vr_settings", -1));

        // the flat picture has no glasses and no camera direction
        host.activity.findViewById(R.id.img_vr_mode).performClick();
        FNAlertDialog modes = (FNAlertDialog) ShadowDialog.getLatestDialog();
        // The item is clicked at the position equal to MODE_NORMAL's ordinal, so the list order
        // must match the DisplayMode ordinals. No view is passed and the id is 0.
        list(modes.getWindow().getDecorView()).performItemClick(null, PreferenceStore.DisplayMode.MODE_NORMAL.ordinal(), 0);
        // The choice counts only after the SweetAlert confirm button is pressed. The idle that
        // follows lets the viewer apply it before the visibilities are checked.
        modes.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        SocialHost.idle();
        assertEquals(PreferenceStore.DisplayMode.MODE_NORMAL.ordinal(), PreferenceStore.getIntPref("vr_fisheyes_mode", -1));
        assertEquals(View.GONE, glass.getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.img_cam_direct).getVisibility());
    }
}
