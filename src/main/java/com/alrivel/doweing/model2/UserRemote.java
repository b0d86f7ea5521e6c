/*
 * Static entry points for user data, each checking its arguments and then taking one of two paths.
 * Pull, push and membership calls send a request through UserApi or GroupApi2 with the inherited
 * token supplier. Each answer goes to a matching callback, which runs a worker task that writes
 * the local store and posts a notifier to the listener. Query calls skip the network and start a
 * worker task that reads the stored data directly. The list pulls start at 100 items, and their
 * callback may reissue them through the package-level static_pull*Page methods, sized to the total
 * the server reports.
 */
package com.alrivel.doweing.model2;

import app.api.GroupApi2;
import app.api.UserApi;
import app.query.FilterQuery;
import app.query.Order;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.GenericListConsumer;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.data.callback.GenericPairConsumer;
import com.alrivel.doweing.data.callback.GenericSecondaryListConsumer;
import com.alrivel.doweing.data.callback.ListEventConsumer;
import com.alrivel.doweing.data.callback.ModelConsumer;
import com.alrivel.doweing.data.callback.ModelLinkConsumer;
import com.alrivel.doweing.data.callback.NodeNotifier;
import com.alrivel.doweing.data.callback.ValueModelConsumer;
import com.alrivel.doweing.data.callback.ValuePairConsumer;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.query.ContentQuery;
import com.alrivel.doweing.query.ItemFilter;
import com.alrivel.doweing.query.SearchFilter;
import com.alrivel.doweing.query.TimeRangeFilter;
import com.alrivel.doweing.util.Tracker;

public class UserRemote extends AuthTokenHolder {

  /**
   * Tag that queryUser and every notifier in these flows pass to Tracker.Event.record.
   */
  static final String LOG_TAG = "o0";


  /**
   * Resolves a stored user by id on a RealmWorkerThread without a server call. The posted Runnable
   * gives the listener the user with a null error, or error code -2003 with a null user when
   * nothing is stored under that id.
   */
  public static void queryUser(final long userId, final NodeNotifier<UserItem> listener) {

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    final RealmWorkerThread task = new RealmWorkerThread(new RealmThreadTask() {
      @Override
      public void run() {

        final Tracker.Event event = Tracker.newEvent();

        final UserItem user = UserItem.findByIdWithGroup(userId, null);

        post(new Runnable() {
          @Override
          public void run() {
            event.record(LOG_TAG, "queryUser: user: " + user);

            if (user != null) {

              listener.onDataReady(null, user);

            } else {

              listener.onDataReady(ApiError.ofCode(-2003), null);
            }
          }
        });
      }
    });

    task.start();
  }

