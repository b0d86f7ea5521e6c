/*
 * Wraps three remote drawing calls (fetch, share to a group, delete) and reconciles each
 * successful response with the local Realm store before notifying a listener. Each public entry
 * point validates its arguments, calls Drawings with a callback and the token supplier from
 * AuthTokenHolder, and returns at once. On success the callback starts a RealmWorkerThread whose
 * task writes or deletes the local DrawingItem. That task then posts a runnable that records a
 * Tracker event and delivers the result. On failure the listener is called straight from the API
 * callback with a converted ApiError and no item.
 */
package com.alrivel.doweing.model2;

import app.api.Drawings;
import app.api.model.Drawing;
import app.api.model.JsonResult;
import com.alrivel.doweing.data.callback.LinkEventConsumer;
import com.alrivel.doweing.data.callback.ModelRequestConsumer;
import com.alrivel.doweing.data.callback.NodeLinkConsumer;
import com.alrivel.doweing.util.Tracker;

/**
 * Pulls, shares and deletes drawings through the remote API and mirrors the results locally.
 */
public class DrawingSync extends AuthTokenHolder {

    static final String TAG = "";

    /**
     * Holds the share request's group, ids and listener across the asynchronous API call;
     * ShareTask and its runnable reach them only through this object.
     */
    static final class ShareCallback implements Drawings.ShareDrawingCallback {

        final Group group;

        final long drawingId;

        final long groupId;

        final ModelRequestConsumer listener;

        ShareCallback(Group group, long drawingId, long groupId, ModelRequestConsumer listener) {
            this.group = group;
            this.drawingId = drawingId;
            this.groupId = groupId;
            this.listener = listener;
        }

