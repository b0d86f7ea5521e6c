/*
 * Keeps the realtime kit's group subscriptions matched to the groups the signed-in user has
 * joined, and turns incoming socket events into local store changes followed by calls on every
 * registered EventDispatcher. The single instance runs syncSubscriptions when it is built, and
 * both connect and syncSubscriptions install connectionListener before connecting. Most content
 * handlers drop events the owner authored, then run a RealmWorkerThread that finds, upserts or
 * deletes the local record and posts the listener fan-out. Payloads not marked complete are
 * fetched first and dispatched from the fetch callback. publish sends a location to the kit, while
 * publishInBackground only stores it locally and notifies listeners.
 */
package com.alrivel.doweing.model2;

import app.api.ConnectionState;
import app.api.SocialKit2;
import app.api.model.Attachment;
import app.api.model.AudioRecord;
import app.api.model.Comment;
import app.api.model.Drawing;
import app.api.model.Notification2;
import app.api.model.Point2;
import app.api.model.Route;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.AttachmentNotifier;
import com.alrivel.doweing.data.callback.EventNotifier;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.data.callback.LinkEventConsumer;
import com.alrivel.doweing.data.callback.LinkSimpleConsumer;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.events.filter.EventDispatcher;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extends AuthTokenHolder, whose static getTokenSupplier is handed to each kit.connect call in
 * this class.
 */
public class RealtimeGroupManager extends AuthTokenHolder {
    //region Constants
    private static final String TAG = "g";
    //endregion

    //region Member Variables
    private static RealtimeGroupManager instance = null;

    /**
     * Every dispatcher here receives each event. The copy-on-write list lets worker threads and
     * callbacks iterate while addListener or removeListener change it, and each loop works on a
     * snapshot. It is package-visible so that Notifier can reach it through PublishTask.manager.
     */
    CopyOnWriteArrayList<EventDispatcher> listeners = new CopyOnWriteArrayList<>();

    /**
     * Set on RECONNECTING and cleared on the next CONNECTED. Because only a CONNECTED that follows
     * a reconnect resets listeners, the first plain connection never triggers a reset.
     */
    private boolean reconnecting = false;
    //endregion

