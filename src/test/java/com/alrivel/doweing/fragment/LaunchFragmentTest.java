package com.alrivel.doweing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpsServer;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import hosts.Host;

/**
 * Without a stored or signed-in user the social screen opens sign-in: the FirebaseUI flow with its
 * three providers; backing out of it leaves the social screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFragmentTest {

    @Test
    public void signedOutUserGetsTheSignInFlow() {
        PreferenceStore.initialize(RuntimeEnvironment.getApplication());
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof LaunchFragment);

        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.intent.getAction());
        assertEquals(3, signIn.intent.getStringArrayListExtra("providers").size());

        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInScreenRefusesAnEmptyAddressThenSignsInAndTheAppAsksItsServer() throws Exception {
        final List<String> seen = new CopyOnWriteArrayList<>();
        HttpsServer server = Host.https("api.groupmap.example");
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            Host.reply(exchange, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"later\"}}".getBytes());
        });
        server.start();
        try {
            FirebaseAuth.getInstance().signOut();
            PreferenceStore.initialize(RuntimeEnvironment.getApplication());
            PreferenceStore.setBooleanPref("teach_page", false);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = main.get();
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(SignInActivity.class.getName(), activity.getPackageManager()
                    .resolveActivity(signIn.intent, 0).activityInfo.name);

            SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, new android.content.Intent(signIn.intent)).setup().get();
            LinearLayout form = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            EditText email = (EditText) form.getChildAt(0);
            Button button = (Button) form.getChildAt(1);
            button.performClick();
            assertFalse(screen.isFinishing());
            assertEquals("Enter a valid e-mail address", ((TextView) form.getChildAt(2)).getText().toString());

            email.setText("ann@example.org");
            button.performClick();
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            main.pause();
            shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
            main.resume();
            for (int i = 0; i < 100 && seen.isEmpty(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("/v1/users/me Bearer ann@example.org", seen.get(0));
        } finally {
            server.stop(0);
            FirebaseAuth.getInstance().signOut();
        }
    }
}
