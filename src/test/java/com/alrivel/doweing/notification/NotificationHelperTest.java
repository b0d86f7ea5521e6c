/*
 * Checks NotificationHelper through the shadowed NotificationManager. A message posted under a
 * fresh id must carry its title, text and the default channel, its tap intent must target
 * MainActivity, and cancel must remove it. Separately, ForegroundService, started with no user
 * signed in, must still post a foreground notification.
 */
package com.alrivel.doweing.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alrivel.doweing.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Notifications: a posted message shows its title and text on the app's channel, and tapping it
 * opens MainActivity; the location-sharing service shows its notification in the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void postedMessageShowsTextAndOpensTheApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationHelper helper = NotificationHelper.getInstance();
        // The singleton helper is initialized with the activity before it posts, and the
        // notification is later looked up by the id that newNotificationId returned.
        helper.initialize(activity);
        int id = helper.newNotificationId();
        helper.postMessage(id, false, "Speed camera", "in 300 m", null, null);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        assertNotNull(notification);
        assertEquals(NotificationHelper.DEFAULT_CHANNEL_ID, notification.getChannelId());
        assertEquals("Speed camera", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("in 300 m", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent behind the content PendingIntent shows which component a tap would
        // start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        helper.cancel(id);
        assertEquals(null, shadowOf(manager).getNotification(id));
    }

    @Test
    public void sharingServiceGoesForegroundWithNoUserSignedIn() {
        // create followed by startCommand with flags 0 and start id 1 runs the service's start
        // path as the system would, which is where it must call startForeground.
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
