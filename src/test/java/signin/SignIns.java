/*
 * A test calls answer after its activity has asked for a sign-in. answer returns once the activity
 * has its result and has handled it.
 */
package signin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.zenlavik.fnmulticam.PageHost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the system's part for the sign-in stand-ins: waits for the activity to start a screen of
 * this app (the manifest names the stand-in), starts it, presses its sign-in or cancel button and
 * hands the result back to the activity.
 */
public final class SignIns {
    private SignIns() {
    }

    /**
     * signIn chooses which button is pressed. Sign-in and cancel both hand back whatever result
     * the screen set.
     */
    public static void answer(Activity from, boolean signIn) throws Exception {
        // screens of other apps (the permission controller) do not run here: they are passed over
        ShadowActivity.IntentForResult started = null;
        ActivityInfo info = null;
        // Polls every 20 ms for up to 15 s. Each round runs pending main-loop work and takes the
        // next activity started for result, and keeps it only if this package resolves its intent.
        // Unresolved intents are dropped and the loop goes on. A timeout throws AssertionError.
        for (long end = System.currentTimeMillis() + 15000; info == null; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no sign-in screen was started");
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(from).getNextStartedActivityForResult();
            ResolveInfo found = started == null ? null : from.getPackageManager().resolveActivity(started.intent, 0);
            info = found == null ? null : found.activityInfo;
        }
        // An alias entry carries the real class in targetActivity, so that name is used. Otherwise
        // the entry's own name is used.
        String screen = info.targetActivity != null ? info.targetActivity : info.name;
        // Copying the intent keeps the caller's extras and adds an explicit component for the
        // built screen.
        Intent intent = new Intent(started.intent).setClassName(from, screen);
        Activity shown = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent).setup().get();
        // The button is found by its text: "Continue as " followed by SignInScreen.account, or
        // "Cancel".
        PageHost.click(shown.getWindow().getDecorView(), signIn ? "Continue as " + SignInScreen.account : "Cancel");
        // The result is matched to the original intent, as onActivityResult would get it. The
        // final idle runs whatever the caller posts in response.
        shadowOf(from).receiveResult(started.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
