/*
 * Shows audio guide notifications and routes their buttons to registered ControlCallback
 * listeners. Each notification button is a PendingIntent back to this service; onStartCommand
 * creates the MediaSession lazily, and handleIntent maps each action onto a transport control of a
 * MediaController bound to that session. The session callback then fans each call out to the
 * listeners. The current point comes from an ItemCursor handed in through setPlayerState; the
 * media notification shows its title and first photo, loaded asynchronously, with no large icon as
 * the fallback. A separate message notification announces entering a point's range. Clients bind
 * through ServiceBinder, and unbinding releases the session.
 */
package com.alrivel.doweing.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.notification.items.ItemCursor;
import com.alrivel.doweing.util.ImageLoaderManager;

import java.util.ArrayList;

public class AudioGuideNotificationService extends Service {
    private static final String TAG = AudioGuideNotificationService.class.getSimpleName();

    /**
     * Bound clients get this binder and reach the service instance through it.
     */
    private final IBinder binder = new ServiceBinder();

    private ImageLoaderManager imageLoader;
    private NotificationHelper notificationHelper;
    // Media
    private MediaSession mediaSession;
    private MediaController mediaController;
    private NotificationManagerCompat notificationManager;
    /**
     * Null until setPlayerState is called; every notification builder returns early without it or
     * without a current item.
     */
    private ItemCursor playerState;

    // Playback control listeners
    private ArrayList<ControlCallback> listeners;

    /**
     * Only singletons are fetched here; the media session and notification manager are created
     * lazily by initMediaSession.
     */
    public AudioGuideNotificationService() {
        super();
        imageLoader = ImageLoaderManager.getInstance();
        notificationHelper = NotificationHelper.getInstance();

        listeners = new ArrayList<>();

    }

    /**
     * The actions are added in the order previous, play/pause, next, auto-play, and the compact
     * view indexes 0 to 3 refer to that order. The auto-play icon reflects the
     * "audio_guide_auto_play" preference, which defaults to true. Dismissing the notification
     * sends action_stop.
     */
    private Notification buildMediaNotification(String song, Bitmap albumArt, NotificationCompat.Action playPauseAction) {
        final boolean autoPlay = PreferenceStore.getBooleanPref("audio_guide_auto_play", true);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();

        Intent i = new Intent(getApplicationContext(), AudioGuideNotificationService.class);
        i.setAction("action_stop");
        // All PendingIntents here use request code 1; they stay distinct because Intent equality
        // compares the action.
        PendingIntent stopPendingIntent = PendingIntent.getService(getApplicationContext(), 1, i, 0);

        NotificationCompat.Builder mediaNotification = new NotificationCompat.Builder(this, NotificationHelper.AUDIO_GUIDE_CHANNEL_ID);
        mediaNotification.setSmallIcon(R.drawable.icon);

        mediaNotification.setContentTitle((CharSequence) song);
        mediaNotification.setDeleteIntent(stopPendingIntent);
        mediaNotification.setLargeIcon(albumArt);
        mediaNotification.setShowWhen(false);

        mediaNotification.setStyle(mediaStyle);
        mediaNotification.addAction(buildAction(R.drawable.ic_basic_play_back_normal, "Previous", "action_previous"));
        mediaNotification.addAction(playPauseAction);
        mediaNotification.addAction(buildAction(R.drawable.ic_basic_play_forward_normal, "Next", "action_next"));

        // Only the icon depends on the preference; a tap always sends action_auto_play.
        mediaNotification.addAction(buildAction(
                autoPlay ? R.drawable.ic_gen_follow_member_hl_disable : R.drawable.ic_gen_unfollow_member_dk_normal,
                "AutoPlay", "action_auto_play"));

        mediaStyle.setShowActionsInCompactView(0, 1, 2, 3);

        return mediaNotification.build();
    }

