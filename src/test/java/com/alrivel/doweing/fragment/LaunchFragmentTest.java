/*
 * Covers sign-in from two entry points. The first test starts MainActivity with no user and
 * expects LaunchFragment to start the FirebaseUI sign-in for a result with three providers, then
 * returns a cancel. The second starts from LaunchActivity with permissions granted and the
 * tutorial on. It goes through the social row and the tutorial's start button, runs the
 * SignInActivity that the sign-in intent resolves to, and hands its result back to MainActivity.
 * The groups tab must then list the group held on the server. The tests share the PreferenceStore,
 * the FirebaseAuth state and the server rule.
 */
package com.alrivel.doweing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrivel.doweing.LaunchActivity;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Without a stored or signed-in user the social screen opens sign-in: the FirebaseUI flow with its
 * three providers; backing out of it leaves the social screen. From the launcher's social button,
 * the sign-in screen takes an e-mail address and the groups tab then lists the user's groups held
 * on the social stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFragmentTest {

    /**
     * The rule starts the servers that the StoreFixture.call requests and the app's requests
     * reach.
     */
    @Rule
    public final StoreFixture.Servers servers = new StoreFixture.Servers();

    @Test
    public void signedOutUserGetsTheSignInFlow() {
        // PreferenceStore is initialized with the application before any preference is written.
        PreferenceStore.initialize(RuntimeEnvironment.getApplication());
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof LaunchFragment);

        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.intent.getAction());
        // The providers extra is read as a string list, and it must hold three entries.
        assertEquals(3, signIn.intent.getStringArrayListExtra("providers").size());

        // receiveResult with the same intent matches the pending request, so the fragment gets the
        // cancel as its sign-in result.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    /** As LaunchApp starts the app: launcher, social row, tutorial, sign-in screen, then the social stand-in. */
    @Test
    public void fromTheLauncherTheSocialRowLeadsToSignInAndTheAppAsksTheSocialServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Signing out clears any user left signed in, so the sign-in flow is reached.
        FirebaseAuth.getInstance().signOut();
        // Bob's open group on the social stand-in, which Ann has joined
        long group = StoreFixture.call("bob@example.com", "POST", "groups", "type", "open", "name", "Riders").getLong("id");
        StoreFixture.call("ann@example.org", "POST", "groups/" + group + "/users");
        PreferenceStore.initialize(app);
        PreferenceStore.setBooleanPref("teach_page", true);
        // Every permission the app requests is granted, so the launcher's permission checks pass.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the splash
        launcher.findViewById(R.id.ll_social).performClick();
        // The launcher's click only records the intent it started, and MainActivity is built from
        // that intent so it gets the same extras.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        MainActivity activity = main.get();
        ShadowLooper.idleMainLooper();
        // With the tutorial preference true, the tutorial is shown, and its start button leads on
        // to LaunchFragment.
        activity.findViewById(R.id.btn_teach_start).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof LaunchFragment);

        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Resolving through the package manager checks that the sign-in intent targets
        // SignInActivity.
        assertEquals(SignInActivity.class.getName(), activity.getPackageManager()
                .resolveActivity(signIn.intent, 0).activityInfo.name);
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, new Intent(signIn.intent)).setup().get();
        // The form's views are found by position: e-mail field at 0, button at 1, error text at 2.
        LinearLayout form = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        EditText email = (EditText) form.getChildAt(0);
        Button button = (Button) form.getChildAt(1);
        button.performClick();
        // An empty address keeps the screen open and puts the error text in place.
        assertFalse(screen.isFinishing());
        assertEquals("Enter a valid e-mail address", ((TextView) form.getChildAt(2)).getText().toString());

        email.setText("ann@example.org");
        button.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Pausing before the result and resuming after mirrors how a result reaches an activity
        // that returns to the front.
        main.pause();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        main.resume();
        // the app's next request, GET /v1/users/me, is answered by the social stand-in (an error would sign in
        // again): the groups tab lists the title row and Riders, from the stand-in
        StoreFixture.idleUntil(() -> activity.findViewById(R.id.lv_groups) != null
                && ((FNListView) activity.findViewById(R.id.lv_groups)).getAdapter().getCount() == 2);
        // Two rows: the title row and Riders.
        assertEquals(2, ((FNListView) activity.findViewById(R.id.lv_groups)).getAdapter().getCount());
    }
}
