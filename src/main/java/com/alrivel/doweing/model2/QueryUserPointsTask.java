/*
 * Reads a user's stored points without any server call. UserRemote.queryUserPoints runs it on a
 * RealmWorkerThread; it selects the cached points through the given ItemFilter and posts them in a
 * QueryUserPointsNotifier, which also logs the carried user id.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.data.callback.GenericSecondaryListConsumer;
import com.alrivel.doweing.query.ItemFilter;
import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class QueryUserPointsTask<E extends UserItem> extends RealmThreadTask {

  final E user;
  final ItemFilter filter;
  final long userId;
  final GenericSecondaryListConsumer<E> listener;

  QueryUserPointsTask(E user, ItemFilter filter, long userId, GenericSecondaryListConsumer<E> listener) {
    this.user = user;
    this.filter = filter;
    this.userId = userId;
    this.listener = listener;
  }

  @Override
  public void run() {

    Tracker.Event event = Tracker.newEvent();

    ArrayList<PointModel> cachedPoints = user.getPoints(filter);

    post(new QueryUserPointsNotifier(this, event, cachedPoints));
  }
}
