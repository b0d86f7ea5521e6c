/*
 * Wraps the app.api group calls so every server result lands in the local Realm cache before any
 * listener sees it. Reads run on a RealmWorkerThread through onWorker. After a successful call,
 * writes go through store, which writes, syncs the cache and refreshes the holder; a failed call
 * skips the cache and reports an ApiError built from the response. Every pull*Page method shares
 * one paging rule. ChannelDispatcher reruns the matching query* whenever the realtime manager
 * reports a change in its group, and the static channelDispatchers list pairs each addListener
 * with its later removeListener.
 */
package com.alrivel.doweing.model2;

import app.api.Drawings;
import app.api.GroupApi2;
import app.api.Messages;
import app.api.PointApi;
import app.api.PostApi;
import app.api.RouteApi;
import app.api.model.Drawing;
import app.api.model.JsonResult;
import app.api.model.Notification2;
import app.api.model.PagedList;
import app.api.model.Point2;
import app.api.model.Route;
import app.api.model.User;
import app.query.FilterQuery;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ModelAttachmentConsumer;
import com.alrivel.doweing.data.callback.ModelAttachmentListConsumer;
import com.alrivel.doweing.data.callback.ModelBatchConsumer;
import com.alrivel.doweing.data.callback.ModelCallback;
import com.alrivel.doweing.data.callback.ModelEntryListConsumer;
import com.alrivel.doweing.data.callback.ModelEventConsumer;
import com.alrivel.doweing.data.callback.ModelItemConsumer;
import com.alrivel.doweing.data.callback.ModelListCallback;
import com.alrivel.doweing.data.callback.ModelListConsumer;
import com.alrivel.doweing.data.callback.ModelRequestConsumer;
import com.alrivel.doweing.data.callback.ModelSecondaryConsumer;
import com.alrivel.doweing.data.callback.ModelSingleConsumer;
import com.alrivel.doweing.data.callback.PairCallback;
import com.alrivel.doweing.data.callback.PairConsumer;
import com.alrivel.doweing.data.callback.PairListConsumer;
import com.alrivel.doweing.data.callback.PairModelConsumer;
import com.alrivel.doweing.data.callback.PairValueConsumer;
import com.alrivel.doweing.enums.EventType;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.enums.SendStatus;
import com.alrivel.doweing.events.filter.EventDispatcher;
import com.alrivel.doweing.model3.Annotation;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.query.FlagFilter;
import com.alrivel.doweing.query.ItemFilter;
import com.alrivel.doweing.query.RecordFilter;
import com.alrivel.doweing.query.SearchFilter;
import com.alrivel.doweing.query.TimeRangeFilter;
import com.alrivel.doweing.util.Tracker;
import com.zenlavik.fnmapkit.model.LatLng2;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Group data facade, the group counterpart of UserRemote: query* reads the local cache on a
 * RealmWorkerThread, pull* fetches a full page from the server (asking again with the total when a
 * page is short), merges it into the cache and then reads the cache back. Listeners run on the
 * main thread.
 */
public class GroupApi extends AuthTokenHolder {

    /**
     * Tag under which Tracker events from this class are recorded.
     */
    static final String TAG = "GroupApi";

