/*
 * Filters typed events against two allow-lists supplied by subclasses and forwards those that pass
 * to overridable handleEvent hooks. Each dispatch method with a body first tests the event id
 * against getAllowedIds. Where it also filters by target, it then reads getAllowedTargets and
 * tests one value: the targetId argument, the userId carried by the item, or, for audio, video,
 * picture and comment items, the userId of the point or post fetched through PointManager or
 * PostService. A null list lets everything through, while a non-null list admits only the values
 * it contains. The dispatchFiltered, routeEvent and relayEvent families run these checks and then
 * pass the event to handleEvent, dispatchEvent or dispatchAsync, many of whose base bodies are
 * empty.
 */
package com.alrivel.doweing.events.filter;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.AudioItem;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointManager;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PostService;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.VideoItem;
import com.alrivel.doweing.data.callback.AttachmentNotifier;
import com.alrivel.doweing.data.callback.LinkSimpleConsumer;
import com.google.android.gms.common.util.ArrayUtils;

public abstract class EventDispatcher {

    /**
     * Read again on every dispatch and never cached, so a subclass can change the answer between
     * calls. Returning null disables the id filter, and an empty array blocks every id.
     */
    protected abstract Long[] getAllowedIds();

    /**
     * Same null rule as the id list: null skips the target check. Depending on the overload, the
     * value tested against this list is the targetId argument, the item's getUserId(), or the
     * userId of a looked-up point or post.
     */
    protected abstract Long[] getAllowedTargets();

    /**
     * Reached only through reset(), which adds nothing around the call.
     */
    public abstract void onReset();

    // handle
    public void handleEvent(long id, long targetId) {}

    /**
     * Every handleEvent overload defaults to an empty body, so an event that passes all filters
     * but whose overload is not overridden is silently dropped.
     */
    public void handleEvent(long id, long targetId, GeoLocation position) {}

    public void handleEvent(long id, Post data) {}

    public void handleEvent(long id, AudioItem data) {}

    public void handleEvent(long id, PullRouteModel data) {}

    public void handleEvent(long id, CommentItem data) {}

    public void handleEvent(long id, DrawingItem data) {}

    public void handleEvent(long id, VideoItem data) {}

    public void handleEvent(long id, Message2 data) {}

    public void handleEvent(long id, Picture data) {}

    public void handleEvent(long id, PointModel data) {}

    public void handleEvent(long id, long[] ids) {}

    // dispatch
    public void dispatchEvent(long id, long targetId)   {}