  /**
   * Sends a create-group request owned by the given user, and NewUserGroupCallback stores the
   * result locally. A null category or visibility is sent as a null field instead of being
   * rejected.
   */
  public static <T extends UserItem> void newUserGroup(final T user, AudioCategory category, Visibility visibility, String name, String information, String description, String token, final ModelLinkConsumer<T> listener) {

    if (user == null) {
      throw new IllegalArgumentException("user == null");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    final long ownerId = user.getUserId();

    GroupApi2.CreateGroupCallback callback = new NewUserGroupCallback(user, ownerId, listener);

    String categoryId = category != null ? String.valueOf(category.getId()) : null;

    String visibilityStr = visibility != null ? visibility.getValue() : null;

    // createGroup receives token ahead of description, the reverse of this method's parameter
    // order, so reordering either list would swap the two strings without a compile error.
    GroupApi2.createGroup(visibilityStr, name, information, token, description, categoryId, callback, getTokenSupplier());
  }

  /**
   * Asks the server to update the owner's membership in the group, and AcceptUserGroupCallback
   * then applies any role in the reply. The group's id is the first argument to updateUser, and
   * the next two arguments are sent as null.
   */
  public static <T1 extends UserItem, T2 extends Group> void acceptUserGroup(final T1 userOwner, final T2 group, final GenericPairConsumer<T1, T2> listener) {

    if (userOwner == null) {
      throw new IllegalArgumentException("user == null");
    }

    if (group == null) {
      throw new IllegalArgumentException("group == null");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    final long ownerId = userOwner.getUserId();

    GroupApi2.UpdateUserCallback callback = new AcceptUserGroupCallback(group, userOwner, ownerId, listener);

    String memberId = String.valueOf(group.getId());

    GroupApi2.updateUser(memberId, null, null, callback, getTokenSupplier());
  }

  /**
   * Asks the server to remove the owner from the group by the group's id, and
   * QuitUserGroupCallback then sets the local role to EMPTY.
   */
  public static <T1 extends UserItem, T2 extends Group> void quitUserGroup(final T1 userOwner, final T2 group, final ValueModelConsumer<T1, T2> listener) {

    if (group == null) {
      throw new IllegalArgumentException("group == null");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    final long ownerId = userOwner.getUserId();

    GroupApi2.DeleteUserCallback callback = new QuitUserGroupCallback(group, userOwner, ownerId, listener);

    String groupId = String.valueOf(group.getId());

    GroupApi2.deleteUser(groupId, null, callback, getTokenSupplier());
  }

  /**
   * Asks the server to add the owner to the group by the group's id, and JoinUserGroupCallback
   * then applies any role returned.
   */
  public static <T1 extends UserItem, T2 extends Group> void joinUserGroup(final T1 userOwner, final T2 group, final ValuePairConsumer<T1, T2> listener) {

    if (userOwner == null) {
      throw new IllegalArgumentException("user == null");
    }

    if (group == null) {
      throw new IllegalArgumentException("group == null");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    final long ownerId = userOwner.getUserId();

    GroupApi2.AddUserCallback callback = new JoinUserGroupCallback(group, userOwner, ownerId, listener);

    String groupId = String.valueOf(group.getId());

    GroupApi2.addUser(groupId, null, callback, getTokenSupplier());
  }

  /**
   * Starts with a page of 100 drawings. If the server reports more, for example 180,
   * PullUserDrawingsCallback sends a second request of size 180.
   */
  public static <T extends UserItem> void pullUserDrawings(final T user, final TimeRangeFilter filter, final GenericListConsumer<T> listener) {
    static_pullUserDrawingsPage(user, filter, 100, listener);
  }

  /**
   * Starts with a page of 100 groups, which the callback reissues at the reported total when it is
   * larger.
   */
  public static <T extends UserItem> void pullUserGroups(final T user, final ContentQuery filter, final GenericModelListConsumer<T> listener) {
    static_pullUserGroupsPage(user, filter, 100, listener);
  }

  /**
   * Starts with a page of 100 points. A reported total of 250 makes the callback ask again with
   * size 250.
   */
  public static <T extends UserItem> void pullUserPoints(final T user, final ItemFilter filter, final GenericSecondaryListConsumer<T> listener) {
    static_pullUserPointsPage(user, filter, 100, listener);
  }

  /**
   * Starts with a page of 100 routes, which the callback reissues at the reported total when it is
   * larger.
   */
  public static <T extends UserItem> void pullUserRoutes(final T user, final SearchFilter filter, final ListEventConsumer<T> listener) {
    static_pullUserRoutesPage(user, filter, 100, listener);
  }

  /**
   * Fetches the server copy of the user with no query, and PullUserCallback applies it locally.
   */
  public static <T extends UserItem> void pullUser(final T user, NodeNotifier<T> listener) {

    if (user == null) {
      throw new IllegalArgumentException("user == null");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    final long userId = user.getUserId();
    final Long ownerId = SocialEnvironment.getInstance().getOwnerId();
    // own is false whenever no owner id is known, and the null check keeps the Long from being
    // unboxed when it is null. With owner 42 and user 42 it is true; with owner 42 and user 7 it
    // is false.
    final boolean own = ownerId != null && userId == ownerId;
    String uid = String.valueOf(userId);
    UserApi.UserGetCallback callback = new PullUserCallback<>(user, own, listener);
    UserApi.getUser(uid, null, callback, getTokenSupplier());
  }

  /**
   * Sends edited profile fields for the user, passed on to updateUser in the same order.
   * PushUserCallback then stores the user the server returns.
   */
  public static <T extends UserItem> void pushUser(
      final T user, String name, String information, String description, String category, String receipt, String card, ModelConsumer<T> listener) {

    if (user == null) {
      throw new IllegalArgumentException("user == null");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    final long userId = user.getUserId();
    final Long ownerId = SocialEnvironment.getInstance().getOwnerId();
    // Computed the same way as in pullUser, and carried to updateFromSocial by the callback and
    // task.
    final boolean own = ownerId != null && userId == ownerId;
    String uid = String.valueOf(userId);

    UserApi.UserUpdateCallback callback = new PushUserCallback<>(user, own, listener);

    UserApi.updateUser(uid, name, information, description, category, receipt, card, callback, getTokenSupplier());
  }


  /**
   * Builds and sends one drawings request of the given size. pullUserDrawings calls it with 100,
   * and PullUserDrawingsCallback calls it with the server total.
   */
  static <T extends UserItem> void static_pullUserDrawingsPage(final T user, final TimeRangeFilter filter, final int size, final GenericListConsumer<T> listener) {

    if (user == null) {
      throw new IllegalArgumentException("user == null");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    // The drawings sync time serves as the incremental cursor for drawings;
    // PullUserDrawingsCallback carries the same value as its merge cursor.
    final Long cursor = user.getDrawingsTime();

    // The size limits the nested drawings include, not the user query that wraps it.
    FilterQuery.Builder nestedQuery = new FilterQuery.Builder();
    nestedQuery.limit(size);

    // Without a cursor the request is a plain first fetch of up to size drawings. With a cursor it
    // also sets onlyTrashed(false) and updatedAfter(cursor).
    if (cursor != null) {
      nestedQuery.onlyTrashed(false);
      nestedQuery.updatedAfter(cursor);
    }

    FilterQuery.Builder masterQuery = new FilterQuery.Builder();
    masterQuery.include("drawings", nestedQuery.build());

    FilterQuery query = masterQuery.build();

    final long userId = user.getUserId();
    String uid = String.valueOf(userId);
    // size travels with the callback so it can compare it with the returned total and decide
    // whether to ask again.
    UserApi.UserGetCallback callback = new PullUserDrawingsCallback<>(user, filter, listener, cursor, userId, size);

    UserApi.getUser(uid, query, callback, getTokenSupplier());
  }

  /**
   * Reads the cached drawings through the filter on a RealmWorkerThread, with no request to the
   * server.
   */
  public static <T extends UserItem> void queryUserDrawings(final T user, final TimeRangeFilter filter, final GenericListConsumer<T> listener) {

    if (user == null) {
      throw new IllegalArgumentException("user == null");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    final long userId = user.getUserId();

    final RealmWorkerThread task = new RealmWorkerThread(new QueryUserDrawingsTask(user, filter, userId, listener));

    task.start();
  }

  /**
   * Requests up to size of the user's groups, each including one message ordered descending. There
   * is no time cursor, so each call starts from the beginning rather than asking for changes.
   */
  static <T extends UserItem> void static_pullUserGroupsPage(final T user, final ContentQuery filter, final int size, final GenericModelListConsumer<T> listener) {

    if (user == null) {
      throw new IllegalArgumentException("user == null");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    FilterQuery.Builder nestedQuery = new FilterQuery.Builder();
    nestedQuery.limit(1);
    nestedQuery.order(Order.DESC);

    FilterQuery builtNestedQuery = nestedQuery.build();

    FilterQuery.Builder masterQuery = new FilterQuery.Builder();
    // Here the size limits the group list itself, while the nested limit of 1 applies to each
    // group's messages.
    masterQuery.limit(size);
    masterQuery.include("messages", builtNestedQuery);

    FilterQuery query = masterQuery.build();

    final Long ownerId = SocialEnvironment.getInstance().getOwnerId();
    // own reaches mergeGroups through the callback and task, and it decides whether
    // PullUserGroupsNotifier resyncs subscriptions.
    final boolean own = ownerId != null && user.getUserId() == ownerId;
    final long userId = user.getUserId();
    String uid = String.valueOf(userId);
    UserApi.GroupListCallback callback = new PullUserGroupsCallback<>(user, filter, listener, own, userId, size);

    UserApi.listGroups(uid, query, callback, getTokenSupplier());
  }

  /**
   * Reads the cached groups through the query on a RealmWorkerThread, with no request to the
   * server.
   */
  public static <T extends UserItem> void queryUserGroups(final T user, ContentQuery filter, final GenericModelListConsumer<T> listener) {

    if (user == null) {
      throw new IllegalArgumentException("user == null");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    final long userId = user.getUserId();

    final RealmWorkerThread task = new RealmWorkerThread(new QueryUserGroupsTask(user, filter, userId, listener));

    task.start();
  }

  /**
   * Requests the user's points together with their pictures, audios, videos and comments. One
   * built nested query, limited to 10000, is reused for all four includes.
   */
  static <T extends UserItem> void static_pullUserPointsPage(final T user, final ItemFilter filter, final int size, final GenericSecondaryListConsumer<T> listener) {

    if (user == null) {
      throw new IllegalArgumentException("user == null");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    // The points sync time serves as the updatedAfter cursor, and it is also handed to the
    // callback as the merge cursor.
    final Long cursor = user.getPointsTime();

    FilterQuery.Builder nestedQuery = new FilterQuery.Builder();
    nestedQuery.limit(10000);

    FilterQuery builtNestedQuery = nestedQuery.build();

    FilterQuery.Builder masterQuery = new FilterQuery.Builder();
    // size limits the points list, while each of the four nested includes keeps its 10000 limit
    // whatever size is.
    masterQuery.limit(size);
    masterQuery.include("pictures", builtNestedQuery);
    masterQuery.include("audios", builtNestedQuery);
    masterQuery.include("videos", builtNestedQuery);
    masterQuery.include("comments", builtNestedQuery);

    // As with drawings and routes, the cursor condition sits on the query included as "points".
    // The outer sideQuery only wraps it.
    if (cursor != null) {
      masterQuery.onlyTrashed(false);
      masterQuery.updatedAfter(cursor);
    }

    FilterQuery.Builder sideQuery = new FilterQuery.Builder();
    sideQuery.include("points", masterQuery.build());

    final long userId = user.getUserId();
    String uid = String.valueOf(userId);
    UserApi.UserGetCallback callback = new PullUserPointsCallback<>(user, filter, listener, cursor, userId, size);

    UserApi.getUser(uid, sideQuery.build(), callback, getTokenSupplier());
  }

  /**
   * Reads the cached points through the filter on a RealmWorkerThread, with no request to the
   * server.
   */
  public static <T extends UserItem> void queryUserPoints(final T user, final ItemFilter filter, final GenericSecondaryListConsumer<T> listener) {

    if (user == null) {
      throw new IllegalArgumentException("user == null");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    final long userId = user.getUserId();

    final RealmWorkerThread task = new RealmWorkerThread(new QueryUserPointsTask(user, filter, userId, listener));

    task.start();
  }

  /**
   * Has the same shape as the drawings request, but uses the "routes" include and the routes sync
   * time as its cursor.
   */
  static <T extends UserItem> void static_pullUserRoutesPage(final T user, final SearchFilter filter, final int size, final ListEventConsumer<T> listener) {

    if (user == null) {
      throw new IllegalArgumentException("user == null");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    final Long cursor = user.getRoutesTime();

    FilterQuery.Builder nestedQuery = new FilterQuery.Builder();
    nestedQuery.limit(size);

    // A null cursor means an unbounded first fetch of up to size routes. Otherwise only changes
    // after the cursor are requested, with onlyTrashed(false).
    if (cursor != null) {
      nestedQuery.onlyTrashed(false);
      nestedQuery.updatedAfter(cursor);
    }

    FilterQuery.Builder masterQuery = new FilterQuery.Builder();
    masterQuery.include("routes", nestedQuery.build());

    FilterQuery query = masterQuery.build();

    final long userId = user.getUserId();
    String uid = String.valueOf(userId);
    UserApi.UserGetCallback callback = new PullUserRoutesCallback<>(user, filter, listener, cursor, userId, size);

    UserApi.getUser(uid, query, callback, getTokenSupplier());
  }

  /**
   * Reads the cached routes through the filter on a RealmWorkerThread, with no request to the
   * server.
   */
  public static <T extends UserItem> void queryUserRoutes(final T user, final SearchFilter filter, final ListEventConsumer<T> listener) {

    if (user == null) {
      throw new IllegalArgumentException("user == null");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    final long userId = user.getUserId();

    final RealmWorkerThread task = new RealmWorkerThread(new QueryUserRoutesTask(user, filter, userId, listener));

    task.start();
  }
}
