/*
 * Runnable posted by QueryUserDrawingsTask: it records the tracker event with the user id and
 * drawing count, then gives the listener the user and the locally read list with a null error.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class QueryUserDrawingsNotifier implements Runnable {

  final QueryUserDrawingsTask task;
  final Tracker.Event event;
  final ArrayList list;

  QueryUserDrawingsNotifier(QueryUserDrawingsTask task, Tracker.Event event, ArrayList list) {
    this.task = task;
    this.event = event;
    this.list = list;
  }

  @Override
  public void run() {

    event.record(UserRemote.LOG_TAG, "queryUserDrawings: userId: " + task.userId + ", drawingsSize: " + list.size());

    task.listener.onDataReady(null, task.user, list);
  }
}
