/*
 * Builds a MainActivity with the tutorial turned off, shows a Caller fragment as its root through
 * FragmentNavigator and idles the looper. It then answers every pending started-for-result
 * activity with RESULT_CANCELED. Screens under test can then be opened on top, and whatever they
 * hand back lands in caller's fields.
 */
package com.alrivel.doweing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test host for the social screens: MainActivity past its tutorial, with a root screen (the
 * caller) that receives what the screens it opens hand back. Waiting: StoreFixture.idleUntil.
 */
public class SocialHost {
    public final MainActivity activity;
    public final Caller caller = new Caller();

    /** Stands for the screen that opened another one for a result. */
    public static class Caller extends BaseFragment {
        public Intent result;
        /**
         * Starts at -1 so a test can tell that no result has arrived yet.
         */
        public int requestCode = -1;
        public int resultCode;

        @Override
        public void handleActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            result = data;
        }
    }

    public SocialHost() {
        // Set before building so the tutorial is skipped and the activity starts on its normal
        // screen.
        PreferenceStore.setBooleanPref("teach_page", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentNavigator.getInstance().show(caller, true);
        idle();
        // the sign-in started for no stored user comes back unused, so later results reach their screens
        ShadowActivity.IntentForResult signIn;
        // Loops because more than one start for result may be queued; each is answered in order
        // until the queue is empty.
        while ((signIn = shadowOf(activity).getNextStartedActivityForResult()) != null)
            shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