    private NotificationCompat.Action buildAction(int iconResId, String title, String action) {
        Intent i = new Intent(getApplicationContext(), AudioGuideNotificationService.class);
        i.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, i, 0);

        return new NotificationCompat.Action.Builder(iconResId, title, pendingIntent).build();
    }

    private void handleIntent(Intent intent) {
        // Without a controller there is no session to drive, so the action is ignored.
        if (intent == null || intent.getAction() == null || mediaController == null) {
            return;
        }
        String action = intent.getAction();

        if (action.equalsIgnoreCase("action_play")) {
            mediaController.getTransportControls().play();

        } else if (action.equalsIgnoreCase("action_previous")) {
            mediaController.getTransportControls().skipToPrevious();

        } else if (action.equalsIgnoreCase("action_next")) {
            mediaController.getTransportControls().skipToNext();

        } else if (action.equalsIgnoreCase("action_stop")) {
            mediaController.getTransportControls().stop();

        } else if (action.equalsIgnoreCase("action_auto_play")) {
            // Auto-play rides on the rewind transport control; the session's onRewind turns it
            // into onAutoPlay for listeners.
            mediaController.getTransportControls().rewind();

        } else if (action.equalsIgnoreCase("action_later")) {
            // Dismisses the range message, which showMessageNotification always posts under this
            // same id.
            notificationHelper.cancel(956075);

        } else if (action.equalsIgnoreCase("action_play_new")) {
            notificationHelper.cancel(956075);
            // A missing extra gives -1, which is passed to listeners unchanged.
            int position = intent.getIntExtra("extra_play_position", -1);
            for (ControlCallback listener : listeners) {
                listener.onPlayAt(position);
            }
        }
    }

    /**
     * Posted under the fixed id 956075, so a newer message replaces the older one. It auto-cancels
     * on tap and opens the helper's main intent.
     */
    private void showMessageNotification(String title, String content, Bitmap albumArt) {

        NotificationCompat.Builder mediaNotification = new NotificationCompat.Builder(getApplicationContext(), NotificationHelper.DEFAULT_CHANNEL_ID);
        mediaNotification.setSmallIcon(R.drawable.icon);

        mediaNotification.setContentTitle((CharSequence) title);
        mediaNotification.setContentText((CharSequence) content);
        mediaNotification.setPriority(4);
        mediaNotification.setDefaults(Notification.DEFAULT_ALL);
        mediaNotification.setCategory("msg");
        mediaNotification.setWhen(System.currentTimeMillis());
        mediaNotification.setAutoCancel(true);
        mediaNotification.setLargeIcon(albumArt);
        mediaNotification.setContentIntent(notificationHelper.createMainIntent(getApplicationContext()));

        notificationHelper.showNotification(956075, mediaNotification.build());
    }

    private void initMediaSession() {

        // The controller belongs to this session, so transport calls from handleIntent land in the
        // callback set below.
        mediaSession = new MediaSession(getApplicationContext(), "simple player session");
        mediaController = new MediaController(getApplicationContext(), mediaSession.getSessionToken());

        notificationManager = NotificationManagerCompat.from(getApplicationContext());

        // Channels exist only on API 26 and up; this one is silenced, with no lights, vibration or
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NotificationHelper.AUDIO_GUIDE_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);

            notificationManager.createNotificationChannel(mChannel);
        }

        // Only play, rewind, next, previous and stop reach the listeners; fast-forward, pause,
        // seek and rating are only logged.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onFastForward() {
                super.onFastForward();
                Log.d(TAG, "Notification -> onFastForward");

            }

            @Override
            public void onPause() {
                super.onPause();
                Log.d(TAG, "Notification -> onPause");

            }

            @Override
            public void onPlay() {
                super.onPlay();
                Log.d(TAG, "Notification -> onPlay");

                for (ControlCallback listener : listeners) {
                    listener.onPlay();
                }
            }

            @Override
            public void onRewind() {
                super.onRewind();
                Log.d(TAG, "Notification -> onAutoPlay");

                for (ControlCallback listener : listeners) {
                    listener.onAutoPlay();
                }
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                Log.d(TAG, "Notification -> onSeekTo, pos = " + pos);

            }

            @Override
            public void onSetRating(Rating rating) {
                super.onSetRating(rating);
                Log.d(TAG, "Notification -> onSetRating");

            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                Log.d(TAG, "Notification -> onSkipToNext");

                for (ControlCallback listener : listeners) {
                    listener.onNext();
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                Log.d(TAG, "Notification -> onSkipToPrevious");

                for (ControlCallback listener : listeners) {
                    listener.onPrevious();
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                Log.d(TAG, "Notification -> onStop");

                for (ControlCallback listener : listeners) {
                    listener.onStop();
                }
            }
        });
    }

    /**
     * Creating the session here also sets notificationManager, which updateNotification needs
     * before it will do anything. Without a current item or point, no foreground notification is
     * started.
     */
    public void showForegroundNotification() {
        if (mediaSession == null) {
            initMediaSession();
        }

        if (playerState == null || playerState.getCurrent() == null) {
            return;
        }

        PointModel point = playerState.getCurrent().getSource();

        if (point == null) {
            return;
        }

        ArrayList<Picture> photos = point.getPhotos();
        final String title = point.getTitle();

        // With no photos the check short-circuits before get(0) and posts at once. When
        // displayImage returns false the fallback also posts at once. When it returns true,
        // onLoaded or onFailed posts later, and a cancelled load posts nothing. The ImageView
        // serves only as a load target.
        if (photos.size() == 0 || !imageLoader.displayImage(photos.get(0), new ImageView(getApplicationContext()), new ImageLoaderManager.LoadingListener<Picture, ImageView>() {
            @Override
            public void onStarted(Picture key, ImageView imageView, boolean bitmapExisted) {

            }

            @Override
            public void onLoaded(Picture key, ImageView imageView, Bitmap bitmap, boolean bitmapExisted) {
                // The first media notification always shows the Stop button as its play/pause
                // action.
                Notification notification = buildMediaNotification(title, bitmap,
                        buildAction(R.drawable.ic_basic_media_stop_normal, "Stop", "action_stop"));
                // Id 956074 is also used by updateNotification, so its notify calls replace this
                // foreground notification.
                startForeground(956074, notification);

            }

            @Override
            public void onCancelled(Picture key, ImageView imageView, boolean bitmapExisted) {

            }

            @Override
            public void onFailed(Picture key, ImageView imageView, boolean bitmapExisted) {
                Notification notification = buildMediaNotification(title, null,
                        buildAction(R.drawable.ic_basic_media_stop_normal, "Stop", "action_stop"));
                startForeground(956074, notification);
            }
        }, null)) {
            Notification notification = buildMediaNotification(title, null,
                    buildAction(R.drawable.ic_basic_media_stop_normal, "Stop", "action_stop"));
            startForeground(956074, notification);
        }
    }

    public void showEnterRangeNotification(PointModel point) {
        if (point == null) return;
        final ArrayList<Picture> photos = point.getPhotos();
        final String title = point.getTitle();

        // The ${PLACE} placeholder in the string resource becomes the point title; for title "Old
        // Fort" the message names "Old Fort".
        final String message = getApplicationContext().getString(R.string.msg_enter_audio_guide_range).replace("${PLACE}", title);

        // Same image fallback pattern as showForegroundNotification, but it posts the range
        // message instead of the media notification.
        if (photos.size() == 0 ||
                !imageLoader.displayImage(photos.get(0), new ImageView(getApplicationContext()), new ImageLoaderManager.LoadingListener<Picture, ImageView>() {
                    @Override
                    public void onStarted(Picture key, ImageView imageView, boolean bitmapExisted) {

                    }

                    @Override
                    public void onLoaded(Picture key, ImageView imageView, Bitmap bitmap, boolean bitmapExisted) {
                        showMessageNotification(title, message, bitmap);
                    }

                    @Override
                    public void onCancelled(Picture key, ImageView imageView, boolean bitmapExisted) {

                    }

                    @Override
                    public void onFailed(Picture key, ImageView imageView, boolean bitmapExisted) {
                        showMessageNotification(title, message, null);
                    }
                }, null)) {
            showMessageNotification(title, message, null);
        }
    }

    public void setPlayerState(ItemCursor itemCursor) {
        playerState = itemCursor;


    }

    public void updateNotification(String action) {

        // notificationManager is set only by initMediaSession, so nothing is shown before the
        // session has been created once.
        if (notificationManager == null) {
            return;
        }

        NotificationCompat.Action playPause;
        // Exactly "action_play" shows a Play button; any other value shows Stop.
        if (action.equals("action_play")) {
            playPause = buildAction(R.drawable.ic_basic_play_normal, "Play", "action_play");

        } else {
            playPause = buildAction(R.drawable.ic_basic_media_stop_normal, "Stop", "action_stop");
        }

        if (playerState == null || playerState.getCurrent() == null) {
            return;
        }

        PointModel point = playerState.getCurrent().getSource();
        if (point == null) {
            return;
        }

        ArrayList<Picture> photos = point.getPhotos();
        final String title = point.getTitle();

        // Image loading and its fallbacks match showForegroundNotification, but notify updates the
        // existing notification instead of starting foreground.
        if (photos.size() == 0 || !imageLoader.displayImage(photos.get(0), new ImageView(getApplicationContext()), new ImageLoaderManager.LoadingListener<Picture, ImageView>() {
            @Override
            public void onStarted(Picture key, ImageView imageView, boolean bitmapExisted) {

            }

            @Override
            public void onLoaded(Picture key, ImageView imageView, Bitmap bitmap, boolean bitmapExisted) {
                Notification notification = buildMediaNotification(title, bitmap, playPause);
                notificationManager.notify(956074, notification);
            }

            @Override
            public void onCancelled(Picture key, ImageView imageView, boolean bitmapExisted) {

            }

            @Override
            public void onFailed(Picture key, ImageView imageView, boolean bitmapExisted) {
                Notification notification = buildMediaNotification(title, null, playPause);
                notificationManager.notify(956074, notification);
            }
        }, null)) {
            Notification notification = buildMediaNotification(title, null, playPause);
            notificationManager.notify(956074, notification);
        }

    }

    public boolean addListener(ControlCallback listener) {
        if (this.listeners.contains(listener)) {
            return false;
        }
        return this.listeners.add(listener);
    }

    public void togglePlayback() {
        String action = "action_play";

        // A selected current item shows the Stop button; otherwise, or with no cursor, Play is
        // shown.
        if (playerState != null && playerState.isCurrentSelected()) {
            action = "action_stop";
        }

        updateNotification(action);
    }

    public boolean removeListener(ControlCallback listener) {
        // Returns false when the listener was never registered.
        return this.listeners.remove(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // Passing true also removes the foreground notification.
        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A notification button can start the service through its PendingIntent, so the session
        // must exist before handleIntent runs.
        if (mediaSession == null) {
            initMediaSession();
        }

        handleIntent(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Nulling the session lets the next start or foreground call create a fresh one.
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        return super.onUnbind(intent);
    }

    /**
     * onPlayAt receives the "extra_play_position" value, which is -1 when the extra is missing.
     */
    public interface ControlCallback {
        void onPlay();

        void onStop();

        void onPrevious();

        void onAutoPlay();

        void onNext();

        void onPlayAt(int index);
    }

    /**
     * Gives bound clients the instance so they can call setPlayerState, addListener and the
     * notification methods directly.
     */
    public class ServiceBinder extends Binder {
        public AudioGuideNotificationService getService() {
            return AudioGuideNotificationService.this;
        }
    }
}
