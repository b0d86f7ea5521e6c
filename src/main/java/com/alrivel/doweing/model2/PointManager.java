/*
 * Static entry points for a point and its attachments. Each method checks its required arguments
 * and throws IllegalArgumentException before any request is sent. It then calls an app.api request
 * class with a callback and the token supplier from AuthTokenHolder. Each callback converts a
 * failure with com.alrivel.doweing.api.ApiError.fromResponse and reports it at once. On success it
 * starts a RealmWorkerThread whose RealmThreadTask updates the local store and then posts a
 * Runnable that records the tracker event and calls the listener with a null error. queryPoint
 * only reads the store.
 */
package com.alrivel.doweing.model2;

import app.api.AudioApi;
import app.api.CommentApi;
import app.api.Pictures;
import app.api.PointApi;
import app.api.VideoRequests;
import app.api.model.ApiError;
import app.api.model.Point2;
import app.query.FilterQuery;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.data.callback.LinkAttachmentConsumer;
import com.alrivel.doweing.data.callback.LinkAttachmentEventConsumer;
import com.alrivel.doweing.data.callback.LinkCallback;
import com.alrivel.doweing.data.callback.LinkConsumer;
import com.alrivel.doweing.data.callback.LinkNotifier;
import com.alrivel.doweing.data.callback.LinkParamConsumer;
import com.alrivel.doweing.data.callback.LinkParamNotifier;
import com.alrivel.doweing.data.callback.LinkRecordConsumer;
import com.alrivel.doweing.data.callback.LinkRecordNotifier;
import com.alrivel.doweing.data.callback.LinkSimpleConsumer;
import com.alrivel.doweing.data.callback.ModelSecondaryConsumer;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.util.Tracker;

@SuppressWarnings({"unused", "WeakerAccess"})
public class PointManager extends AuthTokenHolder {
    // Tag passed to every Tracker.Event.record call in these point operations.
    static final String TAG = "z";

