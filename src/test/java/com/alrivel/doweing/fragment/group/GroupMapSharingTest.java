/*
 * Toggles location sharing for one group through the action-bar signal button and checks every
 * place that state is seen. Those places are CheckInManager's active ids, the stored
 * GroupLocation, the foreground service start and stop, the latest toast, and the button's
 * drawable. The store is cleared before the test and check-in is stopped after it, so a failure
 * never leaves sharing running into later tests.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model3.ReadingProgress;
import com.alrivel.doweing.notification.ForegroundService;
import com.alrivel.doweing.tracking.CheckInManager;
import com.zenlavik.nv.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Location sharing from the group map's action bar: the signal button starts sharing the owner's
 * location with the group (CheckInManager, the stored group and the foreground service), a second
 * tap stops it, and each change is told in a toast and shown on the button.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapSharingTest {

    /**
     * Id of the group opened here, used as the key both in CheckInManager and in the store.
     */
    private static final long GROUP = 9540;

    private static boolean sharing() {
        return CheckInManager.getInstance().getActiveIds().contains(GROUP);
    }

    /** Whether the stored group says the location is shared. */
    private static boolean stored(boolean enabled) throws Exception {
        return ((GroupLocation) StoreFixture.load(GROUP)).isEnabled() == enabled;
    }

    /** Whether the sharing's foreground service was started (or stopped) since the last look. */
    private static boolean foregroundService(boolean started) {
        // Robolectric queues the started and stopped service intents. The loop drains them until
        // one targets ForegroundService, skipping intents for other services, and returns false if
        // the queue runs out. Each call consumes whatever it reads.
        Intent intent;
        do {
            intent = started ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                    : shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        } while (intent != null && !ForegroundService.class.getName().equals(intent.getComponent().getClassName()));
        return intent != null;
    }

    @Before
    public void clearStore() {
        GroupMapHost.clearStore();
    }

    @After
    public void stopSharing() {
        CheckInManager.getInstance().stopCheckIn(null);
    }

    @Test
    public void signalButtonStartsAndStopsSharingMyLocation() throws Exception {
        // The group's location-sharing settings, not shared yet.
        final GroupMapFragment fragment = GroupMapHost.open(GROUP, null, null, new ReadingProgress(GROUP, false, 0, 0, 0, 0));
        ImageView signal = fragment.requireActivity().findViewById(R.id.img_end_first);
        assertEquals(R.drawable.btn_nav_position_signal_off, shadowOf(signal.getDrawable()).getCreatedFromResId());

        signal.performClick();
        idleUntil(() -> sharing() && stored(true));
        assertTrue(sharing() && stored(true));
        assertTrue(foregroundService(true));
        // The expected toast is the resource text with its ${GROUP_NAME} token replaced by the
        // group name Riders.
        assertEquals(fragment.getString(R.string.toast_sharing_add_1h).replace("${GROUP_NAME}", "Riders"),
                ShadowToast.getTextOfLatestToast());
        // Looked up again rather than reusing the earlier reference, so the drawable checked is
        // the one the action bar now shows.
        signal = fragment.requireActivity().findViewById(R.id.img_end_first);
        assertEquals(R.drawable.btn_nav_position_signal_on, shadowOf(signal.getDrawable()).getCreatedFromResId());

        signal.performClick();
        idleUntil(() -> !sharing() && stored(false));
        // Fails if either the check-in is still active or the store still says sharing is enabled.
        assertFalse(sharing() || stored(true));
        assertTrue(foregroundService(false));
        assertEquals(fragment.getString(R.string.toast_sharing_stop), ShadowToast.getTextOfLatestToast());
    }
}
