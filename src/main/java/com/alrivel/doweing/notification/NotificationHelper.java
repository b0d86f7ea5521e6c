/*
 * Posts app notifications through a singleton that must be initialized with an Activity first.
 * initialize stores the activity, gets a NotificationManagerCompat and on Android O creates the
 * high-importance default channel; until then showNotification and postMessageWithActions return
 * without posting. Static factories build PendingIntents that open MainActivity or broadcast to
 * AppNotificationReceiver with the actions later and check_in. On request a posted message's text
 * is also spoken through SpeechManager.
 */
package com.alrivel.doweing.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.tracking.SpeechManager;

public class NotificationHelper {
    // notification channels
    public static final String DEFAULT_CHANNEL_ID = NotificationHelper.class.getSimpleName() + ".CHANNEL_ID";
    /**
     * Reuses the service class name, so SpeedCamNotificationService creates and posts to its
     * channel under this same string.
     */
    public static final String SPEED_CAM_CHANNEL_ID = SpeedCamNotificationService.class.getName() + ".CHANNEL_ID";
    public static final String AUDIO_GUIDE_CHANNEL_ID = AudioGuideNotificationService.class.getName() + ".CHANNEL_ID";

    private Activity activity;
    private NotificationManagerCompat notificationManager;
    /**
     * Taken from the SpeechManager singleton when the helper is constructed.
     */
    private SpeechManager voiceGuide = SpeechManager.getInstance();

    private static NotificationHelper instance;

    private NotificationHelper() {
        // do nothing
    }

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT means each new auto check-in intent cancels the
     * previous one, so only the latest group and pin ids are delivered.
     */
    public static PendingIntent createAutoCheckInIntent(Activity context, long groupId, long pinId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("type", "auto_check_in");
        bundle.putLong("group_id", groupId);
        bundle.putLong("pin_id", pinId);
        intent.putExtras(bundle);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The notification id doubles as the request code, so intents for different notifications stay
     * distinct while a repeat for the same id replaces the old one.
     */
    public static PendingIntent createLaterIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, AppNotificationReceiver.class);
        intent.putExtra("notification_id", notificationId);
        intent.setAction("later");
        return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Same request code scheme as createLaterIntent; the differing action string keeps a check_in
     * intent apart from a later intent with the same notification id, since actions take part in
     * PendingIntent matching.
     */
    public static PendingIntent createCheckInIntent(Context context, int notificationId, long pinId, long memberUserId) {
        Intent intent = new Intent(context, AppNotificationReceiver.class);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("pin_id", pinId);
        intent.putExtra("user_id", memberUserId);
        intent.setAction("check_in");
        return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static NotificationHelper getInstance() {
        // Locking on the class keeps two threads from each creating an instance.
        synchronized (NotificationHelper.class) {
            if (instance == null) {
                instance = new NotificationHelper();
            }
            return instance;
        }
    }

    public int newNotificationId() {
        // Math.random lies in [0, 1), so ids fall in [100000, 200000); a draw of 0.25 gives
        // 125000. Ids are random, so two calls can return the same value.
        return (int) (Math.random() * 100000.0 + 100000.0);
    }

    public PendingIntent createMainIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    public void cancel(int notificationId) {
        // Relies on initialize having set notificationManager.
        notificationManager.cancel(notificationId);
    }

    public void showNotification(int notificationId, Notification notification) {
        if (notificationManager == null) {
            return;
        }
        notificationManager.notify(notificationId, notification);
    }

    public void postMessage(int id, boolean speakText, String title, String textMsg,
                            Bitmap largeIcon,
                            PendingIntent pendingIntent) {
        postMessageWithActions(id, speakText, title, textMsg, largeIcon, pendingIntent, null);
    }

    public void postMessageWithActions(int id, boolean speakText, String title, String textMsg,
                                       Bitmap largeIcon,
                                       PendingIntent pendingIntent,
                                       NotificationAction[] actions) {
        if (notificationManager == null) {
            return;
        }

        // A null intent falls back to opening MainActivity, built from the activity stored by
        // initialize.
        if (pendingIntent == null) {
            pendingIntent = createMainIntent(activity);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the channel's IMPORTANCE_HIGH governs how the notification
            // alerts; setDefaults(-1) equals DEFAULT_ALL for sound, vibration and lights.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, DEFAULT_CHANNEL_ID);
            builder.setSmallIcon(R.drawable.icon);
            builder.setContentTitle((CharSequence) title);
            builder.setContentText((CharSequence) textMsg);
            builder.setPriority(4);
            builder.setDefaults(-1);
            // "msg" is the value of the standard message category.
            builder.setCategory("msg");
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setLargeIcon(largeIcon);
            builder.setContentIntent(pendingIntent);

            if (actions != null) {
                for (NotificationAction intent : actions) {
                    // Icon 0 gives a label-only button; each array element becomes one button, in
                    // array order.
                    builder.addAction(0, intent.label, intent.intent);
                }
            }

            notificationManager.notify(id, builder.build());
        } else {
            // Before Android O there is no channel, so PRIORITY_HIGH and the defaults set here
            // decide how the notification alerts.
            Notification.Builder builder = new Notification.Builder(activity);
            builder.setSmallIcon(R.drawable.icon)
                    .setContentTitle(title)
                    .setContentText(textMsg)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(-1)
                    .setCategory("msg")
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(pendingIntent);

            if (actions != null) {
                for (NotificationAction intent : actions) {
                    builder.addAction(0, intent.label, intent.intent);
                }
            }

            notificationManager.notify(id, builder.build());
        }

        // conditionally play voice guide
        if (speakText) {
            // Any speech in progress is paused before the message text is spoken in NORMAL mode.
            if (voiceGuide.isSpeaking()) {
                voiceGuide.pause();
            }
            voiceGuide.speak(SpeechManager.Mode.NORMAL, textMsg);
        }
    }

    /**
     * Must run before any post; calling it again replaces the stored activity and manager, and the
     * activity stays referenced by the singleton until then.
     */
    public void initialize(Activity activity) {
        this.activity = activity;
        this.notificationManager = NotificationManagerCompat.from(this.activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID,
                    this.activity.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            // IMPORTANCE_HIGH lets messages on this channel appear as heads-up notifications.
            notificationManager.createNotificationChannel(channel);
        }
    }

}
