/*
 * Sends edits and deletions for a Message2 to the remote Messages API and applies the result
 * locally. On success, each callback starts a new RealmWorkerThread, because Message2 can queue
 * Realm work only on such a thread. It then reports to the listener from the Runnable passed to
 * post. On failure the listener gets the converted ApiError and a null message, and no local
 * change is queued.
 */
package com.alrivel.doweing.model2;

import app.api.Messages;
import app.api.model.JsonResult;
import app.api.model.Notification2;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ItemCallback;
import com.alrivel.doweing.data.callback.ItemConsumer;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.util.Tracker.Event;

public class MessageActions extends AuthTokenHolder {
    static final String TAG = MessageActions.class.getSimpleName();

    /**
     * Deletes on the server first; the local row is removed only after the server reports success.
     */
    public static void deleteMessage(final Message2 message,
                                     final ItemConsumer listener) {
        if (message == null) throw new IllegalArgumentException("message == null");
        if (listener == null) throw new IllegalArgumentException("listener == null");
        Messages.deleteMessage(String.valueOf(message.getMessageId()), new Messages.DeleteMessageCallback() {
            @Override
            public void onResult(boolean success, JsonResult result, app.api.model.ApiError error) {
                if (success) new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        // The event is created before the local change and recorded later in the
                        // posted Runnable, so it spans the local step.
                        final Event event = Tracker.newEvent();
                        // Only queues the deletion on this worker thread; the row is not removed
                        // at this point.
                        message.recall();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                event.record(TAG, "deleteMessage: message: " + message);
                                // The listener receives the same Message2 object even though its
                                // row has been queued for deletion.
                                listener.onDataReady(null, message);
                            }
                        });
                    }
                }).start();
                else listener.onDataReady(ApiError.fromResponse(error), null);
            }
        }, getTokenSupplier());
    }

    /**
     * text and announcement are sent as given; the Boolean announcement may be null, and what the
     * server does with null is decided remotely.
     */
    public static void pushMessage(final Message2 message, final Boolean announcement, final String text,
                                   final ItemCallback listener) {
        if (message == null) throw new IllegalArgumentException("message == null");
        if (listener == null) throw new IllegalArgumentException("listener == null");
        Messages.updateMessage(String.valueOf(message.getMessageId()), text, announcement,
                                new Messages.UpdateMessageCallback() {
                                    @Override
                                    public void onResult(boolean success, final Notification2 socialMessage, app.api.model.ApiError error) {
                                        if (success) new RealmWorkerThread(new RealmThreadTask() {
                                            @Override
                                            public void run() {
                                                final Event event = Tracker.newEvent();
                                                // Passing null user and group makes syncWith resolve
                                                // the links from the ids in the returned
                                                // notification.
                                                message.syncWith(socialMessage, null, null);
                                                post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        event.record(TAG, "pushMessage: message: " + message);
                                                        listener.onDataReady(null, message);
                                                    }
                                                });
                                            }
                                        }).start();
                                        else listener.onDataReady(ApiError.fromResponse(error), null);
                                    }
                                }, getTokenSupplier());
    }
}
