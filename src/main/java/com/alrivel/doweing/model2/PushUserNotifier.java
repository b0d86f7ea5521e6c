/*
 * Runnable posted by PushUserTask: it records the tracker event with the user, then hands the
 * listener the updated user with a null error.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

final class PushUserNotifier<E extends UserItem> implements Runnable {

  final PushUserTask<E> task;
  final Tracker.Event event;

  PushUserNotifier(PushUserTask<E> task, Tracker.Event event) {
    this.task = task;
    this.event = event;
  }

  @Override
  public void run() {

    event.record(UserRemote.LOG_TAG, "pushUser: user: " + task.callback.user);

    task.callback.listener.onDataReady(null, task.callback.user);
  }
}
