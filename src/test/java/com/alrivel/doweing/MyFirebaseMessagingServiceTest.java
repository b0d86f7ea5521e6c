/*
 * Feeds MyFirebaseMessagingService a token and invitation messages built from Bundles, then checks
 * three outlets: the fcm_push_token preference, a local broadcast on intent_invite and a posted
 * notification. The receiver is registered on LocalBroadcastManager before a message arrives. The
 * main looper is idled afterwards so that queued delivery and notification work finish before the
 * asserts. One test sends a message with gcm.notification keys and the other a data-only message,
 * and both must yield the broadcast and a notification.
 */
package com.alrivel.doweing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push messages: a new token is stored, and an invitation is broadcast inside the app and shown as
 * a notification whose tap hands the inviter and the group to the social screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void tokenIsStoredAndInvitationIsBroadcastAndNotified() throws Exception {
        // setupService creates the service and runs onCreate, leaving it in the state it is in
        // when messages are delivered.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("push-token-1");
        assertEquals("push-token-1", PreferenceStore.getStringPref("fcm_push_token", null));

        final AtomicReference<Intent> received = new AtomicReference<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.set(intent);
            }
        }, new IntentFilter("intent_invite"));

        Bundle push = new Bundle();
        push.putString("gcm.notification.title", "Invitation");
        push.putString("gcm.notification.body", "Ann invites you to Riders");
        push.putString("type", "user.invited");
        // inviter and group travel as JSON text. The broadcast carries extracted fields (full_name
        // as value_inviter, id as value_group), while the tap intent keeps the whole JSON strings.
        push.putString("inviter", "{\"full_name\":\"Ann\"}");
        push.putString("group", "{\"id\":\"5\"}");
        // The message is handed straight to onMessageReceived, the method the messaging library
        // calls for a received message.
        service.onMessageReceived(new RemoteMessage(push));
        // LocalBroadcastManager delivers on the main looper, so received stays null until this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(received.get());
        assertEquals("Ann", received.get().getStringExtra("value_inviter"));
        assertEquals("5", received.get().getStringExtra("value_group"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts under id 0; a different id would make this lookup return null.
        Notification shown = shadowOf(manager).getNotification(0);
        assertNotNull(shown);
        assertEquals("Invitation", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // getSavedIntent returns the intent wrapped in the PendingIntent, which is what a tap
        // would start.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("Ann", new JSONObject(tapped.getStringExtra("inviter")).getString("full_name"));
        assertEquals("5", new JSONObject(tapped.getStringExtra("group")).getString("id"));
    }

    @Test
    public void dataOnlyInvitationIsBroadcastAndNotified() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        final AtomicReference<Intent> received = new AtomicReference<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.set(intent);
            }
        }, new IntentFilter("intent_invite"));

        // A data-only message: no gcm.notification.* keys, so it has no notification payload.
        Bundle push = new Bundle();
        // These are the same keys as above minus the title and body, so the asserts show that a
        // notification is posted from the data fields alone.
        push.putString("type", "user.invited");
        push.putString("inviter", "{\"full_name\":\"Bo\"}");
        push.putString("group", "{\"id\":\"6\"}");
        service.onMessageReceived(new RemoteMessage(push));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(received.get());
        assertEquals("Bo", received.get().getStringExtra("value_inviter"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric gives each test a fresh application, so id 0 here is this test's
        // notification and not the first test's.
        Notification shown = shadowOf(manager).getNotification(0);
        assertNotNull(shown);
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("6", new JSONObject(tapped.getStringExtra("group")).getString("id"));
    }
}
