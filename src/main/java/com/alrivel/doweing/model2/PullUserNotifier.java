/*
 * Runnable posted by PullUserTask: it records the tracker event with the user, then hands the
 * listener the updated user with a null error.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

final class PullUserNotifier<E extends UserItem> implements Runnable {

  final PullUserTask<E> task;
  final Tracker.Event event;

  PullUserNotifier(PullUserTask<E> task, Tracker.Event event) {
    this.task = task;
    this.event = event;
  }

  @Override
  public void run() {

    event.record(UserRemote.LOG_TAG, "pullUser: user: " + task.callback.user);

    task.callback.listener.onDataReady(null, task.callback.user);
  }
}
