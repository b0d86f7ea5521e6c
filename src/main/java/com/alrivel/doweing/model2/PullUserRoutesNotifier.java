/*
 * Runnable posted by PullUserRoutesTask: it records the tracker event with the user id and route
 * count, then gives the listener the user and the filtered routes with a null error.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class PullUserRoutesNotifier implements Runnable {

  final PullUserRoutesTask task;
  final Tracker.Event event;
  final ArrayList list;

  PullUserRoutesNotifier(PullUserRoutesTask task, Tracker.Event event, ArrayList list) {
    this.task = task;
    this.event = event;
    this.list = list;
  }

  @Override
  public void run() {

    event.record(UserRemote.LOG_TAG, "pullUserRoutes: userId: " + task.callback.userId + ", routesSize: " + list.size());

    task.callback.listener.onDataReady(null, task.callback.user, list);
  }
}
