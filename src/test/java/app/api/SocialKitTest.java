/*
 * Runs SocialKit.init on the application, then round-trips a DeviceInfo through SettingsDatabase
 * before calling logout with a null token. The logout callback is awaited by idling the main
 * looper. Afterwards the stored device is read again to show that the failed logout left it in
 * place.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.model.ApiError;
import app.api.model.TokenProvider;
import app.api2.SettingsDatabase;
import app.device.DeviceInfo;

/**
 * Device registration store and logout: SocialKit.init sets up the device table, a registered
 * device survives in it, and logout without a token fails to its callback before any request.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialKitTest {

    @Test
    public void deviceTableKeepsTheRegistrationAndLogoutNeedsAToken() throws Exception {
        SocialKit.init(RuntimeEnvironment.getApplication());
        DeviceInfo registered = new DeviceInfo();
        // parseJson takes the client key separately from the JSON; fcm_token is given as JSON
        // null.
        registered.parseJson("key-1", "{\"id\":42,\"manufacturer\":\"m\",\"model\":\"x\",\"platform\":\"android\","
                + "\"platform_ver\":\"15\",\"fcm_token\":null}");
        assertTrue(SettingsDatabase.getInstance().saveSettings(registered));
        DeviceInfo loaded = new DeviceInfo();
        SettingsDatabase.getInstance().loadSettings(loaded);
        // The numeric id 42 reads back as the string "42".
        assertEquals("42", loaded.getId());
        assertEquals("key-1", loaded.getClientKey());
        // A null FCM token reads back as an empty string, not as null.
        assertEquals("", loaded.getFcmToken());
        assertFalse(loaded.isIdMissing());

        final List<Object[]> results = new ArrayList<>();
        SocialKit.getInstance().logout(new SocialKit.LogoutCallback() {
            @Override
            public void onResult(boolean successful, ApiError error) {
                results.add(new Object[]{successful, error});
            }
        }, new TokenProvider() {
            @Override
            public String token() {
                return null;
            }
        });
        // Up to 400 rounds of idling plus a 20 ms sleep, ending once the callback has run.
        for (int i = 0; i < 400 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Logout fails with the same token == null message that the other facades give for a
        // missing token.
        assertEquals(false, results.get(0)[0]);
        assertEquals("token == null", ((ApiError) results.get(0)[1]).message);
        // the stored device is kept when logout fails
        DeviceInfo after = new DeviceInfo();
        SettingsDatabase.getInstance().loadSettings(after);
        assertEquals("42", after.getId());
    }
}
