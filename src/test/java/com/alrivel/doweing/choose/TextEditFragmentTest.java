package com.alrivel.doweing.choose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The post's text editor counts against the field's limit and hands the text back on save; an
 * empty text cannot be saved.
 */
@RunWith(RobolectricTestRunner.class)
public class TextEditFragmentTest {

    /** Stands for the post editor that opened the text editor. */
    public static class Caller extends BaseFragment {
        /**
         * Stays null until handleActivityResult runs, so null means the editor never returned a
         * result.
         */
        Intent result;

        @Override
        public void handleActivityResult(int requestCode, int resultCode, Intent data) {
            result = data;
        }
    }

    @Test
    public void savesTheTitleBackToTheCaller() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Caller caller = new Caller();
        // The caller is shown first, so the editor opened from it has a fragment to pop back to.
        FragmentNavigator.getInstance().show(caller, false);
        shadowOf(Looper.getMainLooper()).idle();
        TextEditFragment.start(TextEditFragment.TextField.TITLE, null, caller, 2);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.txt_end).performClick();
        // With no text typed, save returns nothing to the caller.
        assertNull(caller.result);

        ((EditText) activity.findViewById(R.id.et_content)).setText("Sunset ride");
        // "Sunset ride" has 11 characters, counted against the title field's limit of 200.
        assertEquals("11/200", ((TextView) activity.findViewById(R.id.tv_length)).getText().toString());
        activity.findViewById(R.id.txt_end).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the editor pops back to the caller, which gets the text when it starts again
        assertEquals(caller, activity.getSupportFragmentManager().findFragmentById(R.id.fl_main));
        // Per the comment above, the result arrives when the caller starts again, which the idle
        // after save lets happen.
        assertEquals("Sunset ride", caller.result.getStringExtra("EXTRA_CREATE_TEXT"));
    }
}