    // Fetches a point by id along with its pictures, audios, videos and comments. On success it
    // updates the stored point with that id, or creates one if none is stored, and the listener
    // gets that local point. Unlike the PointModel overload, the point need not exist locally.
    public static void pullPoint(final long pointId, final LinkSimpleConsumer listener) {
        if (null == listener) {
            throw new IllegalArgumentException("listener == null");
        }

        // Include all attachments of the point, up to 10000 of each kind
        final FilterQuery pictureFilter = new FilterQuery.Builder()
            .limit(10000)
            .build();

        // One filter object serves all four include keys, so each kind gets the same limit.
        final FilterQuery include = new FilterQuery.Builder()
            .include("pictures", pictureFilter)
            .include("audios", pictureFilter)
            .include("videos", pictureFilter)
            .include("comments", pictureFilter)
            .build();

        PointApi.getPoint(String.valueOf(pointId), include, new PointApi.GetPointCallback() {
            @Override
            public void onResult(boolean succeeded, final Point2 remotePoint, final ApiError error) {
                if (succeeded) {
                    new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            final Tracker.Event event = Tracker.newEvent();

                            // findById runs on the worker thread. A stored point is updated in
                            // place and reused; otherwise PointModel.create builds one. Both calls
                            // pass null for their last two arguments.
                            final PointModel existing = PointModel.findById(pointId);
                            final PointModel point;
                            if (existing != null) {
                                existing.updateFrom(remotePoint, null, null);
                                point = existing;
                            }
                            else {
                                point = PointModel.create(remotePoint, null, null);
                            }

                            // point is effectively final, so the posted Runnable can capture it,
                            // along with the event created at the start of the task.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    event.record(TAG, "pullPoint: point: " + String.valueOf(point));

                                    listener.onDataReady(null, point);
                                }
                            });
                        }
                    }).start();
                }
                else {
                    // On failure nothing is stored; the listener gets the converted error and a
                    // null point.
                    listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), null);
                }
            }
        }, getTokenSupplier());
    }

    // Sends the same request as the id overload, but through PullPointCallback and PullPointTask
    // the result always goes into the given point, with no lookup by id. Both point and listener
    // must be non-null.
    public static void pullPoint(final PointModel point, final LinkSimpleConsumer listener) {
        if (point == null) {
            throw new IllegalArgumentException("point == null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        final long pointId = point.getId();

        final FilterQuery resourceFilter = new FilterQuery.Builder()
            .limit(10000)
            .build();

        final FilterQuery include = new FilterQuery.Builder()
            .include("pictures", resourceFilter)
            .include("audios", resourceFilter)
            .include("videos", resourceFilter)
            .include("comments", resourceFilter)
            .build();

        PointApi.getPoint(String.valueOf(pointId), include, new PullPointCallback(point, listener), getTokenSupplier());
    }

    // Reads only the stored point and sends no request. A missing point is reported as com.alrivel.doweing.api.ApiError
    // code -2005 with a null point, never as a null error with a null point.
    public static void queryPoint(final long pointId, final LinkSimpleConsumer listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        // No request is made, yet the lookup still runs as a RealmThreadTask on a
        // RealmWorkerThread and the answer reaches the listener through post, as on the network
        // paths.
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                final Tracker.Event event = Tracker.newEvent();

                final PointModel point = PointModel.findById(pointId);

                post(new Runnable() {
                    @Override
                    public void run() {
                        event.record(TAG, "queryPoint: point: " + String.valueOf(point));

                        if (point != null) {
                            listener.onDataReady(null, point);
                        }
                        else {
                            listener.onDataReady(com.alrivel.doweing.api.ApiError.ofCode(-2005), null);
                        }
                    }
                });
            }
        }).start();
    }

    // Sends the given fields as an update for the point's id; only point and listener are checked.
    // On success PushPointTask applies the returned point to the given PointModel, and the
    // listener gets that model.
    public static void pushPoint(final PointModel point, PoiType type, String name,
                                 String phone, String address, LatLng2 coordinates,
                                 String url, final LinkCallback listener)
    {
        if (null == point) {
            throw new IllegalArgumentException("point == null");
        }

        if (null == listener) {
            throw new IllegalArgumentException("listener == null");
        }

        final long pointId = point.getId();

        // A null type becomes a null typeId; otherwise its getValue() is sent.
        final String typeId = type != null ? type.getValue() : null;

        // Converts the map kit coordinates into the API's own LatLng2 type, keeping latitude and
        // longitude as given.
        final app.api.model.LatLng2 gpsLocation = coordinates != null ? new app.api.model.LatLng2(coordinates.latitude, coordinates.longitude) : null;

        // The API call takes address before name and phone, which differs from this method's own
        // parameter order.
        PointApi.updatePoint(String.valueOf(pointId), typeId, address, name, phone, gpsLocation, url, new PushPointCallback(point, listener), getTokenSupplier());
    }

    // Asks the server to delete the point. On success DeletePointTask calls deleteChildren on it,
    // and the listener gets the same PointModel back with a null error.
    public static void deletePoint(final PointModel point, final LinkNotifier listener) {
        if (null == point) {
            throw new IllegalArgumentException("point == null");
        }

        if (null == listener) {
            throw new IllegalArgumentException("listener == null");
        }

        PointApi.deletePoint(String.valueOf(point.getId()), new DeletePointCallback(point, listener), getTokenSupplier());
    }

    // Shares the point with a group. The ids are read here and kept in SharePointCallback for the
    // tracker record. The listener gets the group back and, on success, the local point matching
    // the id in the server's answer.
    public static <T extends Group> void sharePoint(final PointModel point, final T group, final ModelSecondaryConsumer<T> listener) {
        if (null == point) {
            throw new IllegalArgumentException("point == null");
        }

        if (null == group) {
            throw new IllegalArgumentException("group == null");
        }

        if (null == listener) {
            throw new IllegalArgumentException("listener == null");
        }

        final long pointId = point.getId();
        final long groupId = group.getId();

        // Both ids go to the API as decimal strings from String.valueOf.
        PointApi.sharePoint(String.valueOf(pointId), String.valueOf(groupId), new SharePointCallback(group, pointId, groupId, listener), getTokenSupplier());
    }

    // Uploads the file at path as a picture of the point. Only point and listener are checked;
    // path goes to Pictures.createPicture as given. On success NewPictureTask stores the returned
    // picture.
    public static void newPointPicture(final PointModel point, final String path, final LinkRecordConsumer listener) {
        if (null == point) {
            throw new IllegalArgumentException("point == null");
        }

        if (null == listener) {
            throw new IllegalArgumentException("listener == null");
        }

        final long pointId = point.getId();

        Pictures.createPicture(String.valueOf(pointId), path, new NewPictureCallback(point, pointId, listener), getTokenSupplier());
    }

    // Follows the same flow as newPointPicture for audio, through AudioApi.createAudio and then
    // NewAudioCallback, NewAudioTask and NewAudioNotify.
    public static void newPointAudio(final PointModel point, final String path, final LinkConsumer listener) {
        if (null == point) {
            throw new IllegalArgumentException("point == null");
        }

        if (null == listener) {
            throw new IllegalArgumentException("listener == null");
        }

        final long pointId = point.getId();

        AudioApi.createAudio(String.valueOf(pointId), path, new NewAudioCallback(point, pointId, listener), getTokenSupplier());
    }

    /**
     * Add a point comment.
     */
    public static void newPointComment(final PointModel point, String content, final LinkAttachmentConsumer listener) {
        if (null == point) {
            throw new IllegalArgumentException("point == null");
        }

        if (null == listener) {
            throw new IllegalArgumentException("listener == null");
        }

        final long pointId = point.getId();

        // The second argument to createComment is null here. The listener later gets the stored
        // CommentItem.
        CommentApi.createComment(String.valueOf(pointId), null, content, new NewCommentCallback(point, pointId, listener), getTokenSupplier());
    }

    // Follows the same flow for video, through VideoRequests.createVideo and the NewVideo classes.
    public static void newPointVideo(final PointModel point, String path, final LinkParamConsumer listener) {
        if (null == point) {
            throw new IllegalArgumentException("point == null");
        }

        if (null == listener) {
            throw new IllegalArgumentException("listener == null");
        }

        final long pointId = point.getId();

        VideoRequests.createVideo(String.valueOf(pointId), path, new NewVideoCallback(point, pointId, listener), getTokenSupplier());
    }

    // Deletes a picture of the point by the picture's id. The point is not sent; it goes into the
    // callback for the refresh after a local delete and for the listener.
    public static void deletePicture(final PointModel point, final Picture picture, final LinkRecordNotifier listener) {
        if (null == point) {
            throw new IllegalArgumentException("point == null");
        }

        if (null == picture) {
            throw new IllegalArgumentException("picture == null");
        }

        if (null == listener) {
            throw new IllegalArgumentException("listener == null");
        }

        Pictures.deletePicture(String.valueOf(picture.getId()), new DeletePictureCallback(picture, point, listener), getTokenSupplier());
    }

    public static void deleteAudio(final PointModel point, final AudioItem audio, final LinkAttachmentEventConsumer listener) {
        if (null == point) {
            throw new IllegalArgumentException("point == null");
        }

        if (null == audio) {
            throw new IllegalArgumentException("audio == null");
        }

        if (null == listener) {
            throw new IllegalArgumentException("listener == null");
        }

        // The audio request id comes from getAudioId(), not getId() as for pictures and videos.
        AudioApi.deleteAudio(String.valueOf(audio.getAudioId()), new DeleteAudioCallback(audio, point, listener), getTokenSupplier());
    }

    public static void deleteVideo(final PointModel point, final VideoItem video, final LinkParamNotifier listener) {
        if (null == point) {
            throw new IllegalArgumentException("point == null");
        }

        if (null == video) {
            throw new IllegalArgumentException("video == null");
        }

        if (null == listener) {
            throw new IllegalArgumentException("listener == null");
        }

        // On success DeleteVideoTask deletes the video locally and, if that returns true,
        // refreshes point.
        VideoRequests.deleteVideo(String.valueOf(video.getId()), new DeleteVideoCallback(video, point, listener), getTokenSupplier());
    }
}
