/*
 * Reads a user's stored groups without any server call. UserRemote.queryUserGroups runs it on a
 * RealmWorkerThread; it selects the cached groups through the given ContentQuery and posts them in
 * a QueryUserGroupsNotifier, which also logs the carried user id.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.query.ContentQuery;
import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class QueryUserGroupsTask<E extends UserItem> extends RealmThreadTask {

  final E user;
  final ContentQuery filter;
  final long userId;
  final GenericModelListConsumer<E> listener;

  QueryUserGroupsTask(E user, ContentQuery filter, long userId, GenericModelListConsumer<E> listener) {
    this.user = user;
    this.filter = filter;
    this.userId = userId;
    this.listener = listener;
  }

  @Override
  public void run() {

    Tracker.Event event = Tracker.newEvent();

    ArrayList<Group> cachedGroups = user.getGroups(filter);

    post(new QueryUserGroupsNotifier(this, event, cachedGroups));
  }
}
