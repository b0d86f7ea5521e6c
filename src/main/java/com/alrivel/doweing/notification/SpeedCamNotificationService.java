/*
 * Shows a speed-camera warning as a foreground service notification whose large icon is a
 * speed-limit sign with the limit drawn on it. start passes the limit and distance as extras and
 * sets the running flag; onStartCommand reads them, using -1 when absent, and
 * startForegroundNotification creates a silent channel before calling startForeground.
 * updateNotification rebuilds the notification and posts it under the same id, replacing text and
 * icon in place. stop ends the service and clears the flag.
 */
package com.alrivel.doweing.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MainActivity;

public class SpeedCamNotificationService extends Service {
    /**
     * Set by start and cleared by stop, read through isRunning; it follows calls to those methods,
     * not the service's actual lifecycle.
     */
    private static boolean running = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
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
        // A null intent gives -1 for both values, which buildNotification shows as ??.
        startForegroundNotification(this,
                intent != null ? intent.getIntExtra("speed_limit", -1) : -1,
                intent != null ? intent.getIntExtra("distance", -1) : -1);
        return super.onStartCommand(intent, flags, startId);
    }

    private Bitmap createIconBitmap(Context context, String limitText) {
        // 35 dp converted to pixels for the screen density, so the digits keep their physical
        // size; at density 2.0 this is 70 px.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35,
                context.getResources().getDisplayMetrics());

        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(Color.BLACK);

        Bitmap original = BitmapFactory.decodeResource(context.getResources(), R.drawable.obj_speed_limit_m);
        // The decoded bitmap is immutable, so a mutable ARGB_8888 copy is drawn on and the
        // original is recycled to free its pixels.
        Bitmap result = original.copy(Bitmap.Config.ARGB_8888, true);
        original.recycle();

        Canvas canvas = new Canvas(result);
        // Moving the origin to the centre lets the text be placed by offsets from the middle.
        canvas.translate(canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
        // Shifting left by half the text width centres it horizontally.
        float textX = -paint.measureText(limitText) / 2.0f;
        // ascent is negative and descent positive, so half the absolute sum moves the baseline
        // down to centre the glyphs vertically; with ascent -30 and descent 8 the baseline sits 11
        // px below centre.
        float textY = Math.abs(paint.ascent() + paint.descent()) / 2.0f;
        canvas.drawText(limitText, textX, textY, paint);
        return result;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Calling APIs
    ///////////////////////////////////////////////////////////////////////////

    public static void stop(Context context) {
        Intent intent = new Intent(context, SpeedCamNotificationService.class);
        context.stopService(intent);
        running = false;
    }

    public static boolean isRunning() {
        return running;
    }

    private Notification buildNotification(Context context, int speedLimit, int distance) {
        String messageFormat = context.getString(R.string.msg_speed_cam_notification);
        // A negative distance, the default when the extra is missing, becomes ?? in the message.
        String contentText = messageFormat.replace("${NUM}", distance < 0 ? "??" : String.valueOf(distance));

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, NotificationHelper.SPEED_CAM_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        // open main activity when user click the notification
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));

        builder.setContentTitle("測速照相通知");
        builder.setSmallIcon(R.drawable.icon);
        builder.setContentText(contentText);

        // Zero is shown as 0; only negative limits become ??.
        String limitText = speedLimit >= 0 ? String.valueOf(speedLimit) : "??";
        builder.setLargeIcon(createIconBitmap(context, limitText));
        builder.setWhen(System.currentTimeMillis());
        return builder.build();
    }

    private void startForegroundNotification(Context context, int speedLimit, int distance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getSystemService can return null, and then no channel is created before
            // startForeground.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                // Creating an existing channel again does not duplicate it; lights, vibration and
                // sound are off so repeated updates stay silent.
                NotificationChannel channel = new NotificationChannel(NotificationHelper.SPEED_CAM_CHANNEL_ID,
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                nm.createNotificationChannel(channel);
            }
        }
        // Shares its id with updateNotification so later updates replace this foreground
        // notification.
        startForeground(956073, buildNotification(context, speedLimit, distance));
    }

    public static void start(Context context, int speedLimit, int distance) {
        Intent intent = new Intent(context, SpeedCamNotificationService.class);
        intent.putExtra("speed_limit", speedLimit);
        intent.putExtra("distance", distance);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        // Set right after the start request, before the service has run onStartCommand.
        running = true;
    }

    /**
     * Needs a service instance; calling the static start again instead delivers new extras through
     * onStartCommand, which also rebuilds the notification under the same id.
     */
    public void updateNotification(Context context, int speedLimit, int distance) {
        Notification notification = buildNotification(context, speedLimit, distance);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(956073, notification);
    }

}
