/*
 * Runnable posted by QueryUserRoutesTask: it records the tracker event with the user id and route
 * count, then gives the listener the user and the locally read routes with a null error.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class QueryUserRoutesNotifier implements Runnable {

  final QueryUserRoutesTask task;
  final Tracker.Event event;
  final ArrayList list;

  QueryUserRoutesNotifier(QueryUserRoutesTask task, Tracker.Event event, ArrayList list) {
    this.task = task;
    this.event = event;
    this.list = list;
  }

  @Override
  public void run() {

    event.record(UserRemote.LOG_TAG, "queryUserRoutes: userId: " + task.userId + ", routesSize: " + list.size());

    task.listener.onDataReady(null, task.user, list);
  }
}
