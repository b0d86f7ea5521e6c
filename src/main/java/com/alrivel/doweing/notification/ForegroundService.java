/*
 * Keeps the app running as a foreground service with an ongoing notification about location
 * sharing. start picks startForegroundService or startService by platform level. onStartCommand
 * then builds the message, either at once from the count of active ids in CheckInManager or after
 * an asynchronous group query. showNotification registers a silent channel and calls
 * startForeground. stop asks the system to end the service, and onDestroy removes the
 * notification.
 */
package com.alrivel.doweing.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.SocialEnvironment;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.util.Logger;

import java.util.ArrayList;

public class ForegroundService extends Service {
    private static final String TAG = ForegroundService.class.getSimpleName();
    /**
     * Built from the fully qualified class name; showNotification registers a channel under this
     * id on Android O and later.
     */
    private static final String CHANNEL_ID = ForegroundService.class.getName() + ".CHANNEL_ID";

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "onBind()");
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stop the foreground notification
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is posted once the group query answers (with no signed-in user, at
        // once), as Android O and later require startForeground after startForegroundService.
        showSharingNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    private void showSharingNotification() {
        // The user comes from the SocialEnvironment singleton, and a null result takes the early
        // branch below.
        UserItem user = SocialEnvironment.getInstance().getEnvironment();
        // With no signed-in user no group is queried, so the notification gives the count.
        if (user == null) {
            showNotification(getString(R.string.sharing_multi_groups_message)
                    .replace("${GROUP_COUNT}", String.valueOf(CheckInManager.getInstance().getActiveIds().size())));
            return;
        }

        // The result arrives on a callback, so the notification text is only known once the query
        // answers.
        UserRemote.queryUserGroups(user, null, new GenericModelListConsumer<UserItem>() {
            @Override
            public void onDataReady(ApiError error, UserItem environment, ArrayList<Group> data) {
                // On an error the callback returns without calling showNotification, so
                // startForeground is not reached for this start.
                if (error != null) {
                    return;
                }

                ArrayList<Long> activeIds = CheckInManager.getInstance().getActiveIds();
                // Stays empty if no GroupLocation in the result has an active id; if several
                // match, the last one in list order wins.
                String groupName = "";
                for (Group item : data) {
                    if (item instanceof GroupLocation && activeIds.contains(item.getId())) {
                        groupName = item.getNameOrEmpty();
                    }
                }
                // Exactly one active id selects the single-group text filled with that name; any
                // other count, zero included, selects the multi-group text, so three active ids
                // replace ${GROUP_COUNT} with "3".
                String message = activeIds.size() == 1
                        ? getString(R.string.sharing_single_group_message)
                        .replace("${GROUP_NAME}", groupName)
                        : getString(R.string.sharing_multi_groups_message)
                        .replace("${GROUP_COUNT}", String.valueOf(activeIds.size()));
                showNotification(message);
            }
        });
    }


    ///////////////////////////////////////////////////////////////////////////
    // Calling API
    ///////////////////////////////////////////////////////////////////////////

    public static void start(Context context) {
        // From Android O a service started by startForegroundService must call startForeground
        // shortly after, which showNotification does; older versions use plain startService.
        Intent intent = new Intent(context, ForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void showNotification(String message) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getSystemService can return null, in which case no channel is created but the
            // builder still names CHANNEL_ID.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                // Creating a channel whose id already exists does not add a second one; lights,
                // vibration and sound are turned off so the ongoing notification stays quiet.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                nm.createNotificationChannel(channel);
            }

            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // open main activity when user click the notification
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("foreground_service", true);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));

        builder.setContentTitle(getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.icon);
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());
        // Posts the notification and promotes the service in one call; a later call with the same
        // id replaces the shown text.
        startForeground(8466503, builder.build());
    }

    public static void stop(Context context) {
        // The system then destroys the service, and onDestroy removes the foreground notification.
        Intent intent = new Intent(context, ForegroundService.class);
        context.stopService(intent);
    }
}
