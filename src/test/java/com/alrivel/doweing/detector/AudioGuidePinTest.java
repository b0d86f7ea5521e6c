/*
 * Drives the audio-guide pin form against the server that PinForm.serverGroup starts. It marks the
 * speech engine ready, opens the form, fills the title and moves the resource spinner to its third
 * entry, then checks that sending is refused until the spoken text is given. It fills that text,
 * presses play and checks the first spoken chunk. Finally it places the pin with the map's "here"
 * button and reads the group's pins back from the server. The @After hook shuts the servers and
 * signs out through PinForm.stop.
 */
package com.alrivel.doweing.detector;

import static com.alrivel.doweing.detector.PinForm.activity;
import static com.alrivel.doweing.detector.PinForm.row;
import static com.alrivel.doweing.detector.PinForm.submit;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.model2.GroupLocation;
import com.zenlavik.nv.camera.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/**
 * An audio-guide pin read by text-to-speech: picking that resource asks for the text before
 * anything is sent, the text's play button reads it aloud through the app's speech engine, and the
 * pin then goes to the social server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioGuidePinTest {

    @After
    public void stopServers() {
        PinForm.stop();
    }

    @Test
    public void textToSpeechGuideNeedsItsTextAndReadsIt() throws Exception {
        // Declares US English available to the shadow engine, so a language check on the engine
        // finds it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        GroupLocation group = PinForm.serverGroup();
        // the speech engine the activity started reports itself ready
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        CreatePinFragment.open(group, null, PoiType.AUDIO_GUIDE);
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) row(1).findViewById(R.id.et_title)).setText("Old town");
        // the user picks "text to speech" in the resource list
        Spinner resource = row(7).findViewById(R.id.sp_items);
        long now = SystemClock.uptimeMillis();
        // An up event at (1,1) inside the spinner, timed now, goes to the spinner before the
        // selection is changed; SpeedCamPinTest pairs the two calls the same way.
        resource.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Position 2 is the third resource entry, the one the test's comment names as text to
        // speech.
        resource.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Sending now answers with the warning that asks for the text; submit returns that dialog
        // after dismissing it.
        assertEquals(activity.getString(R.string.point_audio_guide_warning_message3), submit().getContentText());

        ((EditText) row(9).findViewById(R.id.et_title)).setText("Welcome to the old town.");
        // In the form as it stands after the selection, row 9 holds both the text field and its
        // play button.
        row(9).findViewById(R.id.ll_tts_play).performClick();
        // read sentence by sentence, each without its full stop
        assertEquals("Welcome to the old town",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().get(0));
        // the place: "here" on the form's map
        activity.findViewById(R.id.txt_pin_here).performClick();
        // With a title, a text and a place, the send is accepted.
        assertEquals(activity.getString(R.string.msg_create_group_pin_successfully), submit().getContentText());
        // Queued main-thread work from the send runs before the server is read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray pins = PinForm.points(group);
        assertEquals(1, pins.length());
        assertEquals("Old town", pins.getJSONObject(0).getString("title"));
    }
}
