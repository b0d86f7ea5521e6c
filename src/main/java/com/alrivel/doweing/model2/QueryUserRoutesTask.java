/*
 * Reads a user's stored routes without any server call. UserRemote.queryUserRoutes runs it on a
 * RealmWorkerThread; it selects the cached routes through the given SearchFilter and posts them in
 * a QueryUserRoutesNotifier, which also logs the carried user id.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.data.callback.ListEventConsumer;
import com.alrivel.doweing.query.SearchFilter;
import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class QueryUserRoutesTask<E extends UserItem> extends RealmThreadTask {

  final E user;
  final SearchFilter filter;
  final long userId;
  final ListEventConsumer<E> listener;

  QueryUserRoutesTask(E user, SearchFilter filter, long userId, ListEventConsumer<E> listener) {
    this.user = user;
    this.filter = filter;
    this.userId = userId;
    this.listener = listener;
  }

  @Override
  public void run() {

    Tracker.Event event = Tracker.newEvent();

    ArrayList<PullRouteModel> cachedPullRoutes = user.getRoutes(filter);

    post(new QueryUserRoutesNotifier(this, event, cachedPullRoutes));
  }
}
