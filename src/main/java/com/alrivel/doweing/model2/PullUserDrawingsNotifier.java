/*
 * Runnable posted by PullUserDrawingsTask: it records the tracker event with the user id and the
 * number of drawings read, then gives the listener the user and that list with a null error.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class PullUserDrawingsNotifier implements Runnable {

  final PullUserDrawingsTask task;
  final Tracker.Event event;
  final ArrayList list;

  PullUserDrawingsNotifier(PullUserDrawingsTask task, Tracker.Event event, ArrayList list) {
    this.task = task;
    this.event = event;
    this.list = list;
  }

  @Override
  public void run() {

    event.record(UserRemote.LOG_TAG, "pullUserDrawings: userId: " + task.callback.userId + ", drawingsSize: " + list.size());

    task.callback.listener.onDataReady(null, task.callback.user, list);
  }
}