        @Override
        public void onResult(boolean success, Drawing drawing, app.api.model.ApiError error) {
            // Only a successful response touches local storage; the failure branch reports through
            // the listener with the original group and a null item, skipping the worker thread.
            if (success) {
                new RealmWorkerThread(new ShareTask(this, drawing)).start();
            } else {
                listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), group, null);
            }
        }

        /**
         * Upserts the shared drawing on the worker thread: an existing DrawingItem with the
         * response's id is updated in place, otherwise a new one is built, in both cases tied to
         * the target group.
         */
        static final class ShareTask extends RealmThreadTask {

            final ShareCallback callback;

            final Drawing drawing;

            ShareTask(ShareCallback callback, Drawing drawing) {
                super();
                this.callback = callback;
                this.drawing = drawing;
            }

            @Override
            public void run() {
                // The event is taken before the local write and recorded only in the posted
                // runnable, after the write has finished.
                Tracker.Event event = Tracker.newEvent();

                final DrawingItem newObj;
                // The lookup uses the id from the response, not callback.drawingId, so the stored
                // item follows what the server returned.
                DrawingItem realmObject = DrawingItem.findById(drawing.id);
                if (realmObject != null) {
                    realmObject.updateFromSocial(drawing, null, callback.group);
                    newObj = realmObject;
                } else {
                    newObj = DrawingItem.fromSocialDrawing(drawing, null, callback.group);
                }

                // Result delivery is deferred through post rather than run on the worker thread
                // itself.
                post(new ShareUpdateRunnable(this, event, newObj));
            }

            static final class ShareUpdateRunnable implements Runnable {

                final ShareTask task;

                final Tracker.Event event;

                final DrawingItem newObj;

                ShareUpdateRunnable(ShareTask task, Tracker.Event event, DrawingItem newObj) {
                    this.task = task;
                    this.event = event;
                    this.newObj = newObj;
                }

                @Override
                public void run() {
                    event.record(TAG, "shareDrawing: drawingId: " +
                            task.callback.drawingId + ", groupId: " + task.callback.groupId + ", newDrawing: " + newObj);
                    // A null error signals success; the group the caller passed in is handed back
                    // together with the stored item.
                    task.callback.listener.onDataReady(null, task.callback.group, newObj);
                }
            }
        }
    }

    /**
     * Keeps the local DrawingItem and the listener until the server answers the delete request.
     */
    static final class DeleteCallback implements Drawings.DeleteDrawingCallback {

        final DrawingItem drawing;

        final NodeLinkConsumer listener;

        DeleteCallback(DrawingItem drawing, NodeLinkConsumer listener) {
            this.drawing = drawing;
            this.listener = listener;
        }

        @Override
        public void onResult(boolean success, JsonResult result, app.api.model.ApiError error) {
            // The local copy is deleted only after the server reports success, so a failed request
            // leaves it in place.
            if (success) {
                new RealmWorkerThread(new DeleteTask(this)).start();
            } else {
                listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), null);
            }
        }

        static final class DeleteTask extends RealmThreadTask {

            final DeleteCallback callback;

            DeleteTask(DeleteCallback callback) {
                super();
                this.callback = callback;
            }

            @Override
            public void run() {
                Tracker.Event event = Tracker.newEvent();
                // The same DrawingItem object is still logged and handed to the listener
                // afterwards, after its local record was deleted here.
                callback.drawing.delete();

                post(new DeleteLogRunnable(this, event));
            }

            static final class DeleteLogRunnable implements Runnable {

                final DeleteTask task;

                final Tracker.Event event;

                DeleteLogRunnable(DeleteTask task, Tracker.Event event) {
                    this.task = task;
                    this.event = event;
                }

                @Override
                public void run() {
                    event.record(TAG, "deleteDrawing: drawing: " + task.callback.drawing);
                    // The listener receives the deleted item itself rather than a fresh lookup.
                    task.callback.listener.onDataReady(null, task.callback.drawing);
                }
            }
        }
    }

    /**
     * Fetches one drawing by id and upserts it locally with no group; the listener is checked
     * before any network call is made.
     */
    public static void pullDrawing(final long drawingId, final LinkEventConsumer listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        // The id is sent as its decimal string, e.g. 42 becomes "42".
        Drawings.getDrawing(String.valueOf(drawingId), null, new Drawings.GetDrawingCallback() {
            @Override
            public void onResult(boolean success, final Drawing drawing, app.api.model.ApiError error) {
                if (success) {
                    new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            Tracker.Event event = Tracker.newEvent();
                            // The lookup uses the requested drawingId rather than the id in the
                            // response, unlike ShareTask.
                            DrawingItem realmObject = DrawingItem.findById(drawingId);
                            DrawingItem newObj;
                            if (realmObject != null) {
                                realmObject.updateFromSocial(drawing, null, null);
                                newObj = realmObject;
                            } else {
                                newObj = DrawingItem.fromSocialDrawing(drawing, null, null);
                            }
                            // Copied into a final local so the anonymous Runnable can capture it,
                            // since newObj is assigned on two branches.
                            final DrawingItem finalNewObj = newObj;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    event.record(TAG, "pullDrawing: drawing: " + finalNewObj);
                                    listener.onDataReady(null, finalNewObj);
                                }
                            });
                        }
                    }).start();
                } else {
                    listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), null);
                }
            }
        }, getTokenSupplier());
    }

    /**
     * Shares a drawing with a group. The checks run in the order drawing, group, listener, so the
     * first null one names the exception. The listener's type parameter matches the group's type,
     * so it gets back the same Group subtype.
     */
    public static <T extends Group> void shareDrawing(final DrawingItem drawing, T group, ModelRequestConsumer<T> listener) {

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (group == null) {
            throw new IllegalArgumentException("group == null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        // Both ids are read here on the calling thread and stored in ShareCallback, so the later
        // log line does not need the DrawingItem or the group.
        long drawingId = drawing.getDrawingId();
        long groupId = group.getId();

        Drawings.shareDrawing(String.valueOf(drawingId), String.valueOf(groupId),
                new ShareCallback(group, drawingId, groupId, listener),
                getTokenSupplier());
    }

    /**
     * Asks the server to delete the drawing; local removal happens only in DeleteTask after a
     * successful response.
     */
    public static void deleteDrawing(DrawingItem drawing, NodeLinkConsumer listener) {

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        Drawings.deleteDrawing(String.valueOf(drawing.getDrawingId()),
                new DeleteCallback(drawing, listener),
                getTokenSupplier());
    }
}
