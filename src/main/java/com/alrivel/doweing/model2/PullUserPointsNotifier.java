/*
 * Runnable posted by PullUserPointsTask: it records the tracker event with the user id and point
 * count, then gives the listener the user and the filtered points with a null error.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class PullUserPointsNotifier implements Runnable {

  final PullUserPointsTask task;
  final Tracker.Event event;
  final ArrayList list;

  PullUserPointsNotifier(PullUserPointsTask task, Tracker.Event event, ArrayList list) {
    this.task = task;
    this.event = event;
    this.list = list;
  }

  @Override
  public void run() {

    event.record(UserRemote.LOG_TAG, "pullUserPoints: userId: " + task.callback.userId + ", pointsSize: " + list.size());

    task.callback.listener.onDataReady(null, task.callback.user, list);
  }
}
