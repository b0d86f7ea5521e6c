/*
 * Tests the group map's geofence alerts. Each test opens a map for its own group id holding one
 * pin, signs the owner in, and marks the speech engine ready. It then sends a series of fixes that
 * move due north toward the pin and past it. The checks read the latest dialog, the text spoken
 * through the Robolectric text-to-speech shadow, and the started services. The owner is signed out
 * after each test, because every test signs in through open.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static com.alrivel.doweing.fragment.group.GroupMapHost.pin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.alrivel.doweing.model2.AudioGuidePoint;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.notification.AudioGuideNotificationService;
import com.alrivel.doweing.notification.SpeedCamNotificationService;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.nv.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * Geofence alerts of the group map, driven by the signed-in owner's fixes from the system's
 * location service: a speed camera alerts and speaks while it is neared through its arc, takes an
 * error report, and closes once passed (in the background the alert goes to its notification); an
 * audio guide opens when neared, reads its text, leads to its pin, and comes back from the guide
 * button.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapAlertsTest {

    /** Each test's own group, so that a map left open by an earlier test does not hear its moves. */
    private long group;

    /**
     * All fixes share the pins' longitude of 121.56, so only latitude changes and the motion runs
     * due north. Speed is in m/s, so 20f is 72 km/h (20 × 3.6) and 10f is 36 km/h.
     */
    private static void drive(double lat, float speed) throws Exception {
        GroupMapHost.fixAt(lat, 121.56, speed);
    }

    /** Opens the group's map for its signed-in owner, with the speech engine ready. */
    private static GroupMapFragment open(long group, Object pin) throws Exception {
        // The host is opened before signIn, and the speech engine is readied last. onInit with
        // SUCCESS is delivered by hand to the most recent engine instance, as a real engine would
        // report once it is ready.
        GroupMapFragment fragment = GroupMapHost.open(group, null, null, pin);
        GroupMapHost.signIn();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return fragment;
    }

    /**
     * Reads the most recently created engine, so it assumes the map's engine is still the last one
     * built.
     */
    private static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /**
     * Returns null for a missing dialog or view, so it can be polled inside idleUntil before any
     * alert exists.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Before
    public void clearStore() {
        GroupMapHost.clearStore();
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void speedCamAlertsWhileNearedTakesAReportAndClosesOncePassed() throws Exception {
        // Camera watching the traffic from the south, range 200 m, limit 60 km/h.
        open(group = 9561, pin(9711, "speed_cam", "Cam", 25.04, 121.56,
                SpeedCamPoint.toJsonParams("fixed", 200, null, "0", 60)));

        // 25.0370 is 0.003° south of the camera (about 333 m) and 25.0380 is 0.002° (about 222 m).
        // Both are outside the 200 m range, and these earlier fixes give the northward heading.
        drive(25.0370, 20f);
        drive(25.0380, 20f);
        // Outside the range, no dialog with a distance field has appeared yet.
        assertEquals(null, text(ShadowDialog.getLatestDialog(), R.id.tv_distance));
        // 110 m south of it, at 72 km/h: the alert opens with the distance and the speed.
        drive(25.0390, 20f);
        // 25.0390 is 0.001° south, about 111 m, inside the range. The test waits for the limit
        // field and expects the distance to read 110.
        idleUntil(() -> "60".equals(text(ShadowDialog.getLatestDialog(), R.id.tv_speed_limit)));
        final Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("110", text(alert, R.id.tv_distance));
        assertEquals("60", text(alert, R.id.tv_speed_limit));
        assertEquals("72", text(alert, R.id.tv_current_speed));
        // The spoken phrase is the trigger string with ${NUM1} replaced by the distance and
        // ${NUM2} by the limit. It is checked against the last utterance only.
        assertEquals(alert.getContext().getString(R.string.tts_speed_cam_trigger_notification)
                .replace("${NUM1}", "110").replace("${NUM2}", "60"), spoken().get(spoken().size() - 1));

        // A quick error report from the alert reaches the pin facade (signed out: refused).
        alert.findViewById(R.id.rl_error_report).performClick();
        // The report needs a second tap on the confirmation dialog's yes button before it is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        final String refused = alert.getContext().getString(R.string.msg_add_group_pin_comment_failed);
        idleUntil(() -> refused.equals(text(ShadowDialog.getLatestDialog(), cn.pedant.SweetAlert.R.id.title_text)));
        assertEquals(refused, text(ShadowDialog.getLatestDialog(), cn.pedant.SweetAlert.R.id.title_text));

        // Nearer: the same alert follows the distance.
        drive(25.0395, 10f);
        // The same dialog instance is expected to update: 25.0395 is 0.0005° south (about 55 m).
        idleUntil(() -> "55".equals(text(alert, R.id.tv_distance)));
        assertEquals("55", text(alert, R.id.tv_distance));

        // Past the camera by more than the hysteresis: the alert closes.
        drive(25.0402, 10f);
        // 25.0402 is about 22 m past the camera and 25.0410 about 111 m past. The test expects the
        // close only after the further fix.
        drive(25.0410, 10f);
        idleUntil(() -> spoken().contains(alert.getContext().getString(R.string.tts_speed_cam_pass_notification)));
        // Advances the main looper's clock one second, so that a close posted with a delay runs
        // before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(alert.isShowing());
    }

    @Test
    public void speedCamAlertInTheBackgroundGoesToTheNotification() throws Exception {
        open(group = 9562, pin(9712, "speed_cam", "Cam", 25.04, 121.56,
                SpeedCamPoint.toJsonParams("fixed", 200, null, "0", 50)));
        // Pausing the screen puts the map in the background, so the alert should go to the
        // notification service instead of a dialog.
        GroupMapHost.screen.pause();

        drive(25.0370, 10f);
        drive(25.0380, 10f);
        drive(25.0390, 10f);
        // At 10 m/s (36 km/h) the driver is under the limit of 50, yet the camera still alerts
        // once within range.
        idleUntil(SpeedCamNotificationService::isRunning);
        Intent started;
        // Other services are started too, so started intents are drained until the notification
        // service's intent turns up. If none matches, started ends null and the extras read below
        // fail.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !SpeedCamNotificationService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(50, started.getIntExtra("speed_limit", -1));
        assertEquals(110, started.getIntExtra("distance", -1));
        // Stops the service so it does not keep running into later tests.
        SpeedCamNotificationService.stop(RuntimeEnvironment.getApplication());
    }

    @Test
    public void audioGuideOpensWhenNearedAndLeadsToItsPin() throws Exception {
        // The guide binds its notification service as the app binds it.
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), AudioGuideNotificationService.class);
        // Registers the service's real binder for this intent, so that the guide's bindService
        // call connects under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), Robolectric.buildService(AudioGuideNotificationService.class).create().get().onBind(bind));
        final GroupMapFragment fragment = open(group = 9563, pin(9721, "audio_guide", "Temple",
                25.04, 121.56, AudioGuidePoint.buildParams(100, "text_to_speech", "Welcome to the temple.")));

        // The guide's range is 100 m. The fixes are about 333 m, 167 m and 56 m south, so only the
        // third is inside.
        drive(25.0370, 5f);
        drive(25.0385, 5f);
        drive(25.0395, 5f);
        idleUntil(() -> "Temple".equals(text(ShadowDialog.getLatestDialog(), R.id.tv_title)));
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertEquals("Temple", text(guide, R.id.tv_title));
        // It reads the pin's text (sentence by sentence, without the full stop), not its title.
        assertEquals("Welcome to the temple", spoken().get(spoken().size() - 1));

        // The guide's card leads to its pin; the guide button brings the guide back.
        guide.findViewById(R.id.fl_view).performClick();
        // The card click closes the dialog, and the one-second idle lets that close finish before
        // isShowing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(guide.isShowing());
        assertEquals(9721, fragment.pinPanel.getCurrentPin().getId());
        View button = fragment.getView().findViewById(R.id.img_audio_guide);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The wait requires a different dialog instance from the first, so it passes only when the
        // button opens the guide again.
        idleUntil(() -> ShadowDialog.getLatestDialog() != guide && "Temple".equals(text(ShadowDialog.getLatestDialog(), R.id.tv_title)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