    /**
     * Shared argument guard. It throws on the caller's thread, so for a null group or listener no
     * request is sent and no callback ever runs.
     */
    private static void check(Object group, Object listener) {
        if (group == null) {
            throw new IllegalArgumentException("group == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
    }

    /**
     * Builds a query that carries only a limit and no offset, so every request asks for the first
     * size items.
     */
    private static FilterQuery page(int size) {
        FilterQuery.Builder builder = new FilterQuery.Builder();
        builder.limit(size);
        return builder.build();
    }

    /** Work for {@link #onWorker}: runs on the worker thread; sync writes what it changed to the cache. */
    private interface WorkerCall<R> {
        /**
         * The call must run sync after its writes and before reading back, or the read may not see
         * what it just wrote.
         */
        R run(Runnable sync);
    }

    /** Runs the call on a RealmWorkerThread and hands its result to deliver on the main thread. */
    private static <R> void onWorker(final WorkerCall<R> call, final Consumer<R> deliver) {
        // Each call starts its own thread, so results of separate calls can arrive in any order.
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                // Hands the task's own syncImmediately to the call, so the call decides when its
                // writes are flushed.
                final R result = call.run(this::syncImmediately);
                // post moves delivery onto the main thread; deliver never runs on the worker.
                post(new Runnable() {
                    @Override
                    public void run() {
                        deliver.accept(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs write on a RealmWorkerThread, writes the cache back, refreshes the holder write returns
     * and hands it to deliver on the main thread.
     */
    private static <H extends RealmObjectHolder<?>> void store(final Supplier<H> write, final Consumer<H> deliver) {
        onWorker(sync -> {
            H holder = write.get();
            // Writes back before refresh, so the holder reloads the state just written rather than
            // the old one.
            sync.run();
            holder.refresh();
            return holder;
        }, deliver);
    }

    /** The cached group with this id; error -2004 when it is not cached. */
    public static void queryGroup(final long groupId, final ModelSingleConsumer<Group> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        // Reads only the cache; no server request is made here.
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                // The event is created before the lookup on the worker and recorded after the hop
                // to the main thread.
                final Tracker.Event event = Tracker.newEvent();
                final Group group = Group.findById(groupId, null);
                post(new Runnable() {
                    @Override
                    public void run() {
                        event.record(TAG, "queryGroup: group: " + group);
                        listener.onDataReady(group != null ? null : ApiError.ofCode(-2004), group);
                    }
                });
            }
        }).start();
    }

    /** Fetches the group, stores it and hands back the cached copy. */
    public static void pullGroup(final long groupId, final ModelSingleConsumer<Group> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        GroupApi2.getGroup(String.valueOf(groupId), null, new GroupApi2.GetGroupCallback() {
            @Override
            public void onResult(boolean success, final app.api.model.Group socialGroup, app.api.model.ApiError error) {
                // A failed fetch reports straight from the network callback and leaves the cache
                // untouched.
                if (!success) {
                    listener.onDataReady(ApiError.fromResponse(error), null);
                    return;
                }
                new RealmWorkerThread(new RealmThreadTask() {
                    @Override
                    public void run() {
                        final Tracker.Event event = Tracker.newEvent();
                        // Update-or-create keeps one cached group per id, so pulling again merges
                        // into it instead of adding a copy.
                        Group group = Group.findById(socialGroup.id, null);
                        if (group != null) {
                            group.syncFrom(socialGroup, null, null, null, false, false);
                        } else {
                            group = Group.createFromSocial(socialGroup, null, null, null, false, false);
                        }
                        // Flushes before the lookup below, so the group handed back already
                        // carries the merged fields.
                        syncImmediately();
                        // Reads the group back by id instead of passing on the local variable, so
                        // the listener gets the stored copy.
                        final Group result = Group.findById(socialGroup.id, null);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                event.record(TAG, "pullGroup: group: " + result);
                                listener.onDataReady(null, result);
                            }
                        });
                    }
                }).start();
            }
        }, getTokenSupplier());
    }

    /** The cached members of the group, one UserItem (a UserLocation for a GroupLocation) each. */
    static <T2 extends UserItem> ArrayList<T2> listUsers(Group group) {
        // Never returns null: the list is empty when the group has no backing object or no
        // memberships.
        ArrayList<T2> users = new ArrayList<>();
        Book book = group.getRealmObject();
        if (book == null || book.getMemberships() == null) {
            return users;
        }
        for (Annotation member : book.getMemberships()) {
            // Memberships without a user are skipped, so the list can be shorter than the
            // membership count.
            if (member.getUser() != null) {
                users.add(UserItem.<T2>create(member.getUser(), group));
            }
        }
        return users;
    }

    public static <T1 extends Group, T2 extends UserItem> void queryGroupUsers(final T1 group,
            final PairListConsumer<T1, T2> listener) {
        // Returns whatever the cache holds, with a null error even when the list is empty.
        check(group, listener);
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                final Tracker.Event event = Tracker.newEvent();
                final ArrayList<T2> users = listUsers(group);
                post(new Runnable() {
                    @Override
                    public void run() {
                        event.record(TAG, "queryGroupUsers: group: " + group + ", usersSize: " + users.size());
                        listener.onDataReady(null, group, users);
                    }
                });
            }
        }).start();
    }

    public static <T1 extends Group, T2 extends UserItem> void pullGroupUsers(final T1 group,
            final PairListConsumer<T1, T2> listener) {
        check(group, listener);
        // Starts with a page of 100; pullGroupUsersPage widens it if the server reports more.
        pullGroupUsersPage(group, 100, listener);
    }

    static <T1 extends Group, T2 extends UserItem> void pullGroupUsersPage(final T1 group, final int size,
            final PairListConsumer<T1, T2> listener) {
        GroupApi2.listUsers(String.valueOf(group.getId()), page(size), new GroupApi2.ListUsersCallback() {
            @Override
            public void onResult(boolean success, final PagedList<User> users, app.api.model.ApiError error) {
                if (!success) {
                    listener.onDataReady(ApiError.fromResponse(error), group, null);
                } else if (users.total != users.count && size < users.total) {
                    pullGroupUsersPage(group, users.total, listener);
                } else {
                    // Merges the members and flushes before listing, so the list handed back
                    // includes the new memberships.
                    onWorker(sync -> {
                        group.syncMembers(users);
                        sync.run();
                        return GroupApi.<T2>listUsers(group);
                    }, cached -> listener.onDataReady(null, group, cached));
                }
            }
        }, getTokenSupplier());
    }

    public static <T extends Group> void queryGroupPoints(final T group, final ItemFilter filter,
            final ModelBatchConsumer<T> listener) {
        check(group, listener);
        // The filter only narrows what is read from the cache.
        onWorker(sync -> group.listPoints(filter), points -> listener.onDataReady(null, group, points));
    }

    public static <T extends Group> void pullGroupPoints(final T group, final ItemFilter filter,
            final ModelBatchConsumer<T> listener) {
        check(group, listener);
        // Pages exactly like the users pull: first 100, then one wider request sized to the
        // reported total.
        pullGroupPointsPage(group, filter, 100, listener);
    }

    static <T extends Group> void pullGroupPointsPage(final T group, final ItemFilter filter, final int size,
            final ModelBatchConsumer<T> listener) {
        GroupApi2.listPoints(String.valueOf(group.getId()), page(size), new GroupApi2.ListPointsCallback() {
            @Override
            public void onResult(boolean success, final PagedList<Point2> points, app.api.model.ApiError error) {
                if (!success) {
                    listener.onDataReady(ApiError.fromResponse(error), group, null);
                } else if (points.total != points.count && size < points.total) {
                    pullGroupPointsPage(group, filter, points.total, listener);
                } else {
                    onWorker(sync -> {
                        // The merge gets the group's last point time, read before this page is
                        // applied.
                        group.syncPoints(points, group.getLastPointTime());
                        sync.run();
                        // The server page is unfiltered; the filter applies only when the cached
                        // points are read back after the flush.
                        return group.listPoints(filter);
                    }, cached -> listener.onDataReady(null, group, cached));
                }
            }
        }, getTokenSupplier());
    }

    public static <T extends Group> void queryGroupRoutes(final T group, final SearchFilter filter,
            final ModelEntryListConsumer<T> listener) {
        check(group, listener);
        // Cache-only read of the routes, narrowed by the search filter.
        onWorker(sync -> group.listRoutes(filter), routes -> listener.onDataReady(null, group, routes));
    }

    public static <T extends Group> void pullGroupRoutes(final T group, final SearchFilter filter,
            final ModelEntryListConsumer<T> listener) {
        check(group, listener);
        pullGroupRoutesPage(group, filter, 100, listener);
    }

    static <T extends Group> void pullGroupRoutesPage(final T group, final SearchFilter filter, final int size,
            final ModelEntryListConsumer<T> listener) {
        GroupApi2.listRoutes(String.valueOf(group.getId()), page(size), new GroupApi2.ListRoutesCallback() {
            @Override
            public void onResult(boolean success, final PagedList<Route> routes, app.api.model.ApiError error) {
                if (!success) {
                    listener.onDataReady(ApiError.fromResponse(error), group, null);
                } else if (routes.total != routes.count && size < routes.total) {
                    pullGroupRoutesPage(group, filter, routes.total, listener);
                } else {
                    onWorker(sync -> {
                        // Same order as the other pulls: merge routes against the last route time,
                        // flush, then read back with the filter.
                        group.syncRoutes(routes, group.getLastRouteTime());
                        sync.run();
                        return group.listRoutes(filter);
                    }, cached -> listener.onDataReady(null, group, cached));
                }
            }
        }, getTokenSupplier());
    }

    public static <T extends Group> void queryGroupDrawings(final T group, final TimeRangeFilter filter,
            final ModelListCallback<T> listener) {
        check(group, listener);
        // Cache-only read of drawings within the filter's time range.
        onWorker(sync -> group.listDrawings(filter), drawings -> listener.onDataReady(null, group, drawings));
    }

    public static <T extends Group> void pullGroupDrawings(final T group, final TimeRangeFilter filter,
            final ModelListCallback<T> listener) {
        check(group, listener);
        pullGroupDrawingsPage(group, filter, 100, listener);
    }

    static <T extends Group> void pullGroupDrawingsPage(final T group, final TimeRangeFilter filter, final int size,
            final ModelListCallback<T> listener) {
        GroupApi2.listDrawings(String.valueOf(group.getId()), page(size), new GroupApi2.ListDrawingsCallback() {
            @Override
            public void onResult(boolean success, final PagedList<Drawing> drawings, app.api.model.ApiError error) {
                if (!success) {
                    listener.onDataReady(ApiError.fromResponse(error), group, null);
                } else if (drawings.total != drawings.count && size < drawings.total) {
                    pullGroupDrawingsPage(group, filter, drawings.total, listener);
                } else {
                    onWorker(sync -> {
                        // Drawings merge against the group's last drawing time before the flush
                        // and filtered read-back.
                        group.syncDrawings(drawings, group.getLastDrawingTime());
                        sync.run();
                        return group.listDrawings(filter);
                    }, cached -> listener.onDataReady(null, group, cached));
                }
            }
        }, getTokenSupplier());
    }

    public static <T extends Group> void queryGroupMessages(final T group, final FlagFilter filter,
            final ModelListConsumer<T> listener) {
        check(group, listener);
        // Cache-only read of messages narrowed by the flag filter.
        onWorker(sync -> group.listMessages(filter), messages -> listener.onDataReady(null, group, messages));
    }

    public static <T extends Group> void pullGroupMessages(final T group, final FlagFilter filter,
            final ModelListConsumer<T> listener) {
        check(group, listener);
        pullGroupMessagesPage(group, filter, 100, listener);
    }

    static <T extends Group> void pullGroupMessagesPage(final T group, final FlagFilter filter, final int size,
            final ModelListConsumer<T> listener) {
        GroupApi2.listMessages(String.valueOf(group.getId()), page(size), new GroupApi2.ListMessagesCallback() {
            @Override
            public void onResult(boolean success, final PagedList<Notification2> messages, app.api.model.ApiError error) {
                if (!success) {
                    listener.onDataReady(ApiError.fromResponse(error), group, null);
                } else if (messages.total != messages.count && size < messages.total) {
                    pullGroupMessagesPage(group, filter, messages.total, listener);
                } else {
                    onWorker(sync -> {
                        // Messages merge against the last message time, are flushed, and are read
                        // back through the flag filter.
                        group.syncMessages(messages, group.getLastMessageTime());
                        sync.run();
                        return group.listMessages(filter);
                    }, cached -> listener.onDataReady(null, group, cached));
                }
            }
        }, getTokenSupplier());
    }

    /**
     * Stores the message as SENDING first, so it shows at once, then sends it; the send state
     * becomes SUCCESS (merged with the server copy) or FAIL.
     */
    public static <T extends Group> void newGroupMessage(final T group, final boolean announcement,
            final EventType type, final String content, final String filePath, final ModelItemConsumer<T> listener) {
        check(group, listener);
        // Without an owner id there is no sender, so the listener gets error -3001 and nothing is
        // cached or sent.
        final Long ownerId = SocialEnvironment.getInstance().getOwnerId();
        if (ownerId == null) {
            listener.onDataReady(ApiError.ofCode(-3001), group, null);
            return;
        }
        final UserItem owner = SocialEnvironment.getInstance().getEnvironment();
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                // The message is cached before the request so it can show at once. Its text is
                // content, or filePath when content is null, and the same value is sent to the
                // server.
                final Message2 message = Message2.create(ownerId, group.getId(), announcement,
                        content != null ? content : filePath, SendStatus.SENDING, owner, group);
                // The send starts on this worker thread; its callback then runs store, which uses
                // a second worker for the write.
                Messages.createMessage(String.valueOf(group.getId()), String.valueOf(ownerId), type.getValue(),
                        content != null ? content : filePath, announcement, new Messages.CreateMessageCallback() {
                    @Override
                    public void onResult(final boolean success, final Notification2 socialMessage,
                                         final app.api.model.ApiError error) {
                        // Both outcomes are stored, so a failed message stays cached in the FAIL
                        // state. The listener receives the message either way, with the response's
                        // error only on failure.
                        store(() -> {
                            if (success) {
                                message.updateSendState(SendStatus.SUCCESS);
                                message.syncWith(socialMessage, owner, group);
                            } else {
                                message.updateSendState(SendStatus.FAIL);
                            }
                            return message;
                        }, done -> listener.onDataReady(success ? null : ApiError.fromResponse(error), group, done));
                    }
                }, getTokenSupplier());
            }
        }).start();
    }

    /** Removes the member from the group on the server, then drops the cached membership. */
    public static <T1 extends Group, T2 extends UserItem> void kickGroupUser(final T1 group, final T2 member,
            final PairCallback<T1, T2> listener) {
        check(group, listener);
        // member must be non-null: its user id is read to build the request.
        GroupApi2.deleteUser(String.valueOf(group.getId()), String.valueOf(member.getUserId()),
                new GroupApi2.DeleteUserCallback() {
                    @Override
                    public void onResult(boolean success, JsonResult result, app.api.model.ApiError error) {
                        if (!success) {
                            // On failure the cached membership is kept and a null member is
                            // reported.
                            listener.onDataReady(ApiError.fromResponse(error), group, null);
                            return;
                        }
                        onWorker(sync -> {
                            // Membership ids join the group and user ids with a comma: group 12
                            // and user 34 give "12,34". When no such row is cached, nothing is
                            // deleted and the member is still reported as removed.
                            Annotation membership = RealmObserver.getRealm().where(Annotation.class)
                                    .equalTo("id", group.getId() + "," + member.getUserId()).findFirst();
                            if (membership != null) {
                                GroupUserInfo.wrap(membership).delete();
                            }
                            return member;
                        }, done -> listener.onDataReady(null, group, done));
                    }
                }, getTokenSupplier());
    }

    /** Mutes or unmutes the group's notifications on the server, then in the cache. */
    public static <T extends Group> void setGroupMuted(final T group, final boolean muted,
            final ModelCallback<T> listener) {
        check(group, listener);
        // A failed update leaves the cached muted flag unchanged and reports the group as it was.
        GroupApi2.updateSettings(String.valueOf(group.getId()), muted, new GroupApi2.UpdateSettingsCallback() {
            @Override
            public void onResult(boolean success, JsonResult result, app.api.model.ApiError error) {
                if (!success) {
                    listener.onDataReady(ApiError.fromResponse(error), group);
                    return;
                }
                store(() -> {
                    // Written inside store, so the flag is flushed and the group refreshed before
                    // the listener sees it.
                    group.setMuted(muted);
                    return group;
                }, done -> listener.onDataReady(null, done));
            }
        }, getTokenSupplier());
    }

    public static <T extends Group> void queryGroupPosts(final T group, final RecordFilter filter,
            final ModelAttachmentListConsumer<T> listener) {
        check(group, listener);
        // Cache-only read of posts narrowed by the record filter.
        onWorker(sync -> group.listPosts(filter), posts -> listener.onDataReady(null, group, posts));
    }

    public static <T extends Group> void pullGroupPosts(final T group, final RecordFilter filter,
            final ModelAttachmentListConsumer<T> listener) {
        check(group, listener);
        pullGroupPostsPage(group, filter, 100, listener);
    }

    static <T extends Group> void pullGroupPostsPage(final T group, final RecordFilter filter, final int size,
            final ModelAttachmentListConsumer<T> listener) {
        GroupApi2.listPosts(String.valueOf(group.getId()), page(size), new GroupApi2.ListPostsCallback() {
            @Override
            public void onResult(boolean success, final PagedList<app.api.model.Post> posts, app.api.model.ApiError error) {
                if (!success) {
                    listener.onDataReady(ApiError.fromResponse(error), group, null);
                } else if (posts.total != posts.count && size < posts.total) {
                    pullGroupPostsPage(group, filter, posts.total, listener);
                } else {
                    onWorker(sync -> {
                        // Posts merge against the group's last post time, then flush and are read
                        // back with the filter.
                        group.syncPosts(posts, group.getLastPostTime());
                        sync.run();
                        return group.listPosts(filter);
                    }, cached -> listener.onDataReady(null, group, cached));
                }
            }
        }, getTokenSupplier());
    }

    /** Gives the member a new role in the group on the server, then in the cache. */
    public static <T1 extends Group, T2 extends UserItem> void promoteGroupUser(final T1 group, final T2 member,
            final MemberRole2 role, final PairValueConsumer<T1, T2> listener) {
        check(group, listener);
        // role must be non-null: its value is read to build the request.
        GroupApi2.updateUser(String.valueOf(group.getId()), String.valueOf(member.getUserId()), role.getValue(),
                new GroupApi2.UpdateUserCallback() {
                    @Override
                    public void onResult(boolean success, JsonResult result, app.api.model.ApiError error) {
                        if (!success) {
                            listener.onDataReady(ApiError.fromResponse(error), group, null);
                            return;
                        }
                        store(() -> {
                            // The cached role changes only after the server accepted it; on
                            // failure the member keeps its old role.
                            member.updateRole(group, role);
                            return member;
                        }, done -> listener.onDataReady(null, group, done));
                    }
                }, getTokenSupplier());
    }

    /** Accepts an applicant: the member becomes a plain MEMBER. */
    public static <T1 extends Group, T2 extends UserItem> void approveGroupUser(final T1 group, final T2 member,
            final PairModelConsumer<T1, T2> listener) {
        check(group, listener);
        // Adapts the pair-value callback of promoteGroupUser to the pair-model listener, passing
        // error, group and member through unchanged.
        promoteGroupUser(group, member, MemberRole2.MEMBER, new PairValueConsumer<T1, T2>() {
            @Override
            public void onDataReady(ApiError error, T1 extra, T2 model) {
                listener.onDataReady(error, extra, model);
            }
        });
    }

    /** Invites a user into the group; the cached membership is stored with the INVITEE role. */
    public static <T1 extends Group, T2 extends UserItem> void inviteGroupUser(final T1 group, final T2 user,
            final PairConsumer<T1, T2> listener) {
        check(group, listener);
        GroupApi2.addUser(String.valueOf(group.getId()), String.valueOf(user.getUserId()), new GroupApi2.AddUserCallback() {
            @Override
            public void onResult(boolean success, JsonResult result, app.api.model.ApiError error) {
                if (!success) {
                    listener.onDataReady(ApiError.fromResponse(error), group, null);
                    return;
                }
                store(() -> {
                    // The cached role is INVITEE, not MEMBER; approveGroupUser is what sets
                    // MEMBER.
                    user.updateRole(group, MemberRole2.INVITEE);
                    return user;
                }, done -> listener.onDataReady(null, group, done));
            }
        }, getTokenSupplier());
    }

    /**
     * Updates the group's category, name, title, description and picture on the server and merges
     * the answer into the cache; null values are sent as they are.
     */
    public static <T extends Group> void fetchGroupUsers(final T group, AudioCategory category, String name,
            String title, String description, String imageUrl, final ModelCallback<T> listener) {
        check(group, listener);
        // A null category sends a null id instead of failing.
        String categoryId = category != null ? String.valueOf(category.getId()) : null;
        GroupApi2.updateGroup(String.valueOf(group.getId()), categoryId, name, title, description, imageUrl,
                new GroupApi2.UpdateGroupCallback() {
                    @Override
                    public void onResult(boolean success, final app.api.model.Group socialGroup, app.api.model.ApiError error) {
                        if (!success) {
                            listener.onDataReady(ApiError.fromResponse(error), group);
                            return;
                        }
                        store(() -> {
                            // Merges the server's answer rather than the values sent, so the cache
                            // holds what the server actually stored.
                            group.syncFrom(socialGroup, null, null, null, false, false);
                            return group;
                        }, done -> listener.onDataReady(null, done));
                    }
                }, getTokenSupplier());
    }

    /** Creates a route in the group from map points and stores it. */
    public static <T extends Group> void newGroupRoutes(final T group, String title, String description,
            Integer trackingDuration, String color, LatLng2[] points, final ModelEventConsumer<T> listener) {
        check(group, listener);
        // Converts map-kit points into the API's LatLng2. A null array is sent as null, and an
        // empty one stays empty.
        app.api.model.LatLng2[] coordinates = null;
        if (points != null) {
            coordinates = new app.api.model.LatLng2[points.length];
            for (int i = 0; i < points.length; i++) {
                coordinates[i] = new app.api.model.LatLng2(points[i].latitude, points[i].longitude);
            }
        }
        RouteApi.createRoute(String.valueOf(group.getId()), title, description, trackingDuration, color, coordinates,
                new RouteApi.RouteCreateCallback() {
                    @Override
                    public void onResult(boolean succeeded, final Route route, app.api.model.ApiError error) {
                        if (!succeeded) {
                            listener.onDataReady(ApiError.fromResponse(error), group, null);
                            return;
                        }
                        store(() -> {
                            // The stored route is attributed to the current environment user and
                            // tied to this group.
                            final PullRouteModel item = PullRouteModel.createFromRoute(route,
                                    SocialEnvironment.getInstance().getEnvironment(), group);
                            return item;
                        }, done -> listener.onDataReady(null, group, done));
                    }
                }, getTokenSupplier());
    }

    /** Lays an uploaded picture (by file name) on the group map at the three corners given. */
    public static <T extends Group> void updateGroupImages(final T group, String fileName, LatLng2 first,
            LatLng2 second, LatLng2 third, final ModelRequestConsumer<T> listener) {
        check(group, listener);
        // first, second and third must be non-null: their coordinates are read before the request
        // is built.
        Drawings.createDrawing(String.valueOf(group.getId()), fileName,
                new app.api.model.LatLng2(first.latitude, first.longitude),
                new app.api.model.LatLng2(second.latitude, second.longitude),
                new app.api.model.LatLng2(third.latitude, third.longitude), new Drawings.CreateDrawingCallback() {
                    @Override
                    public void onResult(boolean success, final Drawing drawing, app.api.model.ApiError error) {
                        if (!success) {
                            listener.onDataReady(ApiError.fromResponse(error), group, null);
                            return;
                        }
                        store(() -> {
                            // The stored drawing is attributed to the current environment user, as
                            // in the other create calls.
                            final DrawingItem item = DrawingItem.fromSocialDrawing(drawing,
                                    SocialEnvironment.getInstance().getEnvironment(), group);
                            return item;
                        }, done -> listener.onDataReady(null, group, done));
                    }
                }, getTokenSupplier());
    }

    /** Creates a point (pin) in the group at the given place and stores it. */
    public static <T extends Group> void newGroupPoint(final T group, PoiType type, String title, String description,
            String emoji, LatLng2 position, String params, final ModelSecondaryConsumer<T> listener) {
        check(group, listener);
        // A null PoiType sends a null type. position must be non-null, since its coordinates are
        // read here.
        PointApi.createPoint(String.valueOf(group.getId()), type != null ? type.getValue() : null, emoji, title,
                description, new app.api.model.LatLng2(position.latitude, position.longitude), params,
                new PointApi.CreatePointCallback() {
                    @Override
                    public void onResult(boolean success, final Point2 point, app.api.model.ApiError error) {
                        if (!success) {
                            listener.onDataReady(ApiError.fromResponse(error), group, null);
                            return;
                        }
                        store(() -> {
                            final PointModel item = PointModel.create(point,
                                    SocialEnvironment.getInstance().getEnvironment(), group);
                            return item;
                        }, done -> listener.onDataReady(null, group, done));
                    }
                }, getTokenSupplier());
    }

    /** Creates a post in the group (cover given by uploaded file name) and stores it. */
    public static <T extends Group> void newGroupPost(final T group, String title, String content, String cover,
            final ModelAttachmentConsumer<T> listener) {
        check(group, listener);
        // cover is passed through as given; the stored post is built from the server's answer, not
        // from these arguments.
        PostApi.createPost(String.valueOf(group.getId()), title, content, cover, new PostApi.CreatePostCallback() {
            @Override
            public void onResult(boolean success, final app.api.model.Post socialPost, app.api.model.ApiError error) {
                if (!success) {
                    listener.onDataReady(ApiError.fromResponse(error), group, null);
                    return;
                }
                store(() -> {
                    final Post item = Post.fromSocialPost(socialPost,
                            SocialEnvironment.getInstance().getEnvironment(), group);
                    return item;
                }, done -> listener.onDataReady(null, group, done));
            }
        }, getTokenSupplier());
    }

    /**
     * Keeps a group's list live: every realtime change of that kind in the group makes the listener
     * receive the group's cached list again (read with the filter). One dispatcher per listener.
     */
    private static final class ChannelDispatcher extends EventDispatcher {
        /**
         * Fixed at construction; removeChannelListener matches on listener identity and group id,
         * never on filter.
         */
        final Group group;
        final Object filter;
        final Object listener;

        ChannelDispatcher(Group group, Object filter, Object listener) {
            this.group = group;
            this.filter = filter;
            this.listener = listener;
        }

        @Override
        protected Long[] getAllowedIds() {
            // Limits the dispatcher to events of this one group.
            return new Long[] {group.getId()};
        }

        @Override
        protected Long[] getAllowedTargets() {
            return null;
        }

        @Override
        public void onReset() {
            // A reset rereads the list whatever kind the listener is.
            requery();
        }

        @Override
        public void handleEvent(long id, PointModel data) {
            // Each handler first checks the listener's kind, so a point change does not reread a
            // route, drawing or post listener.
            if (listener instanceof ModelBatchConsumer) requery();
        }

        @Override
        public void handleEvent(long id, PullRouteModel data) {
            if (listener instanceof ModelEntryListConsumer) requery();
        }

        @Override
        public void handleEvent(long id, DrawingItem data) {
            if (listener instanceof ModelListCallback) requery();
        }

        @Override
        public void handleEvent(long id, Post data) {
            if (listener instanceof ModelAttachmentListConsumer) requery();
        }

        @SuppressWarnings("unchecked")
        void requery() {
            // Picks the query by listener type and casts the filter to match. The public
            // addListener overloads always pair the two, and a listener of none of these types
            // makes this do nothing.
            if (listener instanceof ModelBatchConsumer) {
                queryGroupPoints(group, (ItemFilter) filter, (ModelBatchConsumer<Group>) listener);
            } else if (listener instanceof ModelEntryListConsumer) {
                queryGroupRoutes(group, (SearchFilter) filter, (ModelEntryListConsumer<Group>) listener);
            } else if (listener instanceof ModelListCallback) {
                queryGroupDrawings(group, (TimeRangeFilter) filter, (ModelListCallback<Group>) listener);
            } else if (listener instanceof ModelAttachmentListConsumer) {
                queryGroupPosts(group, (RecordFilter) filter, (ModelAttachmentListConsumer<Group>) listener);
            }
        }
    }

    /**
     * Guarded by its own monitor, so listeners may be added and removed from any thread.
     */
    private static final ArrayList<ChannelDispatcher> channelDispatchers = new ArrayList<>();

    private static void addChannelListener(Group group, Object filter, Object listener) {
        check(group, listener);
        ChannelDispatcher dispatcher = new ChannelDispatcher(group, filter, listener);
        synchronized (channelDispatchers) {
            channelDispatchers.add(dispatcher);
        }
        // Registers with the realtime manager after the list update, outside the lock.
        RealtimeGroupManager.getInstance().addListener(dispatcher);
    }

    private static void removeChannelListener(Group group, Object listener) {
        check(group, listener);
        synchronized (channelDispatchers) {
            // Walks backwards so removing an entry does not shift the ones not yet visited.
            for (int i = channelDispatchers.size() - 1; i >= 0; i--) {
                ChannelDispatcher dispatcher = channelDispatchers.get(i);
                // Compares group ids, not Group objects, so another instance of the same group
                // still matches. Every dispatcher of this listener in that group is removed,
                // whatever filter it was added with.
                if (dispatcher.listener == listener && dispatcher.group.getId() == group.getId()) {
                    channelDispatchers.remove(i);
                    RealtimeGroupManager.getInstance().removeListener(dispatcher);
                }
            }
        }
    }

    public static <T extends Group> void addListener(T group, ItemFilter filter, ModelBatchConsumer<T> listener) {
        // Each overload pairs the filter type with its listener type, which is what lets requery
        // cast both safely.
        addChannelListener(group, filter, listener);
    }

    public static <T extends Group> void addListener(T group, SearchFilter filter, ModelEntryListConsumer<T> listener) {
        addChannelListener(group, filter, listener);
    }

    public static <T extends Group> void addListener(T group, TimeRangeFilter filter, ModelListCallback<T> listener) {
        addChannelListener(group, filter, listener);
    }

    public static <T extends Group> void addListener(T group, RecordFilter filter, ModelAttachmentListConsumer<T> listener) {
        addChannelListener(group, filter, listener);
    }

    public static <T extends Group> void removeListener(T group, ItemFilter filter, ModelBatchConsumer<T> listener) {
        // The filter is not used: removal goes by listener and group only.
        removeChannelListener(group, listener);
    }

    public static <T extends Group> void removeListener(T group, SearchFilter filter, ModelEntryListConsumer<T> listener) {
        removeChannelListener(group, listener);
    }

    public static <T extends Group> void removeListener(T group, TimeRangeFilter filter, ModelListCallback<T> listener) {
        removeChannelListener(group, listener);
    }

    public static <T extends Group> void removeListener(T group, RecordFilter filter, ModelAttachmentListConsumer<T> listener) {
        removeChannelListener(group, listener);
    }
}
