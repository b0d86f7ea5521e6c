/*
 * Reads a user's stored drawings without any server call. UserRemote.queryUserDrawings runs it on
 * a RealmWorkerThread; it filters the cached drawings through the given TimeRangeFilter and posts
 * the list in a QueryUserDrawingsNotifier, which also logs the carried user id.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.data.callback.GenericListConsumer;
import com.alrivel.doweing.query.TimeRangeFilter;
import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class QueryUserDrawingsTask<E extends UserItem> extends RealmThreadTask {

  final E user;
  final TimeRangeFilter filter;
  final long userId;
  final GenericListConsumer<E> listener;

  QueryUserDrawingsTask(E user, TimeRangeFilter filter, long userId, GenericListConsumer<E> listener) {
    this.user = user;
    this.filter = filter;
    this.userId = userId;
    this.listener = listener;
  }

  @Override
  public void run() {

    Tracker.Event event = Tracker.newEvent();

    ArrayList<DrawingItem> cachedDrawings = user.getDrawings(filter);

    post(new QueryUserDrawingsNotifier(this, event, cachedDrawings));
  }
}
