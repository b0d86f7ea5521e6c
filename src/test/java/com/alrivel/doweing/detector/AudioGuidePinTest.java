package com.alrivel.doweing.detector;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/**
 * An audio-guide pin read by text-to-speech: picking that resource asks for the text before
 * anything is sent, and the text's play button reads it aloud through the app's speech engine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioGuidePinTest {

    private MainActivity activity;

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.rv_info);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String submit() throws Exception {
        activity.findViewById(R.id.txt_end).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog);
        FNAlertDialog dialog = (FNAlertDialog) ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return dialog.getContentText();
    }

    @Test
    public void textToSpeechGuideNeedsItsTextAndReadsIt() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        PreferenceStore.setBooleanPref("teach_page", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the speech engine the activity started reports itself ready
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Book book = StoreFixture.group(realm, 8950, "open", "Riders");
        StoreFixture.join(realm, book, StoreFixture.user(realm, 8951, "Ann"), "owner");
        realm.commitTransaction();
        CreatePinFragment.open((GroupLocation) StoreFixture.load(8950), null, PoiType.AUDIO_GUIDE);
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) row(1).findViewById(R.id.et_title)).setText("Old town");
        // the user picks "text to speech" in the resource list
        Spinner resource = row(7).findViewById(R.id.sp_items);
        long now = SystemClock.uptimeMillis();
        resource.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        resource.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.point_audio_guide_warning_message3), submit());

        ((EditText) row(9).findViewById(R.id.et_title)).setText("Welcome to the old town.");
        row(9).findViewById(R.id.ll_tts_play).performClick();
        // read sentence by sentence, each without its full stop
        assertEquals("Welcome to the old town",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().get(0));
        assertEquals(activity.getString(R.string.msg_no_network), submit());
    }
}