    public void dispatchEvent(long id, long targetId, GeoLocation position) {
        Long[] allowedIds = getAllowedIds();
        // Example with allowedIds {3, 7} and allowedTargets {42}: (7, 42) reaches handleEvent, (7,
        // 41) fails the target test, and (5, 42) fails here before getAllowedTargets is even
        // called. The primitive id is boxed to Long for the comparison.
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, targetId)) {
                handleEvent(id, targetId, position);
            }
        }
    }

    public void dispatchEvent(long id, Post data)   {}

    public void dispatchEvent(long id, AudioItem data)  {}

    public void dispatchEvent(long id, PullRouteModel data) {}

    public void dispatchEvent(long id, CommentItem data) {}

    public void dispatchEvent(long id, DrawingItem data) {}

    public void dispatchEvent(long id, VideoItem data) {}

    public void dispatchEvent(long id, Message2 data)   {}

    public void dispatchEvent(long id, Picture data) {}

    public void dispatchEvent(long id, PointModel data) {}

    /**
     * Only the id filter applies here, because a whole array of ids has no single target to test
     * against getAllowedTargets.
     */
    public void dispatchEvent(long id, long[] ids)    {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            handleEvent(id, ids);
        }
    }

    public void reset() {
        onReset();
    }

    // async dispatching
    public void dispatchAsync(long id, long targetId)            {
        // The event id is checked first, then targetId is compared with the target list.
        Long[] allowedIds = getAllowedIds();
        // Nothing is looked up, so despite the method name, handleEvent runs on the caller's
        // thread before this method returns.
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, targetId)) {
                handleEvent(id, targetId);
            }
        }
    }

    /**
     * relayEvent(long, Post) ends in this empty body unless a subclass overrides it.
     */
    public void dispatchAsync(long id, Post data)                {}

    /**
     * The target check for an audio item cannot use the item itself. It fetches the point the item
     * belongs to and compares that point's owner with the target list.
     */
    public void dispatchAsync(final long id, final AudioItem data)           {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            // Captured as a final local so the anonymous callback can read it. The reply is
            // checked against this snapshot, not against whatever getAllowedTargets returns when
            // the reply arrives.
            final Long[] targets = getAllowedTargets();
            if (targets == null) {
                // With no target filter, delivery is immediate and data is never dereferenced, so
                // a null item reaches handleEvent unchanged. With a filter, a null item fails at
                // getPointId().
                handleEvent(id, data);
            } else {
                PointManager.queryPoint(data.getPointId(), new LinkSimpleConsumer() {

                    @Override
                    public void onDataReady(ApiError error, PointModel data2) {
                        // A failed lookup drops the event. Nothing is retried or reported to the
                        // caller.
                        if (error != null) {
                            return;
                        }
                        // The owner of the point is tested, not the item's own fields. For
                        // example, with targets {42}, an audio item on a point owned by user 42 is
                        // delivered, and one on a point owned by 41 is not.
                        if (ArrayUtils.contains(targets, data2.getUserId())) {
                            handleEvent(id, data);
                        }
                    }
                });
            }
        }
    }

    public void dispatchAsync(long id, PullRouteModel data)         {}

    public void dispatchAsync(final long id, final CommentItem data)            {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            final Long[] targets = getAllowedTargets();
            if (targets == null) {
                handleEvent(id, data);
            } else {
                // POINT comments look up their target through PointManager and POST comments
                // through PostService. Any other type has no case, so the event is dropped without
                // a lookup. A null type throws NullPointerException, as switching on a null enum
                // does.
                switch (data.getType()) {
                    case POINT:
                        PointManager.queryPoint(data.getTargetId(), new LinkSimpleConsumer() {

                            @Override
                            public void onDataReady(ApiError error, PointModel data2) {
                                if (error != null) {
                                    return;
                                }
                                if (ArrayUtils.contains(targets, data2.getUserId())) {
                                    handleEvent(id, data);
                                }
                            }
                        });
                        break;

                    case POST:
                        // Same owner test as the POINT branch, but against the userId of the post
                        // the comment belongs to.
                        PostService.queryPost(data.getTargetId(), new AttachmentNotifier() {

                            @Override
                            public void onDataReady(ApiError error, Post data2) {
                                if (error != null) {
                                    return;
                                }
                                if (ArrayUtils.contains(targets, data2.getUserId())) {
                                    handleEvent(id, data);
                                }
                            }
                        });
                        break;
                }
            }

        }
    }

    public void dispatchAsync(long id, DrawingItem data)            {}

    /**
     * Same flow as the audio overload: the owner of the video's point decides delivery.
     */
    public void dispatchAsync(final long id, final VideoItem data)              {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            final Long[] targets = getAllowedTargets();
            if (targets == null) {
                handleEvent(id, data);
            } else {
                PointManager.queryPoint(data.getPointId(), new LinkSimpleConsumer() {

                    @Override
                    public void onDataReady(ApiError error, PointModel data2) {
                        if (error != null) {
                            return;
                        }
                        if (ArrayUtils.contains(targets, data2.getUserId())) {
                            handleEvent(id, data);
                        }
                    }
                });
            }
        }
    }

    public void dispatchAsync(long id, Message2 data)            {}

    /**
     * Same flow as the audio overload, keyed on the picture's point.
     */
    public void dispatchAsync(final long id, final Picture data)            {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            final Long[] targets = getAllowedTargets();
            if (targets == null) {
                handleEvent(id, data);
            } else {
                PointManager.queryPoint(data.getPointId(), new LinkSimpleConsumer() {

                    @Override
                    public void onDataReady(ApiError error, PointModel data2) {
                        if (error != null) {
                            return;
                        }
                        if (ArrayUtils.contains(targets, data2.getUserId())) {
                            handleEvent(id, data);
                        }
                    }
                });
            }
        }
    }

    public void dispatchAsync(long id, PointModel data)         {}

    /**
     * Only the id filter runs here, and targetId is not checked. The event goes on to
     * dispatchEvent(long, long), whose base body is empty, so any effect comes from a subclass
     * override.
     */
    public void dispatchFiltered(long id, long targetId)   {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            dispatchEvent(id, targetId);
        }
    }

    /**
     * The post carries its own userId, so the target test is synchronous. A null post throws only
     * when a target list is set.
     */
    public void dispatchFiltered(long id, Post data)   {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                handleEvent(id, data);
            }
        }
    }

    /**
     * Uses the same point lookup as dispatchAsync for audio, but a passing event goes to
     * dispatchEvent(long, AudioItem). That base body is empty, so a subclass must override it for
     * the event to have an effect.
     */
    public void dispatchFiltered(final long id, final AudioItem data)  {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            final Long[] targets = getAllowedTargets();
            if (targets == null) {
                dispatchEvent(id, data);
            } else {
                PointManager.queryPoint(data.getPointId(), new LinkSimpleConsumer() {

                    @Override
                    public void onDataReady(ApiError error, PointModel data2) {
                        if (error != null) {
                            return;
                        }
                        if (ArrayUtils.contains(targets, data2.getUserId())) {
                            dispatchEvent(id, data);
                        }
                    }
                });
            }
        }
    }

    public void dispatchFiltered(long id, PullRouteModel data)         {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                handleEvent(id, data);
            }
        }
    }

    /**
     * Mirrors dispatchAsync(long, CommentItem), including dropping types other than POINT and
     * POST, but delivers through dispatchEvent instead of handleEvent.
     */
    public void dispatchFiltered(final long id, final CommentItem data)           {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            final Long[] targets = getAllowedTargets();
            if (targets == null) {
                dispatchEvent(id, data);
            } else {
                switch (data.getType()) {
                    case POINT:
                        PointManager.queryPoint(data.getTargetId(), new LinkSimpleConsumer() {

                            @Override
                            public void onDataReady(ApiError error, PointModel data2) {
                                if (error != null) {
                                    return;
                                }
                                if (ArrayUtils.contains(targets, data2.getUserId())) {
                                    dispatchEvent(id, data);
                                }
                            }
                        });
                        break;

                    case POST:
                        PostService.queryPost(data.getTargetId(), new AttachmentNotifier() {

                            @Override
                            public void onDataReady(ApiError error, Post data2) {
                                if (error != null) {
                                    return;
                                }
                                if (ArrayUtils.contains(targets, data2.getUserId())) {
                                    dispatchEvent(id, data);
                                }
                            }
                        });
                        break;
                }
            }
        }
    }

    /**
     * Synchronous, like the Post overload, because the drawing carries its own userId.
     */
    public void dispatchFiltered(long id, DrawingItem data)            {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                handleEvent(id, data);
            }
        }
    }

    /**
     * Point lookup as for audio, with delivery through dispatchEvent(long, VideoItem).
     */
    public void dispatchFiltered(final long id, final VideoItem data)             {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            final Long[] targets = getAllowedTargets();
            if (targets == null) {
                dispatchEvent(id, data);
            } else {
                PointManager.queryPoint(data.getPointId(), new LinkSimpleConsumer() {

                    @Override
                    public void onDataReady(ApiError error, PointModel data2) {
                        if (error != null) {
                            return;
                        }
                        if (ArrayUtils.contains(targets, data2.getUserId())) {
                            dispatchEvent(id, data);
                        }
                    }
                });
            }
        }
    }

    /**
     * Synchronous check on the message's own userId.
     */
    public void dispatchFiltered(long id, Message2 data)            {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                handleEvent(id, data);
            }
        }
    }

    /**
     * Point lookup as for audio, with delivery through dispatchEvent(long, Picture).
     */
    public void dispatchFiltered(final long id, final Picture data)           {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            final Long[] targets = getAllowedTargets();
            if (targets == null) {
                dispatchEvent(id, data);
            } else {
                PointManager.queryPoint(data.getPointId(), new LinkSimpleConsumer() {

                    @Override
                    public void onDataReady(ApiError error, PointModel data2) {
                        if (error != null) {
                            return;
                        }
                        if (ArrayUtils.contains(targets, data2.getUserId())) {
                            dispatchEvent(id, data);
                        }
                    }
                });
            }
        }
    }

    /**
     * A PointModel is itself the point, so its userId is tested directly and no PointManager query
     * is needed.
     */
    public void dispatchFiltered(long id, PointModel data)            {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                handleEvent(id, data);
            }
        }
    }

    /**
     * Applies the same id and target checks as dispatchFiltered, but a passing event goes to
     * dispatchEvent rather than handleEvent. The base dispatchEvent for these five types is empty,
     * so routing has an effect only where a subclass overrides it.
     */
    public void routeEvent(long id, Post data) {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                dispatchEvent(id, data);
            }
        }
    }

    public void routeEvent(long id, PullRouteModel data) {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                dispatchEvent(id, data);
            }
        }
    }

    public void routeEvent(long id, DrawingItem data) {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                dispatchEvent(id, data);
            }
        }
    }

    public void routeEvent(long id, Message2 data) {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                dispatchEvent(id, data);
            }
        }
    }

    public void routeEvent(long id, PointModel data) {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                dispatchEvent(id, data);
            }
        }
    }

    /**
     * Same checks as routeEvent, but a passing event continues to dispatchAsync. For Post,
     * PullRouteModel, DrawingItem, Message2 and PointModel the base dispatchAsync is empty.
     */
    public void relayEvent(long id, Post data)  {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                dispatchAsync(id, data);
            }
        }
    }

    /**
     * Tests the userId carried by the route model; a null model throws only when a target list is
     * set.
     */
    public void relayEvent(long id, PullRouteModel data) {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                dispatchAsync(id, data);
            }
        }
    }

    public void relayEvent(long id, DrawingItem data) {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                dispatchAsync(id, data);
            }
        }
    }

    public void relayEvent(long id, Message2 data) {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                dispatchAsync(id, data);
            }
        }
    }

    /**
     * The point's own userId is tested before the event continues to dispatchAsync(long,
     * PointModel).
     */
    public void relayEvent(long id, PointModel data) {
        Long[] allowedIds = getAllowedIds();
        if (allowedIds == null || ArrayUtils.contains(allowedIds, id)) {
            Long[] allowedTargets = getAllowedTargets();
            if (allowedTargets == null || ArrayUtils.contains(allowedTargets, data.getUserId())) {
                dispatchAsync(id, data);
            }
        }
    }
}
