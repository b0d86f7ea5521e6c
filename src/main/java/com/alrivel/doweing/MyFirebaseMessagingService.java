/*
 * Firebase messaging service that handles incoming pushes and token refreshes. For "user.invited"
 * data messages it parses the inviter and group JSON and broadcasts the inviter's full name and
 * the group id inside the app. It then posts a tappable notification that opens MainActivity with
 * the raw JSON. Every message is afterwards handed to FragmentNavigator, and each new token is
 * saved in PreferenceStore.
 */
package com.alrivel.doweing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.util.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Title and body come from the notification payload when one is present, otherwise they are
     * null; the data map supplies the extras.
     */
    private void showInvitationNotification(RemoteMessage pushMessage) {
        RemoteMessage.Notification notification = pushMessage.getNotification();
        Map<String, String> data = pushMessage.getData();

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared so that it
        // comes to the top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        bundle.putString("type", "user.invited");
        // The "group" and "inviter" extras carry the data's JSON under the same names.
        bundle.putString("group", data.get("group"));
        bundle.putString("inviter", data.get("inviter"));
        intent.putExtras(bundle);
        // Request code 0 and notification id 0 are shared, so a newer invitation replaces the
        // previous notification and, through FLAG_UPDATE_CURRENT, its tap's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "invitations";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(notification != null ? notification.getTitle() : null)
                .setContentText(notification != null ? notification.getBody() : null)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel must be created there
        // before posting, and creating an existing id again adds no duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    "Invitations", NotificationManager.IMPORTANCE_DEFAULT));
        }

        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage pushMessage) {
        RemoteMessage.Notification notification = pushMessage.getNotification();
        Logger.debug("com.alrivel.doweing.MyFirebaseMessagingService", "onMessageReceived:" + pushMessage.getFrom());

        Map<String, String> data = pushMessage.getData();
        // Both JSON values are parsed before the broadcast and the notification, so a malformed
        // value or a missing key skips both. Example: inviter {"full_name":"Guest"} and group
        // {"id":"42"} yield the extras value_inviter "Guest" and value_group "42".
        if ("user.invited".equals(data.get("type"))) {
            try {
                Intent intent = new Intent("intent_invite");
                intent.putExtra("value_inviter", new JSONObject(data.get("inviter")).getString("full_name"));
                intent.putExtra("value_group", new JSONObject(data.get("group")).getString("id"));
                // A local broadcast reaches only receivers registered in this app's process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                showInvitationNotification(pushMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A data-only message has no notification payload, so these fields stay null.
        String notificationBody = notification != null ? notification.getBody() : null;
        String notificationTitle = notification != null ? notification.getTitle() : null;
        String notificationSubtitle = notification != null ? notification.getBody() : null;

        // Only the title is logged, and only when a body exists.
        if (notificationBody != null)
            Logger.debug("com.alrivel.doweing.MyFirebaseMessagingService", "title:" + notificationTitle);

        // Runs for every message, invitations included, after the handling above.
        FragmentNavigator.getInstance().dispatchPushMessage(pushMessage);
    }

    @Override
    public void onNewToken(String token) {
        Logger.debug("com.alrivel.doweing.MyFirebaseMessagingService", "onNewToken: " + token);
        // Stored with a synchronous commit under "fcm_push_token", so the token persists across
        // restarts.
        PreferenceStore.setStringPref("fcm_push_token", token);
    }
}
