/*
 * Runnable posted by QueryUserPointsTask: it records the tracker event with the user id and point
 * count, then gives the listener the user and the locally read points with a null error.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class QueryUserPointsNotifier implements Runnable {

  final QueryUserPointsTask task;
  final Tracker.Event event;
  final ArrayList list;

  QueryUserPointsNotifier(QueryUserPointsTask task, Tracker.Event event, ArrayList list) {
    this.task = task;
    this.event = event;
    this.list = list;
  }

  @Override
  public void run() {

    event.record(UserRemote.LOG_TAG, "queryUserPoints: userId: " + task.userId + ", pointsSize: " + list.size());

    task.listener.onDataReady(null, task.user, list);
  }
}