    //region Connection Listener
    private SocialKit2.SocialListener connectionListener = new SocialKit2.SocialListener() {
        @Override
        public void onConnectionStateChanged(ConnectionState from, final ConnectionState to) {
            Logger.debug(TAG, "onConnectionStateChange: previousState: " + from + ", currentState: " + to);

            // States other than RECONNECTING and CONNECTED leave the flag alone. So after
            // RECONNECTING and then DISCONNECTED, a later CONNECTED still resets listeners.
            if (to == ConnectionState.RECONNECTING) {
                reconnecting = true;
            } else if (to == ConnectionState.CONNECTED) {
                // Each listener's reset runs once here, before the flag is cleared below.
                if (reconnecting) {
                    for (EventDispatcher listener : listeners) {
                        listener.reset();
                    }
                }

                reconnecting = false;
            }
        }

        // Authorization results, like subscription confirmations and errors further down, are only
        // logged and change no state.
        @Override
        public void onAuthorizationResult(app.api.model.ApiError error) {
            Logger.debug(TAG, "onAuthorizeError: error: " + error);
        }

        @Override
        public void onSubscriptionSucceeded(String groupId) {
            Logger.debug(TAG, "onSubscriptionSucceeded: groupId: " + groupId);
        }

        // Unlike most handlers there is no owner check, so audio the local user deleted is
        // processed too. Nothing is dispatched when the record is not stored locally.
        @Override
        public void onAudioDeleted(String groupId, final AudioRecord audio) {
            Logger.debug(TAG, "onAudioDeletedEvent: groupId: " + groupId + ", audio: " + audio);
            // The group id is parsed on the callback's thread before the worker starts, so a
            // malformed id throws here and no task is created.
            final long groupIdValue = Long.valueOf(groupId);

            // Store access runs on a new RealmWorkerThread. Listeners are not called from this
            // loop directly but from the runnable handed to post, which is created only after
            // delete has run.
            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    final AudioItem item = AudioItem.findById(audio.id);

                    if (item != null) {
                        item.delete();

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    // Listeners get the same object reference that delete was
                                    // called on, since item was fetched before the delete.
                                    listener.dispatchFiltered(groupIdValue, item);
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        @Override
        public void onCommentDeleted(String groupId, final Comment comment) {
            Logger.debug(TAG, "onCommentDeletedEvent: groupId: " + groupId + ", comment: " + comment);

            // The owner id is boxed and can be null, so Objects.equals is used instead of ==. That
            // comparison is by value and would also skip the event if both ids were null.
            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(comment.userId, ownerId)) { // comment from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            // Same shape as onAudioDeleted. The difference is the owner check above, so the local
            // user's own comment deletions are ignored.
            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    // Lookup is by the server id carried in the payload. An unknown id ends the
                    // task without any dispatch.
                    final CommentItem item = CommentItem.findById(comment.id);

                    if (item != null) {
                        item.delete();

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.dispatchFiltered(groupIdValue, item);
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        // Same store flow as onDrawingCreated and onDrawingShared, but listeners are told with
        // relayEvent instead of dispatchFiltered, which marks this as an update.
        @Override
        public void onDrawingUpdated(String groupId, final Drawing drawing) {
            Logger.debug(TAG, "onDrawingUpdatedEvent: groupId: " + groupId + ", drawing: " + drawing);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(drawing.userId, ownerId)) { // drawing from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            // A complete drawing is upserted straight from the payload. An incomplete one is
            // fetched in full with DrawingSync.pullDrawing, and the payload is not stored here.
            if (drawing.complete) {
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        // Upsert by id: an existing record is updated in place, otherwise a new
                        // one is built from the payload. The two nulls are passed through
                        // unchanged in both branches.
                        DrawingItem existing = DrawingItem.findById(drawing.id);

                        final DrawingItem item;

                        if (existing != null) {
                            existing.updateFromSocial(drawing, null, null);
                            item = existing;
                        } else {
                            item = DrawingItem.fromSocialDrawing(drawing, null, null);
                        }

                        // item is final so the anonymous runnable can capture it. It holds
                        // whichever record the branch above produced.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.relayEvent(groupIdValue, item);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                // The pull callback calls listeners directly, without post. If the fetch reports
                // an error the update is dropped and nothing retries it.
                DrawingSync.pullDrawing(drawing.id, new LinkEventConsumer() {
                    @Override
                    public void onDataReady(ApiError error, DrawingItem item) {
                        if (error != null) {
                            return;
                        }

                        for (EventDispatcher listener : listeners) {
                            listener.relayEvent(groupIdValue, item);
                        }
                    }
                });
            }
        }

        @Override
        public void onLocationReceived(String groupId, final app.api.model.UserLocation location) {
            // Location pushes are the only content events that write to a user record instead of a
            // content model.
            Logger.debug(TAG, "onLocationEvent: groupId: " + groupId + ", location: " + location);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(location.userId, ownerId)) { // update from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    // The group must be stored locally, because the user is looked up within it.
                    // If it is missing, the location is discarded.
                    Group group = Group.findById(groupIdValue, null);

                    if (group == null) {
                        return;
                    }

                    UserItem user = UserItem.findByIdWithGroup(location.userId, group);

                    // geo is the single object both stored on the record and handed to every
                    // listener.
                    final GeoLocation geo = GeoLocation.fromRecord(location);

                    // Only records implementing UserLocation accept a location. Because instanceof
                    // is false for null, an unknown user is skipped without a separate null check.
                    if (user instanceof com.alrivel.doweing.model2.UserLocation) {
                        // The id is read from the stored record and captured as final for the
                        // posted runnable.
                        final long userId = user.getUserId();

                        UserLocation item = (UserLocation) user;
                        item.setLocation(geo);

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    // This is the same three-argument dispatchEvent that Notifier
                                    // makes for locally published positions, so listeners see
                                    // remote and local locations the same way.
                                    listener.dispatchEvent(groupIdValue, userId, geo);
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        // Message updates are always upserted from the payload, because messages have no
        // completeness flag. Listeners get relayEvent, as for other updates.
        @Override
        public void onMessageUpdated(String groupId, final Notification2 message) {
            Logger.debug(TAG, "onMessageUpdatedEvent: groupId: " + groupId + ", message: " + message);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(message.userId, ownerId)) { // message from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    // syncWith refreshes a stored message and createFromSocial builds a missing
                    // one. Both get two null extras.
                    Message2 existing = Message2.findById(message.id);

                    final Message2 item;

                    if (existing != null) {
                        existing.syncWith(message, null, null);
                        item = existing;
                    } else {
                        item = Message2.createFromSocial(message, null, null);
                    }

                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (EventDispatcher listener : listeners) {
                                listener.relayEvent(groupIdValue, item);
                            }
                        }
                    });
                }
            }).start();
        }

        // There is no owner check, so pictures the local user created are also upserted and
        // dispatched. Listeners get dispatchAsync, as for created audio, comments and videos.
        @Override
        public void onPictureCreated(String groupId, final app.api.model.Picture picture) {
            Logger.debug(TAG, "onPictureCreatedEvent: groupId: " + groupId + ", picture: " + picture);

            final long groupIdValue = Long.valueOf(groupId);

            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    // Upsert by id through updateFromSocial or fromSocialPicture. Picture here is
                    // the local model, unlike the app.api.model.Picture parameter.
                    Picture existing = Picture.findById(picture.id);

                    final Picture item;

                    if (existing != null) {
                        existing.updateFromSocial(picture, null, null);
                        item = existing;
                    } else {
                        item = Picture.fromSocialPicture(picture, null, null);
                    }

                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (EventDispatcher listener : listeners) {
                                listener.dispatchAsync(groupIdValue, item);
                            }
                        }
                    });
                }
            }).start();
        }

        // Point updates reach listeners through relayEvent on both the local path and the fetched
        // path.
        @Override
        public void onPointUpdated(String groupId, final Point2 point) {
            Logger.debug(TAG, "onPointUpdatedEvent: groupId: " + groupId + ", point: " + point);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(point.userId, ownerId)) { // point from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            // point.isComplete chooses between storing the payload as is and fetching the full
            // point with PointManager.pullPoint first.
            if (point.isComplete) {
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        // updateFrom refreshes a stored point and create builds one when the id is
                        // new.
                        PointModel existing = PointModel.findById(point.id);

                        final PointModel item;

                        if (existing != null) {
                            existing.updateFrom(point, null, null);
                            item = existing;
                        } else {
                            item = PointModel.create(point, null, null);
                        }

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.relayEvent(groupIdValue, item);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                // On an error the callback returns before the loop, so a failed fetch produces no
                // event at all.
                PointManager.pullPoint(point.id, new LinkSimpleConsumer() {
                    @Override
                    public void onDataReady(ApiError error, PointModel item) {
                        if (error != null) {
                            return;
                        }

                        for (EventDispatcher listener : listeners) {
                            listener.relayEvent(groupIdValue, item);
                        }
                    }
                });
            }
        }

        // Post deletions are dispatched with routeEvent, the call the other deletions that have an
        // owner check use, except comments.
        @Override
        public void onPostDeleted(String groupId, final app.api.model.Post post) {
            Logger.debug(TAG, "onPostDeletedEvent: groupId: " + groupId + ", post: " + post);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(post.userId, ownerId)) { // post from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    // Post here is the local model type, so findById searches the store rather
                    // than the API object.
                    final Post item = Post.findById(post.id);

                    if (item != null) {
                        item.delete();

                        // Inside this task, post(...) calls the inherited method, not the post
                        // parameter. Java keeps method and variable names apart, so the two do not
                        // clash.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.routeEvent(groupIdValue, item);
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        // Shared routes follow the created flow. Complete ones are upserted locally and the rest
        // are fetched with RouteService.pullRoute, and both paths use dispatchFiltered.
        @Override
        public void onRouteShared(String groupId, final Route route) {
            Logger.debug(TAG, "onRouteSharedEvent: groupId: " + groupId + ", route: " + route);
            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(route.userId, ownerId)) { // route from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            if (route.isComplete) {
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        // Upsert by route id using updateFromRoute or createFromRoute, each with
                        // two null extras.
                        final PullRouteModel existing = PullRouteModel.findById(route.id);

                        final PullRouteModel item;

                        if (existing != null) {
                            existing.updateFromRoute(route, null, null);
                            item = existing;
                        } else {
                            item = PullRouteModel.createFromRoute(route, null, null);
                        }

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.dispatchFiltered(groupIdValue, item);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                // The fetched PullRouteModel is dispatched from the callback. An error drops the
                // event silently.
                RouteService.pullRoute(route.id, new EventNotifier() {
                    @Override
                    public void onDataReady(ApiError error, PullRouteModel item) {
                        if (error != null) {
                            return;
                        }

                        for (EventDispatcher listener : listeners) {
                            listener.dispatchFiltered(groupIdValue, item);
                        }
                    }
                });
            }
        }

        // There is no owner check. The stored video is deleted and then dispatched with
        // dispatchFiltered, as for audio and picture deletions.
        @Override
        public void onVideoDeleted(String groupId, final Attachment video) {
            Logger.debug(TAG, "onVideoDeletedEvent: groupId: " + groupId + ", video: " + video);

            final long groupIdValue = Long.valueOf(groupId);

            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    final VideoItem item = VideoItem.findById(video.id);

                    if (item != null) {
                        item.delete();

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.dispatchFiltered(groupIdValue, item);
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        // Presence changes touch no store. Listeners are called straight from this callback, with
        // no worker thread or post.
        @Override
        public void onUserUnsubscribed(String groupId, String userId) {
            Logger.debug(TAG, "onUserUnsubscribed: groupId: " + groupId + ", userId: " + userId);

            long groupIdValue = Long.valueOf(groupId);
            // Both ids are parsed before the loop, so a malformed value throws before any listener
            // is called.
            long userIdValue = Long.valueOf(userId);

            for (EventDispatcher listener : listeners) {
                // The two-long dispatchAsync signals a user leaving, while onUserSubscribed uses
                // dispatchFiltered with the same argument types.
                listener.dispatchAsync(groupIdValue, userIdValue);
            }
        }

        // Connection errors are only logged. Any recovery shows up later through
        // onConnectionStateChanged.
        @Override
        public void onConnectionError(String message, String code, Exception e) {
            Logger.debug(TAG, "onError: message: " + message + ", code: " + code, e);
        }

        // Delivers the whole list of users already in a group as a single dispatch rather than one
        // call per user.
        @Override
        public void onUsersReceived(String groupId, String[] userIds) {
            Logger.debug(TAG, "onUsersAlreadySubscribed: groupId: " + groupId + ", userIds: " +
                    Arrays.toString(userIds));

            long groupIdValue = Long.valueOf(groupId);
            // Example: userIds {"5", "9"} becomes {5L, 9L}. An empty array yields an empty long[]
            // that is still sent to every listener.
            long[] userIdValues = new long[userIds.length];

            for (int i = 0; i < userIds.length; i++) {
                // A single non-numeric entry throws and aborts the batch, so no listener receives
                // a partial array.
                userIdValues[i] = Long.valueOf(userIds[i]);
            }

            for (EventDispatcher listener : listeners) {
                listener.dispatchEvent(groupIdValue, userIdValues);
            }
        }

        // There is no owner check. updateFromSocial and fromSocialAudio take one null extra,
        // whereas comments, drawings and points take two.
        @Override
        public void onAudioCreated(String groupId, final AudioRecord audio) {
            Logger.debug(TAG, "onAudioCreatedEvent: groupId: " + groupId + ", audio: " + audio);

            final long groupIdValue = Long.valueOf(groupId);

            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    // Upsert by audio id, then dispatchAsync through post.
                    AudioItem existing = AudioItem.findById(audio.id);

                    final AudioItem item;

                    if (existing != null) {
                        existing.updateFromSocial(audio, null);
                        item = existing;
                    } else {
                        item = AudioItem.fromSocialAudio(audio, null);
                    }

                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (EventDispatcher listener : listeners) {
                                listener.dispatchAsync(groupIdValue, item);
                            }
                        }
                    });
                }
            }).start();
        }

        // Comment creation is owner-filtered, unlike audio, picture and video creation, and
        // listeners get dispatchAsync.
        @Override
        public void onCommentCreated(String groupId, final Comment comment) {
            Logger.debug(TAG, "onCommentCreatedEvent: groupId: " + groupId + ", comment: " + comment);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(comment.userId, ownerId)) { // comment from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    // Upsert by comment id via updateFromSocial or fromSocialComment.
                    CommentItem existing = CommentItem.findById(comment.id);

                    final CommentItem item;

                    if (existing != null) {
                        existing.updateFromSocial(comment, null, null);
                        item = existing;
                    } else {
                        item = CommentItem.fromSocialComment(comment, null, null);
                    }

                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (EventDispatcher listener : listeners) {
                                listener.dispatchAsync(groupIdValue, item);
                            }
                        }
                    });
                }
            }).start();
        }

        // Shared drawings are handled exactly like created drawings, including the
        // dispatchFiltered call.
        @Override
        public void onDrawingShared(String groupId, final Drawing drawing) {
            Logger.debug(TAG, "onDrawingSharedEvent: groupId: " + groupId + ", drawing: " + drawing);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(drawing.userId, ownerId)) { // drawing from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            // Completeness decides between a local upsert and a DrawingSync.pullDrawing fetch, as
            // in onDrawingUpdated.
            if (drawing.complete) {
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        DrawingItem existing = DrawingItem.findById(drawing.id);

                        final DrawingItem item;

                        if (existing != null) {
                            existing.updateFromSocial(drawing, null, null);
                            item = existing;
                        } else {
                            item = DrawingItem.fromSocialDrawing(drawing, null, null);
                        }

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.dispatchFiltered(groupIdValue, item);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                DrawingSync.pullDrawing(drawing.id, new LinkEventConsumer() {
                    @Override
                    public void onDataReady(ApiError error, DrawingItem item) {
                        if (error != null) {
                            return;
                        }

                        for (EventDispatcher listener : listeners) {
                            listener.dispatchFiltered(groupIdValue, item);
                        }
                    }
                });
            }
        }

        // Created messages are upserted the same way as updated ones. Only the dispatch differs:
        // dispatchFiltered here, relayEvent there.
        @Override
        public void onMessageCreated(String groupId, final Notification2 message) {
            Logger.debug(TAG, "onMessageCreatedEvent: groupId: " + groupId + ", message: " + message);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(message.userId, ownerId)) { // message from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    Message2 existing = Message2.findById(message.id);

                    final Message2 item;

                    if (existing != null) {
                        existing.syncWith(message, null, null);
                        item = existing;
                    } else {
                        item = Message2.createFromSocial(message, null, null);
                    }

                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (EventDispatcher listener : listeners) {
                                listener.dispatchFiltered(groupIdValue, item);
                            }
                        }
                    });
                }
            }).start();
        }

        // There is no owner check. A picture that is not stored locally produces no event.
        @Override
        public void onPictureDeleted(String groupId, final app.api.model.Picture picture) {
            Logger.debug(TAG, "onPictureDeletedEvent: groupId: " + groupId + ", picture: " + picture);

            final long groupIdValue = Long.valueOf(groupId);

            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    final Picture item = Picture.findById(picture.id);

                    if (item != null) {
                        item.delete();

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.dispatchFiltered(groupIdValue, item);
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        // Shared points follow the created flow: a local upsert when complete, otherwise
        // PointManager.pullPoint, with dispatchFiltered in both cases.
        @Override
        public void onPointShared(String groupId, final Point2 point) {
            Logger.debug(TAG, "onPointSharedEvent: groupId: " + groupId + ", point: " + point);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(point.userId, ownerId)) { // point from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            if (point.isComplete) {
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        // Upsert by point id using updateFrom or create.
                        PointModel existing = PointModel.findById(point.id);

                        final PointModel item;

                        if (existing != null) {
                            existing.updateFrom(point, null, null);
                            item = existing;
                        } else {
                            item = PointModel.create(point, null, null);
                        }

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.dispatchFiltered(groupIdValue, item);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                PointManager.pullPoint(point.id, new LinkSimpleConsumer() {
                    @Override
                    public void onDataReady(ApiError error, final PointModel item) {
                        if (error != null) {
                            return;
                        }

                        for (EventDispatcher listener : listeners) {
                            listener.dispatchFiltered(groupIdValue, item);
                        }
                    }
                });
            }
        }

        // Post updates use relayEvent on both the local and the fetched paths.
        @Override
        public void onPostUpdated(String groupId, final app.api.model.Post post) {
            Logger.debug(TAG, "onPostUpdatedEvent: groupId: " + groupId + ", post: " + post);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(post.userId, ownerId)) { // post from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            // post.hasContent does the job that isComplete or complete does for points, routes and
            // drawings. A post without content is fetched in full with PostService.pullPost before
            // dispatch.
            if (post.hasContent) {
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        // Upsert by post id via updateFrom or fromSocialPost.
                        Post existing = Post.findById(post.id);

                        final Post item;

                        if (existing != null) {
                            existing.updateFrom(post, null, null);
                            item = existing;
                        } else {
                            item = Post.fromSocialPost(post, null, null);
                        }

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.relayEvent(groupIdValue, item);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                // Listeners are called from the fetch callback. An error ends it without dispatch.
                PostService.pullPost(post.id, new AttachmentNotifier() {
                    @Override
                    public void onDataReady(ApiError error, Post item) {
                        if (error != null) {
                            return;
                        }

                        for (EventDispatcher listener : listeners) {
                            listener.relayEvent(groupIdValue, item);
                        }
                    }
                });
            }
        }

        // Created routes are upserted or fetched exactly like shared routes, and dispatched with
        // dispatchFiltered.
        @Override
        public void onRouteCreated(String groupId, final Route route) {
            Logger.debug(TAG, "onRouteCreatedEvent: groupId: " + groupId + ", route: " + route);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(route.userId, ownerId)) { // route from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            // route.isComplete chooses the local upsert. Otherwise RouteService.pullRoute supplies
            // the model.
            if (route.isComplete) {
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        PullRouteModel existing = PullRouteModel.findById(route.id);

                        final PullRouteModel item;

                        if (existing != null) {
                            existing.updateFromRoute(route, null, null);
                            item = existing;
                        } else {
                            item = PullRouteModel.createFromRoute(route, null, null);
                        }

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.dispatchFiltered(groupIdValue, item);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                RouteService.pullRoute(route.id, new EventNotifier() {
                    @Override
                    public void onDataReady(ApiError error, PullRouteModel item) {
                        if (error != null) {
                            return;
                        }

                        for (EventDispatcher listener : listeners) {
                            listener.dispatchFiltered(groupIdValue, item);
                        }
                    }
                });
            }
        }

        // There is no owner check. Videos use updateFromSocialVideo and fromSocialVideo, each with
        // one null extra, then dispatchAsync.
        @Override
        public void onVideoCreated(String groupId, final Attachment video) {
            Logger.debug(TAG, "onVideoCreatedEvent: groupId: " + groupId + ", video: " + video);

            final long groupIdValue = Long.valueOf(groupId);

            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    VideoItem existing = VideoItem.findById(video.id);

                    final VideoItem item;

                    if (existing != null) {
                        existing.updateFromSocialVideo(video, null);
                        item = existing;
                    } else {

                        item = VideoItem.fromSocialVideo(video, null);
                    }

                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (EventDispatcher listener : listeners) {
                                listener.dispatchAsync(groupIdValue, item);
                            }
                        }
                    });
                }
            }).start();
        }

        // Presence only: no store work, with listeners called directly using the two-long
        // dispatchFiltered.
        @Override
        public void onUserSubscribed(String groupId, String userId) {
            Logger.debug(TAG, "onUserSubscribed: groupId: " + groupId + ", userId: " + userId);

            long groupIdValue = Long.valueOf(groupId);
            // Parsing both ids first means a bad id stops the method before any listener runs.
            long userIdValue = Long.valueOf(userId);

            for (EventDispatcher listener : listeners) {
                listener.dispatchFiltered(groupIdValue, userIdValue);
            }
        }

        // Subscription failures are only logged. The group stays in the kit's subscribed list as
        // far as this class knows.
        @Override
        public void onAuthenticationFailed(String groupId, String message, Exception e) {
            Logger.debug(TAG, "onSubscriptionFailed: groupId: " + groupId + ", message: " + message, e);
        }

        // Drawing deletions delete the stored drawing and tell listeners with routeEvent.
        @Override
        public void onDrawingDeleted(String groupId, final Drawing drawing) {
            Logger.debug(TAG, "onDrawingDeletedEvent: groupId: " + groupId + ", drawing: " + drawing);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(drawing.userId, ownerId)) { // drawing from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    // Only a drawing found locally is deleted and dispatched. An unknown id
                    // produces nothing.
                    final DrawingItem item = DrawingItem.findById(drawing.id);

                    if (item != null) {
                        item.delete();

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.routeEvent(groupIdValue, item);
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        // Message deletions are owner-filtered and dispatched with routeEvent.
        @Override
        public void onMessageDeleted(String groupId, final Notification2 message) {
            Logger.debug(TAG, "onMessageDeletedEvent: groupId: " + groupId + ", message: " + message);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(message.userId, ownerId)) { // message from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    final Message2 item = Message2.findById(message.id);

                    if (item != null) {
                        // Messages go through recall instead of delete. Listeners receive the
                        // record afterwards either way.
                        item.recall();

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.routeEvent(groupIdValue, item);
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        // Point deletions are owner-filtered. The existing comment on the check below says
        // position, but it compares point.userId.
        @Override
        public void onPointDeleted(String groupId, final Point2 point) {
            Logger.debug(TAG, "onPointDeletedEvent: groupId: " + groupId + ", point: " + point);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(point.userId, ownerId)) { // position from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    final PointModel item = PointModel.findById(point.id);

                    if (item != null) {
                        // Points call deleteChildren rather than delete before the routeEvent
                        // dispatch.
                        item.deleteChildren();

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.routeEvent(groupIdValue, item);
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        // Created posts are owner-filtered. With content they are upserted locally, without it
        // they are fetched with PostService.pullPost, and both paths use dispatchFiltered.
        @Override
        public void onPostCreated(String groupId, final app.api.model.Post post) {
            Logger.debug(TAG, "onPostCreatedEvent: groupId: " + groupId + ", post: " + post);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(post.userId, ownerId)) { // post from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            // hasContent chooses between the local upsert and the fetch, as in onPostUpdated.
            if (post.hasContent) {
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        Post existing = Post.findById(post.id);

                        final Post item;

                        if (existing != null) {
                            existing.updateFrom(post, null, null);
                            item = existing;
                        } else {
                            item = Post.fromSocialPost(post, null, null);
                        }

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.dispatchFiltered(groupIdValue, item);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                // Listeners are notified only on a successful fetch. Errors are dropped.
                PostService.pullPost(post.id, new AttachmentNotifier() {
                    @Override
                    public void onDataReady(ApiError error, Post item) {
                        if (error != null) {
                            return;
                        }

                        for (EventDispatcher listener : listeners) {
                            listener.dispatchFiltered(groupIdValue, item);
                        }
                    }
                });
            }
        }

        // Route deletions delete the stored route and dispatch it with routeEvent. A missing route
        // is ignored.
        @Override
        public void onRouteDeleted(String groupId, final Route route) {
            Logger.debug(TAG, "onRouteDeletedEvent: groupId: " + groupId + ", route: " + route);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(route.userId, ownerId)) { // route from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    // Lookup by the payload's route id. Only a found route leads to a dispatch.
                    final PullRouteModel item = PullRouteModel.findById(route.id);

                    if (item != null) {
                        item.delete();

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.routeEvent(groupIdValue, item);
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        // Created drawings: a complete payload is upserted locally, otherwise it is fetched, and
        // listeners get dispatchFiltered.
        @Override
        public void onDrawingCreated(String groupId, final Drawing drawing) {
            Logger.debug(TAG, "onDrawingCreatedEvent: groupId: " + groupId + ", drawing: " + drawing);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(drawing.userId, ownerId)) { // drawing from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            if (drawing.complete) {
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        // Upsert by drawing id via updateFromSocial or fromSocialDrawing.
                        DrawingItem existing = DrawingItem.findById(drawing.id);

                        final DrawingItem item;

                        if (existing != null) {
                            existing.updateFromSocial(drawing, null, null);
                            item = existing;
                        } else {
                            item = DrawingItem.fromSocialDrawing(drawing, null, null);
                        }

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.dispatchFiltered(groupIdValue, item);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                DrawingSync.pullDrawing(drawing.id, new LinkEventConsumer() {
                    @Override
                    public void onDataReady(ApiError error, DrawingItem item) {
                        if (error != null) {
                            return;
                        }

                        for (EventDispatcher listener : listeners) {
                            listener.dispatchFiltered(groupIdValue, item);
                        }
                    }
                });
            }
        }

        // Created points behave like shared points: an upsert or a pullPoint fetch, then
        // dispatchFiltered.
        @Override
        public void onPointCreated(String groupId, final Point2 point) {
            Logger.debug(TAG, "onPointCreatedEvent: groupId: " + groupId + ", point: " + point);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(point.userId, ownerId)) { // point from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            if (point.isComplete) {
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        // An existing point is refreshed with updateFrom. A new one is made with
                        // create.
                        PointModel existing = PointModel.findById(point.id);

                        final PointModel item;

                        if (existing != null) {
                            existing.updateFrom(point, null, null);
                            item = existing;
                        } else {
                            item = PointModel.create(point, null, null);
                        }

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.dispatchFiltered(groupIdValue, item);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                PointManager.pullPoint(point.id, new LinkSimpleConsumer() {
                    @Override
                    public void onDataReady(ApiError error, PointModel item) {
                        if (error != null) {
                            return;
                        }

                        for (EventDispatcher listener : listeners) {
                            listener.dispatchFiltered(groupIdValue, item);
                        }
                    }
                });
            }
        }

        // Route updates go through the same upsert-or-fetch choice as creation, but listeners get
        // relayEvent.
        @Override
        public void onRouteUpdated(String groupId, final Route route) {
            Logger.debug(TAG, "onRouteUpdatedEvent: groupId: " + groupId + ", route: " + route);

            Long ownerId = SocialEnvironment.getInstance().getOwnerId();

            if (Objects.equals(route.userId, ownerId)) { // route from the same user
                return;
            }

            final long groupIdValue = Long.valueOf(groupId);

            if (route.isComplete) {
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        // Upsert by route id, then relayEvent through post.
                        PullRouteModel existing = PullRouteModel.findById(route.id);

                        final PullRouteModel item;

                        if (existing != null) {
                            existing.updateFromRoute(route, null, null);
                            item = existing;
                        } else {
                            item = PullRouteModel.createFromRoute(route, null, null);
                        }

                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EventDispatcher listener : listeners) {
                                    listener.relayEvent(groupIdValue, item);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                // The fetched route is relayed from the callback. Errors drop the update.
                RouteService.pullRoute(route.id, new EventNotifier() {
                    @Override
                    public void onDataReady(ApiError error, PullRouteModel item) {
                        if (error != null) {
                            return;
                        }

                        for (EventDispatcher listener : listeners) {
                            listener.relayEvent(groupIdValue, item);
                        }
                    }
                });
            }
        }
    };
    //endregion

    //region Construction
    private RealtimeGroupManager() {
        // Building the instance runs a subscription sync. The first getInstance call therefore
        // starts a groups query that may connect, subscribe, unsubscribe or disconnect the kit.
        syncSubscriptions();
    }

    public static RealtimeGroupManager getInstance() {
        // The class lock ensures concurrent first calls create only one instance.
        synchronized (RealtimeGroupManager.class) {
            if (instance == null) {
                instance = new RealtimeGroupManager();
            }
        }

        return instance;
    }
    //endregion

    //region Public APIs
    public ArrayList<Long> getSubscriberIds(Group group) {
        // Converts the kit's online users for the group into boxed longs. A non-numeric id throws
        // NumberFormatException partway through the loop.
        SocialKit2 kit = SocialKit2.getInstance();
        String groupId = String.valueOf(group.getId());
        ArrayList<Long> ids = new ArrayList<>();

        for (String userId : kit.getOnlineUsers(groupId)) {
            ids.add(Long.valueOf(Long.parseLong(userId)));
        }

        return ids;
    }

    /**
     * The list allows duplicates. A dispatcher added twice receives each event twice, and each
     * removeListener call removes one entry.
     */
    public void addListener(EventDispatcher listener) {
        listeners.add(listener);
    }

    /**
     * Sends only to the realtime service. The ids become decimal strings, and latitude, longitude
     * and speed come from the location. The kit's boolean is returned as is, and neither the local
     * store nor listeners are touched.
     */
    public boolean publish(long groupId, long userId, GeoLocation location) {
        return SocialKit2.getInstance().sendLocation(
                String.valueOf(groupId),
                String.valueOf(userId),
                location.getLatitude(),
                location.getLongitude(),
                location.getSpeed()
        );
    }

    /**
     * Does not call publish. The PublishTask only stores the location on the local user record and
     * notifies listeners through Notifier, on a new RealmWorkerThread.
     */
    public void publishInBackground(long groupId, long userId, GeoLocation location) {
        RealmWorkerThread worker = new RealmWorkerThread(
                new PublishTask(this, groupId, userId, location)
        );
        worker.start();
    }

    public void removeListener(EventDispatcher listener) {
        listeners.remove(listener);
    }

    public void connect() {
        SocialKit2 kit = SocialKit2.getInstance();

        // Already connected means there is nothing to do. With no subscribed groups, nothing would
        // arrive, so no connection is opened.
        if (kit.getConnectionState() == ConnectionState.CONNECTED) {
            return;
        }

        String[] subscriptions = kit.getSubscribedGroups();

        if (subscriptions.length == 0) {
            return;
        }

        // The listener is installed before connect so that state changes from this attempt reach
        // connectionListener, including the RECONNECTING and CONNECTED pair that triggers listener
        // resets.
        kit.setListener(connectionListener);
        kit.connect(true, AuthTokenHolder.getTokenSupplier());

        Logger.debug(TAG, "connect");
    }

    /**
     * Reports the groups the kit holds as subscribed, not just those confirmed by
     * onSubscriptionSucceeded. parseLong throws for a non-numeric id.
     */
    public ArrayList<Long> getConnectedGroupIds() {
        SocialKit2 kit = SocialKit2.getInstance();
        ArrayList<Long> ids = new ArrayList<>();

        for (String id : kit.getSubscribedGroups()) {
            ids.add(Long.parseLong(id));
        }

        return ids;
    }

    /**
     * Aligns the kit with the user's joined groups. It subscribes new ones, unsubscribes stale
     * ones, connects when needed and disconnects when none remain.
     */
    public void syncSubscriptions() {
        Tracker.start();

        // With no user, the else branch tears everything down right away. With a user, the diff
        // runs later in the query callback.
        UserItem user = SocialEnvironment.getInstance().getEnvironment();

        if (user != null) {
            // The comparison runs only inside onDataReady. A query error leaves subscriptions and
            // the connection exactly as they were.
            UserRemote.queryUserGroups(user, null, new GenericModelListConsumer<UserItem>() {
                @Override
                public void onDataReady(ApiError error, UserItem owner, ArrayList<Group> groups) {
                    if (error != null) {
                        return;
                    }

                    SocialKit2 kit = SocialKit2.getInstance();

                    // This is a mutable copy of the current subscriptions. Each joined group
                    // removes its own id, so whatever is left after the loop is subscribed but no
                    // longer joined.
                    ArrayList<String> activeIds = new ArrayList<>(Arrays.asList(kit.getSubscribedGroups()));
                    int validGroupCount = 0;

                    // Example: subscribed {"1","2"}, groups 1 and 3 joined and 4 as INVITEE. Group
                    // 4 is skipped; removing 1 leaves {"2"}; 3 is not found, so it is subscribed;
                    // then 2 is unsubscribed. validGroupCount ends at 2, so the connection stays
                    // open.
                    for (Group group : groups) {
                        // groups the user has not joined are not subscribed
                        if (group.getRole() == MemberRole2.EMPTY ||
                                group.getRole() == MemberRole2.INVITEE ||
                                group.getRole() == MemberRole2.EXPECTANT) {
                            continue;
                        }

                        // Counts every joined group, including ones already subscribed. Only a
                        // count of zero leads to the disconnect below.
                        ++validGroupCount;

                        String groupId = String.valueOf(group.getId());

                        // ArrayList.remove(Object) compares strings with equals and returns
                        // whether one was found, so false marks a group still to subscribe. A
                        // group id that appears twice in groups is subscribed again on its second
                        // occurrence.
                        if (!activeIds.remove(groupId)) {
                            // Connects only when activeIds is empty and the kit is DISCONNECTED.
                            // Because activeIds shrinks during the loop, order matters: with
                            // subscriptions {"1"}, groups 1 then 3 connect before subscribing 3,
                            // while 3 then 1 do not connect.
                            if (activeIds.size() == 0 && kit.getConnectionState() == ConnectionState.DISCONNECTED) {

                                kit.setListener(connectionListener);
                                kit.connect(true, AuthTokenHolder.getTokenSupplier());

                                Logger.debug(TAG, "connect");
                            }

                            // The subscribe call is made whether or not a connect was started just
                            // above.
                            kit.subscribe(groupId);

                            Logger.debug(TAG, "subscribeGroup: groupId: " + groupId);
                        }

                    }

                    // whatever is left is no longer an active group
                    for (String groupId : activeIds) {
                        // Leftover ids are unsubscribed before any disconnect, so the kit's
                        // subscribed list is emptied of stale groups first.
                        kit.unsubscribe(groupId);

                        Logger.debug(TAG, "unsubscribeGroup: groupId: " + groupId);
                    }

                    // No joined groups remain: the listener is detached and the connection closed,
                    // after the leftover unsubscribes above.
                    if (validGroupCount == 0) {
                        kit.setListener(null);
                        kit.disconnect();

                        Logger.debug(TAG, "disconnect");
                    }
                }
            });
        } else {
            // With no signed-in user, every subscribed group is dropped, then connectionListener
            // is detached before disconnect runs.
            SocialKit2 kit = SocialKit2.getInstance();

            for (String id : kit.getSubscribedGroups()) {
                kit.unsubscribe(id);

                Logger.debug(TAG, "unsubscribeGroup: " + id);
            }

            kit.setListener(null);
            kit.disconnect();

            Logger.debug(TAG, "disconnect");
        }
    }
    //endregion
}
